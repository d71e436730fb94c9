package com.valrorio.rrtxt.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.valrorio.rrtxt.R;

/**
 * 翻页控件. Shows the two page bitmaps ReadBookActivity draws with BookPageFactory: the
 * current page and the page turned to. A turn slides a top layer with a shadow over the page
 * below, or a loading page is shown while a chapter is fetched.
 */
public class PageWidget extends View {

	private int mWidth;
	private int mHeight;
	/**
	 * The side the turn starts from: 0 turns to the previous page, mWidth to the next one.
	 */
	private int mCornerX = 0;

	private float downX;
	/**
	 * x is the right edge of the move layer in view pixels, kept between about -40 and mWidth.
	 */
	private PointF mTouch = new PointF(); // 拖拽点

	private GradientDrawable gradientDrawableRL;

	private Bitmap mCurPageBitmap = null; // 当前页
	private Bitmap mNextPageBitmap = null; // 翻到的页
	private Bitmap bgBitmap = null; // 背景

	private String chapterPreTitle = ".";
	private boolean loadingFlag = false;
	private boolean preAreaFlag = false;// 上一章下载中
	private boolean mode = false;// true 白天 false 夜间
	private int m_textColor;
	private int p_textColor;
	private int m_fontSize;
	private int m_textLine;
	private Object[] data;
	private Object[] datapre;

	private Paint tPaint;
	private Paint TPaint;

	Scroller mScroller;

	public PageWidget(Context context, int w, int h) {
		super(context);
		mWidth = w;
		mHeight = h;
		mScroller = new Scroller(context);
		// The first colour has zero alpha. RIGHT_LEFT places it at the right, so the shadow fades
		// from 0x60 alpha at the page edge to transparent 40 px to the right.
		this.gradientDrawableRL = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { 0x333333, 0x60333333 });

		// 初始化拖拽点
		mTouch.x = -40.01f;
		mTouch.y = 00.01f;

