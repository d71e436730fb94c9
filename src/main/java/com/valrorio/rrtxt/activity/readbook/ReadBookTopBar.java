/*
 * Builds the reader's top popup, with a back button and previous/next chapter buttons. init()
 * inflates the view once, and show() creates a new popup over it each time, first setting the back
 * label. The back button asks the activity to offer adding the book when bookDao counts none for
 * it; otherwise it closes both bars and finishes the activity. The chapter buttons set the page
 * widget's loading flag, request a redraw, and then fetch content on a new thread stored in
 * activity.loadingClickRunnable.
 */
package com.valrorio.rrtxt.activity.readbook;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.utils.DialogUtils;

// the read book top bar of view
public class ReadBookTopBar{
	/**
	 * Null until the first show().
	 */
	public PopupWindow mTopPop = null;	// the PopupWindow of top bar
	private View popviewtop;// the PopupWindow of top bar layout file view
	private ReadBookActivity activity = null;
	
	public ReadBookTopBar(ReadBookActivity activity)
	{
		this.activity = activity;
	}
	
	public void init()
	{
		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popviewtop = mInflater.inflate(R.layout.menu_top, null);
		// Alpha 255 makes the bar background fully opaque.
		popviewtop.getBackground().setAlpha(255);
		
		LinearLayout back_image_read_linear = (LinearLayout)popviewtop.findViewById(R.id.back_image_read_linear);
		back_image_read_linear.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// A count of 0 means the book is not saved yet, so the activity shows its add-book
				// confirmation instead of closing.
				if(activity.bookDao.fetchBookCount(activity.book.getBookId()) == 0){
					activity.showAddBookConfirm();
				}else{
					dismiss();
					activity.bottom_bar.dismiss();
				    activity.finish();
				}
			}
		});
		LinearLayout pre_chapter_linear = (LinearLayout)popviewtop.findViewById(R.id.pre_chapter_linear);
		pre_chapter_linear.setOnClickListener(clickPreChapter());
		LinearLayout next_chapter_linear = (LinearLayout)popviewtop.findViewById(R.id.next_chapter_linear);
		next_chapter_linear.setOnClickListener(clickNextChapter());
	}
	
	public boolean isShowing()
	{
		if(mTopPop == null){
			return false;
		}
		return mTopPop.isShowing();
	}
	
	public void show()
	{		
		if(!isShowing()){
			// get the title bookname
			TextView back_text = (TextView)popviewtop.findViewById(R.id.back_read_text);
			// The label reads "back to bookshelf" when the activity was opened from the bookshelf,
			// otherwise it shows the book title if a book is loaded.
			if(activity.getIntent().getStringExtra("from").equals("bookshelf")){
                back_text.setText(R.string.backtobookshelf);
            }else{
            	if(activity.book != null){
    				back_text.setText(activity.book.getTitle());
    			}
            }
			
			mTopPop = new PopupWindow(popviewtop,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        // Placed at the top with x offset 20 and pushed down by the status bar height, so it
	        // sits below the status bar.
	        mTopPop.showAtLocation(activity.mPageWidget, Gravity.TOP, 20, getStatusBarHeight()); 
		}
	}
	
	public void dismiss()
	{
		if(isShowing()){
			mTopPop.dismiss();
		}
	}
	
	//获得状态栏高度
    private int getStatusBarHeight(){
        // Reads the resource id of status_bar_height from the platform's internal dimen class by
        // reflection, then converts it to pixels. Any failure is printed and 0 is returned.
        int statusHeight = 0;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = activity.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }
	
	private OnClickListener clickPreChapter()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				
				// On the first chapter only a toast is shown and nothing is loaded.
				if(activity.isFirstChapter()){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.allready_firstchapter), false);
					return;
				}
				
				// The loading flag is set and a redraw is posted before the thread starts, so the
				// loading state can be drawn while the fetch runs.
				activity.mPageWidget.loadingFlag = true;
				activity.mPageWidget.postInvalidate();
				
				// The thread replaces whatever activity.loadingClickRunnable held before.
				activity.loadingClickRunnable = new Thread(new Runnable(){  
				    public void run(){  
				    	activity.getChapterContent(true, "fetchPre", true);
				    }  
				});  
				((Thread) activity.loadingClickRunnable).start();
			}
		};
	}
	
	private OnClickListener clickNextChapter()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				
				// On the last chapter only a toast is shown.
				if(activity.isLastChapter()){
					DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity.getString(R.string.allready_lastchapter), false);
					return;
				}
				
				activity.mPageWidget.loadingFlag = true;
				activity.mPageWidget.postInvalidate();
				
				activity.loadingClickRunnable = new Thread(new Runnable(){  
				    public void run(){  
				    	activity.getChapterContent(true, "fetchNext", true);
				    }  
				});  
				((Thread) activity.loadingClickRunnable).start();
			}
		};
	}
}
