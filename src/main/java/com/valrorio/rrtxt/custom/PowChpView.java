/*
 * Draws the footer strip of a reading page: a progress bar, the clock, a battery icon whose fill
 * tracks charge, and the chapter title aligned right. The (Context,int,int) constructor picks text
 * size, margins and row heights from one screen dimension and loads the battery bitmap that places
 * the other items; onDraw relies on all of these. State arrives through setStrPercent, setPower,
 * setCurrChapter, setPcolor and setpBitmap, and none of them calls invalidate, so a new value
 * appears on the next draw.
 */
package com.valrorio.rrtxt.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valrorio.rrtxt.Constants;
import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 阅读页面的电量、时间、进度和当前章节显示
 * */

public class PowChpView extends View {
	private Paint paint1;
	private RectF rect;
	private Paint paintP;
	private String currChapter;
	//电池电量
	private int power=0;
	private String time=null;
	/** 电池颜色 */
	private int pcolor = R.color.gray_white_bg_title_power_color;
	/** 电池背景 */
	private int pBitmap = R.drawable.read_dian_gray;
	/** 阅读进度百分比 */
	private String strPercent=null;
	private int mWidth;
	private int mHeight;
	private int marginWidth=30;
	private	Bitmap pwBitmap;
	private	int pwWidth;
	private	int pwHeight;
	private	int ifwidth;
	private int bootomHeight;
	private int marginBootom;
	private int timeHeight;
	private int lineOneHeight;
	private int lineTwoHeight;
	private int powerHeight;
	public PowChpView(Context context,int width,int height) {
		super(context);
		mWidth=width;
		mHeight=height;
		paint1=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint1.setTextAlign(Align.LEFT);
		int anyway = SharedprefUtil.get(context, Constants._SCREEN_ANYWAY_MODE, 0);
		// Width is used only when the stored mode equals SYSTEM_SCREEN_BRIGHTNESS_MODE (0) and the
		// device is in portrait; otherwise height is used.
		if(anyway == Constants.SYSTEM_SCREEN_BRIGHTNESS_MODE && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			ifwidth=mWidth;
		}else{
			ifwidth=mHeight;
		}
		// Example: an ifwidth of 720 lands in the 641–800 band, giving text size 25, and both the
		// battery icon's bottom and the chapter baseline sit at 70 - 11 = 59.
		if(ifwidth> 320 && ifwidth <= 640){
			paint1.setTextSize(20);
			bootomHeight=60;//底部距离屏幕的高度
			marginBootom=-2;
			timeHeight=64;
			lineOneHeight=32;
			lineTwoHeight=29;
			powerHeight=3;
		}else if(ifwidth> 640 && ifwidth <= 800){
			paint1.setTextSize(25);
			bootomHeight=70;//底部距离屏幕的高度
			marginBootom=11;
			timeHeight=58;
			lineOneHeight=24;
			lineTwoHeight=20;
			powerHeight=3;
		}else if(ifwidth> 800){
			paint1.setTextSize(35);
			bootomHeight=90;//底部距离屏幕的高度
			marginBootom=18;
			timeHeight=71;
			lineOneHeight=24;
			lineTwoHeight=20;
			powerHeight=4;
			marginWidth=54;
		}else{
			// This branch takes sizes of 320 or less. Its negative marginBootom pushes items down
			// to 40 + 25 = 65.
			paint1.setTextSize(12);
			bootomHeight=40;//底部距离屏幕的高度
			marginBootom=-25;
			timeHeight=65;
			lineOneHeight=50;
			lineTwoHeight=47;
			powerHeight=2;
			marginWidth=15;
		}
		rect=new RectF();
		// Replaces the resource id from the field initializer with the resolved colour value that
		// onDraw passes to setColor, so setPcolor expects a colour, not an id.
		pcolor=context.getResources().getColor(R.color.gray_white_bg_title_power_color);
		paintP=new Paint();
		paintP.setStrokeJoin(Join.ROUND);
		paintP.setStrokeCap(Cap.ROUND);
		paintP.setStrokeWidth(3);
		// This bitmap fixes pwWidth and pwHeight for the view's lifetime; they place the clock and
		// the icon and scale the fill in setPower.
		Drawable drawable = this.getResources().getDrawable(R.drawable.read_dian_gray);  
		BitmapDrawable bd = (BitmapDrawable) drawable;  
		pwBitmap  = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
		//电量显示图片的宽度和高度
		pwWidth = pwBitmap.getWidth();
		pwHeight = pwBitmap.getHeight();
	}
	
