package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntryTemp;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.filedownload.DownloadManager;
import com.valrorio.rrtxt.imagecache.ImageLoader;
import com.valrorio.rrtxt.imageload.ImageSDCard;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import java.util.ArrayList;
import java.util.List;

public class BookIndexActivity extends Activity implements View.OnClickListener{
	
	private GridView bookshelf_gridview;
	private LinearLayout check_down_del_linear;
	private ImageView check_refresh_img;
	private LinearLayout delete_cancel_linear;
	private ImageLoader mImageLoader;
	private LayoutInflater mInflater;
	private BookDAO bookDao = null;
	private boolean isUpdateFlag = false;//是否需要更新
	private boolean isDeleteFlag = false;//是否需要编辑
	private List<String>bookids = null;
	private SparseArray<BookEntryTemp> bookList = new SparseArray<BookEntryTemp>();
	private boolean networkFlag = true;
	private Context mContext ;
	private ImageSDCard imageSDCard = null;
	private Animation operatingAnim;
	private DownloadManager downloadManager;
	private Toast toast;
	private boolean wifinetwork = false;
	private PopupWindow exitPop;
	private long exitTime = 0;
	private TextView downfilesize;
	
	private void showPromptGameAlert(Context context ,final int flag,int downflag ,String topPromt ,String showcontent,String comfirmtxt ,String canceltxt ,
			final BookListEntry entry , final int index){
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		if(downflag == 0){
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				window.setContentView(R.layout.alert_dialog_1);
			} else {
				window.setContentView(R.layout.alert_dialog);
			}
			TextView content = (TextView) window.findViewById(R.id.content);
			content.setText(showcontent);
		}else{
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				window.setContentView(R.layout.alert_dialog_lsdk);
			} else {
				window.setContentView(R.layout.alert_dialog_hsdk);
			}
			downfilesize = (TextView) window.findViewById(R.id.filesize);
			TextView content = (TextView) window.findViewById(R.id.content);
			content.setText(getResources().getString(R.string.system_content_nowifi_download1));
		}
		
		TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
		toppromt.setText(topPromt);
		TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
		comfirm.setText(comfirmtxt);
		networkFlag = false;
		comfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (flag) {
				case 0:
					int backid = bookDao.deleteAllBookMarks();
					if (backid > 0) {
						toast = DialogUtils.showCustomToastNoImg(mContext,
								toast, BookIndexActivity.this, R.id.toast_show_text, getString(R.string.clear_book_mark_success));
					} else {
						toast = DialogUtils.showCustomToastNoImg(mContext,
								toast, BookIndexActivity.this, R.id.toast_show_text, getString(R.string.clear_book_mark_faild));
					}
					break;
				case 1:
					networkFlag = false;
					isUpdateFlag = true;
					downloadCheck(entry, index);
					SharedprefUtil.save(mContext, "chche_3g_network_flag", 1);
					break;
				case 2:
					isUpdateFlag = true;
					downloadBookFile();
					SharedprefUtil.save(mContext, "chche_3g_network_flag", 1);
					break;
				default:
					break;
				}
				dlg.cancel();
				dlg.dismiss();
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
        cancel.setText(canceltxt);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (flag) {
				case 1:
					networkFlag = true;
					downloadManager.pouseDownloadTask();
					resetData(0);
					SharedprefUtil.save(mContext, "chche_3g_network_flag", 0);
					break;
				default:
					break;
				}
				dlg.cancel();
				dlg.dismiss();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			DialogUtils.cancelToast(toast);
			if (exitPop != null && exitPop.isShowing()) {
				exitPop.dismiss();
			} else {
				if (isDeleteFlag) {
					isDeleteFlag = false;
					loadBookShelfData(1);
					check_down_del_linear.setVisibility(0);
					delete_cancel_linear.setVisibility(8);
				} else {
					showExitRrtxtToast();
				}
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private void showExitRrtxtToast() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast toast = new Toast(mContext);
			DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
					R.id.toast_show_text,
					getString(R.string.please_again_click));
			exitTime = System.currentTimeMillis();
		} else {
			SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
			SharedprefUtil.save(mContext, "cache_book_no_network_tips", null);
			downloadManager.stopAllDownloadTask();
			finish();
			System.exit(0);
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (operatingAnim != null) {
			if (check_refresh_img != null) {
				if (operatingAnim.hasStarted()) {
					check_refresh_img.clearAnimation();
					check_refresh_img.startAnimation(operatingAnim);
				}
			}
		}
	}
	
	private class BookShelfAdapter extends BaseAdapter{
		 //使用内部类模式
	    class ViewHolder{
	    	ImageView book_image;//图像控件
	    	TextView book_title_frame,books_num_mark;
	    	ImageView books_update_icon,books_edit_bggray,books_icon_del;
	    	TextView book_title;
	    	ProgressBar progressBar;
	    	TextView downloadStatus;
	    }

		@Override
		public int getCount() {
			return bookList != null?bookList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return bookList != null?bookList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        if (convertView == null) {
	        	holder = new ViewHolder();
	        	convertView = mInflater.inflate(R.layout.books_shelf_newitem, null);
	            holder.book_image = (ImageView) convertView.findViewById(R.id.book_image);
	            holder.book_title_frame = (TextView) convertView.findViewById(R.id.book_title_frame);
	            holder.books_update_icon = (ImageView) convertView.findViewById(R.id.books_update_icon);
	            holder.books_num_mark = (TextView) convertView.findViewById(R.id.books_num_mark);
	            holder.books_edit_bggray = (ImageView) convertView.findViewById(R.id.book_image_edit_gray);
	            holder.books_icon_del = (ImageView) convertView.findViewById(R.id.books_icon_del);
	            holder.book_title = (TextView) convertView.findViewById(R.id.book_title);
	            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
	            holder.downloadStatus = (TextView) convertView.findViewById(R.id.downloadStatus);
	            convertView.setTag(holder);
	        } else {
	        	holder = (ViewHolder) convertView.getTag();
	        }

	        BookListEntry entry = null;
			if(bookList != null && bookList.size() > 0){
				entry = bookList.get(position).getEntry();
			}
	        if(entry != null){
	        	String imageUrl = entry.getCoverimg();
				if (imageUrl == null || "".equals(imageUrl)) {
					holder.book_title_frame.setText(entry.getTitle() +"");
					holder.book_image.setBackgroundResource(R.drawable.public_moren);
					holder.book_title_frame.setVisibility(View.VISIBLE);
				} else {
					BitmapDrawable drawable = imageSDCard.getDrawable(entry.getCoverimg(), "rrTxt", "books", entry.getBook_id());
					if (drawable != null) {
						holder.book_image.setBackgroundDrawable(drawable);
						holder.book_title_frame.setVisibility(View.GONE);
					} else {
						Bitmap bitmap = mImageLoader.getBitmap(imageUrl);
						if (bitmap != null) {
							BitmapDrawable bdrawable = new BitmapDrawable(bitmap);
							imageSDCard.addDrawable(entry.getBook_id(), bdrawable);
							holder.book_image.setBackgroundDrawable(bdrawable);
							holder.book_title_frame.setVisibility(View.GONE);
						} else {
							int allow_3g_flag = SharedprefUtil.get(mContext,"allow_ttg_download_img_flag", 1);
							if (wifinetwork || allow_3g_flag == 1) {
								holder.book_title_frame.setVisibility(View.GONE);
								loadBookImage(holder.book_image, holder.book_title_frame, entry.getCoverimg(), entry.getBook_id(), entry.getTitle());
								mImageLoader.DisplayImage(imageUrl, holder.book_image,holder.book_title_frame, false);
							} else {
								holder.book_image.setBackgroundResource(R.drawable.public_moren);
								holder.book_title_frame.setText(entry.getTitle() +"");
								holder.book_title_frame.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				if (entry.getTitle() != null && !"".equals(entry.getTitle())) {
					holder.book_title.setText(entry.getTitle());
				}
				
				if (isDeleteFlag) {
					if (bookids == null) {
						bookids = new ArrayList<String>();
					}
					holder.books_num_mark.setVisibility(View.GONE);
					holder.books_edit_bggray.setVisibility(View.VISIBLE);
					holder.books_icon_del.setVisibility(View.VISIBLE);
					final ViewHolder holderTemp = holder ;
					final BookListEntry entryTemp = entry ; 
					holder.book_image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (bookids.contains(entryTemp.getBook_id())) {
								holderTemp.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
								bookids.remove(entryTemp.getBook_id());
							} else {
								holderTemp.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_yes);
								bookids.add(entryTemp.getBook_id());
							}
						}
					});
					holder.books_icon_del.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (bookids.contains(entryTemp.getBook_id())) {
								holderTemp.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
								bookids.remove(entryTemp.getBook_id());
							} else {
								holderTemp.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_yes);
								bookids.add(entryTemp.getBook_id());
							}
						}
					});

					if (bookids != null && bookids.size() > 0) {
						if (bookids.contains(entry.getBook_id())) {
							holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_yes);
						} else {
							holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
						}
					}
				} else if (!isDeleteFlag && !isUpdateFlag) {
					holder.books_num_mark.setVisibility(View.VISIBLE);
					holder.books_edit_bggray.setVisibility(View.GONE);
					holder.books_icon_del.setVisibility(View.GONE);
					if (bookids != null && bookids.size() > 0) {
						bookids.clear();
					}
				}
				
				int readNum = 0;
				String lastChapterNum = bookDao.fetchLastChapterNumberInReadRecord(entry.getBook_id());
				if(lastChapterNum != null){
					readNum = Integer.parseInt(lastChapterNum);
				}
				int chapNum = Integer .parseInt(entry.getLast_chapter_number()) - readNum;
				holder.books_num_mark.setText(chapNum +"");
				if (chapNum <= 0) {
					holder.books_num_mark.setText("");
					holder.books_num_mark.setBackgroundResource(0);
				} else if (chapNum > 0 && chapNum < 10) {
					holder.books_num_mark.setBackgroundResource(R.drawable.bookshelf_namber_1);
				} else if (chapNum >= 10 && chapNum < 100) {
					holder.books_num_mark.setBackgroundResource(R.drawable.bookshelf_namber_2);
				} else if (chapNum >= 100 && chapNum < 1000) {
					holder.books_num_mark.setBackgroundResource(R.drawable.bookshelf_namber_3);
				} else if (chapNum >= 1000) {
					holder.books_num_mark.setBackgroundResource(R.drawable.bookshelf_namber_4);
				}
				
				if (entry.getUpdate_status() != null && entry.getUpdate_status().equals("1")) {
					holder.books_update_icon.setVisibility(View.VISIBLE);
				}else{
					holder.books_update_icon.setVisibility(View.GONE);
				}
				
				//系统下载中
				String downloadCache = SharedprefUtil.get(mContext, "cache_book_shelf_download_state", null);
				String strbookid = null;
				BookListEntry bentry = bookList.get(position).getEntry();
				if(bentry != null ){
					strbookid = bentry.getBook_id();
				}
				if(DownloadManager.getInstance(mContext).isDownloadTask(strbookid) || (downloadCache != null && bentry != null && downloadCache.contains(bentry.getBook_id()))){
					holder.books_edit_bggray.setVisibility(View.VISIBLE);
					holder.downloadStatus.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.GONE);
		        	holder.downloadStatus.setText("等待下载");
				}else{
					//没有下载
					if(!isDeleteFlag){
						holder.books_edit_bggray.setVisibility(View.GONE);
						holder.downloadStatus.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
					}
				}
	        }
	        return convertView;
		}
		
		public void updateView(int index,String bookid){
			int dex = 0;
			for(int i =0;i<bookList.size();i++){
				if(bookid.equals(bookList.get(i).getEntry().getBook_id())){
					dex = bookList.get(i).getId();
					break;
				}
			}
			GridView listView  = bookshelf_gridview;
	        int visiblePos = listView.getFirstVisiblePosition();
	        int offset = dex - visiblePos;
	        if (offset < 0) {
	            return;
	        }
	        
	        BookEntryTemp entry = bookList.get(dex);
	        View  view = (View)listView.getChildAt(offset);
	        if (view == null) {
	            return;
	        }
	        ViewHolder holder = (ViewHolder) view.getTag();
	        
	        // 1: download finished, 2: downloading
	        switch (entry.downloadState) {
	        case 1:
				Toast toast = new Toast(mContext);
				DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
						R.id.toast_show_text,
						"《"+entry.getEntry().getTitle()+"》下载完成");
				holder.books_edit_bggray.setVisibility(isDeleteFlag?View.VISIBLE:View.GONE);
	        	holder.progressBar.setVisibility(View.GONE);
	        	holder.downloadStatus.setVisibility(View.GONE);
	            break;
	        case 2:
				holder.books_edit_bggray.setVisibility(View.VISIBLE);
	        	holder.progressBar.setVisibility(View.VISIBLE);
	        	holder.downloadStatus.setVisibility(View.GONE);
	        	holder.progressBar.setMax(entry.size);
	        	holder.progressBar.setProgress(entry.downloadSize);
	            break;
	        default:
	        	break;
	        }
	       
		}
	}
}
