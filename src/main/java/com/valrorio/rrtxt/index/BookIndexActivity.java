/*
 * Hosts a three-page pager (shelf, store, settings): the shelf shows books from
 * bookDao.fetchBooks() held in bookList, and the store fetches rank, category and keyword data
 * with BaseGetHttpTask. Background work reports back through the static handler, whose message
 * codes drive the store panels, download progress and failures, deletion, update-check results and
 * file-size text. Downloads are queued in the DownloadManager singleton, and SharedprefUtil keeps
 * the download-state cache, network permissions, search history and tip progress. onCreate must
 * run initView and initVariable before the page set-up methods, since those look up views in the
 * inflated pages.
 */
package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.custom.CustomViewPager;
import com.valrorio.rrtxt.custom.RankGridView;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntryTemp;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.entrybeans.BookOuterBean;
import com.valrorio.rrtxt.entrybeans.CategoryEntry;
import com.valrorio.rrtxt.entrybeans.CategoryListBean;
import com.valrorio.rrtxt.entrybeans.GenerCategoryEntry;
import com.valrorio.rrtxt.entrybeans.KeywordEntry;
import com.valrorio.rrtxt.entrybeans.KeywordListBean;
import com.valrorio.rrtxt.entrybeans.RankCategoryBean;
import com.valrorio.rrtxt.entrybeans.RankChildCateEntry;
import com.valrorio.rrtxt.entrybeans.UpdateChapter;
import com.valrorio.rrtxt.entrybeans.UpdateChapterBean;
import com.valrorio.rrtxt.entrybeans.UpgradeBean;
import com.valrorio.rrtxt.filedownload.BaseDownloadTask;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.filedownload.DownloadManager;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.imagecache.ImageLoader;
import com.valrorio.rrtxt.imageload.AsyncImageLoader;
import com.valrorio.rrtxt.imageload.ImageLoadCallback;
import com.valrorio.rrtxt.imageload.ImageSDCard;
import com.valrorio.rrtxt.index.books.BookListActivity;
import com.valrorio.rrtxt.index.books.BookRankListActivity;
import com.valrorio.rrtxt.index.help.HelpActivity;
import com.valrorio.rrtxt.login.UpdateVersionActivity;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;
import com.valrorio.rrtxt.read.ReadBookActivity;
import com.valrorio.rrtxt.stack.RrTxtApplication;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BookIndexActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Last list read from the database; bookList is rebuilt from it in the same order, so shelf
	 * position i always refers to books.get(i) at rebuild time.
	 */
	private List<BookListEntry> books;//书架数据
	/**
	 * Static and public, so code holding no reference to this activity can still post to it;
	 * initView replaces it with a new Handler each time an instance is created.
	 */
	public static Handler handler;
	private LayoutInflater mInflater; 
	private ImageLoader mImageLoader;
	private ResultBean resultBean;
	private Context mContext;
	private TextView book_shelf,book_city,setting;
	private LinearLayout book_shelf_linear,book_city_linear,book_setting_linear;
	private ImageView book_shelf_img,book_city_img,book_setting_img;
    private RelativeLayout user_help_relative;
    private PopupWindow exitPop;
    private LinearLayout close_threeg_linear;
    private TextView clolse_threeg;
    private LinearLayout three_dont_show_linear;
    private LinearLayout cancel_linear;
    private RelativeLayout feedback_linear;
    private LinearLayout progress_gobol_linear;
	private LinearLayout download_more_linear;
	/**
	 * Created when a deletion starts and shown while the worker thread runs; message 6 dismisses
	 * it and sets it back to null.
	 */
	private CustomProgressDialog progressDialog=null;
	private LinearLayout check_down_del_linear;
	private LinearLayout delete_linear;
	private LinearLayout delete_book_linear;
	private LinearLayout delete_cancel_linear;
	private ImageView check_refresh_img;
	private LinearLayout check_refresh_linear;
	private DownloadManager downloadManager;
	private LinearLayout loading_reset_linear;
	private ImageView delete_edit_img,downloading_img;
    private BookShelfAdapter shelfAdapter;
	/**
	 * Set while a batch or confirmed download is running; the shelf adapter only resets the
	 * delete-mode overlays when both this and isDeleteFlag are false.
	 */
	private boolean isUpdateFlag=false;
	/**
	 * True while the shelf is in delete mode: item clicks do not open the reader, and the adapter
	 * draws selection marks and records taps in bookids.
	 */
	private boolean isDeleteFlag=false;
	/**
	 * Book ids ticked in delete mode; the adapter creates the list lazily on the first delete-mode
	 * bind and clears it whenever a normal-mode cell is bound.
	 */
	private List<String> bookids=null;
	/**
	 * Whether deleting a book also removes its folder on external storage; starts true, is flipped
	 * by the popup's checkbox row and keeps its value between popups.
	 */
	private boolean deleteFileFlag=true;
	/**
	 * Shelf model keyed by position: loadBookShelfData and resetData put entry i under key i with
	 * id i, so keys run 0 to size-1 and get(position) matches the grid position.
	 */
	private SparseArray<BookEntryTemp> bookList=new SparseArray<BookEntryTemp>();
	private BookDAO bookDao=null;
	/**
	 * Last size-probe task from getBookFileSize; message 9 reads its fileSize to fill the size
	 * text in the mobile-network prompt.
	 */
	private BaseDownloadTask task;
	/**
	 * Separate instances for the refresh icon and the download icon, so stopping one rotation does
	 * not stop the other.
	 */
	private Animation operatingAnim,operatingAnim_downloading;
	private CustomViewPager  mViewPager;
	private InputMethodManager imm = null;
	private ArrayList<View> mViews;
	/**
	 * Store sub-tab last chosen: 1 rank, 2 category, anything else search. Starts at 1, so the
	 * store opens on ranks.
	 */
	private int childViewFlag=1;
	private EditText book_author_name;
	//书城
	private TextView book_search,book_rank,book_category;
	private LinearLayout book_search_linear,book_rank_linear,book_category_linear;
	private TextView book_search_line,book_rank_line,book_category_line;
	private View bookshelf_view;
	private View bookcity_view;
	private View booksetting_view;
	private LinearLayout allow_wifi_linear;
	private LinearLayout refused_wifi_linear;
	private LinearLayout allow_back_linear;
	private TextView allow_wifi;
	private TextView refused_wifi;
	private TextView downfilesize;
	private LinearLayout open_threeg_linear;
	private TextView open_threeg ;
	//书架
	private GridView bookshelf_gridview;
	//分类
	private GridView cate_gridView;
	private ScrollView rank_scrollview;
	private LinearLayout bookcity_category_linear,bookcity_rank_linear;
	private RankGridView gbrank_gridView,rank_gridView;
    private CategoryListBean categoryListBean=null;
	/**
	 * Set by the update check when any shelf book row was rewritten; message 7 rebuilds the shelf
	 * once and clears it.
	 */
	private boolean flags=false;
	/**
	 * While false the no-Wi-Fi prompt in message 3 is suppressed; showPromptGameAlert sets it
	 * false and only cancelling a flag-1 prompt sets it back to true.
	 */
	private boolean networkFlag=true;	
	private Toast toast;	
	private ImageView gril_cate_img,boy_cate_img;
	
	private ArrayList<HashMap<String, Object>> catelist=null;
	private ImageView search_book_img;
	private KwAdapter kwadapter;
	private String keyword;
	private String baiduMenus;
	/**
	 * Search history split from the comma-separated preference; KeywordAdapter reads it directly,
	 * so it must be reassigned before notifyDataSetChanged.
	 */
	private String[] keywords=null;
	private KeywordAdapter keyadapter;
	private List<KeywordEntry> keywordList;
	private KeywordListBean keywordListBean;
	private static final int READ_BOOK_TAL_RESULT=0;
	private RelativeLayout version_refresh_relative;
	private LinearLayout network_promt_linearlayout;
	private ImageSDCard imageSDCard=null;
	/**
	 * Visible top page: 0 shelf, 1 store, 2 settings. Message 7 only acts on update results while
	 * this is 0, and the tips logic checks it too.
	 */
	private int viewFlag=0;
	private ListView cachekeylistview;
	private List<UpdateChapter> upchapters;
	private UpdateChapterBean chapterBean;
	private LinearLayout search_cache_keys_linear;	
	private ArrayList<HashMap<String, Object>> catlist=null;
	private ArrayList<HashMap<String, Object>> catlist1=null;
	private RankCategoryBean rankCategorybean;
	private String fromFlag=null;
	/**
	 * Reassigned by every request method, so it only ever refers to the most recent request; the
	 * reply callbacks use their own final task instead.
	 */
	private BaseGetHttpTask mTask;
	/**
	 * Error flag copied from the last finished request; a non-null, non-empty value means the
	 * task's result is a ResultBean rather than the expected bean.
	 */
	private String flag=null;
	private ListView keylistview;
	private BookOuterBean bookOuterBean;
	private LinearLayout search_keys_linear;
	private PopupWindow mBookPop=null;
	private boolean refreshResetFlag=false;
	/**
	 * Wi-Fi state cached at start and on restart; the shelf adapter loads covers from the network
	 * only when this is true or mobile image loading is allowed.
	 */
	private boolean wifinetwork=false;
	
	/**
	 * Time of the last accepted "download all" click, or 0 when the next click starts a new
	 * debounce window.
	 */
	private long ldownload_more_click=0;
	private UpgradeBean upgradeBean;
	/**
	 * Time of the back press that last showed the exit hint; a second press within 2000 ms of it
	 * exits.
	 */
	private long exitTime=0;
	/**
	 * Runs the optional update check, then builds the UI in a fixed order: initView creates the
	 * handler and DAO, initVariable inflates the three pages, the page set-up methods look up
	 * views inside those pages, and showCurrentItem picks the start page last because it needs all
	 * of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏信息
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_index);
		mContext=this;
		// The update check runs at most once every two hours; saving the time right after starting
		// it restarts the two-hour window.
		if(checkUpdateTime()){
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
			saveUpdateTime();
		}
		// One Toast instance is reused for most messages so a new message replaces the previous
		// one instead of stacking.
		toast=new Toast(mContext);
		initView();
		initListener();
		initVariable();
		initBookShelf();
		initBookCity();
        initBookRank();
		initBookCateroty();
        initBookCitySearch();
        initSetting();
		showCurrentItem();
		checkSettingWifi();	
	}
	/**
	 * Returns true when at least 2*60*60*1000 = 7,200,000 ms have passed since the saved time.
	 * Example: saved at 10:00:00, now 11:59:00 gives 7,140,000 ms, so false; at 12:00:00 it is
	 * true. With nothing saved the default is the current time, and a gap of exactly zero is also
	 * treated as due.
	 */
	private boolean checkUpdateTime() {
		long lasttime=SharedprefUtil.getlong(mContext, "check_update_time", System.currentTimeMillis());
		long currtime=System.currentTimeMillis();
		if(2*60*60*1000<=currtime-lasttime||(currtime-lasttime)==0){
			return true;
		}else{
			return false;
		}
	}
	private void saveUpdateTime() {
		SharedprefUtil.savelong(mContext, "check_update_time", System.currentTimeMillis());
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		// Returning from another activity clears the search box, refreshes the cached Wi-Fi state
		// and re-reads the shelf, picking up books added or removed elsewhere.
		book_author_name.setText("");
		wifinetwork=ActivityUtils.isWifiActive(mContext);
		loadBookShelfData(0);
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		// Clears refreshResetFlag whenever the activity leaves the foreground.
		refreshResetFlag=false;
		super.onPause();
	}
	@Override
	protected void onStop() {
		// Leaving the screen ends the update state so the next adapter bind may reset overlays,
		// and stops the refresh icon from rotating while hidden.
		isUpdateFlag=false;
		refreshResetFlag=false;
		clearOperatingAnim();
		super.onStop();
	}
	private void clearOperatingAnim(){
		// Clears the refresh icon's animation only if the refresh animation has been started.
		if(check_refresh_img!=null&&operatingAnim.hasStarted()){
			check_refresh_img.clearAnimation();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearOperatingAnim();
		clearData();
		// Stops every queued or running book download when the activity is destroyed, after the
		// animation and cached store data are cleared.
		downloadManager.stopAllDownloadTask();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the reader started from the shelf comes back cancelled, the shelf is rebuilt from
		// the database and the grid refreshed (downflag 0).
		if(requestCode==READ_BOOK_TAL_RESULT&&resultCode==RESULT_CANCELED){
			resetData(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Drops the store data so the rank, category and keyword panels reload from the network next
	 * time they are shown.
	 */
	private void clearData() {
		if(rankCategorybean!=null){
			rankCategorybean=null;
		}
		if(categoryListBean!=null){
			categoryListBean=null;
		}
		if(keywordList!=null){
			keywordList.clear();
		}
	}
	
	private void initView() {
		// The DAO, image caches and the DownloadManager singleton are created before any page
		// set-up because the grid adapter and handler use them.
		bookDao=new BookDAO(mContext);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imageSDCard=new ImageSDCard();
		mImageLoader = new ImageLoader(mContext);
		downloadManager = DownloadManager.getInstance(mContext); 
		book_shelf_linear=(LinearLayout) findViewById(R.id.book_shelf_linear);
		book_city_linear=(LinearLayout) findViewById(R.id.book_city_linear);
		book_setting_linear=(LinearLayout) findViewById(R.id.book_setting_linear);
		book_shelf_img=(ImageView) findViewById(R.id.book_shelf_img);
		book_city_img=(ImageView) findViewById(R.id.book_city_img);
		book_setting_img=(ImageView) findViewById(R.id.book_setting_img);
		book_shelf=(TextView) findViewById(R.id.book_shelf);
		book_city=(TextView) findViewById(R.id.book_city);
		setting=(TextView) findViewById(R.id.setting);
		
		mViewPager=(CustomViewPager) findViewById(R.id.pager);
		// Every background result is funnelled through this handler so view updates happen on the
		// main thread; msg.what selects the action.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Posted by requestCategoryData after an "ok" reply: builds the category grid, or
				// shows the network prompt if no bean is held.
				case 0://分类数据
					             
					if(categoryListBean!=null){
						bookcity_category_linear.setVisibility(View.VISIBLE);
						buildCateData(categoryListBean);							
					}else{					
						bookcity_category_linear.setVisibility(View.GONE);
						network_promt_linearlayout.setVisibility(View.VISIBLE);
					}		            						
					break;
				// Posted by requestKeywordsData after keywordList has been filled; the hot-keyword
				// list is shown and its adapter re-read.
				case 1:
					search_keys_linear.setVisibility(View.VISIBLE);               
					kwadapter.notifyDataSetChanged();//获取到keywords数据源，刷新适配器
					break;
				// Posted by requestRankData after an "ok" reply: fills both rank grids from
				// rankCategorybean, or hides the rank panel and shows the network prompt.
				case 2://排行
					if(rankCategorybean!=null){
						rank_scrollview.setVisibility(View.VISIBLE);
						bookcity_rank_linear.setVisibility(View.VISIBLE);
						buildRankData(rankCategorybean);						    
					}else{
						rank_scrollview.setVisibility(View.GONE);
						bookcity_rank_linear.setVisibility(View.GONE);
						network_promt_linearlayout.setVisibility(View.VISIBLE);
					}		            								
					break;
				// Progress report whose obj is a DownloadFile. Before updating the cell it checks
				// in order: a database with more books than the shelf triggers a quiet rebuild; no
				// network pauses downloads and rebuilds; and mobile data without stored permission
				// pauses and prompts.
				case 3://数据更新				
					// If more books are in the database than on the shelf, the shelf is rebuilt
					// without an adapter refresh (downflag 1); the cell update below redraws what
					// it needs.
					int booksize=bookDao.fetchBookCount();
		            if(bookList!=null&&(booksize>bookList.size())){
		            	resetData(1);					
					}				
					// With no network, the pause toast is only shown when tasks exist, but the
					// download-state cache is always cleared and the grid redrawn, so "waiting"
					// labels disappear.
					if(!ActivityUtils.isNetWorkAvailable(mContext)){//无网络
						if(downloadManager.getTaskSize()>0){
							DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
							downloadManager.pouseDownloadTask();
						}
						SharedprefUtil.save(mContext, "cache_book_shelf_download_state",null);
						resetData(0);
						break;
					}
					// Stored mobile-download permission: 1 after the user confirms a no-Wi-Fi
					// prompt, 0 after cancelling, 0 when never saved.
					int tg_network_flag=SharedprefUtil.get(mContext, "chche_3g_network_flag",0);
					// The prompt uses flag 1 with a null entry; confirming it runs
					// downloadCheck(null, 0), which does nothing for a null entry, so the only
					// effect is storing the mobile permission.
					if(!ActivityUtils.isWifiActive(mContext)&&networkFlag&&tg_network_flag==0){
						downloadManager.pouseDownloadTask();
						SharedprefUtil.save(mContext, "cache_book_shelf_download_state",null);
						showPromptGameAlert(mContext,1,0,getString(R.string.system_network_prompt), 
								getString(R.string.system_content_nowifi_download), getString(R.string.pouse_download),
								getString(R.string.network_more), null,0);
						break;
					}	
					// Copies size, total and state from the report into the shelf entry for that
					// book, then asks the adapter to redraw only that cell.
					DownloadFile downloadFile =(DownloadFile) msg.obj;
					if(downloadFile != null){
						int entryId=0;
						// Maps the book id to the entry's shelf position by scanning bookList;
						// entries are keyed by that position.
						for (int i = 0; i < bookList.size(); i++) {
							if(downloadFile.bookid.equals(bookList.get(i).getEntry().getBook_id())){
								entryId=bookList.get(i).getId();
								break;
							}
						}
						BookEntryTemp entry = bookList.get(entryId);
						if(entry!=null){
							entry.downloadSize = downloadFile.downloadSize;
							entry.size = downloadFile.totalSize;
							entry.downloadState = downloadFile.downloadState;
							shelfAdapter.updateView(downloadFile.downloadID,downloadFile.bookid);
									
						}				
					}					
					break;				
				// Download failure for the book id in the message data. With a network, a toast is
				// shown and download_status 3 is written for that book; without one, only the
				// network toast appears.
				case 4://数据更新失败
					if(ActivityUtils.isNetWorkAvailable(mContext)){
						DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.allready_download_faild));
						String bookid=(String) msg.getData().get("bookid");
						//保存更新数据
						ContentValues values=new ContentValues();
						values.put("download_status", 3+"");
						bookDao.updateBookInfoDownloadState(bookid,values);
					}else{
						DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));						
					}
					break;					
				// Sent by the deletion worker thread when database rows and files have been
				// removed; this ends delete mode on the main thread and reinstalls the adapter.
				case 6://删除数据
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.dismiss();
						progressDialog=null;
					}
					isDeleteFlag=false;
					loadBookShelfData(1);
					check_down_del_linear.setVisibility(View.VISIBLE);
					delete_cancel_linear.setVisibility(View.GONE);
					break;
				// Sent by requestUpdateChapterCount after it has written the update results; only
				// handled while the shelf page is showing.
				case 7://下载去书架章节信息
			        if(viewFlag==0){
			        	boolean firstFlag=(Boolean) msg.getData().get("firstFlag");
			        	boolean download=(Boolean) msg.getData().get("download");
			        	// When any book row changed, the grid is refreshed first; if a download
			        	// was requested the shelf is rebuilt again quietly and downloadBookFile
			        	// starts on the fresh entries.
			        	if(flags){
			        		resetData(0);
			        		flags=false;
			        		if(download){
			        			resetData(1);
			        			downloadBookFile();
			        			download_more_linear.setClickable(true);;
			        		}
			        	}else if(download){
			        		resetData(1);
		        			downloadBookFile();
		        			download_more_linear.setClickable(true);
			        	}else if(!firstFlag){
							Toast toast = new Toast(mContext);
							DialogUtils.showCustomToastNoImg(mContext,toast, BookIndexActivity.this, R.id.toast_show_text, getString(R.string.no_update_chapters));							
						}	
			        }
			        // Whatever branch ran, the download-state cache is cleared and the download
			        // button re-enabled, since the check that disabled it has finished.
			        SharedprefUtil.save(mContext, "cache_book_shelf_download_state",null);
		            download_more_linear.setClickable(true);
					break;
				case 8://显示进度
					// Message 8 switches the download icon between a rotating "downloading" image
					// and the idle image, using the boolean bShowAmin from the message data.
					if(downloading_img!=null){
						boolean bShowAmin=msg.getData().getBoolean("bShowAmin");
						if(bShowAmin){
							downloading_img.setImageResource(R.drawable.bookshelf_downloading);
							downloading_img.clearAnimation();
							downloading_img.startAnimation(operatingAnim_downloading);
						}else {
							if(operatingAnim_downloading.hasStarted()){
								downloading_img.clearAnimation();
								downloading_img.setImageResource(R.drawable.bookshelf_bottom_icon_down);
							}
						}
					}
					break;
				case 9://正在下载
					// Posted by getBookFileSize once its probe finishes, reading the size it
					// found.
					int realsize=task.fileSize;
					// Sizes under 1 MiB are shown in K, larger ones in M, to one decimal: 524,288
					// bytes shows 512.0K and 1,572,864 bytes shows 1.5M. A size of 0 leaves the
					// text as it is.
					if(realsize>0&&realsize<1024*1024){
						double size=Math.round(realsize*10.0/1024)/10.0;
						downfilesize.setText(getResources().getString(R.string.file_download_size)+size+"K");
					}
					if(realsize>=1024*1024){
						double size=Math.round(task.fileSize*10.0/1024/1024)/10.0;
						downfilesize.setText(getResources().getString(R.string.file_download_size)+size+"M");
					}		
					break;
				default:
					break;
				}
				// Every message falls through to the base handler after its own case.
				super.handleMessage(msg);
			}
		};
		//检测网络状态
		wifinetwork=ActivityUtils.isWifiActive(mContext);
	}
	
	/**
	 * The three top tabs share this activity's onClick; the pager listener keeps the tabs in step
	 * when the user swipes instead.
	 */
	private void initListener() {
		book_shelf_linear.setOnClickListener(this);
		book_city_linear.setOnClickListener(this);
		book_setting_linear.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The click trail records each tip dismissed, joined by "_"; containing "0_1" or "1_0"
		// means both tips have been dismissed, so no tip is shown again.
		String clickTips=SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
		if(clickTips!=null&&(clickTips.contains("0_1")||clickTips.contains("1_0"))){
			return;
		}
		String tip=SharedprefUtil.get(mContext, "promt_bookshelf_tips", null);
		// Tip "1" is shown only on the store page and tip "0" only on the shelf page, and only
		// once the window has focus so the popup has a window to attach to.
		if(hasFocus&&tip!=null&&tip.equals("1")&&viewFlag==1){
			showTips(Integer.parseInt(tip));
		}
		if(hasFocus&&tip!=null&&tip.equals("0")&&viewFlag==0){
			showTips(Integer.parseInt(tip));
		}
	}


	private void showTips(final int index) {
		// Returns early if a tips popup is already showing, so focus changes do not stack popups.
		if (mBookPop != null && mBookPop.isShowing()) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popview = inflater.inflate(R.layout.book_shelf_tips, null);
		LinearLayout book_shelf_tip = (LinearLayout) popview.findViewById(R.id.book_shelf_tip);
		// Index 0 shows the shelf tip image, any other index the store tip image.
		if (index == 0){
			book_shelf_tip.setBackgroundResource(R.drawable.bookshelf_about);
		} else {
			book_shelf_tip.setBackgroundResource(R.drawable.stacks_about);
		}

		//获取popupwindow弹出窗口要插入的内容位置
		View parent = getWindow().getDecorView();

		// A new window covering the whole decor view is built only when no tips window is showing.
		mBookPop = new PopupWindow(popview,
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		if (!mBookPop.isShowing()){
			mBookPop.showAtLocation(parent, Gravity.TOP,
					0, 0);
			book_shelf_tip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the tip first checks whether both tips are already in the trail; if
					// so it dismisses and clears the pending-tip preference.
					String clickTips = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
					if(clickTips != null){
						if(clickTips.contains("0_1") || clickTips.contains("1_0")){
							mBookPop.dismiss();
							SharedprefUtil.save(mContext, "promt_bookshelf_tips", null);
						}
					}
					// Dismissing tip 1 makes tip 0 the pending one and appends "1" to the trail,
					// e.g. a trail "0" becomes "0_1", which then stops all tips.
					if(index == 1){
						SharedprefUtil.save(mContext, "promt_bookshelf_tips", "0");
						mBookPop.dismiss();
						String trail = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
						if(trail == null){	
							String newTrail = index+"";
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", newTrail);
						}else{				
							String newTrail = trail+"_"+index;
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", newTrail);
						}
					}
					// Dismissing tip 0 makes tip 1 pending; with no trail yet it is stored as "0",
					// otherwise "_0" is appended, e.g. "1" becomes "1_0".
					if(index == 0){
						SharedprefUtil.save(mContext, "promt_bookshelf_tips", "1");
						mBookPop.dismiss();
						String trail = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
						if(trail == null){	
							String newTrail = index+"";
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", newTrail);
						}else{				
							String newTrail = trail+"_"+index;
							SharedprefUtil.save(mContext, "promt_bookshelf_click_tips", newTrail);
						}
					}
				}
			});

		}
		else if(mBookPop.isShowing()){
			mBookPop.dismiss();
		}
	}
	
	/**
	 * The activity never consumes touches that reach it, leaving them to be handled elsewhere.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}	
	
	private void closeInputFromWindow(){
		if(imm != null){
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}		
	}

	/**
	 * The page order in mViews fixes the page indices used everywhere: 0 shelf, 1 store, 2
	 * settings.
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
		// Starts on the shelf when it holds at least one book, otherwise on the store with ranks
		// loaded; the tab bar colours are set to match.
		int count = bookDao.fetchBookCount();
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
			// Only a launch with extra "coming" equal to "fromsplash" and a network runs the
			// automatic update check; firstFlag true suppresses the "no updates" toast.
			String coming = this.getIntent().getStringExtra("coming");
			if(coming != null && !"".equals(coming) && coming.equals("fromsplash")){
				//判断网络是否可用
				if(ActivityUtils.isNetWorkAvailable(mContext)){
					//获取最新的章节id
					String ids = buildBookChapterIds();
					// Null when the shelf is empty or every book lacks a latest chapter id; those
					// books only get a detail request, so no update check runs.
					if(ids != null){					
						//是否更新
						if(SharedprefUtil.get(mContext, "version_update_flag", 0) == 1){//更新
							// With the version flag set to 1, versions are refreshed first and
							// requestUpdateVersion then chains into the chapter-count request;
							// otherwise the count request runs directly.
							String bids = buildBookIds();
							requestUpdateVersion(bids, ids, false, true);
						}else{
							requestUpdateChapterCount(ids, false, true);
						}	
					}
				}
			}
		}else{
			// Empty shelf: the store page opens and rank data is requested or shown.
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
		// Looks up shelf views inside bookshelf_view, so initVariable must already have inflated
		// it.
		check_down_del_linear = (LinearLayout) bookshelf_view.findViewById(R.id.check_down_del_linear);
		delete_cancel_linear = (LinearLayout) bookshelf_view.findViewById(R.id.delete_cancel_linear);
		check_refresh_linear = (LinearLayout) bookshelf_view.findViewById(R.id.check_refresh_linear);		
		download_more_linear = (LinearLayout) bookshelf_view.findViewById(R.id.download_more_linear);
		delete_book_linear = (LinearLayout) bookshelf_view.findViewById(R.id.delete_book_linear);
		check_refresh_img = (ImageView) bookshelf_view.findViewById(R.id.check_refresh_img);
		downloading_img = (ImageView) bookshelf_view.findViewById(R.id.download_more_img);
		//加载动画   
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip); 
		operatingAnim_downloading = AnimationUtils.loadAnimation(this, R.anim.tip);
		// A linear interpolator keeps the rotation at a constant speed instead of easing in and
		// out.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim_downloading.setInterpolator(lin);

		delete_linear = (LinearLayout) bookshelf_view.findViewById(R.id.delete_linear);
		cancel_linear = (LinearLayout) bookshelf_view.findViewById(R.id.cancel_linear);
		bookshelf_gridview = (GridView) bookshelf_view.findViewById(R.id.bookshelf_gridView);
		bookshelf_gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		shelfAdapter = new BookShelfAdapter();
		bookshelf_gridview.setAdapter(shelfAdapter);
		// Taps open the reader only outside delete mode; in delete mode the cover's own click
		// listener toggles selection instead.
		bookshelf_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if(!isDeleteFlag){
					BookListEntry entry = bookList.get(arg2).getEntry();
					if(entry != null){
						Intent intent = new Intent(mContext, ReadBookActivity.class);
						intent.putExtra("book_id", entry.getBook_id());
						intent.putExtra("book_title", entry.getTitle());
						intent.putExtra("from", "bookshelf");
						// The last read record supplies the chapter to reopen; without one the
						// extra is absent.
						BookMark bookMark = bookDao.fetchLastReadRecord(entry.getBook_id());
						if(bookMark != null){
							intent.putExtra("chapter_number", bookMark.getBook_chapter_num());
						}
						intent.putExtra("totalChapterNumber", entry.getLast_chapter_number());
						intent.putExtra("loading", "yes");
						// Started for a result so onActivityResult can rebuild the shelf when the
						// reader returns cancelled.
						ActivityUtils.jump(mContext, intent, READ_BOOK_TAL_RESULT);
					}else{
						toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, 
								R.id.toast_show_text, 
								getString(R.string.book_sunhuai_reset_download));
					}
				}
			}
		});
		// A long press opens the per-book options dialog for the entry at that position.
		bookshelf_gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				showBookDialogAlert(mContext, bookList.get(arg2).getEntry(), arg2);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		check_refresh_linear.setOnClickListener(this);
		download_more_linear.setOnClickListener(this);
		delete_book_linear.setOnClickListener(this);
		delete_linear.setOnClickListener(this);
		cancel_linear.setOnClickListener(this);
	}

	/**
	 * Rebuilds bookList from the database only when the book count differs; with the same count
	 * the existing entries, and their download progress, are kept. flag 1 installs a new adapter
	 * so every cell is rebound from scratch; 0 only notifies the current one.
	 */
	private void loadBookShelfData(int flag) {
		books = bookDao.fetchBooks();
		if(books != null && bookList != null){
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

		// An empty database always empties the shelf, even when the count comparison above was
		// skipped because bookList was already empty.
		if(books != null && books.size() == 0){
			bookList.clear();
		}
		if(flag == 1){
			shelfAdapter = new BookShelfAdapter();
			bookshelf_gridview.setAdapter(shelfAdapter);
		}else{
			shelfAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike loadBookShelfData, this always discards the old entries and rebuilds from the
	 * database, which drops any download progress held in them. downflag 0 refreshes the grid; 1
	 * leaves the refresh to the caller.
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
		// The refresh is posted to the UI thread because this method is also reached from worker
		// and network callback threads.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(downflag == 0){
					shelfAdapter.notifyDataSetChanged();
				}				
			}
		});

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
		// blist is a compacted queue: keys run 0..n-1 in shelf order, and each entry keeps its
		// shelf position as its id so the download can report back to the right cell.
		SparseArray<BookEntryTemp> blist = new SparseArray<BookEntryTemp>();
		int index = 0;
		for(int i=0; i<bookList.size(); i++){
			BookListEntry entry = bookList.get(i).getEntry();
			String filenamedir = OtherUtils.getPublicPathDir(entry.getBook_id()); 
			// Case 1: no zip file on storage. Queued chapter rows are deleted and chapter download
			// states reset before the book is queued for a full download.
			if(!OtherUtils.existSDLog(filenamedir + entry.getBook_id() + ".zip")){
				//先删除下载队列中的本地章节数据
				bookDao.deleteBookChapterByBookidQueue(entry.getBook_id());//先删除
				bookDao.updateBookChapterDownloadStatu(entry.getBook_id());

				BookEntryTemp entrytemp = new BookEntryTemp(i, entry);
				blist.put(index, entrytemp);
				index ++;

				// A book without a latest chapter id still gets queued, but a detail request is
				// sent so its row gains the id.
				if(entry.getLast_chapter_id() == null){
					//缺少最新章节信息时重新获取并保存书籍详情
					requestBookDetail(entry.getBook_id());
				}
			}else if(!entry.getIs_download().equals("3")){
				// Case 2: the zip exists but is_download is not "3", so the earlier download is
				// queued again.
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
				// Case 3: an updated book with fewer stored chapters than its latest chapter
				// number is queued. Example: 120 stored chapters and last chapter number "125"
				// gives 120 < 125, so it is queued.
				if(count < Integer.parseInt(entry.getLast_chapter_number())){
					BookEntryTemp entrytemp = new BookEntryTemp(i, entry);
					blist.put(index, entrytemp);
					index ++;
				}
			}
		}
		// Existing tasks are cleared before the new queue is started, so a second press does not
		// add duplicates.
		if(blist != null && blist.size() >0){
			downloadManager.clearTask();
			for(int j=0; j<blist.size(); j++){
				String path;
				String bookid = blist.get(j).getEntry().getBook_id();					
				int indexid = blist.get(j).getId();
				String filename = OtherUtils.getPublicPathDir(bookid);
				// With a zip on storage the download log decides the URL: an empty log means the
				// book is resumed after the highest stored chapter id; otherwise the plain book
				// URL is kept.
				if(OtherUtils.existSDLog(filename + bookid + ".zip")){
					path = "http://zip.bookapp.example:8088/mobile/book/download/?book_id=" + bookid;
					Map<Integer, Integer> logdata = bookDao.getFileDownData(bookid, path);

					//没有下载记录时从本地已有的最大章节之后下载
					if(logdata.size() <= 0){
						// The highest chapter number found is used to look up its chapter id,
						// which becomes last_chapter_id in the request.
						int chapter_number = bookDao.fetchBookChapterId(bookid);
						int maxDownChapId = bookDao.fetchBookChapterId(bookid, chapter_number);//下载的最大章节id
						path = "http://zip.bookapp.example:8088/mobile/book/download/?book_id=" + bookid + "&last_chapter_id=" + maxDownChapId;
					}
				}else{
					path = "http://zip.bookapp.example:8088/mobile/book/download/?book_id=" + bookid;
				}
				String fileDir = OtherUtils.getPublicPathDir(bookid);
				// Without external storage the loop stops at this book; downloads already started
				// for earlier books in the queue keep running.
				if(OtherUtils.existSD()){
					DownloadFile downloadFile = new DownloadFile();
					downloadFile.downloadID = indexid;//该书籍在书架列表中的位置
					downloadFile.bookid = bookid;
					downloadFile.path = path;
					downloadFile.saveDir = new File(fileDir);
					downloadFile.downloadState = DownloadManager.DOWNLOAD_STATE_WAITING;
					// The shelf entry is marked waiting too, and its current progress values are
					// copied so the manager can continue from them.
					bookList.get(indexid).downloadState = DownloadManager.DOWNLOAD_STATE_WAITING;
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
			// Nothing needed downloading: the update state ends, the "download over" toast shows
			// and the waiting labels are cleared.
			isUpdateFlag = false;
			toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this, 
					R.id.toast_show_text, 
					getString(R.string.book_shelf_download_over));
			SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
			shelfAdapter.notifyDataSetChanged();
		}
	}
    
    
    
	/**
	 * Looks up the store page's shared views; the search box listeners set here search on Enter
	 * and show the clear icon only while text is present.
	 */
	private void initBookCity(){
		
		progress_gobol_linear = (LinearLayout)bookcity_view.findViewById(R.id.progress_gobol_linear);
		network_promt_linearlayout = (LinearLayout)bookcity_view.findViewById(R.id.network_promt_linearlayout);
		loading_reset_linear = (LinearLayout)bookcity_view.findViewById(R.id.loading_reset_linear);
		book_author_name = (EditText)bookcity_view.findViewById(R.id.book_author_name);
		search_book_img = (ImageView)bookcity_view.findViewById(R.id.search_book_img);
		delete_edit_img = (ImageView)bookcity_view.findViewById(R.id.delete_edit_img);
		
		book_rank_linear = (LinearLayout)bookcity_view.findViewById(R.id.book_rank_linear);
		book_category_linear = (LinearLayout)bookcity_view.findViewById(R.id.book_category_linear);
		book_search_linear = (LinearLayout)bookcity_view.findViewById(R.id.book_search_linear);
		
		book_rank_line = (TextView)bookcity_view.findViewById(R.id.book_rank_line);
		book_category_line = (TextView)bookcity_view.findViewById(R.id.book_category_line);
		book_search_line = (TextView)bookcity_view.findViewById(R.id.book_search_line);
		
		book_rank = (TextView)bookcity_view.findViewById(R.id.book_rank);
		book_category = (TextView)bookcity_view.findViewById(R.id.book_category);
		book_search = (TextView)bookcity_view.findViewById(R.id.book_search);
		
		loading_reset_linear.setOnClickListener(this);
		search_book_img.setOnClickListener(this);
		delete_edit_img.setOnClickListener(this);
		
		book_rank_linear.setOnClickListener(this);
		book_category_linear.setOnClickListener(this);
		book_search_linear.setOnClickListener(this);
		
		delete_edit_img.setVisibility(View.GONE);
		
		
		book_author_name.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event ) {
				
				// Only the key-down half of Enter searches, so one press runs one search;
				// returning false lets the key event continue to default handling.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					// 缩回输入法
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
		            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		            
					// 搜索
					searchBooks();
					
				}
					return false;
				}
			});
		
		
		//侦听事件，搜索框内容发生变化时，将触发此事件
		book_author_name.addTextChangedListener(new TextWatcher(){

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Any non-empty text shows the clear icon; clearing the box hides it again.
				if((s.toString() != null ) && !(s.toString().equals(""))){
					//删除小图标可见
					delete_edit_img.setVisibility(View.VISIBLE);
				}else{
					//删除小图标不可见
					delete_edit_img.setVisibility(View.GONE);
				}
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			public void afterTextChanged(Editable s) {
				
			}
			
		});
	
	
	}
	/**
	 * 初始化排行榜Layout布局
	 */
	private void initBookRank(){
		
		// Rank views live in bookcity_view; the two grids hold sub-categories of the first rank
		// group and the list of other rank groups.
		bookcity_rank_linear = (LinearLayout)bookcity_view.findViewById(R.id.bookcity_rank_linear);
        rank_scrollview = (ScrollView)bookcity_view.findViewById(R.id.rank_scrollview);
		boy_cate_img = (ImageView)bookcity_view.findViewById(R.id.boy_cate_img);
		gril_cate_img = (ImageView)bookcity_view.findViewById(R.id.gril_cate_img);
		rank_gridView = (RankGridView)bookcity_view.findViewById(R.id.bookcityrank_gridView);
		gbrank_gridView = (RankGridView)bookcity_view.findViewById(R.id.bookcitygbrank_gridView);
		boy_cate_img.setOnClickListener(this);
		gril_cate_img.setOnClickListener(this);
		rank_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gbrank_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		//进入百度排行榜内容
		rank_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The first rank grid passes both the group's category id and the tapped sub-category
			// id, plus baiduMenus so the list screen can show every sub-category.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				//判断网络是否可用
			   if(!ActivityUtils.isNetWorkAvailable(mContext)){
				   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
			   }else{
				  Object obj =  rank_gridView.getAdapter().getItem(arg2);
				  // Padding cells added by ranksequence return null here, so taps on empty cells
				  // do nothing.
				  if(null != obj){
					  HashMap<String, Object> map = (HashMap<String, Object>) obj;
					  String  id = (String) map.get("itemId"); 
					  String title = (String) map.get("itemTextTitle");
					  
					  Intent intent = new Intent(mContext,BookRankListActivity.class);
					  intent.putExtra("category_id",rankCategorybean.getRank_all_categorys().getBaidu_category().getCategory_id()+"");
					  intent.putExtra("sub_category_id",id);
					  intent.putExtra("rtitle",title);
					  intent.putExtra("rankCate","baidu");
					  intent.putExtra("ranktitle",getString(R.string.baidu_search_text));
					  intent.putExtra("leftmenus",baiduMenus);
					  
					  ActivityUtils.jump(mContext, intent);
				
				  }
			   }
				
			}
		});
		
		
		//进入其他排行榜内容
		gbrank_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The second rank grid passes only the tapped group's id and title, with rankCate
			// "goobbook" selecting that list type.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				//判断网络是否可用
				 if(!ActivityUtils.isNetWorkAvailable(mContext)){
					   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
				   }else{
					   Object obj = gbrank_gridView.getAdapter().getItem(arg2);
					   if(null != obj){
						   HashMap<String, Object> map = (HashMap<String, Object>) obj;
						  String  id = (String) map.get("itemId"); 
						  String title = (String) map.get("itemTextTitle");
						  
						  Intent intent = new Intent(mContext,BookRankListActivity.class);
						  intent.putExtra("category_id",id);  
						  intent.putExtra("rankCate","goobbook");
						  intent.putExtra("ranktitle",title);
						  ActivityUtils.jump(mContext, intent);
					
					  }
				  }
				
			}
		});
		
	
	}
	
	
	
	/**
	 * 拉去分类排行榜数据
	 */
	private void loadRankData() {
		// Without a network only the prompt is shown; nothing is requested.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			network_promt_linearlayout.setVisibility(View.VISIBLE);
		}else{
			
			requestRankData();
			
		}
		
	}
	 
	/**
	 * 构造排行榜显示数据
	 * @param rankCategory 百度与其他排行榜数据
	 */
	private void buildRankData(RankCategoryBean rankCategory) {
		
		 // Both lists are stored in fields before the new adapters are set, because RankBdAdapter
		 // and RankGbAdapter read catlist and catlist1 directly.
		 catlist = ranksequence(rankCategory.getRank_all_categorys().getBaidu_category().getSub_category_info());
		 RankBdAdapter bdAdpater = new RankBdAdapter();
	     rank_gridView.setAdapter(bdAdpater);
		 
	     catlist1 = ranksequence1(rankCategory.getRank_all_categorys().getOther_catergory());
		 RankGbAdapter gbAdapter = new RankGbAdapter();
		 gbrank_gridView.setAdapter(gbAdapter);
		 
	}
	/**
	 * 分类排序,占位
	 * @param childCates  百度 
	 */
	private ArrayList<HashMap<String, Object>> ranksequence(List<RankChildCateEntry> childCates){
		
		// Turns sub-categories into grid items and pads the list with nulls to a multiple of three
		// so the last row of the three-column grid is full. A null or empty input returns an empty
		// list and leaves baiduMenus unchanged.
		ArrayList<HashMap<String, Object>> catlist =  new ArrayList<HashMap<String, Object>>();
		
		if(null != childCates&& childCates.size()>0){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<childCates.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				String catename=childCates.get(i).getSub_category_name(); 
				int cateid=childCates.get(i).getSub_id();
				map.put("itemTextTitle", catename);   
				map.put("itemId", cateid+"");
				catlist.add(map);
				// Builds a menu string of "name&id," pairs for the list screen.
				sb.append(catename).append("&").append(cateid).append(",");
			}
			// Padding: 7 items gives 7 % 3 = 1, so two nulls are added for 9 cells; 8 items gives
			// one null; 9 items none.
			if(childCates.size()%3 == 1){
				catlist.add(null);
				catlist.add(null);
			}else if(childCates.size()%3 == 2){
				catlist.add(null);
			}
			
			// Drops the trailing comma, e.g. names A (id 3) and B (id 5) give "A&3,B&5".
			baiduMenus = sb.deleteCharAt(sb.length()-1).toString();
			return catlist;
		}else{
			return catlist;
		}
	}
	
	/**
	 * 分类排序,占位
	 * @param childCates  其他 
	 */
	private ArrayList<HashMap<String, Object>> ranksequence1(List<GenerCategoryEntry> childCates){
		// Same padding as ranksequence for the other rank groups, but no menu string, and ids are
		// kept as the strings the beans return.
		ArrayList<HashMap<String, Object>> catlist =  new ArrayList<HashMap<String, Object>>();
		if(null != childCates && childCates.size()>0){
			
			for(int i =0;i<childCates.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				String catename=childCates.get(i).getCategory_name(); 
				String cateid=childCates.get(i).getCatergory_id();
				map.put("itemTextTitle", catename);   
				map.put("itemId", cateid);
				catlist.add(map);
			}
			
			if(childCates.size()%3 == 1){
				catlist.add(null);
				catlist.add(null);
			}else if(childCates.size()%3 == 2){
				catlist.add(null);
			}
			
			return catlist;
		}else{
			return catlist;
		}
		
	}
	
	/**
	 * 书城图书分类页面初始化
	 */
	private void initBookCateroty(){
		
		// Category cells open the book list for that category; every cell comes from sequence,
		// which adds no null padding.
		bookcity_category_linear = (LinearLayout)bookcity_view.findViewById(R.id.bookcity_category_linear);
	    cate_gridView = (GridView)bookcity_view.findViewById(R.id.bookcity_gridView);
	    cate_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    
	  //进入图书分类内容
	    cate_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
			public void onItemClick(AdapterView<?> arg0, View arg1, int argPos,long arg3) {
				if(!ActivityUtils.isNetWorkAvailable(mContext)){
				   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
				}else{
					Object obj = cate_gridView.getAdapter().getItem(argPos);
					HashMap<String, Object> map = (HashMap<String, Object>) obj;
					
					String  id = (String) map.get("itemId"); 
					String title = (String) map.get("itemTextTitle");
					
					Intent intent = new Intent(mContext,BookListActivity.class);
					intent.putExtra("categoryid",id);
					intent.putExtra("categorytitle",title);
					intent.putExtra("from","cate");
					ActivityUtils.jump(mContext, intent);
					
				}
				
			}
		});
	    
	}
	
	/**
	 * 拉去书城图书分类数据
	 */
	private void loadCategoryData(){
		// Without a network only the prompt is shown; otherwise the category request is sent.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			network_promt_linearlayout.setVisibility(View.VISIBLE);
		}else{
		  requestCategoryData();
		}
		
}
	/**
	 * 获取书城图书分类数据
	 * @param categoryListBean
	 */
	private void buildCateData(CategoryListBean categoryListBean){

		 // The list is stored in catelist before the adapter is set, because CategoryAdapter reads
		 // that field.
		 catelist = sequence(categoryListBean.getCategory());
		 CategoryAdapter cateAdpater = new CategoryAdapter();
		 cate_gridView.setAdapter(cateAdpater);
		 	
	}
	
	/**
	 * 书城图书分类显示次序
	 * 
	 */
	private  ArrayList<HashMap<String, Object>> sequence(List<CategoryEntry> entrys){
		// Builds grid items in the order CheckSumUtils.sequence gives the category ids, attaching
		// a background, an icon, and the name, count and id of the matching category. Ids must
		// parse as integers or parseInt throws.
		ArrayList<HashMap<String,Object>> catlist = new ArrayList<HashMap<String,Object>>();
		Vector<Integer> cids = new Vector<Integer>();		
		for(int i=0; i< entrys.size(); i++){
			cids.add(Integer.parseInt(entrys.get(i).getId()));
		}
		
		cids = CheckSumUtils.sequence(cids);
		
		// temp remembers the position that last received a white_01 background; white rows are
		// found by counting 3 and 4 positions past it.
		int temp = 1;
		
		for(int j=1;j<=cids.size();j++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// Positions are 1-based. Positions 1 and 2 form the first white row, and temp becomes
			// 2.
			if(j==1||j==2){
				if(j==1){
					map.put("itemImage", R.drawable.category_white_item_click);
				}else{
					map.put("itemImage", R.drawable.category_white_item_click_01);
				}
				temp=j;
			}
			
			// Gray rows are listed explicitly: 3-4, 7-8 and 11-12.
			if(j==3||j==4||j==7||j==8||j==11||j==12){
				if(j==3||j==7||j==11){
					map.put("itemImage", R.drawable.category_gray_item_click);
				}else{
					map.put("itemImage", R.drawable.category_gray_item_click_01);
				}				
			}
			
			// Tracing the white rows: with temp 2, position 5 is 3 past it (white) and 6 is 4 past
			// it (white_01, temp becomes 6); then 9 and 10, then 13 and 14. Past 12 the gray rows,
			// e.g. positions 15 and 16, get no itemImage, which CategoryAdapter draws as no
			// background.
			if((j-temp)==3||(j-temp)==4){
				if((j-temp)==3){	
					map.put("itemImage", R.drawable.category_white_item_click);
				}
				if((j-temp)==4){
					map.put("itemImage", R.drawable.category_white_item_click_01);
					temp=j;
				}
			}			
		
			// Icons exist only for positions 1 to 12; later positions get no icon key.
			initCateImg(map,j);
			
			// Finds the category whose id equals the id at this position; the first match wins.
			for(int k=0; k<entrys.size();k++){
						
				if(cids.get(j-1)==Integer.parseInt(entrys.get(k).getId())){
					map.put("itemTextTitle", entrys.get(k).getName());
					map.put("itemTextNumber", entrys.get(k).getCount());
					map.put("itemId",entrys.get(k).getId());
					break;
				}
			}
			
			catlist.add(map);
		}
		return catlist;		
	}
	
	
	
	
	/**
	 * 图片填充
	 * 
	 */ 
	private void initCateImg(HashMap<String, Object> map,int index){
		
		// Assigns a fixed icon to each of the first twelve positions; any other index leaves the
		// map without "itemCateImage", which the adapter shows as image resource 0.
		switch(index){
		
		case 1:
			map.put("itemCateImage", R.drawable.stacks_xuanhuan_qihuan);
			break;
		case 2:
			map.put("itemCateImage", R.drawable.stacks_dushi_xiaoyuan);
			break;
		case 3:
			map.put("itemCateImage", R.drawable.stacks_gudai_yanqing);
			break;
		case 4:
			map.put("itemCateImage", R.drawable.stacks_wuxia_xianxia);
			break;
		case 5:
			map.put("itemCateImage", R.drawable.stacks_youxi_jijing);
			break;
		case 6:
			map.put("itemCateImage", R.drawable.stacks_xingji_kehuan);
			break;
		case 7:
			map.put("itemCateImage", R.drawable.stacks_lishi_junshi);
			break;
		case 8:
			map.put("itemCateImage", R.drawable.stacks_lingyi_tuili);
			break;
		case 9:
			map.put("itemCateImage", R.drawable.stacks_tongren_danmei);
			break;
		case 10:
			map.put("itemCateImage", R.drawable.stacks_mingren_zhuanji);
			break;
		case 11:
			map.put("itemCateImage", R.drawable.stacks_jingguan_lizhi);
			break;
		case 12:
			map.put("itemCateImage", R.drawable.stacks_keji_jiaoyu);
			break;
		}
		
	}
	
	/**
	 * 书城检索页面初始化
	 * 
	 */
	private void initBookCitySearch(){
		
		
		
		 // Two lists share the search panel: keylistview shows hot keywords from the server,
		 // cachekeylistview shows the local search history.
		 search_keys_linear = (LinearLayout)bookcity_view.findViewById(R.id.search_keys_linear);
		 search_cache_keys_linear = (LinearLayout)bookcity_view.findViewById(R.id.search_cache_keys_linear);
		
		 keylistview = (ListView)bookcity_view.findViewById(R.id.keylistview);
		 cachekeylistview = (ListView)bookcity_view.findViewById(R.id.cachekeylistview);
		
		 book_author_name.setOnClickListener(new View.OnClickListener() {
			
			// Tapping the search box shows the history, but only when the search sub-tab is
			// active.
			public void onClick(View v) {
				getKeywordsFromCache();
				book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
				
			}
		});
		keylistview.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    kwadapter = new KwAdapter();
		keylistview.setAdapter(kwadapter);
		keyadapter = new KeywordAdapter();
		cachekeylistview.setAdapter(keyadapter);
		
		keylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				if(!ActivityUtils.isNetWorkAvailable(mContext)){
				   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
				}else{
					// Hot-keyword taps fill the box and search at once; they need a network.
					book_author_name.setText(keywordList.get(position).getName());
					book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
					searchBooks();
				}
				
			}
		});
		
		cachekeylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view , int posigin, long id) {
				
				 // History taps fill the box from keywords[posigin] and search; searchBooks checks
				 // the network itself.
				 book_author_name.setText(keywords[posigin]);
				 book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
				 searchBooks();
				
			}
		});
		
		
	}

	private void initSetting() {
		feedback_linear = (RelativeLayout) booksetting_view
				.findViewById(R.id.feedback_linear);// 意见反馈
		version_refresh_relative = (RelativeLayout) booksetting_view
				.findViewById(R.id.version_refresh_relative);// 版本升级
		user_help_relative  = (RelativeLayout) booksetting_view
				.findViewById(R.id.user_help_relative); 
		
		// Each setting has a background container plus two button views whose drawables are
		// swapped together by checkSettingWifi and onClick.
		allow_back_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.allow_back_linear);// 不允许和允许
														// 默认图标切换
		refused_wifi_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.refused_wifi_linear);
		allow_wifi_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.allow_wifi_linear);

		// The second switch controls whether shelf covers may be loaded over mobile data.
		three_dont_show_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.three_dont_show_linear); // 显示和默认不显示图标背景切换
		close_threeg_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.close_threeg_linear);
		open_threeg_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.open_threeg_linear);

		allow_wifi = (TextView) booksetting_view.findViewById(R.id.allow_wifi);
		refused_wifi = (TextView) booksetting_view.findViewById(R.id.refused_wifi);
		open_threeg = (TextView) booksetting_view.findViewById(R.id.open_threeg);
		clolse_threeg = (TextView) booksetting_view
				.findViewById(R.id.clolse_threeg);

		feedback_linear.setOnClickListener(this);
		version_refresh_relative.setOnClickListener(this);
		user_help_relative.setOnClickListener(this);
		allow_wifi_linear.setOnClickListener(this);
		refused_wifi_linear.setOnClickListener(this);
		close_threeg_linear.setOnClickListener(this);
		open_threeg_linear.setOnClickListener(this);

	}

	private void checkSettingWifi() {
		// 根据保存的开关状态切换wifi和3G设置的显示，默认值为1
		if (1 == (SharedprefUtil.get(mContext,
				"allow_wifi_download_set_flag", 1))) {
			int save_id = R.drawable.allow_wifi_linear_01;
			int btn_img = R.drawable.setting_btn_off;
			int btn_hid_img = R.drawable.setting_btn_roll;
			allow_back_linear.setBackgroundResource(save_id);
			allow_wifi.setBackgroundResource(btn_img);
			refused_wifi.setBackgroundResource(btn_hid_img);
		} else {
			int save_id = R.drawable.allow_wifi_linear_02;
			int btn_img = R.drawable.setting_btn_roll;
			int btn_hid_img = R.drawable.setting_btn_on;
			allow_back_linear.setBackgroundResource(save_id);
			allow_wifi.setBackgroundResource(btn_img);
			refused_wifi.setBackgroundResource(btn_hid_img);
		}

		// Both settings read as 1 when never saved. The same drawable pairs are used by the
		// toggles in onClick, so the views match the stored value after every change.
		if (1 == (SharedprefUtil
				.get(mContext, "allow_ttg_download_img_flag", 1))) {
			int save_id = R.drawable.allow_wifi_linear_01;
			int btn_img = R.drawable.setting_btn_off;
			int btn_hid_img = R.drawable.setting_btn_roll;
			three_dont_show_linear.setBackgroundResource(save_id);
			open_threeg.setBackgroundResource(btn_img);
			clolse_threeg.setBackgroundResource(btn_hid_img);
		} else {
			int save_id = R.drawable.allow_wifi_linear_02;
			int btn_img = R.drawable.setting_btn_roll;
			int btn_hid_img = R.drawable.setting_btn_on;
			three_dont_show_linear.setBackgroundResource(save_id);
			open_threeg.setBackgroundResource(btn_img);
			clolse_threeg.setBackgroundResource(btn_hid_img);
		}
	}

	/**
	 * Handles every view that registered this activity as its listener: tabs, store sub-tabs,
	 * shelf actions, delete controls and settings.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The retry button reloads whichever store sub-tab is current.
		case R.id.loading_reset_linear:
			if (childViewFlag == 1) {
				rankData();
			} else if (childViewFlag == 2) {
				categoryData();
			} else {
				searchData();
			}
			break;
		// Switches to the shelf page and highlights its tab; the pager listener then runs its own
		// page-0 handling as well.
		case R.id.book_shelf_linear:
			viewFlag = 0;
			mViewPager.setCurrentItem(viewFlag);

			book_shelf_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bscg_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_setting_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack_cur);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
			book_city_img.setImageResource(R.drawable.public_top_icon_store);

			book_shelf.setTextColor(getResources().getColor(R.color.white));
			setting.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			book_city.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));

			break;
		// Switching to the store also shows or loads the current sub-tab's data.
		case R.id.book_city_linear:
			viewFlag = 1;

			mViewPager.setCurrentItem(viewFlag);

			book_shelf_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bscg_bg_color));

			book_setting_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
			book_city_img.setImageResource(R.drawable.public_top_icon_store_cur);

			book_shelf.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			setting.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			book_city.setTextColor(getResources().getColor(R.color.white));
			// Same dispatch as the retry button: 1 rank, 2 category, otherwise search.
			if (childViewFlag == 1) {
				rankData();
			} else if (childViewFlag == 2) {
				categoryData();
			} else {
				searchData();
			}
			break;
		case R.id.book_setting_linear:
			viewFlag = 2;

			mViewPager.setCurrentItem(viewFlag);

			book_shelf_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_setting_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bscg_bg_color));

			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting_cur);
			book_city_img.setImageResource(R.drawable.public_top_icon_store);
			book_shelf.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			setting.setTextColor(getResources().getColor(R.color.white));
			book_city.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			break;
		// In delete mode's bottom bar: an empty selection only shows a toast; otherwise the
		// confirm popup is opened with key 2, which deletes every ticked id.
		case R.id.delete_linear:

			if (bookids != null && bookids.size() <= 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.please_choose_delete_book_text));
			} else {
				showDeleteBookPromptAlert(

				mContext, getResources().getString(R.string.delete_books_promt_text),
						2, bookids);
			}

			break;
		// Leaves delete mode and reinstalls the adapter so every cell drops its selection overlay.
		case R.id.cancel_linear:
			isDeleteFlag = false;
			loadBookShelfData(1);
			check_down_del_linear.setVisibility(View.VISIBLE);
			delete_cancel_linear.setVisibility(View.GONE);
			break;
			
		case R.id.search_book_img:

			searchBooks();
			break;
		case R.id.delete_edit_img:

			book_author_name.setText("");
			break;

		case R.id.book_rank_linear:

			childViewFlag = 1;
			rankData();
			break;
		case R.id.book_category_linear:
			childViewFlag = 2;
			categoryData();
			break;

		case R.id.book_search_linear:
			childViewFlag = 3;
			searchData();
			break;

		// Uses the first entry of the sex category list; the second entry is used by the other
		// image. Both rely on rank data having been loaded.
		case R.id.boy_cate_img:
			Intent b_intentrank = new Intent(mContext,
					BookRankListActivity.class);

			b_intentrank.putExtra("category_id", rankCategorybean
					.getRank_all_categorys().getSex_category().get(0)
					.getCatergory_id());
			b_intentrank.putExtra("rankCate", "boyorgril");
			b_intentrank
					.putExtra("ranktitle", rankCategorybean
							.getRank_all_categorys().getSex_category().get(0)
							.getCategory_name());
			ActivityUtils.jump(mContext, b_intentrank);
			break;

		case R.id.gril_cate_img:
			Intent g_intentrank = new Intent(mContext,
					BookRankListActivity.class);
			g_intentrank.putExtra("category_id", rankCategorybean
					.getRank_all_categorys().getSex_category().get(1)
					.getCatergory_id());
			g_intentrank.putExtra("rankCate", "boyorgril");
			g_intentrank
					.putExtra("ranktitle", rankCategorybean
							.getRank_all_categorys().getSex_category().get(1)
							.getCategory_name());
			ActivityUtils.jump(mContext, g_intentrank);

			break;

		case R.id.feedback_linear:
			FeedbackAgent agent = new FeedbackAgent(mContext);
			agent.startFeedbackActivity();
			break;
		case R.id.user_help_relative:
			ActivityUtils.jump(mContext, HelpActivity.class);
			break;
		case R.id.version_refresh_relative:
			ActivityUtils.jump(mContext, UpdateVersionActivity.class);
			break;

		// Both buttons of the Wi-Fi switch simply toggle the stored value, whichever one is
		// pressed: 1 becomes 0 and 0 becomes 1, with the drawables swapped to match.
		case R.id.refused_wifi_linear:
			if (1 == (SharedprefUtil.get(mContext,
					"allow_wifi_download_set_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 1);
			}
			break;
		case R.id.allow_wifi_linear:
			if (1 == (SharedprefUtil.get(mContext,
					"allow_wifi_download_set_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 1);
			}
			break;
		// Both buttons of the mobile-image switch toggle "allow_ttg_download_img_flag" the same
		// way; the shelf adapter reads it when deciding whether to fetch covers.
		case R.id.close_threeg_linear:

			if (1 == (SharedprefUtil
					.get(mContext, "allow_ttg_download_img_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 1);
			}

			break;
		case R.id.open_threeg_linear:

			if (1 == (SharedprefUtil
					.get(mContext, "allow_ttg_download_img_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 1);
			}

			break;

        //检查更新
		case R.id.check_refresh_linear:
			// Update check: needs books and a network; the toasts return early without disabling
			// any button.
			if (bookList != null && bookList.size() == 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.book_shelf_no_books));
				return;
			}
			
			// 判断是否有网络
			if (!ActivityUtils.isNetWorkAvailable(mContext)) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.please_check_network_connect));
				return;
			}
			// This local string shadows the bookids field within this case.
			String bookids  = buildBookChapterIds();
			if(bookids != null){
				// Both shelf buttons stay disabled until the request's callbacks or message 7
				// re-enable them.
				check_refresh_linear.setClickable(false);
				download_more_linear.setClickable(false);
				// download false starts the refresh animation and shows "no updates" on failure;
				// firstFlag false allows the no-update toast.
				requestUpdateChapterCount(bookids,false,false);
			}
			break;
			
		//下载全部
		case R.id.download_more_linear:
			// Any task already in the manager blocks a new batch.
			if (downloadManager.getTaskSize()>0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								"\u4e66\u7c4d\u4e0b\u8f7d\u4e2d...");
				return;
			}


			//防止短时间内多次点击
			long lcurrent = System.currentTimeMillis();
			// Debounce: the first click records its time and continues. A click less than 200 ms
			// after it returns; one at 200 ms or later resets the time to 0 and continues.
			// Example: clicks at 1000, 1100 and 1300 ms run, are ignored, and run.
			if(0 == ldownload_more_click)
			{
				ldownload_more_click = lcurrent;
			}
			else
			{
				if((lcurrent - ldownload_more_click) >= 200)
				{
					ldownload_more_click = 0;	
				}
				else
				{
					return;
				}
			}
			if (bookList != null && bookList.size() == 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.book_shelf_no_books));
				return;
			}
			
			// Stops the refresh icon before a batch download starts.
			clearOperatingAnim();
			
			// 判断是否有网络
			if (!ActivityUtils.isNetWorkAvailable(mContext)) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.please_check_network_connect));
				return;
			}
			
			// Off Wi-Fi, the prompt with flag 2 is shown instead; confirming it calls
			// downloadBookFile directly and stores the mobile permission.
			if(!ActivityUtils.isWifiActive(mContext)){

				showPromptGameAlert(
						mContext,
						2,
						0,
						getString(R.string.system_network_prompt),//topPromt
						getString(R.string.system_content_nowifi_download),//showcontent
						getString(R.string.pouse_download),  	//comfirmtxt
						getString(R.string.network_more),  	 //canceltxt
						null,
						0);
				return;
			}
			// Marks the update state so the adapter does not reset overlays while downloads start,
			// and disables the button until message 7 re-enables it.
			isUpdateFlag = true;
			download_more_linear.setClickable(false);
			String ids  = buildBookChapterIds();
			if(ids != null){
				// The id list is cached so the adapter labels every listed book as waiting,
				// because it checks whether the cached string contains each book id.
				SharedprefUtil.save(
						mContext,
						"cache_book_shelf_download_state",
						ids);
			 shelfAdapter.notifyDataSetChanged();
			 // download true makes message 7 start downloadBookFile after the update results are
			 // written.
			 requestUpdateChapterCount(ids,true,false);
			}
			break;
		case R.id.delete_book_linear:
			if (bookList != null && bookList.size() == 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.book_shelf_no_books));
				return;
			}
			clearOperatingAnim();
			isUpdateFlag = false;
			// Enters delete mode; reinstalling the adapter rebinds every cell with selection
			// overlays.
			isDeleteFlag = true;
			loadBookShelfData(1);
			check_down_del_linear.setVisibility(View.GONE);
			delete_cancel_linear.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// 拼接 "书籍id_最新章节id" 列表；缺少章节id的书籍先请求详情
	private String buildBookChapterIds(){
		// Example: books 12 (last chapter 340), 15 (no chapter id) and 20 (chapter 901) give
		// "12_340,20_901", and a detail request is sent for book 15. Returns null for an empty
		// shelf or when no book has a chapter id.
		if (bookList != null && bookList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			int size = bookList.size();
			for (int i = 0; i < size; i++) {
				BookListEntry bookEntry = bookList.get(i).getEntry();
				if(bookEntry != null && (bookEntry.getLast_chapter_id() == null)){
					requestBookDetail(bookEntry.getBook_id());
				}else{
					sb.append(bookEntry.getBook_id())
					.append("_")
					.append(bookEntry.getLast_chapter_id())
					.append(",");
				}
			}
			// Drops the trailing comma left by the loop.
			if(sb.length() > 0){
			  return sb.deleteCharAt(sb.length() - 1).toString();	
			}
		   
		}
		return null;
	}
	/**
	 * Joins the shelf's book ids with commas in shelf order, e.g. "12,15,20"; null for an empty
	 * shelf.
	 */
	private String buildBookIds(){
		if (bookList != null && bookList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			int size = bookList.size();
			for (int i = 0; i < size; i++) {
				sb.append(bookList.get(i).getEntry().getBook_id()).append(",");
			}
			if(sb.length() > 0){
			  return sb.deleteCharAt(sb.length() - 1).toString();	
			}
		   
		}
		return null;
	}

	/*
	 * 排行榜
	 */
	private void rankData() {
		// Hides the other store panels and highlights the rank tab before deciding whether to show
		// or load data.
		this.search_keys_linear.setVisibility(View.GONE);
		this.search_cache_keys_linear.setVisibility(View.GONE);
		this.bookcity_category_linear.setVisibility(View.GONE);

		this.book_rank_line.setBackgroundColor(this.getResources()
				.getColor(R.color.top_bscg_bg_color));
		this.book_category_line.setBackgroundColor(this.getResources()
				.getColor(R.color.top_bs_bg_color));
		this.book_search_line.setBackgroundColor(getResources().getColor(
				R.color.top_bs_bg_color));
		this.book_rank.setTextColor(getResources().getColor(
				R.color.rank_bottom_word_color));
		this.book_category.setTextColor(getResources().getColor(
				R.color.emDivider));
		this.book_search.setTextColor(getResources()
				.getColor(R.color.emDivider));

		if (!ActivityUtils.isNetWorkAvailable(this.mContext)) {// 网络出错
			progress_gobol_linear.setVisibility(View.GONE);
			this.network_promt_linearlayout.setVisibility(View.VISIBLE);
		} else {// 网络一切正常
			// Pager swiping is turned off while a store sub-tab is shown, and the search box is
			// cleared.
			mViewPager.setSrcollable(false);
			book_author_name.setText("");

			// Cached rank data is shown only when both the sub-category list and the other-groups
			// list are non-empty; otherwise the spinner shows and the data is requested again.
			if ((rankCategorybean != null)
					&& (rankCategorybean.getRank_all_categorys() != null)
					&& (rankCategorybean.getRank_all_categorys()
							.getBaidu_category() != null)
					&& (rankCategorybean
							.getRank_all_categorys()
							.getBaidu_category()
							.getSub_category_info().size() > 0)
					&& (rankCategorybean.getRank_all_categorys()
							.getOther_catergory() != null)
					&& (rankCategorybean.getRank_all_categorys()
							.getOther_catergory().size() > 0)) {
				progress_gobol_linear.setVisibility(View.GONE);
				this.network_promt_linearlayout.setVisibility(View.GONE);
				rank_scrollview.setVisibility(View.VISIBLE);
				this.bookcity_rank_linear.setVisibility(View.VISIBLE);
				rank_scrollview.setVisibility(View.VISIBLE);
			} else {// 还没有数据，重新加载
				progress_gobol_linear.setVisibility(View.VISIBLE);
				this.network_promt_linearlayout.setVisibility(View.GONE);
				loadRankData();

			}

		}
	}

	/*
	 * 分类
	 */
	private void categoryData() {

		// Same pattern as rankData for categories: cached categories are shown, missing ones
		// requested.
		this.search_keys_linear.setVisibility(View.GONE);
		this.search_cache_keys_linear.setVisibility(View.GONE);
		this.bookcity_rank_linear.setVisibility(View.GONE);
		this.rank_scrollview.setVisibility(View.GONE);

		this.book_rank_line.setBackgroundColor(getResources().getColor(
				R.color.top_bs_bg_color));
		this.book_category_line.setBackgroundColor(this.getResources()
				.getColor(R.color.top_bscg_bg_color));
		this.book_search_line.setBackgroundColor(getResources().getColor(
				R.color.top_bs_bg_color));
		this.book_rank.setTextColor(getResources().getColor(R.color.emDivider));
		this.book_category.setTextColor(getResources().getColor(
				R.color.rank_bottom_word_color));
		this.book_search.setTextColor(getResources()
				.getColor(R.color.emDivider));

		if (!ActivityUtils.isNetWorkAvailable(this.mContext)) {// 网络出错
			progress_gobol_linear.setVisibility(View.GONE);
			this.network_promt_linearlayout.setVisibility(View.VISIBLE);
		} else {// 网络一切正常
			mViewPager.setSrcollable(false);
			book_author_name.setText("");
			// Requires a non-empty category list; anything less reloads.
			if ((categoryListBean != null)
					&& (categoryListBean.getCategory() != null)
					&& (categoryListBean.getCategory().size() > 0)) {
				this.search_keys_linear.setVisibility(View.GONE);
				this.search_cache_keys_linear.setVisibility(View.GONE);
				progress_gobol_linear.setVisibility(View.GONE);
				this.network_promt_linearlayout.setVisibility(View.GONE);
				this.bookcity_category_linear.setVisibility(View.VISIBLE);
			} else {// 还没有数据，重新加载
				this.search_keys_linear.setVisibility(View.GONE);
				this.search_cache_keys_linear.setVisibility(View.GONE);
				progress_gobol_linear.setVisibility(View.VISIBLE);
				this.network_promt_linearlayout.setVisibility(View.GONE);
				loadCategoryData();

			}
		}

	}

	/*
	 * 搜索
	 */
	private void searchData() {
		// The search tab shows the hot-keyword list when keywordList has entries; otherwise it
		// requests them.
		this.search_cache_keys_linear.setVisibility(View.GONE);
		this.bookcity_category_linear.setVisibility(View.GONE);
		this.bookcity_rank_linear.setVisibility(View.GONE);
		this.rank_scrollview.setVisibility(View.GONE);

		this.book_rank_line.setBackgroundColor(getResources().getColor(
				R.color.top_bs_bg_color));
		this.book_category_line.setBackgroundColor(getResources().getColor(
				R.color.top_bs_bg_color));
		this.book_search_line.setBackgroundColor(this.getResources().getColor(
				R.color.top_bscg_bg_color));
		this.book_rank.setTextColor(getResources().getColor(R.color.emDivider));
		this.book_category.setTextColor(getResources().getColor(
				R.color.emDivider));
		this.book_search.setTextColor(getResources().getColor(
				R.color.rank_bottom_word_color));

		if (!ActivityUtils.isNetWorkAvailable(this.mContext)) {// 网络出错
			progress_gobol_linear.setVisibility(View.GONE);
			this.network_promt_linearlayout.setVisibility(View.VISIBLE);
		} else {// 网络一切正常
			mViewPager.setSrcollable(false);
			book_author_name.setText("");
			// Keywords are only requested while the list is empty, which matters because
			// requestKeywordsData appends to it.
			if ((keywordList != null) && (keywordList.size() > 0)) {
				progress_gobol_linear.setVisibility(View.GONE);
				this.network_promt_linearlayout.setVisibility(View.GONE);
				this.search_keys_linear.setVisibility(View.VISIBLE);
			} else {// 还没有数据，重新加载
				progress_gobol_linear.setVisibility(View.VISIBLE);
				this.network_promt_linearlayout.setVisibility(View.GONE);
				requestKeywordsData();
			}
		}
	}

	/*
	 * 搜索图书
	 */
	private void searchBooks() {
		// Checks the network first, then rejects an empty box, then records the keyword in the
		// history and opens the search results.
		if (!ActivityUtils.isNetWorkAvailable(this.mContext)) {// 判断网络
			toast = DialogUtils.showCustomToastNoImg(mContext, toast,
					BookIndexActivity.this, R.id.toast_show_text,
					getString(R.string.connect_net_timeout));
		} else {

			// The text is kept in the keyword field so cacheKeyword can compare it with the stored
			// history.
			keyword = book_author_name.getText().toString();/*
															 * 保存输入框中的书名，便于和缓存中的关键字进行比较，
															 * (保持不重复)
															 */
			if ((keyword == null) || ("").equals(keyword)
					|| (keyword.length() <= 0)) {
				toast = DialogUtils.showCustomToastNoImg(mContext, toast,
						BookIndexActivity.this, R.id.toast_show_text,
						getString(R.string.search_context_is_null));
			} else {
				/*
				 * 添加到缓存中
				 */
				// 1 先从缓存中获取数据
				String keywordcache = SharedprefUtil.get(mContext,
						"search_keyword_cache", null);

				// 2 保存关键字
				if ((keyword != null) && (!"".equals(keyword))) {
					// The trimmed keyword goes to the history before the results screen opens.
					cacheKeyword(keyword, keywordcache);
				}
				Intent searchIntent = new Intent(mContext,
						BookListActivity.class);
				searchIntent.putExtra("keyword", keyword);
				searchIntent.putExtra("from", "search");
				ActivityUtils.jump(mContext, searchIntent);
			}
		}

	}

	// 保持缓存中的只是最新的五条关键字
	private void cacheKeyword(String keyword, String keywordcache) {

		// History is a comma-separated string, newest first, of at most five entries. Example:
		// "d,c,b,a,z" plus "e" drops "z" and stores "e,d,c,b,a"; "c,b,a,z" plus "e" stores
		// "e,c,b,a,z".
		String keywordtemp = null;
		if ((keywordcache == null) || ("").equals(keywordcache)) {
			keywordtemp = keyword.trim();
			SharedprefUtil.save(mContext, "search_keyword_cache", keywordtemp);
		} else {
			// A keyword already in the history, after trimming, is left where it is rather than
			// moved to the front.
			boolean flag = true;// 不是重复的
			String[] kws = keywordcache.split(",");
			for (int i = 0; i < kws.length; i++) {
				if (keyword.trim().equals(kws[i])) {
					flag = false;
					break;
				}
			}
			/*
			 * 若是不是重复的则保存到缓存中
			 */
			if (flag) {
				String tempstring = keywordcache;
				keywordtemp = keyword.trim();
				String[] keywordstemp;
				keywordstemp = keywordcache.split(",");
				// With five or more entries the text after the last comma, the oldest entry, is
				// cut off before the new keyword is prepended.
				if (keywordstemp.length >= 5) {
					int token = keywordcache.lastIndexOf(",");
					tempstring = keywordcache.substring(0, token);
				}
				SharedprefUtil.save(mContext, "search_keyword_cache",
						keywordtemp + "," + tempstring);

			}

		}

	}

	/**
	 * 删除缓存中的关键字
	 */
	private void deleteCacheKeyword(String keyword) {
		// Removes the first history entry equal to the keyword, writes the rest back in the same
		// order and refreshes the history list.
		List<String> keytemp = new ArrayList<String>();
		String cachekeyword = SharedprefUtil.get(mContext,
				"search_keyword_cache", null);
		if ((cachekeyword == null) || ("").equals(cachekeyword)) {
			return;
		} else {
			String kws[] = cachekeyword.split(",");
			for (int i = 0; i < kws.length; i++) {
				keytemp.add(kws[i]);
			}
			// List.remove(Object) drops only the first occurrence.
			if ((keytemp.contains(keyword))) {
				keytemp.remove(keyword);
			}
			if (keytemp.size() > 0) {
				StringBuffer keystr = new StringBuffer();
				for (int j = 0; j < keytemp.size(); j++) {
					keystr.append(keytemp.get(j)).append(",");
				}
				keystr = keystr.deleteCharAt(keystr.length() - 1);
				SharedprefUtil.save(mContext, "search_keyword_cache", null);
				SharedprefUtil.save(mContext, "search_keyword_cache",
						keystr.toString());
				// keywords is replaced before the adapter is notified, since KeywordAdapter reads
				// the array.
				keywords = keystr.toString().split(",");
				keyadapter.notifyDataSetChanged();

			} else {
				// Removing the last entry clears the preference and empties the history list.
				SharedprefUtil.save(mContext, "search_keyword_cache", null);
				keywords = null;
				keyadapter.notifyDataSetChanged();
			}

		}
	}

	// 从缓存中获取关键字
	private void getKeywordsFromCache() {
		// History appears only on the search sub-tab; showing it hides the hot-keyword list.
		if (childViewFlag == 3) {
			String keywordcache = SharedprefUtil.get(mContext,
					"search_keyword_cache", null);
			if ((keywordcache != null)) {
				this.search_cache_keys_linear.setVisibility(View.VISIBLE);
				cachekeylistview.setVisibility(View.VISIBLE);
				this.search_keys_linear.setVisibility(View.GONE);
				// A non-null history string is split into the adapter's array.
				keywords = keywordcache.split(",");

				keyadapter.notifyDataSetChanged();
			} else {
				cachekeylistview.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 得到分类和排行榜信息
	 */
	private void requestRankData() {
		// When the preference read here yields a host, the URL is built from it; otherwise a fixed
		// default URL is used. Every request method chooses its URL this way.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url = null;
		if (urlTemp != "") {
			url = "https://" + urlTemp
					+ "/mobile/data/getRankAllCategorys";
		} else {
			url = "https://api.books.example:9090//mobile/data/getRankAllCategorys";
		}

		// The bean classes are loaded by name and handed to IccpParam, which the task receives for
		// the reply. If a class is missing, its slot stays null and the stack trace is printed.
		Class cObj = null;
		Class mObj = null;
		Class dObj = null;
		Class iObj = null;
		Class inObj = null;
		Class rObj = null;
		try {
			cObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.RankCategoryBean");
			mObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.RankCategoryEntry");
			dObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.BaiduCategoryEntry");
			iObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.RankChildCateEntry");
			inObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.GenerCategoryEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(null, cObj, mObj, dObj, iObj,
				inObj, rObj, true);
		// The task object is kept in a final local so the callbacks below read this request's
		// results even after mTask is reassigned.
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {

			protected String getWaitMessage() {
				return BookIndexActivity.this.getString(R.string.lodding);
			}

			// No blocking dialog is shown; the store's own spinner view is used instead.
			protected boolean isShowProgressDialog() {
				return false;
			}

			public void onStateFinish(String flag, String result) {
			}

			public void onStateError(String result) {
			}

			public void onPreStart() {
			}
		};

		// The first Runnable reads task.flag and task.mResult. The second only hides the
		// progress view and shows the network prompt.
		mTask.execute(new Runnable[] { new Runnable() {
			// A non-empty flag means the reply is a ResultBean carrying an error message;
			// otherwise a RankCategoryBean is expected.
			public void run() {
				flag = task.flag;
				if ((!"".equals(flag) && (flag != null))) {// 服务器出错
					resultBean = (ResultBean) task.mResult;
				} else {// 服务器正常
					try {
						Object tObj = task.mResult;
						// A reply of another type leaves rankCategorybean at its previous value.
						if (tObj instanceof RankCategoryBean) {
							rankCategorybean = ((RankCategoryBean) tObj);
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// resultBean is cleared on every non-error reply, so the error branch below
					// only runs when this reply itself failed.
					resultBean = null;
				}

				// Server error: the spinner hides, the network prompt shows, and the server's
				// message is displayed.
				if (resultBean != null) {// 服务器出错
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
					toast = DialogUtils.showCustomToastNoImg(mContext, toast,
							BookIndexActivity.this, R.id.toast_show_text,
							resultBean.getMsg());
				} else {
					// 服务器正常
					if (rankCategorybean != null) {
						// A result of "error" shows the network prompt; "ok" posts message 2 so
						// the grids are filled on the handler's thread.
						if (rankCategorybean.getResult() != null
								&& !"".equals(rankCategorybean.getResult())
								&& rankCategorybean.getResult().equals("error")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout
									.setVisibility(View.VISIBLE);
						}

						if (rankCategorybean.getResult() != null
								&& !"".equals(rankCategorybean.getResult())
								&& rankCategorybean.getResult().equals("ok")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.GONE);
							handler.sendMessage(handler.obtainMessage(2));
						}

					}

				}
			}

		}, new Runnable() {

			// Shows the network prompt when the request fails.
			public void run() {
				progress_gobol_linear.setVisibility(View.GONE);
				network_promt_linearlayout.setVisibility(View.VISIBLE);
			}

		} });
	}

	/**
	 * 得到分类
	 */
	private void requestCategoryData() {

		// Same request shape as requestRankData with the category beans; an "ok" result posts
		// message 0.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url = null;
		if (urlTemp != "") {
			url = "https://" + urlTemp
					+ "/mobile/data/getNewCategorys";
		} else {
			url = "https://api.books.example:9090//mobile/data/getNewCategorys";
		}
		Class cObj = null;
		Class dObj = null;
		Class rObj = null;
		try {
			cObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.CategoryListBean");
			dObj = Class
					.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		// The null slots are parts of the reply structure this request does not use.
		IccpParam iccpParam = new IccpParam(null, cObj, null, dObj, null, null,
				rObj, false);

		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {
			protected String getWaitMessage() {
				return BookIndexActivity.this.getString(R.string.lodding);
			}

			protected boolean isShowProgressDialog() {
				return false;
			}

			public void onStateFinish(String flag, String result) {
			}

			public void onStateError(String result) {
			}

			public void onPreStart() {
			}
		};

		// A non-empty flag stores the error ResultBean; otherwise a CategoryListBean replaces the
		// held one.
		mTask.execute(new Runnable[] { new Runnable() {
			public void run() {
				flag = task.flag;
				if ((!"".equals(flag) && (flag != null))) {// 服务器出错
					resultBean = (ResultBean) task.mResult;
				} else {// 服务器正常
					try {
						Object tObj = task.mResult;
						if (tObj instanceof CategoryListBean) {
							categoryListBean = ((CategoryListBean) tObj);
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Any held ResultBean shows the prompt without a toast.
				if (resultBean != null) {// 服务器出错
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
				} else {
					// 服务器正常
					if (categoryListBean != null) {
						if (categoryListBean.getResult() != null
								&& !"".equals(categoryListBean.getResult())
								&& categoryListBean.getResult().equals("error")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout
									.setVisibility(View.VISIBLE);
						}

						// "ok" posts message 0, which builds the category grid from
						// categoryListBean.
						if (categoryListBean.getResult() != null
								&& !"".equals(categoryListBean.getResult())
								&& categoryListBean.getResult().equals("ok")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.GONE);
							handler.sendMessage(handler.obtainMessage(0));
						}

					}

				}
			}
		}, new Runnable() {

			public void run() {
				progress_gobol_linear.setVisibility(View.GONE);
				network_promt_linearlayout.setVisibility(View.VISIBLE);
			}
		} });
	}

	/**
	 * 获取关键字
	 */
	private void requestKeywordsData() {

		// Requests the hot search keywords; an "ok" reply appends them to keywordList and posts
		// message 1.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/data/getSearchTop10";
		} else {
			url = "https://api.reader.example:9090//mobile/data/getSearchTop10";
		}

		Class<?> cObj = null;
		Class<?> dObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.KeywordListBean");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.KeywordEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Only the list bean, entry bean and error bean classes are given; the other slots stay
		// null.
		IccpParam iccpParam = new IccpParam(null, cObj, null, dObj, null, null, rObj, false);
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

			@Override
			public void onStateFinish(String flag, String result) {

			}

			@Override
			public void onStateError(String result) {

			}

			@Override
			public void onPreStart() {

			}

			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding);
			}
		};
		mTask.execute(new Runnable() {
			public void run() {
				// mTask is reassigned by every request, so this reads the request's own task.
				flag = task.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = task.mResult;
						if (object instanceof KeywordListBean) {
							keywordListBean = (KeywordListBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) task.mResult;
				}

				// An error ResultBean hides the spinner and shows the prompt.
				if (resultBean != null) {
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
				} else {
					if (keywordListBean != null) {
						if (keywordListBean.getResult() != null && !"".equals(keywordListBean.getResult())
								&& keywordListBean.getResult().equals("error")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.VISIBLE);
						}
						if (keywordListBean.getResult() != null && !"".equals(keywordListBean.getResult())
								&& keywordListBean.getResult().equals("ok")) {
							// keywordList is created on first use; new keywords are appended to
							// whatever it already holds.
							if (keywordList == null) {
								keywordList = new ArrayList<KeywordEntry>();
							}
							keywordList.addAll(keywordListBean.getKeywords());
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.GONE);
							handler.sendMessage(handler.obtainMessage(1));
						}
					}
				}

			}
		}, new Runnable() {
			// On failure only the prompt is shown; keywordList is left unchanged.
			public void run() {
				// 网络请求时间超时时要执行的方法
				progress_gobol_linear.setVisibility(View.GONE);
				network_promt_linearlayout.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * 更新状态的章节
	 * 
	 * @param bookids
	 * @param download
	 */
	private void requestUpdateChapterCount(String bookids, boolean download, boolean firstFlag) {
		// Sends "bookid_chapterid" pairs to the update endpoint and applies each returned entry to
		// the database. download false is a manual or launch check (rotating refresh icon, toasts
		// on failure); true continues into downloadBookFile through message 7.
		if (operatingAnim != null && !download) {
			check_refresh_img.startAnimation(operatingAnim);
		}
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/book/update";
		} else {
			url = "https://api.reader.example:9090//mobile/book/update";
		}

		// The whole comma-separated list goes in a single "params" field.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", bookids);
		Class<?> cObj = null;
		Class<?> dObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapterBean");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapter");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params, cObj, null, dObj, null, null, rObj, false);
		// The task is kept in a final local so the callbacks read this request's flag and result.
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(mContext, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

			@Override
			public void onStateFinish(String flag, String result) {

			}

			@Override
			public void onPreStart() {

			}

			@Override
			protected String getWaitMessage() {
				return getString(R.string.checklodding);
			}

			@Override
			public void onStateError(String errorMsg) {

			}
		};
		mTask.execute(new Runnable() {
			public void run() {
				flag = task.flag;
				// An empty or null flag means a normal reply, expected to be an UpdateChapterBean.
				if ("".equals(flag) || flag == null) {
					try {
						Object object = task.mResult;
						if (object instanceof UpdateChapterBean) {
							chapterBean = (UpdateChapterBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						// A failure while reading the reply restores the buttons and stops the
						// icon for manual checks.
						e.printStackTrace();
						// 恢复界面
						if (!download) {
							check_refresh_linear.setClickable(true);
							download_more_linear.setClickable(true);
							check_refresh_img.clearAnimation();
						}
					}
				} else {
					resultBean = (ResultBean) task.mResult;
				}

				// Server error: for manual checks the waiting cache is cleared, the buttons
				// re-enabled and a "no updates" toast shown; batch downloads stay as they are.
				if (resultBean != null) {
					if (!download) {
						SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
						// 提示信息
						check_refresh_linear.setClickable(true);
						download_more_linear.setClickable(true);
						check_refresh_img.clearAnimation();
						toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
								R.id.toast_show_text, getString(R.string.no_update_chapters));
					}
				} else {
					if (upchapters == null) {
						upchapters = new ArrayList<UpdateChapter>();
					}

					// Only a reply with at least one book is processed; the database writes and
					// message 7 happen on the UI thread.
					if (chapterBean != null && chapterBean.getBooks() != null && chapterBean.getBooks().size() > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								upchapters.addAll(chapterBean.getBooks());
								for (int i = 0; i < chapterBean.getBooks().size(); i++) {
									UpdateChapter entry = chapterBean.getBooks().get(i);
									if (entry != null) {
										// The returned book id must parse as an integer to look up
										// the shelf row.
										BookListEntry book = bookDao.fetchBookEntry(Integer.parseInt(entry.getBook_id()));
										ContentValues values = new ContentValues();
										// A changed version discards the local copy: folder,
										// chapters and last read record are deleted, and the row
										// is marked updated and not downloaded. Example: stored
										// version 3 and reply "4" wipe the book so it will be
										// downloaded in full.
										if (book.getVersion() != Integer.parseInt(entry.getVersion())) {
											OtherUtils.deleteDirectory(OtherUtils.getPublicPathDir(entry.getBook_id()));
											bookDao.deleteBookChapterByBookid(entry.getBook_id());
											bookDao.updateBookChapterDownloadStatu(entry.getBook_id());// 直接更新该表的下载状态
											values.put("version", entry.getVersion());
											values.put("last_chapter_number", entry.getLast_chapter_number());
											values.put("last_chapter_id", entry.getLast_chapter_id());
											values.put("update_status", "1");
											values.put("download_status", "0");
											bookDao.updateBookInfo(entry.getBook_id(), values);// 更新book表
											flags = true;
											bookDao.deleteLastReadRecordByBookId(entry.getBook_id());
										}
										// An "ok" result stores the new latest chapter number and
										// id and marks the book as updated and not downloaded;
										// flags tells message 7 the shelf must be rebuilt.
										if (entry.getResults().equals("ok")) {
											values.put("last_chapter_number", entry.getLast_chapter_number());
											values.put("last_chapter_id", entry.getLast_chapter_id());
											values.put("update_status", "1");
											values.put("download_status", "0");
											bookDao.updateBookInfo(entry.getBook_id(), values);// 更新book表
											flags = true;
										}
									}
								}
								// The refresh button is re-enabled here; the download button is
								// re-enabled by message 7.
								check_refresh_linear.setClickable(true);
								check_refresh_img.clearAnimation();
								// message 7 carries firstFlag and download so the handler can
								// decide between downloading, toasting "no updates", or doing
								// nothing.
								Message msg = handler.obtainMessage(7);
								if (!download) {
									msg.getData().putBoolean("firstFlag", firstFlag);
									msg.getData().putBoolean("download", download);
									handler.sendMessage(msg);
								} else {
									msg.getData().putBoolean("firstFlag", firstFlag);
									msg.getData().putBoolean("download", download);
									handler.sendMessage(msg);
								}
							}

						});
					}

				}

			}
		}, new Runnable() {
			// On failure a manual check restores the buttons, clears the waiting cache and shows a
			// timeout toast; a batch download gets no feedback here.
			public void run() {
				// 网络请求时间超时时要执行的方法
				if (!download) {
					SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
					check_refresh_linear.setClickable(true);
					download_more_linear.setClickable(true);
					check_refresh_img.clearAnimation();
					// 提示信息
					toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
							R.id.toast_show_text, getString(R.string.connect_net_timeout));
				}
			}
		});
	}

	/**
	 * 查询版本号
	 * 
	 * @param bookids
	 * @param download
	 */
	private void requestUpdateVersion(final String bids, final String bookids, final boolean download, final boolean firstFlag) {
		// Posts the shelf's book ids, saves each returned version to its row, clears
		// "version_update_flag" so this runs only once, then chains into requestUpdateChapterCount
		// with the same arguments.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/book/get_version";
		} else {
			url = "https://api.reader.example:9090//mobile/book/get_version";
		}

		// Only the plain id list is sent here; the chapter pairs are kept for the chained request.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", bids);
		Class<?> cObj = null;
		Class<?> dObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapterBean");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapter");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params, cObj, null, dObj, null, null, rObj, false);
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(mContext, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

			@Override
			public void onStateFinish(String flag, String result) {

			}

			@Override
			public void onPreStart() {

			}

			@Override
			protected String getWaitMessage() {
				return getString(R.string.checklodding);
			}

			@Override
			public void onStateError(String errorMsg) {

			}
		};
		mTask.execute(new Runnable() {
			public void run() {
				flag = task.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = task.mResult;
						if (object instanceof UpdateChapterBean) {
							chapterBean = (UpdateChapterBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) task.mResult;
				}

				// Any error reply stops the chain, so no chapter-count request follows it.
				if (resultBean == null) {
					if (upchapters == null) {
						upchapters = new ArrayList<UpdateChapter>();
					}

					if (chapterBean != null && chapterBean.getBooks() != null && chapterBean.getBooks().size() > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								upchapters.addAll(chapterBean.getBooks());
								for (int i = 0; i < chapterBean.getBooks().size(); i++) {
									UpdateChapter entry = chapterBean.getBooks().get(i);
									if (entry != null) {
										// Versions are written straight to the rows.
										bookDao.updateBookVersion(entry.getBook_id(), entry.getVersion());
									}
								}
								// After this save, later launches go straight to
								// requestUpdateChapterCount.
								SharedprefUtil.save(mContext, "version_update_flag", 0);// 只更新一次本地的版本号
								upchapters.clear();
								requestUpdateChapterCount(bookids, download, firstFlag);
							}

						});
					}

				}

			}
		}, new Runnable() {
			// A failed version request does nothing, and the chained count request is not sent.
			public void run() {
				// 网络请求时间超时时要执行的方法
			}
		});
	}

	/**
	 * 请求书籍资料详情
	 * @param book_id
	 */
	private synchronized void requestBookDetail(String book_id) {
		// Fetches one book's details and stores its latest chapter id, then rebuilds the shelf so
		// later id lists include that book.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/data/bookinfo";
		} else {
			url = "https://api.reader.example:9090//mobile/data/bookinfo";
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", book_id);
		params.put("is_new", "1");
		// The checksum is computed over book_id and is_new before it is added, so it covers only
		// those two parameters.
		String checksum = CheckSumUtils.getCheckSum(params);
		params.put("checksum", checksum);
		Class<?> cObj = null;
		Class<?> iObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookOuterBean");
			iObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params, cObj, null, null, iObj, null, rObj, false);
		final BaseGetHttpTask task = mTask = new BaseGetHttpTask(this, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

			@Override
			public void onStateFinish(String flag, String result) {

			}

			@Override
			public void onStateError(String result) {

			}

			@Override
			public void onPreStart() {

			}

			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding);
			}
		};
		mTask.execute(new Runnable() {
			public void run() {
				flag = task.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = task.mResult;
						if (object instanceof BookOuterBean) {
							bookOuterBean = (BookOuterBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) task.mResult;
				}

				if (resultBean == null) {
					if (bookOuterBean != null) {
						if (bookOuterBean.getResult() != null && !"".equals(bookOuterBean.getResult())
								&& bookOuterBean.getResult().equals("error")) {
						}
						if (bookOuterBean.getResult() != null && !"".equals(bookOuterBean.getResult())
								&& bookOuterBean.getResult().equals("ok")) {
							// Only the latest chapter id is copied into the row; the shelf is then
							// rebuilt without a grid refresh (downflag 1).
							String last_chapter_id = bookOuterBean.getBook().getLast_chapter_id();
							ContentValues values = new ContentValues();
							values.put("last_chapter_id", last_chapter_id);
							bookDao.updateBookInfo(bookOuterBean.getBook().getBook_id(), values);
							
							resetData(1);
						}

					}

				}
			}
		}, new Runnable() {
			public void run() {
				// 网络请求时间超时时要执行的方法

			}
		});

	}
	private void loadBookImage(final ImageView iv, final TextView tv, final String img_url, final String bookid,
			final String title) {
		// Covers are fetched only with a network and external storage; otherwise the placeholder
		// and the title are shown.
		if (ActivityUtils.isNetWorkAvailable(mContext) && OtherUtils.existSD()) {
			Drawable drawable;
			try {
				// load returns a drawable already available, or null and later calls imageLoaded;
				// both paths show the cover or fall back to the placeholder with the title.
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
				// Any exception during loading shows a toast and leaves the cell unchanged.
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
		// The dialog is shown before its window content is set, then its option views are looked
		// up in that window.
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		// Devices below API 14 use a different layout for the same views.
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
		// Tapping outside the dialog dismisses it.
		dlg.setCanceledOnTouchOutside(true);
		calcel_alert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				dlg.dismiss();
			}
		});
		// Download option: needs a network; off Wi-Fi it shows the prompt with the file-size field
		// and probes the download size, and on Wi-Fi it starts the download at once.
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
						// The size probe runs after the prompt is built because message 9 writes
						// into downfilesize, which that prompt assigns.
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
		// Opens the chapter list with the book's totals and last read chapter.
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
				// "from" is only added when the book's all-chapters download status query returns
				// 0.
				if(bookDao.fetchBookChaptersAllDownloadStatus(entry.getBook_id())==0){
					intent.putExtra("from", "bookshelf");
				}
				ActivityUtils.jump(mContext, intent);
				dlg.cancel();
				dlg.dismiss();
			}
		});
		// Deletion of a single book goes through the same popup with key 1 and a one-element id
		// list.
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
	/**
	 * Starts a single-book download at shelf position index, or shows "all downloaded" when
	 * nothing is missing. A null entry does nothing.
	 */
	private void downloadCheck(BookListEntry entry,int index){
		if(entry!=null){
			String filenamedir =  OtherUtils.getPublicPathDir(entry.getBook_id());
			// No zip on storage: chapters are deleted, download_status set to "0", and a full
			// download is started.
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
				// With a zip present, a downloaded-chapter count equal to the latest chapter
				// number means the book is complete.
				if(downCount!=Integer.parseInt(entry.getLast_chapter_number())){
					// Status "0" with is_download "3" or "1" is also reported as fully downloaded
					// and nothing starts.
					if(entry.getStatus().equals("0")&&(entry.getIs_download().equals("3")||entry.getIs_download().equals("1"))){
						toast = DialogUtils.showCustomToastNoImg(mContext, toast, this, R.id.toast_show_text,
								getString(R.string.all_download_over));
						return;
					}
					String bookid = entry.getBook_id();
					int totalChapternum = Integer.parseInt(entry.getLast_chapter_number());
					int downloadChapNum = bookDao.fetchBookChapterDownloadCount(bookid);
					String path="";
					// More than 60% downloaded resumes after the highest stored chapter id;
					// otherwise the whole book is fetched again. Example: 70 of 100 is 70%, so it
					// resumes; 60 of 100 is exactly 60, so the full book is fetched.
					if((((float)downloadChapNum/(float)totalChapternum))*100>60){
						int maxDownChapId  =bookDao.fetchBookChapterIdMax(bookid);
						 path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+bookid+"&last_chapter_id="+maxDownChapId;
					}else{
						 path = "http://zip.bookreader.example:8088/mobile/book/download/?book_id="+bookid;
					}
					downlaodFile(bookid, index, path, index) ;
				}else{
					// Equal counts only toast; no download starts.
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
		// Queues one download whose id is the book's shelf position; both position parameters
		// receive the same value from downloadCheck.
		String fileDir =OtherUtils.getPublicPathDir(bookid);
		if (OtherUtils.existSD()) {
			DownloadFile downloadFile = new DownloadFile();
			downloadFile.downloadID = indexid;
			downloadFile.bookid = bookid;
			downloadFile.path = path;
			downloadFile.saveDir = new File(fileDir);
			downloadFile.downloadState = DownloadManager.DOWNLOAD_STATE_WAITING;
			// The shelf entry is marked waiting and its stored progress is passed on, then the
			// cell is redrawn at once.
			bookList.get(index).downloadState = DownloadManager.DOWNLOAD_STATE_WAITING;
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
	
	/**
	 * Starts a BaseDownloadTask on the URL; when it finishes, message 9 reads task.fileSize to
	 * show the size in the open prompt.
	 */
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
				// The message is sent through the activity's handler so the text update runs on
				// the main thread.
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
	
	/**
	 * Same 60% rule as downloadCheck. With a total of 0, a count of 0 gives NaN and picks the full
	 * URL, while any positive count gives infinity and picks the resume URL.
	 */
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
	/**
	 * Called on the deletion worker thread; it deletes the book, chapter and last-read rows, then
	 * posts the shelf rebuild to the UI thread.
	 */
	private void clearLoaclDBData(String bookid) { 
		//删除数据库 删除书籍信息，书籍章节信息，书签
		bookDao.deleteBookByid(bookid);
		bookDao.deleteBookChapterByBookid(bookid);
		bookDao.deleteLastReadRecordByBookId(bookid);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetData(1);
			}
		});
	}
	/**
	 * 删除书籍的弹出框
	 * @param context
	 * @param showcontent
	 * @param key
	 */
	private void showDeleteBookPromptAlert(Context context, String showcontent, final int key,final  List<String> bid) {
		// Bottom popup that confirms deletion. key 1 deletes the single id in bid; key 2 deletes
		// every id in the list and then clears the selection.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = getWindow().getDecorView();
		View view = layoutInflater.inflate(R.layout.delete_book_alert_dialog, null);
		TextView content = (TextView) view.findViewById(R.id.content);
		LinearLayout delete_local_file_linear = (LinearLayout) view.findViewById(R.id.delete_local_file_linear);
		final ImageView delete_localfile = (ImageView) view.findViewById(R.id.delete_file_check);
		LinearLayout comfirm = (LinearLayout) view.findViewById(R.id.delete_linear);
		LinearLayout cancel = (LinearLayout) view.findViewById(R.id.cancel_linear);
		// exitPop is a field so the back key can dismiss this popup before anything else.
		exitPop = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if (!exitPop.isShowing()) {
			exitPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			content.setText(showcontent);
			// The checkbox row flips deleteFileFlag and swaps the tick image; the value is read
			// when the worker thread runs.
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
					// Deletion runs on a new thread behind a non-cancelable progress dialog;
					// message 6 ends it on the main thread.
					case 1:
						exitPop.dismiss();
						progressDialog = CustomProgressDialog.createDialog(mContext,false);
						progressDialog.setMessage(getResources().getString(R.string.delete_books));
						progressDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								clearLoaclDBData(bid.get(0));  
								// The folder path is built from the external storage root plus
								// rrTxt/books/<id>/.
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
								// An empty or null list sends no message 6, so the progress dialog
								// stays up.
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
										// The selection is cleared after the deletions so delete
										// mode starts empty next time.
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
			// Cancel only closes the popup; delete mode and the selection stay as they were.
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitPop.dismiss();
				}
			});
		}
	}  
	
	/**
	 * Two-button dialog. downflag 0 shows showcontent; 1 uses the layout with a size field and a
	 * fixed message instead. flag selects the confirm action: 0 clears all bookmarks, 1 downloads
	 * one book, 2 downloads the whole shelf.
	 */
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
			// downfilesize is assigned only for downflag 1, which is what message 9 writes into.
			downfilesize = (TextView) window.findViewById(R.id.filesize);
			TextView content = (TextView) window.findViewById(R.id.content);
			content.setText(getResources().getString(R.string.system_content_nowifi_download1));
		}
		
		TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
		toppromt.setText(topPromt);
		TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
		comfirm.setText(comfirmtxt);
		// Showing any prompt suppresses further no-Wi-Fi prompts from message 3 until a flag-1
		// prompt is cancelled.
		networkFlag = false;
		comfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (flag) {
				case 0:
					// Clears all bookmarks and reports success when the returned count is
					// positive.
					int backid = bookDao.deleteAllBookMarks();
					if (backid > 0) {
						toast = DialogUtils.showCustomToastNoImg(mContext,
								toast, BookIndexActivity.this, R.id.toast_show_text, getString(R.string.clear_book_mark_success));
					} else {
						toast = DialogUtils.showCustomToastNoImg(mContext,
								toast, BookIndexActivity.this, R.id.toast_show_text, getString(R.string.clear_book_mark_faild));
					}
					break;
				// Confirming a download on mobile data stores permission 1, so message 3 no longer
				// pauses for mobile networks.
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
		// Only flag 1 has a cancel action: pause downloads, rebuild the shelf, and store
		// permission 0 so mobile downloads are stopped again.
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
		// Back is always consumed: it closes the delete popup, else leaves delete mode, else shows
		// or acts on the exit hint; other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			DialogUtils.cancelToast(toast);
			if (exitPop != null && exitPop.isShowing()) {
				exitPop.dismiss();
			} else {
				if (isDeleteFlag) {
					isDeleteFlag = false;
					loadBookShelfData(1);
					check_down_del_linear.setVisibility(View.VISIBLE);
					delete_cancel_linear.setVisibility(View.GONE);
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
		// Exit needs two presses within 2000 ms. Example: a press at 10.0 s shows the hint, one at
		// 11.5 s (1500 ms later) exits, one at 12.5 s (2500 ms later) shows the hint again.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast toast = new Toast(mContext);
			DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
					R.id.toast_show_text,
					getString(R.string.please_again_click));
			exitTime = System.currentTimeMillis();
		} else {
			// Before exiting, the waiting cache and the no-network tip flag are cleared and all
			// downloads stopped.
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
		// Restarts the refresh rotation after a configuration change if it had been started.
		if (operatingAnim != null) {
			if (check_refresh_img != null) {
				if (operatingAnim.hasStarted()) {
					check_refresh_img.clearAnimation();
					check_refresh_img.startAnimation(operatingAnim);
				}
			}
		}
	}
	
	/**
	 * Grid adapter for bookList. Each bind picks the cover source, applies delete-mode overlays,
	 * shows the unread-chapter badge, the update icon and the waiting label. updateView redraws a
	 * single visible cell from download progress without rebinding the grid.
	 */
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

		/**
		 * The count comes straight from bookList, so any rebuild of it must be followed by a
		 * notify or a new adapter.
		 */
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
	        // Recycled cells keep their holder in the tag, so every branch below must set or reset
	        // each view it may have changed.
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
				// Cover order: no URL shows the placeholder and title; a cached drawable is used
				// next, then a bitmap from mImageLoader (which is added to the drawable cache);
				// only then a network load.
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
							// Covers load over the network only on Wi-Fi or when mobile image
							// loading is allowed (the default 1); otherwise the placeholder and
							// title are shown.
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
				
				// Delete mode: both the cover and the tick icon toggle the book in bookids and
				// swap the tick image. New listeners are set on every bind, so a recycled cell
				// always refers to its current book.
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

					// The tick state is only redrawn from bookids when at least one book is
					// selected.
					if (bookids != null && bookids.size() > 0) {
						if (bookids.contains(entry.getBook_id())) {
							holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_yes);
						} else {
							holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
						}
					}
				} else if (!isDeleteFlag && !isUpdateFlag) {
					// Normal mode, when no download update is running, hides the overlays and
					// clears any leftover selection.
					holder.books_num_mark.setVisibility(View.VISIBLE);
					holder.books_edit_bggray.setVisibility(View.GONE);
					holder.books_icon_del.setVisibility(View.GONE);
					if (bookids != null && bookids.size() > 0) {
						bookids.clear();
					}
				}
				
				// The badge shows latest chapter number minus last read chapter number. Example:
				// 250 minus 180 is 70, a two-digit badge; 0 or less shows an empty badge.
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
				
				// The update icon follows the row's update_status, shown only for "1".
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
				// A book counts as waiting if the manager holds a task for it or the cached id
				// string contains its id; such cells get the gray overlay and a "waiting" label.
				if(DownloadManager.getInstance(mContext).isDownloadTask(strbookid) || (downloadCache != null && bentry != null && downloadCache.contains(bentry.getBook_id()))){
					holder.books_edit_bggray.setVisibility(View.VISIBLE);
					holder.downloadStatus.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.GONE);
		        	holder.downloadStatus.setText("等待下载");
				}else{
					//没有下载
					if(!isDeleteFlag){
						// Outside delete mode a book with no download hides the overlay, label and
						// progress bar; in delete mode the overlay set above is kept.
						holder.books_edit_bggray.setVisibility(View.GONE);
						holder.downloadStatus.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
					}
				}
	        }
	        return convertView;
		}
		
		/**
		 * Finds the book's shelf position by id, converts it to a child index relative to the
		 * first visible cell, and redraws only that child. Example: position 9 with first visible
		 * position 6 uses child 3. A cell above or below the visible range is skipped.
		 */
		public void updateView(int index,String bookid){
			int position = 0;
			for(int i =0;i<bookList.size();i++){
				if(bookid.equals(bookList.get(i).getEntry().getBook_id())){
					position = bookList.get(i).getId();
					break;
				}
			}
			GridView listView  = bookshelf_gridview;
	        int visiblePos = listView.getFirstVisiblePosition();
	        int offset = position - visiblePos;
	        if (offset < 0) {
	            return;
	        }
	        
	        BookEntryTemp entry = bookList.get(position);
	        View  view = listView.getChildAt(offset);
	        if (view == null) {
	            return;
	        }
	        ViewHolder holder = (ViewHolder) view.getTag();
	        
	        // 1: download finished, 2: downloading
	        switch (entry.downloadState) {
	        case DownloadManager.DOWNLOAD_STATE_FINISH:
				Toast toast = new Toast(mContext);
				DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
						R.id.toast_show_text,
						"《"+entry.getEntry().getTitle()+"》下载完成");
				// When a download finishes, the overlay stays only in delete mode, and the
				// progress bar and label hide.
				holder.books_edit_bggray.setVisibility(isDeleteFlag?View.VISIBLE:View.GONE);
	        	holder.progressBar.setVisibility(View.GONE);
	        	holder.downloadStatus.setVisibility(View.GONE);
	            break;
	        case DownloadManager.DOWNLOAD_STATE_DOWNLOADING:
				holder.books_edit_bggray.setVisibility(View.VISIBLE);
	        	holder.progressBar.setVisibility(View.VISIBLE);
	        	holder.downloadStatus.setVisibility(View.GONE);
	        	// The bar's maximum is the total size and its progress the downloaded size, both
	        	// copied in by message 3.
	        	holder.progressBar.setMax(entry.size);
	        	holder.progressBar.setProgress(entry.downloadSize);
	            break;
	        default:
	        	break;
	        }
	       
		}
	}
	
	/**
	 * Two-column category grid bound to catelist.
	 */
	private class CategoryAdapter extends BaseAdapter {
    	@Override
		public int getCount() {
            return catelist != null ? catelist.size() : 0;
    	}  
			
    	@Override
        public Object getItem(int position) { 
            return catelist != null ? catelist.get(position) : null;  
        }  

        @Override
        public long getItemId(int position) {  
            return position;  
        }  

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	ViewHolder holder;

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.book_cate_girdview_item, null);
				holder.cate_bg_linear = (LinearLayout)convertView.findViewById(R.id.cate_bg_linear);
				holder.imageView_cateImage = (ImageView) convertView.findViewById(R.id.imageView_cateImage);
				holder.cate_title = (TextView) convertView.findViewById(R.id.cate_title);
				holder.cate_number = (TextView) convertView.findViewById(R.id.cate_number);
				holder.right_line = convertView.findViewById(R.id.right_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (catelist.get(position) != null) {
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
                        ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// Missing keys fall back to no background and image resource 0, which is what
				// cells past position 12 get from sequence.
				Integer itemImage = (Integer)catelist.get(position).get("itemImage");
				holder.cate_bg_linear.setBackgroundDrawable(itemImage != null ? getResources().getDrawable(itemImage) : null);
				Integer cateImage = (Integer)catelist.get(position).get("itemCateImage");
				holder.imageView_cateImage.setImageResource(cateImage != null ? cateImage : 0);
				holder.cate_title.setText((String) catelist.get(position).get("itemTextTitle"));
				holder.cate_number.setText((String) catelist.get(position).get("itemTextNumber"));
			}
			
			// Cells at odd positions (the second column) hide the right divider; e.g. position 1
			// gives 2 % 2 == 0.
			if((position+1) % 2 == 0) {
				holder.right_line.setVisibility(View.GONE);
			} else {
				holder.right_line.setVisibility(View.VISIBLE);
			}
			return convertView;
        }
        
        class ViewHolder {
			LinearLayout cate_bg_linear;
			ImageView imageView_cateImage;
			TextView cate_title;
			TextView cate_number;
			View right_line;
		}
    }
	
	/**
	 * History list bound to the keywords array; each row's delete icon removes that keyword from
	 * the stored history.
	 */
	class KeywordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return keywords == null ? 0: keywords.length;
        }

        @Override
        public Object getItem(int position) {
            return keywords == null ? null : keywords[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.keyword_item, null);
                holder.keyword = (TextView) convertView.findViewById(R.id.keyword_text);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.keyword.setText(keywords[position]);
            String keyword = keywords[position];
            // A new listener is set on each bind, capturing this row's keyword.
            holder.delete.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                	deleteCacheKeyword(keyword);
                }
            });
            return convertView;
        }
        
        class ViewHolder {
            public TextView keyword;
            public ImageView delete;
        }
	}
	
	/**
	 * Hot-keyword list bound to keywordList; rows show the keyword names.
	 */
	class KwAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return keywordList == null ? 0 : keywordList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return keywordList == null ? null : keywordList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.kw_item, null);
                holder.keyword = (TextView)convertView.findViewById(R.id.keyword_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Reads keywordList directly; getCount returns 0 while it is null.
            KeywordEntry entry = keywordList.get(position);
            holder.keyword.setText(entry.getName());
            
            return convertView;
        }
        
        class ViewHolder {
            public TextView keyword;
        }
	}
	
	/**
	 * Three-column grid bound to catlist, including the null padding cells, which get no title.
	 */
	private class RankBdAdapter extends BaseAdapter{
		
        @Override
        public int getCount() {
            return catlist != null ? catlist.size() : 0;
        }
            
        @Override
        public Object getItem(int position) { 
            return catlist != null ? catlist.get(position) : null;  
        }  

        @Override
        public long getItemId(int position) {  
            return position;  
        }  

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	ViewHolder holder;

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.book_rank_girdview_item, null);
				holder.rank_title = (TextView) convertView.findViewById(R.id.textView_title);
				holder.right_line = convertView.findViewById(R.id.right_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (catlist.get(position) != null) {
				holder.rank_title.setText((String) catlist.get(position).get("itemTextTitle"));
			}
			// Every third cell (positions 2, 5, 8, ...) hides its right divider as the last cell
			// of its row.
			if((position+1) % 3 == 0) {
				holder.right_line.setVisibility(View.GONE);
			} else {
				holder.right_line.setVisibility(View.VISIBLE);
			}
			return convertView;
        }
        
        class ViewHolder {
			
			TextView rank_title;			
			View right_line;
		}
    }
       
	/**
	 * Same three-column layout as RankBdAdapter, bound to catlist1.
	 */
	private class RankGbAdapter extends BaseAdapter{
			
		@Override
		public int getCount() {
			return catlist1 != null ? catlist1.size() : 0;
		}
				
		@Override
		public Object getItem(int position) { 
			return catlist1 != null ? catlist1.get(position) : null;  
		}  
	
		@Override
		public long getItemId(int position) {  
			return position;  
		}  
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
			ViewHolder holder;
	
			if (convertView == null) {
	
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.book_rank_girdview_item, null);
				holder.rank_title = (TextView) convertView.findViewById(R.id.textView_title);				
				holder.right_line = convertView.findViewById(R.id.right_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			if (catlist1.get(position) != null) {
				holder.rank_title.setText((String) catlist1.get(position).get("itemTextTitle"));
			}
			if((position+1) % 3 == 0) {
				holder.right_line.setVisibility(View.GONE);
			} else {
				holder.right_line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		    
		class ViewHolder {
			
			TextView rank_title;			
			View right_line;
		}
	}
	
	/**
	 * Pages are the three views in mViews, added and removed by position and never re-inflated, so
	 * their state survives swipes.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}
			
		/**
		 * instantiateItem returns the page view itself, so identity comparison matches a page to
		 * its view.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	
	/**
	 * Keeps the tab bar, viewFlag and tips in step when the page changes by swipe or by
	 * setCurrentItem.
	 */
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			if(position == 0)
			{
				if(position == 0)
				{
					mViewPager.setCurrentItem(position);
				}
				else
				{
					mViewPager.setCurrentItem(position);
				}
			}
			switch(position)
			{
				// Shelf page: stops the refresh icon, highlights the shelf tab, and shows the
				// shelf tip while tip "0" is pending and the trail does not contain both tips.
				case 0:
					clearOperatingAnim();
					viewFlag = 0;
					book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
					book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_shelf_img.setImageResource(R.drawable.public_top_icon_rack_cur);
					book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
					book_city_img.setImageResource(R.drawable.public_top_icon_store);
					book_shelf.setTextColor(getResources().getColor(R.color.white));
					setting.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					book_city.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					
					String clickTips = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips",null);
					if(null != clickTips && (clickTips.contains("0_1") || clickTips.contains("1_0"))) {
						return;
					}
					String tip = SharedprefUtil.get(mContext, "promt_bookshelf_tips",null);
					if(null != tip && tip.equals("0")) {
						showTips(Integer.parseInt(tip));
					}
					break;
				// Store page: also shows or loads the current sub-tab's data, as the store tab
				// click does.
				case 1:
					clearOperatingAnim();
					viewFlag = 1;
					book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
					book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
					book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
					book_city_img.setImageResource(R.drawable.public_top_icon_store_cur);
					book_shelf.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					setting.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					book_city.setTextColor(getResources().getColor(R.color.white));
					if(childViewFlag == 1){
						rankData();
					} else if(childViewFlag == 2){
						categoryData();
					} else {
						searchData();
					}
					clickTips = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips",null);
					// The store tip is shown only once a trail exists and contains neither "0_1"
					// nor "1_0", e.g. the trail "0" left by dismissing the shelf tip.
					if(!(null != clickTips && (clickTips.contains("0_1") || clickTips.contains("1_0"))) && null != clickTips) {
						tip = SharedprefUtil.get(mContext, "promt_bookshelf_tips",null);
						if(null != tip && tip.equals("1")) {
							showTips(Integer.parseInt(tip));
						}
					}
					break;
				// Settings page: only the tab bar and viewFlag change; no data is loaded.
				case 2:
					clearOperatingAnim();
					viewFlag = 2;
					book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
					book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
					book_setting_img.setImageResource(R.drawable.public_top_icon_setting_cur);
					book_city_img.setImageResource(R.drawable.public_top_icon_store);
					book_shelf.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					setting.setTextColor(getResources().getColor(R.color.white));
					book_city.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					break;
			}
		}
	}	
}