	public PowChpView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	public PowChpView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint1.setColor(pcolor);
		paintP.setColor(pcolor);
		Drawable drawable = getResources().getDrawable(pBitmap);  
		BitmapDrawable bd = (BitmapDrawable) drawable;  
		// Reloaded on each draw so that setpBitmap takes effect, while placement still uses the
		// constructor's pwWidth and pwHeight.
		pwBitmap  = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
		if(null != strPercent && ! "".equals(strPercent)){
			float per=Float.parseFloat(strPercent);
			// Maps the percentage onto the track between the margins and stops it at the right
			// margin. With mWidth 720, marginWidth 30 and "50", stopX = 30 + 660 * 50 / 100 = 360.
			// Text that Float.parseFloat cannot read throws NumberFormatException.
			float stopX=(marginWidth+(mWidth-marginWidth*2)*per/100f);
			canvas.drawLine(marginWidth,lineTwoHeight-1,stopX>mWidth-marginWidth?mWidth-marginWidth:stopX,lineTwoHeight -1,paint1);
			canvas.drawLine(marginWidth,lineTwoHeight,stopX>mWidth-marginWidth?mWidth-marginWidth:stopX,lineTwoHeight,paint1);
			canvas.drawLine(marginWidth,lineOneHeight,mWidth - marginWidth,lineOneHeight,paint1);
		}
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");// 设置日期格式
		time=df.format(new Date());// new Date()为获取当前系统时间
		canvas.drawText(time, marginWidth + pwWidth+ 10, timeHeight, paint1);
		canvas.drawBitmap(pwBitmap,marginWidth , bootomHeight-marginBootom-pwHeight, paintP);
		
		rect.left=marginWidth + powerHeight;
		rect.top=bootomHeight-marginBootom-pwHeight+powerHeight;
		// The fill is capped at 33 below a width of 1080 and at 48 otherwise. A power above the
		// cap fills to the cap; a power of 0 or less empties the fill.
		if(mWidth < 1080){
			if(power<=0){
				rect.right=rect.left;
			}else if(power>33){
				rect.right=marginWidth + powerHeight+33;
			}else{
				rect.right=marginWidth + powerHeight+power;
			}
		}else{
			if(power<=0){
				rect.right=rect.left;
			}else if(power>48){
				rect.right=marginWidth + powerHeight+48;
			}else{
				rect.right=marginWidth + powerHeight+power;
			}
		}
		
		rect.bottom=bootomHeight-marginBootom-powerHeight;
		canvas.drawRect(rect,paintP);
		int curChapWidth = 0;
		if(null != currChapter){
			curChapWidth = (int)paint1.measureText(currChapter); 
			canvas.drawText(currChapter, mWidth - marginWidth-curChapWidth, bootomHeight - marginBootom, paint1);
		}
	}
	
	public void setCurrChapter(String currChapter) {
		this.currChapter = currChapter;
	}
	
	/**
	 * 
	 * @Title: setPower
	 * @Description: 传递电池等级
	 * @param level
	 * @param scale
	 * void
	 */
	public void setPower(int level ,int scale) {
		// Turns a battery reading into a fill width. level*100/scale is integer division, so a
		// scale of 0 throws ArithmeticException. With pwWidth 38, level 50 and scale 100: mgright
		// = 5, pwer = ceil(50 * 33 / 100.0) = 17, power = 14.
		int mgright = (int)Math.ceil(pwWidth*5.0/38.0);
		int pwer = (int)Math.ceil(level*100/scale*(pwWidth-mgright)/100.0);
		power=pwer-3;
	}
	public String getStrPercent() {
		return strPercent;
	}

	public void setStrPercent(String strPercent) {
		this.strPercent = strPercent;
	}
	public int getPcolor() {
		return pcolor;
	}

	public void setPcolor(int pcolor) {
		this.pcolor = pcolor;
	}

	public int getpBitmap() {
		return pBitmap;
	}

	public void setpBitmap(int pBitmap) {
		this.pBitmap = pBitmap;
	}
	
}
