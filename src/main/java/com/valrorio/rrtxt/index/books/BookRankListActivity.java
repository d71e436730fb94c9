/*
 * Shows a paged list of ranked books for one category, with a left-hand menu of sub-categories
 * that switches the list. onCreate reads the intent extras. When the rankCate extra equals a fixed
 * literal, it loads books at once, using the menu and sub-category id passed in the intent.
 * Otherwise requestSubCategoryData first fetches the sub-categories, builds the menu entries,
 * selects the first one and then calls loadData. Each book request passes through
 * requestBooksData, guarded by the shared executed flag. Its results go as Messages to
 * mSearchUIHandler, which fills the shared bookList that BookRankListAdapter reads; PullDownView
 * drives refresh and load-more through onRefresh and onMore.
 */
package com.valrorio.rrtxt.index.books;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.PullDownView;
import com.valrorio.rrtxt.entrybeans.BookListBean;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.RankChildCateEntry;
import com.valrorio.rrtxt.entrybeans.SubCateListBean;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.imagecache.ImageLoader;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @see 分类书籍推荐列表展示
 *
 */
public class BookRankListActivity extends Activity implements View.OnClickListener, PullDownView.OnPullDownListener{
	
	
	/**
	 * Message codes for mSearchUIHandler: this one replaces the list on a first load.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	
	/**
	 * Pull-to-refresh result: replaces the list and then calls notifyDidRefresh.
	 */
	private static final int WHAT_DID_REFRESH = 1;
	
	/**
	 * Load-more result: appends to the list and then calls notifyDidMore.
	 */
	private static final int WHAT_DID_MORE = 2;
	
	private Context mContext;
	
	private PullDownView mPullDownView;
	
	private ListView listView; //书籍信息列表数据展示
	
	private ListView leftmenu_listview; //左侧排行分类列表
	
	private LinearLayout back_linear;
	
	private LinearLayout loading_reset_linear;//加载重置
	
	private LinearLayout network_promt_linearlayout; //网络提示
	
	private LinearLayout progress_gobol_linear; //加载中提示
	
	private LinearLayout nodata_promt_linear; //加载无数据提示
	
	private TextView back_text;
	
	private TextView title;
	
	private BookRankListAdapter adapter;
	
	private BookLeftMenuAdapter menuAdapter;
	
	private String flag;
	
	/**
	 * Guard against overlapping book requests: requestBooksData returns at once while it is true,
	 * sets it before starting a task, and the callbacks clear it. loadData, onRefresh and onMore
	 * set it to false themselves so that their request goes ahead.
	 */
	private boolean executed = false;// 运行状态检测
	
	private ResultBean resultBean;
	
	private SubCateListBean subCateListBean = null;
	
	private BookListBean bookListBean = null;
	
	/**
	 * Shared by both the adapter and the handler; it stays null until the first "ok" book response
	 * creates it, so getCount returns 0 before then.
	 */
	private List<BookListEntry> bookList = null;
	
	private String category_id; //书籍分类ID
	
	private String sub_category_id; //左侧分类ID
	
	/**
	 * One-based page number sent as "page". loadData and onRefresh reset it to 1, and each "ok"
	 * response with books advances it, so after the first load sends 1, onMore sends 2.
	 */
	private int currentPage = 1;// 当前的页数
	
	/**
	 * Read once in initView and never updated, so a later change of network does not affect image
	 * loading or the toast.
	 */
	private boolean wifinetwork = false;// 是否是wifi网络访问
	
	/**
	 * Limits the no-image toast to one showing per activity instance.
	 */
	private boolean workFlag = true;
	
	private Toast toast;
	
	/**
	 * Most recent task; each success runnable copies it into its own final field, so reassigning
	 * mTask for a later request does not change which result an earlier callback reads.
	 */
	private BaseGetHttpTask mTask;
	
	private String leftMenus; //左侧分类
	
	/**
	 * Menu entries of the form "name&id", split from a comma-separated string; both the left
	 * adapter and its click handler index into this array.
	 */
	private String[] leftmenu;
	
