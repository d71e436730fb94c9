/*
 * Builds the category grid on the book-city page of IndexActivity. It fetches the category list as
 * JSON over HTTP, keeps the array in categorys, and turns it into a list of maps that
 * CategoryAdapter renders as tiles. clickCategoryData is the entry point, and init must run first
 * so that cate_gridView exists before refrushCategory sets its adapter. After a successful fetch
 * the code only stores the array and posts message 0 to IndexActivity.myHandler, so the grid is
 * not rebuilt inside the callback itself. Tapping a tile opens BookListActivity for that category.
 */
package com.valrorio.rrtxt.activity.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.BookListActivity;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexCityCategory {
	private IndexActivity activity;
	/**
	 * Sorted tile data built by sequence(). The adapter reads this field directly, so replacing it
	 * changes what a later getView call shows.
	 */
	private ArrayList<HashMap<String, Object>> catelist = null;
	private GridView cate_gridView;
	private HttpTask httpTask;
	/**
	 * Raw category array from the last successful fetch. While it is null or empty, the next tab
	 * click fetches it again instead of redrawing.
	 */
	private JSONArray categorys;

	public IndexCityCategory(IndexActivity activity) {
		this.activity = activity;
	}

	public void init() {
		// get category
		cate_gridView = (GridView) activity.bookcity_view
				.findViewById(R.id.bookcity_gridView);
		// A ColorDrawable with color 0 is fully transparent, so pressing a tile draws no selector
		// highlight over the tile's own background.
		cate_gridView.setSelector(new ColorDrawable(0));
		cate_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checked on every tap, so an offline tap shows a toast and never starts the list
				// screen.
				if (!NetworkUtils.isNetWorkAvailable(activity)) {
					DialogUtils.showCustomToastNoImg(activity.toast, activity,
							R.id.toast_show_text, activity.getString(R.string.please_check_network_connect),
							false);
					return;
				}
				// The item is the HashMap built in sequence(), so its keys match the ones put
				// there. "itemId" is the id string exactly as the server sent it.
				Object item =  cate_gridView.getAdapter().getItem(position);
				HashMap<String, Object> itemData = (HashMap<String, Object>)item;
				String categoryid = (String) itemData.get("itemId");
				String categorytitle = (String) itemData.get("itemTextTitle");
				Intent intent = new Intent(activity, BookListActivity.class);
				intent.putExtra("categoryid", categoryid);
				intent.putExtra("categorytitle", categorytitle);
				intent.putExtra("from", "cate");
				activity.startActivity(intent);
			}
		});
	}
	public void clickCategoryData() {
		activity.index_city.updateBookCityMenu(1);
		// With no network nothing happens here. The error layout is left as it was.
		if (NetworkUtils.isNetWorkAvailable(activity)) { // check net error
			if (categorys!= null && categorys.length() > 0) {
				refrushCategory();
			} else { // first enter, get date from net.
				activity.index_city.network_error_linearlayout.setVisibility(View.GONE);
				requestCategoryData();
			}
		}
	}
	/**
	 * Rebuilds catelist and installs a fresh adapter each time. With no data it hides the category
	 * panel and shows the network error view instead.
	 */
	public void refrushCategory() {
		if (categorys != null && categorys.length() > 0) { 
			catelist = sequence();
			CategoryAdapter categoryAdapter = new CategoryAdapter();
			cate_gridView.setAdapter(categoryAdapter);
			// The panels are swapped only when child view 2 is the current one, so a rebuild
			// triggered from another tab does not change that tab's visibility.
			if (activity.index_city.getChildView() == 2) { 
				activity.index_city.network_error_linearlayout.setVisibility(View.GONE);
				activity.index_city.getBookCategoryLinear().setVisibility(View.VISIBLE);
			}
		} else {
			activity.index_city.getBookCategoryLinear().setVisibility(View.GONE);
			activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
		}
	}

	private void requestCategoryData() {
		if (!NetworkUtils.isNetWorkAvailable(activity)) { // check network.
			activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
			return;
		}
		String url = "http://books.example:8088/mobile/data/getNewCategorys";
		// The anonymous subclass only turns on the progress dialog. Its result field is read later
		// by successRunnable.
		httpTask = new HttpTask(activity, url){

			@Override
			protected boolean isShowProgressDialog() {
				return true;
			}};
		Runnable successRunnable = new Runnable(){

			public void run() {
				try {
					// Runs after the request succeeds, reading the response text from
					// httpTask.result. A missing "result" or "category" key throws JSONException
					// and falls through to the error view.
					JSONObject root = new JSONObject(httpTask.result);
					String result = root.getString("result");
					if (result.equals("ok")) {
						categorys = root.getJSONArray("category");
						activity.index_city.network_error_linearlayout.setVisibility(View.GONE);
						// Only message 0 is posted here. Whatever redraws the grid reacts to that
						// message, since categorys is now set.
						IndexActivity.myHandler.sendMessage(IndexActivity.myHandler.obtainMessage(0));
					}else{
						activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
				}
			}
			
		};
		Runnable failRunnable = new Runnable(){
			public void run() {
				activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
			}
		};
		// Both runnables are handed to the task, which decides which one to run.
		httpTask.execute(successRunnable, failRunnable);
	}

	/**
	 * Orders ids in ascending numeric order, so sequence() lays tiles out by id.
	 */
	static class MyComparator implements Comparator<Integer>{  
		  public int compare(Integer s1, Integer s2) {  
			  return s1<s2?-1:s1.equals(s2)?0:1;  
		  }  
	}  
	/**
	 * Ids that fail to parse are skipped, so they get no tile. Each sorted id is then matched back
	 * to its first JSON entry. Two entries sharing an id give two tiles with the same title, count
	 * and id.
	 */
	private ArrayList<HashMap<String, Object>> sequence() {
		ArrayList<HashMap<String, Object>> catlist = new ArrayList<HashMap<String, Object>>();
		Vector<Integer> cids = new Vector<Integer>();
		for (int i=0;i< categorys.length();i++){
			try {
				cids.add(Integer.parseInt(categorys.getJSONObject(i).getString("id")));
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		Comparator<Integer> cm = new MyComparator();
		Collections.sort(cids,cm);
		for (int j = 1; j <= cids.size(); j++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Image
			if ((j - 1) / 2 % 2 == 0) { // white
				if (j % 2 == 1) {
					map.put("itemImage",
							R.drawable.category_white_item_click);

				} else {
					map.put("itemImage",
							R.drawable.category_white_item_click_01);

				}
			} else { // gray
				if (j % 2 == 1) {
					map.put("itemImage",
							R.drawable.category_gray_item_click);
				} else {
					map.put("itemImage",
							R.drawable.category_gray_item_click_01);
				}
			}
			// The icon follows sorted position, not the category id. The lowest id gets case 1
			// whatever its name.
			initCateImg(map, j);

			// Title And Number
			for (int k = 0; k < categorys.length(); k++) {
				try {
					// The Integer from cids is unboxed against the parsed int, so this compares
					// numbers, not references.
					if (cids.get(j-1)==(Integer.parseInt(categorys.getJSONObject(k).getString("id")))) {
							map.put("itemTextTitle",categorys.getJSONObject(k).getString("name"));
							map.put("itemTextNumber", categorys.getJSONObject(k).getString("count"));
							map.put("itemId", categorys.getJSONObject(k).getString("id"));
							break;
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			catlist.add(map);
		}
		return catlist;
	}

	/**
	 * Only positions 1 through 12 get an icon. Any later tile has no "itemCateImage" key, and
	 * getView handles that.
	 */
	public void initCateImg(HashMap<String, Object> map, int num) {
		switch (num) {
		case 1: // 玄幻奇幻
			map.put("itemCateImage", R.drawable.stacks_xuanhuan_qihuan);
			break;
		case 2: // 都市校园
			map.put("itemCateImage", R.drawable.stacks_dushi_xiaoyuan);
			break;
		case 3: // 古代言情
			map.put("itemCateImage", R.drawable.stacks_gudai_yanqing);
			break;
		case 4: // 武侠仙侠
			map.put("itemCateImage", R.drawable.stacks_wuxia_xianxia);
			break;
		case 5: // 游戏竞技
			map.put("itemCateImage", R.drawable.stacks_youxi_jijing);
			break;
		case 6: // 星际科幻
			map.put("itemCateImage", R.drawable.stacks_xingji_kehuan);
			break;
		case 7: // 历史军事
			map.put("itemCateImage", R.drawable.stacks_lishi_junshi);
			break;
		case 8: // 灵异推理
			map.put("itemCateImage", R.drawable.stacks_lingyi_tuili);
			break;
		case 9: // 同人耽美
			map.put("itemCateImage", R.drawable.stacks_tongren_danmei);
			break;
		case 10: // 名人传记
			map.put("itemCateImage", R.drawable.stacks_mingren_zhuanji);
			break;
		case 11: // 经管励志
			map.put("itemCateImage", R.drawable.stacks_jingguan_lizhi);
			break;
		case 12: // 科技教育
			map.put("itemCateImage", R.drawable.stacks_keji_jiaoyu);
			break;
		default:
			break;
		}
	}

	

	// BookCate_GridView
	public class CategoryAdapter extends BaseAdapter {

		/**
		 * Returns 0 until sequence() has filled catelist, so an adapter set before any data shows
		 * an empty grid.
		 */
		public int getCount() {
			return catelist != null ? catelist.size() : 0;
		}

		public Object getItem(int position) {
			return catelist != null ? catelist.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The usual holder pattern is used. A recycled convertView keeps its ViewHolder in the
		 * tag, so lookups happen only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.book_cate_girdview_item, null);

				holder.cate_bg_linear = (LinearLayout) convertView
						.findViewById(R.id.cate_bg_linear);
				holder.imageView_cateImage = (ImageView) convertView
						.findViewById(R.id.imageView_cateImage);
				holder.cate_title = (TextView) convertView
						.findViewById(R.id.cate_title);
				holder.cate_number = (TextView) convertView
						.findViewById(R.id.cate_number);
				holder.right_line = convertView.findViewById(R.id.right_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (catelist.get(position) != null) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.cate_bg_linear
						.setBackgroundDrawable(activity.getResources()
								.getDrawable(
										((Integer) catelist.get(position).get(
												"itemImage")).intValue()));
				Integer cateImage = (Integer) (catelist
						.get(position).get("itemCateImage"));
				// Tiles past the twelfth have no icon entry, so resource id 0 is passed instead of
				// unboxing null.
				holder.imageView_cateImage.setImageResource(cateImage != null ? cateImage : 0);
				holder.cate_title
						.setText((String) (catelist.get(position).get(
								"itemTextTitle")));
				holder.cate_number
						.setText((String) (catelist.get(position).get(
								"itemTextNumber")));

			}
			// Position 1 and every second tile after it hide the right divider. Positions 0, 2, 4
			// keep it, which matches the pairing used for backgrounds.
			if ((position + 1) % 2 == 0) {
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

}
