/*
 * Builds the reader's options popup, which offers font size steps, four background themes, and
 * screen brightness from either a seek bar or the system setting. Each choice is saved to the
 * default shared preferences, and font and theme changes call the page widget's refresh. init()
 * must run before show(), because show() wraps the view that init() inflates. init() also restores
 * the seek bar position, the system-brightness icon and the theme selection ring from stored
 * values. dismiss() resets the bottom bar's options button colour.
 */
package com.valrorio.rrtxt.activity.readbook;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.utils.DialogUtils;

// the read option bar of read book activity,the mean of bar is options of font size/、screen lingit and so on
public class ReadBookOptionBar{
	/**
	 * Null until the first show(); each show() builds a new PopupWindow around the same inflated
	 * view.
	 */
	public PopupWindow option_pop = null;// the popwindows of read book options
	private View popview; // the view of read book options
	private LinearLayout select_white_bg_yellow_linear; // select white bgcolor flag
	private LinearLayout select_orange_bg_yellow_linear; // select orange bgcolor flag
	private LinearLayout select_green_bg_yellow_linear; // select green bgcolor flag
	private LinearLayout select_black_bg_yellow_linear; // select black bgcolor flag
	private SeekBar seekBar; // the seek bar of set screen lingit
	/**
	 * Fraction from 0 to 1 last chosen on the seek bar; it is written to preferences only when
	 * dragging stops.
	 */
	public float default_brightness = 1.0f; // the flag of screen lingit
	/**
	 * Converts between seek bar progress and window brightness fraction, e.g. progress 128 gives
	 * 128/255 ≈ 0.502.
	 */
	private int max_brightness = 255; // the max value of screen lingit
	public ImageView system_brightness_img; // the choice flag of system lingit
	private ReadBookActivity activity = null; // ReadBookActivity object
	
	public ReadBookOptionBar(ReadBookActivity activity)
	{
		this.activity = activity;
	}
	
	// initialize the read book options bar
	@SuppressWarnings("deprecation")
	public void init()
	{
		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popview = mInflater.inflate(R.layout.menu_options, null);
		LinearLayout linear_menu_download = (LinearLayout)popview.findViewById(R.id.linear_menu_options);
		// Alpha 255 makes the panel background fully opaque.
		linear_menu_download.getBackground().setAlpha(255);
		linear_menu_download.invalidate();
		LinearLayout wordsize_mus = (LinearLayout)popview.findViewById(R.id.wordsize_mus_linear);
		wordsize_mus.setOnClickListener(musWordSize());
		LinearLayout wordsize_add = (LinearLayout)popview.findViewById(R.id.wordsize_add_linear);
		wordsize_add.setOnClickListener(addWordSize());
		seekBar = (SeekBar) popview.findViewById(R.id.seekWeight);
		seekBar.setOnSeekBarChangeListener(seekBarBrighListener);
		LinearLayout system_nightness = (LinearLayout)popview.findViewById(R.id.system_nightness);
		system_nightness.setOnClickListener(clickSystemNightness());
		system_brightness_img = (ImageView)popview.findViewById(R.id.system_brightness_img);
		TextView bg_white = (TextView)popview.findViewById(R.id.bg_white);
		TextView bg_orange = (TextView)popview.findViewById(R.id.bg_orange);
		TextView bg_green = (TextView)popview.findViewById(R.id.bg_green);
		TextView bg_black = (TextView)popview.findViewById(R.id.bg_black);
		bg_white.setOnClickListener(clickBgWhite());
		bg_orange.setOnClickListener(clickBgOrange());
		bg_green.setOnClickListener(clickBgGreen());
		bg_black.setOnClickListener(clickBgBlack());
		select_white_bg_yellow_linear = (LinearLayout)popview.findViewById(R.id.select_white_bg_yellow_linear);
		select_orange_bg_yellow_linear = (LinearLayout)popview.findViewById(R.id.select_orange_bg_yellow_linear);
		select_green_bg_yellow_linear = (LinearLayout)popview.findViewById(R.id.select_green_bg_yellow_linear);
		select_black_bg_yellow_linear = (LinearLayout)popview.findViewById(R.id.select_black_bg_yellow_linear);
		// A non-null value means the window follows the system brightness instead of the stored
		// manual level.
		String sys_linit = PreferenceManager.getDefaultSharedPreferences(activity).getString("system_screen_lingit_set_flag", null);
    	if(sys_linit == null){
    		float fBrightness = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("screen_lingit_set_flag", 0.5f);
    		// The progress is the float's text cut at the decimal point, e.g. the default 0.5 *
    		// 255 = 127.5 becomes "127".
    		float fBrightnessTemp1 = fBrightness*max_brightness;
    		String progress = String.valueOf(fBrightnessTemp1).substring(0, String.valueOf(fBrightnessTemp1).indexOf("."));
    		// A truncated value of 0 is shown as progress 2.
    		if(progress.equals("0")){
    			progress = "2";
    		}
    		// When the stored fraction is 0 or less, the seek bar's max and progress are left as
    		// inflated.
    		if (fBrightness > 0) {
    			seekBar.setMax(255);
    			seekBar.setProgress(Integer.parseInt(progress));
    		}
    		// The "no" icon marks system brightness as off.
    		system_brightness_img.setImageResource(R.drawable.read_bright_no);
    	}else{
    		// A screenBrightness of -1 tells Android to use the system's own brightness
    		// preference.
    		activity.layoutParam.screenBrightness = -1;
        	activity.getWindow().setAttributes(activity.layoutParam);
        	// The seek bar still shows the stored manual level, so it is in place if the user
        	// turns system brightness off again.
        	float fBrightness = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("screen_lingit_set_flag", 0.5f);
        	float fBrightnessTemp1 = fBrightness*max_brightness;
    		String progress = String.valueOf(fBrightnessTemp1).substring(0, String.valueOf(fBrightnessTemp1).indexOf("."));
    		if(progress.equals("0")){
    			progress = "2";
    		}
    		if (fBrightness > 0) {
    			seekBar.setMax(255);
    			seekBar.setProgress(Integer.parseInt(progress));
    		}
    		system_brightness_img.setImageResource(R.drawable.read_bright_yes);
    	}
		setSelectBgCicle();
	}
	
