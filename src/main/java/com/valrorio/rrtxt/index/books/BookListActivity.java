/*
 * Shows a paged list of books fetched from a web endpoint, either search results for a keyword or
 * one category's books filtered by a status tab, chosen by the "from" intent extra. onCreate reads
 * the extras, wires the views and calls loadData, which resets paging and calls requestBooksData.
 * That method builds the query and runs a BaseGetHttpTask with two callbacks: the first checks the
 * parsed result and posts a message to mSearchUIHandler, the second settles the empty and
 * no-network prompts. The handler replaces or appends to the shared bookList, which the inner
 * adapter renders. The executed flag and currentPage are shared by every load, refresh and
 * load-more path.
 */
package com.valrorio.rrtxt.index.books;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.PullDownView;
import com.valrorio.rrtxt.custom.PullDownView.OnPullDownListener;
import com.valrorio.rrtxt.entrybeans.BookListBean;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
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

public class BookListActivity extends Activity implements OnClickListener,
		OnPullDownListener {

	/**
	 * Each DialogUtils toast call returns the toast to keep here, and onKeyDown cancels it on
	 * back.
	 */
	private Toast toast;
	private LinearLayout back_linear;
	private TextView back_text;
	private TextView title;
	private BooksSearchAdapter adapter;
	private LinearLayout end_linear;
	/**
	 * Set in initView; onTouchEvent and closeInputFromWindow do nothing while it is null.
	 */
	private InputMethodManager imm = null;
	private ImageView search_book_img;
	private ImageView delete_edit_img;
	private EditText book_author_name;
	private LinearLayout search_linear;
	private LinearLayout nodata_promt_linear;
	private LinearLayout loading_reset_linear;
	private LinearLayout network_promt_linearlayout;
	private LinearLayout progress_gobol_linear;
	private LinearLayout list_cate_linear;
	private LinearLayout popularity_linear;
	private TextView popularity;
	private LinearLayout serial_linear;
	private TextView serial;
	private TextView end;
	private TextView cate_popularity_line;
	private TextView cate_serial_line;
	private TextView cate_end_line;
	
	/**
	 * Sent as the "category" parameter, and only outside search mode.
	 */
	private String cateid;
	private String catetitle;
	/**
	 * Starts as the intent extra and is replaced by the search box text in searchBooks; the
	 * adapter highlights it in search mode.
	 */
	private String keyword;
	/**
	 * The popularity tab sets "0", serial "1" and end "2"; only category requests send it.
	 */
	private String book_status = "0";
	/**
	 * The value "search" selects search mode. Every check calls from.equals, so the intent must
	 * carry this extra or the first check throws.
	 */
	private String from;
	
	private Context mContext;
	/**
	 * While true, requestBooksData does nothing. Each caller shown resets it to false just before
	 * calling, and the task callbacks reset it when a result is handled.
	 */
	private boolean executed = false;
	private LayoutInflater mInflater;

	private BookListBean bookListBean = null;
	/**
	 * Shared with the adapter. It stays null until the first "ok" result, so getCount returns 0
	 * before that.
	 */
	private List<BookListEntry> bookList = null;
	/**
	 * One-based page number sent with each request. Fresh loads and refreshes reset it to 1, and
	 * each page that returns a books list adds one.
	 */
	private int currentPage = 1;
	/**
	 * Read once in initView, so a network change later in the activity's life is not seen.
	 */
	private boolean wifinetwork = false;
	private BaseGetHttpTask mTask;
	/**
	 * Set from the finished task; a non-empty value means the result is a ResultBean, not a book
	 * list.
	 */
	private String searchflag;
	private ResultBean resultBean;
	/**
	 * Lets the low-data toast show at most once per activity instance.
	 */
	private boolean workFlag = true;
	
	/**
	 * Message codes for mSearchUIHandler: a first load replaces the list, a refresh replaces it
	 * and ends the pull-down, more appends.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private PullDownView mPullDownView;
	private ListView listView;

	
	/**
	 * The order matters: initView reads the extras that showTitleAndSearch uses, initVariable sets
	 * the inflater the adapter needs, and initBookCitySearch creates the list, adapter and pull
	 * view before loadData touches them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_cate_books_list);
		mContext = this;
		toast = new Toast(mContext);
		initView();
		initListener();
		showTitleAndSearch();
		initVariable();
		initBookCitySearch();
		loadData();
	}

	@Override
	protected void onResume() {
		// Starts the analytics session for this screen; onPause ends it.
		super.onResume();
		MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	
	/**
	 *  初始化控件
	 */
	private void initView(){
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		back_linear = (LinearLayout) findViewById(R.id.back_linear);
		back_text = (TextView) findViewById(R.id.back_text);
		title = (TextView) findViewById(R.id.title);
		book_author_name = (EditText) findViewById(R.id.book_author_name);
		search_book_img = (ImageView) findViewById(R.id.search_book_img);
		delete_edit_img = (ImageView) findViewById(R.id.delete_edit_img);
		search_linear = (LinearLayout) findViewById(R.id.search_linear);
		nodata_promt_linear = (LinearLayout) findViewById(R.id.nodata_promt_linear);
		network_promt_linearlayout = (LinearLayout) findViewById(R.id.network_promt_linearlayout);
		progress_gobol_linear = (LinearLayout) findViewById(R.id.progress_gobol_linear);
		list_cate_linear = (LinearLayout) findViewById(R.id.list_cate_linear);
		popularity_linear = (LinearLayout) findViewById(R.id.popularity_linear);
		serial_linear = (LinearLayout) findViewById(R.id.serial_linear);
		end_linear = (LinearLayout) findViewById(R.id.end_linear);
		popularity = (TextView) findViewById(R.id.popularity);
		serial = (TextView) findViewById(R.id.serial);
		end = (TextView) findViewById(R.id.end);
		cate_popularity_line = (TextView) findViewById(R.id.cate_popularity_line);
		cate_serial_line = (TextView) findViewById(R.id.cate_serial_line);
		cate_end_line = (TextView) findViewById(R.id.cate_end_line);
		loading_reset_linear = (LinearLayout) findViewById(R.id.loading_reset_linear);
		from = getIntent().getStringExtra("from");
		cateid = getIntent().getStringExtra("categoryid");
		catetitle = getIntent().getStringExtra("categorytitle");
		keyword = getIntent().getStringExtra("keyword");
		String backtext = getIntent().getStringExtra("backtext");
		// Only the value "bookdetail" picks the book-detail back label; a null or any other value
		// gets the book-city label.
		if(backtext != null && backtext.equals("bookdetail")){
			back_text.setText(getString(R.string.bookdetail_text));
		}else{
			back_text.setText(getString(R.string.bookcity_text));
		}
		wifinetwork = ActivityUtils.isWifiActive(mContext);
	}
	

	/**
	 *   监听各种事件
	 */
	private void initListener() {
		back_linear.setOnClickListener(this);
		search_book_img.setOnClickListener(this);
		delete_edit_img.setOnClickListener(this);
		popularity_linear.setOnClickListener(this);
		serial_linear.setOnClickListener(this);
		end_linear.setOnClickListener(this);
		loading_reset_linear.setOnClickListener(this);
		book_author_name.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter (on key down only) hides the keyboard and runs the search. Returning false
				// lets the edit text still handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE); // 隐藏软键盘
	                imm.hideSoftInputFromWindow(    
	                        getCurrentFocus().getWindowToken(),    
	                        InputMethodManager.HIDE_NOT_ALWAYS);
					searchBooks();
				}
				return false;
			}
		});
	}
	
	/**
	 *  显示Title和搜索关键字
	 */
	private void showTitleAndSearch(){
		// Search mode shows the search bar filled with the keyword. Category mode shows the tabs
		// with popularity highlighted, matching the default book_status "0".
		if (from.equals("search")) {
			this.search_linear.setVisibility(View.VISIBLE);
			this.list_cate_linear.setVisibility(View.GONE);
			this.book_author_name.setText(keyword);
			this.book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
			this.title.setText(getResources().getString(
							R.string.search_result));
		} else {
			this.search_linear.setVisibility(View.GONE);
			this.list_cate_linear.setVisibility(View.VISIBLE);
			this.title.setText(catetitle);
			popularity.setTextColor(getResources().getColor(R.color.gray_black1));
			serial.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			end.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			cate_serial_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			cate_end_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// In search mode a touch only hides the keyboard and is reported as handled by that
		// result; otherwise the default handling runs.
		if (imm != null) {
			if(from.equals("search")){
				return imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		return super.onTouchEvent(ev);
	}
	/**
	 * Same keyboard hiding as onTouchEvent, but in search mode only and with no return value; used
	 * before searching and on back.
	 */
	private void closeInputFromWindow(){
		if(imm != null){
			if(from.equals("search")){
				imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);	
			}
		}
	}
	/**
	 *  初始化一些变量
	 */
	private void initVariable() {
		mInflater =  (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 *  栏目列表搜索时xml控件和ListView初始化
	 */
	private void initBookCitySearch() {
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		listView = mPullDownView.getListView();
		
		// Fast scrolling is enabled only below API level 19.
		if(Build.VERSION.SDK_INT < 19){
			listView.setFastScrollEnabled(true);
		}
		// A transparent selector, so rows show no press highlight.
		listView.setSelector(new ColorDrawable(0));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
		adapter = new BooksSearchAdapter(mContext);
		listView.setAdapter(adapter);
		
		mPullDownView.enableAutoFetchMore(true, 1);
		listView.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked position is used directly as the index into bookList.
					OtherUtils.jumpToBookDetail(mContext, bookList.get(position), catetitle);
				}
				
			});
		book_author_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon shows only while the box has text, so clearing it in onClick
				// hides the icon again.
				if (!(s.toString() == null || s.toString().equals(""))) {
					delete_edit_img.setVisibility(View.VISIBLE);
				} else {
					delete_edit_img.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	//加载搜索/栏目书籍数据
	private void loadData(){
		// Offline: show the network prompt and detach the adapter. Online: show the progress view,
		// reattach the adapter, reset to page 1, empty the list and request the first page as a
		// plain load.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			executed = false;
			mPullDownView.hiddenHeaderView();
			nodata_promt_linear.setVisibility(View.GONE);
			network_promt_linearlayout.setVisibility(View.VISIBLE);
			progress_gobol_linear.setVisibility(View.GONE);
			listView.setAdapter(null);
			adapter.notifyDataSetChanged();
		}else{
			progress_gobol_linear.setVisibility(View.VISIBLE);
			nodata_promt_linear.setVisibility(View.GONE);
			listView.setAdapter(adapter);
			mPullDownView.hiddenHeaderView();
			mPullDownView.removeFooterView1();
			executed = false;
			currentPage = 1;
			clearBookList();
			adapter.notifyDataSetChanged();
			System.gc();
			requestBooksData(keyword, book_status, false, false, false);
		}
	}
	//加载栏目书籍数据
	private void loadData1(){
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			executed = false;
			nodata_promt_linear.setVisibility(View.GONE);
			network_promt_linearlayout.setVisibility(View.VISIBLE);
			progress_gobol_linear.setVisibility(View.GONE);
			listView.setAdapter(null);
			adapter.notifyDataSetChanged();
		}else{
			progress_gobol_linear.setVisibility(View.VISIBLE);
			nodata_promt_linear.setVisibility(View.GONE);
			listView.setAdapter(adapter);
			mPullDownView.hiddenFooterView();
			executed = false;
			currentPage = 1;
			clearBookList();
			adapter.notifyDataSetChanged();
			System.gc();
			requestBooksData(keyword, book_status, false, false, false);
		}
	}
	
	@Override
	public void onRefresh() {
		// Offline, the list is emptied and the pull view is told the refresh ended with a count of
		// 0. Online, page 1 is requested with refresh true, so the handler replaces the list
		// through WHAT_DID_REFRESH.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			executed = false;
			mPullDownView.removeFooterView1();
			network_promt_linearlayout.setVisibility(View.VISIBLE);
			clearBookList();
			adapter.notifyDataSetChanged();
			mPullDownView.notifyDidRefresh(0);
		}else{
			mPullDownView.showHeaderView();
			currentPage = 1;
			executed = false;
			requestBooksData(keyword, book_status, false, true, false);
		}
	}

	@Override
	public void onMore() {
		// currentPage was already advanced by the last successful page, so this asks for the next
		// page and the handler appends it.
		executed = false;
		requestBooksData(keyword, book_status, true, false, false);
	}
	
	
	/**
	 * Clears in place so the adapter keeps the same list object; a null list stays null.
	 */
	private void clearBookList(){
		if(bookList != null && bookList.size() > 0){
			bookList.clear();
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			// Retry reruns the search in search mode and reloads the category otherwise.
			case R.id.loading_reset_linear:
				if(from.equals("search")){
					searchBooks();
				}else{
					loadData1();
				}
				break;
			case R.id.search_book_img:
				searchBooks();
				break;
			case R.id.delete_edit_img:
				book_author_name.setText("");
				break;
			case R.id.back_linear:
				closeInputFromWindow();
				finish();
				break;
			// Each tab highlights its own label and underline, greys the other two, sets
			// book_status and reloads from page 1.
			case R.id.popularity_linear:
				popularity.setTextColor(getResources().getColor(R.color.gray_black1));
				serial.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				end.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
				cate_serial_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
				cate_end_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
				book_status = "0";
				loadData1();
				break;
			case R.id.serial_linear:
				serial.setTextColor(getResources().getColor(R.color.gray_black1));
				popularity.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				end.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				cate_serial_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
				cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
				cate_end_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
				book_status = "1";
				loadData1();
				break;
			case R.id.end_linear:
				end.setTextColor(getResources().getColor(R.color.gray_black1));
				popularity.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				serial.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				cate_end_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
				cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
				cate_serial_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
				book_status = "2";
				loadData1();
				break;
			default:
				break;
		}
	}


	/**
	 * 书籍搜索
	 */
	private void searchBooks() {
		// The keyboard is hidden first, even when the search then stops for no network or empty
		// text.
		closeInputFromWindow();
		if (!ActivityUtils.isNetWorkAvailable(mContext)) {
			toast = DialogUtils.showCustomToastNoImg(mContext,toast,this,R.id.toast_show_text,getString(R.string.connect_net_timeout));
			return;
		}
		// The box text becomes the keyword used for the request and for highlighting; empty text
		// shows a toast and keeps the current list.
		keyword = book_author_name.getText().toString();
		if (keyword == null || "".equals(keyword) || keyword.length()<=0) {
			DialogUtils.showToast(mContext,getResources().getString(R.string.search_context_is_null));
			return;
		}
		nodata_promt_linear.setVisibility(View.GONE);
		progress_gobol_linear.setVisibility(View.VISIBLE);
		network_promt_linearlayout.setVisibility(View.GONE);
		listView.setAdapter(adapter);
		clearBookList();
		adapter.notifyDataSetChanged();
		title.setText(getResources().getString(
				R.string.search_result));
		currentPage = 1;
		executed = false;
		// Searches always send status "0", but the request only includes book_status outside
		// search mode.
		requestBooksData(keyword, "0", false, false, false);
	}
	
	/**
	 * more sends the result as WHAT_DID_MORE (append), and refresh as WHAT_DID_REFRESH; refresh is
	 * checked first. With both false the page replaces the list. progflag decides whether the task
	 * shows a progress dialog, and every caller shown passes false.
	 */
	private void requestBooksData(final String keyword, final String book_status,final boolean more,final boolean refresh,final boolean progflag){
		if(!executed){
			// A host saved in shared preferences, if any, builds the URL; otherwise a fixed
			// default endpoint is used.
			String urlTemp = SharedprefUtil.get(mContext, "", "");
			String url;
			if(urlTemp != ""){
				url = "https://"+urlTemp+"/mobile/data/booklist";
			}else{
				url = "https://api.novels.example:9090//mobile/data/booklist";
			}
			// Set before the task starts, so a second call made while this one is pending returns
			// at once.
			executed = true;
			Map<String, Object> params = new HashMap<String, Object>();
			// Example: in category mode on the serial tab, the second page sends limit 10, page 2,
			// is_new 1, category cateid and book_status 1.
			params.put("limit", "10");
			params.put("page", ""+currentPage); // 第几页
			params.put("is_new", "1"); //是否是按最新的搜索
			if(from.equals("search")){
				params.put("keyword", keyword);
			}else{
				params.put("category", cateid);
				params.put("book_status", book_status); //栏目类型：1连载书籍2完本书籍
			}
			
			// The classes are passed to IccpParam to say which types the response is parsed into.
			// If a lookup fails, its slot stays null and only the stack trace is printed.
			Class<?> bookListBeanClass = null;
			Class<?> bookListEntryClass = null;
			Class<?> categoryEntryClass = null;
			Class<?> resultBeanClass = null;
			try {
				bookListBeanClass = Class.forName("com.valrorio.rrtxt.entrybeans.BookListBean");  
				bookListEntryClass = Class.forName("com.valrorio.rrtxt.entrybeans.BookListEntry");  
				categoryEntryClass = Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry"); 
				resultBeanClass = Class.forName("com.valrorio.rrtxt.ResultBean"); 
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} 
			IccpParam iccpParam = new IccpParam(params, bookListBeanClass, null, bookListEntryClass, categoryEntryClass, null, resultBeanClass,false);
						
			// The state callbacks are left empty; all result handling is in the two Runnables
			// given to execute.
			mTask = new BaseGetHttpTask(this, url, iccpParam){

				@Override
				protected String getWaitMessage() {
					return getString(R.string.lodding_temp);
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
				
				protected boolean isShowProgressDialog() {
					return progflag;
				}
			};
			// The first Runnable turns the result into UI state and a handler message; the second
			// sets the progress, no-data and network prompts from bookListBean.
			mTask.execute(new Runnable[]{new Runnable() {
				// Keeps the task this request started, so a later request that replaces mTask
				// cannot change which result is read.
				private final BaseGetHttpTask task = mTask;
				@Override
				public void run() {
					searchflag = task.flag;
					bookListBean = null;
					// A non-empty flag means the task produced a status ResultBean; otherwise
					// mResult is used only if it is a BookListBean.
					if (!"".equals(searchflag) && searchflag != null) {
						resultBean = (ResultBean) task.mResult;
					}else{
						try {
							Object obj = task.mResult;
							if(obj instanceof BookListBean){
								// bookListBean is set only when the result is a BookListBean.
								// Otherwise it stays null, so the checks below stop early.
								bookListBean = (BookListBean) obj;
								resultBean = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						resultBean = null;
					}
					
					// A message equal to the "no record" string shows the no-data prompt and hides
					// the list, then returns without touching bookList or currentPage.
					if(resultBean != null && resultBean.getMsg().equals(getString(R.string.promit_text_havenoreadcord))){
						executed = false;
						mPullDownView.setVisibility(View.GONE);
						nodata_promt_linear.setVisibility(View.VISIBLE);
						network_promt_linearlayout.setVisibility(View.GONE);
						progress_gobol_linear.setVisibility(View.GONE);
						mPullDownView.hiddenHeaderView();
						return;
					}
					
					// A ResultBean whose result is "error" shows the same no-data state and also
					// returns early.
					if(resultBean != null && resultBean.getResult() != null){
						if(resultBean.getResult().equals("error")){
							mPullDownView.setVisibility(View.GONE);
							mPullDownView.hiddenHeaderView();
							nodata_promt_linear.setVisibility(View.VISIBLE);
							network_promt_linearlayout.setVisibility(View.GONE);
							progress_gobol_linear.setVisibility(View.GONE);
							return;
						}
					}
					
					if(bookListBean == null){
						return;
					}
						// An "error" list result hides the list and shows the no-data prompt; the
						// "ok" branch below then does not match.
						if(bookListBean.getResult() != null
								&& !"".equals(bookListBean.getResult())
								&& bookListBean.getResult().equals("error")){
							nodata_promt_linear.setVisibility(View.VISIBLE);
							network_promt_linearlayout.setVisibility(View.GONE);
							progress_gobol_linear.setVisibility(View.GONE);
							mPullDownView.hiddenHeaderView();
							mPullDownView.setVisibility(View.GONE);
						}	
						if(bookListBean.getResult() != null
								&& !"".equals(bookListBean.getResult())
								&& bookListBean.getResult().equals("ok")){
							
							if (bookList == null) {
								bookList = new ArrayList<BookListEntry>();
							}
							// A null books list hides the list view and progress without changing
							// bookList.
							if(bookListBean.getBooks() == null){
								if(bookListBean.getBooks() == null || bookListBean.getBooks().size() == 0){
									network_promt_linearlayout.setVisibility(View.GONE);
									progress_gobol_linear.setVisibility(View.GONE);
									mPullDownView.hiddenHeaderView();
									mPullDownView.setVisibility(View.GONE);
								}
							}else{
								mPullDownView.setVisibility(View.VISIBLE);
								network_promt_linearlayout.setVisibility(View.GONE);
								progress_gobol_linear.setVisibility(View.GONE);
								// Advanced only when a books list arrived. Example: after page 1
								// loads, currentPage becomes 2, so the next onMore asks for page
								// 2.
								currentPage++;
									// arg1 carries the total count parsed with Integer.parseInt,
									// so a count that is not a number throws NumberFormatException
									// here.
									if(refresh){
										Message msg = mSearchUIHandler.obtainMessage(WHAT_DID_REFRESH);
										msg.obj = bookListBean.getBooks();
										msg.arg1 = Integer.parseInt(bookListBean.getCount());
										msg.sendToTarget();
									}else{
										if(!more){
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
				}}, new Runnable(){
					@Override
					public void run() {
						// Three cases: an empty or null books list shows the no-data prompt, a
						// non-empty one hides it, and no parsed bean at all shows the network
						// prompt.
						progress_gobol_linear.setVisibility(View.GONE);
						if(bookListBean != null && (bookListBean.getBooks() == null || bookListBean.getBooks().size() <= 0)){
							mPullDownView.hiddenHeaderView();
							mPullDownView.removeFooterView1();
							adapter.notifyDataSetChanged();
							nodata_promt_linear.setVisibility(View.VISIBLE);
							network_promt_linearlayout.setVisibility(View.GONE);
						}else if(bookListBean != null && bookListBean.getBooks() != null && bookListBean.getBooks().size() > 0){
							mPullDownView.hiddenHeaderView();
							mPullDownView.removeFooterView1();
							nodata_promt_linear.setVisibility(View.GONE);
						}else{
							mPullDownView.hiddenHeaderView();
							mPullDownView.removeFooterView1();
							nodata_promt_linear.setVisibility(View.GONE);
						 	network_promt_linearlayout.setVisibility(View.VISIBLE);
						}
						executed = false;
					}}});
		}
	}
	/**
	 * Created as a field while the activity is built, so messages are handled on that thread's
	 * looper and may touch the views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mSearchUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A non-empty page replaces the list contents; an empty page leaves the old entries.
			// bookList is already non-null because the "ok" branch creates it before posting.
			case WHAT_DID_LOAD_DATA:
				if(msg.obj != null){
					@SuppressWarnings("unchecked")
					List<BookListEntry> temps = (List<BookListEntry>) msg.obj;
					if(temps != null && temps.size() >0){
						if(bookList != null && bookList.size() >0){
							bookList.clear();
							bookList.addAll(temps);
						}else if(bookList != null && bookList.size() <=0){
							bookList.addAll(temps);
						}
					}
					adapter.notifyDataSetChanged();
				}
				// Passes the total count from arg1 to the pull view after a first load.
				mPullDownView.notifyDidLoad(msg.arg1);
				mPullDownView.showFooterViewVisible();
				//如果为省流量开启就提示
				int allow_3g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
				String showFlag = SharedprefUtil.get(mContext, "cache_book_shelf_download_state", null);
				if(!wifinetwork && allow_3g_flag == 0 && workFlag && showFlag == null){
					toast = DialogUtils.showCustomToastNoImg1(mContext, toast, BookListActivity.this, R.id.toast_show_text, getString(R.string.three_network_open_no_image_mode),false);
					workFlag = false;	
					SharedprefUtil.save(mContext, "cache_book_shelf_download_state", "show");
				}
				break;
			case WHAT_DID_REFRESH:
				// Same replacement as a first load, then the pull view is told the refresh ended
				// with the total count.
				if(msg.obj != null){
					@SuppressWarnings("unchecked")
					List<BookListEntry> temps = (List<BookListEntry>) msg.obj;
					if(temps != null && temps.size() >0){
						if(bookList != null && bookList.size() >0){
							bookList.clear();
							bookList.addAll(temps);
						}else if(bookList != null && bookList.size() <=0){
							bookList.addAll(temps);
						}
					}
				}
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh(msg.arg1);
				mPullDownView.showFooterViewVisible();
				break;
			case WHAT_DID_MORE:
				// Appends the page after the existing entries, so paging relies on the list not
				// being cleared between onMore calls.
				if(msg.obj != null){
					bookList.addAll((List<BookListEntry>) msg.obj);
					adapter.notifyDataSetChanged();
				}
				mPullDownView.notifyDidMore(msg.arg1);
				mPullDownView.showFooterViewVisible();
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * Reads the activity's bookList, mInflater, from and keyword directly, so it always shows the
	 * current list after notifyDataSetChanged.
	 */
	class BooksSearchAdapter extends BaseAdapter {
		
		private ImageLoader mImageLoader;
		public BooksSearchAdapter(Context context) {
			mImageLoader = new ImageLoader(context);
		}
		public ImageLoader getImageLoader(){
			return mImageLoader;
		}
		@Override
		public int getCount() {
			// A null list counts as empty, so the list view asks for no rows before the first
			// result.
			return bookList != null ? bookList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return bookList != null ? bookList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are reused: a new row stores its child views in a ViewHolder tag, and a
			// reused row gets them back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_books_item, null);
				holder.book_image = (ImageView) convertView.findViewById(R.id.book_image);
				holder.book_title_frame = (TextView) convertView.findViewById(R.id.book_title_frame);
				holder.book_title = (TextView) convertView.findViewById(R.id.book_title);
				holder.book_status_img = (ImageView) convertView.findViewById(R.id.book_status_img);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.author = (TextView) convertView.findViewById(R.id.author);
				holder.introduce = (TextView) convertView.findViewById(R.id.introduce);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BookListEntry bookEntry = bookList.get(position);
			// "&nbsp;" entities in titles become plain spaces.
			String title = bookEntry.getTitle() != null ? bookEntry.getTitle().replaceAll("&nbsp;", " ") : "";
			if(title != null && !"".equals(title)){
				holder.book_title.getPaint().setFakeBoldText(true);
				if(from.equals("search")){
					// Only the first match is highlighted. Example: title "Night Sky" with keyword
					// "Sky" gives start 6 and end 9, so "Sky" is colored. end is computed even
					// with no match but used only when start is not -1.
					int start = title.indexOf(keyword);
					int end = title.indexOf(keyword)+keyword.length();
					if(start != -1){
						SpannableStringBuilder style = new SpannableStringBuilder(title);
						style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_word_hl_color)),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
						holder.book_title.setText(style);
					}else{
						holder.book_title.setText(title);
					}
				}else{
					holder.book_title.setText(title);
				}
			}
			
			// Status "2" shows the completed badge; any other value or null hides it.
			if(bookEntry.getStatus() != null && bookEntry.getStatus().equals("2")){
				holder.book_status_img.setVisibility(View.VISIBLE);
				holder.book_status_img.setImageResource(R.drawable.public_end_icon);
			}else{
				holder.book_status_img.setVisibility(View.GONE);
			}
			
			if(from.equals("search")){
				// Search rows show the category name, and the literal string "null" is replaced
				// with the no-category text. getCategory_id() must be non-null here and when the
				// intro is built.
				if(bookEntry.getCategory_id().getName() != null && !"".equals(bookEntry.getCategory_id().getName())){
					holder.category.setText(bookEntry.getCategory_id().getName());
				}
				if(bookEntry.getCategory_id().getName() != null && "null".equals(bookEntry.getCategory_id().getName())){
					holder.category.setText(getString(R.string.no_category_text));
				}
				
				// The author label and name form one string, and the keyword is searched for in
				// that whole string, label included.
				if(bookEntry.getAuthor() != null && !"".equals(bookEntry.getAuthor())){
					String author = getString(R.string.author_book_text)+bookEntry.getAuthor();
					int start = author.indexOf(keyword);
					int end = author.indexOf(keyword)+keyword.length();
					if(start != -1){
						SpannableStringBuilder style = new SpannableStringBuilder(author);
						style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_word_hl_color)),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
						holder.author.setText(style);
					}else{
						holder.author.setText(author);
					}
				}else{
					holder.author.setText("");
					holder.author.setVisibility(View.GONE);
				}
			
			}else{
				// Category rows show the author in the category view and always hide the author
				// view.
				if(bookEntry.getAuthor() != null && !"".equals(bookEntry.getAuthor())){
					holder.category.setText(getString(R.string.author_book_text)+bookEntry.getAuthor());
					holder.author.setVisibility(View.GONE);
				}
				else{
					holder.category.setText("");
					holder.author.setVisibility(View.GONE);
				}
			}
			
			// Entity fragments are replaced and the text is passed through OtherUtils.replaceHtml.
			// If nothing is left, or there is no intro, a generated sentence from the author,
			// category name and title is shown instead.
			if(bookEntry.getIntro() != null && !"".equals(bookEntry.getIntro())){
				String bookIntroTemp = OtherUtils.replaceHtml(bookEntry.getIntro().replaceAll("&nbsp;", " ").replaceAll("nbsp;", " ").replaceAll("nbp;", "").replaceAll("&amp;", " ").replaceAll("寻书网", "朋米小说网"));
				if(!"".equals(bookIntroTemp)){
					holder.introduce.setText(bookIntroTemp);
				}else{
					String intros = "本书是"+((bookEntry.getAuthor() != null && !"".equals(bookEntry.getAuthor())) ?
							"\""+bookEntry.getAuthor()+"\"写" : "\"朋米小说网\"提供")+
							"的非常棒的一部"+
							((!"null".equals(bookEntry.getCategory_id().getName())) ? bookEntry.getCategory_id().getName() : "") +
							"小说，"+title+"的数据来自于互联网。人人阅读为您提供优秀的阅读体验而努力！";
					holder.introduce.setText(intros );
				}
			}else{
				String intro = "本书是"+((bookEntry.getAuthor() != null && !"".equals(bookEntry.getAuthor())) ?
						"\""+bookEntry.getAuthor()+"\"写" : "\"朋米小说网\"提供")+
						"的非常棒的一部"+
						((!"null".equals(bookEntry.getCategory_id().getName())) ? bookEntry.getCategory_id().getName() : "") +
						"小说，"+title+"的数据来自于互联网。人人阅读为您提供优秀的阅读体验而努力！";
				holder.introduce.setText(intro);
			}
			// The placeholder cover is set on every bind, so a reused row never keeps the previous
			// book's cover.
			holder.book_image.setImageResource(R.drawable.public_moren);
			holder.book_title_frame.setText(""+title);
			holder.book_title_frame.setVisibility(View.VISIBLE);
			// Covers load only on wifi or when image download is allowed (flag 1, the default),
			// and only for a non-empty cover URL.
			int allow_3g_flag = SharedprefUtil.get(mContext, "allow_ttg_download_img_flag", 1);
			if(wifinetwork || allow_3g_flag == 1){
				String imageUrlTemp = bookEntry.getCoverimg();
				if (imageUrlTemp != null && imageUrlTemp.length() > 0) {
					mImageLoader.DisplayImage(imageUrlTemp, holder.book_image, holder.book_title_frame, false);
				}
			}
			return convertView;
		}

		/**
		 * Holds one row's child views so getView skips findViewById on reused rows.
		 */
		class ViewHolder {
			public ImageView book_image;
			public TextView book_title_frame;
			public ImageView book_status_img;
			public TextView book_title;
			public TextView category;
			public TextView author;
			public TextView introduce;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels any showing toast and closes the screen, reporting the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogUtils.cancelToast(toast);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
