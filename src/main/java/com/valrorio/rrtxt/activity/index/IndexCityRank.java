/*
 * Builds the ranking section of the book-city page. It fetches every rank category from the server
 * in one request and keeps the three JSON parts in fields. From them it fills two three-column
 * grids and two gender shortcuts, and each of these opens BookListRankActivity with intent extras.
 * clickRankData either redraws from the cached fields or starts the request. On success the
 * request stores the fields and posts message 2 to IndexActivity.myHandler instead of touching the
 * grids itself. refrushCategory only shows data after all three fields hold non-empty JSON.
 */
package com.valrorio.rrtxt.activity.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.BookListRankActivity;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.customview.RankGridView;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @Description: 首页-书城-排行榜
 */
public class IndexCityRank {
	
	private IndexActivity activity;
	private HttpTask httpTask;
	private LayoutInflater mInflater;//加载布局管理器
	
	/**
	 * Entry 0 is used by the boy shortcut and entry 1 by the girl shortcut; both read
	 * "catergory_id" and "category_name".
	 */
	private JSONArray sex_category;
	private JSONArray other_category;
	/**
	 * Holds "category_id" and the "sub_category_info" array that feeds the first grid.
	 */
	private JSONObject baidu_category;
	/**
	 * Built by BaiduRankSequence as "name&id,name&id" and sent as the "leftmenus" extra; it stays
	 * null until that method has run over a non-empty array.
	 */
	private String baiduMenus;
	
	private RankGridView rank_gridView;//排行榜 gridview
	private RankGridView gbrank_gridView;//其他排行榜 gridview
	/**
	 * These lists may end with null entries that pad the last grid row; the adapters and item
	 * clicks skip nulls.
	 */
	private ArrayList<HashMap<String, Object>> baidu_catlist = null;
	private ArrayList<HashMap<String, Object>> other_catlist = null;
	
	public IndexCityRank(IndexActivity activity){
		this.activity=activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	public void init(){
		LinearLayout boy_cate_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.boy_cate_img_linear);
		LinearLayout gril_cate_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.gril_cate_img_linear);
		
		/* 排行榜gridview */
		rank_gridView = (RankGridView) activity.bookcity_view.findViewById(R.id.bookcityrank_gridView);
		/* 他排行榜gridview */
		gbrank_gridView = (RankGridView) activity.bookcity_view.findViewById(R.id.bookcitygbrank_gridView);
		
		// The listeners read sex_category at click time, so they can be attached before any data
		// arrives; until then they return without doing anything.
		boy_cate_linear.setOnClickListener(clickBoyCat());
		gril_cate_linear.setOnClickListener(clickGirlCat());
		// ColorDrawable(0) is a fully transparent colour, so pressed cells show no highlight.
		rank_gridView.setSelector(new ColorDrawable(0));
		gbrank_gridView.setSelector(new ColorDrawable(0));
		
		//排行榜条目点击
		rank_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				if(!NetworkUtils.isNetWorkAvailable(activity)){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
					return;
				}
				// Padding cells return null here, so tapping an empty cell does nothing.
				Object object = rank_gridView.getAdapter().getItem(pos);
				if(object != null){
					HashMap<String, Object> map = (HashMap<String, Object>) object;
					String id = (String) map.get("itemId");
					String title = (String) map.get("itemTextTitle");
					Intent intent = new Intent(activity,BookListRankActivity.class);
					try {
						// If "category_id" is missing, the exception is printed and the activity
						// still starts without that extra.
						intent.putExtra("category_id", baidu_category.getString("category_id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.putExtra("sub_category_id", id);
					intent.putExtra("rtitle", title);
					intent.putExtra("rankCate", "baidu");
					intent.putExtra("ranktitle", activity.getString(R.string.baidu_search_text));
					intent.putExtra("leftmenus", baiduMenus);
					activity.startActivity(intent);
				}
			}
		});
		
