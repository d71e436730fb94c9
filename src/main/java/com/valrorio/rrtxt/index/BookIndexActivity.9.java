package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.custom.CustomViewPager;
import com.valrorio.rrtxt.entrybeans.KeywordEntry;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen with three pager pages for shelf, city and setting, switched by the top tabs.
 */
public class BookIndexActivity extends Activity implements View.OnClickListener {
	/**
	 * 书架，书城，设置
	 */
	private LinearLayout book_shelf_linear,book_city_linear,book_setting_linear;
	private TextView book_shelf,book_city,setting;
	private ImageView book_shelf_img,book_city_img,book_setting_img;
	private Context mContext;
	//书城下边两个gridview
	private ArrayList<HashMap<String, Object>> catlist = null;
	private ArrayList<HashMap<String, Object>> catlist1 = null;
	private ArrayList<HashMap<String, Object>> catelist = null;
	private String[] keywords = null;
	/**
	 * viewFlag mirrors the selected pager page (0 shelf, 1 city, 2 setting). childViewFlag selects
	 * the book-city subpage.
	 */
	private int viewFlag = 0,childViewFlag=1; 
	private List<KeywordEntry> keywordList;
	private String keyword;
	private LayoutInflater mInflater;
	private CustomViewPager mViewPager;
	private ArrayList<View> mViews;
	
	/**
	 * Backs the category grid from catelist. A null list shows an empty grid.
	 */
	private class CategoryAdapter extends BaseAdapter {
    	@Override
		public int getCount() {
            return catelist != null ? catelist.size() : 0;
    	}  
			
    	@Override
        public Object getItem(int position) { 
            return catelist != null ? catelist.get(position) : null;  
        }  

        @Override
        public long getItemId(int position) {  
            return position;  
        }  

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	ViewHolder holder;

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.book_cate_girdview_item, null);
				holder.cate_bg_linear = (LinearLayout)convertView.findViewById(R.id.cate_bg_linear);
				holder.imageView_cateImage = (ImageView) convertView.findViewById(R.id.imageView_cateImage);
				holder.cate_title = (TextView) convertView.findViewById(R.id.cate_title);
				holder.cate_number = (TextView) convertView.findViewById(R.id.cate_number);
				holder.right_line = convertView.findViewById(R.id.right_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A null entry skips the bind, so a recycled view keeps the previous item's image and
			// text.
			if (catelist.get(position) != null) {
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
                        ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// The map must hold Integer resource ids under "itemImage" and "itemCateImage",
				// and Strings under the text keys. Any other type throws ClassCastException.
				holder.cate_bg_linear.setBackgroundDrawable(getResources().getDrawable((Integer)catelist.get(position).get("itemImage")));
				holder.imageView_cateImage.setImageResource((Integer)catelist.get(position).get("itemCateImage"));
				holder.cate_title.setText((String) catelist.get(position).get("itemTextTitle"));
				holder.cate_number.setText((String) catelist.get(position).get("itemTextNumber"));
			}
			
			// Two-column grid: the right divider is hidden on every second item. For example,
			// position 1 gives (1+1)%2 == 0, so it is hidden, while position 0 keeps it.
			if((position+1) % 2 == 0) {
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
	
	/**
	 * Shows the cached search keywords from the keywords array, each with a delete button. A null
	 * array shows no rows.
	 */
	class KeywordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return keywords == null ? 0: keywords.length;
        }

        @Override
        public Object getItem(int position) {
            return keywords == null ? null : keywords[position];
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
                convertView = mInflater.inflate(R.layout.keyword_item, null);
                holder.keyword = (TextView) convertView.findViewById(R.id.keyword_text);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.keyword.setText(keywords[position]);
            String keyword = keywords[position];
            // The listener is set again on every bind. A recycled row therefore deletes the
            // keyword it shows now, not the one it was first inflated for.
            holder.delete.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                	deleteCacheKeyword(keyword);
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
	 * Lists the KeywordEntry names from keywordList. A null list shows no rows.
	 */
	class KwAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return keywordList == null ? 0 : keywordList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return keywordList == null ? null : keywordList.get(position);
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
                convertView = mInflater.inflate(R.layout.kw_item, null);
                holder.keyword = (TextView)convertView.findViewById(R.id.keyword_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            KeywordEntry entry = keywordList.get(position);
            holder.keyword.setText(entry.getName());
            
            return convertView;
        }
        
        class ViewHolder {
            public TextView keyword;
        }
	}
	
	/**
	 * Ranking grid fed by catlist, three items per row.
	 */
	private class RankBdAdapter extends BaseAdapter{
		
        @Override
        public int getCount() {
            return catlist != null ? catlist.size() : 0;
        }
            
        @Override
        public Object getItem(int position) { 
            return catlist != null ? catlist.get(position) : null;  
        }  

        @Override
        public long getItemId(int position) {  
            return position;  
        }  

        @Override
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

			if (catlist.get(position) != null) {
				holder.rank_title.setText((String) catlist.get(position).get("itemTextTitle"));
			}
			// Three-column grid: positions 2, 5, 8, and so on hide the right divider, because
			// (2+1)%3 == 0.
			if((position+1) % 3 == 0) {
				holder.right_line.setVisibility(View.GONE);
			} else {
				holder.right_line.setVisibility(View.VISIBLE);
			}
			return convertView;
        }
        
        class ViewHolder {
			
			TextView rank_title;			
			View right_line;
		}
    }
       
