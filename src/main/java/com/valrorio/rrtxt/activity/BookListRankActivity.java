/*
 * Shows one ranking's books in a pull-to-refresh list beside a left menu of its sub-categories. At
 * startup it either fetches the sub-category list, which fills the menu and then loads the first
 * sub-category's books, or, for the "baidu" ranking, loads books straight from the Intent's ids.
 * Every book request goes through requestBooksData, guarded by the executed flag. Its first
 * callback fills the shared bookList and, for a non-empty page, sends a message to the static
 * myHandler, whose MyHandler updates the adapter and the PullDownView. Both adapters read the
 * activity's fields (bookList, leftmenu, rtitle) directly, so those fields must change before
 * notifyDataSetChanged is called.
 */
package com.valrorio.rrtxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 排行榜书籍列表
 */
public class BookListRankActivity extends BaseActivity {
	/**
	 * Being static, it points at the MyHandler of the most recently created instance. onDestroy
	 * clears and nulls it only when this instance owns it, so a newer instance's handler stays
	 * intact.
	 */
	public static Handler myHandler; //刷新所需的Handler
	
	/**
	 * Message codes for MyHandler, with the values 0, 1 and 2 for the initial load, pull refresh
	 * and load-more.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = WHAT_DID_LOAD_DATA + 1;
    private static final int WHAT_DID_MORE = WHAT_DID_REFRESH + 1;
    private PullDownView mPullDownView;
    
	private ListView listView;  //书籍列表
	private BookRankListAdapter adapter; //适配器
	/**
	 * Set while a book request is in flight. Each caller clears it first, so a refresh, a
	 * sub-category tap or a load-more is sent even then.
	 */
	private boolean executed = false;
	/**
	 * Rows shown by BookRankListAdapter. It is null until the first book response. Every response
	 * except load-more replaces it with a fresh list, and load-more appends to it.
	 */
	private List<HashMap<String, String>> bookList = null;
	private TextView back_text;//返回
	private LinearLayout back_linear;
	/**
	 * Top-level ranking id, sent with both the sub-category request and the book request.
	 */
	private String category_id;
	/**
	 * Name of the selected sub-category, matched against the menu names to pick the highlighted
	 * row; null highlights the first row.
	 */
	private String rtitle;
	/**
	 * Sub-category whose books are shown. It comes from the Intent, from the first fetched
	 * sub-category, or from a menu tap.
	 */
	private String sub_category_id;
	/**
	 * Next page to request. It starts at 1, is reset to 1 by refresh and clickShowBooks, and
	 * advances only after a non-empty page. For example, once page 1 loads it is 2, so the next
	 * onMore asks for page 2.
	 */
	private int currentPage = 1;
	private TextView title;
	private ListView leftmenu_listview;
	private BookLeftMenuAdapter menuAdapter;
	private String leftMenus;
	/**
	 * Menu entries in "name&id" form, split from the leftmenus extra or rebuilt from the
	 * sub-category response.
	 */
	private String[] leftmenu;
	private String ranktitle;//排名主分类标题
	private String rankCate;
	private LinearLayout nodata_promt_linear;
	private LinearLayout network_error_linearlayout;
	private LinearLayout loading_reset_linear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_books_list);
		
		category_id = getIntent().getStringExtra("category_id");
		sub_category_id = getIntent().getStringExtra("sub_category_id");
		rtitle = getIntent().getStringExtra("rtitle");
		ranktitle = getIntent().getStringExtra("ranktitle");
		rankCate = getIntent().getStringExtra("rankCate");
		leftMenus = getIntent().getStringExtra("leftmenus");
		
		// Without the extra, leftmenu stays null and the menu has no rows until the sub-category
		// request fills it.
		if(leftMenus != null) {
			leftmenu = leftMenus.split(",");
		}
		
		back_linear = (LinearLayout) findViewById(R.id.back_linear);
		back_linear.setOnClickListener(this);
		
		back_text = (TextView) findViewById(R.id.back_text);
		back_text.setText(getString(R.string.bookcity_text));
		
		title = (TextView) findViewById(R.id.title);
		title.setText(ranktitle);
		
		nodata_promt_linear = (LinearLayout) findViewById(R.id.nodata_promt_linear);
		network_error_linearlayout = (LinearLayout) findViewById(R.id.network_error_linearlayout);
		loading_reset_linear = (LinearLayout) findViewById(R.id.loading_reset_linear);
		loading_reset_linear.setOnClickListener(this);

		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
        mPullDownView.setOnPullDownListener(this);
		
		listView = mPullDownView.getListView();
		listView.setSelector(new ColorDrawable(0));
		adapter = new BookRankListAdapter(this);
		listView.setAdapter(adapter);
		/**
		 * listview的item点击事件，进入书籍详情
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!NetworkUtils.isNetWorkAvailable(BookListRankActivity.this)) {
					DialogUtils.showCustomToastNoImg(toast, BookListRankActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
				} else {
					HashMap<String, String> book =new HashMap<String, String> ();
					book = bookList.get(position);
					
					// The id is kept as text, so book_id must parse as an int; parseInt throws on
					// anything else.
					jumpToBookDetail(BookListRankActivity.this, Integer.parseInt(book.get("id")), "booklist");
				}
			}
		});
		
		mPullDownView.enableAutoFetchMore(true, 1);
		
		//左侧菜单栏
		leftmenu_listview = (ListView) findViewById(R.id.listView_leftmenu);
		leftmenu_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each entry is "name&id", so splitting on "&" gives the name at index 0 and the
				// sub-category id at index 1.
				String[] menu = leftmenu[position].split("&");
				rtitle = menu[0];
				// rtitle is updated before the notify, so the menu adapter moves its highlight to
				// the tapped name.
				menuAdapter.notifyDataSetChanged();
				sub_category_id = menu[1];
				// Empties the rows in place until the new sub-category's books arrive.
				clearBookList();
				clickShowBooks();
			}
		});
		
		// For the "baidu" ranking the sub-category request is skipped and books load with the
		// sub_category_id from the Intent. The menu then comes only from the leftmenus extra.
		if(rankCate != null && "baidu".equals(rankCate)) {//点击百度热点排行榜
			clickShowBooks();
		} else {
			requestSubCategoryData();
		}
		
		// Assigned after the first request has been started. The book callbacks send to myHandler,
		// so it must be set before they run.
		myHandler = new MyHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The menu adapter is rebuilt on each resume. It holds no state of its own and reads
		// leftmenu and rtitle, so a new instance shows the same rows.
		menuAdapter = new BookLeftMenuAdapter(this);
		leftmenu_listview.setAdapter(menuAdapter);
		
		//加入统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		//加入统计
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// owner() names the activity a MyHandler belongs to. Comparing it with this leaves a later
		// instance's handler alone, since the field is shared. Pending messages are removed before
		// the reference is nulled.
		if(myHandler instanceof MyHandler && ((MyHandler) myHandler).owner() == this) {
			myHandler.removeCallbacksAndMessages(null);
			myHandler = null;
		}
		super.onDestroy();
	}

	//刷新
	@Override
	public void onRefresh() {
		if(!NetworkUtils.isNetWorkAvailable(BookListRankActivity.this)) {
			// With no request sent, the PullDownView is still told the refresh is done, with a
			// count of 0.
			mPullDownView.notifyDidRefresh(0);
			DialogUtils.showCustomToastNoImg(toast, BookListRankActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
		} else {
			currentPage = 1;
			executed = false;
			requestBooksData(false, true);
		}
	}

	//加载更多
	@Override
	public void onMore() {
		// Unlike onRefresh there is no network check here. currentPage is whatever the last
		// non-empty page left it at.
		executed = false;
		requestBooksData(true, false);
	}
	
	//清空listview的数据
	private void clearBookList() {
		// Notifies only when rows existed; a null or empty list needs no redraw.
		if(bookList != null && bookList.size() > 0) {
			bookList.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Retry from the network-error panel, which reloads page 1 of the current
			// sub-category.
			case R.id.loading_reset_linear://点击重新刷新数据
				clickShowBooks();
				break;
			
			case R.id.back_linear://返回
				finish();
				break;
		}
	}
	
	/**
	 * 点击区分显示内容
	 */
	private void clickShowBooks() {
		if(!NetworkUtils.isNetWorkAvailable(BookListRankActivity.this)) {
			// Offline, the list and the no-data prompt are hidden so that only the network-error
			// panel shows.
			mPullDownView.setVisibility(View.GONE);
			nodata_promt_linear.setVisibility(View.GONE);
			network_error_linearlayout.setVisibility(View.VISIBLE);
			DialogUtils.showCustomToastNoImg(toast, BookListRankActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
		} else {
			currentPage = 1;
			executed = false;
			// Neither load-more nor refresh, so the request shows a progress dialog and reports
			// through WHAT_DID_LOAD_DATA.
			requestBooksData(false, false);
		}
	}
	
	/**
	 * 获取二级分类数据
	 */
	private void requestSubCategoryData() {
		final String url = "http://pc.booksite.example:8088/mobile/data/getRankSubCategory";
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("category_id", category_id);
		
		httpTask = new HttpTask(this, url, params);
		httpTask.execute(new Runnable() {
			public void run() {
				try {
					JSONObject result = new JSONObject(httpTask.result);
					JSONArray sub_category = result.getJSONArray("rank_sub_category");
					StringBuffer sb = new StringBuffer();
					
					// Builds one "name&id," piece per entry. For example, names A and B with ids 1
					// and 2 give "A&1,B&2,", the same form as the leftmenus extra.
					for (int i = 0; i < sub_category.length(); i++) {
						String name = sub_category.getJSONObject(i).getString("sub_category_name");
						String id = sub_category.getJSONObject(i).getString("sub_id");
						sb.append(name + "&" + id + ",");
					}
					
					// An empty list hides the book list and shows the no-data prompt, and no book
					// request is made.
					if(sub_category.length() == 0) {
						mPullDownView.setVisibility(View.GONE);
						network_error_linearlayout.setVisibility(View.GONE);
						nodata_promt_linear.setVisibility(View.VISIBLE);
						return;
					}
					
					// Drops the trailing comma, e.g. "A&1,B&2," becomes "A&1,B&2". An empty
					// array is handled above and keeps the menu's old entries.
					sb.deleteCharAt(sb.length()-1);
					leftmenu = sb.toString().split(",");
					
					// Redraws the menu from the new leftmenu. If rtitle is still null, the first
					// row is highlighted, which matches the first sub_id chosen next.
					menuAdapter.notifyDataSetChanged();
					
					// Defaults to the first sub-category, then loads its page 1.
					sub_category_id = String.valueOf(sub_category.getJSONObject(0).getString("sub_id"));
					clickShowBooks();
					
				} catch(Exception e) {
					// Parse errors are only logged, and the views keep whatever state they had.
					e.printStackTrace();
				}
			}
		}, new Runnable() {
			public void run() {
				
			}
		});
	}
	
	/**
	 * 获取listview数据
	 */
	private void requestBooksData(final boolean more, final boolean refresh) {
		// A call made while executed is true is dropped, not queued.
		if(!executed) {
			executed = true;
			final String url = "http://pc.booksite.example:8088/mobile/data/getRankBooks";
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", currentPage+"");
			params.put("category_id", category_id);
			params.put("sub_category_id", sub_category_id);
			
			httpTask = new HttpTask(this, url, params) {
				@Override
				protected boolean isShowProgressDialog() {
					// Only a plain load shows a progress dialog. Load-more and refresh are
					// reported through the PullDownView instead.
					return (more || refresh)? false : true;
				}
			};
	
			httpTask.execute(new Runnable() {
				// Captures this request's task, so a later request that replaces the shared
				// httpTask field cannot change which result this callback parses.
				private final HttpTask task = httpTask;
				public void run() {
					// Every response except load-more replaces the list, so a refresh or a newly
					// chosen sub-category starts from its first page's rows. The adapter sees the
					// new list on its next redraw.
					if(!more) {
						bookList = new ArrayList<HashMap<String, String>>();
					}
					
					try {
						JSONObject result = new JSONObject(task.result);
						
						JSONArray books = result.getJSONArray("books");
						
						// On load-more an empty page only completes the footer. Otherwise it hides the
						// whole list and shows the no-data prompt. currentPage does not advance.
						if(books == null || books.length() == 0) {
							executed = false;
							if(more) {
								Message msg = new Message();
								// A count of 0 goes to notifyDidMore.
								msg.arg1 = 0;
								msg.what = WHAT_DID_MORE;
								myHandler.sendMessage(msg);
							} else {
								mPullDownView.setVisibility(View.GONE);
								network_error_linearlayout.setVisibility(View.GONE);
								nodata_promt_linear.setVisibility(View.VISIBLE);
							}
						} else {
							network_error_linearlayout.setVisibility(View.GONE);
							nodata_promt_linear.setVisibility(View.GONE);
							for(int i = 0; i < books.length(); i++) {
								HashMap<String, String> book = new HashMap<String, String>();
								
								book.put("id", books.getJSONObject(i).getString("book_id"));
								book.put("title", books.getJSONObject(i).getString("title"));
								// intro is always stored empty; the row view never reads it.
								book.put("intro", "");
								book.put("cover_img",
										books.getJSONObject(i).getString("coverimg"));
								book.put("status",
										books.getJSONObject(i).getString("status"));
								book.put("author",
										books.getJSONObject(i).getString("author"));
									
								bookList.add(book);
							}
							// Advances only here, after at least one book was added.
							currentPage++;
							
							if(refresh) {
								Message msg = new Message();
								// count arrives as text and is passed as arg1 to the PullDownView
								// notify call. A non-numeric value throws and falls to the catch
								// below.
								msg.arg1 = Integer.parseInt(result.getString("count"));
								msg.what = WHAT_DID_REFRESH;
								myHandler.sendMessage(msg);
							} else if (!more) {
								Message msg = new Message();
								msg.arg1 = Integer.parseInt(result.getString("count"));
								msg.what = WHAT_DID_LOAD_DATA;
								myHandler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.arg1 = Integer.parseInt(result.getString("count"));
								msg.what = WHAT_DID_MORE;
								myHandler.sendMessage(msg);
							}
							// Cleared only after the message is sent, so a second request cannot
							// start while this page is being handed over.
							executed = false;
						}
					} catch(Exception e) {
						e.printStackTrace();
						// Any JSON or parse error is shown as no data, not as a network error.
						mPullDownView.setVisibility(View.GONE);
						network_error_linearlayout.setVisibility(View.GONE);
						nodata_promt_linear.setVisibility(View.VISIBLE);
						executed = false;
					}
				}
			}, new Runnable() {
				public void run() {
					// Picks the panel from the list state. An empty list shows the no-data prompt
					// and a filled list hides both panels. A null list means no non-load-more
					// response has reached the first callback, and it shows the network-error
					// panel.
					if(bookList != null && bookList.size() == 0) {
						nodata_promt_linear.setVisibility(View.VISIBLE);
						network_error_linearlayout.setVisibility(View.GONE);
					} else if(bookList != null && bookList.size() > 0) {
						nodata_promt_linear.setVisibility(View.GONE);
						network_error_linearlayout.setVisibility(View.GONE);
					} else {
						nodata_promt_linear.setVisibility(View.GONE);
						network_error_linearlayout.setVisibility(View.VISIBLE);
					}
					// Sends a count of 0 to the matching PullDownView notify call; the first
					// callback's message may already have passed the real count.
					if(refresh) {
						mPullDownView.notifyDidRefresh(0);
					} else if(more) {
						mPullDownView.notifyDidMore(0);
					}
					// Cleared here as well, so this path never leaves further requests blocked.
					executed = false;
				}
			});
		}
	}
	
	class BookRankListAdapter extends BaseAdapter {

		private ImageLoader mImageLoader;

		public BookRankListAdapter(Context context) {
			// One image loader per adapter, exposed through getImageLoader.
			mImageLoader = new ImageLoader(context);
		}

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		public int getCount() {
			// A null list counts as zero rows, so the list can be attached before any data exists.
			return bookList != null ? bookList.size() : 0;
		}

		public Object getItem(int position) {
			return bookList != null ? bookList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.rank_books_item, null);
				holder.book_image = (ImageView) convertView.findViewById(R.id.book_image);
				holder.book_title_frame = (TextView) convertView.findViewById(R.id.book_title_frame);
				holder.book_title = (TextView) convertView.findViewById(R.id.book_title);
				holder.book_status_img = (ImageView) convertView.findViewById(R.id.book_status_img);
				holder.author = (TextView) convertView.findViewById(R.id.author);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> book = bookList.get(position);
			// Turns "&nbsp;" entities from the server into plain spaces.
			String title = book.get("title").replaceAll("&nbsp;", " ");
			if (title != null && !"".equals(title)) {
				holder.book_title.setText(title);
			}
			// Status "2" shows the public_end_icon badge; any other value, or no value, hides it.
			if (book.get("status") != null && book.get("status").equals("2")) {
				holder.book_status_img.setVisibility(View.VISIBLE);
				holder.book_status_img.setImageResource(R.drawable.public_end_icon);
			} else {
				holder.book_status_img.setVisibility(View.GONE);
			}
			// The author text is set in both branches, so a recycled row never keeps another
			// book's author.
			if (book.get("author") != null
					&& !"".equals(book.get("author"))) {
				holder.author.setText(getString(R.string.author_book_text) + book.get("author"));
			} else {
				holder.author.setText("");
			}
			
			// The placeholder cover and the visible title frame are set on every bind, so a
			// recycled row starts from the placeholder, not from the previous book's cover.
			holder.book_image.setImageResource(R.drawable.public_moren);
			holder.book_title_frame.setText(title+"");
			holder.book_title_frame.setVisibility(View.VISIBLE);
			
			SharedPreferences mSharedPreferences;
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BookListRankActivity.this);
			// The allow_ttg_download_img_flag preference defaults to 1 when unset.
			int allow_3g_flag = mSharedPreferences.getInt("allow_ttg_download_img_flag", 1);
			// DisplayImage's last argument is false on Wi-Fi or when the flag is 1, and true
			// otherwise; mobile data with the flag at 0, for example, passes true. Rows without a
			// cover URL keep the placeholder.
			if(NetworkUtils.isWifiActive(BookListRankActivity.this) || allow_3g_flag == 1) {
				String imageUrlTemp = book.get("cover_img");
				if (imageUrlTemp != null && imageUrlTemp.length() > 0) {
					mImageLoader.DisplayImage(imageUrlTemp, holder.book_image, holder.book_title_frame, false);
				}
			} else {
				String imageUrlTemp = book.get("cover_img");
				if (imageUrlTemp != null && imageUrlTemp.length() > 0) {
					mImageLoader.DisplayImage(imageUrlTemp, holder.book_image, holder.book_title_frame, true);
				}
			}

			return convertView;
		}

		/**
		 * Caches a row's child views in the row's tag, so findViewById runs once per inflated row.
		 */
		class ViewHolder {
			public ImageView book_image;
			public TextView book_title_frame;
			public TextView book_title;
			public ImageView book_status_img;
			public TextView author;

		}
	}
	
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler{

		/**
		 * Returns the enclosing activity; onDestroy uses it to tell whose handler the static field
		 * holds.
		 */
		private BookListRankActivity owner() {
			return BookListRankActivity.this;
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				case WHAT_DID_REFRESH://刷新
                    // bookList already holds the new rows, so the notify redraws them before the
                    // PullDownView receives the count.
                    adapter.notifyDataSetChanged();
                    mPullDownView.notifyDidRefresh(msg.arg1);
                    mPullDownView.showFooterViewVisible();
                    break;
                    
				case WHAT_DID_MORE://加载更多
                    adapter.notifyDataSetChanged();
                    mPullDownView.notifyDidMore(msg.arg1);
                    mPullDownView.showFooterViewVisible();
                    break;
                    
				case WHAT_DID_LOAD_DATA://第一次加载
					adapter.notifyDataSetChanged();
                    // Shows the list again, since the no-data and error paths hide it.
                    mPullDownView.setVisibility(View.VISIBLE);
                    mPullDownView.notifyDidLoad(msg.arg1);
                    
                    SharedPreferences mSharedPreferences;
        			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BookListRankActivity.this);
        			int allow_3g_flag = mSharedPreferences.getInt("allow_ttg_download_img_flag", 1);
        			// Tells the user covers are off only when not on Wi-Fi and the flag is exactly
        			// 0.
        			if(!NetworkUtils.isWifiActive(BookListRankActivity.this) && allow_3g_flag == 0) {
        				DialogUtils.showCustomToastNoImg(toast, BookListRankActivity.this, R.id.toast_show_text, getString(R.string.three_network_open_no_image_mode), false);
        			}
        			
                    break;
			}
			super.handleMessage(msg);
		}
	}
	
	class BookLeftMenuAdapter extends BaseAdapter {

		/**
		 * Empty constructor; the adapter reads leftmenu and rtitle from the activity.
		 */
		public BookLeftMenuAdapter(Context context) {

		}

		public int getCount() {
			// Zero rows when leftmenu is null or empty.
			return leftmenu != null && leftmenu.length > 0 ? leftmenu.length : 0;
		}

		public Object getItem(int position) {
			return leftmenu != null && leftmenu.length > 0 ? leftmenu[position] : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.left_menu_item, null);
				holder.menu_name = (TextView) convertView.findViewById(R.id.menu_name);
				holder.array_right_img = (ImageView) convertView.findViewById(R.id.array_right_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String[] menu = leftmenu[position].split("&");
			String name = menu[0];
			holder.menu_name.setText(name);
			
			// With no rtitle the first row is styled as selected, which matches the first sub_id
			// that requestSubCategoryData loads.
			if(rtitle == null && position == 0) {
				holder.menu_name.setTextColor(getResources().getColor(R.color.white));
				holder.menu_name.setBackgroundResource(R.drawable.left_menu_green_bg);
				holder.array_right_img.setVisibility(View.VISIBLE);
			} else {
				holder.menu_name.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				holder.menu_name.setBackgroundColor(getResources().getColor(R.color.rank_list_left_color));
				holder.array_right_img.setVisibility(View.GONE);
			}
			
			// When rtitle is set, this block overrides the one above. For example, rtitle "B" with
			// entries "A&1" and "B&2" highlights row 1. Every branch sets the text color,
			// background and arrow, so recycled rows lose their old styling.
			if(rtitle != null && rtitle.equals(name)) {
				holder.menu_name.setTextColor(getResources().getColor(R.color.white));
				holder.menu_name.setBackgroundResource(R.drawable.left_menu_green_bg);
				holder.array_right_img.setVisibility(View.VISIBLE);
			} else if(rtitle != null && !rtitle.equals(name)) {
				holder.menu_name.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
				holder.menu_name.setBackgroundColor(getResources().getColor(R.color.rank_list_left_color));
				holder.array_right_img.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Caches the name and arrow views in the row's tag, so they are looked up once per
		 * inflated row.
		 */
		class ViewHolder {
			public TextView menu_name;
			public ImageView array_right_img;
 		}
	}

}