		//其他排行榜条目点击
		gbrank_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				if(!NetworkUtils.isNetWorkAvailable(activity)){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
					return;
				}
				Object object = gbrank_gridView.getAdapter().getItem(pos);
				if(object != null){
					HashMap<String, Object> map = (HashMap<String, Object>) object;
					String id = (String) map.get("itemId");
					String title = (String) map.get("itemTextTitle");
					Intent intent = new Intent(activity,BookListRankActivity.class);
					// Unlike the first grid, this one sends the item's own id as "category_id" and
					// sends no sub id or menu string.
					intent.putExtra("category_id", id);
					intent.putExtra("rankCate", "goobbook");
					intent.putExtra("ranktitle", title);
					activity.startActivity(intent);
				}
			}
		});
		
	}
	
	//点击女生分类
	private View.OnClickListener clickGirlCat() {
		return new View.OnClickListener() {
			public void onClick(View v) { 
				if (sex_category == null) {
					return;
				}
				try {
					Intent intent = new Intent(activity,BookListRankActivity.class);
					// Index 1 needs at least two entries in sex_category; a shorter array throws
					// JSONException, which is only printed.
					intent.putExtra("category_id", sex_category.getJSONObject(1).getString("catergory_id"));
					intent.putExtra("rankCate", "boyorgril");
					intent.putExtra("ranktitle", sex_category.getJSONObject(1).getString("category_name"));
					activity.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	//点击男生分类
	private View.OnClickListener clickBoyCat() {
		return new View.OnClickListener() {
			public void onClick(View v) { 
				if (sex_category == null) {
					return;
				}
				try {
					Intent intent = new Intent(activity,BookListRankActivity.class);
					// Index 0 is the first entry of sex_category, read with the same keys as the
					// girl shortcut.
					intent.putExtra("category_id", sex_category.getJSONObject(0).getString("catergory_id"));
					intent.putExtra("rankCate", "boyorgril");
					intent.putExtra("ranktitle", sex_category.getJSONObject(0).getString("category_name"));
					activity.startActivity(intent);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	//点击排行榜
	public void clickRankData(){
		
		// The menu is updated before the network check, so offline it still switches, then returns
		// silently without any error view.
		activity.index_city.updateBookCityMenu(0);
		//判断网络
		if(!NetworkUtils.isNetWorkAvailable(activity)){
			return;
		}
		//判断数据
		if(sex_category!=null && sex_category.length()>0 && baidu_category!=null && baidu_category.length()>0
				&& other_category!=null && other_category.length()>0){
			refrushCategory();
		}else{
			activity.index_city.network_error_linearlayout.setVisibility(View.GONE);
			requestRankData();
		}
		
	}
	
	// 刷新静态分类
	public void refrushCategory() {
		// This method is public and checks the data itself, so calling it before the data exists
		// shows the error view instead of empty grids.
		if (sex_category != null && sex_category.length() > 0 && baidu_category != null && baidu_category.length() > 0
				&& other_category != null && other_category.length() > 0) {
			
			// Only when getChildView() returns 1 are the scroll view and rank layout made visible
			// here.
			if (activity.index_city.getChildView() == 1) {
				activity.index_city.network_error_linearlayout.setVisibility(View.GONE);
				activity.index_city.getRankScrollview().setVisibility(View.VISIBLE);
				activity.index_city.getRankLinear().setVisibility(View.VISIBLE);
			}
			// If either builder throws, that list keeps its previous value, and the new adapters
			// below show the old list.
			try {
				baidu_catlist = BaiduRankSequence();
				other_catlist = OtherRankSequence();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//百度排行榜 
			RankBdAdapter bdAdpater = new RankBdAdapter();
			rank_gridView.setAdapter(bdAdpater);
			//其他排行榜
			RankGbAdapter gbAdapter = new RankGbAdapter();
			gbrank_gridView.setAdapter(gbAdapter);
			
		} else {
			//显示网络连接出错点击按钮
			activity.index_city.getRankScrollview().setVisibility(View.GONE);
			activity.index_city.getRankLinear().setVisibility(View.GONE);
			//显示view
			activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 构造百度排行榜数据格式
	 */
	public ArrayList<HashMap<String, Object>> BaiduRankSequence() throws JSONException {

		ArrayList<HashMap<String, Object>> catlist = new ArrayList<HashMap<String, Object>>();
		// The array is read before the checks, so a missing "sub_category_info" throws straight to
		// the caller.
		JSONArray sub_category_info = baidu_category.getJSONArray("sub_category_info");
		if (baidu_category != null && sub_category_info.length()>0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sub_category_info.length(); i++) {

				HashMap<String, Object> map = new HashMap<String, Object>();
				String catename = sub_category_info.getJSONObject(i).getString("sub_category_name");
				String cateid = sub_category_info.getJSONObject(i).getString("sub_id");
				map.put("itemTextTitle", catename);
				map.put("itemId", String.valueOf(cateid));
				catlist.add(map);
				// Each entry appends "name&id,"; the last comma is removed after the loop.
				sb.append(catename).append("&").append(cateid).append(",");
				
			}
			//为了格式化处理 所以添加两个null空项(如果有这种情况)
			if (sub_category_info.length()%3==1) {
				catlist.add(null);
				catlist.add(null);
			}else if (sub_category_info.length()%3==2) {
				catlist.add(null);
			}
			// For two entries, "A&1,B&2," becomes "A&1,B&2".
			baiduMenus = sb.deleteCharAt(sb.length()-1).toString();
		}

		return catlist;
	}
	
	/**
	 * 构造其他排行榜数据格式
	 */
	public ArrayList<HashMap<String, Object>> OtherRankSequence() throws JSONException {

		ArrayList<HashMap<String, Object>> catlist = new ArrayList<HashMap<String, Object>>();
		if (other_category != null && other_category.length()>0) {
			for (int i = 0; i < other_category.length(); i++) {
				JSONObject cat = other_category.getJSONObject(i);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("itemTextTitle", cat.getString("category_name"));
				// The category id is stored as a String, the same type as the first grid's itemId,
				// so the click handler can cast both with (String).
				map.put("itemId", String.valueOf(cat.getString("catergory_id")));

				catlist.add(map);
			}
			//为了格式化处理 所以添加两个null空项(如果有这种情况)
			if (other_category.length()%3==1) {
				catlist.add(null);
				catlist.add(null);
			}else if (other_category.length()%3==2) {
				catlist.add(null);
			}
		}

		return catlist;
	}
	
	
	/**获取排行榜数据
	 */
	private void requestRankData() {
		String url = "http://api.novelsite.example:8088/mobile/data/getRankAllCategorys";
		//请求数据
		httpTask = new HttpTask(activity, url) {
			// Overriding this to return true makes HttpTask show its progress dialog during the
			// request.
			protected boolean isShowProgressDialog(){
				return true;
			};
		};
		// The first runnable parses httpTask.result; the second only shows the network-error view.
		httpTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A null or empty result changes nothing, so the error view keeps whatever
					// state it had.
					if(httpTask.result!=null && !TextUtils.isEmpty(httpTask.result)){
						JSONObject jsonObject = new JSONObject(httpTask.result);
						// Any "result" value other than "ok" shows the error view and leaves the
						// cached fields unchanged.
						if(jsonObject.getString("result").equals("ok")){
							//获取排行榜分类
							JSONObject rank_all_categorys = jsonObject.getJSONObject("rank_all_categorys");
							sex_category = rank_all_categorys.getJSONArray("sex_category");
							baidu_category = rank_all_categorys.getJSONObject("baidu_category");
							// The server key is spelled "other_catergory", and the code must match
							// it exactly.
							other_category = rank_all_categorys.getJSONArray("other_catergory");
							
							activity.index_city.network_error_linearlayout.setVisibility(View.GONE);
							//刷新界面
							IndexActivity.myHandler.sendMessage(IndexActivity.myHandler.obtainMessage(2));
						}else{
							activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON is treated like a failed load, so the retry view is shown.
					activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
				}
			}
		},new Runnable() {
			@Override
			public void run() {
				activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
			}
			
		});
	}
	
		
	//百度排行榜适配器
	private class RankBdAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count includes padding nulls, so the grid always draws whole rows of three.
			return baidu_catlist != null ? baidu_catlist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return baidu_catlist != null ? baidu_catlist.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; nothing here keeps a separate key.
			return position;
		}

		class ViewHolder {
			View right_line;
			TextView rank_title;
		}
 
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				// Inflating with a null parent ignores the layout parameters of the item's root
				// view.
				convertView = mInflater.inflate(R.layout.book_rank_girdview_item, null);
				holder.rank_title = (TextView) convertView.findViewById(R.id.textView_title);
				holder.right_line = convertView.findViewById(R.id.right_line);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A padding cell leaves the title untouched.
			if(baidu_catlist.get(position)!=null){
				holder.rank_title.setText((String) baidu_catlist.get(position).get("itemTextTitle"));
			}
			
			//去除右边的竖线
			if ((position + 1) % 3 == 0) {
				holder.right_line.setVisibility(View.GONE);
			}

			return convertView;
		}
	};
 
	//其他排行榜适配器
	private class RankGbAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return other_catlist != null ? other_catlist.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return other_catlist != null ? other_catlist.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			View right_line;
			TextView rank_title;
		}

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

			// Padding cells from OtherRankSequence are null and get no title.
			if(other_catlist.get(position)!=null){
				holder.rank_title.setText((String) other_catlist.get(position).get("itemTextTitle"));
			}
			//去除右边的竖线
			if ((position + 1) % 3 == 0) {
				holder.right_line.setVisibility(View.GONE);
			}

			return convertView;
		}
	};
}
