package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.custom.CustomViewPager;
import com.valrorio.rrtxt.entrybeans.BookEntryTemp;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.GenerCategoryEntry;
import com.valrorio.rrtxt.entrybeans.RankCategoryBean;
import com.valrorio.rrtxt.filedownload.DownloadManager;
import com.valrorio.rrtxt.index.books.BookRankListActivity;
import com.valrorio.rrtxt.index.help.HelpActivity;
import com.valrorio.rrtxt.login.UpdateVersionActivity;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.fb.FeedbackAgent;
import java.util.List;

/**
 * Main screen with three pager pages: shelf, store and settings. It handles all their clicks
 * through a single onClick, switched on view id.
 */
public class BookIndexActivity extends Activity implements View.OnClickListener {

	// 版本更新，意见反馈，使用帮助等布局
	private RelativeLayout feedback_linear, version_refresh_relative,user_help_relative;

	// 3G和wifi
	private LinearLayout allow_back_linear, refused_wifi_linear,
			allow_wifi_linear, three_dont_show_linear, close_threeg_linear,
			open_threeg_linear;
	private TextView allow_wifi, refused_wifi, open_threeg, clolse_threeg;

	private Context mContext;
	private View booksetting_view;
	private LinearLayout check_down_del_linear,check_refresh_linear, download_more_linear,delete_cancel_linear;

	// 切换title界面
	private LinearLayout book_shelf_linear, book_city_linear,
			book_setting_linear;
	private ImageView book_shelf_img, book_setting_img, book_city_img;
	private TextView book_shelf, setting, book_city;
	private CustomViewPager mViewPager;
	private Toast toast;

	private RankCategoryBean rankCategorybean;

	// 是否显示删除界面更新界面
	private boolean isUpdateFlag = false, isDeleteFlag = false;

	// 书籍id列表
	private List<String> bookids = null;
	// 所有书架列表数据
	private SparseArray<BookEntryTemp> bookList = new SparseArray<BookEntryTemp>();
	// 显示书城中排行分类搜索那个界面
	private int childViewFlag = 1;

	// 三个主界面切换标记，0 1 2
	private int viewFlag = 0;

	// 下载全部
	private DownloadManager downloadManager;

	private long ldownload_more_click = 0;

	private EditText book_author_name;
	private BookShelfAdapter shelfAdapter;