		initPaint();
	}

	private void initPaint() {

		tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tPaint.setStyle(Paint.Style.FILL);
		tPaint.setTextAlign(Paint.Align.LEFT);
		tPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));

		TPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		TPaint.setTextAlign(Paint.Align.LEFT);
		TPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17,
				getResources().getDisplayMetrics()));
	}

	/**
	 * 点击时翻页方向: the left half turns back, the right half forward.
	 */
	public void calcCornerXY(float x) {
		if (x <= mWidth / 2)
			mCornerX = 0;
		else
			mCornerX = mWidth;
	}

	/**
	 * 拖动时翻页方向: move is the down x minus the current x, so a drag to the left (move > 0)
	 * turns forward.
	 */
	public void calcCornerXYMove(float move) {
		if (move > 0)
			mCornerX = mWidth;
		else
			mCornerX = 0;
	}

	/**
	 * True when the turn goes to the previous page.
	 */
	public boolean DragToRight() {
		return mCornerX == 0;
	}

	/**
	 * 点击事件时调用
	 * 
	 */
	public boolean doTouchEventDown(MotionEvent event) {

		// Only records where the finger went down. doTouchEvent measures the drag distance from it.
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			toRight = false;
			toLeft = false;
			break;
		}
		return true;

	}

	boolean toLeft = false;
	boolean toRight = false;

	/**
	 * DOWN shows the current page whole, MOVE lets the turned page follow the finger and UP
	 * finishes the turn with an animation. The direction comes from calcCornerXY or
	 * calcCornerXYMove.
	 */
	public boolean doTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			mTouch.x = DragToRight() ? -40.01f : mWidth;
			break;
		case MotionEvent.ACTION_MOVE:

			if (DragToRight()) {
				toRight = true;
				// Dragging right puts the previous page on the move layer, which slides in
				// from the left with its right edge at dx. The current page stays underneath.
				mTouch.x = event.getX() - downX;
			} else {
				toLeft = true;
				// Dragging left puts the current page on the move layer and the next page
				// underneath it. mTouch.x = width + dx, so with width 1080 and a 300-px drag
				// the top page's right edge is at 780.
				mTouch.x = (1.0f * mWidth + (event.getX() - downX));
			}
			break;
		case MotionEvent.ACTION_UP:

			// The direction flags are set only by MOVE events, so a release without any move takes
			// the tap branch.
			if (toRight) {
				toRight = false;
				toLeft = false;
				// The distance is width - dx, so a scroll starting from mTouch.x = dx always
				// ends at mWidth, leaving the previous page covering the view.
				int distanceRight = (int) Math.ceil(mWidth - event.getX() + downX);
				startAnimation(distanceRight);

			} else if (toLeft) {
				toRight = false;
				toLeft = false;
				// With width 1080 and a 300-px drag left, mTouch.x is 780 and the distance is
				// -(1080 + 40 - 300) = -820. The scroll therefore ends at -40, where the page
				// and its shadow are just off screen.
				int distanceLeft = -(int) Math.ceil(mWidth + 40 - (downX - event.getX()));
				startAnimation(distanceLeft);

			} else {
				if (DragToRight()) {
					// The previous page slides in from the left: mTouch.x runs from 0 to
					// mWidth over 600 ms.
					startAnimationToEnd(0, mWidth);
				} else {
					// The current page slides out: mTouch.x runs from mWidth to -40 over
					// 600 ms.
					startAnimationToEnd(mWidth, -mWidth - 40);
				}
			}
			break;
		}
		// One redraw per event; during scrolls computeScroll keeps posting further ones.
		postInvalidate();
		return true;

	}

	private void startAnimation(int move) {
		// Clamps the start so the end point never goes past mWidth. A move that would end at
		// or below -width - 40 is re-based so that it ends at -40.
		if (mTouch.x + move > mWidth)
			mTouch.x = mWidth - move;
		if (move + mTouch.x <= -mWidth - 40)
			mTouch.x = -move - 40;
		mScroller.startScroll((int) mTouch.x, 0, move, 0, 300);

	}

	private void startAnimationToEnd(int startx, int move) {

		mScroller.startScroll(startx, 0, move, 0, 600);

	}

	/**
	 * 绘图
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// 加载背景
		canvas.drawColor(mode ? 0xffeae5e0 : 0xff191819);
		// The move layer is painted over the current one, and the shadow goes last.
		if (loadingFlag) {
			drawLoading(canvas);
		} else {
			drawCurrentArea(canvas);
			drawMoveArea(canvas);
			drawMoveRightBorderArea(canvas);
		}
	}

	/**
	 * 画下层页面: the current page when turning back, the next page when turning forward.
	 */
	private void drawCurrentArea(Canvas canvas) {
		canvas.save();
		canvas.drawBitmap(DragToRight() ? mCurPageBitmap : mNextPageBitmap, 0, 0, null);
		canvas.restore();
	}

	private void drawMoveArea(Canvas canvas) {
		canvas.save();
		// The move layer is shifted left by one screen width, so its right edge sits at mTouch.x.
		// At mTouch.x = -40 it is fully off screen along with its 40-px shadow; at mWidth it
		// covers the whole view.
		canvas.translate(-mWidth + mTouch.x, 0);
		if (DragToRight() && datapre != null && datapre.length > 0) {
			drawPrePage(canvas);
		} else {
			canvas.drawBitmap(DragToRight() ? mNextPageBitmap : mCurPageBitmap, 0, 0, null);
		}
		canvas.restore();
	}

	/**
	 * 画上一页: on a backward turn the page bitmaps still hold the page being left, and the
	 * previous page comes as lines (setDatapre). They are drawn on the background with the
	 * margins BookPageFactory takes for this screen size.
	 */
	private void drawPrePage(Canvas canvas) {
		int size = Math.min(mWidth, mHeight);
		int titleHeight = size <= 320 ? 30 : size <= 640 ? 40 : 50;
		int marginHeight = size <= 320 ? 10 : size <= 640 ? 20 : size <= 800 ? 40 : 50;
		int marginWidth = size <= 320 ? 20 : size <= 640 ? 30 : size <= 800 ? 35 : 54;
		canvas.drawBitmap(bgBitmap, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(m_textColor);
		paint.setTextSize(m_fontSize);
		int y = marginHeight + titleHeight + (m_fontSize + m_textLine) / 2;
		for (int i = 0; i < datapre.length; i++) {
			canvas.drawText((String) datapre[i], marginWidth, y, paint);
			y += m_fontSize + m_textLine;
		}
	}

	private void drawMoveRightBorderArea(Canvas canvas) {

		canvas.save();
		// The 40-px shadow lies just right of the move layer's edge, so at mTouch.x = -40 it is
		// off screen as well.
		this.gradientDrawableRL.setBounds((int) (mTouch.x),
				0, (int) (mTouch.x + 40), mHeight);
		this.gradientDrawableRL.draw(canvas);

		canvas.restore();
	}

	private void drawLoading(Canvas canvas) {
		canvas.save();
		canvas.drawBitmap(bgBitmap, 0, 0, null);
		TPaint.setColor(m_textColor);
		tPaint.setColor(p_textColor);

		// Long titles are shortened in the field itself to 12 characters plus "...".
		if (chapterPreTitle != null) {
			if (chapterPreTitle.length() > 12) {
				chapterPreTitle = chapterPreTitle.substring(0, 12) + "...";
			}
			// The title sits 60 px above the vertical centre; the loading text is drawn on the
			// centre line.
			canvas.drawText(chapterPreTitle, (mWidth - TPaint
					.measureText(chapterPreTitle)) / 2, mHeight / 2 - 60, TPaint);
		}
		String loadingStr = getResources().getString(R.string.loading_text);
		canvas.drawText(loadingStr, (mWidth - tPaint
				.measureText(loadingStr)) / 2, mHeight / 2, tPaint);
		canvas.restore();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each frame copies the scroller position into mTouch and asks for another frame until the
		// scroll finishes.
		if (mScroller.computeScrollOffset()) {
			mTouch.x = mScroller.getCurrX();
			mTouch.y = mScroller.getCurrY();
			postInvalidate();
		}
	}

	/**
	 * 如果滑动没有停止就取消
	 */
	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
	}

	/**
	 * True while a page turn is still animating.
	 */
	public boolean isRefreshFlag() {
		return !mScroller.isFinished();
	}

	public void setBitmaps(Bitmap curPageBitmap, Bitmap nextPageBitmap) {
		mCurPageBitmap = curPageBitmap;
		mNextPageBitmap = nextPageBitmap;
	}

	public void setLoadingFlag(boolean loadingFlag) {
		this.loadingFlag = loadingFlag;
		postInvalidate();
	}

	public void setMode(boolean mode) {
		this.mode = mode;
	}

	public void setChapterPreTitle(String chapterPreTitle) {
		this.chapterPreTitle = chapterPreTitle;
	}

	public void setPreAreaFlag(boolean preAreaFlag) {
		this.preAreaFlag = preAreaFlag;
	}

	public void setM_textColor(int m_textColor) {
		this.m_textColor = m_textColor;
	}

	public void setP_textColor(int p_textColor) {
		this.p_textColor = p_textColor;
	}

	public void setM_fontSize(int m_fontSize) {
		this.m_fontSize = m_fontSize;
	}

	public void setM_textLine(int m_textLine) {
		this.m_textLine = m_textLine;
	}

	public void setBgBitmap(Bitmap bgBitmap) {
		this.bgBitmap = bgBitmap;
	}

	public void setData(Object[] data) {
		this.data = data;
	}

	public void setDatapre(Object[] datapre) {
		this.datapre = datapre;
	}
}
