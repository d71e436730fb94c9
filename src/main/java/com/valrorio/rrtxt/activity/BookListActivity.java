/*
 * Shows a paged list of books fetched from a server: either search results for a keyword or one
 * category filtered by a status tab, chosen by the "from" intent extra. onCreate wires the views
 * and calls clickShowBooks. That method, onRefresh, onMore and the tabs all go through
 * requestBooksData, which posts a request for one ten-book page. The response callback fills the
 * shared bookList and advances currentPage, then sends a message to MyHandler, which tells
 * BooksAdapter and the pull-down view to redraw. The executed flag, the page counter and bookList
 * are shared by all these paths, and BooksAdapter renders each row straight from bookList.
 */
package com.valrorio.rrtxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.customview.PullDownView;
import com.valrorio.rrtxt.imageload.ImageLoader;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener and pull-down listener for its own views.
 */
public class BookListActivity extends BaseActivity{
	private ListView listView;
	private BooksAdapter adapter;
	private PullDownView mPullDownView;
	private LinearLayout back_linear,nodata_promt_linear,loading_reset_linear,list_cate_linear,popularity_linear,serial_linear,end_linear,network_error_linearlayout;
	private TextView back_text,popularity,serial,end,cate_popularity_line,cate_serial_line,cate_end_line,title;
	/**
	 * book_status is sent only in category mode. "0", "1" and "2" are set by the popularity,
	 * serial and end tabs, and "0" matches the popularity tab highlighted in onCreate. keyword
	 * holds the search text with all spaces removed.
	 */
	private String book_status="0",keyword;
	/**
	 * Stays null until the first response callback runs. While null, the adapter reports zero rows
	 * and the second request callback shows the network error panel instead of the no-data panel.
	 */
	private List<HashMap<String, String>> bookList = null;
	/**
	 * Page number sent as the page parameter, starting at 1. A refresh or a tab switch resets it
	 * to 1, and each page that returns books raises it by one.
	 */
	private int currentPage = 1;
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	/**
	 * Static reference to listHandler, set in onCreate so other classes can post to this list. A
	 * newer instance of the activity overwrites it.
	 */
	public static Handler myHandler;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread.
	 */
	private final Handler listHandler = new MyHandler();
	/**
	 * Keeps requestBooksData from sending a second request. It is set when a request starts and
	 * cleared on every callback path, and each caller clears it before asking.
	 */
	private boolean executed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_cate_books_list);
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		listView = mPullDownView.getListView();
		adapter = new BooksAdapter(this);
		listView.setAdapter(adapter);
		// Fast scroll is turned on only below API level 19.
		if(Build.VERSION.SDK_INT<19){
			listView.setFastScrollEnabled(true);
		}
		// A transparent selector, so a tapped row shows no highlight.
		listView.setSelector(new ColorDrawable(0));
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					                long id) {
				// A tap opens the book only when a network is available. The row's book_id string
				// is parsed to an int for the detail screen.
				if(!NetworkUtils.isNetWorkAvailable(BookListActivity.this)){
					DialogUtils.showCustomToastNoImg(toast, BookListActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
				}else {
					jumpToBookDetail(BookListActivity.this, Integer.parseInt(String.valueOf(bookList.get(position).get(
							"book_id"))), "booklist");
				}
			}
		});
		mPullDownView.enableAutoFetchMore(true, 1);
		back_linear = (LinearLayout) findViewById(R.id.back_linear);
		back_text = (TextView) findViewById(R.id.back_text);
		title = (TextView) findViewById(R.id.title);
		nodata_promt_linear = (LinearLayout) findViewById(R.id.nodata_promt_linear);
		network_error_linearlayout = (LinearLayout) findViewById(R.id.network_error_linearlayout);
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
		// Spaces are stripped before the keyword is sent and before it is matched in titles. For
		// example, "ab c" is searched for and highlighted as "abc".
		keyword = getIntent().getStringExtra("keyword");
		if(keyword != null && !"".equals(keyword)){
			keyword = keyword.replace(" ", "");
		}
		// The back label depends on the caller: book detail, search, or the default. The "from"
		// extra is read without a null check here and in later methods, so every launch must
		// supply it.
		if(getIntent().getStringExtra("backtext") != null && getIntent().getStringExtra("backtext").equals("bookdetail")){
			back_text.setText(getString(R.string.bookdetail_text));
		}else {
			if(getIntent().getStringExtra("from").equals("search")){
				back_text.setText(getString(R.string.back));
			}else {
				back_text.setText(getString(R.string.bookcity_text));
			}
		}
		back_linear.setOnClickListener(this);
		popularity_linear.setOnClickListener(this);
		serial_linear.setOnClickListener(this);
		end_linear.setOnClickListener(this);
		loading_reset_linear.setOnClickListener(this);
		// Search mode hides the status tabs and uses a fixed title. Category mode shows the tabs,
		// takes the title from categorytitle, and marks the popularity tab as selected to match
		// the initial book_status.
		if(getIntent().getStringExtra("from").equals("search")){
			list_cate_linear.setVisibility(View.GONE);
			title.setText(getResources().getString(R.string.search_result));
		}else {
			list_cate_linear.setVisibility(View.VISIBLE);
			title.setText(getIntent().getStringExtra("categorytitle"));
			popularity.setTextColor(getResources().getColor(R.color.gray_black1));
			serial.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			end.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			cate_serial_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			cate_end_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
		}
		myHandler = listHandler;
		// The first load runs as a tab switch would: page 1, with the progress dialog.
		clickShowBooks();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the keyboard on return in search mode, but only when the input manager is active
		// and some view holds focus.
		if(imm != null && imm.isActive() &&  getCurrentFocus() !=null && getIntent().getStringExtra("from").equals("search")){
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Offline, the refresh indicator is closed at once with 0 and the current rows are left as
	 * they are. Online, the request starts again from page 1 and the response replaces the list.
	 */
	@Override
	public void onRefresh() {
		if(!NetworkUtils.isNetWorkAvailable(BookListActivity.this)){
			mPullDownView.notifyDidRefresh(0);
			DialogUtils.showCustomToastNoImg(toast, BookListActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
		}else {
			currentPage = 1;
			executed = false;
			requestBooksData(false, true);
		}
	}

	@Override
	public void onMore() {
		// Asks for the page in currentPage without resetting it and without a network check.
		// Because more is true, the results are appended.
		executed = false;
		requestBooksData(true, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key always finishes the activity. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_reset_linear: //加载失败重新请求书籍数据
			clickShowBooks();
			break;
		case R.id.back_linear:
			if(imm != null && getCurrentFocus() !=null && getIntent().getStringExtra("from").equals("search")){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			finish();
			break;
		// Each tab highlights its own label and underline, greys the other two, sets book_status
		// and reloads from page 1.
		case R.id.popularity_linear:
			popularity.setTextColor(getResources().getColor(R.color.gray_black1));
			serial.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			end.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			cate_serial_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			cate_end_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			book_status = "0";
			clickShowBooks();
			break;
		case R.id.serial_linear:
			serial.setTextColor(getResources().getColor(R.color.gray_black1));
			popularity.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			end.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			cate_serial_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			cate_end_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			book_status = "1";
			clickShowBooks();
			break;
		case R.id.end_linear:
			end.setTextColor(getResources().getColor(R.color.gray_black1));
			popularity.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			serial.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
			cate_end_line.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
			cate_popularity_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			cate_serial_line.setBackgroundColor(getResources().getColor(R.color.list_cate_gray_color));
			book_status = "2";
			clickShowBooks();
			break;
		default:
			break;
		}
	}

	/**
	 * 重新请求第一页书籍数据
	 */
	private void clickShowBooks() {
		// With no network, the list and the no-data panel are hidden, the network error panel is
		// shown (its retry row calls this method again), and nothing is requested.
		if(!NetworkUtils.isNetWorkAvailable(BookListActivity.this)){
			mPullDownView.setVisibility(View.GONE);
			nodata_promt_linear.setVisibility(View.GONE);
			network_error_linearlayout.setVisibility(View.VISIBLE);
			DialogUtils.showCustomToastNoImg(toast, BookListActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
		}else {
			network_error_linearlayout.setVisibility(View.GONE);
			nodata_promt_linear.setVisibility(View.GONE);
			currentPage = 1;
			executed = false;
			// Neither more nor refresh is set, so the request shows a progress dialog and its
			// response replaces the list.
			requestBooksData(false, false);
		}
	}

	/**
	 * 清除书籍数据
	 */
	private void clearBookList() {
		// Empties the shared list in place. The adapter is not notified here.
		if (bookList != null && bookList.size() > 0) {
			bookList.clear();
		}
	}

	/**
	 * Closes whichever pull-down indicator the request opened, passing 0. An initial load has no
	 * indicator to close.
	 */
	private void endPullDown(boolean more, boolean refresh) {
		if (refresh) {
			mPullDownView.notifyDidRefresh(0);
		} else if (more) {
			mPullDownView.notifyDidMore(0);
		}
	}
	/*查询书籍*/
	@SuppressWarnings("unchecked")
	private void requestBooksData(final boolean more, final boolean refresh) {
		// Each caller clears the flag first, so a refresh, tab switch or load-more is sent even
		// while another request is in flight, and each callback reads its own task.
		if (!executed) { // 防止重复请求
				executed = true;
				String url = "http://api.reader.example:8088/mobile/data/booklist";
				Map<String, Object> params = new HashMap<String, Object>();
				// Ten books per page, and is_new is always 1. Search mode adds only the keyword.
				// Category mode adds the categoryid extra and book_status.
				params.put("limit", String.valueOf(10));
				params.put("page", currentPage+"");
				params.put("is_new", "1");
				if(getIntent().getStringExtra("from").equals("search")){
					params.put("keyword", keyword);
				}else {
					params.put("category", getIntent().getStringExtra("categoryid"));
					params.put("book_status", book_status);
				}
				httpTask = new HttpTask(this, url, params) {
					// 刷新或者加载更多时，等待view的形式屏蔽，不显示等待dialog
					@Override
					protected boolean isShowProgressDialog() {
						// Only a first load or a tab switch shows the dialog. Pull-to-refresh and
						// load-more rely on the pull-down view's own indicator.
						return !more && !refresh;
					}
				};
				httpTask.execute(new Runnable() {
					private final HttpTask task = httpTask;
					@Override
					public void run() {
						// Any request other than load-more starts a new list. The adapter reads
						// this field, so the old rows disappear at the next notify. Load-more
						// appends to the existing list.
						if (!more) {
							bookList = new ArrayList<HashMap<String, String>>();
						}
						try {
							JSONObject jsonObject = new JSONObject(task.result);
							// Any result other than "ok" shows the no-data panel and hides the
							// list.
							if (!jsonObject.get("result").equals("ok")) {
								nodata_promt_linear.setVisibility(View.VISIBLE);
								network_error_linearlayout.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.GONE);
								executed = false; // 释放同步锁
								endPullDown(more, refresh);
							}else {
								network_error_linearlayout.setVisibility(View.GONE);
								nodata_promt_linear.setVisibility(View.GONE);
								JSONArray book_list_json = jsonObject.getJSONArray("books");
								if (book_list_json.length() > 0) {
									for (int i = 0; i < book_list_json.length(); i++) {
										// Entries whose title is the string "0" are skipped.
										if(!book_list_json.getJSONObject(i).getString("title").equals("0")){
											HashMap<String, String> book = new HashMap<String, String>();
											book.put("title", book_list_json.getJSONObject(i).getString("title"));
											book.put("book_id", book_list_json.getJSONObject(i).getString("book_id"));
											book.put("cover_img", book_list_json.getJSONObject(i).getString("coverimg"));
											// Server status 2 is stored as "0" and any other value
											// as "1". getView hides the end icon only for "1".
											book.put("status", book_list_json.getJSONObject(i).getInt("status")==2?"0":"1");
											book.put("intro", book_list_json.getJSONObject(i).getString("intro"));
											book.put("author", book_list_json.getJSONObject(i).getString("author"));
											// The category name is taken from the nested
											// category_id object.
											book.put("category_name", book_list_json.getJSONObject(i).getJSONObject("category_id").getString("name"));
											bookList.add(book);
										}
									}
									
									// The page only advances when the server returned books. For
									// example, page 1 loads, currentPage becomes 2, and the next
									// onMore asks for page 2. An empty page leaves the counter as
									// it is.
									currentPage++; // 当页加1
								}
									// The message kind follows the request mode, and the
									// response's count field travels in arg1 to the pull-down
									// view. The adapter is redrawn only in listHandler's
									// handleMessage, not here.
									if (refresh) {
										Message msg = new Message();
										msg.arg1 = Integer.parseInt(jsonObject.getString("count"));
										msg.what = WHAT_DID_REFRESH;
										listHandler.sendMessage(msg);
									} else if (more) {
										Message msg = new Message();
										msg.arg1 = Integer.parseInt(jsonObject.getString("count"));
										msg.what = WHAT_DID_MORE;
										listHandler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.arg1 = Integer.parseInt(jsonObject.getString("count"));
										msg.what = WHAT_DID_LOAD_DATA;
										listHandler.sendMessage(msg);
									}
								executed = false; // 释放同步锁
							}
						} catch (JSONException e) {
							e.printStackTrace();
							executed = false; // 释放同步锁
							endPullDown(more, refresh);
							mPullDownView.setVisibility(View.GONE);
							network_error_linearlayout.setVisibility(View.GONE);
							nodata_promt_linear.setVisibility(View.VISIBLE);
						}
					}
				}, new Runnable() {
					@Override
					public void run() {
						// The second callback sets the panels from the list state. Null means
						// nothing has loaded yet and shows the network error panel. Empty shows
						// the no-data panel. Otherwise both panels are hidden. It then releases
						// the flag and closes the indicator.
						if(bookList != null && bookList.size() == 0){
							nodata_promt_linear.setVisibility(View.VISIBLE);
							network_error_linearlayout.setVisibility(View.GONE);
						}else if(bookList != null && bookList.size() >0){
							nodata_promt_linear.setVisibility(View.GONE);
							network_error_linearlayout.setVisibility(View.GONE);
						}else {
							nodata_promt_linear.setVisibility(View.GONE);
							network_error_linearlayout.setVisibility(View.VISIBLE);
						}
						executed = false;
						endPullDown(more, refresh);
					}
				});
			
		}
	}
	
	/**
	 * Reads the activity's bookList field directly, so a replaced or appended list appears after
	 * notifyDataSetChanged. One ImageLoader is shared by all rows.
	 */
	class BooksAdapter extends BaseAdapter
	{
		private ImageLoader mImageLoader;
		public BooksAdapter(Context context)
		{
			mImageLoader=new ImageLoader(context);
		}
		public ImageLoader getImageLoader(){
			return mImageLoader;
		}
		@Override
		public int getCount()
		{
			// Zero rows until the first response has created the list.
			return bookList != null ? bookList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return bookList != null ? bookList.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Each row is inflated once and its child views are cached in a ViewHolder tag.
			// Recycled rows reuse them, so every field below is set on each call to avoid showing
			// stale content.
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
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String book_title_text = (String) bookList.get(position).get("title");
			if(book_title_text != null && !"".equals(book_title_text)){
				holder.book_title.getPaint().setFakeBoldText(true);
				if(getIntent().getStringExtra("from").equals("search")){
					// Highlights the first occurrence of the keyword. For the title "abcde" and
					// keyword "bc", jindex is 1 and end is 3, so "bc" is colored. end is computed
					// before the -1 check but is used only when there is a match.
					int jindex = book_title_text.indexOf(keyword);
					int end = keyword.length()+book_title_text.indexOf(keyword);
					if(jindex != -1){
						SpannableStringBuilder builder = new SpannableStringBuilder(book_title_text);
						//ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
						ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.search_word_hl_color));
						builder.setSpan(redSpan, jindex, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.book_title.setText(builder);
					}else {
						holder.book_title.setText(book_title_text);
					}
				}else {
					holder.book_title.setText(book_title_text);
				}
			}
			
			
			String status = bookList.get(position).get("status").toString();
			// status is "1" for any server status other than 2, and those rows hide the end icon.
			if(status == 1+""){ //连载，不显示
				holder.book_status_img.setVisibility(View.GONE);
			}else { //完结，显示
				holder.book_status_img.setVisibility(View.VISIBLE);
				holder.book_status_img.setImageResource(R.drawable.public_end_icon);
			}
			String category_name = bookList.get(position).get("category_name").toString();
			String author_nick = bookList.get(position).get("author").toString();
			if(getIntent().getStringExtra("from").equals("search")){
				holder.category.setText(category_name);
				// A category name that is the literal text "null" is shown with the no-category
				// label.
				if("null".equals(category_name) && category_name != null){
					holder.category.setText(getString(R.string.no_category_text));
				}
				if(author_nick != null && !"".equals(author_nick)){
					holder.author.setVisibility(View.VISIBLE);
					// The author label is prefixed before matching, so the highlight offsets count
					// from the start of the combined text.
					author_nick = getString(R.string.author_book_text)+author_nick;
					int jindex = author_nick.indexOf(keyword);
					int end = keyword.length()+author_nick.indexOf(keyword);
					if(jindex != -1){
						SpannableStringBuilder builder = new SpannableStringBuilder(author_nick);
						//ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
						ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.search_word_hl_color));
						builder.setSpan(redSpan, jindex, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.author.setText(builder);
					}else {
						holder.author.setText(author_nick);
					}
				}else {
					holder.author.setText("");
					holder.author.setVisibility(View.GONE); //不显示作者信息
				}
			}else {
				// In category mode the category field shows the author line and the author view
				// stays hidden.
				if(author_nick != null && !"".equals(author_nick)){
					holder.category.setText(getString(R.string.author_book_text)+author_nick);
					holder.author.setVisibility(View.GONE); //不显示作者信息
				}else {
					holder.category.setText("");
					holder.author.setVisibility(View.GONE); //不显示作者信息
				}
			}
			
			String book_intro = bookList.get(position).get("intro").toString();
			// Order matters: "&nbsp;" must be replaced before "nbsp;", or "&nbsp;" would become "&
			// " instead of " ". replaceAll takes regular expressions, so any regex characters in
			// the search_book_net_text resource are treated as patterns, not literals.
			book_intro = book_intro.replaceAll("&nbsp;", " ").replaceAll("nbsp;", " ").replaceAll("nbp;", "").replaceAll("&amp;", " ").replaceAll(getString(R.string.search_book_net_text), getString(R.string.pengmi_net_text));
			// The cleaned text then passes through OtherUtils.replaceHtml before the empty check.
			book_intro = OtherUtils.replaceHtml(book_intro);
			if(book_intro == null || "".equals(book_intro)){ //简介为空时，拼接一段默认简介
				// The default intro joins resource strings with the quoted author, or a generic
				// phrase when there is no author, then the category unless it is "null", then the
				// title.
				book_intro= getString(R.string.this_book_is_text)+(author_nick != null && !"".equals(author_nick)?"\""+author_nick+getString(R.string.white_book_text):getString(R.string.white_pengmi_book_text))+getString(R.string.verygood_book_text)+(category_name.equals("null")?"":category_name)+getString(R.string.xiaoshuo_text)+book_title_text+getString(R.string.data_com_from_intnet_text);
			}
			holder.introduce.setText(book_intro);
			// The placeholder cover and the title frame are set before loading, so a recycled row
			// does not keep the previous book's cover.
			holder.book_image.setImageResource(R.drawable.public_moren);
			holder.book_title_frame.setText(book_title_text+"");
			holder.book_title_frame.setVisibility(View.VISIBLE);
			
			String book_cover_url =bookList.get(position).get("cover_img").toString();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
			// The preference defaults to 1 when unset. On Wi-Fi, or when the value is 1, covers
			// load with the last argument false. Only a non-Wi-Fi connection with a stored 0
			// passes true.
			int allow_3g_flag = settings.getInt("allow_ttg_download_img_flag", 1);
			if(NetworkUtils.isWifiActive(BookListActivity.this) || allow_3g_flag == 1){
				// Rows with an empty cover URL keep the placeholder.
				if(!TextUtils.isEmpty(book_cover_url)){
					mImageLoader.DisplayImage(book_cover_url,holder.book_image,holder.book_title_frame,false);
				}
			}else {
				if(!TextUtils.isEmpty(book_cover_url)){
					mImageLoader.DisplayImage(book_cover_url,holder.book_image,holder.book_title_frame,true);
				}
			}
			return convertView;
		}
		/**
		 * Caches one row's child views so getView skips repeated findViewById calls.
		 */
		class ViewHolder
		{
			public ImageView book_image;
			public TextView book_title,book_title_frame,category,author,introduce;
			public ImageView book_status_img;
		}
	}
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// First load: redraws the list, passes the count, and makes the list visible, since an
			// earlier error may have hidden it. On a non-Wi-Fi connection with the image
			// preference at 0, it also shows a toast about image mode.
			case WHAT_DID_LOAD_DATA:
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidLoad(msg.arg1);
				mPullDownView.setVisibility(View.VISIBLE);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
				int allow_3g_flag = settings.getInt("allow_ttg_download_img_flag", 1);
				if(!NetworkUtils.isWifiActive(BookListActivity.this) && allow_3g_flag == 0){
					DialogUtils.showCustomToastNoImg(toast, BookListActivity.this, R.id.toast_show_text, getString(R.string.three_network_open_no_image_mode), false);
				}
				break;
			// Refresh and load-more only redraw and close their indicator, passing the count.
			case WHAT_DID_REFRESH:
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh(msg.arg1);
				break;
			case WHAT_DID_MORE:
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidMore(msg.arg1);
				break;
			}
			super.handleMessage(msg);
		}
	}
}