	/**
	 * Returns false before the first show(), since no popup exists yet.
	 */
	public boolean isShowing()
	{
		if(option_pop == null){
			return false;
		}
		return option_pop.isShowing();
	}
	
	public void dismiss()
	{
		if(isShowing()){
			option_pop.dismiss();
			// Restores the bottom bar's options button to the menu colour once the panel closes.
			activity.bottom_bar.options_read_linear.setBackgroundColor(activity.getResources().getColor(R.color.menu_top_bg_color));
		}
	}
	
	public void show()
	{
		if(!isShowing()){
			option_pop = new PopupWindow(popview,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The panel is lifted by the bottom menu's height only when screen_anyway_mode is 0
			// and the screen is portrait. In every other case it sits at the very bottom.
			int anywaypl = PreferenceManager.getDefaultSharedPreferences(activity).getInt("screen_anyway_mode", 0);
			int bottomHeight = 0;
			if(anywaypl == 0 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				bottomHeight = activity.bottom_bar.popviewbottom.getHeight();// get the height of menu bottom to move up
            }else if(anywaypl == 0 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            	bottomHeight = 0;
            }
            // Anchored to the page widget at the bottom edge, offset upward by bottomHeight.
            option_pop.showAtLocation(activity.mPageWidget, Gravity.BOTTOM, 0, bottomHeight); 
		}
	}
	
	private OnClickListener clickBgBlack()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				
				// Only the black theme switches the bottom bar's night toggle to the sun icon and
				// the "white" label. The other three themes set the night icon.
				activity.bottom_bar.night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_sun);
				activity.bottom_bar.night_read.setText(activity.getString(R.string.read_night_white));
				activity.bottom_bar.mButtomPop.update();
				
