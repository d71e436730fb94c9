package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.custom.RankGridView;
import com.valrorio.rrtxt.entrybeans.CategoryEntry;
import com.valrorio.rrtxt.entrybeans.CategoryListBean;
import com.valrorio.rrtxt.entrybeans.GenerCategoryEntry;
import com.valrorio.rrtxt.entrybeans.KeywordEntry;
import com.valrorio.rrtxt.entrybeans.RankCategoryBean;
import com.valrorio.rrtxt.entrybeans.RankChildCateEntry;
import com.valrorio.rrtxt.index.books.BookListActivity;
import com.valrorio.rrtxt.index.books.BookRankListActivity;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BookIndexActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private View bookcity_view;
	private LinearLayout progress_gobol_linear;//进度条
	private LinearLayout network_promt_linearlayout;//网络加载
	private LinearLayout loading_reset_linear;//再次加载
	private LinearLayout bookcity_category_linear;//书城分类
	private LinearLayout bookcity_rank_linear;//书城排行榜
	private EditText book_author_name;//图书名称
	private ImageView search_book_img;//搜索箭头
	private ImageView delete_edit_img;//删除图标
	
	private LinearLayout book_rank_linear;//排行布局
	private LinearLayout book_category_linear;//分类布局
	private LinearLayout book_search_linear;//检索布局
	private TextView book_rank_line;//排行直线条
	private TextView book_category_line;//分类直线条
	private TextView book_search_line;//检索直线条
	private TextView book_rank;//排行榜
	private TextView book_category;//分类
	private TextView book_search;//检索
	private ImageView boy_cate_img;//男生分类
	private ImageView gril_cate_img;//女生分类
	private ScrollView rank_scrollview;
	
	private RankGridView rank_gridView;//百度排行榜
    private RankGridView gbrank_gridView;//其他排行榜
    private GridView cate_gridView;//图书分类
    
    
    
    private ArrayList<HashMap<String, Object>> catlist = null;//百度 分类排行
	private ArrayList<HashMap<String,Object>> catlist1 = null;//其他 分类排行
	
    private ArrayList<HashMap<String,Object>> catelist =  null;//书城图书分类
    
    private RankCategoryBean rankCategorybean;
    
    private Toast toast;//自定义Toast
    
    private ListView keylistview;//关键字listview
    private ListView cachekeylistview;//关键字Cachelistview

    private List<KeywordEntry> keywordList;
    
    private KwAdapter kwadapter = null;
    private String[] keywords = null;
    private KeywordAdapter keyadapter = null;
    
    private LinearLayout search_keys_linear;//搜索关键词容器
    private LinearLayout search_cache_keys_linear;//历史搜索容器
    
    
    
	/**
	 * Binds the shared search bar and the three tab headers. This must run before
	 * initBookCitySearch, which adds a listener to book_author_name.
	 */
	private void initBookCity(){
		
		progress_gobol_linear = (LinearLayout)bookcity_view.findViewById(R.id.progress_gobol_linear);
		network_promt_linearlayout = (LinearLayout)bookcity_view.findViewById(R.id.network_promt_linearlayout);
		loading_reset_linear = (LinearLayout)bookcity_view.findViewById(R.id.loading_reset_linear);
		book_author_name = (EditText)bookcity_view.findViewById(R.id.book_author_name);
		search_book_img = (ImageView)bookcity_view.findViewById(R.id.search_book_img);
		delete_edit_img = (ImageView)bookcity_view.findViewById(R.id.delete_edit_img);
		
		book_rank_linear = (LinearLayout)bookcity_view.findViewById(R.id.book_rank_linear);
		book_category_linear = (LinearLayout)bookcity_view.findViewById(R.id.book_category_linear);
		book_search_linear = (LinearLayout)bookcity_view.findViewById(R.id.book_search_linear);
		
		book_rank_line = (TextView)bookcity_view.findViewById(R.id.book_rank_line);
		book_category_line = (TextView)bookcity_view.findViewById(R.id.book_category_line);
		book_search_line = (TextView)bookcity_view.findViewById(R.id.book_search_line);
		
		book_rank = (TextView)bookcity_view.findViewById(R.id.book_rank);
		book_category = (TextView)bookcity_view.findViewById(R.id.book_category);
		book_search = (TextView)bookcity_view.findViewById(R.id.book_search);
		
		loading_reset_linear.setOnClickListener(this);
		search_book_img.setOnClickListener(this);
		delete_edit_img.setOnClickListener(this);
		
		book_rank_linear.setOnClickListener(this);
		book_category_linear.setOnClickListener(this);
		book_search_linear.setOnClickListener(this);
		
		// The search field starts empty, so the clear icon starts hidden; onTextChanged toggles it
		// afterwards.
		delete_edit_img.setVisibility(View.GONE);
		
		
		book_author_name.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event ) {
				
				// Reacts only to ACTION_DOWN, so one Enter press triggers one search rather than
				// one for the press and one for the release.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					// 缩回输入法
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
		            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		            
					// 搜索
					searchBooks();
					
				}
					// Returning false leaves the key event unconsumed, so other handling of the
					// key still runs.
					return false;
				}
			});
		
		
		//侦听事件，搜索框内容发生变化时，将触发此事件
		book_author_name.addTextChangedListener(new TextWatcher(){

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The clear icon is shown only while the field holds text.
				if((s.toString() != null ) && !(s.toString().equals(""))){
					//删除小图标可见
					delete_edit_img.setVisibility(View.VISIBLE);
				}else{
					//删除小图标不可见
					delete_edit_img.setVisibility(View.GONE);
				}
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			public void afterTextChanged(Editable s) {
				
			}
			
		});
	
	
	}
	/**
	 * 初始化排行榜Layout布局
	 */
	private void initBookRank(){
		
		bookcity_rank_linear = (LinearLayout)bookcity_view.findViewById(R.id.bookcity_rank_linear);
        rank_scrollview = (ScrollView)bookcity_view.findViewById(R.id.rank_scrollview);
		boy_cate_img = (ImageView)bookcity_view.findViewById(R.id.boy_cate_img);
		gril_cate_img = (ImageView)bookcity_view.findViewById(R.id.gril_cate_img);
		rank_gridView = (RankGridView)bookcity_view.findViewById(R.id.bookcityrank_gridView);
		gbrank_gridView = (RankGridView)bookcity_view.findViewById(R.id.bookcitygbrank_gridView);
		boy_cate_img.setOnClickListener(this);
		gril_cate_img.setOnClickListener(this);
		rank_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gbrank_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		//进入百度排行榜内容
		rank_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				//判断网络是否可用
			   if(!ActivityUtils.isNetWorkAvailable(mContext)){
				   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
			   }else{
				  // Padded cells hold null, so a tap on one starts nothing.
				  Object obj =  rank_gridView.getAdapter().getItem(arg2);
				  if(null != obj){
					  HashMap<String, Object> map = (HashMap<String, Object>) obj;
					  String  id = (String) map.get("itemId"); 
					  String title = (String) map.get("itemTextTitle");
					  
					  Intent intent = new Intent(mContext,BookRankListActivity.class);
					  // The category id comes from rankCategorybean, which must already be set
					  // when a cell is tapped. baiduMenus is passed as the left menu of the
					  // ranking list.
					  intent.putExtra("category_id",rankCategorybean.getRank_all_categorys().getBaidu_category().getCategory_id()+"");
					  intent.putExtra("sub_category_id",id);
					  intent.putExtra("rtitle",title);
					  intent.putExtra("rankCate","baidu");
					  intent.putExtra("ranktitle",getString(R.string.baidu_search_text));
					  intent.putExtra("leftmenus",baiduMenus);
					  
					  ActivityUtils.jump(mContext, intent);
				
				  }
			   }
				
			}
		});
		
		
		//进入其他排行榜内容
		gbrank_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				//判断网络是否可用
				 if(!ActivityUtils.isNetWorkAvailable(mContext)){
					   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
				   }else{
					   Object obj = gbrank_gridView.getAdapter().getItem(arg2);
					   if(null != obj){
						   HashMap<String, Object> map = (HashMap<String, Object>) obj;
						  String  id = (String) map.get("itemId"); 
						  String title = (String) map.get("itemTextTitle");
						  
						  Intent intent = new Intent(mContext,BookRankListActivity.class);
						  // For the other rankings the cell's own id is sent as category_id, and
						  // the cell title is used as the page title.
						  intent.putExtra("category_id",id);  
						  intent.putExtra("rankCate","goobbook");
						  intent.putExtra("ranktitle",title);
						  ActivityUtils.jump(mContext, intent);
					
					  }
				  }
				
			}
		});
		
	
	}
	
	
	
	/**
	 * 拉去分类排行榜数据
	 */
	private void loadRankData() {
		// When offline, only the network prompt is shown and no request is made.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			network_promt_linearlayout.setVisibility(View.VISIBLE);
		}else{
			
			requestRankData();
			
		}
		
	}
	 
	/**
	 * 构造排行榜显示数据
	 * @param rankCategory 百度与其他排行榜数据
	 */
	private void buildRankData(RankCategoryBean rankCategory) {
		
		 catlist = ranksequence(rankCategory.getRank_all_categorys().getBaidu_category().getSub_category_info());
		 RankBdAdapter bdAdpater = new RankBdAdapter();
	     rank_gridView.setAdapter(bdAdpater);
		 
	     catlist1 = ranksequence1(rankCategory.getRank_all_categorys().getOther_catergory());
		 RankGbAdapter gbAdapter = new RankGbAdapter();
		 gbrank_gridView.setAdapter(gbAdapter);
		 
	}
	//百度榜左侧菜单
	private String baiduMenus;
	/**
	 * 分类排序,占位
	 * @param childCates  百度 
	 */
	private ArrayList<HashMap<String, Object>> ranksequence(List<RankChildCateEntry> childCates){
		
		// Builds one map per child category and, alongside it, the Baidu left-menu string as
		// "name&id" pairs joined by commas. For children ("A", 3) and ("B", 5) this gives
		// "A&3,B&5". The id is stored as a String because the click listener casts "itemId" to
		// String.
		ArrayList<HashMap<String, Object>> catlist =  new ArrayList<HashMap<String, Object>>();
		
		if(null != childCates&& childCates.size()>0){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<childCates.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				String catename=childCates.get(i).getSub_category_name(); 
				int cateid=childCates.get(i).getSub_id();
				map.put("itemTextTitle", catename);   
				map.put("itemId", cateid+"");
				catlist.add(map);
				sb.append(catename).append("&").append(cateid).append(",");
			}
			// Pads the list to a multiple of three with null entries, e.g. 7 children gives 7 % 3
			// == 1, so two nulls make 9. The grid click listeners skip null items, so these cells
			// do nothing when tapped.
			if(childCates.size()%3 == 1){
				catlist.add(null);
				catlist.add(null);
			}else if(childCates.size()%3 == 2){
				catlist.add(null);
			}
			
			// Drops the trailing comma. This only runs for a non-empty list, so an empty or null
			// input leaves baiduMenus at its previous value.
			baiduMenus = sb.deleteCharAt(sb.length()-1).toString();
			return catlist;
		}else{
			return catlist;
		}
	}
	
	/**
	 * 分类排序,占位
	 * @param childCates  其他 
	 */
	private ArrayList<HashMap<String, Object>> ranksequence1(List<GenerCategoryEntry> childCates){
		// Same as ranksequence, but for the other ranking lists. The id already arrives as a
		// String and no menu string is built.
		ArrayList<HashMap<String, Object>> catlist =  new ArrayList<HashMap<String, Object>>();
		if(null != childCates && childCates.size()>0){
			
			for(int i =0;i<childCates.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				String catename=childCates.get(i).getCategory_name(); 
				String cateid=childCates.get(i).getCatergory_id();
				map.put("itemTextTitle", catename);   
				map.put("itemId", cateid);
				catlist.add(map);
			}
			
			// Same padding to a multiple of three with nulls, which the gbrank click listener
			// ignores.
			if(childCates.size()%3 == 1){
				catlist.add(null);
				catlist.add(null);
			}else if(childCates.size()%3 == 2){
				catlist.add(null);
			}
			
			return catlist;
		}else{
			return catlist;
		}
		
	}
	
	/**
	 * 书城图书分类页面初始化
	 */
	private void initBookCateroty(){
		
		bookcity_category_linear = (LinearLayout)bookcity_view.findViewById(R.id.bookcity_category_linear);
	    cate_gridView = (GridView)bookcity_view.findViewById(R.id.bookcity_gridView);
	    cate_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    
	  //进入图书分类内容
	    cate_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
			public void onItemClick(AdapterView<?> arg0, View arg1, int argPos,long arg3) {
				if(!ActivityUtils.isNetWorkAvailable(mContext)){
				   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
				}else{
					// sequence adds no null padding, so every item here is a map.
					Object obj = cate_gridView.getAdapter().getItem(argPos);
					HashMap<String, Object> map = (HashMap<String, Object>) obj;
					
					String  id = (String) map.get("itemId"); 
					String title = (String) map.get("itemTextTitle");
					
					Intent intent = new Intent(mContext,BookListActivity.class);
					intent.putExtra("categoryid",id);
					intent.putExtra("categorytitle",title);
					intent.putExtra("from","cate");
					ActivityUtils.jump(mContext, intent);
					
				}
				
			}
		});
	    
	}
	
	/**
	 * 拉去书城图书分类数据
	 */
	private void loadCategoryData(){
		// When offline, only the network prompt is shown and no request is made.
		if(!ActivityUtils.isNetWorkAvailable(mContext)){
			network_promt_linearlayout.setVisibility(View.VISIBLE);
		}else{
		  requestCategoryData();
		}
		
}
	/**
	 * 获取书城图书分类数据
	 * @param categoryListBean
	 */
	private void buildCateData(CategoryListBean categoryListBean){

		 // Rebuilds catelist before a new adapter is attached to the grid.
		 catelist = sequence(categoryListBean.getCategory());
		 CategoryAdapter cateAdpater = new CategoryAdapter();
		 cate_gridView.setAdapter(cateAdpater);
		 	
	}
	
	/**
	 * 书城图书分类显示次序
	 * 
	 */
	private  ArrayList<HashMap<String, Object>> sequence(List<CategoryEntry> entrys){
		// Ids are parsed with Integer.parseInt, so a non-numeric id throws NumberFormatException.
		// The order of the resulting list is whatever CheckSumUtils.sequence returns.
		ArrayList<HashMap<String,Object>> catlist = new ArrayList<HashMap<String,Object>>();
		Vector<Integer> cids = new Vector<Integer>();		
		for(int i=0; i< entrys.size(); i++){
			cids.add(Integer.parseInt(entrys.get(i).getId()));
		}
		
		cids = CheckSumUtils.sequence(cids);
		
		// temp marks the last position of the previous white pair. Positions 1-2 are white, 3-4
		// gray, 5-6 white (temp 2, offsets 3 and 4, then temp becomes 6), 7-8 gray, 9-10 white,
		// 11-12 gray.
		int temp = 1;
		
		for(int j=1;j<=cids.size();j++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			if(j==1||j==2){
				if(j==1){
					map.put("itemImage", R.drawable.category_white_item_click);
				}else{
					map.put("itemImage", R.drawable.category_white_item_click_01);
				}
				temp=j;
			}
			
			if(j==3||j==4||j==7||j==8||j==11||j==12){
				if(j==3||j==7||j==11){
					map.put("itemImage", R.drawable.category_gray_item_click);
				}else{
					map.put("itemImage", R.drawable.category_gray_item_click_01);
				}				
			}
			
			if((j-temp)==3||(j-temp)==4){
				if((j-temp)==3){	
					map.put("itemImage", R.drawable.category_white_item_click);
				}
				if((j-temp)==4){
					map.put("itemImage", R.drawable.category_white_item_click_01);
					temp=j;
				}
			}			
		
			// Cover images exist only for positions 1 to 12; later positions get no
			// "itemCateImage".
			initCateImg(map,j);
			
			// Finds the entry whose id equals the sorted id at this position. The Integer is
			// unboxed, so values are compared, not references. If no entry matches, the map has no
			// title, count or id.
			for(int k=0; k<entrys.size();k++){
						
				if(cids.get(j-1)==Integer.parseInt(entrys.get(k).getId())){
					map.put("itemTextTitle", entrys.get(k).getName());
					map.put("itemTextNumber", entrys.get(k).getCount());
					map.put("itemId",entrys.get(k).getId());
					break;
				}
			}
			
			catlist.add(map);
		}
		return catlist;		
	}
	
	
	
	
	/**
	 * 图片填充
	 * 
	 */ 
	private void initCateImg(HashMap<String, Object> map,int index){
		
		// Picks the cover by display position, not by category id, so the artwork follows the
		// order produced by sequence.
		switch(index){
		
		case 1:
			map.put("itemCateImage", R.drawable.stacks_xuanhuan_qihuan);
			break;
		case 2:
			map.put("itemCateImage", R.drawable.stacks_dushi_xiaoyuan);
			break;
		case 3:
			map.put("itemCateImage", R.drawable.stacks_gudai_yanqing);
			break;
		case 4:
			map.put("itemCateImage", R.drawable.stacks_wuxia_xianxia);
			break;
		case 5:
			map.put("itemCateImage", R.drawable.stacks_youxi_jijing);
			break;
		case 6:
			map.put("itemCateImage", R.drawable.stacks_xingji_kehuan);
			break;
		case 7:
			map.put("itemCateImage", R.drawable.stacks_lishi_junshi);
			break;
		case 8:
			map.put("itemCateImage", R.drawable.stacks_lingyi_tuili);
			break;
		case 9:
			map.put("itemCateImage", R.drawable.stacks_tongren_danmei);
			break;
		case 10:
			map.put("itemCateImage", R.drawable.stacks_mingren_zhuanji);
			break;
		case 11:
			map.put("itemCateImage", R.drawable.stacks_jingguan_lizhi);
			break;
		case 12:
			map.put("itemCateImage", R.drawable.stacks_keji_jiaoyu);
			break;
		}
		
	}
	
	/**
	 * 书城检索页面初始化
	 * 
	 */
	private void initBookCitySearch(){
		
		
		
		 search_keys_linear = (LinearLayout)bookcity_view.findViewById(R.id.search_keys_linear);
		 search_cache_keys_linear = (LinearLayout)bookcity_view.findViewById(R.id.search_cache_keys_linear);
		
		 keylistview = (ListView)bookcity_view.findViewById(R.id.keylistview);
		 cachekeylistview = (ListView)bookcity_view.findViewById(R.id.cachekeylistview);
		
		 book_author_name.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Tapping the search field loads the cached keywords.
				getKeywordsFromCache();
				book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
				
			}
		});
		keylistview.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    kwadapter = new KwAdapter();
		keylistview.setAdapter(kwadapter);
		keyadapter = new KeywordAdapter();
		cachekeylistview.setAdapter(keyadapter);
		
		keylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				if(!ActivityUtils.isNetWorkAvailable(mContext)){
				   toast = DialogUtils.showCustomToastNoImg(mContext,toast,BookIndexActivity.this,R.id.toast_show_text,getString(R.string.please_check_network_connect));
				}else{
					// The position indexes keywordList, so it has to match what is shown in
					// keylistview.
					book_author_name.setText(keywordList.get(position).getName());
					book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
					searchBooks();
				}
				
			}
		});
		
		cachekeylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view , int posigin, long id) {
				
				 // The cached-keyword list indexes the keywords array, not keywordList. Unlike the
				 // hot-keyword list, no network check is made before searching.
				 book_author_name.setText(keywords[posigin]);
				 book_author_name.setTextColor(getResources().getColor(R.color.rank_bottom_word_color));
				 searchBooks();
				
			}
		});
		
		
	}
	
}
