/*
 * Drives the book search panel of the IndexActivity book city. init wires two keyword lists and
 * the shared search input from activity.index_city. clickSearchData loads hot keywords from the
 * server the first time the panel opens, and searchBooks records the query and opens
 * BookListActivity. Search history lives in default SharedPreferences under "search_keyword_cache"
 * as one comma-joined string, newest first, and every reader splits it and drops "null" entries.
 * Commas typed by the user are swapped for OtherUtils.md5_code("rrtxt") before storage so they
 * cannot break the split, and KeywordUserAdapter swaps them back for display.
 */
package com.valrorio.rrtxt.activity.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.BookListActivity;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书城模块的书籍搜索
 */
public class IndexCitySearch {

	/**
	 * Hot keywords from the server. It stays null until requestKeywordsData runs and is reset to
	 * an empty list at the start of each parse.
	 */
	private ArrayList<String> default_keywords = null;
	/**
	 * History entries in stored form, still holding the comma token. It is null after the cache is
	 * cleared, which the adapter treats as zero rows.
	 */
	private ArrayList<String> user_keywords = null;
	private KeywordDefaultAdapter keyword_default_adapter = null;
	private KeywordUserAdapter keyword_user_adapter = null;

	/**
	 * Kept in a field so the first Runnable can read httpTask.result once the request returns.
	 */
	private HttpTask httpTask;
	private IndexActivity activity;
	private LayoutInflater mInflater;

