/*
 * Shows a book's chapter list and lets the user open a stored chapter, fetch and download a
 * ten-chapter zip for a chapter that is not stored, download the whole book, or switch between
 * ascending and descending order. onCreate wires the views and intent extras in buildView, then
 * loadData picks between the local database, the chapter cache and the network. Network results
 * come back through task completion runnables and are handed to the static refreshHandler, which
 * resorts the list and restores the scroll position. The shared list chapters feeds
 * DirectoryAdapter, chapterTemps keeps stored chapters for download-flag lookups, and chapterTens
 * holds the chapters of the pending zip. Sort direction persists in preferences both as a global
 * flag and as an '&'-joined list of reversed book ids.
 */
package com.valrorio.rrtxt.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntry;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.entrybeans.ChapterBean;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.entrybeans.ChapterOuterBean;
import com.valrorio.rrtxt.filedownload.BaseDownloadTask;
import com.valrorio.rrtxt.filedownload.DownloadChapterManager;
import com.valrorio.rrtxt.filedownload.DownloadDirectoryZipManager;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.stack.ActivityStack;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DirectoryBookMarkActivity extends Activity implements OnClickListener{
	/**
	 * Id of the book being listed. It comes from the intent and is parsed as an integer for DAO
	 * lookups, so it must be numeric. onStop sets it to null and onRestart restores it from bid.
	 */
	private String book_id = null;
	private String booktitle=null;
	private String book_image_url = null;
	private String state_text=null;
	/**
	 * Chapter to highlight and scroll to, stored as a decimal string. The intent extra overwrites
	 * this default. Null means no chapter is marked. onStop clears it and onPause keeps a copy in
	 * chapternum.
	 */
	private String chapter_number="1";
	private String totalChapterNumber=null;
	private String last_chapter_id=null;
	private ListView listView;
	private LayoutInflater mInflater;
	private LinearLayout back_image_dir_linear;
	private LinearLayout progress_gobol_linear,network_promt_linearlayout,loading_reset_linear;
	private LinearLayout download_linear;
	private LinearLayout paixu_linear;
	private TextView paixu_textview;
	private TextView back_book_title,download_all_chapter_text,filesize;
	private DirectoryAdapter adapter;
	private ResultBean resultBean;
	private Toast toast;
	private BaseGetHttpTask mTask;
	private String flag;
	/**
	 * Rows shown by DirectoryAdapter. Several paths assign a new list from the DAO or a fresh
	 * list, so code must not keep a reference to an older instance.
	 */
	private List<ChapterEntry> chapters=new LinkedList<ChapterEntry>();
	/**
	 * Chapters returned for a single zip request. They are stored before the zip downloads and
	 * marked as downloaded once DOWNLOADPROGRESSANDOPENBOOK sees the zip complete.
	 */
	private List<ChapterEntry> chapterTens=new LinkedList<ChapterEntry>();
	/**
	 * Stored chapters collected by requestDirListData. isDownloadFlag searches it when rows come
	 * from the network and carry no download flag of their own.
	 */
	private List<ChapterEntry> chapterTemps=new ArrayList<ChapterEntry>();
	private Context mContext;
	private ChapterOuterBean chapterOuterBean=null;
	private BookDAO bookDao;
	/**
	 * Static so download managers and task runnables can post to it. Each buildView call replaces
	 * it with a handler that belongs to the newest activity instance.
	 */
	public static Handler refreshHandler=null;
	private String chapternum=null;
	/**
	 * Message codes handled by refreshHandler. Each one selects a single branch of handleMessage.
	 */
	private final static int REFRESH = 1;
	private final static int FIRSTREFRESH = 2;
	private final static int DOWNLOADPROGRESS = 3;
	private final static int DOWNLOADFAILD = 4;
	private final static int DOWNLOADPROGRESSANDOPENBOOK = 5;
	private final static int SHOWNETWORKEXCEPTION = 6;
	private final static int DOWNLOADBOOK_SIZE = 7;
	private String from=null;
	private int currentChapterNum=0;
	private CustomProgressDialog progressDialog=null;
	/**
	 * viewFlag is set to 3 when nothing is stored locally. The adapter treats 1 and 3 alike and
	 * reads each entry's own download flag; 2 makes it look the flag up in chapterTemps. viewCFlag
	 * 2 makes the adapter match the current chapter by order number rather than chapter number.
	 */
	private int viewFlag=1,viewCFlag=1;//1为本地缓存。2为网络加载
	private BaseDownloadTask task;
	private DownloadChapterManager downloadChapterManager;
	private DownloadDirectoryZipManager downloadDirectoryZipManager;
	/**
	 * Starts true. showPromptGameAlert sets it to false, and from then on DOWNLOADPROGRESS no
	 * longer pauses mobile-data downloads to show the prompt again.
	 */
	private boolean networkFlag=true;
	/**
	 * Last whole-book download URL built by downloadFile or getDownloadFileUrl. The prompt's
	 * confirm button reuses it.
	 */
	private String path=null;
	private String bookids=null;
	/**
	 * Copy of book_id made in onPause, because onStop sets book_id to null. onRestart copies it
	 * back.
	 */
	private String bid;
	
    /**
     * buildView must run before loadData, because loadData uses the adapter, bookDao and the book
     * id that buildView sets up.
     */
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.chapters_list);
            mContext=this;
            // Placeholder toast. Each showCustomToastNoImg call that is assigned back here
            // replaces it.
            toast=new Toast(mContext);
            buildView();
            loadData();
    }
    
    @Override
    protected void onResume() {
    	// In reverse order the scroll position counts from the end. With 100 chapters and chapter
    	// 30 current, position 100-30 = 70 holds chapter 30 in a list that runs from 100 down to
    	// 1. The global positive_reverse_flag is rewritten to match this book, so other code
    	// reading it sees this book's direction.
    	super.onResume();
        MobclickAgent.onResume(mContext); 
        // bookids is an '&'-joined list of book ids shown in reverse order. Membership is tested
        // against whole '&'-separated ids.
        if(isReverseBook()){
    		reverseSort();
    		paixu_textview.setText(this.getResources().getString(R.string.zx_paixu_text));
    		SharedprefUtil.save(mContext,"positive_reverse_flag", 1);
    		if(chapter_number!=null){
    			listView.setSelection(chapters.size()-Integer.parseInt(chapter_number));
    			adapter.notifyDataSetInvalidated();
    		}else{
    			// When stopped and restarted, chapter_number is null here. The value saved in
    			// onPause is put back before the list is redrawn.
    			if(chapternum!=null){
    				chapter_number=chapternum;
    			}
    			adapter.notifyDataSetChanged();
    		}
    	}else{
    		// In ascending order only the saved chapter number is restored. No scroll happens
    		// here.
    		if(chapternum!=null){
    			chapter_number=chapternum;
    		}
    		SharedprefUtil.save(mContext,"positive_reverse_flag", 0);
    	}
    }
    
    @Override
    protected void onRestart() {
        	// book_id is restored before super.onRestart. bookids is reread because another screen
        	// may have changed the reversed-book list while this one was stopped.
        	book_id=bid;
        	bookids=SharedprefUtil.get(mContext, "book_positive_reverse_flag", null);
    	super.onRestart();
    }
    
    /**
     * Clearing book_id makes DOWNLOADPROGRESS ignore progress reports while stopped, because its
     * id comparison then fails. Zip downloads are paused.
     */
    protected void onStop() {
    	book_id=null;
    	chapter_number=null;
    	if(downloadDirectoryZipManager!=null){
    		downloadDirectoryZipManager.pouseDownloadTask();
    	}
    	super.onStop();
    }
    
    /**
     * Same clearing and pausing as onStop, done again when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
    	book_id=null;
    	chapter_number=null;
    	if(downloadDirectoryZipManager!=null){
    		downloadDirectoryZipManager.pouseDownloadTask();
    	}
    	super.onDestroy();
    }
    
    /**
     * Saves the book id and current chapter before onStop clears them, so onRestart and onResume
     * can bring them back.
     */
    protected void onPause() {
    	super.onPause();
    	 MobclickAgent.onPause(mContext); 
    	 bid=book_id;
    	 chapternum=chapter_number;
    }
    
    // 构建出所有view
    private void buildView() {
    	
    	// The DAO is created first because the intent handling, the item click listener and
    	// loadData all use it.
    	bookDao=new BookDAO(mContext);
		back_image_dir_linear = (LinearLayout) findViewById(R.id.back_image_dir_linear);
		progress_gobol_linear = (LinearLayout) findViewById(R.id.progress_gobol_linear);
		network_promt_linearlayout=(LinearLayout)findViewById(R.id.network_promt_linearlayout);
		loading_reset_linear=(LinearLayout)findViewById(R.id.loading_reset_linear);
		paixu_linear=(LinearLayout)findViewById(R.id.paixu_linear);
		back_book_title=(TextView)findViewById(R.id.back_book_title);
		download_linear=(LinearLayout)findViewById(R.id.download_linear);
		download_all_chapter_text=(TextView)findViewById(R.id.download_all_chapter);
    	paixu_textview=(TextView)findViewById(R.id.paixu_textview);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView) findViewById(R.id.listView_directory);
		
		// Extras are kept in fields and passed on to ReadBookActivity when a chapter is opened.
		// book_id and totalChapterNumber are later parsed as integers.
		book_id = getIntent().getStringExtra("book_id");
		booktitle=getIntent().getStringExtra("booktitle");
		book_image_url=getIntent().getStringExtra("book_image_url");
		state_text=getIntent().getStringExtra("state_text");
		chapter_number=getIntent().getStringExtra("chapter_number");
		totalChapterNumber=getIntent().getStringExtra("totalChapterNumber");
		last_chapter_id=getIntent().getStringExtra("last_chapter_id");
		from=getIntent().getStringExtra("from");
		
		back_book_title.setText(booktitle);
		
		back_image_dir_linear.setOnClickListener(this);
		download_linear.setOnClickListener(this);
		loading_reset_linear.setOnClickListener(this);
		paixu_linear.setOnClickListener(this);
		
		// A transparent selector hides the list's default pressed highlight.
		listView.setSelector(new ColorDrawable(0));
		adapter = new DirectoryAdapter();
		listView.setAdapter(adapter);
		
		// List positions start at 0, so chapter 5 scrolls to position 4. At this point chapters is
		// still empty, and refreshHandler repeats the scroll after the data arrives.
		if(chapter_number!=null){
			listView.setSelection(Integer.parseInt(chapter_number)-1);
			adapter.notifyDataSetInvalidated();
		}
		// When opened from anywhere other than the book detail screen (and from is set), the last
		// read record decides the scroll target. It falls back to chapter 1, position 0, when no
		// record exists.
		if(from!=null&&!from.equals("bookdetail")){
			int chapnumber=1;
			BookMark bookMark=bookDao.fetchLastReadRecord(book_id);
			if(bookMark!=null){
				chapnumber=Integer.parseInt(bookMark.getBook_chapter_num());
			}
			listView.setSelection(chapnumber-1);
			adapter.notifyDataSetInvalidated();
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A chapter can be read directly if its text is inside the book's full zip or
				// inside the ten-chapter temp zip that covers it. Both are checked for the entry
				// "<chapter_number>.txt".
				String filenamedir=OtherUtils.getPublicPathDir(book_id);
				boolean exitfile=existChapterInZipTemp(chapters.get(position).getChapter_number());
				boolean exitzip=OtherUtils.existSDZipFileEntry(filenamedir+book_id+".zip",chapters.get(position).getChapter_number()+".txt");
				if(exitfile||exitzip){
					Intent intent=new Intent(mContext, ReadBookActivity.class);
					intent.putExtra("book_id", chapters.get(position).getBook_id());
					intent.putExtra("book_title", booktitle);
					intent.putExtra("totalChapterNumber", totalChapterNumber);
					intent.putExtra("book_image_url", book_image_url);
					intent.putExtra("state_text", state_text);
					intent.putExtra("last_chapter_id", last_chapter_id);
					intent.putExtra("fromDirectory", "yes");
					intent.putExtra("chapter_number", chapters.get(position).getChapter_number()+"");
					// The activity stack is cleared before the reader opens, so going back from
					// the reader does not return to this list.
					ActivityStack.getActivityStack().popAllActivity();
					ActivityUtils.jump(mContext, intent);
					finish();
				}else{
					// The number handed later to the reader depends on the DAO's all-chapters
					// download status. Above zero, the chapter number is used. Otherwise the order
					// number is used, and the chapter number only when the order number is 0.
					if(bookDao.fetchBookChaptersAllDownloadStatus(book_id)>0){
						currentChapterNum=chapters.get(position).getChapter_number();
					}else{
						currentChapterNum=chapters.get(position).getOrder_number();
						if(currentChapterNum==0){
							currentChapterNum=chapters.get(position).getChapter_number();
						}
					}
					String chapter_id=chapters.get(position).getChapter_id()+"";
					if(ActivityUtils.isNetWorkAvailable(mContext)){
						// Fetches the ten chapters around this one and then downloads their zip.
						// DOWNLOADPROGRESSANDOPENBOOK opens the reader once the zip is complete.
						getBookChapterSectionList(book_id,chapter_id,true);
					}else{
						toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.please_check_network_connect));
					}
				}
			}
		});
		
		 refreshHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case REFRESH:{
							// REFRESH follows a network load. The new list is resorted when this
							// book is in the reversed set, and the current chapter is brought into
							// view with the same position rule onResume uses.
							if(isReverseBook()) reverseSort();
							if(chapter_number!=null){
								if(isReverseBook()){
									if(chapters.isEmpty()==false){
										listView.setSelection(chapters.size()-Integer.parseInt(chapter_number));
									}else{
										// With an empty list the reverse formula would give a
										// negative position, so the ascending position is used
										// instead.
										listView.setSelection(Integer.parseInt(chapter_number)-1);
									}
								}else{
									listView.setSelection(Integer.parseInt(chapter_number)-1);
								}
								adapter.notifyDataSetInvalidated();
							}else{
								adapter.notifyDataSetChanged();
							}
						}
					     break;
						case FIRSTREFRESH:
							// FIRSTREFRESH simply reloads the stored chapters. It neither sorts
							// nor scrolls.
							if(book_id!=null&&!"".equals(book_id)){
								chapters=bookDao.fetchBookChapters(book_id);
								adapter.notifyDataSetChanged();
						}
							break;	
						case DOWNLOADPROGRESS:{
							 try{
								 DownloadFile downloadFile=(DownloadFile) msg.obj;
								 String bookid=downloadFile.bookid;
								 // A value of 1 means the user already accepted downloading over
								 // mobile data in the prompt. DOWNLOADFAILD and the prompt's
								 // cancel button reset it to 0.
								 int tg_network_flag=SharedprefUtil.get(mContext, "chche_3g_network_flag", 0);
								// An early return here also skips super.handleMessage.
								if(ActivityUtils.isNetWorkAvailable(mContext)==false){
									toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.please_check_network_connect));
									download_all_chapter_text.setText("继续下载全部章节");
									return;
								}
								
								// On mobile data the download is paused and the prompt shown, but
								// only the first time: the prompt sets networkFlag to false, and
								// an earlier acceptance sets the stored flag to 1.
								if(ActivityUtils.isWifiActive(mContext)==false&&networkFlag==true&&tg_network_flag==0){
									downloadChapterManager.pouseDownloadTask(bookid);
									showPromptGameAlert(DirectoryBookMarkActivity.this, getString(R.string.system_network_prompt), getString(R.string.system_content_nowifi_download1), getString(R.string.pouse_download),getString(R.string.network_more));
									return;
								}
								// Progress for other books is ignored. Example: 512 of 2048 bytes
								// gives 0.25 and shows "25%".
								if(book_id!=null&&bookid!=null&&book_id.equals(bookid)){
									int downsize=downloadFile.downloadSize;
									int filesize=downloadFile.totalSize;
									float percentnum=((float)downsize/(float)filesize);
									int percent=(int) (percentnum*100);
									download_all_chapter_text.setText(percent+"%");
									// The download counts as finished once downsize is at least
									// filesize-1. With 2048 bytes in total, 2047 already counts,
									// and anything less only updates the percentage.
									if((downsize+1)<filesize){
										return;
									}
									DialogUtils.showCustomToastNoImg(mContext,new Toast(mContext),DirectoryBookMarkActivity.this, R.id.toast_show_text,"《"+booktitle+"》下载完成");
									// After completion the chapters are reread from the database
									// so the rows show downloaded icons, and viewFlag 1 makes the
									// adapter use those stored flags.
									updateState(book_id);//下载完成.
									chapters=bookDao.fetchBookChapters(book_id);
									viewCFlag=1;
								    if(chapters!=null&&chapters.size()>0){
								    	viewFlag=1;
								    	// This reads the global direction flag with a default of
								    	// 0, so a missing value means ascending order.
								    	int flag=SharedprefUtil.get(mContext,"positive_reverse_flag", 0);
										if(flag==1){
											reverseSort();
											paixu_textview.setText(mContext.getResources().getString(R.string.zx_paixu_text));
											if(chapter_number!=null){
												listView.setSelection(chapters.size()-Integer.parseInt(chapter_number));
												adapter.notifyDataSetInvalidated();
											}else{
												adapter.notifyDataSetChanged();
											}
										}else{
											positiveSort();
											paixu_textview.setText(mContext.getResources().getString(R.string.fx_paixu_text));
											if(chapter_number!=null){
												listView.setSelection(Integer.parseInt(chapter_number)-1);
												adapter.notifyDataSetInvalidated();
											}else{
												adapter.notifyDataSetChanged();
											}
										}
								    }
								    download_all_chapter_text.setText("继续阅读");
								}
						  }catch(Exception ex){
							  ex.printStackTrace();
						  }
					    }
						break;
						case DOWNLOADFAILD:
							// Resetting the mobile-data acceptance means the next download on
							// mobile data asks the user again.
							DialogUtils.showCustomToastNoImg(mContext,new Toast(mContext),DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.allready_download_faild));
							download_all_chapter_text.setText("下载未读章节");
							SharedprefUtil.save(mContext, "chche_3g_network_flag", 0);
							break;
						case DOWNLOADPROGRESSANDOPENBOOK:
							// Uses the same completion test as DOWNLOADPROGRESS, and also returns
							// early without calling super.
							DownloadFile downFile=(DownloadFile) msg.obj;
							int dsize=downFile.downloadSize;
							int fsize=downFile.totalSize;
							if((dsize+1)<fsize){
								return;
							}
							// Closes the dialog opened by getBookChapterSectionList, which stayed
							// visible while the zip downloaded.
							dimissProgressDialog();
							// Marks the ten fetched chapters as downloaded. If the book has no
							// shelf record yet, one is created before the reader opens at
							// currentChapterNum.
							bookDao.updateBookChapterDownloadFlag1(book_id, chapterTens);
							if(book_id!=null){
								if(bookDao.fetchBookEntry(Integer.parseInt(book_id))==null){
									BookEntry bentry=new BookEntry(book_id, booktitle, book_image_url, state_text, totalChapterNumber, last_chapter_id);
									BookListEntry bookEntry=OtherUtils.resetBookEntry(bentry, false);
									bookDao.insertBook(bookEntry);
								}
								Intent intent=new Intent(mContext, ReadBookActivity.class);
								intent.putExtra("book_id", book_id);
								intent.putExtra("book_title", booktitle);
								intent.putExtra("totalChapterNumber", totalChapterNumber);
								intent.putExtra("book_image_url", book_image_url);
								intent.putExtra("state_text", state_text);
								intent.putExtra("last_chapter_id", last_chapter_id);
								intent.putExtra("chapter_number", currentChapterNum+"");
								intent.putExtra("fromDirectory", "yes");
								ActivityStack.getActivityStack().popAllActivity();
								ActivityUtils.jump(mContext, intent);
								finish();
							}
						break;
						case SHOWNETWORKEXCEPTION:
							// The dialog field is set to null after dismissing, so
							// dimissProgressDialog afterwards does nothing.
							if(progressDialog!=null&&progressDialog.isShowing()){
								progressDialog.dismiss();
								progressDialog=null;
							}
							DialogUtils.showCustomToastNoImg(mContext,new Toast(mContext),DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.network_is_unconnect));
							break;
						case DOWNLOADBOOK_SIZE:{
							// task is the BaseDownloadTask created in getBookFileSize, and
							// filesize is the label inside the mobile-data prompt. The prompt must
							// therefore be shown before this message arrives.
							int realsize=task.fileSize;
							if(realsize>0&&realsize<1024*1024){
								// Sizes are rounded to one decimal: 1536 bytes shows "1.5K" and
								// 3,500,000 bytes shows "3.3M". A size of zero or less leaves the
								// label unchanged.
								double size=Math.round(realsize*10.0/1024)/10.0;
								String sizeLabel=getResources().getString(R.string.file_download_size);
								filesize.setText(sizeLabel+size+"K");
							}
							// Sizes of 1 MiB or more are shown in megabytes with one decimal.
							if(realsize>=1024*1024){
								double size=Math.round(task.fileSize*10.0/1024/1024)/10.0;
								String sizeLabel=getResources().getString(R.string.file_download_size);
								filesize.setText(sizeLabel+size+"M");
							}
						}
						break;
					}
					super.handleMessage(msg);
				}
			};
			
			// The screen stays portrait only when screen_anyway_mode is 0 and the device is
			// currently portrait. Every other case forces landscape.
			int anyway=SharedprefUtil.get(mContext,"screen_anyway_mode", 0);
			if(anyway==0&&this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			// Loads the reversed-book list used by isReverseBook. The download managers are shared
			// instances fetched by context, and the download methods check them for null before
			// use.
			bookids=SharedprefUtil.get(mContext,"book_positive_reverse_flag",null);
			downloadChapterManager =DownloadChapterManager.getInstance(mContext);
			downloadDirectoryZipManager=DownloadDirectoryZipManager.getInstance(mContext);

	}
    
    /**
     * Records that the whole book is downloaded. Every chapter's download flag becomes "1" and the
     * book's download_status becomes "3".
     */
    private void updateState(String bookid){
		//下载完成.
		bookDao.updateBookAllChapterDownload(bookid, "1");
		ContentValues values=new ContentValues();
		values.put("download_status", "3");
		bookDao.updateBookInfoDownloadState(bookid, values);
    }
    
    //判断对应的章节是否在临时的压缩包中
    private boolean existChapterInZipTemp(int chapter_number){
    	String zipnamedir=OtherUtils.getPublicPathTempDir(book_id);
    	int chaptnum=(int) Math.ceil(chapter_number/10.0d);
    	String zipname=zipnamedir+book_id+"_"+chaptnum+".zip";
    	String filename=chapter_number+".txt";
    	return OtherUtils.existSDZipFileEntry(zipname, filename);
    }
    
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_reset_linear:
			// The retry area shown when there is no connection reruns the full load.
			loadData();
			break;
		case R.id.back_image_dir_linear:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// Sorting an empty list is skipped, so the saved direction is not flipped.
		case R.id.paixu_linear:
			if(chapters.isEmpty()){
				return;
			}
		    // The default here is 1, so when no direction has been saved yet the first tap
		    // switches to ascending order.
		    int flag=SharedprefUtil.get(mContext,"positive_reverse_flag", 1);
			if(flag==0){
				reverseSort();
			    paixu_textview.setText(this.getResources().getString(R.string.zx_paixu_text));
			    SharedprefUtil.save(mContext,"positive_reverse_flag", 1);
			    // This local bookids hides the field. The field that isReverseBook reads is only
			    // reloaded in onCreate and onRestart.
			    String bookids=SharedprefUtil.get(mContext,"book_positive_reverse_flag", null);
			    if(bookids!=null&&!"".equals(bookids)){
			    	bookids=bookids+"&"+book_id;
			    	SharedprefUtil.save(mContext,"book_positive_reverse_flag", bookids);
			    }else{
			    	SharedprefUtil.save(mContext,"book_positive_reverse_flag", book_id);
			    }
			    if(chapter_number!=null){
			    	// In descending order, position 0 shows the highest chapter number.
			    	listView.setSelection(0);
					adapter.notifyDataSetInvalidated();
			    }else{
			    	adapter.notifyDataSetChanged();
			    }
			}else{
				positiveSort();
			    paixu_textview.setText(this.getResources().getString(R.string.fx_paixu_text));
			    SharedprefUtil.save(mContext,"positive_reverse_flag", 0);
			    // Removes this book's id from the reversed-book list in preferences, then scrolls
			    // back to the current chapter in ascending order.
			    OtherUtils.deleteBookIdPositiveReverse(mContext,book_id);
			    if(chapter_number!=null){
			    	listView.setSelection(Integer.parseInt(chapter_number)-1);
					adapter.notifyDataSetInvalidated();
			    }else{
			    	adapter.notifyDataSetChanged();
			    }
			}
			break;
		case R.id.download_linear:
			// The button's label doubles as state. Only the text set when the download has
			// completed leads to opening the reader.
			if(download_all_chapter_text.getText().toString().equals("继续阅读")){
				Intent intent=new Intent(mContext, ReadBookActivity.class);
				intent.putExtra("book_id", book_id);
				intent.putExtra("book_title", booktitle);
				intent.putExtra("chapter_number", chapter_number);
				intent.putExtra("totalChapterNumber", totalChapterNumber);
				ActivityStack.getActivityStack().popAllActivity();
				ActivityUtils.jump(mContext, intent);
				finish();
			}else{
				if(ActivityUtils.isNetWorkAvailable(mContext)==false){
					toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.network_is_unconnect));
					return;
				}
				// Both values of allow_wifi_download_set_flag lead to the same steps here. Wi-Fi
				// downloads at once, and mobile data shows the prompt while the size query fills
				// its size label.
				int allow_wifi_flag=SharedprefUtil.get(mContext, "allow_wifi_download_set_flag", 1);
				if(allow_wifi_flag==0){
					if(ActivityUtils.isWifiActive(mContext)){
						downloadChapter();
					}else{
						showPromptGameAlert(this, getString(R.string.system_network_prompt), getString(R.string.system_content_nowifi_download1), getString(R.string.pouse_download),getString(R.string.network_more));
						// getDownloadFileUrl also stores the URL in path, so the prompt's confirm
						// button downloads that same URL.
						getBookFileSize(getDownloadFileUrl());
					}
				}else{
					if(ActivityUtils.isWifiActive(mContext)){
						downloadChapter();
					}else{
						showPromptGameAlert(this, getString(R.string.system_network_prompt), getString(R.string.system_content_nowifi_download1), getString(R.string.pouse_download),getString(R.string.network_more));
						getBookFileSize(getDownloadFileUrl());
					}
				}
			}
		break;
		}
	}

	private boolean isReverseBook(){
		// Example: with bookids "12&345" and book_id "34", the text "&12&345&" does not contain
		// "&34&", so the result is false; for "345" it is true.
		return bookids!=null&&!"".equals(bookids)&&("&"+bookids+"&").contains("&"+book_id+"&");
	}

	/**
	 * Orders chapters by descending chapter number, in place on whatever list chapters currently
	 * points to. Subtraction is used as the comparator because chapter numbers are small
	 * non-negative values.
	 */
	private void reverseSort(){
		Collections.sort(chapters, new Comparator<ChapterEntry>(){
			@Override
			public int compare(ChapterEntry lhs, ChapterEntry rhs) {
				return rhs.getChapter_number()-lhs.getChapter_number();
			}
		});
	}
	
	/**
	 * Ascending counterpart of reverseSort. It does nothing on an empty list.
	 */
	private void positiveSort(){
		if(chapters.isEmpty()==false){
			Collections.sort(chapters, new Comparator<ChapterEntry>(){
				@Override
				public int compare(ChapterEntry lhs, ChapterEntry rhs) {
					return lhs.getChapter_number()-rhs.getChapter_number();
				}
			});
		}
	}
	
	private void downloadChapter(){
		// A status of 0 starts a first full download. The shelf record is prepared on a separate
		// thread before the download starts.
		int state=bookDao.fetchBookChaptersAllDownloadStatus(book_id);
		if(state==0){
			toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.allready_download_chapters));
			new Thread(new Runnable(){
				@Override
				public void run() {
				   if(book_id!=null){
					   BookListEntry bentry=bookDao.fetchBookEntry(Integer.parseInt(book_id));
					   // A book already on the shelf with is_join "1" has its join state updated.
					   // A missing book is inserted using the values from the intent extras.
					   if(bentry!=null&&bentry.getIs_join().equals("1")){
						   bookDao.updateBookInfoIsJoin(book_id);
					   }else if(bentry==null){
						   BookEntry bookEntry=new BookEntry(book_id, booktitle, book_image_url, state_text, totalChapterNumber, last_chapter_id);
						   BookListEntry bentry1=OtherUtils.resetBookEntry(bookEntry, true);
						   bookDao.insertBook(bentry1);
					   }
					   // Called before the download starts, on the same thread, so the book's
					   // status is set before downloadFile runs.
					   bookDao.updateBookStatusExceptOne(book_id);
					   downloadFile();
				   }
				}
			}).start();
		}else{
			BookListEntry bentry=bookDao.fetchBookEntry(Integer.parseInt(book_id));
			// Books whose update_status is "1" are downloaded again. Otherwise a download runs
			// only when fewer chapters are marked downloaded than the book's last chapter number.
			if(bentry!=null&&bentry.getUpdate_status()!=null&&bentry.getUpdate_status().equals("1")){
				downloadFile();
			}else{
				int downloadChapNum=bookDao.fetchBookChapterDownloadCount(book_id);
				if(downloadChapNum<Integer.parseInt(bentry.getLast_chapter_number())){
					downloadFile();
				}else{
					toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.have_no_chapter_todownload));
				}
			}
		}
	}
	
	private void downloadFile(){
		// More than 60% already downloaded asks only for chapters after the highest stored chapter
		// id. Example: 70 of 100 is 70%, giving the incremental URL, while 60 of 100 is exactly 60
		// and fetches the whole book. A total of 0 gives NaN when nothing is downloaded, and the
		// full URL.
		int totalChapternum=Integer.parseInt(totalChapterNumber);
		int downloadChapNum=bookDao.fetchBookChapterDownloadCount(book_id);
		float downloadPercent=(float)downloadChapNum/(float)totalChapternum;
		if((100*downloadPercent)>60){
			int maxDownChapId=bookDao.fetchBookChapterIdMax(book_id);
			path="http://zip.novel-reader.example:8088/mobile/book/download/?book_id="+book_id+"&last_chapter_id="+maxDownChapId;
		}else{
			path="http://zip.novel-reader.example:8088/mobile/book/download/?book_id="+book_id;
		}
		downloadStart(path);
	}

	/**
	 * Whole-book zips go to the book's public directory, the same place the item click listener
	 * looks for "<book_id>.zip". Nothing starts when external storage is not available.
	 */
	private void downloadStart(String path){
		String fileDir=OtherUtils.getPublicPathDir(book_id);
		if(OtherUtils.existSD()){
		    DownloadFile downloadFile=new DownloadFile();
		    downloadFile.downloadID=0;
		    downloadFile.bookid=book_id;
		    downloadFile.path=path;
		    downloadFile.saveDir=new File(fileDir);
		    downloadFile.downloadState=3;
		    if(downloadChapterManager!=null)
		    	downloadChapterManager.startDownload(downloadFile);
		} else {
			toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.common_msg_nosdcard));
		}
	}
	
	/**
	 * Uses the same 60% rule as downloadFile but only builds the URL. It also stores it in path
	 * for the prompt's confirm button.
	 */
	private String getDownloadFileUrl(){
		int totalChapternum=Integer.parseInt(totalChapterNumber);
		int downloadChapNum=bookDao.fetchBookChapterDownloadCount(book_id);
		float downloadPercent=(float)downloadChapNum/(float)totalChapternum;
		if((100*downloadPercent)>60){
			int maxDownChapId=bookDao.fetchBookChapterIdMax(book_id);
			path="http://zip.novel-reader.example:8088/mobile/book/download/?book_id="+book_id+"&last_chapter_id="+maxDownChapId;
		}else{
			path="http://zip.novel-reader.example:8088/mobile/book/download/?book_id="+book_id;
		}
		return path;
	}
    
    private void loadData(){
    	// The list is emptied and redrawn first, so the old rows disappear while the new data
    	// loads.
    	if(chapters!=null&&chapters.size()>0) chapters.clear();
    	adapter.notifyDataSetChanged();
    	System.gc();
    	requestDirListData();
    }
    
    private void requestDirListData(){
    	if(chapters==null) chapters=new LinkedList<ChapterEntry>();
    	// book_id is parsed as an integer here, so loading needs a numeric id.
    	BookListEntry bentry=bookDao.fetchBookEntry(Integer.parseInt(book_id));
    	int downloadcount=bookDao.fetchBookChapterCount(book_id);
    	// Everything comes from the database when the book's chapter data is marked complete
    	// (chap_down_state 1, status "0") and the number of stored chapters equals the book's last
    	// chapter number.
    	if(bentry!=null&&bentry.getChap_down_state()==1&&bentry.getStatus().equals("0")
    			&&downloadcount==Integer.parseInt(bentry.getLast_chapter_number())){
    		viewFlag=1;
    		chapters=bookDao.fetchBookChapters(book_id);
        	// chapterTemps is added to and never cleared. Repeated loads therefore append
        	// duplicates, but isDownloadFlag stops at the first match, so its results stay the
        	// same.
        	chapterTemps.addAll(chapters);
        	adapter.notifyDataSetChanged();
        	progress_gobol_linear.setVisibility(View.GONE);
			network_promt_linearlayout.setVisibility(View.GONE);
			if(bentry.getIs_download().equals("3")){
				download_all_chapter_text.setText("继续阅读");
			}else{
				download_all_chapter_text.setText("下载全部章节");
			}
    	}else if(bentry!=null&&bentry.getChap_down_state()==1&&bentry.getStatus().equals("1")){
    		int count=bookDao.fetchBookChapterCount(book_id);
    		if(Integer.parseInt(totalChapterNumber)>count){
    			if(ActivityUtils.isNetWorkAvailable(mContext)==false){//网络链接不正常
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
				}else{
					viewFlag=2;
					progress_gobol_linear.setVisibility(View.VISIBLE);
					network_promt_linearlayout.setVisibility(View.GONE);
					chapters=bookDao.fetchBookChapters(book_id);
					if(chapters!=null&&chapters.size()>0){
						chapterTemps.addAll(chapters);
						// The id of the last entry in the DAO's order anchors the request, and the
						// stored count seeds the numbering of the new chapters.
						last_chapter_id=chapters.get(chapters.size()-1).getChapter_id()+"";
						int last_chapter_num=bookDao.fetchBookChapterCount(book_id);
						getBookNewChapterList(book_id,last_chapter_num,last_chapter_id,true);
					}
				}
    		}else{
    			viewFlag=1;
        		chapters=bookDao.fetchBookChapters(book_id);
            	chapterTemps.addAll(chapters);
            	progress_gobol_linear.setVisibility(View.GONE);
    			network_promt_linearlayout.setVisibility(View.GONE);
            	adapter.notifyDataSetChanged();
            	if(bentry.getIs_download().equals("3")){
    				download_all_chapter_text.setText("继续阅读");
    			}else{
    				download_all_chapter_text.setText("下载全部章节");
    			}
    		}
    	}else{
    		if(ActivityUtils.isNetWorkAvailable(mContext)==false){//网络链接不正常
				progress_gobol_linear.setVisibility(View.GONE);
				network_promt_linearlayout.setVisibility(View.VISIBLE);
			}else{
				// Stored chapters are copied into chapterTemps before the cache may replace the
				// list's contents, so their download flags stay available to the adapter.
				chapters=bookDao.fetchBookChapters(book_id);//本地章节
				chapterTemps.addAll(chapters);
				if(chapters!=null&&chapters.size()>0){//有本地章节
					viewFlag=2;//网络版本
				}else{//无本地章节
					viewFlag=3;
				}
				List<ChapterEntry> cacheChapters=bookDao.fetchBookCacheChapters(book_id);
				// A non-empty cache is shown straight away and no network request is made.
				if(cacheChapters!=null&&cacheChapters.size()>0){//有缓存数据,先读取缓存数据
					chapters.clear();
					chapters.addAll(cacheChapters);
					adapter.notifyDataSetChanged();
					progress_gobol_linear.setVisibility(View.GONE);
	    			network_promt_linearlayout.setVisibility(View.GONE);
				}else{
					// Network rows are matched to the current chapter by order number.
					// getBookChapterList fills the list and posts REFRESH.
					viewCFlag=2;
					progress_gobol_linear.setVisibility(View.VISIBLE);
	    			network_promt_linearlayout.setVisibility(View.GONE);
	    			getBookChapterList(book_id,true);
				}
				download_all_chapter_text.setText("下载全部章节");
			}
    	}
    }
    
    private void downloadBookZip(String book_id,String chapter_id){
		SharedprefUtil.get(mContext, "", "");
		String url="http://pc.novel-reader.example:8088/mobile/data/Getzipcontent";
		Map<String,Object>params=new HashMap<String, Object>();
		params.put("book_id", book_id);
		params.put("chapter_id", chapter_id);
		// The checksum is computed over book_id and chapter_id only, then sent together with them
		// in the query string.
		String checksum=CheckSumUtils.getCheckSum(params);
		url=url+"?book_id="+book_id+"&chapter_id="+chapter_id+"&checksum="+checksum;
		// The zip lands in the book's temp directory, which is where existChapterInZipTemp looks
		// for ten-chapter zips.
		downloadFileStart(book_id,url);
    }
    
	private void downloadFileStart(String bookid,String path){
      // The directory comes from the bookid parameter, while the download record takes the book_id
      // field.
      String fileDir=OtherUtils.getPublicPathTempDir(bookid);
	  if(OtherUtils.existSD()){
		    DownloadFile downloadFile=new DownloadFile();
		    downloadFile.bookid=book_id;
		    downloadFile.path=path;
		    downloadFile.saveDir=new File(fileDir);
		    if(downloadDirectoryZipManager!=null) 
		    	downloadDirectoryZipManager.startDownload(downloadFile);
		} else {
			toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.common_msg_nosdcard));
		}
	}
    
    private void getBookFileSize(String downloadurl){
		// The task only measures the file; its state callbacks are empty.
		task=new BaseDownloadTask(this, downloadurl) {
			@Override
			public void onStateFinish(String result) {}
			@Override
			public void onStateError(String result) {}
			@Override
			public void onPreStart() {}
			@Override
			protected String getWaitMessage() {
				return null;
			}
		};
		// The first runnable posts DOWNLOADBOOK_SIZE, which reads task.fileSize on the handler.
		// task is assigned before execute, so the handler finds it set. The second runnable does
		// nothing.
		task.execute(new Runnable[] { 
			new Runnable(){
				public void run() {
					Message msg=refreshHandler.obtainMessage();
					msg.what=DOWNLOADBOOK_SIZE;
					msg.sendToTarget();
				}
			}, 	
			new Runnable() {
				public void run() {}
			} 
      });
  }
    
  private void getBookChapterSectionList(String bookid,String chapter_id,boolean downloadzip){
	 	// Opens a blocking dialog that stays up through the zip download until
	 	// DOWNLOADPROGRESSANDOPENBOOK, SHOWNETWORKEXCEPTION or a failure path dismisses it.
	 	progressDialog=CustomProgressDialog.createDialog(mContext,false);
		progressDialog.setMessage(this.getResources().getString(R.string.loading_data));
		progressDialog.show();
		
		// The host comes from a preference when set; otherwise a fixed default is used.
		String urlTemp=SharedprefUtil.get(mContext, "", "");
		String url=null;
		if(urlTemp!=""){
			url="https://"+urlTemp+"/mobile/data/menu";
		}else{
			url="https://pc.novel-reader.example:9090//mobile/data/menu";
		}
		Map<String,Object>params=new HashMap<String, Object>();
		params.put("book_id", bookid);
		// only_10 with chapter_id asks the server for just the chapters around the tapped one, so
		// the zip covers those alone.
		if(downloadzip){
			params.put("only_10", "true");
			params.put("chapter_id", chapter_id);
		}
		params.put("is_new", true);
		// The checksum is computed before it is added, so it covers book_id, is_new and, when
		// present, only_10 and chapter_id.
		String checksum=CheckSumUtils.getCheckSum(params);
		params.put("checksum",checksum);
		
		// These classes tell IccpParam which beans to build from the response. A lookup that fails
		// leaves its slot null.
		Class<?> cObj=null,mObj=null,dObj=null,iObj=null,rObj=null;
		try {
		    cObj=Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
		    dObj=Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
		    rObj=Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam=new IccpParam(params, cObj, mObj, dObj, iObj, null, rObj, false);
		mTask = new BaseGetHttpTask(this,url,iccpParam) {
			@Override
			public void onStateFinish(String flag,String result) {
			}
			@Override
			public void onStateError(String result) {
			}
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
		
		mTask.execute(new Runnable[] {
		new Runnable(){
			@Override
			public void run() {
			// A non-empty flag marks a ResultBean reply. An empty or null flag means the result
			// should be a ChapterOuterBean.
			flag=mTask.flag;
			if(!"".equals(flag)&&flag!=null){
				resultBean=(ResultBean)mTask.mResult;
			}else{
				try{
				  Object obj=mTask.mResult;
				  if(obj instanceof ChapterOuterBean){
					chapterOuterBean=(ChapterOuterBean)obj;
					resultBean=null;
				  }
				}catch(Exception ex){
			      ex.printStackTrace();
			      dimissProgressDialog();
			    }
				resultBean=null;
			  }
			  // A ResultBean reply only closes the dialog; no toast is shown for it.
			  if(resultBean!=null){
			      dimissProgressDialog();
			  }else if(chapterOuterBean!=null){
				if(chapterOuterBean.getChapter_list()!=null&&chapterOuterBean.getChapter_list().size()>0){
					if(chapterTens==null) chapterTens=new ArrayList<ChapterEntry>();
					if(chapterTens!=null&&chapterTens.size()>0) chapterTens.clear();
					List<ChapterBean> cbean=chapterOuterBean.getChapter_list();
		        	for (int i = 0; i < cbean.size(); i++) {
		        		// The server's order number fills both the chapter number and the order
		        		// number, and "&nbsp;" in titles becomes a space.
		        		ChapterEntry chapterEntry=new ChapterEntry(bookid, cbean.get(i).getTitle().replaceAll("&nbsp;", " "), cbean.get(i).getOrder_number(), Integer.parseInt(cbean.get(i).getId()), cbean.get(i).getOrder_number(), 0);
		        		chapterTens.add(chapterEntry);
		        	}
		        	// Chapters are stored before the zip download starts, so
		        	// DOWNLOADPROGRESSANDOPENBOOK can mark them as downloaded when the zip
		        	// completes.
		        	if(downloadzip){
		        	   bookDao.insertBookUpdateChapters(bookid,chapterTens);//保存章节信息
		        	   downloadBookZip(bookid, chapter_id+"");//下载zip章节包文件
		        	}
		        	bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
				}else{
					dimissProgressDialog();
					DialogUtils.showCustomToastNoImg(mContext, toast, DirectoryBookMarkActivity.this, R.id.toast_show_text, getString(R.string.have_no_data));
				}
			  }
			// Both result fields are cleared so the next request does not see stale values.
			resultBean=null;
			chapterOuterBean=null;
		}
	    },new Runnable(){//Exception
		@Override
		public void run() {
			// On a failed request the dialog is closed and a timeout toast shown.
			dimissProgressDialog();
			DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.connect_net_timeout));
		    }
	    }});
     }
  
    /**
     * Safe to call repeatedly: the field is set to null once the dialog is dismissed.
     */
    private void dimissProgressDialog(){
    	if(progressDialog!=null&&progressDialog.isShowing()){
	    	progressDialog.dismiss();
	    	progressDialog=null;
	     }
    }
  
    /**
     * Fetches the full chapter list. It is synchronized on the activity, and the same mTask field
     * is shared with the other request methods.
     */
    private synchronized void getBookChapterList(String bookid,boolean downloadflag){
		String urlTemp=SharedprefUtil.get(mContext, "", "");
		String url=null;
		if(urlTemp!=""){
			url="https://"+urlTemp+"/mobile/data/menu";
		}else{
			url="https://pc.novel-reader.example:9090//mobile/data/menu";
		}
		Map<String,Object>params=new HashMap<String, Object>();
		params.put("book_id", bookid);
		params.put("is_new", true);
		String checksum=CheckSumUtils.getCheckSum(params);
		params.put("checksum",checksum);
		
		Class<?> cObj=null,mObj=null,dObj=null,iObj=null,rObj=null;
		try {
		    cObj=Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
		    dObj=Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
			rObj=Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam=new IccpParam(params, cObj, mObj, dObj, iObj, null, rObj, false);
		mTask = new BaseGetHttpTask(this,url,iccpParam) {
			@Override
			public void onStateFinish(String flag,String result) {
			}
			@Override
			public void onStateError(String result) {
			}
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
		
		mTask.execute(new Runnable[] {
		new Runnable(){
			@Override
			public void run() {
			flag=mTask.flag;
			if(!"".equals(flag)&&flag!=null){
				resultBean=(ResultBean)mTask.mResult;
			}else{
				try{
				  Object obj=mTask.mResult;
				  if(obj instanceof ChapterOuterBean){
					chapterOuterBean=(ChapterOuterBean)obj;
					resultBean=null;
				  }
				}catch(Exception ex){
			      ex.printStackTrace();
			      Log.v("error", "class cast exception");
			     }
				resultBean=null;
			  }
			if(resultBean!=null){
			    progress_gobol_linear.setVisibility(View.GONE);
		      }else if(chapterOuterBean!=null){
					if(chapterOuterBean.getChapter_list()!=null&&chapterOuterBean.getChapter_list().size()>0){
						// Network rows replace the current contents of chapters, and each takes
						// the server's order number as its chapter number.
						if(chapters==null) chapters=new LinkedList<ChapterEntry>();
						if(chapterOuterBean.getChapter_list()!=null){
							if(chapters!=null&&chapters.size()>0)chapters.clear();
							List<ChapterBean> cbean=chapterOuterBean.getChapter_list();
				        	for (int i = 0; i < cbean.size(); i++) {
				        		ChapterEntry chapterEntry=new ChapterEntry(bookid,cbean.get(i).getTitle().replaceAll("&nbsp;", " "),cbean.get(i).getOrder_number(), Integer.parseInt(cbean.get(i).getId()), cbean.get(i).getOrder_number(), 0);
				        		chapters.add(chapterEntry);
				        	}
				        	// The chapter cache is rewritten only when the screen was opened from
				        	// the reader. Old rows are deleted first so the cache matches the new
				        	// list.
				        	if(from!=null&&from.equals("readbook")){
				        		if(book_id!=null){
				        			int bcachecount=bookDao.fetchBookCacheChapterCount(book_id);
				        			if(bcachecount>0){//先删除数据
				        				bookDao.deleteBookCacheChapterByBookid(book_id);
				        			}
				        			bookDao.insertBookCacheChapters(chapters);//保存缓存数据
				        		}
				        	}
				        	bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
				        	// Sorting and scrolling are left to refreshHandler's REFRESH branch.
				        	Message msg=new Message();
							msg.what=REFRESH;
							refreshHandler.sendMessage(msg);
				        	progress_gobol_linear.setVisibility(View.GONE);
						}else{
						    if(chapterOuterBean.getChapter_list().size()==0){
						    	progress_gobol_linear.setVisibility(View.GONE);
						    	toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.have_no_data_download));
						    }
						}
					}else{
						progress_gobol_linear.setVisibility(View.GONE);
						toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.have_no_data));
					}
			}
			resultBean=null;
			chapterOuterBean=null;
		}
	},new Runnable(){//Exception
		@Override
		public void run() {
			progress_gobol_linear.setVisibility(View.GONE);
			toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.connect_net_timeout));
		}
	}});
	
 } 
    
  /**
   * Fetches only the chapters that follow chapter_id and appends them to both the database and
   * chapters.
   */
  private synchronized void getBookNewChapterList(String bookid,int last_chapter_num,String chapter_id,boolean downloadflag){
		String urlTemp=SharedprefUtil.get(mContext, "", "");
		String url=null;
		if(urlTemp!=""){
			url="https://"+urlTemp+"/mobile/data/getListByChapterId";
		}else{
			url="https://pc.novel-reader.example:9090//mobile/data/getListByChapterId";
		}
		Map<String,Object>params=new HashMap<String, Object>();
		params.put("book_id", bookid);
		params.put("chapter_id", chapter_id);
		String checksum=CheckSumUtils.getCheckSum(params);
		params.put("checksum",checksum);
		
		Class<?> cObj=null,mObj=null,dObj=null,iObj=null,rObj=null;
		try {
		    cObj=Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
		    mObj=Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
		    dObj=Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
		    iObj=Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
			rObj=Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam=new IccpParam(params, cObj, mObj, dObj, iObj, null, rObj, false);
		mTask = new BaseGetHttpTask(this,url,iccpParam) {
			@Override
			public void onStateFinish(String flag,String result) {
			}
			@Override
			public void onStateError(String result) {
			}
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
		
		mTask.execute(new Runnable[] {
		new Runnable(){
			@Override
			public void run() {
			flag=mTask.flag;
			if(!"".equals(flag)&&flag!=null){
				resultBean=(ResultBean)mTask.mResult;
			}else{
				try{
				  Object obj=mTask.mResult;
				  if(obj instanceof ChapterOuterBean){
					chapterOuterBean=(ChapterOuterBean)obj;
					resultBean=null;
				  }
				}catch(Exception ex){
			      ex.printStackTrace();
			     }
				resultBean=null;
			  }
			if(resultBean!=null){
			    progress_gobol_linear.setVisibility(View.GONE);
		      }else if(chapterOuterBean!=null){
					if(chapterOuterBean.getChapter_list()!=null&&chapterOuterBean.getChapter_list().size()>0){
						List<ChapterEntry> chapterEntrys=new ArrayList<ChapterEntry>();
						List<ChapterBean> cbean=chapterOuterBean.getChapter_list();
						// Numbering continues from the stored count. With 120 stored chapters and
						// 3 returned, the new entries get 121, 122 and 123, used as both chapter
						// and order number.
						int chapter_num=last_chapter_num+1;
			        	for (int i = 0; i < cbean.size(); i++) {
			        		ChapterEntry chapterEntry=new ChapterEntry(bookid,cbean.get(i).getTitle().replaceAll("&nbsp;", " "),chapter_num, Integer.parseInt(cbean.get(i).getId()), chapter_num, 0);
			        		chapterEntrys.add(chapterEntry);
			        		chapter_num++;
			        	}
				        bookDao.insertBookUpdateChapters(bookid,chapterEntrys);//保存新章节
				        chapters.addAll(chapterEntrys);
				        // After appending new chapters, the label again offers the full download.
				        download_all_chapter_text.setText("下载全部章节");
				        
				        Message msg=new Message();
						msg.what=REFRESH;
						refreshHandler.sendMessage(msg);
						progress_gobol_linear.setVisibility(View.GONE);
					}else{
						progress_gobol_linear.setVisibility(View.GONE);
						toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.have_no_data));
					}
			}
			resultBean=null;
			chapterOuterBean=null;
		}
	},new Runnable(){
		@Override
		public void run() {
			progress_gobol_linear.setVisibility(View.GONE);
			toast=DialogUtils.showCustomToastNoImg(mContext,toast,DirectoryBookMarkActivity.this, R.id.toast_show_text,getString(R.string.connect_net_timeout));
			// On failure the label is reset as well, because no new chapters were added.
			download_all_chapter_text.setText("下载全部章节");
		}}});
    	
   }
  
  // 得到章节是否下载
	private int isDownloadFlag(int chapter_id) {
		// Linear search of chapterTemps by chapter id that returns the first match's download
		// flag. It returns 0 when the list is empty or the id is not found.
		int downloadflag=0;
		if(chapterTemps!=null&&chapterTemps.size()>0){
			for (int i = 0; i < chapterTemps.size(); i++) {
				if(chapterTemps.get(i).getChapter_id()==chapter_id){
					downloadflag=chapterTemps.get(i).getDownload_flag();
					break;
				}
			}
		}
		return downloadflag;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press hides any pending toast and closes the screen. It returns false
		// instead of calling the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			DialogUtils.cancelToast(toast);
			finish();
		    return false;
		}
		return super.onKeyDown(keyCode, event);
	}
   
  @SuppressWarnings("deprecation")
  private void showPromptGameAlert(Context context,String topPromt,String showcontent,String comfirmtxt,String canceltxt){
	    // The dialog is shown before its window content is replaced with the custom layout. The
	    // layout depends on whether the SDK version is below 14.
	    final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		if (Build.VERSION.SDK_INT < 14) {
			window.setContentView(R.layout.alert_dialog_lsdk);
		} else {
			window.setContentView(R.layout.alert_dialog_hsdk);
		}
		TextView toppromt=(TextView)window.findViewById(R.id.top_promt);
		TextView content=(TextView)window.findViewById(R.id.content);
		// Stored in the field so DOWNLOADBOOK_SIZE can write the measured size into this dialog.
		filesize=(TextView)window.findViewById(R.id.filesize);
		toppromt.setText(topPromt);
		content.setText(showcontent);
		TextView comfirm=(TextView)window.findViewById(R.id.comfirm_button);
		comfirm.setText(comfirmtxt);
		// Set as soon as the prompt appears, so later DOWNLOADPROGRESS messages do not pause and
		// prompt again.
		networkFlag=false;
		comfirm.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			networkFlag=false;
			// A URL prepared by getDownloadFileUrl or downloadFile is downloaded directly. Without
			// one, the full downloadChapter checks run.
			if(path!=null){
				downloadStart(path);
			}else{
			    downloadChapter();
			}
			dlg.dismiss();
			// Remembers the user's acceptance, so progress on mobile data no longer pauses the
			// download.
			SharedprefUtil.save(mContext, "chche_3g_network_flag", 1);
		}
		});
		TextView cancel=(TextView)window.findViewById(R.id.cancel_button);
		cancel.setText(canceltxt);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling resets the label and the stored acceptance, so the next download on
				// mobile data prompts again.
				networkFlag=false;
				download_all_chapter_text.setText("下载全部章节");
				dlg.cancel();
				dlg.dismiss();
				SharedprefUtil.save(mContext, "chche_3g_network_flag", 0);
			}
		});
	}

   /**
    * Reads the activity's chapters field each time, so assigning a new list takes effect on the
    * next notify call.
    */
   class DirectoryAdapter extends BaseAdapter {
    	

		@Override
		public int getCount() {
			return chapters != null ? chapters.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return chapters != null ? chapters.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids change when the list is resorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. The ViewHolder kept in the tag avoids repeating findViewById for
			// a reused view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chapters_item, null);
				holder.book_chapter_title = (TextView)convertView.findViewById(R.id.book_chapter_title);
				holder.left_line_img=(ImageView)convertView.findViewById(R.id.left_line_img);
				holder.download_status=(ImageView)convertView.findViewById(R.id.download_status);
				holder.openPageProgress= (ProgressBar)convertView.findViewById(R.id.openPageProgress);
				convertView.setTag(holder);
			} else {
					holder = (ViewHolder) convertView.getTag();
				}
			ChapterEntry chapterEntry=null;
			if(chapters!=null&&chapters.size()>0)
				chapterEntry=chapters.get(position);
			if (chapterEntry != null&&chapterEntry.getTitle()!=null) {
				// Removes the book title and the chapter text resource from the displayed title,
				// leaving the remaining part of the chapter name.
				String newTitle=chapterEntry.getTitle().replace(booktitle,"").replace(DirectoryBookMarkActivity.this.getResources().getString(R.string.textchapter), "");
				holder.book_chapter_title.setText(newTitle);
			}
			int download_flag=0;
			if(chapterEntry!=null){
				// Rows from the database carry their own download flag. Network rows, with
				// viewFlag 2, get it from the stored copy in chapterTemps by chapter id.
				if(viewFlag==1||viewFlag==3){
					download_flag=chapters.get(position).getDownload_flag();
				}else{
					download_flag=isDownloadFlag(chapterEntry.getChapter_id());
				}
			}
			
			// The current chapter is highlighted with the side marker and bold text. Download
			// flags 0 and 1 then choose the icon and title color, so recycled rows are repainted
			// for those two values.
			if(chapter_number!=null){
				if(viewCFlag==1){
					if(chapterEntry.getChapter_number()==Integer.parseInt(chapter_number)){
						holder.left_line_img.setVisibility(View.VISIBLE);
						holder.book_chapter_title.getPaint().setFakeBoldText(true);
						holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
						if(download_flag==0){
							holder.download_status.setImageResource(R.drawable.list_down_no);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.chapter_item_nd_color));
						}else  if(download_flag==1){//已下载
							holder.download_status.setImageResource(R.drawable.list_down_yes);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
						}
					}else{
						holder.left_line_img.setVisibility(View.GONE);
						holder.book_chapter_title.getPaint().setFakeBoldText(false);
						if(download_flag==0){
							holder.download_status.setImageResource(R.drawable.list_down_no);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.chapter_item_nd_color));
						}else  if(download_flag==1){//已下载
							holder.download_status.setImageResource(R.drawable.list_down_yes);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
						}
					}
				}else{
					// Rows loaded from the network are compared by order number, which
					// getBookChapterList also stores as the chapter number.
					if(chapterEntry.getOrder_number()==Integer.parseInt(chapter_number)){
						holder.left_line_img.setVisibility(View.VISIBLE);
						holder.book_chapter_title.getPaint().setFakeBoldText(true);
						holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
						if(download_flag==0){
							holder.download_status.setImageResource(R.drawable.list_down_no);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.chapter_item_nd_color));
						}else  if(download_flag==1){//已下载
							holder.download_status.setImageResource(R.drawable.list_down_yes);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
						}
					}else{
						holder.left_line_img.setVisibility(View.GONE);
						holder.book_chapter_title.getPaint().setFakeBoldText(false);
						if(download_flag==0){
							holder.download_status.setImageResource(R.drawable.list_down_no);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.chapter_item_nd_color));
						}else  if(download_flag==1){//已下载
							holder.download_status.setImageResource(R.drawable.list_down_yes);
							holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
						}
					}
				}
			}else{
				// Without a current chapter only the download icon and color are set; the marker
				// and bold state are left as they are.
				if(download_flag==0){
					holder.download_status.setImageResource(R.drawable.list_down_no);
					holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.chapter_item_nd_color));
				}else  if(download_flag==1){//已下载
					holder.download_status.setImageResource(R.drawable.list_down_yes);
					holder.book_chapter_title.setTextColor(DirectoryBookMarkActivity.this.getResources().getColor(R.color.gray_black1));
				}
			}
			return convertView;
		}

		/**
		 * Holds a row's child views after the first lookup, stored as the row view's tag.
		 */
		class ViewHolder {
			public TextView book_chapter_title;
			public ImageView download_status,left_line_img;
			public ProgressBar openPageProgress;
		}
    }
    
}
