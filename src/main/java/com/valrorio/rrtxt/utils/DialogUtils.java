/*
 * Wraps AlertDialog, Toast and CustomProgressDialog set-up for screens of the app. Most methods
 * cast the Context to Activity and skip show() when it is finishing, so callers must pass an
 * Activity. In the listener varargs, index 0 is the positive button and index 1 is the second
 * button when isTwoButton is true. The toast helpers take a caller-held Toast, so the same
 * instance can later be passed to cancelToast, and the progress helpers likewise work on a dialog
 * reference the caller keeps. The exit dialog ends the process after popping activities.
 */
package com.valrorio.rrtxt.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.login.GuideSplashActivity;
import com.valrorio.rrtxt.stack.ActivityStack;
import com.valrorio.rrtxt.stack.RrTxtApplication;

public class DialogUtils {
	/**
	 * 俩个按钮的提示框
	 */
	public static void showAlert(Context ctx, boolean isTwoButton, String title,
			String msg, android.content.DialogInterface.OnClickListener... listerner) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling (for example with the back key) is routed to the first listener with
				// a null dialog and which 0, so that listener must accept a null dialog.
				listerner[0].onClick(null, 0);
			}
		});
		builder.setPositiveButton(ctx.getResources().getString(R.string.okButton), listerner[0]);
		if (isTwoButton) {
			// When isTwoButton is true, a second listener must be supplied, or indexing throws
			// ArrayIndexOutOfBoundsException.
			builder.setNegativeButton(ctx.getResources().getString(R.string.cancelButton), listerner[1]);
		}
		// Throws ClassCastException if ctx is not an Activity.
		if (!((Activity) ctx).isFinishing()) {
			builder.show();
		}
	}
	/**
	 * 创建答案确认弹框
	 * @param ctx
	 * @param isTwoButton
	 * @param title
	 * @param msg
	 * @param listerner
	 */
	public static void showAlert1(Context ctx, boolean isTwoButton, String title,
			String msg, android.content.DialogInterface.OnClickListener... listerner) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listerner[0].onClick(null, 0);
			}
		});
		builder.setPositiveButton(ctx.getResources().getString(R.string.okButton), listerner[0]);
		if (isTwoButton) {
			// Same as showAlert, except that the second button uses the otherButton label.
			builder.setNegativeButton(ctx.getResources().getString(R.string.otherButton), listerner[1]);
		}
		if (!((Activity) ctx).isFinishing()) {
			builder.show();
		}
	}
	/**
	 * 两个按钮，可设置按钮的文字内容
	 */
	public static void showAlert(Context ctx, boolean isTwoButton,
			String title, String msg, String firstBtnName, String SecoundBtnName,
			android.content.DialogInterface.OnClickListener... listerner) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Not cancelable, so unlike the other overload no cancel listener is needed; the user has
		// to press a button.
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton(firstBtnName, listerner[0]);
		if (isTwoButton) {
			builder.setNegativeButton(SecoundBtnName, listerner[1]);
		}
		
		if (!((Activity) ctx).isFinishing()) {
			builder.show();
		}
	}
	
	/**
	 * 无列表弹出框
	 */
	public static void showAlert(Context ctx, String title,
			String msg) {
		// A null runnable means the OK button only closes the dialog.
		showAlert(ctx, title, msg, null);
	}

	/**
	 * 无列表弹出框
	 */
	public static void showAlert(Context ctx, String title,
			String msg, final Runnable runAfterAlert) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(msg);
		// OK is placed in the negative-button slot; the runnable runs after the click, if one was
		// given.
		builder.setNegativeButton(ctx.getResources().getString(R.string.okButton),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (runAfterAlert != null)
							runAfterAlert.run();
					}});
		if (!((Activity) ctx).isFinishing()) {
			builder.show();
		}
	}
	/**
	 * 取消提示
	 */
	public static void cancelToast(Toast toast){
		// Accepts null, so callers can cancel a toast that was never created.
		if (toast != null) {
			toast.cancel();
		}
	}
	/**
	 * 无图提示
	 */
	public static Toast showCustomToastNoImg(Context context ,Toast toast, Activity activity , int textId , String msg){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.custom_toast1, (ViewGroup)activity.findViewById(R.id.toast_layout_root1));
			// A textId of 0 or less leaves the layout's text unset.
			if (textId > 0) {
				TextView text = (TextView) layout.findViewById(textId);
				text.setText(msg);
			}
			//弹出框
			if (toast != null) {
				// Bottom-centred, shifted 200 pixels up from the bottom edge.
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		return toast;
	}
	/**
	 * 无图提示
	 */
	public static Toast showCustomToastNoImg1(Context context ,Toast toast, Activity activity , int textId , String msg,boolean wordsize){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_toast1, (ViewGroup)activity.findViewById(R.id.toast_layout_root1));
		if (textId > 0) {
			TextView text = (TextView) layout.findViewById(textId);
			text.setText(msg);
		}
		//弹出框
		if (toast != null) {
			// wordsize false places the toast at the bottom, true places it at the centre.
			if (!wordsize) {
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
				toast.setDuration(Toast.LENGTH_LONG);
			}else {
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			
			// Set last, so the duration is LENGTH_LONG in both branches.
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
		return toast;
	}
	/**
	 * show出一个diala，输入内容依据自己的需求而定
	 * @param context
	 * @param activity
	 * @param showcontent
	 */
	public static void showExitGameAlert(final Context context, final Activity activity, String showcontent){
		final AlertDialog dlg =  new AlertDialog.Builder(context ).create();
		// show() comes before setContentView so that the custom layout replaces the content the
		// AlertDialog installs when shown; findViewById then searches that layout.
		dlg.show();
		Window window = dlg.getWindow();
		// 设置布局
		window.setContentView(R.layout.exit_alert_dialog);
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(showcontent);
		
		TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
		comfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the up flag, pushes this activity and pops all except
				// GuideSplashActivity, then kills the process.
				RrTxtApplication.setUpFlag(false);
				ActivityStack.getActivityStack().pushActivity(activity);
				ActivityStack.getActivityStack().popAllActivityExceptOne(GuideSplashActivity.class);
				android.os.Process.killProcess(android.os.Process.myPid());
				dlg.dismiss();
			}
		});
		TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls cancel() before dismiss(), so any cancel listener on the dialog also
				// fires.
				dlg.cancel();
				dlg.dismiss();
			}
		});
	}
	/**
	 * 弹出一个long showtoast
	 * @param context
	 * @param msg
	 */
	public static void showToast(Context context,String msg){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 启动progressDialog
	 * 如果已经存在了本dailog，则不再创建，返回null
	 */
	public static CustomProgressDialog startProgressDialog(Context context,
			CustomProgressDialog progressDialog ,String waitMessage) {
		// A new dialog is created and returned only when none was passed in; passing an existing
		// dialog returns null.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(context , false);
			progressDialog.setMessage(waitMessage);
			// The dialog is still created and returned when the activity is finishing, just not
			// shown.
			if(!((Activity)context).isFinishing()){
				progressDialog.show();
			}
		} else {
			progressDialog = null;
		}
		return progressDialog;
	}

	/**
	 * 关闭progressDialog
	 * @param context
	 * @param progressDialog
	 */
	public static void stopProgressDialog(Context context , CustomProgressDialog progressDialog) {
		// Dismisses only when the dialog exists and is showing, context is non-null, and the
		// activity is not finishing.
		if (progressDialog != null) {
			if (progressDialog.isShowing() && context !=null) {
				if (!((Activity)context).isFinishing()) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