	/**
	 * Name of the selected menu entry; while it is null the left adapter highlights row 0.
	 */
	private String rtitle; //左侧排行分类标题
	
	private String ranktitle; //排行标题
	
	private String rankCate; //排行类别
	
	private LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rank_books_list);
        mContext = this;
        toast = new Toast(mContext);
        
        // initView must run first, because it finds the views and reads the category, sub-category
        // and rankCate extras that the calls below use.
        initView();
        initListener();
        initBookRankList();
        // In the first branch the menu comes from the "leftmenus" extra and sub_category_id from
        // the intent; in the other branch both come from the server response.
        if(rankCate != null && "baidu".equals(rankCate)){
        	loadData();
        }else{
        	requestSubCategoryData();
        }
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// A new adapter on each resume makes the menu redraw from the current leftmenu and rtitle.
		menuAdapter = new BookLeftMenuAdapter(mContext);
		leftmenu_listview.setAdapter(menuAdapter);
		MobclickAgent.onResume(mContext);
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	
	private void initView(){
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		back_linear = (LinearLayout)findViewById(R.id.back_linear);
		back_text = (TextView)findViewById(R.id.back_text);
		title = (TextView)findViewById(R.id.title);
		
		nodata_promt_linear = (LinearLayout) findViewById(R.id.nodata_promt_linear);
		progress_gobol_linear = (LinearLayout) findViewById(R.id.progress_gobol_linear);
		network_promt_linearlayout = (LinearLayout) findViewById(R.id.network_promt_linearlayout);
		loading_reset_linear = (LinearLayout)findViewById(R.id.loading_reset_linear);
		
		// Each of these extras is null when the intent lacks it, and a null category_id or
		// sub_category_id is still put into the request parameters.
		category_id = getIntent().getStringExtra("category_id");
		sub_category_id = getIntent().getStringExtra("sub_category_id");
		rtitle = getIntent().getStringExtra("rtitle");
		ranktitle = getIntent().getStringExtra("ranktitle");
		rankCate = getIntent().getStringExtra("rankCate");
		
		back_text.setText(getString(R.string.bookcity_text));
		title.setText(ranktitle);
		
		wifinetwork = ActivityUtils.isWifiActive(mContext);
	}
	
	private void initListener(){
		back_linear.setOnClickListener(this);
		loading_reset_linear.setOnClickListener(this);
	}
	
	private void initBookRankList(){
		
		leftMenus = getIntent().getStringExtra("leftmenus"); //左侧分类菜单列表
		// Without the extra, leftmenu stays null and the menu is empty until the sub-category
		// response fills it.
		if(leftMenus != null)leftmenu = leftMenus.split(",");
		
		leftmenu_listview = (ListView)findViewById(R.id.listView_leftmenu);
		
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		listView = mPullDownView.getListView();
		//设置是否可以滚动时显示滚动条
		if(android.os.Build.VERSION.SDK_INT < 19) {
			listView.setFastScrollEnabled(true);
		}
		// A transparent selector removes the highlight on pressed rows.
		listView.setSelector(new ColorDrawable(0));
		adapter = new BookRankListAdapter(mContext);
        listView.setAdapter(adapter);
        mPullDownView.enableAutoFetchMore(true, 1);
		
        //左侧菜单分类点击事件
		leftmenu_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
            	// Splitting an entry such as "Hot&12" gives rtitle "Hot" and sub_category_id "12".
            	// rtitle is set before notifyDataSetChanged so that the highlight moves to the
            	// tapped row.
            	String[] menu = leftmenu[position].split("&");
            	rtitle = menu[0];
            	menuAdapter.notifyDataSetChanged();
            	sub_category_id = menu[1];
            	// The old books are cleared first; loadData then resets the page to 1 and requests
            	// the new sub-category.
            	clearBookList();
            	loadData();
            }
        });
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
            	// The tapped position is used directly as an index into bookList, which the
            	// adapter also reads.
            	OtherUtils.jumpToBookDetail(mContext, bookList.get(position), "");
            }
        });
		
	}
	
	private void loadData(){
		// When offline, the network prompt is shown and the adapter is detached; tapping
		// loading_reset_linear calls loadData again.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			// 网络问题的改变UI
			executed = false;
			mPullDownView.hiddenHeaderView();
			nodata_promt_linear.setVisibility(View.GONE);
			progress_gobol_linear.setVisibility(View.GONE);
			network_promt_linearlayout.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
			adapter.notifyDataSetChanged();
            }else{
    			// 网络正常
    			progress_gobol_linear.setVisibility(View.VISIBLE);
    			network_promt_linearlayout.setVisibility(View.GONE);
    			nodata_promt_linear.setVisibility(View.GONE);
    			// Reattaches the adapter in case an earlier offline call detached it.
    			listView.setAdapter(adapter);
    			mPullDownView.hiddenHeaderView();
    			mPullDownView.removeFooterView1();
    			// Clears the guard and restarts at page 1, so a first-load request always starts
    			// here, without a progress dialog.
    			executed = false;
    			currentPage = 1;
    			clearBookList();
    			adapter.notifyDataSetChanged();
    			System.gc();
    			requestBooksData(false, false, false);
    		}
	}
	
	/**
	 * 列表刷新
	 * */
	@Override
	public void onRefresh() {
		// When offline, the list is emptied and PullDownView is told the refresh finished with a
		// count of 0.
		if (!ActivityUtils.isNetWorkAvailable(mContext)) {
			executed = false;
			mPullDownView.removeFooterView1();
			clearBookList();
			adapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh(0);
		} else {
			mPullDownView.showHeaderView();
			currentPage = 1;
			executed = false;
			// Requests page 1 with refresh set, so the handler replaces the list rather than
			// appending to it.
			requestBooksData(false, true, false);
		}
	}

	/**
	 * 列表加载更多
	 * */
	@Override
	public void onMore() {
		executed = false;
		// Requests currentPage, which the last "ok" response has already advanced to the next
		// page.
		requestBooksData(true, false,false);
	}
	
	/**
	 * 清理书籍列表数据
	 * */
	private void clearBookList(){
		// Does nothing when the list is null or empty; otherwise it empties the same instance,
		// which the adapter and handler keep using.
		if (bookList != null && bookList.size() > 0) {
			bookList.clear();
		}
	}

	@Override
	public void onClick(View v) {
		// The reset view reruns loadData, and the back view closes the activity.
		switch(v.getId()){
		case R.id.loading_reset_linear:
			loadData();
			break;
		case R.id.back_linear:
			finish();
			break;
		}
	}
	
	private void requestSubCategoryData(){
		
		// The endpoint path is appended to a host string read from preferences; the other branch
		// uses a fixed fallback URL.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if(urlTemp!=""){
    		url="https://"+urlTemp+"/mobile/data/getRankSubCategory";
		}else{
			 url = "https://pc.bookserver.example:9090//mobile/data/getRankSubCategory";
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("category_id", category_id);
		
		Class<?> cObj = null; 
		Class<?> iObj = null; 
		Class<?> dObj = null; 
		Class<?> rObj = null;
		// The bean classes are looked up by name and given to IccpParam, together with the
		// parameters, for the task; iObj stays null in this request.
		try {
			cObj=Class.forName("com.valrorio.rrtxt.entrybeans.SubCateListBean");
			dObj=Class.forName("com.valrorio.rrtxt.entrybeans.RankChildCateEntry");
			rObj=Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params,cObj,null,dObj,iObj,null,rObj,false);
		mTask = new BaseGetHttpTask(this, url, iccpParam){

			@Override
			public void onPreStart() {
				
			}
			
			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding_temp);
			}
			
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
		};
		
		//任务执行完成后的回调
		Runnable success = new Runnable() {			
			private final BaseGetHttpTask task = mTask;
			public void run() {
				// A non-empty task flag means mResult is read as a ResultBean. Otherwise it is
				// kept only if it is a SubCateListBean, and resultBean is nulled in that branch.
				flag = task.flag;
				if (!"".equals(flag) && flag != null) {
					resultBean = (ResultBean)task.mResult;
				}else {
					try {
						Object obj = task.mResult;
						if(obj instanceof SubCateListBean ){
							subCateListBean = (SubCateListBean) obj;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("error", "class cast exception");
					}
					resultBean = null;
				}
				
				//数据返回异常，或者是服务器异常错误
				if((resultBean != null && resultBean.getMsg().equals(getString(R.string.promit_text_havenoreadcord))) ||
						resultBean != null && resultBean.getResult()!= null && resultBean.getResult().equals("error")){
					
				}else if((subCateListBean != null && subCateListBean.getResult() == null ||
						  subCateListBean != null &&  ("".equals(subCateListBean.getResult())) || 
						  subCateListBean != null &&  subCateListBean.getResult().equals("error"))){
					
				}else if (subCateListBean != null) {
					
					// For entries A/3 and B/7 the loop builds "A&3,B&7,". Removing the last comma
					// and splitting then gives ["A&3","B&7"]; the first id, 3, is selected and
					// loaded.
					if(subCateListBean.getResult()!= null && !"".equals(subCateListBean.getResult()) && subCateListBean.getResult().equals("ok")) {
							int size=0;
							if(subCateListBean.getRank_sub_category() != null && subCateListBean.getRank_sub_category().size() > 0){
								size = subCateListBean.getRank_sub_category().size();
							    StringBuffer sb=new StringBuffer();
							    for(int i=0;i<size;i++){
							    	RankChildCateEntry entry = subCateListBean.getRank_sub_category().get(i);
							    	sb.append(entry.getSub_category_name()+"&"+entry.getSub_id()+",");
							    }  
							    // 删除一个“,”
							   leftmenu = sb.deleteCharAt(sb.length()-1).toString().split(",");
							    menuAdapter.notifyDataSetChanged();
                            	sub_category_id = String.valueOf(subCateListBean.getRank_sub_category().get(0).getSub_id());
                            	loadData();
							}else{
								// An "ok" response with no sub-categories hides the list and shows
								// the no-data prompt.
								mPullDownView.setVisibility(View.GONE);
								progress_gobol_linear.setVisibility(View.GONE);
								nodata_promt_linear.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
		
		Runnable error = new Runnable() {
			@Override
			public void run() {
				if(bookListBean!=null){
					bookList.size();
				}
				
			}
		};
		
		mTask.execute(success,error);
	}

	/**
	 * 排行书籍列表网络访问
	 * @param more 是否加载更多
	 * @param refresh 是否刷新
	 * 
	 * */
	private void requestBooksData(final boolean more,final boolean refresh,boolean progflag) {
		// Returns without a request while another book request is marked as running.
		if(executed)return;
		
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if(urlTemp!=""){
    		url="https://"+urlTemp+"/mobile/data/getRankBooks";
		}else{
			 url = "https://pc.bookserver.example:9090//mobile/data/getRankBooks";
		}
		executed = true;
		
		Map<String, Object> params = new HashMap<String, Object>();
		// The page is sent as a decimal string, together with both category ids.
		params.put("page", currentPage+"");
		params.put("category_id", category_id);
		params.put("sub_category_id", sub_category_id);
		
		Class<?> cObj = null; 
		Class<?> iObj = null; 
		Class<?> dObj = null; 
		Class<?> rObj = null;
		try {
			cObj=Class.forName("com.valrorio.rrtxt.entrybeans.BookListBean");
			dObj=Class.forName("com.valrorio.rrtxt.entrybeans.BookListEntry");
			iObj=Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
			rObj=Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params,cObj,null,dObj,iObj,null,rObj,false);
		mTask = new BaseGetHttpTask(this, url, iccpParam){

			@Override
			public void onPreStart() {
				
			}
			
			@Override
			protected String getWaitMessage() {
				return getString(R.string.lodding_temp);
			}
			
			@Override
			protected boolean isShowProgressDialog() {
				// Every caller in this class passes false, so no progress dialog is shown.
				return progflag;
			}

			@Override
			public void onStateFinish(String flag, String result) {
			}

			@Override
			public void onStateError(String result) {
			}
		};
		
		//任务执行完成后的回调
		Runnable success = new Runnable() {			
			private final BaseGetHttpTask task = mTask;
			public void run() {
				// Same dispatch as in requestSubCategoryData: a non-empty flag means an error
				// ResultBean, otherwise a BookListBean is expected.
				flag = task.flag;
				if (!"".equals(flag) && flag != null) {
					resultBean = (ResultBean)task.mResult;
				}else {
					try {
						Object obj = task.mResult;
						if(obj instanceof BookListBean ){
							bookListBean = (BookListBean) obj;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("error", "class cast exception");
					}
					resultBean = null;
				}

				//数据返回异常，或者是服务器异常错误
				if(resultBean != null && resultBean.getMsg().equals(getString(R.string.promit_text_havenoreadcord))){
					executed = false;
					mPullDownView.setVisibility(View.GONE);
					nodata_promt_linear.setVisibility(View.VISIBLE);
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.GONE);
					mPullDownView.hiddenHeaderView();
				}else if(resultBean != null && resultBean.getResult()!= null && resultBean.getResult().equals("error")){
					mPullDownView.setVisibility(View.GONE);
					 mPullDownView.hiddenHeaderView();
					 nodata_promt_linear.setVisibility(View.VISIBLE);
 	        		 progress_gobol_linear.setVisibility(View.GONE);
					 network_promt_linearlayout.setVisibility(View.GONE);
				}else if (bookListBean != null) {
					if(bookListBean.getResult()!= null && !"".equals(bookListBean.getResult()) && bookListBean.getResult().equals("error")) {
						nodata_promt_linear.setVisibility(View.VISIBLE);
        				progress_gobol_linear.setVisibility(View.GONE);
						network_promt_linearlayout.setVisibility(View.GONE);
						mPullDownView.hiddenHeaderView();
						mPullDownView.setVisibility(View.GONE);
					}
					// An "ok" result creates bookList if needed, then either hides the list when
					// the books field is null or advances the page and sends the books to the
					// handler.
					if(bookListBean.getResult()!= null && !"".equals(bookListBean.getResult()) && bookListBean.getResult().equals("ok")) {
						if(bookList == null){
		                    bookList = new ArrayList<BookListEntry>();
						}
						if(bookListBean.getBooks()==null){
							progress_gobol_linear.setVisibility(View.GONE);
							mPullDownView.hiddenHeaderView();
							mPullDownView.setVisibility(View.GONE);
						}else{
							currentPage++;
							if(refresh){
								Message msg = mSearchUIHandler.obtainMessage(WHAT_DID_REFRESH);
								msg.obj = bookListBean.getBooks();
								// The total count arrives as a string and travels in arg1 to
								// PullDownView; a non-numeric count makes Integer.parseInt throw
								// NumberFormatException.
								msg.arg1 = Integer.parseInt(bookListBean.getCount());
								msg.sendToTarget();
							}else{
								// Neither refresh nor more means a first load, which replaces the
								// whole list.
								if(!more){ //非加载更多时为首次加载
									Message msg = mSearchUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
									msg.obj = bookListBean.getBooks();
									msg.arg1 = Integer.parseInt(bookListBean.getCount());
									msg.sendToTarget();
								}else{
									Message msg = mSearchUIHandler.obtainMessage(WHAT_DID_MORE);
									msg.obj = bookListBean.getBooks();
									msg.arg1 = Integer.parseInt(bookListBean.getCount());
									msg.sendToTarget();
								}
							}
						}
					}
					executed = false;
				}
			}
		};
		
		Runnable error = new Runnable() {
			@Override
			public void run() {
				// If the last parsed bean had no books, the no-data prompt is shown; otherwise the
				// network prompt is shown. The guard is cleared in both cases.
				progress_gobol_linear.setVisibility(View.GONE);
				if(bookListBean!=null && (bookListBean.getBooks() == null || bookListBean.getBooks().size() <= 0)){
					mPullDownView.hiddenHeaderView();
					mPullDownView.removeFooterView1();
					adapter.notifyDataSetChanged();
					nodata_promt_linear.setVisibility(View.VISIBLE);
				}else{
					mPullDownView.hiddenHeaderView();
					mPullDownView.removeFooterView1();
					nodata_promt_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
				}
				executed = false;
			}
		};
		
		mTask.execute(success,error);
	}
	
	/**
	 * Applies book pages to bookList and tells PullDownView the result; the what code selects
	 * replace or append.
	 */
	Handler mSearchUIHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA: //加载
				if(msg.obj != null){
					List<BookListEntry> temps = (List<BookListEntry>) msg.obj;
					// The list is replaced only when the page is non-empty, so an empty first page
					// keeps any earlier items.
					if(temps != null && temps.size() > 0){
						if (bookList != null && bookList.size() > 0) {
							bookList.clear();
							bookList.addAll(temps);
						}else if(bookList != null && bookList.size() <= 0){
							bookList.addAll(temps);
						}
					}
					mPullDownView.setVisibility(View.VISIBLE);
					progress_gobol_linear.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
				// arg1 carries the server's total count for PullDownView.
				mPullDownView.notifyDidLoad(msg.arg1);
				//加载完毕时，非wifi网络且关闭图片下载时提醒用户一次
				int allow_3g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
				String showFlag = SharedprefUtil.get(mContext, "cache_book_shelf_download_state", null);
				if(wifinetwork == false && allow_3g_flag == 0 && workFlag && showFlag == null){
					toast = DialogUtils.showCustomToastNoImg1(mContext, toast, BookRankListActivity.this, R.id.toast_show_text, getString(R.string.three_network_open_no_image_mode), false);
					workFlag = false;
					SharedprefUtil.save(mContext, "cache_book_shelf_download_state", "show");
				}
				break;
			case WHAT_DID_REFRESH:
				if(msg.obj != null){
					List<BookListEntry> temps = (List<BookListEntry>) msg.obj;
					if(temps != null && temps.size() > 0){
						if (bookList != null && bookList.size() > 0) {
							bookList.clear();
							bookList.addAll(temps);
						}else if(bookList != null && bookList.size() <= 0){
							bookList.addAll(temps);
						}
					}
				}
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh(msg.arg1);
				break;
			case WHAT_DID_MORE:
				if(msg.obj != null){
					// Appends the new page after the existing items.
					bookList.addAll((List<BookListEntry>) msg.obj);
					adapter.notifyDataSetChanged();
				}
				mPullDownView.notifyDidMore(msg.arg1);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reads the outer bookList directly, so its rows change only after notifyDataSetChanged is
	 * called.
	 */
	class BookRankListAdapter extends BaseAdapter{
		
		private ImageLoader mImageLoader;
		
		public BookRankListAdapter(Context context){
			mImageLoader = new ImageLoader(context);
		}

		public ImageLoader getImageLoader(){
			return mImageLoader;
		}
		
		@Override
		public int getCount() {
			return bookList != null?bookList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return bookList !=null?bookList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the holder stored in the view's tag instead of calling
			// findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.rank_books_item, null);
				holder.book_image = (ImageView) convertView.findViewById(R.id.book_image);
				holder.book_title_frame = (TextView)convertView.findViewById(R.id.book_title_frame);
				holder.book_title = (TextView) convertView.findViewById(R.id.book_title);
				holder.book_status_img = (ImageView) convertView.findViewById(R.id.book_status_img);
				holder.author = (TextView)convertView.findViewById(R.id.author);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			BookListEntry bookEntry = bookList.get(position);
			// The "&nbsp;" entity in titles is shown as a plain space.
			String title = bookEntry.getTitle() != null ? bookEntry.getTitle().replaceAll("&nbsp;", " ") : "";
			if(title != null && !"".equals(title)){
				holder.book_title.setText(title);
			}
			// A status string of "2" shows the end icon; any other value hides it, which also
			// resets recycled rows.
			if(bookEntry.getStatus() != null && bookEntry.getStatus().equals("2")){
				holder.book_status_img.setVisibility(View.VISIBLE);
				holder.book_status_img.setImageResource(R.drawable.public_end_icon);
			}else{
				holder.book_status_img.setVisibility(View.GONE);
			}
			if(bookEntry.getAuthor() != null && !"".equals(bookEntry.getAuthor())){
				holder.author.setText(getString(R.string.author_book_text)+bookEntry.getAuthor());
			}else{
				holder.author.setText("");
			}
			
			// The placeholder is set first so that a recycled row does not keep the previous
			// book's cover.
			holder.book_image.setImageResource(R.drawable.public_moren);
			// The title is also drawn in the frame view, which stays visible over the placeholder.
			holder.book_title_frame.setText(title+"");
			holder.book_title_frame.setVisibility(View.VISIBLE);
			int allow_3g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
			// Covers load only on Wi-Fi, as sampled when the activity was created, or when the
			// image preference is 1, which is its default.
			if(wifinetwork || allow_3g_flag == 1){
				String imageUrlTemp = bookEntry.getCoverimg();
				if(imageUrlTemp != null && imageUrlTemp.length() > 0){
					mImageLoader.DisplayImage(imageUrlTemp,holder.book_image,holder.book_title_frame,false);
				}
			}
			return convertView;
		}
		
	   class ViewHolder{
		    //书籍 封面
			public ImageView book_image;
			//书籍名称：（使用TExtview，是因为加载图片失败时）
			public TextView book_title_frame;
			//书籍名字
			public TextView book_title;
			//作者
			public TextView author;
			//完结标识图标
			public ImageView book_status_img;
		}
	}
	
	/**
	 * Rows are built from leftmenu; the row whose name matches rtitle is highlighted.
	 */
	class BookLeftMenuAdapter extends BaseAdapter{
		
		/**
		 * The context argument is ignored; the adapter uses the outer mInflater and resources.
		 */
		public BookLeftMenuAdapter(Context context){}

		@Override
		public int getCount() {
			return (leftmenu!=null && leftmenu.length >0)?leftmenu.length:0;
		}

		@Override
		public Object getItem(int position) {
			return (leftmenu!=null && leftmenu.length >0)?leftmenu[position]:null;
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
				convertView = mInflater.inflate(R.layout.left_menu_item, null);
				holder.menu_name = (TextView)convertView.findViewById(R.id.menu_name);
				holder.array_right_img = (ImageView) convertView.findViewById(R.id.array_right_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The label is the part before "&", so "B&7" is shown as "B".
			String name = leftmenu[position].split("&")[0];
			holder.menu_name.setText(name);
			// While rtitle is null, only row 0 is highlighted. Both branches set all three
			// attributes, so a recycled row loses any old highlight.
			if( rtitle == null && position ==0){
				holder.menu_name.setTextColor(getResources().getColor(R.color.white));
				holder.menu_name.setBackgroundResource(R.drawable.left_menu_green_bg);
				holder.array_right_img.setVisibility(View.VISIBLE);
		
			}else{
				holder.menu_name.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				holder.menu_name.setBackgroundColor(getResources().getColor(R.color.rank_list_left_color));
				holder.array_right_img.setVisibility(View.GONE);
		
			}
			// Once rtitle is set, this block overrides the one above; with rtitle "B" and
			// ["A&3","B&7"], only row 1 is highlighted.
			if(rtitle != null && rtitle.equals(name)){
				holder.menu_name.setTextColor(getResources().getColor(R.color.white));
				holder.menu_name.setBackgroundResource(R.drawable.left_menu_green_bg);
				holder.array_right_img.setVisibility(View.VISIBLE);
			}else if(rtitle != null && !rtitle.equals(name)){
				holder.menu_name.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				holder.menu_name.setBackgroundColor(getResources().getColor(R.color.rank_list_left_color));
				holder.array_right_img.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder{
			public TextView menu_name;
			public ImageView array_right_img;
		}
	}
}
