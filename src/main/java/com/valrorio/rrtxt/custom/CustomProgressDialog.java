/*
 * Builds a progress dialog from a layout and keeps the most recently built one in a static field.
 * The back-key handler, setTitile and setMessage all act on that shared dialog. createDialog needs
 * mInflater, which only the two-argument constructor sets, so that constructor must run first.
 */
package com.valrorio.rrtxt.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorio.rrtxt.R;

public class CustomProgressDialog extends Dialog 
{
	/**
	 * Static, so every call to createDialog replaces it, and every instance acts on the newest
	 * dialog.
	 */
	private static CustomProgressDialog customProgressDialog = null;
	private static LayoutInflater mInflater = null;
	private static ProgressBar progress_bar;

	public CustomProgressDialog(Context context) 
	{
		super(context);
	}
	public CustomProgressDialog(Context context, int theme) 
	{
		super(context, theme);
		mInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public static CustomProgressDialog createDialog(Context context,boolean top)
	{	
	    customProgressDialog = new CustomProgressDialog(context,R.style.CustomProgressDialog);
	    // Works only because the constructor call just above has already filled mInflater.
	    View layout = mInflater.inflate(R.layout.customprogressdialog,null);
	    progress_bar=(ProgressBar)layout.findViewById(R.id.progress_bar);
	    customProgressDialog.setContentView(layout);
	    customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
	    customProgressDialog.getWindow().getAttributes().dimAmount=0.0f;
	    customProgressDialog.setCancelable(false);
	    // The bar is made visible only when top is false. Otherwise it keeps the visibility set in
	    // the layout.
	    if(!top){
	    	progress_bar.setVisibility(View.VISIBLE);
	    }
	    
	    return customProgressDialog;
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (customProgressDialog == null)
		{
			return;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Cancels the shared dialog, which may not be the instance receiving the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && customProgressDialog != null && customProgressDialog.isShowing()){
			customProgressDialog.cancel();
		}

		return super.onKeyDown(keyCode, event);
	}

	public CustomProgressDialog setTitile(String strTitle)
	{
		// Ignores its argument and just returns the shared dialog.
		return customProgressDialog;
	}

	public CustomProgressDialog setMessage(String strMessage)
	{
		TextView tvMsg = (TextView)customProgressDialog.findViewById(R.id.id_tv_loadingmsg);
		
		// The lookup returns null when the layout has no such view, so the text update is skipped.
		if (tvMsg != null){
			tvMsg.setText(strMessage);
		}
		
		return customProgressDialog;
	}
	
	
	
}