	/**
	 * booksetting_view must already be inflated. Every lookup and listener here goes through it.
	 */
	private void initSetting() {
		feedback_linear = (RelativeLayout) booksetting_view
				.findViewById(R.id.feedback_linear);// 意见反馈
		version_refresh_relative = (RelativeLayout) booksetting_view
				.findViewById(R.id.version_refresh_relative);// 版本升级
		user_help_relative  = (RelativeLayout) booksetting_view
				.findViewById(R.id.user_help_relative); 
		
		allow_back_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.allow_back_linear);// 不允许和允许
														// 默认图标切换
		refused_wifi_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.refused_wifi_linear);
		allow_wifi_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.allow_wifi_linear);

		three_dont_show_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.three_dont_show_linear); // 显示和默认不显示图标背景切换
		close_threeg_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.close_threeg_linear);
		open_threeg_linear = (LinearLayout) booksetting_view
				.findViewById(R.id.open_threeg_linear);

		allow_wifi = (TextView) booksetting_view.findViewById(R.id.allow_wifi);
		refused_wifi = (TextView) booksetting_view.findViewById(R.id.refused_wifi);
		open_threeg = (TextView) booksetting_view.findViewById(R.id.open_threeg);
		clolse_threeg = (TextView) booksetting_view
				.findViewById(R.id.clolse_threeg);

		feedback_linear.setOnClickListener(this);
		version_refresh_relative.setOnClickListener(this);
		user_help_relative.setOnClickListener(this);
		allow_wifi_linear.setOnClickListener(this);
		refused_wifi_linear.setOnClickListener(this);
		close_threeg_linear.setOnClickListener(this);
		open_threeg_linear.setOnClickListener(this);

	}

	private void checkSettingWifi() {
		// 根据保存的开关状态切换wifi和3G设置的显示，默认值为1
		if (1 == (SharedprefUtil.get(mContext,
				"allow_wifi_download_set_flag", 1))) {
			int save_id = R.drawable.allow_wifi_linear_01;
			int btn_img = R.drawable.setting_btn_off;
			int btn_hid_img = R.drawable.setting_btn_roll;
			allow_back_linear.setBackgroundResource(save_id);
			allow_wifi.setBackgroundResource(btn_img);
			refused_wifi.setBackgroundResource(btn_hid_img);
		} else {
			int save_id = R.drawable.allow_wifi_linear_02;
			int btn_img = R.drawable.setting_btn_roll;
			int btn_hid_img = R.drawable.setting_btn_on;
			allow_back_linear.setBackgroundResource(save_id);
			allow_wifi.setBackgroundResource(btn_img);
			refused_wifi.setBackgroundResource(btn_hid_img);
		}

		if (1 == (SharedprefUtil
				.get(mContext, "allow_ttg_download_img_flag", 1))) {
			int save_id = R.drawable.allow_wifi_linear_01;
			int btn_img = R.drawable.setting_btn_off;
			int btn_hid_img = R.drawable.setting_btn_roll;
			three_dont_show_linear.setBackgroundResource(save_id);
			open_threeg.setBackgroundResource(btn_img);
			clolse_threeg.setBackgroundResource(btn_hid_img);
		} else {
			int save_id = R.drawable.allow_wifi_linear_02;
			int btn_img = R.drawable.setting_btn_roll;
			int btn_hid_img = R.drawable.setting_btn_on;
			three_dont_show_linear.setBackgroundResource(save_id);
			open_threeg.setBackgroundResource(btn_img);
			clolse_threeg.setBackgroundResource(btn_hid_img);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry reloads whichever store sub-page is active: 1 is rank, 2 is category, and any
		// other value is search.
		case R.id.loading_reset_linear:
			if (childViewFlag == 1) {
				rankData();
			} else if (childViewFlag == 2) {
				categoryData();
			} else {
				searchData();
			}
			break;
		case R.id.book_shelf_linear:
			// viewFlag is also the pager index: 0 shelf, 1 store, 2 settings. The title bar
			// colours and icons below must be set to match it.
			viewFlag = 0;
			mViewPager.setCurrentItem(viewFlag);

			book_shelf_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bscg_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_setting_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack_cur);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
			book_city_img.setImageResource(R.drawable.public_top_icon_store);

			book_shelf.setTextColor(getResources().getColor(R.color.white));
			setting.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			book_city.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));

			break;
		case R.id.book_city_linear:
			viewFlag = 1;

			mViewPager.setCurrentItem(viewFlag);

			book_shelf_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bscg_bg_color));

			book_setting_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting);
			book_city_img.setImageResource(R.drawable.public_top_icon_store_cur);

			book_shelf.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			setting.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			book_city.setTextColor(getResources().getColor(R.color.white));
			// Entering the store reloads the sub-page last chosen, as kept in childViewFlag.
			if (childViewFlag == 1) {
				rankData();
			} else if (childViewFlag == 2) {
				categoryData();
			} else {
				searchData();
			}
			break;
		case R.id.book_setting_linear:
			viewFlag = 2;

			mViewPager.setCurrentItem(viewFlag);

			book_shelf_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));
			book_city_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bs_bg_color));

			book_setting_linear.setBackgroundColor(getResources().getColor(
					R.color.top_bscg_bg_color));

			book_shelf_img.setImageResource(R.drawable.public_top_icon_rack);
			book_setting_img.setImageResource(R.drawable.public_top_icon_setting_cur);
			book_city_img.setImageResource(R.drawable.public_top_icon_store);
			book_shelf.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			setting.setTextColor(getResources().getColor(R.color.white));
			book_city.setTextColor(getResources().getColor(
					R.color.rank_word_gray_color));
			break;
		case R.id.delete_linear:

			// The toast shows only for a non-null empty list. A null bookids still goes on to the
			// delete prompt.
			if (bookids != null && bookids.size() <= 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.please_choose_delete_book_text));
			} else {
				showDeleteBookPromptAlert(

				mContext, getResources().getString(R.string.delete_books_promt_text),
						2, bookids);
			}

			break;
		case R.id.cancel_linear:
			// The delete mode is cleared before the shelf reload, so the reload sees normal mode.
			// The bar is then switched back.
			isDeleteFlag = false;
			loadBookShelfData(1);
			check_down_del_linear.setVisibility(View.VISIBLE);
			delete_cancel_linear.setVisibility(View.GONE);
			break;
			
		case R.id.search_book_img:

			searchBooks();
			break;
		case R.id.delete_edit_img:

			book_author_name.setText("");
			break;

		case R.id.book_rank_linear:

			childViewFlag = 1;
			rankData();
			break;
		case R.id.book_category_linear:
			childViewFlag = 2;
			categoryData();
			break;

		case R.id.book_search_linear:
			childViewFlag = 3;
			searchData();
			break;

		case R.id.boy_cate_img:
			// Index 0 of the sex categories feeds the boy image, and index 1 feeds the girl image.
			// rankCategorybean must be loaded with at least two entries before either image is
			// tapped.
			Intent b_intentrank = new Intent(mContext,
					BookRankListActivity.class);

			b_intentrank.putExtra("category_id", ((GenerCategoryEntry) rankCategorybean
					.getRank_all_categorys().getSex_category().get(0))
					.getCatergory_id());
			b_intentrank.putExtra("rankCate", "boyorgril");
			b_intentrank
					.putExtra("ranktitle", ((GenerCategoryEntry) rankCategorybean
							.getRank_all_categorys().getSex_category().get(0))
							.getCategory_name());
			ActivityUtils.jump(mContext, b_intentrank);
			break;

		case R.id.gril_cate_img:
			Intent g_intentrank = new Intent(mContext,
					BookRankListActivity.class);
			g_intentrank.putExtra("category_id", ((GenerCategoryEntry) rankCategorybean
					.getRank_all_categorys().getSex_category().get(1))
					.getCatergory_id());
			g_intentrank.putExtra("rankCate", "boyorgril");
			g_intentrank
					.putExtra("ranktitle", ((GenerCategoryEntry) rankCategorybean
							.getRank_all_categorys().getSex_category().get(1))
							.getCategory_name());
			ActivityUtils.jump(mContext, g_intentrank);

			break;

		case R.id.feedback_linear:
			FeedbackAgent agent = new FeedbackAgent(mContext);
			agent.startFeedbackActivity();
			break;
		case R.id.user_help_relative:
			ActivityUtils.jump(mContext, HelpActivity.class);
			break;
		case R.id.version_refresh_relative:
			ActivityUtils.jump(mContext, UpdateVersionActivity.class);
			break;

		// Both sides of a pair flip the same stored flag. A tap on either side toggles it rather
		// than setting a fixed value. The drawables chosen here must match checkSettingWifi for
		// the new value.
		case R.id.refused_wifi_linear:
			if (1 == (SharedprefUtil.get(mContext,
					"allow_wifi_download_set_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 1);
			}
			break;
		case R.id.allow_wifi_linear:
			if (1 == (SharedprefUtil.get(mContext,
					"allow_wifi_download_set_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				allow_back_linear.setBackgroundResource(save_id);
				allow_wifi.setBackgroundResource(btn_img);
				refused_wifi.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_wifi_download_set_flag", 1);
			}
			break;
		case R.id.close_threeg_linear:

			// Same toggle as the wifi pair, but on "allow_ttg_download_img_flag"; close and open
			// behave identically.
			if (1 == (SharedprefUtil
					.get(mContext, "allow_ttg_download_img_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 1);
			}

			break;
		case R.id.open_threeg_linear:

			if (1 == (SharedprefUtil
					.get(mContext, "allow_ttg_download_img_flag", 1))) {
				int save_id = R.drawable.allow_wifi_linear_02;
				int btn_img = R.drawable.setting_btn_roll;
				int btn_hid_img = R.drawable.setting_btn_on;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 0);
			} else {
				int save_id = R.drawable.allow_wifi_linear_01;
				int btn_img = R.drawable.setting_btn_off;
				int btn_hid_img = R.drawable.setting_btn_roll;
				three_dont_show_linear.setBackgroundResource(save_id);
				open_threeg.setBackgroundResource(btn_img);
				clolse_threeg.setBackgroundResource(btn_hid_img);
				SharedprefUtil.save(mContext,
						"allow_ttg_download_img_flag", 1);
			}

			break;

        //检查更新
		case R.id.check_refresh_linear:
			// An empty shelf stops here before any network check. A null bookList does not stop
			// here.
			if (bookList != null && bookList.size() == 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.book_shelf_no_books));
				return;
			}
			
			// 判断是否有网络
			if (!ActivityUtils.isNetWorkAvailable(mContext)) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.please_check_network_connect));
				return;
			}
			// This local String hides the bookids list field inside this case.
			String bookids  = buildBookChapterIds();
			// Both shelf buttons are made unclickable before the request, so another check or
			// download-all cannot start alongside it. Nothing is disabled when no ids were built.
			if(bookids != null){
				check_refresh_linear.setClickable(false);
				download_more_linear.setClickable(false);
				requestUpdateChapterCount(bookids,false,false);
			}
			break;
			
		//下载全部
		case R.id.download_more_linear:
			// A running download makes this button only show a toast. The check comes before the
			// double-tap guard, so those presses never touch ldownload_more_click.
			if (downloadManager.getTaskSize()>0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								"\u4e66\u7c4d\u4e0b\u8f7d\u4e2d...");
				return;
			}


			//防止短时间内多次点击
			long lcurrent = System.currentTimeMillis();
			if(0 == ldownload_more_click)
			{
				ldownload_more_click = lcurrent;
			}
			else
			{
				if((lcurrent - ldownload_more_click) >= 200)
				{
					ldownload_more_click = 0;	
				}
				else
				{
					return;
				}
			}
			if (bookList != null && bookList.size() == 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.book_shelf_no_books));
				return;
			}
			
			// The running animation is cleared before the network checks, so it stops even when
			// those checks return early.
			clearOperatingAnim();
			
			// 判断是否有网络
			if (!ActivityUtils.isNetWorkAvailable(mContext)) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.please_check_network_connect));
				return;
			}
			
			// Off wifi, the prompt returns before isUpdateFlag and the clickable state change.
			// Nothing is marked as updating unless the download actually starts.
			if(!ActivityUtils.isWifiActive(mContext)){

				showPromptGameAlert(
						mContext,
						2,
						0,
						getString(R.string.system_network_prompt),//topPromt
						getString(R.string.system_content_nowifi_download),//showcontent
						getString(R.string.pouse_download),  	//comfirmtxt
						getString(R.string.network_more),  	 //canceltxt
						null,
						0);
				return;
			}
			isUpdateFlag = true;
			download_more_linear.setClickable(false);
			// The id string is saved under "cache_book_shelf_download_state" before the adapter
			// refresh and the request. If every book lacked a chapter id, nothing is saved or
			// requested, and isUpdateFlag stays true.
			String ids  = buildBookChapterIds();
			if(ids != null){
				SharedprefUtil.save(
						mContext,
						"cache_book_shelf_download_state",
						ids);
			 shelfAdapter.notifyDataSetChanged();
			 requestUpdateChapterCount(ids,true,false);
			}
			break;
		case R.id.delete_book_linear:
			if (bookList != null && bookList.size() == 0) {
				toast = DialogUtils
						.showCustomToastNoImg(
								mContext,
								toast,
								BookIndexActivity.this,
								R.id.toast_show_text,
								getString(R.string.book_shelf_no_books));
				return;
			}
			// Leaving update mode and entering delete mode happen before the reload, so the shelf
			// is rebuilt in delete mode.
			clearOperatingAnim();
			isUpdateFlag = false;
			isDeleteFlag = true;
			loadBookShelfData(1);
			check_down_del_linear.setVisibility(View.GONE);
			delete_cancel_linear.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	// 拼接 "书籍id_最新章节id" 列表；缺少章节id的书籍先请求详情
	private String buildBookChapterIds(){
		// Each part has the form "bookId_lastChapterId", and parts are joined by commas, e.g.
		// "12_340,15_901". A book with no last chapter id gets a detail request and is left out of
		// the string. Returns null on an empty shelf, or when no book had a chapter id.
		if (bookList != null && bookList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			int size = bookList.size();
			for (int i = 0; i < size; i++) {
				BookListEntry bookEntry = bookList.get(i).getEntry();
				if(bookEntry != null && (bookEntry.getLast_chapter_id() == null)){
					requestBookDetail(bookEntry.getBook_id());
				}else{
					sb.append(bookEntry.getBook_id())
					.append("_")
					.append(bookEntry.getLast_chapter_id())
					.append(",");
				}
			}
			// Removes the trailing comma. The length check keeps deleteCharAt off an empty buffer
			// when every book was skipped.
			if(sb.length() > 0){
			  return sb.deleteCharAt(sb.length() - 1).toString();	
			}
		   
		}
		return null;
	}
	/**
	 * Same comma-joined form as above, but with book ids only, e.g. "12,15". Returns null when the
	 * shelf is empty.
	 */
	private String buildBookIds(){
		if (bookList != null && bookList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			int size = bookList.size();
			for (int i = 0; i < size; i++) {
				sb.append(bookList.get(i).getEntry().getBook_id()).append(",");
			}
			if(sb.length() > 0){
			  return sb.deleteCharAt(sb.length() - 1).toString();	
			}
		   
		}
		return null;
	}
}
