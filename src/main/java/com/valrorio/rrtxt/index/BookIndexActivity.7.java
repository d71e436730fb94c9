package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntryTemp;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.filedownload.BaseDownloadTask;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.filedownload.DownloadManager;
import com.valrorio.rrtxt.imageload.AsyncImageLoader;
import com.valrorio.rrtxt.imageload.ImageLoadCallback;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;
import com.valrorio.rrtxt.stack.RrTxtApplication;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookIndexActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private BookShelfAdapter shelfAdapter;
	private Toast toast;
	private BookDAO bookDao = null;
	private List<String> bookids = null;
	public static Handler handler;
	private DownloadManager downloadManager;
	private PopupWindow exitPop;
	private LinearLayout cancel_linear;
	private LinearLayout delete_linear;
	private boolean deleteFileFlag = true;
	private BaseDownloadTask task;
	private  SparseArray<BookEntryTemp> bookList =new SparseArray<BookEntryTemp>();
	private CustomProgressDialog progressDialog = null;
	private void loadBookImage(final ImageView iv, final TextView tv, final String img_url, final String bookid,
			final String title) {
		if (ActivityUtils.isNetWorkAvailable(mContext) && OtherUtils.existSD()) {
			Drawable drawable;
			try {
				drawable = AsyncImageLoader.getInstance(
						RrTxtApplication.getInstance().getApplicationContext()).load(img_url, "rrTxt", "books",
						bookid, new ImageLoadCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								if (imageDrawable != null) {
									iv.setBackgroundDrawable(imageDrawable);
									tv.setVisibility(View.GONE);
								} else {
									iv.setBackgroundResource(R.drawable.public_moren);
									tv.setText(title);
									tv.setVisibility(View.VISIBLE);
								}
							}
						});
				if (drawable != null) {
					iv.setBackgroundDrawable(drawable);
					tv.setVisibility(View.GONE);
				} else {
					iv.setBackgroundResource(R.drawable.public_moren);
					tv.setText(title);
					tv.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				toast = DialogUtils.showCustomToastNoImg(mContext, toast, this, R.id.toast_show_text,
						"获取图片出错了");
				e.printStackTrace();
			}
		} else {
			iv.setBackgroundResource(R.drawable.public_moren);
			tv.setText(title);
			tv.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 点击书籍显示弹出框
	 * 
	 * @param context
	 */
	private void showBookDialogAlert(final Context context, final BookListEntry entry,final  int index) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		if (Build.VERSION.SDK_INT < 14) {
			window.setContentView(R.layout.shelf_alert_dialog);
		} else {
			window.setContentView(R.layout.shelf_alert_dialog_hsdk);
		}
		ImageView calcel_alert = (ImageView) window.findViewById(R.id.cancel_alert);
		TextView book_title = (TextView) window.findViewById(R.id.book_title);
		TextView download_noread = (TextView) window.findViewById(R.id.download_noread);
		TextView look_detail_book = (TextView) window.findViewById(R.id.look_detail_book);
		TextView look_book_dir = (TextView) window.findViewById(R.id.look_book_dir);
		TextView delete_book = (TextView) window.findViewById(R.id.delete_book);
		book_title.setText(entry.getTitle());
		dlg.setCanceledOnTouchOutside(true);
		calcel_alert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
			}
		});
		download_noread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!ActivityUtils.isNetWorkAvailable(mContext)) {
					dlg.cancel();
					dlg.dismiss();
					toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, R.id.toast_show_text,
							getString(R.string.please_check_network_connect));
				} else {
					if (!ActivityUtils.isWifiActive(mContext)) {
						showPromptGameAlert(mContext, 1, 1, getString(R.string.system_network_prompt),
								getString(R.string.system_content_nowifi_download),
								getString(R.string.pouse_download), getString(R.string.network_more),entry,index);
						getBookFileSize(getDownloadFileUrl(entry)); 
					}else{
						downloadCheck(entry,index); 
					}
					dlg.cancel();
					dlg.dismiss();
				}
			}
		});
		look_detail_book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!ActivityUtils.isNetWorkAvailable(mContext)) {
					dlg.cancel();
					dlg.dismiss();
					toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, R.id.toast_show_text,
							getString(R.string.please_check_network_connect));
				} else {
					OtherUtils.jumpToBookDetail(mContext, entry,"");
					dlg.cancel();
					dlg.dismiss();
				}
			}
		});
		look_book_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, DirectoryBookMarkActivity.class);
				intent.putExtra("book_id", entry.getBook_id());
				intent.putExtra("booktitle", entry.getTitle());
				intent.putExtra("totalChapterNumber", String.valueOf(entry.getLast_chapter_number()));
				intent.putExtra("last_chapter_id", entry.getLast_chapter_id());
				BookMark bookmark = bookDao.fetchLastReadRecord(entry.getBook_id());
				if (bookmark != null) {
					intent.putExtra("chapter_number", bookmark.getBook_chapter_num());
				}
				if(bookDao.fetchBookChaptersAllDownloadStatus(entry.getBook_id())==0){
					intent.putExtra("from", "bookshelf");
				}
				ActivityUtils.jump(mContext, intent);
				dlg.cancel();
				dlg.dismiss();
			}
		});
		delete_book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				List<String> bid = new ArrayList<String>();
				bid.add(entry.getBook_id());
				showDeleteBookPromptAlert(mContext, "确定要删除\"" + entry.getTitle() + "\"吗？", 1, bid);
				dlg.cancel();
				dlg.dismiss();
			}
		});
	}
	private void downloadCheck(BookListEntry entry,int index){
		if(entry!=null){
			String filenamedir =  OtherUtils.getPublicPathDir(entry.getBook_id());
			if(!OtherUtils.existSDLog((filenamedir + entry.getBook_id() + ".zip"))){
				String bookid = entry.getBook_id();
				bookDao.deleteBookChapterByBookid(bookid);
				ContentValues values = new ContentValues();
				values.put("download_status", "0");
				bookDao.updateBookInfoDownloadState(bookid, values);
				String path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+bookid;
				downlaodFile(bookid, index, path, index) ;
			}else{
				//如果本地已经存在则判断是否需要在批量下载
				int downCount = bookDao.fetchBookChapterDownloadCount(entry.getBook_id());
				if(downCount!=Integer.parseInt(entry.getLast_chapter_number())){
					if(entry.getStatus().equals("0")&&(entry.getIs_download().equals("3")||entry.getIs_download().equals("1"))){
						toast = DialogUtils.showCustomToastNoImg(mContext, toast, this, R.id.toast_show_text,
								getString(R.string.all_download_over));
						return;
					}
					String bookid = entry.getBook_id();
					int totalChapternum = Integer.parseInt(entry.getLast_chapter_number());
					int downloadChapNum = bookDao.fetchBookChapterDownloadCount(bookid);
					int indexid = index;
					String path="";
					if((((float)downloadChapNum/(float)totalChapternum))*100>60){
						int maxDownChapId  =bookDao.fetchBookChapterIdMax(bookid);
						 path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+bookid+"&last_chapter_id="+maxDownChapId;
					}else{
						 path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+bookid;
					}
					downlaodFile(bookid, indexid, path, index) ;
				}else{
					toast = DialogUtils.showCustomToastNoImg(mContext, toast, this, R.id.toast_show_text,
							getString(R.string.all_download_over));
				}
			}
		}
	}
	/**
	 * 下载书籍
	 * @param bookid
	 * @param indexid
	 * @param path
	 */
	private void downlaodFile(String bookid,int indexid,String path,int index ) {
		String fileDir =OtherUtils.getPublicPathDir(bookid);
		if (OtherUtils.existSD()) {
			DownloadFile downloadFile = new DownloadFile();
			downloadFile.downloadID = indexid;
			downloadFile.bookid = bookid;
			downloadFile.path = path;
			downloadFile.saveDir = new File(fileDir);
			downloadFile.downloadState = 3;
			bookList.get(index).downloadState = 3;
			downloadFile.downloadSize =bookList.get(index).downloadSize;
			downloadFile.totalSize =bookList.get(index).size;
			if (downloadManager != null) {
				 downloadManager.startDownload(downloadFile);
			}
			shelfAdapter.updateView(downloadFile.downloadID, downloadFile.bookid);
		} else {
			toast = DialogUtils.showCustomToastNoImg(mContext, toast, this, R.id.toast_show_text,
					getString(R.string.common_msg_nosdcard));
		}
	}
	
	private void getBookFileSize(String downloadurl) {
		task = new BaseDownloadTask(this, downloadurl) {

			@Override
			protected String getWaitMessage() {
				return null;
			}

			@Override
			public void onPreStart() {
			}

			@Override
			public void onStateFinish(String result) {
			}

			@Override
			public void onStateError(String result) {
			}

		};
		task.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = 9;
				msg.sendToTarget();
			}
		}, new Runnable() {

			@Override
			public void run() {
			}
		});
	}
	
	private String getDownloadFileUrl(BookListEntry entry){
		String path = "";
		int totalChapternum = Integer.parseInt(entry.getLast_chapter_number());
		int downloadChapNum = bookDao.fetchBookChapterDownloadCount(entry.getBook_id());
		if((((float)downloadChapNum/(float)totalChapternum))*100>60){
			int maxDownChapId = bookDao.fetchBookChapterIdMax(entry.getBook_id());
			 path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+entry.getBook_id()+"&last_chapter_id="+maxDownChapId;
		}else{
			 path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+entry.getBook_id();
		}
		return path;
	}
	private void clearLoaclDBData(String bookid) { 
		//删除数据库 删除书籍信息，书籍章节信息，书签
		bookDao.deleteBookByid(bookid);
		bookDao.deleteBookChapterByBookid(bookid);
		bookDao.deleteLastReadRecordByBookId(bookid);
		resetData(1);
	}
	/**
	 * 删除书籍的弹出框
	 * @param context
	 * @param showcontent
	 * @param key
	 */
	private void showDeleteBookPromptAlert(Context context, String showcontent, final int key,final  List<String> bid) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.book_index, null);
		View view = layoutInflater.inflate(R.layout.delete_book_alert_dialog, null);
		TextView content = (TextView) view.findViewById(R.id.content);
		LinearLayout delete_local_file_linear = (LinearLayout) view.findViewById(R.id.delete_local_file_linear);
		final ImageView delete_localfile = (ImageView) view.findViewById(R.id.delete_file_check);
		LinearLayout comfirm = (LinearLayout) view.findViewById(R.id.delete_linear);
		LinearLayout cancel = (LinearLayout) view.findViewById(R.id.cancel_linear);
		exitPop = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if (!exitPop.isShowing()) {
			exitPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			content.setText(showcontent);
			delete_local_file_linear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deleteFileFlag) {
						delete_localfile.setBackgroundResource(R.drawable.bookshelf_delete_xunwen_no);
						deleteFileFlag = false;
					} else {
						delete_localfile.setBackgroundResource(R.drawable.bookshelf_delete_xunwen_yes);
						deleteFileFlag = true;
					}
				}
			});
			comfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (key) {
					case 1:
						exitPop.dismiss();
						progressDialog = CustomProgressDialog.createDialog(mContext,false);
						progressDialog.setMessage(getResources().getString(R.string.delete_books));
						progressDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								clearLoaclDBData(bid.get(0));  
								if (deleteFileFlag) {
									String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
									String filenamedir =sdCard+File.separator+"rrTxt" + File.separator + "books" + File.separator + bid.get(0) + File.separator;
									OtherUtils.deleteDirectory(filenamedir);
								}
								Message msg = new Message();
								msg.what = 6;
								handler.sendMessage(msg);
							}
						}).start();
						break;
					case 2:
						exitPop.dismiss();  
						progressDialog = CustomProgressDialog.createDialog(mContext,false);
						progressDialog.setMessage(getResources().getString(R.string.delete_books));
						progressDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								if(bid != null){
									if(bid.size()>0){
										for(int i =0;i<bid.size();i++){
											clearLoaclDBData(bid.get(i));
											if (deleteFileFlag) {
												String sdCards = Environment.getExternalStorageDirectory().getAbsolutePath();
												String filenamedirs =sdCards+File.separator+"rrTxt"+ File.separator + "books" + File.separator + bid.get(i) + File.separator;
												OtherUtils.deleteDirectory(filenamedirs);
											}
										}
										if (bookids != null && bookids.size() > 0) {
											bookids.clear();
										}
										Message msg = new Message();
										msg.what = 6;
										handler.sendMessage(msg);
									}
								}
							}
						}).start();
						break;
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitPop.dismiss();
				}
			});
		}
	}  
}
