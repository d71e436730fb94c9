package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.custom.CustomViewPager;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntryTemp;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.filedownload.DownloadManager;
import com.valrorio.rrtxt.read.ReadBookActivity;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookIndexActivity extends Activity implements View.OnClickListener {
	//最外层viewpager
	private CustomViewPager mViewPager;
	private ArrayList<View> mViews;
	private LayoutInflater mInflater;
	//导航三个tab
	private LinearLayout book_shelf_linear, book_setting_linear, book_city_linear;
	private TextView book_shelf, setting, book_city;
	private ImageView book_shelf_img,book_setting_img, book_city_img;
	//书架三view
	private View bookshelf_view, bookcity_view, booksetting_view;
	private BookShelfAdapter shelfAdapter;
	private GridView bookshelf_gridview;

	//书架底部按钮
	private LinearLayout delete_linear, cancel_linear, check_down_del_linear, 
						 delete_cancel_linear, check_refresh_linear, 
						 download_more_linear,delete_book_linear;
	private ImageView check_refresh_img,downloading_img;
	//自定义toast
	private Toast toast;

	private PopupWindow mBookPop = null;
	private BookDAO bookDao = null;

	//存储书架上书籍列表中每本书的数据
	private SparseArray<BookEntryTemp> bookList = new SparseArray<BookEntryTemp>();
	//书架上书籍详细数据
	private List<BookListEntry> books;

	private Context mContext;
	private boolean isUpdateFlag = false;
	private boolean isDeleteFlag = false;


	private void showTips(final int index) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popview = inflater.inflate(R.layout.book_shelf_tips, null);
		LinearLayout book_shelf_tip = (LinearLayout) popview.findViewById(R.id.book_shelf_tip);
		// Index 0 shows the bookshelf tip. Any other index shows the stacks tip.
		if (index == 0){
			book_shelf_tip.setBackgroundResource(R.drawable.bookshelf_about);
		} else {
			book_shelf_tip.setBackgroundResource(R.drawable.stacks_about);
		}

		//获取popupwindow弹出窗口要插入的内容位置
		View parent = getWindow().getDecorView();

		// A new window is built on every call and covers the whole decor view.
		mBookPop = new PopupWindow(popview,
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		if (!mBookPop.isShowing()){
			mBookPop.showAtLocation(parent, Gravity.TOP,
					0, 0);
			book_shelf_tip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapped tips are recorded as a trail of tip indexes, e.g. tapping the
					// bookshelf tip stores "0" and a later stacks tap turns it into "0_1". Once
					// both appear in either order, any tap dismisses and clears
					// promt_bookshelf_tips.
					String murdex = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
					if(murdex != null){
						// This test reads the trail before the current tap is appended, so the tap
						// that completes "0_1" or "1_0" is not matched here.
						if(murdex.contains("0_1") || murdex.contains("1_0")){
							mBookPop.dismiss();
							SharedprefUtil.save(mContext, "promt_bookshelf_tips", null);
						}
					}
					if(index == 1){
						// Each tip stores the other tip's index ("0" after the stacks tip, "1"
						// after the bookshelf tip) and appends its own index to the click trail.
						SharedprefUtil.save(mContext, "promt_bookshelf_tips", "0");
						mBookPop.dismiss();
						String dex = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
						if(dex == null){	
							String dirdex = index+"";
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", dirdex);
						}else{				
							String dirdex = dex+"_"+index;
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", dirdex);
						}
					}
					if(index == 0){
						SharedprefUtil.save(mContext, "promt_bookshelf_tips", "1");
						mBookPop.dismiss();
						String dex = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
						if(dex == null){	
							String dirdex = index+"";
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", dirdex);
						}else{				
							String dirdex = dex+"_"+index;
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", dirdex);
						}
					}
				}
			});

		}
		else if(mBookPop.isShowing()){
			mBookPop.dismiss();
		}
	}

	private InputMethodManager imm = null;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches reaching the activity are never consumed.
		return false;
	}	
	
	private void closeInputFromWindow(){
		if(imm != null){
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}		
	}

	private Animation operatingAnim;
	private Animation operatingAnim_downloading;

	/**
	 * mViewPager must already be assigned. The add order fixes the page indexes: 0 shelf, 1 city,
	 * 2 setting.
	 */
	private void initVariable(){
		mViews = new ArrayList<View>();
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bookshelf_view = mInflater.inflate(R.layout.layout_book_shelf, null);
		bookcity_view = mInflater.inflate(R.layout.layout_book_city, null);
		booksetting_view = mInflater.inflate(R.layout.layout_book_setting, null);

		mViews.add(bookshelf_view);
		mViews.add(bookcity_view);
		mViews.add(booksetting_view);
		mViewPager.setAdapter(new MyPagerAdapter());
	}

	//显示哪个栏目
	private void showCurrentItem() {
		int count = bookDao.fetchBookCount();
		// A shelf with books opens page 0. An empty shelf opens the city page (1) and loads
		// rankings instead.
		if(count > 0){
			mViewPager.setCurrentItem(0);
			book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
			book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack_cur);	
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
			book_city_img.setImageResource(R.drawable.public_top_icon_store);
			book_shelf.setTextColor(getResources().getColor(R.color.white));	
			setting.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			book_city.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			loadBookShelfData(0);//加载书架书籍数据(刷新)
			String coming = this.getIntent().getStringExtra("coming");
			// The chapter-update check runs only when launched with coming set to "fromsplash",
			// the network is up and buildBookChapterIds returns non-null.
			if(coming != null && !"".equals(coming) && coming.equals("fromsplash")){
				//判断网络是否可用
				if(ActivityUtils.isNetWorkAvailable(mContext)){
					//获取最新的章节id
					String ids = buildBookChapterIds();
					if(ids != null){					
						//是否更新
						if(SharedprefUtil.get(mContext, "version_update_flag", 0) == 1){//更新
							String bids = buildBookIds();
							requestUpdateVersion(bids, ids, false, true);
						}else{
							requestUpdateChapterCount(ids, false, true);
						}	
					}
				}
			}
		}else{
			mViewPager.setCurrentItem(1);
			book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
			book_city_img.setImageResource(R.drawable.public_top_icon_store_cur);
			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
			book_city.setTextColor(getResources().getColor(R.color.white));
			book_shelf.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			setting.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			rankData();//排行信息
		}
	}

	/**
	 * 初始化控件
	 * */
	private void initBookShelf(){
		check_down_del_linear = (LinearLayout) bookshelf_view.findViewById(R.id.check_down_del_linear);
		delete_cancel_linear = (LinearLayout) bookshelf_view.findViewById(R.id.delete_cancel_linear);
		check_refresh_linear = (LinearLayout) bookshelf_view.findViewById(R.id.check_refresh_linear);		
		download_more_linear = (LinearLayout) bookshelf_view.findViewById(R.id.download_more_linear);
		delete_book_linear = (LinearLayout) bookshelf_view.findViewById(R.id.delete_book_linear);
		check_refresh_img = (ImageView) bookshelf_view.findViewById(R.id.check_refresh_img);
		downloading_img = (ImageView) bookshelf_view.findViewById(R.id.download_more_img);
		//加载动画   
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip); 
		// Both animations use the same resource but are separate instances, so the refresh and
		// download icons can run independently. The linear interpolator keeps their speed
		// constant.
		operatingAnim_downloading = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim_downloading.setInterpolator(lin);

		delete_linear = (LinearLayout) bookshelf_view.findViewById(R.id.delete_linear);
		cancel_linear = (LinearLayout) bookshelf_view.findViewById(R.id.cancel_linear);
		bookshelf_gridview = (GridView) bookshelf_view.findViewById(R.id.bookshelf_gridView);
		bookshelf_gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		shelfAdapter = new BookShelfAdapter();
		bookshelf_gridview.setAdapter(shelfAdapter);
		bookshelf_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Taps are ignored while the shelf is in delete mode.
				if(!isDeleteFlag){
					// bookList is keyed by grid position, so the tapped position looks up its
					// entry directly. A null entry gets the damaged-book toast instead of opening
					// the reader.
					BookListEntry entry = bookList.get(arg2).getEntry();
					if(entry != null){
						Intent intent = new Intent(mContext, ReadBookActivity.class);
						intent.putExtra("book_id", entry.getBook_id());
						intent.putExtra("book_title", entry.getTitle());
						intent.putExtra("from", "bookshelf");
						BookMark bookMark = bookDao.fetchLastReadRecord(entry.getBook_id());
						if(bookMark != null){
							intent.putExtra("chapter_number", bookMark.getBook_chapter_num());
						}
						intent.putExtra("totalChapterNumber", entry.getLast_chapter_number());
						intent.putExtra("loading", "yes");
						ActivityUtils.jump(mContext, intent, 0);
					}else{
						toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, 
								R.id.toast_show_text, 
								getString(R.string.book_sunhuai_reset_download));
					}
				}
			}
		});
		bookshelf_gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				showBookDialogAlert(mContext, bookList.get(arg2).getEntry(), arg2);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		check_refresh_linear.setOnClickListener(this);
		download_more_linear.setOnClickListener(this);
		delete_book_linear.setOnClickListener(this);
		delete_linear.setOnClickListener(this);
		cancel_linear.setOnClickListener(this);
	}

	private void loadBookShelfData(int flag) {
		books = bookDao.fetchBooks();
		if(books != null && bookList != null){
			// The shelf list is rebuilt only when the book count changes. At the same count the
			// existing entries are kept even if their contents changed. A null result leaves
			// bookList untouched.
			if(books.size() != bookList.size()){
				if(bookList != null && bookList.size() > 0){
					bookList.clear();
				}
				for(int i=0; i<books.size(); i++){
					BookEntryTemp entry = new BookEntryTemp(i, books.get(i));					
					bookList.put(i, entry);
				}
			} 
		}

		if(books != null && books.size() == 0){
			bookList.clear();
		}
		// Flag 1 attaches a fresh adapter. Any other value only refreshes the current one.
		if(flag == 1){
			shelfAdapter = new BookShelfAdapter();
			bookshelf_gridview.setAdapter(shelfAdapter);
		}else{
			shelfAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike loadBookShelfData, this always rebuilds bookList from the database.
	 */
	private void resetData(final int downflag){
		books = bookDao.fetchBooks();
		if(bookList != null && bookList.size() > 0){
			bookList.clear();
		}
		if(books != null && books.size() >0 ){
			for(int i=0; i<books.size(); i++){
				BookEntryTemp entry = new BookEntryTemp(i, books.get(i));					
				bookList.put(i, entry);
			}
		}
		// The refresh is posted to the UI thread, so this method can be called from another
		// thread. A nonzero downflag skips the refresh.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(downflag == 0){
					shelfAdapter.notifyDataSetChanged();
				}				
			}
		});

	}

	/**
	 * Pages are the three prebuilt views. instantiateItem returns the view itself, so
	 * isViewFromObject can compare identity. Removed pages stay in mViews for reuse.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View v, int position, Object arg2) {
			((ViewPager) v).removeView(mViews.get(position));
		}
		@Override
		public int getCount() {
			return mViews.size();
		}
		@Override
		public Object instantiateItem(View v, int position) {
			((ViewPager) v).addView(mViews.get(position));
			return mViews.get(position);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	private void updateState(String bookid){
		//将该书籍的所有章节标记为已下载
		bookDao.updateBookAllChapterDownload(bookid,"1");
		//设置书籍下载状态为下载完成3
		ContentValues values = new ContentValues();
		values.put("download_status", "3");
		bookDao.updateBookInfoDownloadState(bookid, values);
	}

	private void downloadBookFile(){
		// blist is keyed densely from 0 so the second loop can walk it by index. Each
		// BookEntryTemp still carries the book's shelf position i.
		SparseArray<BookEntryTemp> blist = new SparseArray<BookEntryTemp>();
		int index = 0;
		for(int i=0; i<bookList.size(); i++){
			BookListEntry entry = bookList.get(i).getEntry();
			String filenamedir = OtherUtils.getPublicPathDir(entry.getBook_id()); 
			// No zip on disk means a fresh download, so chapters queued earlier and their download
			// flags are reset first.
			if(!OtherUtils.existSDLog(filenamedir + entry.getBook_id() + ".zip")){
				//先删除下载队列中的本地章节数据
				bookDao.deleteBookChapterByBookidQueue(entry.getBook_id());//先删除
				bookDao.updateBookChapterDownloadStatu(entry.getBook_id());

				BookEntryTemp entrytemp = new BookEntryTemp(i, entry);
				blist.put(index, entrytemp);
				index ++;

				if(entry.getLast_chapter_id() == null){
					//缺少最新章节信息时重新获取并保存书籍详情
					requestBookDetail(entry.getBook_id());
				}
			}else if(!entry.getIs_download().equals("3")){
				BookEntryTemp entrytemp = new BookEntryTemp(i, entry);
				blist.put(index, entrytemp);
				index ++;

				if(entry.getLast_chapter_id() == null){
					//缺少最新章节信息时重新获取并保存书籍详情
					requestBookDetail(entry.getBook_id());
				}
			}else if(entry.getStatus().equals("1") 
					&& entry.getUpdate_status() != null
					&& entry.getUpdate_status().equals("1")){
				//本地章节数少于最新章节数时继续下载
				int count = bookDao.fetchBookChapterCount(entry.getBook_id());
				// Integer.parseInt throws if last_chapter_number is not an integer. For example,
				// with 40 local chapters and "45" upstream, the book is queued.
				if(count < Integer.parseInt(entry.getLast_chapter_number())){
					BookEntryTemp entrytemp = new BookEntryTemp(i, entry);
					blist.put(index, entrytemp);
					index ++;
				}
			}
		}
		if(blist != null && blist.size() >0){
			// Pending tasks are cleared before the current set of books is started.
			downloadManager.clearTask();
			for(int j=0; j<blist.size(); j++){
				String path;
				String bookid = blist.get(j).getEntry().getBook_id();					
				int indexid = blist.get(j).getId();
				String filename = OtherUtils.getPublicPathDir(bookid);
				if(OtherUtils.existSDLog(filename + bookid + ".zip")){
					path = "http://zip.bookapp.example:8088/mobile/book/download/?book_id=" + bookid;
					Map<Integer, Integer> logdata = bookDao.getFileDownData(bookid, path);

					//没有下载记录时从本地已有的最大章节之后下载
					if(logdata.size() <= 0){
						int chapter_number = bookDao.fetchBookChapterId(bookid);
						int maxDownChapId = bookDao.fetchBookChapterId(bookid, chapter_number);//下载的最大章节id
						path = "http://zip.bookapp.example:8088/mobile/book/download/?book_id=" + bookid + "&last_chapter_id=" + maxDownChapId;
					}
				}else{
					path = "http://zip.bookapp.example:8088/mobile/book/download/?book_id=" + bookid;
				}
				String fileDir = OtherUtils.getPublicPathDir(bookid);
				if(OtherUtils.existSD()){
					DownloadFile downloadFile = new DownloadFile();
					// downloadID is the shelf position, which is also the bookList key, so
					// progress for this task updates the matching grid cell.
					downloadFile.downloadID = indexid;//该书籍在书架列表中的位置
					downloadFile.bookid = bookid;
					downloadFile.path = path;
					downloadFile.saveDir = new File(fileDir);
					downloadFile.downloadState = 3;
					bookList.get(indexid).downloadState = 3;
					downloadFile.downloadSize = bookList.get(indexid).downloadSize;
					downloadFile.totalSize = bookList.get(indexid).size;

					if(downloadManager != null){
						downloadManager.startDownload(downloadFile);
					}
				}else{
					toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, 
							R.id.toast_show_text, 
							getString(R.string.common_msg_nosdcard));
					SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
					shelfAdapter.notifyDataSetChanged();
					//停止更新
					break;
				}
			}
			shelfAdapter.notifyDataSetChanged();	
		}else{
			// Nothing needed downloading, so the update state ends and the cached download state
			// is cleared.
			isUpdateFlag = false;
			toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, 
					R.id.toast_show_text, 
					getString(R.string.book_shelf_download_over));
			SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
			shelfAdapter.notifyDataSetChanged();
		}
	}

	private DownloadManager downloadManager;

}