				// Theme codes are 1 white, 2 orange, 3 green and 4 black. setSelectBgCicle reads
				// them back to place the selection ring.
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("bg_style_set_flag", 4).commit();
				setSelectBgCicle();
				// The popup is updated so the moved ring is drawn, then the page widget is
				// refreshed.
				option_pop.update();
				activity.mPageWidget.refresh();
			}
		};
	}
	
	private OnClickListener clickBgGreen()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				
				activity.bottom_bar.night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
				activity.bottom_bar.night_read.setText(activity.getString(R.string.read_night_black));
				activity.bottom_bar.mButtomPop.update();
				
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("bg_style_set_flag", 3).commit();
				setSelectBgCicle();
				option_pop.update();
				activity.mPageWidget.refresh();
			}
		};
	}
	
	private OnClickListener clickBgOrange()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				
				activity.bottom_bar.night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
				activity.bottom_bar.night_read.setText(activity.getString(R.string.read_night_black));
				activity.bottom_bar.mButtomPop.update();
				
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("bg_style_set_flag", 2).commit();
				setSelectBgCicle();
				option_pop.update();
				activity.mPageWidget.refresh();
			}
		};
	}
	
	private OnClickListener clickBgWhite()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				
				activity.bottom_bar.night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
				activity.bottom_bar.night_read.setText(activity.getString(R.string.read_night_black));
				activity.bottom_bar.mButtomPop.update();
				
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("bg_style_set_flag", 1).commit();
				setSelectBgCicle();
				option_pop.update();
				activity.mPageWidget.refresh();
			}
		};
	}
	
	private OnClickListener clickSystemNightness()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				// Toggles between system brightness ("yes") and the stored manual level.
				String sys_linit = PreferenceManager.getDefaultSharedPreferences(activity).getString("system_screen_lingit_set_flag", null);
				if(sys_linit != null && "yes".equals(sys_linit)){
					float fBrightness = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("screen_lingit_set_flag", 0.5f);
					// A stored level of 0 is applied as 0.01f, so the window is never set to
					// brightness 0 here.
					activity.layoutParam.screenBrightness = fBrightness == 0?0.01f:fBrightness;
					activity.getWindow().setAttributes(activity.layoutParam);
					system_brightness_img.setImageResource(R.drawable.read_bright_no);
					// Storing null clears the flag, so init() and this listener treat the mode as
					// manual.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("system_screen_lingit_set_flag", null).commit();
				}else{
					// Hands brightness back to the system with -1 and records "yes".
					activity.layoutParam.screenBrightness = -1;
		  	        activity.getWindow().setAttributes(activity.layoutParam);
		  	        system_brightness_img.setImageResource(R.drawable.read_bright_yes);
		  	        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("system_screen_lingit_set_flag", "yes").commit();
				}
			}
		};
	}
	
	/**
	 * Puts the selection ring on exactly one of the four theme rows. Stored value 0 or any unknown
	 * value falls back to white, and setBackgroundResource(0) removes the ring from the others.
	 */
	public void setSelectBgCicle()
	{
		if(PreferenceManager.getDefaultSharedPreferences(activity).getInt("bg_style_set_flag", 0)==1){
			
			select_white_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
			select_orange_bg_yellow_linear.setBackgroundResource(0);
			select_green_bg_yellow_linear.setBackgroundResource(0);
			select_black_bg_yellow_linear.setBackgroundResource(0);
		
		}else if(PreferenceManager.getDefaultSharedPreferences(activity).getInt("bg_style_set_flag", 0)==2){
			
			select_orange_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
			select_white_bg_yellow_linear.setBackgroundResource(0);
			select_green_bg_yellow_linear.setBackgroundResource(0);
			select_black_bg_yellow_linear.setBackgroundResource(0);
			
		}else if(PreferenceManager.getDefaultSharedPreferences(activity).getInt("bg_style_set_flag", 0)==3){
			
			select_green_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
			select_white_bg_yellow_linear.setBackgroundResource(0);
			select_orange_bg_yellow_linear.setBackgroundResource(0);
			select_black_bg_yellow_linear.setBackgroundResource(0);			
		
		}else if(PreferenceManager.getDefaultSharedPreferences(activity).getInt("bg_style_set_flag", 0)==4){
			
			select_black_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
			select_orange_bg_yellow_linear.setBackgroundResource(0);
			select_green_bg_yellow_linear.setBackgroundResource(0);
			select_white_bg_yellow_linear.setBackgroundResource(0);
		}else{
			
			select_white_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
			select_orange_bg_yellow_linear.setBackgroundResource(0);
			select_green_bg_yellow_linear.setBackgroundResource(0);
			select_black_bg_yellow_linear.setBackgroundResource(0);
		}
	}
	
	private OnClickListener musWordSize()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				// Sizes step by 2 from 33 down to 13. Any value off that ladder, including the
				// default 0, becomes 15.
				int fontSizePram = PreferenceManager.getDefaultSharedPreferences(activity).getInt("font_size_set_flag", 0);
				switch(fontSizePram){ 
				case 33:
					fontSizePram = 31;
                    break; 
				case 31:
					fontSizePram = 29;
                    break; 
				case 29:
					fontSizePram = 27;
                    break; 
				case 27:
					fontSizePram = 25;
                    break; 
				case 25:
					fontSizePram = 23;
                    break;
				case 23:
					fontSizePram = 21;
                    break;
				case 21:
					fontSizePram = 19;
                    break;
				case 19:
					fontSizePram = 17;
                    break;
				case 17:
					fontSizePram = 15;
                    break;
				case 15:
					fontSizePram = 13;
                	break;
				// At 13 a toast is shown and nothing is saved or refreshed.
				case 13:                 // already the smallest size
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.allready_small_wordsize_text), true);
        		return;
                default:
                	fontSizePram = 15;
                	break;
				}
				// The new size is committed, then the page widget is refreshed.
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("font_size_set_flag", fontSizePram).commit();
    			activity.mPageWidget.refresh();
			}
		};
	}
	
	public OnClickListener addWordSize()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				// Sizes step by 2 from 13 up to 33. Any off-ladder value, including the default 0,
				// becomes 19.
				int fontSizePram = PreferenceManager.getDefaultSharedPreferences(activity).getInt("font_size_set_flag", 0);
				switch(fontSizePram){ 
				// At 33 a toast is shown and the method returns without saving.
				case 33:                     // already the biggest size
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.allready_big_wordsize_text), true);
                    return; 
				case 31:
					fontSizePram = 33;
                    break; 
				case 29:
					fontSizePram = 31;
                    break; 
				case 27:
					fontSizePram = 29;
                    break; 
				case 25:
					fontSizePram = 27;
                    break;
				case 23:
					fontSizePram = 25;
                    break;
				case 21:
					fontSizePram = 23;
                    break;
				case 19:
					fontSizePram = 21;
                    break;
				case 17:
					fontSizePram = 19;
                    break;
				case 15:
					fontSizePram = 17;
                	break;
				case 13:
					fontSizePram = 15;
                	break;
                default:
                	fontSizePram = 19;
                	break;
				}
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("font_size_set_flag", fontSizePram).commit();
    			activity.mPageWidget.refresh();
			}
		};
	}
	
	// the event of seek bar value change,so we need to change screen lingit
	SeekBar.OnSeekBarChangeListener seekBarBrighListener = new SeekBar.OnSeekBarChangeListener() {
	 		// 拖动条停止拖动的时候调用
		 	@Override
		 	public void onStopTrackingTouch(SeekBar seekBar) { 		
		 		
		 		// Dragging stops here: the last fraction is saved and system brightness is
		 		// switched off, both in the icon and by clearing the flag.
		 		PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("screen_lingit_set_flag", default_brightness).commit();
		 		system_brightness_img.setImageResource(R.drawable.read_bright_no);
		 		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("system_screen_lingit_set_flag", null).commit();
		 	}
 
			// 拖动条开始拖动的时候调用
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
	
	 		// 拖动条进度改变的时候调用
	 		@Override
	 		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	 			
			 		// Only user drags change brightness; setProgress calls made in init() are
			 		// ignored.
			 		if(fromUser == true){
			 			// E.g. progress 64 gives 64/255 ≈ 0.251.
			 			default_brightness = (float)progress/(float)max_brightness;
			 			// Progress 0 gives 0, which is not applied to the window but is still
			 			// saved when dragging stops.
			 			if(default_brightness > 0){
			 				activity.layoutParam.screenBrightness = default_brightness;
				 			activity.getWindow().setAttributes(activity.layoutParam);
			 			}
			 		}
	 		}
	};
}
