package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.valrorio.rrtxt.entrybeans.BookOuterBean;
import com.valrorio.rrtxt.entrybeans.CategoryListBean;
import com.valrorio.rrtxt.entrybeans.KeywordEntry;
import com.valrorio.rrtxt.entrybeans.KeywordListBean;
import com.valrorio.rrtxt.entrybeans.RankCategoryBean;
import com.valrorio.rrtxt.entrybeans.UpdateChapter;
import com.valrorio.rrtxt.entrybeans.UpdateChapterBean;
import com.valrorio.rrtxt.entrybeans.UpgradeBean;
import com.valrorio.rrtxt.filedownload.BaseDownloadTask;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.filedownload.DownloadManager;
import com.valrorio.rrtxt.imagecache.ImageLoader;
import com.valrorio.rrtxt.imageload.ImageSDCard;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.update.UmengUpdateAgent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookIndexActivity extends Activity implements View.OnClickListener{
	
	private List<BookListEntry> books;//书架数据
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
	private boolean isUpdateFlag=false;
	private boolean isDeleteFlag=false;
	private List<String> bookids=null;
	private boolean deleteFileFlag=true;
	/**
	 * Shelf entries keyed by BookEntryTemp id; the download progress message finds its entry
	 * through these keys.
	 */
	private SparseArray<BookEntryTemp> bookList=new SparseArray<BookEntryTemp>();
	private BookDAO bookDao=null;
	private BaseDownloadTask task;
	private Animation operatingAnim,operatingAnim_downloading;
	private CustomViewPager  mViewPager;
	private InputMethodManager imm = null;
	private ArrayList<View> mViews;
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
	private boolean flags=false;
	private boolean networkFlag=true;	
	private Toast toast;	
	private ImageView gril_cate_img,boy_cate_img;
	
	private ArrayList<HashMap<String, Object>> catelist=null;
	private ImageView search_book_img;
	private KwAdapter kwadapter;
	private String keyword;
	private String baiduMenus;
	private String[] keywords=null;
	private KeywordAdapter keyadapter;
	private List<KeywordEntry> keywordList;
	private KeywordListBean keywordListBean;
	/**
	 * Request code used when the reader is opened; onActivityResult checks it.
	 */
	private static final int READ_BOOK_TAL_RESULT=0;
	private RelativeLayout version_refresh_relative;
	private LinearLayout network_promt_linearlayout;
	private ImageSDCard imageSDCard=null;
	private int viewFlag=0;
	private ListView cachekeylistview;
	private List<UpdateChapter> upchapters;
	private UpdateChapterBean chapterBean;
	private LinearLayout search_cache_keys_linear;	
	private ArrayList<HashMap<String, Object>> catlist=null;
	private ArrayList<HashMap<String, Object>> catlist1=null;
	private RankCategoryBean rankCategorybean;
	private String fromFlag=null;
	private BaseGetHttpTask mTask;
	private String flag=null;
	private ListView keylistview;
	private BookOuterBean bookOuterBean;
	private LinearLayout search_keys_linear;
	private PopupWindow mBookPop=null;
	private boolean refreshResetFlag=false;
	private boolean wifinetwork=false;
	
	private long ldownload_more_click=0;
	private UpgradeBean upgradeBean;
	private long exitTime=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏信息
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_index);
		mContext=this;
		if(checkUpdateTime()){
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(this);
			// The time is saved only after an update check has started, so the next check waits
			// another 2 hours.
			saveUpdateTime();
		}
		toast=new Toast(mContext);
		// initView must run first, because it looks up the views and creates the handler that the
		// later init steps and other classes use.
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
	private boolean checkUpdateTime() {
		long lasttime=SharedprefUtil.getlong(mContext, "check_update_time", System.currentTimeMillis());
		long currtime=System.currentTimeMillis();
		// Due when at least 2 hours have passed (2*60*60*1000 = 7,200,000 ms), or when the
		// difference is exactly zero, which happens when nothing is stored yet and the default and
		// the current time fall in the same millisecond.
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
		// Coming back to this screen clears the search text, reads the Wi-Fi state again and
		// reloads the shelf before the system restart runs.
		book_author_name.setText("");
		wifinetwork=ActivityUtils.isWifiActive(mContext);
		loadBookShelfData(0);
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		refreshResetFlag=false;
		super.onPause();
	}
	@Override
	protected void onStop() {
		// Both flags are reset so that a refresh or update cycle does not carry over to the next
		// visit.
		isUpdateFlag=false;
		refreshResetFlag=false;
		clearOperatingAnim();
		super.onStop();
	}
	private void clearOperatingAnim(){
		// Only an animation that has started is cleared.
		if(check_refresh_img!=null&&operatingAnim.hasStarted()){
			check_refresh_img.clearAnimation();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearOperatingAnim();
		clearData();
		// Leaving the screen stops every download that DownloadManager holds.
		downloadManager.stopAllDownloadTask();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 equals RESULT_CANCELED, so coming back from the reader with that
		// result, as with the back key, reloads the shelf.
		if(requestCode==READ_BOOK_TAL_RESULT&&resultCode==0){
			resetData(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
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
		// Static so other classes can post to this screen; it is replaced each time initView runs.
		// Message codes: 0 category, 1 keywords, 2 rank, 3 download progress, 4 download failure,
		// 6 delete finished, 7 chapter update result, 8 download icon, 9 file size.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0://分类数据
					             
					if(categoryListBean!=null){
						bookcity_category_linear.setVisibility(View.VISIBLE);
						buildCateData(categoryListBean);							
					}else{					
						bookcity_category_linear.setVisibility(View.GONE);
						network_promt_linearlayout.setVisibility(View.VISIBLE);
					}		            						
					break;
				case 1:
					search_keys_linear.setVisibility(View.VISIBLE);               
					kwadapter.notifyDataSetChanged();//获取到keywords数据源，刷新适配器
					break;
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
				case 3://数据更新				
					// If the database now holds more books than the shelf shows, the shelf is
					// rebuilt before any progress is applied.
					int booksize=bookDao.fetchBookCount();
		            if(bookList!=null&&(booksize>bookList.size())){
		            	resetData(1);					
					}				
					// With no network, pending downloads are paused, the cached download state is
					// cleared and the progress in msg.obj is dropped.
					if(!ActivityUtils.isNetWorkAvailable(mContext)){//无网络
						if(downloadManager.getTaskSize()>0){
							DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
							downloadManager.pouseDownloadTask();
						}
						SharedprefUtil.save(mContext, "cache_book_shelf_download_state",null);
						resetData(0);
						break;
					}
					// Off Wi-Fi, downloads pause and the user is asked first, unless networkFlag
					// is false or the stored mobile-data flag is non-zero.
					int tg_network_flag=SharedprefUtil.get(mContext, "chche_3g_network_flag",0);
					if(!ActivityUtils.isWifiActive(mContext)&&networkFlag&&tg_network_flag==0){
						downloadManager.pouseDownloadTask();
						SharedprefUtil.save(mContext, "cache_book_shelf_download_state",null);
						showPromptGameAlert(mContext,1,0,getString(R.string.system_network_prompt), 
								getString(R.string.system_content_nowifi_download), getString(R.string.pouse_download),
								getString(R.string.network_more), null,0);
						break;
					}	
					DownloadFile downloadFile =(DownloadFile) msg.obj;
					if(downloadFile != null){
						int dex=0;
						for (int i = 0; i < bookList.size(); i++) {
							if(downloadFile.bookid.equals(bookList.get(i).getEntry().getBook_id())){
								dex=bookList.get(i).getId();
								break;
							}
						}
						// bookList is keyed by each entry's own id, not by position, so the
						// matching id found above is used as the key.
						BookEntryTemp entry = bookList.get(dex);
						if(entry!=null){
							entry.downloadSize = downloadFile.downloadSize;
							entry.size = downloadFile.totalSize;
							entry.downloadState = downloadFile.downloadState;
							shelfAdapter.updateView(downloadFile.downloadID,downloadFile.bookid);
									
						}				
					}					
					break;				
				case 4://数据更新失败
					if(ActivityUtils.isNetWorkAvailable(mContext)){
						DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.allready_download_faild));
						String bookid=(String) msg.getData().get("bookid");
						//保存更新数据
						ContentValues values=new ContentValues();
						// The status is stored as a string.
						values.put("download_status", 3+"");
						bookDao.updateBookInfoDownloadState(bookid,values);
					}else{
						DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));						
					}
					break;					
				case 6://删除数据
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.dismiss();
						progressDialog=null;
					}
					// Clearing the flag before reloading lets the shelf leave delete mode; the
					// delete controls are then swapped back for the download controls.
					isDeleteFlag=false;
					loadBookShelfData(1);
					check_down_del_linear.setVisibility(View.VISIBLE);
					delete_cancel_linear.setVisibility(View.GONE);
					break;
				case 7://下载去书架章节信息
			        // The chapter result is applied only while viewFlag is 0; in every case the
			        // cached download state is cleared and the download button becomes clickable
			        // again.
			        if(viewFlag==0){
			        	boolean firstFlag=(Boolean) msg.getData().get("firstFlag");
			        	boolean download=(Boolean) msg.getData().get("download");
			        	// A pending reset set through flags is done once and then cleared, before
			        	// any download starts.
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
			        SharedprefUtil.save(mContext, "cache_book_shelf_download_state",null);
		            download_more_linear.setClickable(true);
					break;
				case 8://显示进度
					if(downloading_img!=null){
						boolean bShowAmin=msg.getData().getBoolean("bShowAmin");
						if(bShowAmin){
							downloading_img.setImageResource(R.drawable.bookshelf_downloading);
							// Clearing first makes the animation restart from the beginning when
							// it is already running.
							downloading_img.clearAnimation();
							downloading_img.startAnimation(operatingAnim_downloading);
						}else {
							// The idle icon is restored only if the downloading animation was
							// started.
							if(operatingAnim_downloading.hasStarted()){
								downloading_img.clearAnimation();
								downloading_img.setImageResource(R.drawable.bookshelf_bottom_icon_down);
							}
						}
					}
					break;
				case 9://正在下载
					int realsize=task.fileSize;
					// Sizes under 1 MiB are shown in K, larger ones in M, in whole units: 524,288
					// bytes shows 512.0K and 1,572,864 bytes shows 1.0M. A size of 0 leaves the
					// text as it is.
					if(realsize>0&&realsize<1024*1024){
						double size=realsize/1024;
						downfilesize.setText(getResources().getString(R.string.file_download_size)+size+"K");
					}
					if(realsize>=1024*1024){
						double size=task.fileSize/1024/1024;
						downfilesize.setText(getResources().getString(R.string.file_download_size)+size+"M");
					}		
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		//检测网络状态
		wifinetwork=ActivityUtils.isWifiActive(mContext);
	}
	
	private void initListener() {
		book_shelf_linear.setOnClickListener(this);
		book_city_linear.setOnClickListener(this);
		book_setting_linear.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		String murdex=SharedprefUtil.get(mContext, "promt_bookshelf_click_tips", null);
		// Once the click-tips record contains "0_1" or "1_0", no tips are shown again.
		if(murdex!=null&&(murdex.contains("0_1")||murdex.contains("1_0"))){
			return;
		}
		String tip=SharedprefUtil.get(mContext, "promt_bookshelf_tips", null);
		// A tip is shown only when the window has focus and the stored tip value, "0" or "1",
		// matches the current viewFlag.
		if(hasFocus&&tip!=null&&tip.equals("1")&&viewFlag==1){
			showTips(Integer.parseInt(tip));
		}
		if(hasFocus&&tip!=null&&tip.equals("0")&&viewFlag==0){
			showTips(Integer.parseInt(tip));
		}
	}
}
