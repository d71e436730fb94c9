/*
 * Wires the book-city page: three bottom menu entries for rank, category and search, a search box
 * with search and clear icons, and a network-error view with a reload button, all looked up in the
 * activity's bookcity_view. Each menu click records the selected child in child_menu_flag and asks
 * the matching helper on the activity to load its data; reload repeats that load for the recorded
 * child. updateBookCityMenu resets the page and highlights one menu entry, and the getters hand
 * the containers out. init must run before updateBookCityMenu or any view getter, since it sets
 * every view field.
 */
package com.valrorio.rrtxt.activity.index;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;

public class IndexCity 
{
	//导航按钮
	private ImageView bottomMenuRankImage;
	private ImageView bottomMenuCategoryImage;
	private ImageView bottomMenuSearchImage;
	private TextView bottomMenuRankText;
	private TextView bottomMenuCategoryText;
	private TextView bottomMenuSearchText;
	//搜索输入
	private EditText search_input;
	//搜索图标
	private ImageView search_book_img;
	//删除图标
	private ImageView delete_edit_img;
	//排行榜容器
	private LinearLayout bookcity_rank_linear;
	//排行榜滚动容器
	private  ScrollView rank_scrollview;
	//分类容器
	private LinearLayout bookcity_category_linear;
	//搜索关键字容器
	private LinearLayout search_keys_linear;
	//搜索关键字缓存容器
	private LinearLayout search_cache_keys_linear;
	//加载失败试图
	public LinearLayout network_error_linearlayout;
	//加载失败点击试图
	public LinearLayout loading_reset_linear;
	/**
	 * Selected child: 1 rank, 2 category, any other value search; it starts at 1, so a reload
	 * before any menu click loads the rank data.
	 */
	private int child_menu_flag = 1;
	//首页响应
	private IndexActivity activity = null;
	public IndexCity(IndexActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Needs activity.bookcity_view to be inflated already, because every view here is found inside
	 * it.
	 */
	public void init()
	{
		LinearLayout bottomMenuRankLinear = (LinearLayout) activity.bookcity_view.findViewById(R.id.bottom_menu_rank_linear);
		LinearLayout bottomMenuCategoryLinear = (LinearLayout) activity.bookcity_view.findViewById(R.id.bottom_menu_category_linear);
		LinearLayout bottomMenuSearchLinear = (LinearLayout) activity.bookcity_view.findViewById(R.id.bottom_menu_search_linear);
		bottomMenuRankLinear.setOnClickListener(clickRankMenu());
		bottomMenuCategoryLinear.setOnClickListener(clickCategoryMenu());
		bottomMenuSearchLinear.setOnClickListener(clickSearchMenu());
		
		//导航菜单图标
		bottomMenuRankImage = (ImageView) activity.bookcity_view.findViewById(R.id.bottom_menu_rank_image);
		bottomMenuCategoryImage = (ImageView) activity.bookcity_view.findViewById(R.id.bottom_menu_category_image);
		bottomMenuSearchImage = (ImageView) activity.bookcity_view.findViewById(R.id.bottom_menu_search_image);
		//导航文字
		bottomMenuRankText = (TextView) activity.bookcity_view.findViewById(R.id.bottom_menu_rank_text);
		bottomMenuCategoryText = (TextView) activity.bookcity_view.findViewById(R.id.bottom_menu_category_text);
		bottomMenuSearchText = (TextView) activity.bookcity_view.findViewById(R.id.bottom_menu_search_text);
		//搜索响应事件
		search_input = (EditText) activity.bookcity_view.findViewById(R.id.search_input);
		search_book_img = (ImageView) activity.bookcity_view.findViewById(R.id.search_book_img);
		delete_edit_img = (ImageView) activity.bookcity_view.findViewById(R.id.delete_edit_img);
		//排行榜模板
		bookcity_rank_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.bookcity_rank_linear);
		rank_scrollview = (ScrollView) activity.bookcity_view.findViewById(R.id.rank_scrollview);
		//分类模板
		bookcity_category_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.bookcity_category_linear);
		//搜索模板
		search_keys_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.search_keys_linear);
		search_cache_keys_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.search_cache_keys_linear);
		
		search_book_img.setOnClickListener(clickSearch());
		delete_edit_img.setOnClickListener(clickSearchDelete());
		// The clear icon starts hidden and is exposed through getdeleteEditImg.
		delete_edit_img.setVisibility(View.GONE);
		
		network_error_linearlayout = (LinearLayout) activity.bookcity_view.findViewById(R.id.network_error_linearlayout);
		loading_reset_linear = (LinearLayout) activity.bookcity_view.findViewById(R.id.loading_reset_linear);
		loading_reset_linear.setOnClickListener(clickReload());
	}
	
	
	/**
	 * 重新加载数据
	 * @return
	 */
	private View.OnClickListener clickReload()
	{
		// Offline, only a toast appears; online, the data for the current child is loaded again.
		return new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				boolean isNetOk = NetworkUtils.isNetWorkAvailable(activity);
				if(!isNetOk)
				{
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
				}
				else
				{
					// Uses the 1/2/other numbering of child_menu_flag, so a flag of 3, or any
					// unexpected value, reloads the search data.
					switch(getChildView())
					{
						case 1:
							activity.index_city_rank.clickRankData();
							break ;
						case 2:
							activity.index_city_category.clickCategoryData();
							break ;
						default:
							activity.index_city_search.clickSearchData();
							break;
					}
				}
			}
		};
	}
			 
	
    /**
	 * 点击“搜索”菜单相应
	 * 
	 * @return
	 */
	private View.OnClickListener clickSearchMenu() 
	{
		return new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The flag is set before the load starts, so a later reload targets the same
				// child.
				setChildView(3);
				activity.index_city_search.clickSearchData();
			}
		};
	}

	/**
	 * 点击“分类”菜单相应
	 * 
	 * @return
	 */
	private View.OnClickListener clickCategoryMenu() 
	{
		return new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setChildView(2);
				activity.index_city_category.clickCategoryData();
			}
		};
	}

	/**
	 * 点击“排行榜”菜单相应
	 * 
	 * @return
	 */
	private View.OnClickListener clickRankMenu() 
	{
		return new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				setChildView(1);
				activity.index_city_rank.clickRankData();
			}
		};
	}
	
	
	/**
	 *	 清空搜索框
	 * @return
	 */
	private View.OnClickListener clickSearchDelete() 
	{
		return new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Only the text is cleared; the clear icon's visibility is left as it is.
				getSearchInput().setText("");
			}
		};
	}
	
	
	/**
	 * 点击"搜索"按钮相应
	 * 
	 * @return
	 */
	private View.OnClickListener clickSearch() 
	{
		return new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Offline, the search is not run and only a toast appears.
				boolean isNetOk = NetworkUtils.isNetWorkAvailable(activity);
				if(!isNetOk)
				{
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
				}
				else
				{
					activity.index_city_search.searchBooks();
				}
			}
		};
	}
	
	
	/**
	 * 更新导航
	 * @param menu 0 排行榜, 1 分类, 2 搜索
	 */
	public void updateBookCityMenu(int menu)
	{
		//禁止滑动
		activity.topMenuViewPager.setSrcollable(false);
		// Disables swiping on the top pager, clears the search text and hides all five content
		// containers before restyling the menu. Its numbering is 0 rank, 1 category, 2 search, one
		// less than child_menu_flag's, and it does not change that flag.
		search_input.setText("");
		bookcity_rank_linear.setVisibility(View.GONE);
		rank_scrollview.setVisibility(View.GONE);
		bookcity_category_linear.setVisibility(View.GONE);
		search_keys_linear.setVisibility(View.GONE);
		search_cache_keys_linear.setVisibility(View.GONE);
		// Each entry gets its "on" icon and highlight colour only when menu equals its index; any
		// other value, such as -1 or 3, leaves all three off.
		bottomMenuRankImage.setBackgroundDrawable(activity.getResources().getDrawable((menu == 0 ? R.drawable.public_footer_icon_rank_on:R.drawable.public_footer_icon_rank_off)));
		bottomMenuCategoryImage.setBackgroundDrawable(activity.getResources().getDrawable((menu == 1 ? R.drawable.public_footer_icon_cata_on:R.drawable.public_footer_icon_cata_off)));
		bottomMenuSearchImage.setBackgroundDrawable(activity.getResources().getDrawable((menu == 2 ? R.drawable.public_footer_icon_search_on:R.drawable.public_footer_icon_search_off)));
		
		bottomMenuRankText.setTextColor(activity.getResources().getColor((menu == 0 ? R.color.top_bscg_bg_color:R.color.emDivider)));
		bottomMenuCategoryText.setTextColor(activity.getResources().getColor((menu == 1 ? R.color.top_bscg_bg_color:R.color.emDivider)));
		bottomMenuSearchText.setTextColor(activity.getResources().getColor((menu == 2 ? R.color.top_bscg_bg_color:R.color.emDivider)));
		
		// When offline, the error view of activity.index_city is shown; this method never hides it
		// when the network is up.
		boolean isNetOk = NetworkUtils.isNetWorkAvailable(activity);
		if(!isNetOk)
		{
			activity.index_city.network_error_linearlayout.setVisibility(View.VISIBLE);
		}
	}
	
	public EditText getSearchInput()
	{
		return search_input;
	}

	/**
	 * Stores the value as given with no range check; getChildView returns it unchanged.
	 */
	public void setChildView(int v)
	{
		child_menu_flag = v;
	}
	
	public int getChildView()
	{
		return child_menu_flag;
	}
	
	public LinearLayout getSearchKeysLinear()
	{
		return search_keys_linear;
	}
	
	public LinearLayout getRankLinear()
	{
		return bookcity_rank_linear;
	}

	public ScrollView getRankScrollview()
	{
		return rank_scrollview;
	}
	
	public View getBookCategoryLinear()
	{
		return bookcity_category_linear;
	}

	public LinearLayout getSearchCacheKeysLinear()
	{
		return search_cache_keys_linear;
	}
	
	public ImageView getdeleteEditImg()
	{
		return delete_edit_img;
	}
	
}
