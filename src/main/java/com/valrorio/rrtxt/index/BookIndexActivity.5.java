package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.CustomViewPager;
import com.valrorio.rrtxt.entrybeans.CategoryListBean;
import com.valrorio.rrtxt.entrybeans.KeywordEntry;
import com.valrorio.rrtxt.entrybeans.RankCategoryBean;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.index.books.BookListActivity;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * 加载书城数据的逻辑.
 */
public class BookIndexActivity extends Activity implements View.OnClickListener {
	private Toast toast;
	private LinearLayout network_promt_linearlayout;
	private LinearLayout bookcity_rank_linear;
	private LinearLayout bookcity_category_linear;
	private LinearLayout search_keys_linear;
	private TextView book_rank;
	private TextView book_category;
	private TextView book_search;
	private TextView book_rank_line;
	private TextView book_category_line;
	private TextView book_search_line;

	private EditText book_author_name;
	private CustomViewPager mViewPager;
	private LinearLayout progress_gobol_linear;
	private ScrollView rank_scrollview;
	private LinearLayout search_cache_keys_linear;
	private ListView cachekeylistview;
	private Context mContext;

	public static Handler handler;
	private ResultBean resultBean;
	private BaseGetHttpTask mTask;
	private String keyword;
	private List<KeywordEntry> keywordList;
	/**
	 * childViewFlag starts at 1, and getKeywordsFromCache reads the cache only when it is 3.
	 */
	private int childViewFlag = 1;
	private RankCategoryBean rankCategorybean;
	private CategoryListBean categoryListBean = null;
	/**
	 * keywords holds the cached entries split on commas. It is set to null when the cache is
	 * emptied.
	 */
	private String keywords[] = null;
	private KeywordAdapter keyadapter = null;
	/**
	 * flag holds the flag of the last finished task and is shared by both requests.
	 */
	private String flag = null;

