/*
 * Shows one book's details and its also-read row, and lets the user put the book on the shelf or
 * start reading it. buildView reads the book id, cover URL and category from the intent extras and
 * starts the book-info request. On success, setBookDetailInfo fills the middle layout and loadData
 * then requests similar books, which reach setAlsoLookBook through ownHandler message 1. Joining
 * the shelf writes the book row on a background thread and fetches the chapter menu into the
 * database. The three request callbacks share the flag and resultBean fields and reset resultBean
 * after use. ownHandler also handles download messages 2 and 3, which close progressDialog and
 * open the reader.
 */
package com.valrorio.rrtxt.index.books;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntry;
import com.valrorio.rrtxt.entrybeans.BookListBean;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.entrybeans.BookOuterBean;
import com.valrorio.rrtxt.entrybeans.ChapterBean;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.entrybeans.ChapterOuterBean;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.imagecache.ImageLoader;
import com.valrorio.rrtxt.imageload.AsyncImageLoader;
import com.valrorio.rrtxt.imageload.ImageLoadCallback;
import com.valrorio.rrtxt.imageload.ImageSDCard;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;
import com.valrorio.rrtxt.read.ReadBookActivity;
import com.valrorio.rrtxt.stack.RrTxtApplication;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookDetailActivity extends Activity implements View.OnClickListener{
	/**
	 * Holds this activity, assigned in onCreate, and serves as the context for the DAO, image
	 * loaders, dialogs and intents.
	 */
	private  Context mContext;
	/**
	 * Reused toast; most showCustomToastNoImg calls store the returned toast back here, and
	 * onKeyDown cancels it on back.
	 */
	private  Toast toast;
	//请求获取列表后返回的结果
	private BookListBean bookListBean = null;
	//同类书籍列表
	private List<BookListEntry> bookList = null;
	/**
	 * Holds the chapter-menu response only while the getBookChapterList callback runs; that
	 * callback sets it back to null at its end.
	 */
	private ChapterOuterBean chapterOuterBean = null;
	//书籍章节列表
	private List<ChapterEntry> chapters = null;
	//请求错误信息
	private ResultBean resultBean;
	//请求状态标志
	private String flag;
	
	/**
	 * Created in buildView and used both on the main thread and on the worker threads started by
	 * joinBookShelf and getBookChapterList.
	 */
	private BookDAO bookDao = null; 
	
	/**
	 * The last book-info response that was cast successfully; nothing here clears it, so a later
	 * failed request leaves the older value in place.
	 */
	private BookOuterBean bookOuterBean;
	//头部左侧的两个控件
	private LinearLayout back;

	private TextView back_text;
	//头部中间文字
	private TextView title;

	//中间主要显示书籍信息控件
	private ImageView book_detail_image;
	private TextView book_title_frame;
	private TextView book_title;
	private TextView category;
	private TextView author;
	private TextView resource;
	private TextView last_chapter_title;
	private TextView state;
	private TextView look_dirctry_chapters;
	private TextView book_intro;

	private LinearLayout look_dirctry_chapters_linear;
	private LinearLayout look_other_books_linear;
	//下部控件
	//控件上面显示的图片
	private ImageView look_other_book_img1;
	private ImageView look_other_book_img2;
	private ImageView look_other_book_img3;
	private ImageView look_other_book_img4;
	//由于加载图片出来之前要显示出不同的logo
	private TextView look_other_book_title_frame1;
	private TextView look_other_book_title_frame2;
	private TextView look_other_book_title_frame3;
	private TextView look_other_book_title_frame4;
	//控件下面显示的文字
	private TextView look_other_book_title1;
	private TextView look_other_book_title2;
	private TextView look_other_book_title3;
	private TextView look_other_book_title4;
	//书籍详情中间布局 和下面布局
	private LinearLayout middle_book_detail_linear;
	private LinearLayout bookdetail_buttom_linear;
	//刚开始打开当前界面时不显示具体书籍信息，待获取数据后才显示书籍详细信息
	private LinearLayout progress_gobol_linear;
	//同类书籍下面的等待折叠效果
	private LinearLayout progress_linearlayout;
	private LinearLayout network_promt_linearlayout;
	//网络连接不成功时布局
	private LinearLayout network_promt_linearlayout1;
	private LinearLayout loading_reset_linear;

	private LinearLayout introduce_linear;
	private ImageView introduce_arrow;
	//最底部控件
	private LinearLayout join_bookshelf;
	private LinearLayout now_read_book;
	private TextView join_book_shelf_text;
	/**
	 * Comes from the intent extra "book_id"; onPause copies it into bid and onRestart copies it
	 * back. It must parse as a decimal int wherever fetchBookEntry is called.
	 */
	private String book_id;
	private Bundle bundle;
	
	/**
	 * Only the handler's cases 2 and 3 touch this: they dismiss it if it is showing and then drop
	 * the reference.
	 */
	private CustomProgressDialog progressDialog = null;
    /**
     * This is static, so it points at the handler of whichever instance last started or resumed. what 1
     * redraws the similar-books row, 2 reports download progress, and 3 reports a network failure
     * during download.
     */
    public static Handler refreshHandler = null;
    /**
     * Created in buildView; onResume republishes it through the static refreshHandler and
     * onDestroy clears its queue.
     */
    private Handler ownHandler;
    
    private String bookintro; //书籍介绍
	private TextView look_more_intro; //查看更多书籍介绍
	
	/**
	 * Stored as the server's string and parsed with Integer.parseInt when the directory row is
	 * tapped.
	 */
	private String totalChapterNumber;//总章节数
	private String book_title_text; //书名
	private String category_text = null; //种类
	private String author_text; //作者
	private String resource_text; //来源站点
	private String lastChapter_text; //最新章节
	private String state_text;  //状态
	private String bid;  //暂停时保存的书籍id
	private String book_image_url;//书籍图片URL
	private String last_chapter_id;
	/**
	 * Request code passed when opening the author's book list from the author view.
	 */
	private static final int READ_BOOK_TAL_RESULT =0;
	
	/**
	 * Sampled in buildView and again on the reload tap. When it is true, or when the
	 * "allow_ttg_download_img_flag" preference equals 1 (its default), cover images are loaded.
	 */
	private boolean wifinetwork = false;
	
	private ImageLoader mImageLoader; //异步加载图片控件

	/**
	 * Overwritten by each of the three request methods, so it always refers to the most recently
	 * created task.
	 */
	private BaseGetHttpTask mTask;
	/**
	 * Layout setup runs in this order: header, then views plus the first request, then click
	 * listeners. The no-title feature is requested before setContentView because window features
	 * have to be set before content is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_detail);
		mContext = this;
		toast = new Toast(mContext);
		initHeader();
		buildView();
		initListener();
	}
		
	/**
	 * Restores the shelf button's state each time the screen returns, for example after the reader
	 * or the directory has put the book on the shelf.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
		// Points the static handler back at this instance, so download messages sent through
		// refreshHandler reach the screen now in front.
		refreshHandler = ownHandler;
		if(book_id != null){
			BookListEntry bookEntry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
			// A stored row whose is_join is "2" is the case treated as already on the shelf: the
			// button gets the in-shelf text and background and is disabled. A missing row or any
			// other value leaves the button unchanged.
			if(bookEntry !=null && bookEntry.getIs_join().equals("2")){
				join_book_shelf_text.setText(getResources().getString(R.string.allread_inshelf));
				join_bookshelf.setBackgroundResource(R.drawable.already_join_linear_click);
				join_bookshelf.setEnabled(false);
			}
		}	
	}

	@Override
	protected void onRestart() {
		// Puts back the id that onPause saved before the restart continues.
		book_id = bid;
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
		bid = book_id;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending redraw or download messages so that none of them touch this destroyed
		// screen's views.
		ownHandler.removeCallbacksAndMessages(null);
		// The static is cleared only if it still points here; a newer instance that already took
		// it over keeps its handler.
		if (refreshHandler == ownHandler) {
			refreshHandler = null;
		}
		System.gc();
	}

	/**
	 * Binds the top bar's back button and title and sets their fixed texts.
	 */
	private void initHeader() {
		this.back = (LinearLayout)this.findViewById(R.id.leftButton);

		this.back_text = (TextView)this.findViewById(R.id.back_text);
		this.title = (TextView)findViewById(R.id.title);
		this.back_text.setText(this.getString(R.string.back));
		this.title.setText(getResources().getString(R.string.book_detail_title));
	}

	/**
	 * Creates the DAO, binds every view, reads the book parameters and starts the book-info
	 * request, then builds ownHandler and samples the Wi-Fi state. The launching intent must carry
	 * extras, because getExtras is dereferenced directly; keys that are missing give null strings.
	 */
	private void buildView(){
		bookDao= new BookDAO(mContext);
		this.middle_book_detail_linear =(LinearLayout) this.findViewById(R.id.middle_book_detail_linear);
		this.bookdetail_buttom_linear = (LinearLayout)this.findViewById(R.id.bookdetail_buttom_linear);
		this.progress_gobol_linear =(LinearLayout) this.findViewById(R.id.progress_gobol_linear);
		this.book_detail_image = (ImageView) this.findViewById(R.id.book_detail_image);
		this.book_title_frame = (TextView) this.findViewById(R.id.book_title_frame);
		this.book_title = (TextView) this.findViewById(R.id.book_title);
		this.category =(TextView) this.findViewById(R.id.category);
		this.author = (TextView) this.findViewById(R.id.author);
		this.resource = (TextView) this.findViewById(R.id.resource);
		this.last_chapter_title = (TextView) this.findViewById(R.id.last_chapter_title);
		this.state = (TextView) this.findViewById(R.id.state);
		this.look_dirctry_chapters = (TextView) this.findViewById(R.id.look_dirctry_chapters);
		this.book_intro = (TextView) this.findViewById(R.id.book_intro);

		this.look_other_book_img1 = (ImageView) this.findViewById(R.id.look_other_book_img1);
		this.look_other_book_img2 = (ImageView) this.findViewById(R.id.look_other_book_img2);
		this.look_other_book_img3 = (ImageView) this.findViewById(R.id.look_other_book_img3);
		this.look_other_book_img4 = (ImageView) this.findViewById(R.id.look_other_book_img4);

		this.look_other_book_title_frame1 = (TextView) this.findViewById(R.id.look_other_book_title_frame1);
		this.look_other_book_title_frame2 = (TextView) this.findViewById(R.id.look_other_book_title_frame2);
		this.look_other_book_title_frame3 = (TextView) this.findViewById(R.id.look_other_book_title_frame3);
		this.look_other_book_title_frame4 = (TextView) this.findViewById(R.id.look_other_book_title_frame4);
		
		this.look_other_book_title1 = (TextView) this.findViewById(R.id.look_other_book_title1);
		this.look_other_book_title2 = (TextView) this.findViewById(R.id.look_other_book_title2);
		this.look_other_book_title3 = (TextView) this.findViewById(R.id.look_other_book_title3);
		this.look_other_book_title4 = (TextView) this.findViewById(R.id.look_other_book_title4);

		this.look_dirctry_chapters_linear = (LinearLayout) this.findViewById(R.id.look_dirctry_chapters_linear);
		//书籍下面同类推荐 布局
		this.look_other_books_linear = (LinearLayout) this.findViewById(R.id.look_other_books_linear);
		//书籍下面同类推荐 布局具体内容 显示为正在加载逻辑
		this.progress_linearlayout = (LinearLayout) this.findViewById(R.id.progress_linearlayout);
		//书籍下面同类推荐 布局具体内容 显示为网络不给力逻辑
		this.network_promt_linearlayout = (LinearLayout) this.findViewById(R.id.network_promt_linearlayout);
		this.network_promt_linearlayout1 = (LinearLayout) this.findViewById(R.id.network_promt_linearlayout1);
		//"页面加载失败，点击重新加载" 逻辑
		this.loading_reset_linear = (LinearLayout) this.findViewById(R.id.loading_reset_linear);
		this.introduce_linear = (LinearLayout) this.findViewById(R.id.introduce_linear);
		this.introduce_arrow = (ImageView) this.findViewById(R.id.introduce_arrow_down);
		this.join_bookshelf = (LinearLayout) this.findViewById(R.id.join_book_shelf);
		this.now_read_book = (LinearLayout) this.findViewById(R.id.now_read_book);
		this.join_book_shelf_text = (TextView) this.findViewById(R.id.join_book_shelf_text);
		//从Intent获取书籍参数
		bundle=this.getIntent().getExtras();
		book_id = bundle.getString("book_id");
		book_image_url = bundle.getString("book_image_url");
		category_text = bundle.getString("catetitle");
		
		requestBookDetail(book_id); //请求书本详细信息
		//同类书籍刷新Handler
		refreshHandler = ownHandler = new Handler(){
			// Runs on the thread that created it, the main thread, so each case may touch views
			// directly.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					//刷新界面等空间逻辑
					setAlsoLookBook();
					break;
				case 2:
					// msg.obj carries a DownloadFile whose downloadSize and totalSize are compared
					// to detect completion.
					DownloadFile downloadFile = (DownloadFile)msg.obj;
					int downsize = downloadFile.downloadSize;
					// Completion allows an off-by-one: with downloadSize 999 and totalSize 1000,
					// 999+1 >= 1000 holds, so the dialog closes and the reader opens. A totalSize
					// of 0 also counts as complete straight away.
					int filesize = downloadFile.totalSize;
					//下载完成时关闭进度框并跳转到阅读界面
					if(downsize+1>=filesize){
						// The dialog is dismissed only while it is showing; if it is not showing,
						// the reference is kept.
						if(progressDialog!=null){
							if(progressDialog.isShowing()){
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
						// With no book id the download result is ignored and the reader does not
						// open.
						if(book_id != null ){
							BookListEntry entry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
							// A shelf book (is_join "2") is rebuilt from its stored row, its
							// chapters are flagged as downloaded, and resetBookEntry gets true.
							// Any other book is built from this screen's detail fields, inserted
							// with false, and then opened.
							if(entry != null && entry.getIs_join().equals("2")){ 
								BookEntry bentry = new BookEntry(entry.getBook_id(),entry.getTitle(),entry.getCoverimg()
					        			,entry.getStatus(),entry.getLast_chapter_number(),entry.getLast_chapter_id());
								//更新章节下载完成标志
								bookDao.updateBookChapterDownloadFlag1(book_id,chapters);
								// Marks the chapters held in the chapters field, which only
								// getBookChapterList fills, as downloaded; after that the reader
								// is opened with the stored row's values.
								BookListEntry bookEntry = OtherUtils.resetBookEntry(bentry,true);	   
								jumpToRead(bookEntry);
							}else{
								BookListEntry bookEntry = OtherUtils.resetBookEntry(new BookEntry(book_id,book_title_text,book_image_url,
										state_text,totalChapterNumber,last_chapter_id),false);	  
								// Inserts the book built from the detail fields before opening it,
								// so the reader finds a row for this id.
								bookDao.insertBook( bookEntry);
								jumpToRead(bookEntry);
							}
						}	
					}
					break;
				case 3:
					// A network failure during download closes the progress dialog the same way
					// completion does, and then shows a toast.
					if(progressDialog!=null){
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					// A fresh local toast shadows the field here, so the toast stored in the field
					// is not reused for this message.
					Toast toast = new Toast(mContext);
					DialogUtils.showCustomToastNoImg(mContext, toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.network_is_unconnect));
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Wi-Fi is checked only here and on the reload tap, not each time images load.
		wifinetwork = ActivityUtils.isWifiActive(mContext);
	}

	/**
	 * Every clickable view routes to onClick, which dispatches on the view id.
	 */
	private void initListener(){
		back.setOnClickListener(this);
		
		introduce_linear.setOnClickListener(this);
		join_bookshelf.setOnClickListener(this);
		now_read_book.setOnClickListener(this);
		author.setOnClickListener(this);
		look_dirctry_chapters_linear.setOnClickListener(this);
		look_other_book_img1.setOnClickListener(this);
		look_other_book_img2.setOnClickListener(this);
		look_other_book_img3.setOnClickListener(this);
		look_other_book_img4.setOnClickListener(this);
		
		loading_reset_linear.setOnClickListener(this);
	}

	/**
	 * 同类书籍
	 */
	private void setAlsoLookBook(){
		// At least four also-read entries are needed; with three or fewer, none of the row's
		// images or titles change.
		if((bookList != null) && (bookList.size()>=4)){
			//默认下来显示的图片，为了显示出不同书籍的logo
			look_other_book_img1.setImageResource(R.drawable.public_moren);
			// Placeholder images, with each book's title shown in a frame over them, keep the four
			// slots distinguishable until real covers arrive.
			look_other_book_img2.setImageResource(R.drawable.public_moren);
			look_other_book_img3.setImageResource(R.drawable.public_moren);
			look_other_book_img4.setImageResource(R.drawable.public_moren);

			look_other_book_title_frame1.setText(bookList.get(0).getTitle());
			look_other_book_title_frame2.setText(bookList.get(1).getTitle());
			look_other_book_title_frame3.setText(bookList.get(2).getTitle());
			look_other_book_title_frame4.setText(bookList.get(3).getTitle());
				
			look_other_book_title_frame1.setVisibility(View.VISIBLE);
			look_other_book_title_frame2.setVisibility(View.VISIBLE);
			look_other_book_title_frame3.setVisibility(View.VISIBLE);
			look_other_book_title_frame4.setVisibility(View.VISIBLE);
			//执行异步加载图片和设置相应的参数逻辑
			int allow_3g_2g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
			// Only a preference value of 1 permits loading on non-Wi-Fi networks. With 0 off Wi-Fi
			// the title frames stay visible over the placeholders.
			if(wifinetwork || (allow_3g_2g_flag==1)){
				// The frames are hidden and then handed to DisplayImage together with each image
				// view, so the loader can control the frame again.
				look_other_book_title_frame1.setVisibility(View.GONE);
				look_other_book_title_frame2.setVisibility(View.GONE);
				look_other_book_title_frame3.setVisibility(View.GONE);
				look_other_book_title_frame4.setVisibility(View.GONE);
				// mImageLoader is created here when setBookDetailInfo has not created it.
				if (mImageLoader == null) {
					// The loader is reused when setBookDetailInfo has already created one for the
					// main cover.
					mImageLoader = new ImageLoader(mContext);
				}
				mImageLoader.DisplayImage(bookList.get(0).getCoverimg(), look_other_book_img1,look_other_book_title_frame1, false);
				mImageLoader.DisplayImage(bookList.get(1).getCoverimg(), look_other_book_img2,look_other_book_title_frame2, false);
				mImageLoader.DisplayImage(bookList.get(2).getCoverimg(), look_other_book_img3,look_other_book_title_frame3, false);
				mImageLoader.DisplayImage(bookList.get(3).getCoverimg(), look_other_book_img4,look_other_book_title_frame4, false);
			}	
			// The captions under the four slots are set whether or not the images load.
			look_other_book_title1.setText(bookList.get(0).getTitle());
			look_other_book_title2.setText(bookList.get(1).getTitle());
			look_other_book_title3.setText(bookList.get(2).getTitle());
			look_other_book_title4.setText(bookList.get(3).getTitle());
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches each tap by view id; ids with no case are ignored.
		switch (v.getId()) {
		case R.id.loading_reset_linear:
			//重新加载时，把网络不给力页面设置不可视状态
			progress_gobol_linear.setVisibility(View.VISIBLE);
			// Retry hides the failure layout, shows the full-screen loading layout, samples Wi-Fi
			// again and sends the book-info request once more.
			network_promt_linearlayout1.setVisibility(View.GONE);
			wifinetwork = ActivityUtils.isWifiActive(mContext);
			requestBookDetail(book_id); //重新发起请求
			break;
		// Joining may first cache the large cover, then saves the book and disables the button so
		// that a second tap cannot insert the book again.
		case R.id.join_book_shelf:
			//加入书架时，允许的情况下下载书籍封面，章节加入数据库
			int allow_3g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
			if(wifinetwork || (allow_3g_flag==1)){
				//异步下载大图片
				loadBookImage();
			}
			joinBookShelf();
			join_bookshelf.setEnabled(false);
			break;
		// Opens the reader with the detail fields from the last successful book-info response,
		// after optionally caching the cover. Before that response arrives these fields are still
		// null.
		case R.id.now_read_book:
			int allow_3g_2g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
			if(wifinetwork || (allow_3g_2g_flag==1)){
				//异步下载大图片
				loadBookImage();
			}
Intent intentr = new Intent(mContext,ReadBookActivity.class);
 	
intentr.putExtra("book_id", book_id);
 
  
intentr.putExtra("book_title", book_title_text);
 
  
intentr.putExtra("totalChapterNumber", totalChapterNumber);
 

intentr.putExtra("book_image_url", book_image_url);
intentr.putExtra("state_text", state_text);

intentr.putExtra("last_chapter_id", last_chapter_id);
// The reader receives "loading" as "yes", the same value jumpToRead sends.
intentr.putExtra("loading", "yes");
ActivityUtils.jump(mContext, intentr);	
			break;
		// Opens a search list keyed by the author's name; "backtext" tells that screen it was
		// opened from here.
		case R.id.author: 
			Intent intent = new Intent(mContext,BookListActivity.class);
			intent.putExtra("keyword", author_text);
			intent.putExtra("from", "search");
			intent.putExtra("backtext", "bookdetail");
			ActivityUtils.jump(mContext, intent,READ_BOOK_TAL_RESULT );
			break;
		// Integer.parseInt throws if totalChapterNumber is null or not numeric. A count of "0" or
		// less shows the no-chapters toast and does not open the directory.
		case R.id.look_dirctry_chapters_linear:
			//没有章节时的逻辑
			if(Integer.parseInt(totalChapterNumber)>0){
				Intent intent2 = new Intent(mContext,DirectoryBookMarkActivity.class);
				intent2.putExtra("book_id", book_id);
				intent2.putExtra("booktitle", book_title_text);
				intent2.putExtra("book_image_url", book_image_url);
				intent2.putExtra("state_text", state_text);
				intent2.putExtra("totalChapterNumber", String.valueOf(totalChapterNumber));
				intent2.putExtra("last_chapter_id", last_chapter_id);
				intent2.putExtra("from", "bookdetail");
				// If a last-read bookmark exists, its chapter number is passed along as the
				// directory's position; otherwise "chapter_number" is left out.
				BookMark bookmark = bookDao.fetchLastReadRecord(book_id);
				if(bookmark != null){
				intent2.putExtra("chapter_number", bookmark.getBook_chapter_num());
				}
				ActivityUtils.jump(mContext, intent2);
			}else{
				DialogUtils.showToast(mContext, getString(R.string.no_chapter_text));
			}
			break;
		case R.id.introduce_linear:
			//查看全文逻辑，把查看全文箭头隐藏
			introduce_linear.setVisibility(View.GONE);
			// Expands the intro to the full cleaned text, with no 100-character cut, and hides the
			// expand row and arrow. setBookDetailInfo hides this row itself when the intro is
			// empty or shorter than 100 characters.
			introduce_arrow.setVisibility(View.GONE);
			String bookIntroTemp = OtherUtils.replaceHtml(bookintro.replaceAll("&nbsp;", " ").replaceAll("nbsp;", " ").replaceAll("&amp;", " ")
					.replaceAll("寻书网", "朋米小说网"));  
			book_intro.setText(bookIntroTemp);
			break;
		// Each thumbnail first checks that its index exists and is non-null, then opens that
		// book's detail screen with this screen's category text.
		case R.id.look_other_book_img1:
			if((bookList != null)&&(bookList.size()>0)&&(bookList.get(0) != null)){	
			OtherUtils.jumpToBookDetail(mContext,bookList.get(0),category_text);
			}
			break;
		case R.id.look_other_book_img2:
			if((bookList != null)&&(bookList.size()>1)&&(bookList.get(1) != null)){
			OtherUtils.jumpToBookDetail(mContext,bookList.get(1),category_text);
			}
			break;
		case R.id.look_other_book_img3:
			if((bookList != null)&&(bookList.size()>2)&&(bookList.get(2) != null)){
			OtherUtils.jumpToBookDetail(mContext,bookList.get(2),category_text);
			}
			break;
		case R.id.look_other_book_img4:
			if((bookList != null)&&(bookList.size()>3)&&(bookList.get(3) != null)){
			OtherUtils.jumpToBookDetail(mContext,bookList.get(3),category_text);
			}
			break;
		// The top-left back control only finishes this screen.
		case R.id.leftButton:
			finish();
			break;
		}
	}

	/**
	 * 手动点击加入书架执行的功能
	 */
	private void joinBookShelf(){
		// The book row is inserted, and updateBookStatusExceptOne is called for its id, on a
		// worker thread. The button text, background and toast below change straight away without
		// waiting for that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// resetBookEntry receives true here, the same value the download handler uses for
				// a book already on the shelf.
				BookListEntry bookEntry = OtherUtils.resetBookEntry(new BookEntry(book_id,book_title_text,book_image_url,
						state_text,totalChapterNumber,last_chapter_id),true);
				bookDao.insertBook(bookEntry);
				bookDao.updateBookStatusExceptOne(bookEntry.getBook_id());
		}
		}).start();
		join_book_shelf_text.setText(getResources().getString(R.string.allread_inshelf));
		join_bookshelf.setBackgroundResource(R.drawable.already_join_linear_click);
		// After the toast, getBookChapterList fetches the chapter menu so the new shelf book's
		// chapters are stored in the database.
		toast = DialogUtils.showCustomToastNoImg(mContext, toast
				,this, R.id.toast_show_text, getString(R.string.allready_join_bookshelf));
		//初始化书籍章节数据库
		getBookChapterList(book_id);
	}

	/**
	 * 设置书籍详情数据显示逻辑
	 * @param entry
	 */
	private void setBookDetailInfo(BookEntry entry){

		// A null entry leaves the screen in its loading state, because none of the layouts are
		// switched.
		if((entry != null)){
			//设置书籍各项内容
			progress_gobol_linear.setVisibility(View.GONE); 
			
			// The middle and bottom layouts become visible and the cover starts as a placeholder,
			// with the title frame over it.
			middle_book_detail_linear.setVisibility(View.VISIBLE);
			bookdetail_buttom_linear.setVisibility(View.VISIBLE);
			book_detail_image.setImageResource(R.drawable.public_moren);
			book_title_frame.setText(entry.getTitle()+"");
			book_title_frame.setVisibility(View.VISIBLE);
			//书籍图片
			ImageSDCard imageSDCard = new ImageSDCard();
			// The null check is on the intent's cover URL, while the cache lookup uses the entry's
			// cover and book id. A cached drawable is set as the background.
			if (book_image_url != null) {
				BitmapDrawable drawable = imageSDCard.getDrawable(entry.getCoverimg(), "rrTxt", "books", entry.getBook_id());
				if (drawable != null) {
					book_detail_image.setBackgroundDrawable(drawable);
					book_detail_image.setVisibility(View.VISIBLE);
				}
			}
			//增加显示图片的判断
			int allow_3g_2g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
			// When image loading is allowed, the title frame is hidden and a new loader fetches
			// book_image_url into the same view. This replaces any loader created earlier.
			if(wifinetwork || (allow_3g_2g_flag==1)){
				book_title_frame.setVisibility(View.GONE);
				mImageLoader = new ImageLoader(mContext);
				mImageLoader.DisplayImage(book_image_url, book_detail_image, book_title_frame, false);
			}
			//书籍名
			book_title_text = entry.getTitle();
			book_title.setText(book_title_text);
			//种类
			category_text = entry.getCategory_new();
			// A null category becomes "", and the category view is then reused for the author
			// line. For example, with no category the category view shows the author label plus
			// the name, and the author view is left unchanged.
			if((category_text == null) || ("".equals(category_text))){
				this.category_text = "";
			}else{
				category.setText(category_text);
			}

			author_text = entry.getAuthor(); //作者
			if(("".equals(category_text))){
				category.setText(getString(R.string.author_book_text)+ author_text);
			}else{
				author.setText(getString(R.string.author_book_text)+ author_text);
			}
			resource_text = entry.getSource_site_name();
			//来源站点
			String resourcetxt = getString(R.string.resource_site_text)+resource_text;
			String resourtemp = getString(R.string.resource_site_text);
			// 高亮索引的开始位置
			int start = resourtemp.length();
			// 高亮索引的结束位置
			int end = resourcetxt.length();
			// 设置前景色
			SpannableStringBuilder style = new SpannableStringBuilder(resourcetxt);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.top_bscg_bg_color)), start, end,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			resource.setText(style);
			lastChapter_text = entry.getLast_chapter_title(); //最新章节
			//去掉最新章节中的书籍和章节字样
			if(lastChapter_text.contains(book_title_text)){
				// When the latest chapter title contains the book title, both the book title and
				// the textchapter string are removed before the label is added.
				lastChapter_text = lastChapter_text.replace(book_title_text,"").replace(getString(R.string.textchapter), "");
			}
			last_chapter_title.setText(getString(R.string.last_chapter_text)+ lastChapter_text);
			state_text = entry.getStatus();//状态
			// The status line is written only when the status is non-empty; otherwise the layout's
			// own text stays.
			if((state_text != null)&&!("".equals(state_text))){
				state.setText(getString(R.string.status_book_text)+ state_text);
			}
			bookintro = entry.getIntro();//简介
			if ((bookintro != null && !"".equals(bookintro))) {

				// The intro is cleaned by turning "&nbsp;", "nbsp;" and "&amp;" into spaces and
				// swapping one fixed text for another, then running replaceHtml. The expand tap
				// repeats this same chain.
				String bookIntroTemp = OtherUtils.replaceHtml(bookintro.replaceAll("&nbsp;", " ").replaceAll("nbsp;", " ").replaceAll("&amp;", " ")
						.replaceAll("寻书网", "朋米小说网")); 
				// An intro under 100 characters is shown whole, with the expand control hidden. A
				// 250-character intro shows characters 0 to 99 plus "..."; the full text appears
				// only after tapping introduce_linear.
				if(bookIntroTemp.length()<100){
				// A short intro is shown whole, so the expand row and arrow are hidden.
				book_intro.setText(bookIntroTemp);
				introduce_linear.setVisibility(View.GONE);
				introduce_arrow.setVisibility(View.GONE);
				}else{
					bookIntroTemp = bookIntroTemp.substring(0, 100);
					book_intro.setText(bookIntroTemp+"...");
				}
			}else{
				// With no intro, a generated sentence built from title, author and category is
				// shown, with "" for a missing category, and expanding is disabled.
				String intro = "《"+book_title_text+"》是\""+author_text+"\"写的非常棒的一部"+category_text+"小说，" +
						"《"+book_title_text+"》的数据来自于互联网。人人阅读为您提供优秀的阅读体验而努力！";
				book_intro.setText(intro);
				introduce_linear.setVisibility(View.GONE);
				introduce_arrow.setVisibility(View.GONE);
			}
			// The chapter count and last chapter id are stored for the directory and reader
			// intents and then shown in the directory row.
			totalChapterNumber = entry.getLast_chapter_number();//总章节数
			last_chapter_id = entry.getLast_chapter_id();
			look_dirctry_chapters.setText(getString(R.string.look_dir_before_text)+totalChapterNumber+getString(R.string.look_dir_after_text));
		}
	}

	/**
	 * 异步加载书籍封面大图片
	 */
	 private void loadBookImage(){
			// The loader gets the application context rather than this activity. The callback does
			// nothing, so the only result is the file stored under the "rrTxt" and "books" folder
			// names and book id, the same arguments setBookDetailInfo passes to ImageSDCard.
			try {
				AsyncImageLoader.getInstance(RrTxtApplication.getInstance().getApplicationContext()).load(book_image_url, "rrTxt", "books",book_id, new ImageLoadCallback() {
					 @Override
					 public void imageLoaded(Drawable imageDrawable,
							 String imageUrl) {

					 };
				 });
			} catch (Exception e) {
				// Any failure while loading is printed and swallowed, and the caller goes on to
				// save the book or open the reader.
				e.printStackTrace();
			}
	 }
	
	/**
	 * 数据加载逻辑
	 */
	private void loadData(){
		// Offline, no request is sent: the also-read spinner is hidden, the failure layout with
		// its reload control is shown, and a check-network toast appears.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			progress_linearlayout.setVisibility(View.GONE);
			//网络连接失败时显示 网络不给力 逻辑
			network_promt_linearlayout.setVisibility(View.GONE);
			network_promt_linearlayout1.setVisibility(View.VISIBLE);
			DialogUtils.showCustomToastNoImg(mContext, toast
					,this, R.id.toast_show_text, getString(R.string.please_check_network_connect));
		}else{
			if(bookList != null){
				// Old entries are cleared only when the previous response had books, so that the
				// next addAll does not append a second copy of the same list.
				if((bookListBean != null)&&(bookListBean.getBooks() != null)&&(bookListBean.getBooks().size() >0)){
					bookList.clear();
				}
			}
			// Shows the also-read spinner and hides the row until the new list is drawn.
			System.gc();
			progress_linearlayout.setVisibility(View.VISIBLE);
			look_other_books_linear.setVisibility(View.GONE);
			
			//请求书籍列表信息
			network_promt_linearlayout.setVisibility(View.GONE);
			network_promt_linearlayout1.setVisibility(View.GONE);
			requestAlsoReadListData(book_id);
		}
	}
	
	/**
	 * 发起获取基本信息的请求
	 */
	private synchronized void requestBookDetail(String book_id){
		//参数列表
		Map<String, Object> params = new HashMap<String, Object>();
		// The request URL uses the stored host when there is one, and otherwise the built-in
		// endpoint; the path is the book-info service.
		String url;
		//设置服务器域名地址
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		if(urlTemp != ""){
			url = "https://" + urlTemp+"/mobile/data/bookinfo";
		}else{
			url = "https://api.reader.example:9090//mobile/data/bookinfo";
		}
		params.put("book_id", book_id);
		params.put("is_new", "1");
		//校验和字段
		String checksum = CheckSumUtils.getCheckSum(params);
		// The checksum is computed over book_id and is_new before it is added, so it does not
		// cover itself; adding parameters after this line leaves them out of the checksum.
		params.put("checksum", checksum);

		// The response classes are looked up by name; a failed lookup only prints the error and
		// passes null on to IccpParam.
		Class listClass = null;
		Class entryClass = null;
		Class resultClass  = null;
		try {
			listClass = Class.forName("com.valrorio.rrtxt.entrybeans.BookOuterBean");
			entryClass = Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
			resultClass = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		IccpParam iccpParam = new IccpParam(params, listClass, null, null, entryClass, null, resultClass, false);
		// Each request builds its own anonymous task with empty state hooks and no progress
		// dialog; results are handled only by the two runnables passed to execute.
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {
			@Override
			public void onStateFinish(String flag, String result) {}
			@Override
			public void onStateError(String result) {}
			@Override
			public void onPreStart() {}
			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding);
			}
			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}
		};
		// execute takes two runnables: the first handles any reply that is parsed, the second
		// handles a failed connection.
		task.execute(new Runnable() {
			@Override
			public void run() {
				// A null or empty flag means success; any other flag means mResult holds a
				// ResultBean with an error message.
				flag = task.flag;
				if ("".equals(flag) || flag == null) {//成功时为空
					// 获取返回列表对象(check null)
					try {
						Object obj = task.mResult;
						if (obj instanceof BookOuterBean) {
							bookOuterBean = (BookOuterBean) obj;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) task.mResult;
				}
				// An error reply hides the loading views and shows the server's message as a
				// toast, then resets resultBean for the next request.
				if (resultBean != null) { // 失败，返回错误
					progress_gobol_linear.setVisibility(View.GONE); 
					network_promt_linearlayout1.setVisibility(View.GONE);
					toast = DialogUtils.showCustomToastNoImg(mContext,
							toast, BookDetailActivity.this,
							R.id.toast_show_text, resultBean.getMsg());
					resultBean = null;
				} else { // 成功时显示书籍详情
					if (bookOuterBean != null) {
						// A "error" result only hides the loading views, leaving the details
						// hidden with no message; an "ok" result fills them through
						// setBookDetailInfo.
						if ((bookOuterBean.getResult() != null) && !"".equals(bookOuterBean.getResult())
								&& bookOuterBean.getResult().equals("error")) {
							progress_gobol_linear.setVisibility(View.GONE); 
							network_promt_linearlayout1.setVisibility(View.GONE);
						}
						if ((bookOuterBean.getResult() != null) && !"".equals(bookOuterBean.getResult())
								&& bookOuterBean.getResult().equals("ok")) {
							progress_gobol_linear.setVisibility(View.GONE); 
							network_promt_linearlayout1.setVisibility(View.GONE);
							setBookDetailInfo(bookOuterBean.getBook());
						}
					}
				}
				//开始加载同类书籍消息
				loadData();
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Connection failure shows the failure layout, whose reload control calls this
				// method again.
				progress_gobol_linear.setVisibility(View.GONE); 
				network_promt_linearlayout.setVisibility(View.GONE);
				//网络连接失败时显示 网络不给力 逻辑
				network_promt_linearlayout1.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * also read book列表数据获取
	 */
	private void requestAlsoReadListData(String bookid){
		// Same URL rule and checksum order as the book-info request, with the also-read path. The
		// entry class is BookListEntry and the category class is also loaded.
		Map<String, Object> params = new HashMap<String, Object>();
		String url;
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		if(urlTemp != ""){
			url = "https://" + urlTemp+"/mobile/data/alsoread";
		}else{
			url = "https://api.reader.example:9090//mobile/data/alsoread";
		}
		params.put("book_id", bookid);
		params.put("is_new", "1");

		//校验和字段
		String checksum = CheckSumUtils.getCheckSum(params);
		params.put("checksum", checksum);

		Class listClass = null;
		Class categoryClass = null;
		Class entryClass = null;
		Class resultClass  = null;
		try {
			listClass = Class.forName("com.valrorio.rrtxt.entrybeans.BookListBean");
			entryClass = Class.forName("com.valrorio.rrtxt.entrybeans.BookListEntry");
			categoryClass = Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
			resultClass = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		IccpParam iccpParam = new IccpParam(params, listClass, null, entryClass, categoryClass, null, resultClass, false);
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {
			@Override
			public void onStateFinish(String flag, String result) {}
			@Override
			public void onStateError(String result) {}
			@Override
			public void onPreStart() {}
			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding);
			}
			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}
		};
		task.execute(new Runnable() {
			@Override
			public void run() {
				// Same flag rule as the book-info request: null or empty means success and any
				// other value means an error reply.
				flag = task.flag;
				if ("".equals(flag) || flag == null) {//成功时为空
					// 获取返回列表对象(check null)
					try {
						Object obj = task.mResult;
						if (obj instanceof BookListBean) {
							bookListBean = (BookListBean) obj;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) task.mResult;
				}
				if (resultBean != null) { // 失败，返回错误
					// An error reply hides the spinner and shows the server's message.
					progress_linearlayout.setVisibility(View.GONE);
					toast = DialogUtils.showCustomToastNoImg(mContext,
							toast, BookDetailActivity.this,
							R.id.toast_show_text, resultBean.getMsg());
				} else { // 成功时显示同类书籍列表
					if (bookListBean != null) {
						// A "error" result hides the spinner and shows the no-data toast.
						if ((bookListBean.getResult() != null) && !"".equals(bookListBean.getResult())
								&& bookListBean.getResult().equals("error")) {//失败有result字段。
							progress_linearlayout.setVisibility(View.GONE);
							toast = DialogUtils.showCustomToastNoImg(
									mContext, toast, BookDetailActivity.this,
									R.id.toast_show_text,
									getString(R.string.have_no_data));
						}
						// On "ok", the list is created on first use. A null book list hides the
						// row, while a non-null one is appended and redrawn.
						if ((bookListBean.getResult() != null) && !"".equals(bookListBean.getResult())
								&& bookListBean.getResult().equals("ok")) {
							//初始化listview数据
							if (bookList == null) {
								bookList = new ArrayList<BookListEntry>();
							}
							
							if (bookListBean.getBooks() == null) {
								look_other_books_linear.setVisibility(View.GONE);
								toast = DialogUtils
										.showCustomToastNoImg(
												mContext, toast, BookDetailActivity.this,
												R.id.toast_show_text,
												getString(R.string.have_no_data));
							} else {
								progress_linearlayout.setVisibility(View.GONE);
								look_other_books_linear.setVisibility(View.VISIBLE);

								// The books are appended rather than replacing the list, which
								// relies on loadData having cleared the old entries.
								bookList.addAll(bookListBean.getBooks());
								
								// Sending a message rather than calling setAlsoLookBook directly
								// defers the redraw to the main-thread queue that ownHandler runs
								// on.
								Message msg = new Message();
								msg.what = 1;
								// Message 1 makes ownHandler call setAlsoLookBook.
								ownHandler.sendMessage(msg);
							}
						}
					}else{
						// When no BookListBean arrived and no error bean either, the same request
						// is sent again using the book_id field.
						requestAlsoReadListData(book_id);
					}
				}
				// Resetting resultBean keeps this request's error from being mistaken for an error
				// by whichever callback runs next.
				resultBean = null;
			}
		}, new Runnable() {
			@Override
			public void run() {
				// On connection failure only the spinner is hidden; the also-read row keeps its
				// previous visibility.
				progress_linearlayout.setVisibility(View.GONE); 
			}
		});
	}

	/**
	 * 获取书籍章节list
	 */
	private void getBookChapterList(String bookid){
		//参数列表
		Map<String, Object> params = new HashMap<String, Object>();
		// Requests the chapter menu from the stored host or the built-in endpoint.
		String url;
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		if(urlTemp != ""){
			url = "https://" + urlTemp+"/mobile/data/menu";
		}else{
			url = "https://api.reader.example:9090//mobile/data/menu";
		}
		params.put("book_id", bookid);
		// is_new is the Boolean true here, whereas the other two requests send the string "1"; the
		// checksum is computed over whichever value is present.
		params.put("is_new", true);
		String checksum = CheckSumUtils.getCheckSum(params);
		params.put("checksum", checksum);

		Class listClass = null;
		Class chaptersClass = null;
		Class entryClass = null;
		Class resultClass  = null;
		try {
			listClass = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
			chaptersClass = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
			resultClass = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		IccpParam iccpParam = new IccpParam(params, listClass, null, chaptersClass, entryClass, null, resultClass, false);
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {
			@Override
			public void onStateFinish(String flag, String result) {}
			@Override
			public void onStateError(String result) {}
			@Override
			public void onPreStart() {}
			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding);
			}
			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}
		};
		task.execute(new Runnable() {
			@Override
			public void run() {
				flag = task.flag;
				// On the success path resultBean is forced to null even when mResult was not a
				// ChapterOuterBean; in that case chapterOuterBean stays null and nothing is saved.
				if ("".equals(flag) || flag == null) {//成功时为空
					// 获取返回列表对象(check null)
					try {
						Object obj = task.mResult;
						if (obj instanceof ChapterOuterBean) {
							chapterOuterBean = (ChapterOuterBean) obj;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					resultBean =null;
				} else {
					resultBean = (ResultBean) task.mResult;
				}
				// An error reply shows the server's message and saves nothing.
				if (resultBean != null) { // 失败，返回错误
					toast = DialogUtils.showCustomToastNoImg(mContext,
							toast, BookDetailActivity.this,
							R.id.toast_show_text, resultBean.getMsg());
				} else { // 成功时保存章节列表
					if (chapterOuterBean != null) {
						// Only a non-empty menu is saved; a null or empty one shows the no-data
						// toast.
						if((chapterOuterBean.getChapter_list() != null)&&(chapterOuterBean.getChapter_list().size()>0)){
							if (chapters == null) {
								chapters = new ArrayList<ChapterEntry>();
							}
							// The shared chapters list is emptied before refilling, so a second
							// fetch replaces the earlier chapters rather than adding to them.
							if((chapters != null)&&(chapters.size()>0)){
								chapters.clear();//清除旧数据
							}
							// 插入书籍章节list
							List<ChapterBean> chapterList = chapterOuterBean
									.getChapter_list();
							// Each menu item becomes a ChapterEntry with spaces in place of
							// "&nbsp;" in the title, the order number passed twice, the id parsed
							// as an int (a non-numeric id throws) and a final 0.
							for (int i = 0; i < chapterList.size(); i++) {
								ChapterEntry entry = new ChapterEntry(bookid,chapterList.get(i).getTitle().replaceAll("&nbsp;", " ")
										,chapterList.get(i).getOrder_number(),Integer.parseInt(chapterList.get(i).getId()),
										chapterList.get(i).getOrder_number(),0);
								chapters.add(entry);
							}
							// The worker thread stores the chapters and updates their download
							// state, while the book version is updated right away on the
							// callback's thread. The worker reads the same chapters list that a
							// later fetch clears and refills.
							new Thread(new Runnable() {
								@Override
								public void run() {
									//更新数据库章节
									bookDao.insertBookChapters(chapters);
									bookDao.updateBookChaptersAllDownloadState(book_id);
								}
							}).start();
							//更新书籍版本号
							bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
						}else{
							// 无数据时显示提示
							DialogUtils.showCustomToastNoImg(mContext,
									toast, BookDetailActivity.this,
									R.id.toast_show_text,
									getString(R.string.have_no_data));
						}
					}
				}
				// Both response fields are cleared so that the next chapter request starts without
				// stale data.
				resultBean = null;
				chapterOuterBean = null;
			}
		}, new Runnable() {
			// A connection failure only shows the timeout toast, and the database is left
			// untouched.
			@Override
			public void run() {
				//网络连接失败时提示超时
				DialogUtils.showCustomToastNoImg(mContext,
						toast, BookDetailActivity.this,
						R.id.toast_show_text, getString(R.string.connect_net_timeout));
			}
		});
	}

	
	/**
	 * 跳转到阅读页面
	 * @param bookEntry
	 */
	private void jumpToRead(BookListEntry bookEntry){
		
		// Sends only the id, title, chapter count and loading flag, fewer extras than the "read
		// now" button's intent.
		Intent intent = new Intent(mContext,ReadBookActivity.class);
			intent.putExtra("book_id", bookEntry.getBook_id());
			intent.putExtra("book_title", bookEntry.getTitle());
			intent.putExtra("totalChapterNumber", bookEntry.getLast_chapter_number());
			intent.putExtra("loading", "yes");
			ActivityUtils.jump(mContext, intent);
	}
	
	/**
	 * Back cancels any toast still showing and then finishes, so the toast does not stay on top of
	 * the previous screen; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if(keyCode == KeyEvent.KEYCODE_BACK){//返回按钮（物理返回键）
			DialogUtils.cancelToast(toast);
			this.finish();
			flag=true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}


}