	/**
	 * The inflater is taken from the activity once and reused by both adapters' getView.
	 */
	public IndexCitySearch(IndexActivity activity) {
		this.activity = activity;
		mInflater = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	/**
	 * Must run after activity.bookcity_view and activity.index_city exist, since it looks up views
	 * and attaches listeners through them. The adapters created here are the ones clickSearchData,
	 * refreshKeyword and the delete button later notify.
	 */
	public void init() {
		ListView keyword_default_listview = (ListView) activity.bookcity_view
				.findViewById(R.id.keyword_default_listview);
		ListView keyword_user_listview = (ListView) activity.bookcity_view
				.findViewById(R.id.keyword_user_listview);

		// A ColorDrawable of 0 is fully transparent, so tapping a hot keyword shows no highlight.
		keyword_default_listview.setSelector(new ColorDrawable(0));
		keyword_default_adapter = new KeywordDefaultAdapter();
		keyword_default_listview.setAdapter(keyword_default_adapter);

		keyword_user_adapter = new KeywordUserAdapter();
		keyword_user_listview.setAdapter(keyword_user_adapter);

		// Fills the search box and then calls searchBooks, which reads the text back from the box,
		// so setText must come first.
		keyword_default_listview
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!NetworkUtils.isNetWorkAvailable(activity)) {
							DialogUtils.showCustomToastNoImg(activity.toast,
									activity, R.id.toast_show_text,
									activity.getString(R.string.please_check_network_connect),
									false);
						} else {
							activity.index_city.getSearchInput().setText(
									default_keywords.get(position));
							activity.index_city.getSearchInput()
									.setTextColor(
											activity.getResources().getColor(
													R.color.rank_bottom_word_color));
							searchBooks();
						}
					}
				});
		
		// Puts the stored history entry into the box unchanged. searchBooks then finds that exact
		// string already cached, so the history is not rewritten.
		keyword_user_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!NetworkUtils.isNetWorkAvailable(activity)) {
					DialogUtils.showCustomToastNoImg(activity.toast,
							activity, R.id.toast_show_text,
							activity.getString(R.string.please_check_network_connect),
							false);
				} else {
					activity.index_city.getSearchInput().setText(
							user_keywords.get(position));
					activity.index_city.getSearchInput()
							.setTextColor(
									activity.getResources().getColor(
											R.color.rank_bottom_word_color));
					searchBooks();
				}
			}
		});

		// Tapping the box reloads history from preferences, but only when getChildView returns 3.
		// It then chooses which block to show: history when a cache is stored, otherwise the hot
		// keywords.
		activity.index_city.getSearchInput().setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!NetworkUtils.isNetWorkAvailable(activity)) {
							DialogUtils.showCustomToastNoImg(activity.toast,
									activity, R.id.toast_show_text,
									activity.getString(R.string.please_check_network_connect),
									false);
						} else {
							if (activity.index_city.getChildView() == 3) {
								String keywordcache = PreferenceManager
										.getDefaultSharedPreferences(
												activity).getString(
												"search_keyword_cache", null);
								if (keywordcache != null) {
									ArrayList<String> keyword_cache_list = new ArrayList<String>();
									keyword_cache_list
											.addAll(java.util.Arrays
													.asList(keywordcache
															.split(",")));
									// The stored string begins with "null," because it is built by
									// appending to a null String, so that token is removed before
									// display. Example: "null,f,a" becomes [f, a].
									List<String> nullArr = new ArrayList<String>();
									nullArr.add("null");
									keyword_cache_list.removeAll(nullArr);
									user_keywords = keyword_cache_list;
									keyword_user_adapter
											.notifyDataSetChanged();
									activity.index_city
											.getSearchCacheKeysLinear()
											.setVisibility(View.VISIBLE);
									activity.index_city
											.getSearchKeysLinear()
											.setVisibility(View.GONE);

								} else {
									activity.index_city
											.getSearchCacheKeysLinear()
											.setVisibility(View.GONE);
									activity.index_city
											.getSearchKeysLinear()
											.setVisibility(View.VISIBLE);
								}
							}
							activity.index_city.getSearchInput().setTextColor(
									activity.getResources().getColor(
											R.color.rank_bottom_word_color));
						}
					}
				});

		// Enter on key down hides the soft keyboard and starts a search; other keys and key-up
		// events are ignored here.
		activity.index_city.getSearchInput().setOnKeyListener(
				new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN) {

							if (!NetworkUtils.isNetWorkAvailable(activity)) {
								DialogUtils
										.showCustomToastNoImg(
												activity.toast,
												activity,
												R.id.toast_show_text,
												activity.getString(R.string.please_check_network_connect),
												false);
							} else {
								activity.imm
										.hideSoftInputFromWindow(
												activity.getCurrentFocus()
														.getWindowToken(),
												InputMethodManager.HIDE_NOT_ALWAYS);
								searchBooks();
							}

						}
						// Returning false leaves the event unconsumed, so the input still handles
						// the key itself.
						return false;
					}
				});

		// Only onTextChanged acts: the clear icon is visible exactly while the box holds any text.
		activity.index_city.getSearchInput().addTextChangedListener(
				new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						if (s.toString() != null
								&& !s.toString().equals("")) {
							activity.index_city.getdeleteEditImg()
									.setVisibility(View.VISIBLE);
						} else {
							activity.index_city.getdeleteEditImg()
									.setVisibility(View.GONE);
						}
					}

				});
	}

	/**
	 * Entry point when the search panel opens; updateBookCityMenu(2) runs even offline, and
	 * offline nothing else happens. Hot keywords are fetched only when none are loaded, so an
	 * empty or failed earlier result is retried on the next open; otherwise the loaded list is
	 * redisplayed.
	 */
	public void clickSearchData() {
		activity.index_city.updateBookCityMenu(2);
		if (NetworkUtils.isNetWorkAvailable(activity)) {
			if (default_keywords == null || default_keywords.size() <= 0) {
				activity.index_city.network_error_linearlayout
						.setVisibility(View.GONE);

				/** 重新开始联网请求. */
				requestKeywordsData();
			} else {
				refreshKeyword();
			}
		}
	}

	/**
	 * Online, it redraws the hot list, and only when getChildView returns 3 it hides the error
	 * layout and shows the keywords. Offline, it swaps the keyword block for the network error
	 * layout whatever the child view.
	 */
	public void refreshKeyword() {
		if (NetworkUtils.isNetWorkAvailable(activity)) {
			keyword_default_adapter.notifyDataSetChanged();
			if (activity.index_city.getChildView() == 3) {
				activity.index_city.network_error_linearlayout
						.setVisibility(View.GONE);
				activity.index_city.getSearchKeysLinear().setVisibility(
						View.VISIBLE);
			}
		} else {
			activity.index_city.getSearchKeysLinear()
					.setVisibility(View.GONE);
			activity.index_city.network_error_linearlayout
					.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Validates the typed keyword, updates the history cache, then launches BookListActivity with
	 * extras keyword and from="search".
	 */
	public void searchBooks() {

		if (!NetworkUtils.isNetWorkAvailable(activity)) {
			DialogUtils.showCustomToastNoImg(activity.toast, activity,R.id.toast_show_text,
					activity.getString(R.string.connect_net_timeout), false);
		} else {
			String keyword = activity.index_city.getSearchInput().getText()
					.toString().trim();
			// Example: "a,b" is stored and sent as "a", the token, then "b", so it stays one entry
			// in the comma-joined cache.
			keyword = keyword.replace(",",
					OtherUtils.md5_code("rrtxt"));
			// Checked after trimming, so input of only spaces shows the empty-search toast and
			// nothing is stored or launched.
			if (TextUtils.isEmpty(keyword)) {
				DialogUtils.showCustomToastNoImg(activity.toast, activity,R.id.toast_show_text,
						activity.getString(R.string.search_context_is_null),
						false);
			} else {
				// 这里的缓存是以逗号为分隔符的
				mArrayList keyword_cache_list = new mArrayList();
				String keyword_cache = PreferenceManager
						.getDefaultSharedPreferences(activity).getString(
								"search_keyword_cache", null);

				if (!TextUtils.isEmpty(keyword_cache)) {
					keyword_cache_list.addAll(java.util.Arrays
							.asList(keyword_cache.split(",")));
					List<String> nullArr = new ArrayList<String>();
					nullArr.add("null");
					keyword_cache_list.removeAll(nullArr);

					// Keeps at most five entries: when a new keyword arrives and five or more are
					// stored, removeBound(4, size) keeps indexes 0 to 3, so the insert below makes
					// five. Example: [a,b,c,d,e] plus f gives [a,b,c,d], then [f,a,b,c,d].
					if (!keyword_cache_list.contains(keyword)
							&& keyword_cache_list.size() >= 5) {
						keyword_cache_list.removeBound(4,
								keyword_cache_list.size());
					}
				}

				String keyword_cache_list_str = null;
				// A keyword already in the history leaves both the order and the stored string
				// unchanged; only new keywords cause a write.
				if (!keyword_cache_list.contains(keyword)) {
					keyword_cache_list.add(0, keyword);// 越靠近搜索框的是越新的
					// Starting from null, the loop yields "null,f,a,b,c,d" and skips empty
					// entries; readers strip the leading "null" again.
					for (int i = 0; i < keyword_cache_list.size(); i++) {
						if (!TextUtils.isEmpty(keyword_cache_list.get(i))) {
							keyword_cache_list_str = keyword_cache_list_str
									+ "," + keyword_cache_list.get(i);
						}
					}
					// commit writes synchronously, so the next tap on the search box reads the
					// updated history.
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit()
							.putString("search_keyword_cache",
									keyword_cache_list_str).commit();
				}

				Intent intent = new Intent(activity, BookListActivity.class);
				intent.putExtra("keyword", keyword);
				intent.putExtra("from", "search");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}
	}

	/** 请求热门搜索Top10 */
	private void requestKeywordsData() {
		String url = "http://api.bookserver.example:8088/mobile/data/getSearchTop10";
		// Requests the server's top keywords with a progress dialog shown. The first Runnable
		// parses httpTask.result, and the second only shows the error layout and a timeout toast.
		httpTask = new HttpTask(activity, url) {
			@Override
			protected boolean isShowProgressDialog() {
				return true;
			}
		};

		httpTask.execute(new Runnable() {
			@Override
			public void run() {
				// Reset before parsing, so an empty or malformed reply leaves an empty list and
				// clickSearchData requests again next time.
				default_keywords = new ArrayList<String>();
				final JSONObject object;
				JSONArray keyword_json;
				try {
					object = new JSONObject(httpTask.result);
					keyword_json = object
							.getJSONArray("keywords");

					// The reply must be an object whose "keywords" array holds objects with a
					// "name" string; an empty array is handled like a failed request.
					if (keyword_json.length() > 0) {
						for (int i = 0; i < keyword_json.length(); i++) {
							default_keywords
									.add(keyword_json
											.getJSONObject(i)
											.getString("name"));

						}
						activity.index_city.network_error_linearlayout
								.setVisibility(View.GONE);
						// The list view is not notified here; message 1 is sent to
						// IndexActivity.myHandler instead.
						IndexActivity.myHandler.sendMessage(IndexActivity.myHandler.obtainMessage(1));
					} else {
						activity.index_city.network_error_linearlayout
								.setVisibility(View.VISIBLE);
						DialogUtils
								.showCustomToastNoImg(
										activity.toast,
										activity,
										R.id.toast_show_text,
										activity.getString(R.string.connect_net_timeout),
										false);
					}

				} catch (JSONException e) {
					// Any missing key or wrong type lands here; names parsed before the error stay
					// in default_keywords.
					e.printStackTrace();
					activity.index_city.network_error_linearlayout
							.setVisibility(View.VISIBLE);
					DialogUtils.showCustomToastNoImg(activity.toast,
							activity,
							R.id.toast_show_text,
							activity.getString(R.string.connect_net_timeout),
							false);
				}

			}

		}, new Runnable() {

			@Override
			public void run() {
				activity.index_city.network_error_linearlayout
						.setVisibility(View.VISIBLE);
				DialogUtils.showCustomToastNoImg(activity.toast,
						activity, R.id.toast_show_text,
						activity.getString(R.string.connect_net_timeout),
						false);

			}

		});

	}

	/**
	 * Backs the hot keyword list from default_keywords. Rows are reused through a ViewHolder tag,
	 * so findViewById runs only when a row is first inflated.
	 */
	public class KeywordDefaultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Null-safe so the list can be attached in init before any request finishes.
			return (default_keywords == null ? 0 : default_keywords.size());
		}

		@Override
		public String getItem(int position) {
			return (default_keywords == null ? null : default_keywords
					.get(position));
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
				convertView = mInflater.inflate(R.layout.kw_item, null);

				holder.keyword = (TextView) convertView
						.findViewById(R.id.keyword_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.keyword.setText(default_keywords.get(position));

			return convertView;
		}

		class ViewHolder {
			public TextView keyword;
		}

	}

	/**
	 * Backs the history list. Each row shows an entry with the comma token turned back into commas
	 * and has its own delete button.
	 */
	public class KeywordUserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (user_keywords == null ? 0 : user_keywords.size());
		}

		@Override
		public Object getItem(int position) {
			return (user_keywords == null ? null : user_keywords.get(position));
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
				convertView = mInflater.inflate(R.layout.keyword_item, null);

				holder.keyword = (TextView) convertView
						.findViewById(R.id.keyword_text);
				holder.delete = (ImageView) convertView
						.findViewById(R.id.delete_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.keyword.setText(user_keywords.get(position).replace(
					OtherUtils
							.md5_code("rrtxt"),
					","));
			// The listener is set on every bind, so a recycled row always deletes the entry at its
			// current position. It compares the stored form, which still matches the split cache.
			holder.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> keyword_cache_list = new ArrayList<String>();
					String cachekeyword = PreferenceManager
							.getDefaultSharedPreferences(activity).getString(
									"search_keyword_cache", null);
					// Only the first matching entry is removed. "null" entries are stripped before
					// the size check, so deleting the last keyword clears the cache, and the
					// rewritten string again starts with "null,".
					if (cachekeyword == null || "".equals(cachekeyword)) {

					} else {
						keyword_cache_list.addAll(java.util.Arrays
								.asList(cachekeyword.split(",")));
						if (keyword_cache_list.contains(user_keywords
								.get(position))) {
							keyword_cache_list
									.remove(user_keywords.get(position));
						}
						List<String> nullArr = new ArrayList<String>();
						nullArr.add("null");
						keyword_cache_list.removeAll(nullArr);
						// The rest is joined back with the same null-seeded loop. The in-memory
						// list is then replaced, so the row disappears at once.
						if (keyword_cache_list.size() > 0) {
							String keyword_cache_list_str = null;
							for (int i = 0; i < keyword_cache_list
									.size(); i++) {
								keyword_cache_list_str = keyword_cache_list_str
										+ ","
										+ keyword_cache_list.get(i);
							}
							PreferenceManager
									.getDefaultSharedPreferences(activity)
									.edit()
									.putString("search_keyword_cache",
											keyword_cache_list_str)
									.commit();

							user_keywords = keyword_cache_list;
							keyword_user_adapter.notifyDataSetChanged();
						} else {
							// Putting null removes the key from SharedPreferences, so later reads
							// get null and a tap on the box falls back to the hot keywords.
							PreferenceManager
									.getDefaultSharedPreferences(activity)
									.edit()
									.putString("search_keyword_cache", null)
									.commit();
							user_keywords = null;
							keyword_user_adapter.notifyDataSetChanged();
						}
					}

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
	 * ArrayList.removeRange is protected, so this subclass exposes it as removeBound for
	 * searchBooks to drop the tail in one call.
	 */
	public class mArrayList extends ArrayList<String> {
		private static final long serialVersionUID = 512507641269695845L;

		/**
		 * Removes indexes from beginIndex up to, but not including, toIndex.
		 */
		public void removeBound(int beginIndex, int toIndex) {
			super.removeRange(beginIndex, toIndex);
		}

	}

}