	/*
	 * 排行榜
	 */
	private void rankData() {
		// Each tab method hides the other panels and recolors the three tab labels and underlines,
		// so only the chosen tab is highlighted.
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

		// Without network only the prompt is shown, and cached data is not checked.
		if (!ActivityUtils.isNetWorkAvailable(this.mContext)) {// 网络出错
			progress_gobol_linear.setVisibility(View.GONE);
			this.network_promt_linearlayout.setVisibility(View.VISIBLE);
		} else {// 网络一切正常
			mViewPager.setSrcollable(false);
			book_author_name.setText("");

			// Cached rank data counts only when both the Baidu sub-categories and the other
			// categories are non-empty. Otherwise it is requested again. getSub_category_info() is
			// assumed non-null once getBaidu_category() is.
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
			// An empty category list triggers a reload, just like a missing one.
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
			// Keywords are requested again only when the list is missing or empty.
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
		if (!ActivityUtils.isNetWorkAvailable(this.mContext)) {// 判断网络
			toast = DialogUtils.showCustomToastNoImg(mContext, toast,
					BookIndexActivity.this, R.id.toast_show_text,
					getString(R.string.connect_net_timeout));
		} else {

			// Only the empty string is rejected. Whitespace-only text passes; the cache stores the
			// trimmed form, while BookListActivity receives the text untrimmed.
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
				String keywordcache = (String) SharedprefUtil.get(mContext,
						"search_keyword_cache", null);

				// 2 保存关键字
				if ((keyword != null) && (!"".equals(keyword))) {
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

		String keywordtemp = null;
		// With no cache yet, the trimmed keyword becomes the whole cache, with no comma.
		if ((keywordcache == null) || ("").equals(keywordcache)) {
			keywordtemp = keyword.trim();
			SharedprefUtil.save(mContext, "search_keyword_cache", keywordtemp);
		} else {
			boolean flag = true;// 不是重复的
			// The cache is one comma-separated string with the newest keyword first. The trimmed
			// keyword is compared with each entry, so a repeat is not stored twice.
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
				// At five or more entries, the part after the last comma is dropped before
				// prepending. For example, "a,b,c,d,e" plus "f" becomes "f,a,b,c,d". Only one
				// entry is dropped per call.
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
		List<String> keytemp = new ArrayList<String>();
		String cachekeyword = (String) SharedprefUtil.get(mContext,
				"search_keyword_cache", null);
		if ((cachekeyword == null) || ("").equals(cachekeyword)) {
			return;
		} else {
			String kws[] = cachekeyword.split(",");
			for (int i = 0; i < kws.length; i++) {
				keytemp.add(kws[i]);
			}
			// List.remove(Object) removes only the first matching entry, and the rest keep their
			// order.
			if ((keytemp.contains(keyword))) {
				keytemp.remove(keyword);
			}
			if (keytemp.size() > 0) {
				StringBuffer keystr = new StringBuffer();
				for (int j = 0; j < keytemp.size(); j++) {
					keystr.append(keytemp.get(j)).append(",");
				}
				// This drops the trailing comma added by the loop, so "a,c," becomes "a,c".
				// keytemp is non-empty here, so the buffer is never empty.
				keystr = keystr.deleteCharAt(keystr.length() - 1);
				SharedprefUtil.save(mContext, "search_keyword_cache", null);
				SharedprefUtil.save(mContext, "search_keyword_cache",
						keystr.toString());
				// keywords is refreshed from the saved string, so the adapter shows exactly what
				// is cached. keyadapter must already be set.
				keywords = keystr.toString().split(",");
				keyadapter.notifyDataSetChanged();

			} else {
				// Removing the last keyword clears the cache to null and empties keywords.
				SharedprefUtil.save(mContext, "search_keyword_cache", null);
				keywords = null;
				keyadapter.notifyDataSetChanged();
			}

		}
	}

	// 从缓存中获取关键字
	private void getKeywordsFromCache() {
		if (childViewFlag == 3) {
			String keywordcache = (String) SharedprefUtil.get(mContext,
					"search_keyword_cache", null);
			if ((keywordcache != null)) {
				this.search_cache_keys_linear.setVisibility(View.VISIBLE);
				this.search_keys_linear.setVisibility(View.GONE);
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
		String urlTemp = (String) SharedprefUtil.get(mContext, "", "");
		String url = null;
		if (urlTemp != "") {
			url = "https://" + urlTemp
					+ "/mobile/data/getRankAllCategorys";
		} else {
			url = "https://api.books.example:9090//mobile/data/getRankAllCategorys";
		}

		Class cObj = null;
		Class mObj = null;
		Class dObj = null;
		Class iObj = null;
		Class inObj = null;
		Class rObj = null;
		try {
			// The first class that fails to load stops the rest, leaving it and every later one
			// null. The error is only logged, and IccpParam is still built.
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
		mTask = new BaseGetHttpTask(this, url, iccpParam) {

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

		// The first Runnable reads mTask.flag and mTask.mResult. The second only hides the
		// progress view and shows the network prompt.
		mTask.execute(new Runnable[] { new Runnable() {
			public void run() {
				flag = mTask.flag;
				// A non-empty flag marks a server-side error. mResult is then read as a
				// ResultBean, whose message is shown in a toast below.
				if ((!"".equals(flag) && (flag != null))) {// 服务器出错
					resultBean = (ResultBean) mTask.mResult;
				} else {// 服务器正常
					try {
						Object tObj = mTask.mResult;
						if (tObj instanceof RankCategoryBean) {
							rankCategorybean = ((RankCategoryBean) tObj);
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// resultBean is cleared on this path even when mResult is not a
					// RankCategoryBean. In that case the earlier rankCategorybean is kept.
					resultBean = null;
				}

				if (resultBean != null) {// 服务器出错
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
					toast = DialogUtils.showCustomToastNoImg(mContext, toast,
							BookIndexActivity.this, R.id.toast_show_text,
							resultBean.getMsg());
				} else {
					// 服务器正常
					if (rankCategorybean != null) {
						// Only "error" and "ok" change the views. Any other result, including
						// null, leaves the progress view showing.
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
							// Message 2 tells the static handler that rank data loaded with result
							// "ok". handler must be assigned before the task completes.
							handler.sendMessage(handler.obtainMessage(2));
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
	 * 得到分类
	 */
	private void requestCategoryData() {

		String urlTemp = (String) SharedprefUtil.get(mContext, "", "");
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

		IccpParam iccpParam = new IccpParam(null, cObj, null, dObj, null, null,
				rObj, false);

		mTask = new BaseGetHttpTask(this, url, iccpParam) {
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

		mTask.execute(new Runnable[] { new Runnable() {
			public void run() {
				flag = mTask.flag;
				if ((!"".equals(flag) && (flag != null))) {// 服务器出错
					resultBean = (ResultBean) mTask.mResult;
				} else {// 服务器正常
					try {
						Object tObj = mTask.mResult;
						if (tObj instanceof CategoryListBean) {
							categoryListBean = ((CategoryListBean) tObj);
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Unlike the rank request, no toast is shown here. resultBean is also not reset
				// when mResult is not a CategoryListBean.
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

						if (categoryListBean.getResult() != null
								&& !"".equals(categoryListBean.getResult())
								&& categoryListBean.getResult().equals("ok")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.GONE);
							// Message 0 is the category counterpart of message 2 in
							// requestRankData.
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

}