	/**
	 * Same layout and divider rule as RankBdAdapter, but fed by catlist1.
	 */
	private class RankGbAdapter extends BaseAdapter{
			
		@Override
		public int getCount() {
			return catlist1 != null ? catlist1.size() : 0;
		}
				
		@Override
		public Object getItem(int position) { 
			return catlist1 != null ? catlist1.get(position) : null;  
		}  
	
		@Override
		public long getItemId(int position) {  
			return position;  
		}  
	
		@Override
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
	
			if (catlist1.get(position) != null) {
				holder.rank_title.setText((String) catlist1.get(position).get("itemTextTitle"));
			}
			if((position+1) % 3 == 0) {
				holder.right_line.setVisibility(View.GONE);
			} else {
				holder.right_line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		    
		class ViewHolder {
			
			TextView rank_title;			
			View right_line;
		}
	}
	
	/**
	 * Page index equals the position in mViews. destroyItem only detaches the view and leaves it
	 * in mViews, so it can be added again later.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}
			
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}
	}
	
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Each case stops the running animation, records the page in viewFlag, and highlights only
		 * the selected tab. The highlight uses the selected background, the "cur" icon and white
		 * text, while the other tabs get the plain background and gray text.
		 */
		@Override
		public void onPageSelected(int position) {
			if(position == 0)
			{
				if(position == 0)
				{
					mViewPager.setCurrentItem(position);
				}
				else
				{
					mViewPager.setCurrentItem(position);
				}
			}
			switch(position)
			{
				case 0:
					clearOperatingAnim();
					viewFlag = 0;
					book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
					book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_shelf_img.setImageResource(R.drawable.public_top_icon_rack_cur);
					book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
					book_city_img.setImageResource(R.drawable.public_top_icon_store);
					book_shelf.setTextColor(getResources().getColor(R.color.white));
					setting.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					book_city.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					
					// If the click-tips record already contains "0_1" or "1_0", page 0 returns
					// before the tip check. Nothing follows the switch, so returning here ends the
					// same way as reaching the break.
					String clickTips = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips",null);
					if(null != clickTips && (clickTips.contains("0_1") || clickTips.contains("1_0"))) {
						return;
					}
					String tip = SharedprefUtil.get(mContext, "promt_bookshelf_tips",null);
					// The equality test guarantees parseInt only ever receives "0", so it cannot
					// throw here.
					if(null != tip && tip.equals("0")) {
						showTips(Integer.parseInt(tip));
					}
					break;
				case 1:
					clearOperatingAnim();
					viewFlag = 1;
					book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
					book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
					book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
					book_city_img.setImageResource(R.drawable.public_top_icon_store_cur);
					book_shelf.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					setting.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					book_city.setTextColor(getResources().getColor(R.color.white));
					// childViewFlag picks which book-city subpage to reload: 1 loads ranking, 2
					// loads category, and any other value loads search. It starts at 1, so the
					// first visit shows ranking.
					if(childViewFlag == 1){
						rankData();
					} else if(childViewFlag == 2){
						categoryData();
					} else {
						searchData();
					}
					clickTips = SharedprefUtil.get(mContext, "promt_bookshelf_click_tips",null);
					// Unlike page 0, a null click-tips value also suppresses the tip here. The tip
					// needs a stored value that contains neither "0_1" nor "1_0", and a stored tip
					// of "1".
					if(!(null != clickTips && (clickTips.contains("0_1") || clickTips.contains("1_0"))) && null != clickTips) {
						tip = SharedprefUtil.get(mContext, "promt_bookshelf_tips",null);
						if(null != tip && tip.equals("1")) {
							showTips(Integer.parseInt(tip));
						}
					}
					break;
				case 2:
					clearOperatingAnim();
					viewFlag = 2;
					book_shelf_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_city_linear.setBackgroundColor(getResources().getColor(R.color.top_bs_bg_color));
					book_setting_linear.setBackgroundColor(getResources().getColor(R.color.top_bscg_bg_color));
					book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
					book_setting_img.setImageResource(R.drawable.public_top_icon_setting_cur);
					book_city_img.setImageResource(R.drawable.public_top_icon_store);
					book_shelf.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					setting.setTextColor(getResources().getColor(R.color.white));
					book_city.setTextColor(getResources().getColor(R.color.rank_word_gray_color));
					break;
			}
		}
	}	
}
