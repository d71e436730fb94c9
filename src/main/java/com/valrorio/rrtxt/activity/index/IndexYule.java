/*
 * Runs the entertainment tab of the index screen. init() binds the tab's views, wires the retry,
 * category and pull-to-refresh listeners, adds a banner ad view, and starts a background thread
 * that fetches an ad configuration and posts the ad images as messages. requestDuanziData() loads
 * pages of a remote JSON joke list into duanziList, which DuanziAdapter renders. Each finished
 * load sends a message whose what code tells MyHandler whether to treat it as a first load, a
 * refresh or a "more". currentPage and executed are shared by every listener, and init() must run
 * before any request because it creates the views, the adapter and myHandler.
 */
package com.valrorio.rrtxt.activity.index;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.qq.e.appwall.GdtAppwall;
import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.customview.PullDownView;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.AdDownloaderUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.WebUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 娱乐
 */
public class IndexYule {

	/**
	 * Message codes for myHandler. The first three choose which PullDownView notify call ends a
	 * finished load, and the last three show ads fetched by the background thread.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;//加载数据
	private static final int WHAT_DID_REFRESH = 1;//下拉刷新
	private static final int WHAT_DID_MORE = 2;//更多刷新
	private static final int SHOW_TOP_AD = 3;//顶部广告
	private static final int SHOW_BOTTOM_AD = 4;//底部广告
	private static final int SHOW_BOOKSHELF_AD = 5;//书架广告
	private IndexActivity activity;
	public AdView adView;//百度广告
	
	public int menu = 0;//所在菜单位置
	
	private LinearLayout jingpinLinear;
	private LinearLayout duanziLinear;
	private TextView jingpinText;
	private TextView duanziText;
	private TextView jingpinLine;
	private TextView duanziLine;
	private PullDownView mPullDownView;
	private ListView duanziListView;
	/**
	 * Rows for the list, each holding "title" and "content" keys. A first-page load replaces it
	 * with a new list and a "more" load appends to it. It stays null until the first response, and
	 * the adapter counts null as empty.
	 */
	public List<HashMap<String,String>> duanziList;
	private DuanziAdapter duanziAdapter;
	/**
	 * Static so both the ad thread and the request callbacks can post to it. It is assigned at the
	 * end of init().
	 */
	public static Handler myHandler;
	
	/**
	 * Sent as the page parameter. It is reset to 0 for a fresh load and raised by one after each
	 * non-empty response, so after the first page arrives it is 1 and the next "more" asks for
	 * page 1.
	 */
	private int currentPage = 0;//当前页面
	
	private HttpTask httpTask;
	/**
	 * While true, requestDuanziData returns at once. The success and failure callbacks set it back
	 * to false, and the listeners also clear it before they request.
	 */
	private boolean executed = false;
	private LinearLayout network_error_linearlayout;
	private LinearLayout loading_reset_linear;
	private ImageView topAdView;
	/**
	 * Taken from the ad configuration's bookshelf_ad object by the background thread. After it is
	 * set, SHOW_BOOKSHELF_AD refreshes the bookshelf adapter.
	 */
	public JSONObject bookshelf_ad;
	public RelativeLayout bottomAdView;
	
	
	
	

	public IndexYule(IndexActivity activity) {
		this.activity=activity;
	}
	
	/**
	 * 初始化娱乐的相关视图
	 */
	public void init() {
		//网络错误相关UI
		topAdView = (ImageView) activity.bookyule_view.findViewById(R.id.top_img);
		// Hidden until a SHOW_TOP_AD message supplies an image.
		topAdView.setVisibility(View.GONE);
		network_error_linearlayout =(LinearLayout) activity.bookyule_view.findViewById(R.id.network_error_linearlayout);
		loading_reset_linear = (LinearLayout) activity.bookyule_view.findViewById(R.id.loading_reset_linear);
		// A tap on the error panel retries the first page.
		loading_reset_linear.setOnClickListener(netErrorClick());
		
		//顶部内容相关UI
		jingpinLinear = (LinearLayout) activity.bookyule_view.findViewById(R.id.jingpin_linear);
		duanziLinear = (LinearLayout) activity.bookyule_view.findViewById(R.id.duanzi_linear);
		jingpinText = (TextView) activity.bookyule_view.findViewById(R.id.jingpin);
		duanziText = (TextView) activity.bookyule_view.findViewById(R.id.duanzi);
		// Starts with the joke tab coloured as the current category and the other tab grey.
		jingpinText.setTextColor(activity.getResources().getColor(R.color.gray_black1));
		duanziText.setTextColor(activity.getResources().getColor(R.color.yule_cat_cur));
		jingpinLine = (TextView) activity.bookyule_view.findViewById(R.id.cate_jingpin_line);
		duanziLine = (TextView) activity.bookyule_view.findViewById(R.id.cate_duanzi_line);
		jingpinLine.setBackgroundColor(activity.getResources().getColor(R.color.list_cate_gray_color));
		duanziLine.setBackgroundColor(activity.getResources().getColor(R.color.top_bscg_bg_color));
		bottomAdView= (RelativeLayout) activity.bookyule_view.findViewById(R.id.duanzi_ad);
		// Hidden until SHOW_BOTTOM_AD arrives. That message also hides the banner view.
		bottomAdView.setVisibility(View.GONE);
		
		jingpinLinear.setOnClickListener(jingpinClick());
		duanziLinear.setOnClickListener(duanziClick());
		
		//下拉刷新UI
		mPullDownView = (PullDownView) activity.bookyule_view.findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(duanziPullDown());				
		duanziListView = mPullDownView.getListView();
		duanziAdapter = new DuanziAdapter();	
		duanziListView.setAdapter(duanziAdapter);
		// Fast scroll is turned on only below API level 19.
		if (Build.VERSION.SDK_INT < 19) {
			duanziListView.setFastScrollEnabled(true);
		}				
		// A transparent selector means tapped rows get no highlight.
		duanziListView.setSelector(new ColorDrawable(0));
		duanziListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mPullDownView.enableAutoFetchMore(true, 1);
		// The list stays hidden until a response with rows makes it visible.
		mPullDownView.setVisibility(View.GONE);
		
		//百度广告
		adView = new AdView(activity);
		// Every callback is empty, so the banner's visibility is set only by the click handlers
		// and SHOW_BOTTOM_AD.
		adView.setListener(new AdViewListener() {
			
			@Override
			public void onAdSwitch() {
			}
			
			@Override
			public void onAdShow(JSONObject info) {
			}
			
			@Override
			public void onAdReady(AdView readyAdView) {
			}
			
			@Override
			public void onAdFailed(String reason) {
			}
			
			@Override
			public void onAdClick(JSONObject info) {
			}

			@Override
			public void onVideoStart() {
			}

			@Override
			public void onVideoFinish() {
			}

			@Override
			public void onVideoClickAd() {
			}

			@Override
			public void onVideoClickClose() {
			}

			@Override
			public void onVideoClickReplay() {
			}

			@Override
			public void onVideoError() {
			}
		});
		FrameLayout.LayoutParams lp_Left_Bottom = new FrameLayout.LayoutParams(
				           FrameLayout.LayoutParams.WRAP_CONTENT,
				           FrameLayout.LayoutParams.WRAP_CONTENT);
		// Places the banner in the bottom-right corner, laid over the activity's existing content
		// by addContentView.
		lp_Left_Bottom.gravity = Gravity.RIGHT | Gravity.BOTTOM ;
	    adView.setBackgroundColor(activity.getResources().getColor(R.color.all_bg_color));
		activity.addContentView(adView, lp_Left_Bottom);
		// The ad configuration and its images are downloaded off the UI thread. Decoded drawables
		// reach the handler as msg.obj.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url="http://cdn.example/ads/yulead.txt";
				String content =WebUtils.doGet(url);
				// A null or empty response skips all ads and leaves them hidden.
				if(content!=null&&!content.equals("")){
					try {
						JSONObject jsonObject = new JSONObject(content);
						// getJSONObject throws when a key is missing, so top_ad, bottom_ad and
						// bookshelf_ad must all be present. Otherwise the catch below skips every
						// ad.
						final  JSONObject top_ad=jsonObject.getJSONObject("top_ad");
						final JSONObject bottom_ad=jsonObject.getJSONObject("bottom_ad");
						bookshelf_ad=jsonObject.getJSONObject("bookshelf_ad");
						if(bookshelf_ad!=null){
							// This message only asks the handler to refresh the bookshelf list,
							// which can now read bookshelf_ad.
							Message msg=new Message();
							msg.what=SHOW_BOOKSHELF_AD;
							msg.arg1=top_ad.getInt("height");
							msg.obj=LoadImageFromWebOperations(top_ad.getString("image"));
							myHandler.sendMessage(msg);
						}
						if(top_ad!=null){
							Message msg=new Message();
							msg.what=SHOW_TOP_AD;
							// The configured height goes in arg1, and the handler applies it as
							// the image's layout height in pixels.
							msg.arg1=top_ad.getInt("height");
							msg.obj=LoadImageFromWebOperations(top_ad.getString("image"));
							myHandler.sendMessage(msg);
							ImageView image = (ImageView) activity.bookyule_view.findViewById(R.id.top_img);
							final String apkUrl =top_ad.getString("apk");
							// Tapping the top image downloads the APK named by the ad's "apk"
							// value.
							image.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AdDownloaderUtils adDownloader=new AdDownloaderUtils();
										adDownloader.download(activity, apkUrl);
										
									}
								});
						}
						if(bottom_ad!=null){
							Message msg=new Message();
							msg.what=SHOW_BOTTOM_AD;
							msg.obj=LoadImageFromWebOperations(bottom_ad.getString("image"));
							myHandler.sendMessage(msg);
							final TextView adButton = (TextView) activity.bookyule_view.findViewById(R.id.duanzi_ad_button);
							final String apkUrl =bottom_ad.getString("apk");
							adButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AdDownloaderUtils adDownloader=new AdDownloaderUtils();
										adDownloader.download(activity, apkUrl);
										
									}
								});
							// Title and description are copied to final locals so the UI-thread
							// runnable can set them on the text views.
							final String adTitle = bottom_ad.getString("title");
							final String adDesc = bottom_ad.getString("desc");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TextView title = (TextView) activity.bookyule_view.findViewById(R.id.duanzi_ad_title);
									title.setText(adTitle);
									TextView desc = (TextView) activity.bookyule_view.findViewById(R.id.duanzi_ad_desc);
									desc.setText(adDesc);
								}
							});
						}else {
							bottomAdView.setVisibility(View.GONE);
							adView.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();
		myHandler = new MyHandler();
	}

	/**
	 * 网络错误点击
	 * 更新娱乐列表
	 */
	private View.OnClickListener netErrorClick() {
		// With no network, only a toast is shown. Otherwise the list is reloaded from page 0 as a
		// first load.
		return new View.OnClickListener() {
			@Override
		     public void onClick(View v) {
				if(!NetworkUtils.isNetWorkAvailable(activity)){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.please_check_network_connect), false);
				} else{
					currentPage=0;
					executed = false;
				   requestDuanziData(false, false);
				}
			}
		 };
	}
	
	/**
	 * 段子
	 */
	private View.OnClickListener duanziClick() {
		// Reloads the first page and shows the banner again. A bottom ad message hides the banner.
		return new View.OnClickListener() {
			@Override
		     public void onClick(View v) {
				currentPage=0;
				executed = false;
				requestDuanziData(false, false);		
				adView.setVisibility(View.VISIBLE);
			}
		 };
	}
	
	/**
	 * 精品
	 */
	private View.OnClickListener jingpinClick() {
		return new View.OnClickListener() {
			@Override
		     public void onClick(View v) {
			     // The app wall is initialised again on each tap, just before it is shown.
			     GdtAppwall.init(activity, "YOUR_GDT_APP_ID", "YOUR_GDT_POSITION_ID", true);
			     GdtAppwall.showAppwall();
			}
		 };
	}
	
	private PullDownView.OnPullDownListener duanziPullDown(){
		return new PullDownView.OnPullDownListener() {
			@Override
			public void onRefresh() {
				// With no network, the refresh ends at once with a count of 0 so the header closes
				// without sending a request.
				if(!NetworkUtils.isNetWorkAvailable(activity)){
					duanziAdapter.notifyDataSetChanged();
					mPullDownView.notifyDidRefresh(0);
				} else{				
				mPullDownView.showHeaderView();
				currentPage=0;
				executed = false;
				// refresh=true sends the result through WHAT_DID_REFRESH instead of
				// WHAT_DID_LOAD_DATA.
				requestDuanziData(false, true);
				}
			}

			@Override
			public void onMore() {
				// currentPage is kept, so the next page is requested and appended.
				executed = false;
				requestDuanziData(true, false);
			}
		};
	}
  

	/**
	 * @todo 请求段子数据
	 * @param more 是否需要更多 
	 * @param refresh 是否需要刷新
	 */
	public void requestDuanziData(final boolean more,final boolean refresh) {
		// Drops the call while a previous request is still marked as running.
		if (executed) {
			return;
		}
        // Shows the error panel when offline, but the request below is still sent.
        if(!NetworkUtils.isNetWorkAvailable(activity)){
        	network_error_linearlayout.setVisibility(View.VISIBLE);
		}      
		executed = true;
		String url = "http://api.example:8088/mobile/yule/index";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", currentPage+"");
	    // This HttpTask subclass asks for a progress dialog while the request runs.
	    httpTask = new HttpTask(activity, url, params) {
			@Override
			protected boolean isShowProgressDialog() {
				return true;
			}
		};
		httpTask.execute(new Runnable() {
			// Keeps the task that ran, so its result is read even if a later request replaces the
			// httpTask field.
			private final HttpTask task = httpTask;
			@Override
			public void run() {
				// A first load or refresh starts a new list, while "more" appends to the current
				// one.
				if(!more){
					duanziList=new ArrayList<HashMap<String,String>>();
				}
				try {
					JSONObject jsonObject = new JSONObject(task.result);
					JSONArray contentJson = jsonObject.getJSONArray("content");
					// For a non-empty page, each item becomes a row, the list and content are
					// shown, and currentPage moves on. For example, ten items from page 0 give ten
					// rows and currentPage 1.
					if (contentJson.length() > 0) {
						for (int i = 0; i < contentJson.length(); i++) {
							JSONObject item = contentJson.getJSONObject(i);
							HashMap<String, String> d = new HashMap<String, String>();
							d.put("title", item.getString("title"));
							d.put("content", item.getString("content"));		
							duanziList.add(d);
						}
						mPullDownView.setVisibility(View.VISIBLE);
						network_error_linearlayout.setVisibility(View.GONE);			
						currentPage = currentPage + 1;
						//刷新列表数据
						if(refresh){
							Message msg=new Message();
							// The response's "count" is parsed to an int and passed in arg1 to the
							// PullDownView notify call for this kind of load.
							msg.arg1=Integer.parseInt(jsonObject.getString("count"));
							msg.what = WHAT_DID_REFRESH;
							myHandler.sendMessage(msg);	
						}else if(!more){
							Message msg=new Message();
							msg.arg1=Integer.parseInt(jsonObject.getString("count"));
							msg.what = WHAT_DID_LOAD_DATA;
							myHandler.sendMessage(msg);	
						}else{
							Message msg=new Message();
							msg.arg1=Integer.parseInt(jsonObject.getString("count"));
							msg.what = WHAT_DID_MORE;
							myHandler.sendMessage(msg);	
						}					
					}
					// An empty first load or refresh still sends a message with count 0 so the
					// load or refresh state ends. An empty "more" sends no message.
					if (contentJson.length() == 0 && !more) {
						Message msg=new Message();
						msg.arg1=0;
						msg.what = refresh ? WHAT_DID_REFRESH : WHAT_DID_LOAD_DATA;
						myHandler.sendMessage(msg);
					}
					executed = false;
				} catch (JSONException e) {
					e.printStackTrace();
					executed = false;
					mPullDownView.setVisibility(View.GONE);
					mPullDownView.hiddenHeaderView();
					network_error_linearlayout.setVisibility(View.VISIBLE);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Request failure shows the error panel and allows the next request.
				network_error_linearlayout.setVisibility(View.VISIBLE);	
				executed = false;
			}
		});
	}

	/**
	 * Created in init(), so messages run on the looper of the thread that called init(). All list
	 * and ad view updates are made here.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				mPullDownView.setVisibility(View.VISIBLE);
				duanziAdapter.notifyDataSetChanged();			
				mPullDownView.notifyDidLoad(msg.arg1);
				mPullDownView.showFooterViewVisible();
				// A stored flag of 0, default 1, together with no active Wi-Fi, shows a toast
				// about image-free mode on mobile data.
				int allow_3g_flag = PreferenceManager.getDefaultSharedPreferences(activity).getInt("allow_ttg_download_img_flag", 1);
				if(!NetworkUtils.isWifiActive(activity)&&allow_3g_flag==0){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.three_network_open_no_image_mode), false);
				}
				break;
			case WHAT_DID_REFRESH:
				duanziAdapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh(msg.arg1);
				mPullDownView.showFooterViewVisible();
				break;
			case WHAT_DID_MORE:
				duanziAdapter.notifyDataSetChanged();
				mPullDownView.notifyDidMore(msg.arg1);
				mPullDownView.showFooterViewVisible();
				break;
			case SHOW_TOP_AD:
				ImageView image = (ImageView) activity.bookyule_view.findViewById(R.id.top_img);
				image.setImageDrawable((Drawable) msg.obj);
				ViewGroup.LayoutParams para = image.getLayoutParams();
				// arg1 carries the configured ad height.
				para.height=msg.arg1;
				image.setLayoutParams(para);
				topAdView.setVisibility(View.VISIBLE);
				break;
			case SHOW_BOTTOM_AD:
				ImageView adImage = (ImageView) activity.bookyule_view.findViewById(R.id.duanzi_ad_image);
				adImage.setImageDrawable((Drawable) msg.obj);
				bottomAdView.setVisibility(View.VISIBLE);
				// The bottom ad takes the place of the banner view.
				adView.setVisibility(View.GONE);
				break;
			case SHOW_BOOKSHELF_AD:
				activity.index_book_shelf.shelfAdapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	    
	}

	

	class DuanziAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return duanziList!=null?duanziList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return duanziList!=null?duanziList.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;	
			// Inflates a row only when no recycled view is offered, and caches its text views in a
			// ViewHolder tag.
			if(convertView==null){		
				holder=new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.duanzi, null);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.content=(TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			//标题
			String title = duanziList.get(position).get("title");
			// Hides the title view for a null or empty title so the row shows only content.
			if(title==null||title.equals("")){
				holder.title.setVisibility(View.GONE);
			}else{
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(title);
			}
			//内容
			String content = duanziList.get(position).get("content");
			// Turns the three <br> forms into newlines and &quot; into a quote mark. Other markup
			// is shown as is.
			content =content.replace("<br>", "\n");
			content =content.replace("<br />", "\n");
			content =content.replace("<br/>", "\n");
			content =content.replace("&quot;", "\"");
			holder.content.setText(content);			
			return convertView;
		}		
		
		class ViewHolder{
			public TextView title;
			public TextView content;			
		}
	}
	
	/**
	 * Opens the URL's content stream, decodes it into a Drawable and closes the stream. Any
	 * exception is printed and null is returned, which leaves the target image empty.
	 */
	private Drawable LoadImageFromWebOperations(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			try {
				Drawable d = Drawable.createFromStream(is, "src name");
				return d;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			return null;
		}
	}
	
}
