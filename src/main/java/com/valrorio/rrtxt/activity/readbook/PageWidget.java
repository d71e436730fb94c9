/*
 * Lays out one chapter's text into screen-sized pages and animates turning them, as an Android
 * view. The chapter is held as UTF-8 bytes, and a page is the byte range from mPositionStart up to
 * mPositionEnd. Forward and backward layout walk paragraphs from those offsets, break them into
 * lines that fit the measured width, and cache the line lists by offset. Touch handlers choose
 * which lines go to the fixed "current" bitmap and which to the sliding "move" bitmap, shift the
 * offsets through pageNext or pagePre, and start a Scroller whose x value, copied into mTouch by
 * computeScroll, places the sliding page on each onDraw. Line lists are consumed once per draw and
 * then nulled, so later animation frames reuse the rendered bitmaps; chapter edges are handed to
 * the activity, which is also asked once per chapter to preload a neighbour.
 */
package com.valrorio.rrtxt.activity.readbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Every size and layout figure comes from the owning ReadBookActivity's display metrics.
 * onTouchEvent is not overridden here, so touches reach the page logic only through
 * doTouchEventDown and doTouchEvent.
 */
public class PageWidget extends View {

	/**
	 * Copy of the battery icon's bitmap, rebuilt on each footer draw; its width decides where the
	 * clock text starts.
	 */
	private Bitmap pwBitmap;
	/**
	 * Footer label drawn right-aligned at the bottom when not null.
	 */
	private String currChapter;

	/**
	 * X of the latest ACTION_DOWN; every drag distance in doTouchEvent is measured from it.
	 */
	private float downX;
	/**
	 * Only x places anything on screen: it is the right edge of the sliding page in screen pixels,
	 * so x equal to the display width means the sliding page fully covers the screen and x at -40
	 * or less puts it and its 40-pixel shadow fully off to the left.
	 */
	private PointF mTouch = new PointF(); // 拖拽点

	/**
	 * Shadow strip drawn 40 pixels wide just to the right of the sliding page's edge.
	 */
	private GradientDrawable gradientDrawableRL;
	/**
	 * Its colour is set by loadReadBackgroundImage at the start of each onDraw, before the page
	 * bitmaps are filled with it, so that call has to stay first.
	 */
	private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Static, so every instance draws into the same pair of bitmaps; a repaint happens only when
	 * line lists are supplied, otherwise the last rendering is blitted again.
	 */
	private static Bitmap currentBitMap; // 当前页面
	private static Canvas currentCanvas;
	/**
	 * Holds the sliding page; drawMoveArea shifts it sideways by mTouch.x rather than re-rendering
	 * it each frame.
	 */
	private static Bitmap moveBitMap; // 拖动页面
	private static Canvas moveCanvas;

	/**
	 * Shown centred on the loading screen; drawLoading shortens this field in place to 12
	 * characters plus "..." when it is longer.
	 */
	public String title = ".";
	/**
	 * Drawn at the top-left of each rendered page by drawTop.
	 */
	public String chapterTitle = "";
	/**
	 * onDraw checks loadingFlag before errorFlag, so the loading screen wins when both are set.
	 */
	public boolean loadingFlag = false;
	public boolean errorFlag = false;

	/**
	 * Set the first time progress crosses half the chapter in each direction and cleared only by
	 * openbook, so each neighbour chapter is requested at most once per opened chapter.
	 */
	private boolean isPreLoadedNext = false;
	private boolean isPreLoadedPre = false;
	/**
	 * Retry button geometry: half its width, its top offset below the screen centre, its height,
	 * and the gap above centre for the first error line.
	 */
	private int netErrorRetryBtnLeft = OtherUtils.dpToPx(60);
	private int netErrorRetryBtnTop = OtherUtils.dpToPx(30);
	private int netErrorRetryBtnHeight = OtherUtils.dpToPx(35);
	private int netErrorRetryBtnLineHeight = OtherUtils.dpToPx(25);
	/**
	 * Bounds of the retry button from the latest drawError call; stays null until the error screen
	 * has been drawn once.
	 */
	public RectF loading_network_button_rect;

	/**
	 * Chapter bytes with carriage returns removed; all page offsets index into this buffer.
	 */
	private ByteBuffer mContent = null;
	private int mContentLength = 0;
	/**
	 * A page covers bytes from mPositionStart up to but not including mPositionEnd; isFirstPage
	 * and isLastPage compare these two with 0 and the length.
	 */
	private int mPositionStart = 0;
	private int mPositionEnd = 0;
	/**
	 * Lines to paint into the current bitmap on the next draw; null means reuse what the bitmap
	 * already shows.
	 */
	private ArrayList<String> mCurrentLines = new ArrayList<String>();
	/**
	 * Lines to paint into the sliding bitmap on the next draw; null means reuse its last
	 * rendering.
	 */
	private ArrayList<String> mMoveLines = new ArrayList<String>();
	/**
	 * Forward layouts keyed by the byte offset where each page begins; current-page and next-page
	 * lookups share it because each keys by its own page's start.
	 */
	private SparseArray<ArrayList<String>> mNextLines = null;
	/**
	 * Backward layouts keyed by the offset where the laid-out page ends, which is the current
	 * page's start when it is filled.
	 */
	private SparseArray<ArrayList<String>> mPreLines = null;

	/**
	 * Drives both swipe-completion and tap animations; only its x value is used, via
	 * computeScroll.
	 */
	Scroller mScroller;
	/**
	 * Multiplier applied to the font size to get the distance between text baselines.
	 */
	private float textLineHeight = 1.6f;// 正文行间距
	/**
	 * Height of the header band; drawTop also uses it as the baseline of the chapter title.
	 */
	private int titleHeight = OtherUtils.dpToPx(25);// 正文与头部的距离
	/**
	 * The activity field must be assigned before initPaint runs, since initPaint reads the display
	 * width from it.
	 */
	public PageWidget(ReadBookActivity activity) {
		super(activity);
		this.activity = activity;
		mScroller = new Scroller(activity);
		// The first colour has zero alpha and the second an alpha of 0x60; RIGHT_LEFT places the
		// first at the right edge, so the shadow is darkest against the page edge and fades to
		// transparent.
		this.gradientDrawableRL = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { 0x333333, 0x60333333 });

		// 初始化拖拽点
		mTouch.x = -40.01f;
		// Starting just past -40 keeps the sliding page and its 40-pixel shadow left of the screen
		// until a gesture moves it.
		mTouch.y = 00.01f;

		// Paints are created here, once per widget, and reconfigured on each use from preferences.
		initPaint();


        // 背景初始化
		if (currentBitMap == null
				|| currentBitMap.getWidth() != activity.dm.widthPixels) {
			// Rebuilt only when missing or when the stored width differs from the display width; a
			// height change alone keeps the old bitmap.
			if (currentBitMap != null) {
				currentBitMap.recycle();
			}
			// Full-screen ARGB_4444 surface that the current page is rendered into once and then
			// copied to the view canvas.
			currentBitMap = Bitmap.createBitmap(activity.dm.widthPixels,
					activity.dm.heightPixels, Bitmap.Config.ARGB_4444);
			currentCanvas = new Canvas(currentBitMap);

		}

		// Same reuse rule as the current bitmap, applied to the sliding page's bitmap.
		if (moveBitMap == null
				|| moveBitMap.getWidth() != activity.dm.widthPixels) {
			if (moveBitMap != null) {
				moveBitMap.recycle();
			}
			// Sized like the screen so the sliding page can be shifted whole by the canvas
			// translation in drawMoveArea.
			moveBitMap = Bitmap.createBitmap(activity.dm.widthPixels,
					activity.dm.heightPixels, Bitmap.Config.ARGB_4444);
			moveCanvas = new Canvas(moveBitMap);
		}

	}

	/**
	 * Source of display metrics, preferences, strings and the chapter navigation that page turns
	 * call into.
	 */
	private ReadBookActivity activity;
	/**
	 * Lower bound on the vertical padding; getMarginHeight and getVisibleHeight add it around the
	 * text block.
	 */
	private int minMarginHeight = OtherUtils.dpToPx(8);// 内容和屏幕的最小垫高
	/**
	 * Lower bound on the side margin; getMarginWidth widens it so that a whole number of
	 * full-width glyphs fills the line.
	 */
	private int minMarginWidth = OtherUtils.dpToPx(15);// 内容和屏幕的最小垫宽

	/**
	 * tPaint draws small header and footer text at 12 sp, mPaint the body text with its size
	 * reapplied from preferences on each use, paintP the orange retry button, and TPaint larger 17
	 * sp title and prompt text.
	 */
	public void initPaint() {

		tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tPaint.setStyle(Paint.Style.FILL);
		tPaint.setTextAlign(Paint.Align.LEFT);
		tPaint.setTextSize(OtherUtils.sp2px(12));

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.LEFT);

		// 加粗笔
		paintP = new Paint();
		// The retry rectangle is filled because this paint keeps the default FILL style; the round
		// join, cap and width only shape strokes.
		paintP.setStrokeJoin(Paint.Join.ROUND);
		paintP.setStrokeCap(Paint.Cap.ROUND);
		paintP.setStrokeWidth(3);
		paintP.setColor(getResources().getColor(R.color.orange));
		paintP.setTextSize(25);

		TPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		TPaint.setTextAlign(Paint.Align.LEFT);

		TPaint.setColor(getResources().getColor(R.color.black));
		TPaint.setTextSize(OtherUtils.sp2px(17));

		// Builds the measuring string from width/10 copies of the test glyph; it is appended to,
		// so each call of initPaint lengthens it further.
		for (int i = 0; i < activity.dm.widthPixels / 10; i++) {
			testWidthStr += testWidthS;
		}

	}

	/**
	 * Fits as many test glyphs as the screen allows after the minimum margins and centres them.
	 * E.g. a 1080-pixel screen, 45-pixel minimum margin and 57-pixel glyphs: 990 pixels hold 17
	 * glyphs measuring 969, so each margin is (1080 - 969) / 2 = 55.5.
	 */
	private float getMarginWidth() {
		mPaint.setTextSize(getFontSize());
		// breakText counts glyphs from the start that fit in the available width; the prefix is
		// then measured for its real pixel width.
		int size = mPaint.breakText(testWidthStr, true, activity.dm.widthPixels
				- minMarginWidth * 2, null);
		String testStr = testWidthStr.substring(0, size);
		float strWidth = mPaint.measureText(testStr);
		float test = (activity.dm.widthPixels - strWidth) / 2;
		return test;
	}

	/**
	 * Reads the "font_size_set_flag" preference in sp (default 19) on every call, so a changed
	 * setting applies at the next layout or draw without rebuilding the paints.
	 */
	private int getFontSize() {
		return OtherUtils.sp2px(PreferenceManager.getDefaultSharedPreferences(
				activity).getInt("font_size_set_flag", 19));

	}

	/**
	 * 取得屏幕总共的行数
	 * 
	 * @return
	 */
	private int getVisibleLineCount() {
		// Floors the visible height over the line pitch. E.g. 1746 visible pixels and a 57-pixel
		// font give a 91.2-pixel pitch and floor(19.14) = 19 lines; a non-positive pitch yields 0
		// lines.
		return getFontSize() * textLineHeight > 0 ? (int) Math
				.floor(getVisibleHeight() / (getFontSize() * textLineHeight))
				: 0;
	}

	/**
	 * 取得正文区上边距
	 * 
	 * @return
	 */
	private float getMarginHeight() {
		// Splits the leftover height evenly above the text block. E.g. 19 lines at 57 px give
		// (int) 1732.8 = 1732; with 1746 visible and 24 minimum: (1746 + 24 - 1732) / 2 = 19.
		int contentHeight = (int) (getVisibleLineCount() * getFontSize() * textLineHeight);
		// All operands are ints, so the halving truncates before the result becomes a float.
		return (getVisibleHeight() + minMarginHeight - contentHeight) / 2;
	}

	/**
	 * Screen height minus the header band, the minimum vertical padding and the footer band.
	 */
	private int getVisibleHeight() {
		return activity.dm.heightPixels - titleHeight - minMarginHeight
				- bootomHeight;
	}

	/**
	 * Width left for text once both computed side margins are removed; all line breaking measures
	 * against this.
	 */
	private float getVisibleWidth() {
		return activity.dm.widthPixels - getMarginWidth() * 2;

	}

	/**
	 * 拼接List<String>数据
	 * 
	 * @param data
	 * @return
	 */
	public String toString(ArrayList<String> data) {
		// The lines keep their newline characters, so the joined string's UTF-8 length equals the
		// bytes the page consumed; pageNext and pagePre move offsets by that length.
		String str = "";
		for (String c : data) {
			str = str + c;
		}
		return str;
	}

	/**
	 * 点击事件时调用
	 * 
	 */
	public boolean doTouchEventDown(MotionEvent event) {

		// Masking strips the pointer index so multi-touch variants of the same action match the
		// cases below.
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		// Only the down position is recorded here; page choice and animation are decided in
		// doTouchEvent.
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		}
		return true;

	}

	/**
	 * Direction of the latest ACTION_MOVE; both false on ACTION_UP means no move was seen since
	 * the down, and the gesture is treated as a tap.
	 */
	boolean toLeft = false;
	boolean toRight = false;

	public boolean doTouchEvent(MotionEvent event) {

		// The base handling runs first; the result returned is always true whatever the base class
		// did.
		super.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {

		case MotionEvent.ACTION_MOVE:

			// A positive horizontal distance is a backward drag; a distance of exactly zero falls
			// into the forward branch.
			if (event.getX() - downX > 0) {
				toRight = true;
				toLeft = false;
				// At the first page of the first chapter the lines and mTouch are left alone so
				// nothing slides, but toRight is still set so ACTION_UP shows the toast.
				if (!activity.isFirstChapter() || !isFirstPage()) {
					// The current page stays underneath while the previous page slides in from the
					// left; dragging 300 pixels puts its right edge at x = 300.
					mCurrentLines = getCurrentPageContent();
					mMoveLines = getPrePageContent();
					mTouch.x = event.getX() - downX;
				} 

			} else {
				toLeft = true;
				toRight = false;
				// At the last page of the last chapter nothing slides, but toLeft is still set so
				// ACTION_UP reaches the end-of-book handling.
				if (!activity.isLastChapter() || !isLastPage()) {
					// The current page becomes the sliding layer and the next page is revealed
					// underneath; on a 1080-pixel screen a 200-pixel drag gives mTouch.x = 880.
					mMoveLines = getCurrentPageContent();
					mCurrentLines = getNextPageContent();
					mTouch.x = (1.0f * activity.dm.widthPixels + (event.getX() - downX));
				} 
			}
			break;
		case MotionEvent.ACTION_UP:

			// Completes a backward drag; both flags are cleared first so the next gesture starts
			// clean.
			if (toRight) {
				toRight = false;
				toLeft = false;
				if (activity.isFirstChapter() && isFirstPage()) {

					DialogUtils.showCustomToastNoImg(activity.toast, activity,
							R.id.toast_show_text,
							activity.getString(R.string.allready_firstchapter),
							false);

				} else {
					// Distance still to travel so the previous page ends fully covering the
					// screen. E.g. a 300-pixel drag on 1080 pixels: start 300, move 780, end 1080.
					int distanceRight = (int) Math.ceil(activity.dm.widthPixels
							- event.getX() + downX);
					// The animation starts before the offsets move; pagePre recomputes the same
					// previous-page lines, normally from cache, into mMoveLines and shifts both
					// offsets back by their byte length.
					startAnimation(distanceRight);
					if (!isFirstPage()) {
						pagePre(false);

					} else {
						// On a chapter's first page the activity switches to the previous chapter
						// instead of the widget moving its offsets.
						activity.preChapter(false);
					}
				}

			} else if (toLeft) {
				toRight = false;
				toLeft = false;
				// On the end of the book an ad is shown if loaded, otherwise a load is requested,
				// and the last-chapter toast appears either way.
				if (activity.isLastChapter() && isLastPage()) {
					if (activity.interAd.isAdReady()) {
						// 如果Ad已准备好，显示出对应Ad

						activity.interAd.showAd(activity);
					} else {
						// 否则重新加载Ad
						activity.interAd.loadAd();
					}
					DialogUtils.showCustomToastNoImg(activity.toast, activity,
							R.id.toast_show_text,
							activity.getString(R.string.allready_lastchapter),
							false);

				} else {
					// Distance so the sliding page ends at -40, its shadow off screen too. E.g. a
					// 100-pixel left drag on 1080: start 980, move -(1080 + 40 - 100) = -1020, end
					// -40.
					int distanceLeft = -(int) Math
							.ceil(activity.dm.widthPixels
									+ 40
									- (downX - event.getX()));
					startAnimation(distanceLeft);
					// Within the chapter the offsets advance to the next page; on its last page
					// the activity moves to the next chapter instead.
					if (!isLastPage()) {
						pageNext(false);

					} else {
						activity.nextChapter(false);
					}
				}

			} else {
				// A tap on the left half turns back and one on the right half turns forward, both
				// with the slower 600 ms animation.
				if (event.getX() <= activity.dm.widthPixels / 2) {
					if (activity.isFirstChapter() && isFirstPage()) {

						// computeScrollOffset reports true while an animation is running, so taps
						// during a turn at the book's start show no toast.
						if (!mScroller.computeScrollOffset()) {
							DialogUtils.showCustomToastNoImg(activity.toast,
									activity, R.id.toast_show_text, activity
											.getString(R.string.allready_firstchapter),
									false);

						}

					} else {

						// Line lists are chosen before the offsets move, because both layouts are
						// taken relative to the page being left.
						mCurrentLines = getCurrentPageContent();
						mMoveLines = getPrePageContent();
						if (!isFirstPage()) {
							pagePre(false);

						} else {
							activity.preChapter(false);
						}
						// Slides the previous page from x = 0 to x = width, so it ends fully
						// covering the screen.
						startAnimationToEnd(0, activity.dm.widthPixels);
					}
				} else {
					if (isLastPage() && activity.isLastChapter()) {

						// As on the left half, the end-of-book toast appears only when no
						// animation is running.
						if (!mScroller.computeScrollOffset()) {
							DialogUtils.showCustomToastNoImg(activity.toast,
									activity, R.id.toast_show_text, activity
											.getString(R.string.allready_lastchapter),
									false);

						}

					} else {

						// The current page becomes the sliding layer so it can slide off to the
						// left over the next page.
						mMoveLines = getCurrentPageContent();
						mCurrentLines = getNextPageContent();
						if (!isLastPage()) {
							pageNext(false);

						} else {
							activity.nextChapter(false);
						}
						// Runs from x = width to width - width - 40 = -40, carrying the shadow out
						// of view.
						startAnimationToEnd(activity.dm.widthPixels,
								-activity.dm.widthPixels - 40);
					}
				}

				toRight = false;
				toLeft = false;
			}
			break;
		}
		// Invalidates after every event so each drag step repaints at the new mTouch.x.
		postInvalidate();
		return true;

	}

	/**
	 * Full-width glyph used as the measuring unit for margins.
	 */
	private String testWidthS = "人";
	/**
	 * Filled by initPaint; getMarginWidth breaks it against the available width.
	 */
	private String testWidthStr = "";
	/**
	 * Height of the footer band; the progress bar runs along its top edge.
	 */
	private int bootomHeight = OtherUtils.dpToPx(25);
	private Paint paintP;
	private Paint tPaint;
	private Paint mPaint;
	private Paint TPaint;

	/**
	 * Battery percentage from setPower; drawBottom uses it to choose one of the icon frames from 0
	 * to 100.
	 */
	private int power = 0;

	/**
	 * Loads a new chapter: offsets return to the first byte, both layout caches and both preload
	 * flags are cleared, and any later position is set with setMPosition or setMPositionToEnd.
	 */
	public void openbook(String chapterContent) {

		mPositionStart = 0;
		mPositionEnd = 0;
		isPreLoadedNext = false;
		isPreLoadedPre = false;
		byte[] allbytes = null;
		try {
			// Carriage returns are removed before encoding so that newline bytes alone separate
			// paragraphs in both paragraph readers.
			allbytes = chapterContent.replace("\r", "").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If encoding throws, the previous buffer and length stay in place while the offsets and
		// caches are still reset.
		if (allbytes != null) {
			mContentLength = allbytes.length;
			mContent = ByteBuffer.wrap(allbytes);
		}
		mNextLines = null;
		mPreLines = null;

	}

	/**
	 * Returns the chunk that ends just before nFromPos, starting at the nearest earlier newline or
	 * at offset 0. E.g. for bytes "\nab\ncd", reading back from 6 gives "\ncd" and from 3 gives
	 * "\nab".
	 */
	private byte[] readParagraphBack(int nFromPos) {
		int i;
		byte b0;
		i = nFromPos - 1;
		// The scan stops once i reaches 0 without reading that byte, so a chunk that hits the
		// buffer start always begins at offset 0.
		while (i > 0 && i >= 0 && i <= mContentLength) {
			b0 = mContent.get(i);
			// A newline right before nFromPos does not end the chunk, so it stays as the chunk's
			// last byte; for "\nab\n" read back from 4 the chunk is all four bytes.
			if (b0 == '\n' && (i != nFromPos - 1)) {
				break;
			}
			i--;
		}
		// With nFromPos at 0 the index starts at -1; clamping to 0 makes the buffer empty.
		if (i < 0) {
			i = 0;
		}
		// Copies the chunk byte by byte through absolute gets, which leave the buffer's position
		// untouched.
		byte[] buf = new byte[nFromPos - i];
		for (int j = 0; j < nFromPos - i; j++) {
			buf[j] = mContent.get(i + j);
		}
		return buf;
	}

	/**
	 * Returns bytes from nFromPos up to the next newline or the end of content; a newline at
	 * nFromPos itself is kept as the chunk's first byte. E.g. for "\nab\ncd" from 0 it returns
	 * "\nab" and from 3 "\ncd".
	 */
	private byte[] readParagraphForward(int nFromPos) {
		int i = nFromPos;
		byte b0;
		// 读到下一个换行符之前为止（不含该换行符）
		while (i < mContentLength) {
			b0 = mContent.get(i);
			if (b0 == '\n' && i != nFromPos) {
				break;
			}
			i++;
		}
		// When nFromPos is at or past the content length the loop never runs and an empty array
		// comes back.
		byte[] buf = new byte[i - nFromPos];
		for (int j = 0; j < i - nFromPos; j++) {
			buf[j] = mContent.get(nFromPos + j);
		}
		return buf;
	}

	/**
	 * Expects mPositionEnd to hold where the new page begins: the old end becomes the start, the
	 * page is laid out from there, and the end moves past its bytes.
	 */
	public void pageNext(boolean changeMove) {
		// 翻到下一页
		mPositionStart = mPositionEnd;
		// The new start offset is reported to the activity before layout.
		activity.setContentPostion(mPositionStart);
		mCurrentLines = getCurrentPageContent();
		if (mCurrentLines != null) {
			String strTest = "";
			try {
				strTest = toString(mCurrentLines);
				// The end grows by exactly the bytes the page's lines take, including their
				// newlines and excluding any paragraph tail pushed to the next page.
				mPositionEnd += strTest.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// With changeMove the sliding bitmap is repainted with this same page, so both layers show
		// it; refresh relies on this.
		if (changeMove)
			mMoveLines = new ArrayList<String>(mCurrentLines);
		// Progress is the end offset over the chapter length. E.g. end 5000 of 20000 bytes formats
		// as "25.00"; Locale.US keeps a dot so Float parsing of strPercent works.
		String percent = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US))
				.format((float) (mPositionEnd * 1.0 / mContentLength) * 100);
		setStrPercent(percent, true);
	}

	/**
	 * Expects mPositionStart to hold where the previous page must end: the old start becomes the
	 * end, and the start moves back by the bytes of the lines laid out backwards.
	 */
	public void pagePre(boolean changeCurrent) {
		mPaint.setTextSize(getFontSize());
		if (mPositionStart < 0)
			mPositionStart = 0;
		// The page being left starts where the previous page ends, so that offset becomes the new
		// end.
		mPositionEnd = mPositionStart;
		mMoveLines = getPrePageContent();
		try {
			// getPrePageContent drops extra top lines, so moving back by the kept lines' bytes
			// lands the new start on the first byte of the top line shown.
			mPositionStart -= toString(mMoveLines)
					.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// With changeCurrent the current bitmap also gets the previous page; without it,
		// mCurrentLines keeps whatever was set before.
		if (changeCurrent)
			mCurrentLines = new ArrayList<String>(mMoveLines);
		activity.setContentPostion(mPositionStart);
		// Backward progress uses the new end, so crossing below 50 on the way back triggers the
		// one-time request for the previous chapter.
		String percent = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US))
				.format((float) (mPositionEnd * 1.0 / mContentLength) * 100);
		setStrPercent(percent, false);
	}

	/**
	 * True once the end offset reaches or passes the content length, so any offset past the end
	 * counts as the last page.
	 */
	public boolean isLastPage() {
		return mPositionEnd >= mContentLength;
	}

	/**
	 * True for any start at or below 0.
	 */
	public boolean isFirstPage() {
		return mPositionStart <= 0;
	}

	/**
	 * Lays out the page beginning at mPositionStart.
	 */
	private ArrayList<String> getCurrentPageContent() {
		return getCurrentAndNextPageContent(false);
	}

	/**
	 * Lays out the page beginning at mPositionEnd.
	 */
	private ArrayList<String> getNextPageContent() {
		return getCurrentAndNextPageContent(true);
	}

	/**
	 * 取得当前页或下一页的内容
	 */
	private ArrayList<String> getCurrentAndNextPageContent(boolean nextPage) {

		// The page begins at the end offset for the next page and at the start offset for the
		// current one; a cached list for that offset is returned as the same object without new
		// layout.
		int position = 0;
		if (nextPage) {
			if (this.mNextLines != null && mNextLines.get(mPositionEnd) != null) {
				return mNextLines.get(mPositionEnd);
			}
			position = mPositionEnd;
		} else {
			if (this.mNextLines != null
					&& mNextLines.get(mPositionStart) != null) {
				return mNextLines.get(mPositionStart);
			}
			position = mPositionStart;
		}
		// Out-of-range offsets are clamped to the buffer, so a position past the end yields an
		// empty page.
		if (position > mContentLength)
			position = mContentLength;
		if (position < 0)
			position = 0;
		ArrayList<String> showLines = new ArrayList<String>();
		String strParagraph = "";
		int mLineCount = getVisibleLineCount(); // 行数

		// Reads one paragraph at a time until the page is full or the content runs out.
		while (showLines != null && showLines.size() < mLineCount
				&& position < mContentLength) {
			byte[] paraBuf = readParagraphForward(position); // 读取一个段落
			// The position is advanced by the whole paragraph first and corrected afterwards if
			// part of it does not fit.
			position += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// An empty decoded paragraph adds no line.
			if (strParagraph.length() == 0) {
				continue;
			}
			int nSize = 0;
			String str = "";
			while (strParagraph.length() > 0) {
				// 先将段落截短 提高性能
				if (strParagraph.length() > getVisibleWidth()) {
					str = strParagraph.substring(0,
							(int) getVisibleWidth() / 10);
				} else {
					str = strParagraph;
				}

				mPaint.setTextSize(getFontSize());
				// The leading newline is measured away and then added back. E.g. "\n你好世界" with 2
				// glyphs per line: breakText on "你好世界" gives 2, plus 1 takes "\n你好", leaving "世界"
				// for the next line.
				if (str.contains("\n")) {
					nSize = mPaint.breakText(str.replace("\n", ""), true,
							getVisibleWidth(), null) + 1;
				} else {
					nSize = mPaint.breakText(str, true, getVisibleWidth(), null);
				}
				// The line comes from the full paragraph, so it holds the same characters
				// breakText measured from the front.
				showLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				// Stops inside the paragraph once the page is full, leaving the rest in
				// strParagraph.
				if (showLines.size() >= mLineCount) {
					break;
				}
			}
			// 防止段落换页出现的吞字现象 即处理段落不可排尽的情况
			if (strParagraph.length() != 0) {
				try {
					position -= strParagraph.getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}
		// The cache is created on first use; even an empty list is stored, so an empty page is
		// cached at the end of content.
		if (this.mNextLines == null) {
			mNextLines = new SparseArray<ArrayList<String>>();
		}
		// Stored under the offset where this page begins, the same key the lookups above use.
		if (nextPage)
			mNextLines.put(mPositionEnd, showLines);
		else
			mNextLines.put(mPositionStart, showLines);
		return showLines;
	}

	/**
	 * 取得上一页的内容
	 */
	private ArrayList<String> getPrePageContent() {
		// Builds the page that ends at mPositionStart by reading whole chunks backwards, then
		// drops top lines until it fits.
		int position = 0;
		if (mPositionStart < 0)
			mPositionStart = 0;
		// The cache key is the current start, since the page laid out here ends there.
		if (this.mPreLines != null && mPreLines.get(mPositionStart) != null) {
			return mPreLines.get(mPositionStart);
		}
		ArrayList<String> showLines = new ArrayList<String>();
		String strParagraph = "";
		position = mPositionStart;
		int mLineCount = getVisibleLineCount(); // 行数

		// Reads backwards until the page is full or the start of the buffer is reached.
		while (showLines != null && showLines.size() < mLineCount
				&& position > 0) {
			// Each chunk's lines are collected in reading order and then prepended as a block, so
			// the final list stays top to bottom.
			ArrayList<String> paraLines = new ArrayList<String>();
			byte[] paraBuf = readParagraphBack(position);
			// The position moves to the first byte of the chunk just read, ready for the next
			// chunk further back.
			position -= paraBuf.length;
			try {
				strParagraph = new String(paraBuf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// 空行的情况 返回一个空String
			if (strParagraph.length() == 0) {
				// A chunk that decodes to nothing still adds one blank line.
				paraLines.add(strParagraph);
			}
			int nSize = 0;
			// Unlike forward layout, the whole chunk is broken into lines, because the lines
			// needed are those at its end.
			while (strParagraph.length() > 0) {
				// 对段落进行拆分

				String str = "";
				// 先将段落截短 提高性能
				if (strParagraph.length() > getVisibleWidth()) {
					str = strParagraph.substring(0,
							(int) getVisibleWidth() / 10);
				} else {
					str = strParagraph;
				}
				mPaint.setTextSize(getFontSize());
				// Same newline rule as forward layout, so a chunk ending in a newline yields its
				// text lines plus a trailing blank line.
				if (str.contains("\n")) {
					nSize = mPaint.breakText(str.replace("\n", ""), true,
							getVisibleWidth(), null) + 1;
				} else {
					nSize = mPaint.breakText(str, true, getVisibleWidth(), null);
				}

				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			// Earlier chunks end up above later ones because each is inserted at the front.
			showLines.addAll(0, paraLines);
		}
		// Extra lines are removed from the top, keeping the lines nearest the current page. E.g.
		// 16 lines plus a 5-line chunk gives 21; for 19 lines, 2 are removed.
		while (showLines.size() > mLineCount) {
			try {
				position += showLines.get(0).getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			showLines.remove(0);
		}
		if (mPreLines == null) {
			mPreLines = new SparseArray<ArrayList<String>>();
		}
		// Stored under the current start, the offset used as the key in the lookup above.
		mPreLines.put(mPositionStart, showLines);
		return showLines;

	}

	/**
	 * Clamps the start so the 300 ms slide ends exactly at x = width or at x = -40. E.g. start 900
	 * with move 300 would end at 1200, so the start becomes 780 and it ends at 1080.
	 */
	private void startAnimation(int move) {
		if (mTouch.x + move > activity.dm.widthPixels)
			mTouch.x = activity.dm.widthPixels - move;
		if (move + mTouch.x <= -activity.dm.widthPixels - 40)
			mTouch.x = -move - 40;
		// Only x moves; y stays 0 for the whole animation.
		mScroller.startScroll((int) mTouch.x, (int) 0, move, 0, 300);

	}

	/**
	 * Used by taps; the caller passes an exact start and distance, so no clamping is needed and
	 * the slide takes 600 ms.
	 */
	private void startAnimationToEnd(int startx, int move) {

		mScroller.startScroll(startx, (int) 0, move, 0, 600);

	}

	/**
	 * 绘图
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// 加载背景
		canvas.drawColor(loadReadBackgroundImage());
		// The background fill just before this line also sets bgPaint for the page renderers.
		// Loading wins over error; otherwise the three layers draw in order so the sliding page
		// covers the current one and the shadow lies on top of both.
		if (loadingFlag) {
			drawLoading(canvas);
		} else {
			if (errorFlag) {
				drawError(canvas);
			} else {
				drawCurrentArea(canvas);
				drawMoveArea(canvas);
				drawMoveRightBorderArea(canvas);
			}
		}
	}

	/**
	 * 画当前页面
	 * 
	 * @param canvas
	 */
	private void drawCurrentArea(Canvas canvas) {
		// Renders into the shared current bitmap only when new lines are supplied, then copies
		// that bitmap onto the view canvas in either case.
		canvas.save();
		if (mCurrentLines != null) {
			// 背景
			currentCanvas.drawRect(new Rect(0, 0, activity.dm.widthPixels,
					activity.dm.heightPixels), bgPaint);
			// 头部
			drawTop(currentCanvas);
			// 底部
			drawBottom(currentCanvas);
			// 文本
			int colorIndex = PreferenceManager.getDefaultSharedPreferences(
					activity).getInt("bg_style_set_flag", 1);
			// Styles 1 to 3 use black text and style 4 gray; any other value keeps the paint's
			// previous colour.
			switch (colorIndex) {
			case 1: // 白色
			case 2: // 黄色
			case 3: // 浅色
				mPaint.setColor(getResources().getColor(R.color.black));
				break;
			case 4: // 黑色
				mPaint.setColor(getResources().getColor(R.color.gray1));
				break;

			}
			mPaint.setTextSize(getFontSize());

			int y = 0;

			// Lines are drawn one per baseline from the top of the text area.
			Object[] data = mCurrentLines.toArray();
			for (int i = 0, size = data.length; i < size; i++) {
				if (i == 0) {
					// The first baseline sits one font size below the text block's top. E.g. 19 +
					// 75 + 57 = 151, and each following line adds (int) 91.2 = 91.
					y = (int) (getMarginHeight() + titleHeight + getFontSize());
				} else {
					y += (int) (getFontSize() * textLineHeight);
				}
				// Newlines kept for byte counting are removed before drawing.
				String content = ((String) data[i]).replaceAll("\n", "");
				currentCanvas.drawText(content, getMarginWidth(), y, mPaint);

			}
			// Clearing the list makes later frames, such as those during an animation, reuse the
			// bitmap without rendering the text again.
			mCurrentLines = null;

			canvas.drawBitmap(currentBitMap, 0, 0, null);
			canvas.restore();

		} else {
			canvas.drawBitmap(currentBitMap, 0, 0, null);

			canvas.restore();
		}
	}

	/**
	 * Shifting by mTouch.x - width puts the bitmap's right edge at mTouch.x; e.g. mTouch.x = 880
	 * on a 1080-pixel screen shifts it 200 pixels left.
	 */
	private void drawMoveArea(Canvas canvas) {
		canvas.save();
		canvas.translate(-activity.dm.widthPixels + mTouch.x, (int) (0));
		// With no new lines the last rendering is simply drawn at the new offset.
		if (mMoveLines == null) {
			canvas.drawBitmap(moveBitMap, 0, 0, null);

			canvas.restore();
		} else {
			// 背景
			moveCanvas.drawRect(new Rect(0, 0, activity.dm.widthPixels,
					activity.dm.heightPixels), bgPaint);
			// 头部
			drawTop(moveCanvas);
			// 底部
			drawBottom(moveCanvas);

			Object[] data = mMoveLines.toArray();
			// The background, header and footer are repainted even when the list is empty; only
			// the text needs at least one line.
			if (data.length > 0) {
				int colorIndex = PreferenceManager
						.getDefaultSharedPreferences(activity).getInt(
								"bg_style_set_flag", 1);
				switch (colorIndex) {
				case 1: // 白色
				case 2: // 黄色
				case 3: // 浅色
					mPaint.setColor(getResources().getColor(R.color.black));
					break;
				case 4: // 黑色
					mPaint.setColor(getResources().getColor(R.color.gray1));
					break;

				}

				mPaint.setTextSize(getFontSize());
				int y = 0;

				// Both arrays come from the same list, so indexing data inside this loop reads the
				// same lines.
				Object[] moveData = mMoveLines.toArray();
				for (int i = 0, size = moveData.length; i < size; i++) {
					if (i == 0) {
						y = (int) (getMarginHeight() + titleHeight + getFontSize());
					} else {
						y += (int) (getFontSize() * textLineHeight);
					}
					String content = ((String) data[i]).replaceAll("\n", "");
					moveCanvas.drawText(content, getMarginWidth(), y, mPaint);

				}
			}

			// Cleared after rendering so animation frames only translate the existing bitmap.
			mMoveLines = null;

			canvas.drawBitmap(moveBitMap, 0, 0, null);

			canvas.restore();
		}
	}

	/**
	 * Draws the shadow at the sliding page's right edge, from x = mTouch.x to mTouch.x + 40, over
	 * the full height.
	 */
	private void drawMoveRightBorderArea(Canvas canvas) {

		canvas.save();
		this.gradientDrawableRL.setBounds((int) (mTouch.x),
				0, (int) (mTouch.x + 40), activity.dm.heightPixels);
		this.gradientDrawableRL.draw(canvas);

		canvas.restore();
	}

	/**
	 * Loading screen: footer, the centred book title 60 pixels above the middle, and the loading
	 * text on the middle line, coloured for the reading style.
	 */
	private void drawLoading(Canvas canvas) {
		canvas.save();
		drawBottom(canvas);
		int colorIndex = PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("bg_style_set_flag", 1);
		switch (colorIndex) {
		case 1: // 白色
		case 2: // 黄色
		case 3: // 浅色
			TPaint.setColor(getResources().getColor(R.color.black));
			tPaint.setColor(getResources().getColor(R.color.black));
			break;
		case 4: // 黑色
			TPaint.setColor(getResources().getColor(R.color.gray1));
			tPaint.setColor(getResources().getColor(R.color.gray1));
			break;

		}

		// The shortened title is written back, so the next draw shortens it again to the same 15
		// characters: 12 plus "...".
		if (title != null) {
			if (title.length() > 12) {
				title = title.substring(0, 12) + "...";
				canvas.drawText(
						title,
						(activity.dm.widthPixels - TPaint.measureText(title)) / 2,
						activity.dm.heightPixels / 2 - 60, TPaint);
			} else {
				canvas.drawText(title, (activity.dm.widthPixels - TPaint
						.measureText(title)) / 2, activity.dm.heightPixels / 2 - 60, TPaint);
			}
		}
		String loadingStr = getResources().getString(R.string.loading_text);
		// The loading text is centred horizontally with its baseline at half the screen height.
		canvas.drawText(loadingStr, (activity.dm.widthPixels - tPaint
				.measureText(loadingStr)) / 2, activity.dm.heightPixels / 2, tPaint);
		canvas.restore();
	}

	/**
	 * Error screen: footer, two centred prompt lines, and an orange retry button whose bounds are
	 * stored for outside use.
	 */
	private void drawError(Canvas canvas) {
		canvas.save();
		drawBottom(canvas);
		int wordWidth, wordHeight;
		int colorIndex = PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("bg_style_set_flag", 1);
		switch (colorIndex) {
		case 1: // 白色
		case 2: // 黄色
		case 3: // 浅色
			TPaint.setColor(getResources().getColor(R.color.black));
			tPaint.setColor(getResources().getColor(R.color.black));
			break;
		case 4: // 黑色
			TPaint.setColor(getResources().getColor(R.color.gray1));
			tPaint.setColor(getResources().getColor(R.color.gray1));
			break;

		}
		String promtDownload = getResources().getString(
				R.string.chapter_not_download);
		// The first prompt uses the larger paint and sits one line-gap above the middle; the
		// second sits on the middle line.
		wordWidth = (int) TPaint.measureText(promtDownload);
		canvas.drawText(promtDownload,
				(activity.dm.widthPixels - wordWidth) / 2,
				activity.dm.heightPixels / 2 - netErrorRetryBtnLineHeight, TPaint);

		String promtNetwork = getResources().getString(
				R.string.connect_faild_check);
		wordWidth = (int) tPaint.measureText(promtNetwork);
		canvas.drawText(promtNetwork,
				(activity.dm.widthPixels - wordWidth) / 2,
				activity.dm.heightPixels / 2, tPaint);

		// 绘制重试按钮
		RectF rect = new RectF();
		// Button spans netErrorRetryBtnLeft on each side of centre. E.g. at 3 px per dp on a 1080
		// x 1920 screen: left 360, right 720, top 1050, bottom 1155.
		rect.left = activity.dm.widthPixels / 2 - netErrorRetryBtnLeft;
		rect.top = activity.dm.heightPixels / 2 + netErrorRetryBtnTop;
		rect.right = activity.dm.widthPixels / 2 + netErrorRetryBtnLeft;
		rect.bottom = activity.dm.heightPixels / 2 + netErrorRetryBtnTop
				+ netErrorRetryBtnHeight;
		// The stored rectangle is replaced on every error draw, so it tracks the latest screen
		// size.
		loading_network_button_rect = rect;
		canvas.drawRect(rect, paintP);// 绘制框

		// The small paint stays white after this until drawTop, drawBottom or drawLoading sets its
		// colour again.
		tPaint.setColor(getResources().getColor(R.color.white));

		String promtButton = getResources().getString(R.string.click_reset);
		wordWidth = (int) tPaint.measureText(promtButton);
		// Ascent height in whole pixels, used to centre the label's glyphs in the button.
		wordHeight = (int) Math.ceil(Math.abs(tPaint.getFontMetrics().ascent));// 为baseline到ascent的距离
		// The x expression reduces to centring the label on the screen; the y places the baseline
		// so the ascent sits centred in the button, e.g. (1920 + 105 + 30) / 2 + 90 = 1117.
		canvas.drawText(promtButton, (activity.dm.widthPixels
				- netErrorRetryBtnLeft * 2 - wordWidth)
				/ 2 + netErrorRetryBtnLeft,
				(activity.dm.heightPixels + netErrorRetryBtnHeight + wordHeight)
						/ 2 + netErrorRetryBtnTop, tPaint);

		canvas.restore();
		// The activity's bar is requested each time the error screen is drawn.
		this.activity.showBar();
	}

	/**
	 * Sets bgPaint and returns the same colour for the saved background style, so the view fill
	 * and page bitmaps match.
	 */
	private int loadReadBackgroundImage() {

		int style_flag = PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("bg_style_set_flag", 1);
		switch (style_flag) {
		case 2: // 黄色
			bgPaint.setColor(0xffdbc7ad);
			return 0xffdbc7ad;

		case 3: // 浅色

			bgPaint.setColor(0xffc9dabd);
			return 0xffc9dabd;

		case 4: // 黑色
			bgPaint.setColor(0xff191819);
			return 0xff191819;

		// Style 1 and any unknown value share this colour.
		default: // 白色
			
			bgPaint.setColor(0xffeae5e0);
			return 0xffeae5e0;

			
		}

	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the scroller runs, each frame copies its x into mTouch and asks for another draw,
		// which moves the sliding page; when it finishes, mTouch keeps the final value.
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
		// Stopping an unfinished animation leaves mTouch.x at the last value computeScroll copied.
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
	}

	/**
	 * 清空缓存并重新排版当前页
	 */
	public void refresh() {
		// Drops both caches so the current page is laid out again from its start, e.g. after a
		// font or style change.
		mNextLines = null;
		mPreLines = null;
		// Putting the end back at the start makes pageNext lay out the same page rather than the
		// following one.
		mPositionEnd = this.mPositionStart;
		// Passing true fills both bitmaps with the new layout.
		pageNext(true);
		postInvalidate();
	}

	/**
	 * 设置被阅读的章节
	 */
	public void setCurrChapter(String currChapter) {
		this.currChapter = currChapter;
	}

	/**
	 * 设置电量
	 */
	public void setPower(int level, int scale) {
		// Integer division already truncates before floor. E.g. level 37 of scale 100 gives 37 and
		// 150 of 200 gives 75; a zero scale throws ArithmeticException.
		power = (int) Math.floor(level * 100 / scale);

		postInvalidate();
	}

	private String strPercent = null;

	/**
	 * flag true means a forward turn. The percent string must parse as a float, which the
	 * US-formatted values from pageNext and pagePre do.
	 */
	public void setStrPercent(String percent, boolean flag) {
		this.strPercent = percent;

		// Forward progress above 50 asks the activity to preload the next chapter once per opened
		// chapter.
		if (flag && Float.valueOf(percent) > 50 && !isPreLoadedNext) {
			isPreLoadedNext = true;
			activity.nextChapter(true);
		}
		// Backward progress below 50 asks once for the previous chapter.
		if (!flag && Float.valueOf(percent) < 50 && !isPreLoadedPre) {
			isPreLoadedPre = true;
			activity.preChapter(true);
		}
	}

	/**
	 * Header: chapter title in the small paint, coloured for the style; this lookup defaults to 0,
	 * which falls into the default case.
	 */
	private void drawTop(Canvas canvas) {
		int colorIndex = PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("bg_style_set_flag", 0);
		switch (colorIndex) {
		default: // 白色
			tPaint.setColor(getResources().getColor(
					R.color.gray_white_bg_title_power_color));
			break;
		case 2: // 黄色
			tPaint.setColor(getResources().getColor(
					R.color.yellow_orange_bg_title_power_color));
			break;
		case 3: // 浅色
			tPaint.setColor(getResources().getColor(
					R.color.green_bg_title_power_color));
			break;
		case 4: // 黑色
			tPaint.setColor(getResources().getColor(
					R.color.black_bg_title_power_color));
			break;

		}

		// The title's baseline is at titleHeight, with x at the text margin.
		canvas.drawText(chapterTitle, getMarginWidth(), titleHeight, tPaint);// 绘制本章节的标题

		
	}

	/**
	 * 取得电池电量图片
	 */
	private Drawable getPowerImg(int power, int style) {

		// Maps a battery level to one icon frame per style: 1 gray, 2 orange, 3 green, 4 night,
		// anything else gray. Levels 1 to 100 pick the matching frame; 0 and values outside that
		// range pick frame 0.
		Drawable d;
		// Gray frames for the white reading style.
		if (style == 1) {

			switch (power) {
			case 1:
				d = getResources().getDrawable(R.drawable.read_dian_gray_1);
				break;
			case 2:
				d = getResources().getDrawable(R.drawable.read_dian_gray_2);
				break;
			case 3:
				d = getResources().getDrawable(R.drawable.read_dian_gray_3);
				break;
			case 4:
				d = getResources().getDrawable(R.drawable.read_dian_gray_4);
				break;
			case 5:
				d = getResources().getDrawable(R.drawable.read_dian_gray_5);
				break;
			case 6:
				d = getResources().getDrawable(R.drawable.read_dian_gray_6);
				break;
			case 7:
				d = getResources().getDrawable(R.drawable.read_dian_gray_7);
				break;
			case 8:
				d = getResources().getDrawable(R.drawable.read_dian_gray_8);
				break;
			case 9:
				d = getResources().getDrawable(R.drawable.read_dian_gray_9);
				break;
			case 10:
				d = getResources().getDrawable(R.drawable.read_dian_gray_10);
				break;
			case 11:
				d = getResources().getDrawable(R.drawable.read_dian_gray_11);
				break;
			case 12:
				d = getResources().getDrawable(R.drawable.read_dian_gray_12);
				break;
			case 13:
				d = getResources().getDrawable(R.drawable.read_dian_gray_13);
				break;
			case 14:
				d = getResources().getDrawable(R.drawable.read_dian_gray_14);
				break;
			case 15:
				d = getResources().getDrawable(R.drawable.read_dian_gray_15);
				break;
			case 16:
				d = getResources().getDrawable(R.drawable.read_dian_gray_16);
				break;
			case 17:
				d = getResources().getDrawable(R.drawable.read_dian_gray_17);
				break;
			case 18:
				d = getResources().getDrawable(R.drawable.read_dian_gray_18);
				break;
			case 19:
				d = getResources().getDrawable(R.drawable.read_dian_gray_19);
				break;
			case 20:
				d = getResources().getDrawable(R.drawable.read_dian_gray_20);
				break;
			case 21:
				d = getResources().getDrawable(R.drawable.read_dian_gray_21);
				break;
			case 22:
				d = getResources().getDrawable(R.drawable.read_dian_gray_22);
				break;
			case 23:
				d = getResources().getDrawable(R.drawable.read_dian_gray_23);
				break;
			case 24:
				d = getResources().getDrawable(R.drawable.read_dian_gray_24);
				break;
			case 25:
				d = getResources().getDrawable(R.drawable.read_dian_gray_25);
				break;
			case 26:
				d = getResources().getDrawable(R.drawable.read_dian_gray_26);
				break;
			case 27:
				d = getResources().getDrawable(R.drawable.read_dian_gray_27);
				break;
			case 28:
				d = getResources().getDrawable(R.drawable.read_dian_gray_28);
				break;
			case 29:
				d = getResources().getDrawable(R.drawable.read_dian_gray_29);
				break;
			case 30:
				d = getResources().getDrawable(R.drawable.read_dian_gray_30);
				break;
			case 31:
				d = getResources().getDrawable(R.drawable.read_dian_gray_31);
				break;
			case 32:
				d = getResources().getDrawable(R.drawable.read_dian_gray_32);
				break;
			case 33:
				d = getResources().getDrawable(R.drawable.read_dian_gray_33);
				break;
			case 34:
				d = getResources().getDrawable(R.drawable.read_dian_gray_34);
				break;
			case 35:
				d = getResources().getDrawable(R.drawable.read_dian_gray_35);
				break;
			case 36:
				d = getResources().getDrawable(R.drawable.read_dian_gray_36);
				break;
			case 37:
				d = getResources().getDrawable(R.drawable.read_dian_gray_37);
				break;
			case 38:
				d = getResources().getDrawable(R.drawable.read_dian_gray_38);
				break;
			case 39:
				d = getResources().getDrawable(R.drawable.read_dian_gray_39);
				break;
			case 40:
				d = getResources().getDrawable(R.drawable.read_dian_gray_40);
				break;
			case 41:
				d = getResources().getDrawable(R.drawable.read_dian_gray_41);
				break;
			case 42:
				d = getResources().getDrawable(R.drawable.read_dian_gray_42);
				break;
			case 43:
				d = getResources().getDrawable(R.drawable.read_dian_gray_43);
				break;
			case 44:
				d = getResources().getDrawable(R.drawable.read_dian_gray_44);
				break;
			case 45:
				d = getResources().getDrawable(R.drawable.read_dian_gray_45);
				break;
			case 46:
				d = getResources().getDrawable(R.drawable.read_dian_gray_46);
				break;
			case 47:
				d = getResources().getDrawable(R.drawable.read_dian_gray_47);
				break;
			case 48:
				d = getResources().getDrawable(R.drawable.read_dian_gray_48);
				break;
			case 49:
				d = getResources().getDrawable(R.drawable.read_dian_gray_49);
				break;
			case 50:
				d = getResources().getDrawable(R.drawable.read_dian_gray_50);
				break;
			case 51:
				d = getResources().getDrawable(R.drawable.read_dian_gray_51);
				break;
			case 52:
				d = getResources().getDrawable(R.drawable.read_dian_gray_52);
				break;
			case 53:
				d = getResources().getDrawable(R.drawable.read_dian_gray_53);
				break;
			case 54:
				d = getResources().getDrawable(R.drawable.read_dian_gray_54);
				break;
			case 55:
				d = getResources().getDrawable(R.drawable.read_dian_gray_55);
				break;
			case 56:
				d = getResources().getDrawable(R.drawable.read_dian_gray_56);
				break;
			case 57:
				d = getResources().getDrawable(R.drawable.read_dian_gray_57);
				break;
			case 58:
				d = getResources().getDrawable(R.drawable.read_dian_gray_58);
				break;
			case 59:
				d = getResources().getDrawable(R.drawable.read_dian_gray_59);
				break;
			case 60:
				d = getResources().getDrawable(R.drawable.read_dian_gray_60);
				break;
			case 61:
				d = getResources().getDrawable(R.drawable.read_dian_gray_61);
				break;
			case 62:
				d = getResources().getDrawable(R.drawable.read_dian_gray_62);
				break;
			case 63:
				d = getResources().getDrawable(R.drawable.read_dian_gray_63);
				break;
			case 64:
				d = getResources().getDrawable(R.drawable.read_dian_gray_64);
				break;
			case 65:
				d = getResources().getDrawable(R.drawable.read_dian_gray_65);
				break;
			case 66:
				d = getResources().getDrawable(R.drawable.read_dian_gray_66);
				break;
			case 67:
				d = getResources().getDrawable(R.drawable.read_dian_gray_67);
				break;
			case 68:
				d = getResources().getDrawable(R.drawable.read_dian_gray_68);
				break;
			case 69:
				d = getResources().getDrawable(R.drawable.read_dian_gray_69);
				break;
			case 70:
				d = getResources().getDrawable(R.drawable.read_dian_gray_70);
				break;
			case 71:
				d = getResources().getDrawable(R.drawable.read_dian_gray_71);
				break;
			case 72:
				d = getResources().getDrawable(R.drawable.read_dian_gray_72);
				break;
			case 73:
				d = getResources().getDrawable(R.drawable.read_dian_gray_73);
				break;
			case 74:
				d = getResources().getDrawable(R.drawable.read_dian_gray_74);
				break;
			case 75:
				d = getResources().getDrawable(R.drawable.read_dian_gray_75);
				break;
			case 76:
				d = getResources().getDrawable(R.drawable.read_dian_gray_76);
				break;
			case 77:
				d = getResources().getDrawable(R.drawable.read_dian_gray_77);
				break;
			case 78:
				d = getResources().getDrawable(R.drawable.read_dian_gray_78);
				break;
			case 79:
				d = getResources().getDrawable(R.drawable.read_dian_gray_79);
				break;
			case 80:
				d = getResources().getDrawable(R.drawable.read_dian_gray_80);
				break;
			case 81:
				d = getResources().getDrawable(R.drawable.read_dian_gray_81);
				break;
			case 82:
				d = getResources().getDrawable(R.drawable.read_dian_gray_82);
				break;
			case 83:
				d = getResources().getDrawable(R.drawable.read_dian_gray_83);
				break;
			case 84:
				d = getResources().getDrawable(R.drawable.read_dian_gray_84);
				break;
			case 85:
				d = getResources().getDrawable(R.drawable.read_dian_gray_85);
				break;
			case 86:
				d = getResources().getDrawable(R.drawable.read_dian_gray_86);
				break;
			case 87:
				d = getResources().getDrawable(R.drawable.read_dian_gray_87);
				break;
			case 88:
				d = getResources().getDrawable(R.drawable.read_dian_gray_88);
				break;
			case 89:
				d = getResources().getDrawable(R.drawable.read_dian_gray_89);
				break;
			case 90:
				d = getResources().getDrawable(R.drawable.read_dian_gray_90);
				break;
			case 91:
				d = getResources().getDrawable(R.drawable.read_dian_gray_91);
				break;
			case 92:
				d = getResources().getDrawable(R.drawable.read_dian_gray_92);
				break;
			case 93:
				d = getResources().getDrawable(R.drawable.read_dian_gray_93);
				break;
			case 94:
				d = getResources().getDrawable(R.drawable.read_dian_gray_94);
				break;
			case 95:
				d = getResources().getDrawable(R.drawable.read_dian_gray_95);
				break;
			case 96:
				d = getResources().getDrawable(R.drawable.read_dian_gray_96);
				break;
			case 97:
				d = getResources().getDrawable(R.drawable.read_dian_gray_97);
				break;
			case 98:
				d = getResources().getDrawable(R.drawable.read_dian_gray_98);
				break;
			case 99:
				d = getResources().getDrawable(R.drawable.read_dian_gray_99);
				break;
			case 100:
				d = getResources().getDrawable(R.drawable.read_dian_gray_100);
				break;
			// Levels 0, negative or above 100 all fall back to the empty-battery frame.
			default:
				d = getResources().getDrawable(R.drawable.read_dian_gray_0);
				break;
			}
		} else if (style == 2) {
			// Orange frames for the yellow background style.
			switch (power) {
			case 1:
				d = getResources().getDrawable(R.drawable.read_dian_orange_1);
				break;
			case 2:
				d = getResources().getDrawable(R.drawable.read_dian_orange_2);
				break;
			case 3:
				d = getResources().getDrawable(R.drawable.read_dian_orange_3);
				break;
			case 4:
				d = getResources().getDrawable(R.drawable.read_dian_orange_4);
				break;
			case 5:
				d = getResources().getDrawable(R.drawable.read_dian_orange_5);
				break;
			case 6:
				d = getResources().getDrawable(R.drawable.read_dian_orange_6);
				break;
			case 7:
				d = getResources().getDrawable(R.drawable.read_dian_orange_7);
				break;
			case 8:
				d = getResources().getDrawable(R.drawable.read_dian_orange_8);
				break;
			case 9:
				d = getResources().getDrawable(R.drawable.read_dian_orange_9);
				break;
			case 10:
				d = getResources().getDrawable(R.drawable.read_dian_orange_10);
				break;
			case 11:
				d = getResources().getDrawable(R.drawable.read_dian_orange_11);
				break;
			case 12:
				d = getResources().getDrawable(R.drawable.read_dian_orange_12);
				break;
			case 13:
				d = getResources().getDrawable(R.drawable.read_dian_orange_13);
				break;
			case 14:
				d = getResources().getDrawable(R.drawable.read_dian_orange_14);
				break;
			case 15:
				d = getResources().getDrawable(R.drawable.read_dian_orange_15);
				break;
			case 16:
				d = getResources().getDrawable(R.drawable.read_dian_orange_16);
				break;
			case 17:
				d = getResources().getDrawable(R.drawable.read_dian_orange_17);
				break;
			case 18:
				d = getResources().getDrawable(R.drawable.read_dian_orange_18);
				break;
			case 19:
				d = getResources().getDrawable(R.drawable.read_dian_orange_19);
				break;
			case 20:
				d = getResources().getDrawable(R.drawable.read_dian_orange_20);
				break;
			case 21:
				d = getResources().getDrawable(R.drawable.read_dian_orange_21);
				break;
			case 22:
				d = getResources().getDrawable(R.drawable.read_dian_orange_22);
				break;
			case 23:
				d = getResources().getDrawable(R.drawable.read_dian_orange_23);
				break;
			case 24:
				d = getResources().getDrawable(R.drawable.read_dian_orange_24);
				break;
			case 25:
				d = getResources().getDrawable(R.drawable.read_dian_orange_25);
				break;
			case 26:
				d = getResources().getDrawable(R.drawable.read_dian_orange_26);
				break;
			case 27:
				d = getResources().getDrawable(R.drawable.read_dian_orange_27);
				break;
			case 28:
				d = getResources().getDrawable(R.drawable.read_dian_orange_28);
				break;
			case 29:
				d = getResources().getDrawable(R.drawable.read_dian_orange_29);
				break;
			case 30:
				d = getResources().getDrawable(R.drawable.read_dian_orange_30);
				break;
			case 31:
				d = getResources().getDrawable(R.drawable.read_dian_orange_31);
				break;
			case 32:
				d = getResources().getDrawable(R.drawable.read_dian_orange_32);
				break;
			case 33:
				d = getResources().getDrawable(R.drawable.read_dian_orange_33);
				break;
			case 34:
				d = getResources().getDrawable(R.drawable.read_dian_orange_34);
				break;
			case 35:
				d = getResources().getDrawable(R.drawable.read_dian_orange_35);
				break;
			case 36:
				d = getResources().getDrawable(R.drawable.read_dian_orange_36);
				break;
			case 37:
				d = getResources().getDrawable(R.drawable.read_dian_orange_37);
				break;
			case 38:
				d = getResources().getDrawable(R.drawable.read_dian_orange_38);
				break;
			case 39:
				d = getResources().getDrawable(R.drawable.read_dian_orange_39);
				break;
			case 40:
				d = getResources().getDrawable(R.drawable.read_dian_orange_40);
				break;
			case 41:
				d = getResources().getDrawable(R.drawable.read_dian_orange_41);
				break;
			case 42:
				d = getResources().getDrawable(R.drawable.read_dian_orange_42);
				break;
			case 43:
				d = getResources().getDrawable(R.drawable.read_dian_orange_43);
				break;
			case 44:
				d = getResources().getDrawable(R.drawable.read_dian_orange_44);
				break;
			case 45:
				d = getResources().getDrawable(R.drawable.read_dian_orange_45);
				break;
			case 46:
				d = getResources().getDrawable(R.drawable.read_dian_orange_46);
				break;
			case 47:
				d = getResources().getDrawable(R.drawable.read_dian_orange_47);
				break;
			case 48:
				d = getResources().getDrawable(R.drawable.read_dian_orange_48);
				break;
			case 49:
				d = getResources().getDrawable(R.drawable.read_dian_orange_49);
				break;
			case 50:
				d = getResources().getDrawable(R.drawable.read_dian_orange_50);
				break;
			case 51:
				d = getResources().getDrawable(R.drawable.read_dian_orange_51);
				break;
			case 52:
				d = getResources().getDrawable(R.drawable.read_dian_orange_52);
				break;
			case 53:
				d = getResources().getDrawable(R.drawable.read_dian_orange_53);
				break;
			case 54:
				d = getResources().getDrawable(R.drawable.read_dian_orange_54);
				break;
			case 55:
				d = getResources().getDrawable(R.drawable.read_dian_orange_55);
				break;
			case 56:
				d = getResources().getDrawable(R.drawable.read_dian_orange_56);
				break;
			case 57:
				d = getResources().getDrawable(R.drawable.read_dian_orange_57);
				break;
			case 58:
				d = getResources().getDrawable(R.drawable.read_dian_orange_58);
				break;
			case 59:
				d = getResources().getDrawable(R.drawable.read_dian_orange_59);
				break;
			case 60:
				d = getResources().getDrawable(R.drawable.read_dian_orange_60);
				break;
			case 61:
				d = getResources().getDrawable(R.drawable.read_dian_orange_61);
				break;
			case 62:
				d = getResources().getDrawable(R.drawable.read_dian_orange_62);
				break;
			case 63:
				d = getResources().getDrawable(R.drawable.read_dian_orange_63);
				break;
			case 64:
				d = getResources().getDrawable(R.drawable.read_dian_orange_64);
				break;
			case 65:
				d = getResources().getDrawable(R.drawable.read_dian_orange_65);
				break;
			case 66:
				d = getResources().getDrawable(R.drawable.read_dian_orange_66);
				break;
			case 67:
				d = getResources().getDrawable(R.drawable.read_dian_orange_67);
				break;
			case 68:
				d = getResources().getDrawable(R.drawable.read_dian_orange_68);
				break;
			case 69:
				d = getResources().getDrawable(R.drawable.read_dian_orange_69);
				break;
			case 70:
				d = getResources().getDrawable(R.drawable.read_dian_orange_70);
				break;
			case 71:
				d = getResources().getDrawable(R.drawable.read_dian_orange_71);
				break;
			case 72:
				d = getResources().getDrawable(R.drawable.read_dian_orange_72);
				break;
			case 73:
				d = getResources().getDrawable(R.drawable.read_dian_orange_73);
				break;
			case 74:
				d = getResources().getDrawable(R.drawable.read_dian_orange_74);
				break;
			case 75:
				d = getResources().getDrawable(R.drawable.read_dian_orange_75);
				break;
			case 76:
				d = getResources().getDrawable(R.drawable.read_dian_orange_76);
				break;
			case 77:
				d = getResources().getDrawable(R.drawable.read_dian_orange_77);
				break;
			case 78:
				d = getResources().getDrawable(R.drawable.read_dian_orange_78);
				break;
			case 79:
				d = getResources().getDrawable(R.drawable.read_dian_orange_79);
				break;
			case 80:
				d = getResources().getDrawable(R.drawable.read_dian_orange_80);
				break;
			case 81:
				d = getResources().getDrawable(R.drawable.read_dian_orange_81);
				break;
			case 82:
				d = getResources().getDrawable(R.drawable.read_dian_orange_82);
				break;
			case 83:
				d = getResources().getDrawable(R.drawable.read_dian_orange_83);
				break;
			case 84:
				d = getResources().getDrawable(R.drawable.read_dian_orange_84);
				break;
			case 85:
				d = getResources().getDrawable(R.drawable.read_dian_orange_85);
				break;
			case 86:
				d = getResources().getDrawable(R.drawable.read_dian_orange_86);
				break;
			case 87:
				d = getResources().getDrawable(R.drawable.read_dian_orange_87);
				break;
			case 88:
				d = getResources().getDrawable(R.drawable.read_dian_orange_88);
				break;
			case 89:
				d = getResources().getDrawable(R.drawable.read_dian_orange_89);
				break;
			case 90:
				d = getResources().getDrawable(R.drawable.read_dian_orange_90);
				break;
			case 91:
				d = getResources().getDrawable(R.drawable.read_dian_orange_91);
				break;
			case 92:
				d = getResources().getDrawable(R.drawable.read_dian_orange_92);
				break;
			case 93:
				d = getResources().getDrawable(R.drawable.read_dian_orange_93);
				break;
			case 94:
				d = getResources().getDrawable(R.drawable.read_dian_orange_94);
				break;
			case 95:
				d = getResources().getDrawable(R.drawable.read_dian_orange_95);
				break;
			case 96:
				d = getResources().getDrawable(R.drawable.read_dian_orange_96);
				break;
			case 97:
				d = getResources().getDrawable(R.drawable.read_dian_orange_97);
				break;
			case 98:
				d = getResources().getDrawable(R.drawable.read_dian_orange_98);
				break;
			case 99:
				d = getResources().getDrawable(R.drawable.read_dian_orange_99);
				break;
			case 100:
				d = getResources().getDrawable(R.drawable.read_dian_orange_100);
				break;
			default:
				// Out-of-range levels show the zero frame in this colour as well.
				d = getResources().getDrawable(R.drawable.read_dian_orange_0);
				break;
			}

		} else if (style == 3) {
			// Green frames for the light background style.
			switch (power) {
			case 1:
				d = getResources().getDrawable(R.drawable.read_dian_green_1);
				break;
			case 2:
				d = getResources().getDrawable(R.drawable.read_dian_green_2);
				break;
			case 3:
				d = getResources().getDrawable(R.drawable.read_dian_green_3);
				break;
			case 4:
				d = getResources().getDrawable(R.drawable.read_dian_green_4);
				break;
			case 5:
				d = getResources().getDrawable(R.drawable.read_dian_green_5);
				break;
			case 6:
				d = getResources().getDrawable(R.drawable.read_dian_green_6);
				break;
			case 7:
				d = getResources().getDrawable(R.drawable.read_dian_green_7);
				break;
			case 8:
				d = getResources().getDrawable(R.drawable.read_dian_green_8);
				break;
			case 9:
				d = getResources().getDrawable(R.drawable.read_dian_green_9);
				break;
			case 10:
				d = getResources().getDrawable(R.drawable.read_dian_green_10);
				break;
			case 11:
				d = getResources().getDrawable(R.drawable.read_dian_green_11);
				break;
			case 12:
				d = getResources().getDrawable(R.drawable.read_dian_green_12);
				break;
			case 13:
				d = getResources().getDrawable(R.drawable.read_dian_green_13);
				break;
			case 14:
				d = getResources().getDrawable(R.drawable.read_dian_green_14);
				break;
			case 15:
				d = getResources().getDrawable(R.drawable.read_dian_green_15);
				break;
			case 16:
				d = getResources().getDrawable(R.drawable.read_dian_green_16);
				break;
			case 17:
				d = getResources().getDrawable(R.drawable.read_dian_green_17);
				break;
			case 18:
				d = getResources().getDrawable(R.drawable.read_dian_green_18);
				break;
			case 19:
				d = getResources().getDrawable(R.drawable.read_dian_green_19);
				break;
			case 20:
				d = getResources().getDrawable(R.drawable.read_dian_green_20);
				break;
			case 21:
				d = getResources().getDrawable(R.drawable.read_dian_green_21);
				break;
			case 22:
				d = getResources().getDrawable(R.drawable.read_dian_green_22);
				break;
			case 23:
				d = getResources().getDrawable(R.drawable.read_dian_green_23);
				break;
			case 24:
				d = getResources().getDrawable(R.drawable.read_dian_green_24);
				break;
			case 25:
				d = getResources().getDrawable(R.drawable.read_dian_green_25);
				break;
			case 26:
				d = getResources().getDrawable(R.drawable.read_dian_green_26);
				break;
			case 27:
				d = getResources().getDrawable(R.drawable.read_dian_green_27);
				break;
			case 28:
				d = getResources().getDrawable(R.drawable.read_dian_green_28);
				break;
			case 29:
				d = getResources().getDrawable(R.drawable.read_dian_green_29);
				break;
			case 30:
				d = getResources().getDrawable(R.drawable.read_dian_green_30);
				break;
			case 31:
				d = getResources().getDrawable(R.drawable.read_dian_green_31);
				break;
			case 32:
				d = getResources().getDrawable(R.drawable.read_dian_green_32);
				break;
			case 33:
				d = getResources().getDrawable(R.drawable.read_dian_green_33);
				break;
			case 34:
				d = getResources().getDrawable(R.drawable.read_dian_green_34);
				break;
			case 35:
				d = getResources().getDrawable(R.drawable.read_dian_green_35);
				break;
			case 36:
				d = getResources().getDrawable(R.drawable.read_dian_green_36);
				break;
			case 37:
				d = getResources().getDrawable(R.drawable.read_dian_green_37);
				break;
			case 38:
				d = getResources().getDrawable(R.drawable.read_dian_green_38);
				break;
			case 39:
				d = getResources().getDrawable(R.drawable.read_dian_green_39);
				break;
			case 40:
				d = getResources().getDrawable(R.drawable.read_dian_green_40);
				break;
			case 41:
				d = getResources().getDrawable(R.drawable.read_dian_green_41);
				break;
			case 42:
				d = getResources().getDrawable(R.drawable.read_dian_green_42);
				break;
			case 43:
				d = getResources().getDrawable(R.drawable.read_dian_green_43);
				break;
			case 44:
				d = getResources().getDrawable(R.drawable.read_dian_green_44);
				break;
			case 45:
				d = getResources().getDrawable(R.drawable.read_dian_green_45);
				break;
			case 46:
				d = getResources().getDrawable(R.drawable.read_dian_green_46);
				break;
			case 47:
				d = getResources().getDrawable(R.drawable.read_dian_green_47);
				break;
			case 48:
				d = getResources().getDrawable(R.drawable.read_dian_green_48);
				break;
			case 49:
				d = getResources().getDrawable(R.drawable.read_dian_green_49);
				break;
			case 50:
				d = getResources().getDrawable(R.drawable.read_dian_green_50);
				break;
			case 51:
				d = getResources().getDrawable(R.drawable.read_dian_green_51);
				break;
			case 52:
				d = getResources().getDrawable(R.drawable.read_dian_green_52);
				break;
			case 53:
				d = getResources().getDrawable(R.drawable.read_dian_green_53);
				break;
			case 54:
				d = getResources().getDrawable(R.drawable.read_dian_green_54);
				break;
			case 55:
				d = getResources().getDrawable(R.drawable.read_dian_green_55);
				break;
			case 56:
				d = getResources().getDrawable(R.drawable.read_dian_green_56);
				break;
			case 57:
				d = getResources().getDrawable(R.drawable.read_dian_green_57);
				break;
			case 58:
				d = getResources().getDrawable(R.drawable.read_dian_green_58);
				break;
			case 59:
				d = getResources().getDrawable(R.drawable.read_dian_green_59);
				break;
			case 60:
				d = getResources().getDrawable(R.drawable.read_dian_green_60);
				break;
			case 61:
				d = getResources().getDrawable(R.drawable.read_dian_green_61);
				break;
			case 62:
				d = getResources().getDrawable(R.drawable.read_dian_green_62);
				break;
			case 63:
				d = getResources().getDrawable(R.drawable.read_dian_green_63);
				break;
			case 64:
				d = getResources().getDrawable(R.drawable.read_dian_green_64);
				break;
			case 65:
				d = getResources().getDrawable(R.drawable.read_dian_green_65);
				break;
			case 66:
				d = getResources().getDrawable(R.drawable.read_dian_green_66);
				break;
			case 67:
				d = getResources().getDrawable(R.drawable.read_dian_green_67);
				break;
			case 68:
				d = getResources().getDrawable(R.drawable.read_dian_green_68);
				break;
			case 69:
				d = getResources().getDrawable(R.drawable.read_dian_green_69);
				break;
			case 70:
				d = getResources().getDrawable(R.drawable.read_dian_green_70);
				break;
			case 71:
				d = getResources().getDrawable(R.drawable.read_dian_green_71);
				break;
			case 72:
				d = getResources().getDrawable(R.drawable.read_dian_green_72);
				break;
			case 73:
				d = getResources().getDrawable(R.drawable.read_dian_green_73);
				break;
			case 74:
				d = getResources().getDrawable(R.drawable.read_dian_green_74);
				break;
			case 75:
				d = getResources().getDrawable(R.drawable.read_dian_green_75);
				break;
			case 76:
				d = getResources().getDrawable(R.drawable.read_dian_green_76);
				break;
			case 77:
				d = getResources().getDrawable(R.drawable.read_dian_green_77);
				break;
			case 78:
				d = getResources().getDrawable(R.drawable.read_dian_green_78);
				break;
			case 79:
				d = getResources().getDrawable(R.drawable.read_dian_green_79);
				break;
			case 80:
				d = getResources().getDrawable(R.drawable.read_dian_green_80);
				break;
			case 81:
				d = getResources().getDrawable(R.drawable.read_dian_green_81);
				break;
			case 82:
				d = getResources().getDrawable(R.drawable.read_dian_green_82);
				break;
			case 83:
				d = getResources().getDrawable(R.drawable.read_dian_green_83);
				break;
			case 84:
				d = getResources().getDrawable(R.drawable.read_dian_green_84);
				break;
			case 85:
				d = getResources().getDrawable(R.drawable.read_dian_green_85);
				break;
			case 86:
				d = getResources().getDrawable(R.drawable.read_dian_green_86);
				break;
			case 87:
				d = getResources().getDrawable(R.drawable.read_dian_green_87);
				break;
			case 88:
				d = getResources().getDrawable(R.drawable.read_dian_green_88);
				break;
			case 89:
				d = getResources().getDrawable(R.drawable.read_dian_green_89);
				break;
			case 90:
				d = getResources().getDrawable(R.drawable.read_dian_green_90);
				break;
			case 91:
				d = getResources().getDrawable(R.drawable.read_dian_green_91);
				break;
			case 92:
				d = getResources().getDrawable(R.drawable.read_dian_green_92);
				break;
			case 93:
				d = getResources().getDrawable(R.drawable.read_dian_green_93);
				break;
			case 94:
				d = getResources().getDrawable(R.drawable.read_dian_green_94);
				break;
			case 95:
				d = getResources().getDrawable(R.drawable.read_dian_green_95);
				break;
			case 96:
				d = getResources().getDrawable(R.drawable.read_dian_green_96);
				break;
			case 97:
				d = getResources().getDrawable(R.drawable.read_dian_green_97);
				break;
			case 98:
				d = getResources().getDrawable(R.drawable.read_dian_green_98);
				break;
			case 99:
				d = getResources().getDrawable(R.drawable.read_dian_green_99);
				break;
			case 100:
				d = getResources().getDrawable(R.drawable.read_dian_green_100);
				break;
			default:
				// Zero frame for levels outside 1 to 100.
				d = getResources().getDrawable(R.drawable.read_dian_green_0);
				break;
			}

		} else if (style == 4) {
			// 夜晚
			switch (power) {
			// Night frames for the dark background style.
			case 1:
				d = getResources().getDrawable(R.drawable.read_dian_night_1);
				break;
			case 2:
				d = getResources().getDrawable(R.drawable.read_dian_night_2);
				break;
			case 3:
				d = getResources().getDrawable(R.drawable.read_dian_night_3);
				break;
			case 4:
				d = getResources().getDrawable(R.drawable.read_dian_night_4);
				break;
			case 5:
				d = getResources().getDrawable(R.drawable.read_dian_night_5);
				break;
			case 6:
				d = getResources().getDrawable(R.drawable.read_dian_night_6);
				break;
			case 7:
				d = getResources().getDrawable(R.drawable.read_dian_night_7);
				break;
			case 8:
				d = getResources().getDrawable(R.drawable.read_dian_night_8);
				break;
			case 9:
				d = getResources().getDrawable(R.drawable.read_dian_night_9);
				break;
			case 10:
				d = getResources().getDrawable(R.drawable.read_dian_night_10);
				break;
			case 11:
				d = getResources().getDrawable(R.drawable.read_dian_night_11);
				break;
			case 12:
				d = getResources().getDrawable(R.drawable.read_dian_night_12);
				break;
			case 13:
				d = getResources().getDrawable(R.drawable.read_dian_night_13);
				break;
			case 14:
				d = getResources().getDrawable(R.drawable.read_dian_night_14);
				break;
			case 15:
				d = getResources().getDrawable(R.drawable.read_dian_night_15);
				break;
			case 16:
				d = getResources().getDrawable(R.drawable.read_dian_night_16);
				break;
			case 17:
				d = getResources().getDrawable(R.drawable.read_dian_night_17);
				break;
			case 18:
				d = getResources().getDrawable(R.drawable.read_dian_night_18);
				break;
			case 19:
				d = getResources().getDrawable(R.drawable.read_dian_night_19);
				break;
			case 20:
				d = getResources().getDrawable(R.drawable.read_dian_night_20);
				break;
			case 21:
				d = getResources().getDrawable(R.drawable.read_dian_night_21);
				break;
			case 22:
				d = getResources().getDrawable(R.drawable.read_dian_night_22);
				break;
			case 23:
				d = getResources().getDrawable(R.drawable.read_dian_night_23);
				break;
			case 24:
				d = getResources().getDrawable(R.drawable.read_dian_night_24);
				break;
			case 25:
				d = getResources().getDrawable(R.drawable.read_dian_night_25);
				break;
			case 26:
				d = getResources().getDrawable(R.drawable.read_dian_night_26);
				break;
			case 27:
				d = getResources().getDrawable(R.drawable.read_dian_night_27);
				break;
			case 28:
				d = getResources().getDrawable(R.drawable.read_dian_night_28);
				break;
			case 29:
				d = getResources().getDrawable(R.drawable.read_dian_night_29);
				break;
			case 30:
				d = getResources().getDrawable(R.drawable.read_dian_night_30);
				break;
			case 31:
				d = getResources().getDrawable(R.drawable.read_dian_night_31);
				break;
			case 32:
				d = getResources().getDrawable(R.drawable.read_dian_night_32);
				break;
			case 33:
				d = getResources().getDrawable(R.drawable.read_dian_night_33);
				break;
			case 34:
				d = getResources().getDrawable(R.drawable.read_dian_night_34);
				break;
			case 35:
				d = getResources().getDrawable(R.drawable.read_dian_night_35);
				break;
			case 36:
				d = getResources().getDrawable(R.drawable.read_dian_night_36);
				break;
			case 37:
				d = getResources().getDrawable(R.drawable.read_dian_night_37);
				break;
			case 38:
				d = getResources().getDrawable(R.drawable.read_dian_night_38);
				break;
			case 39:
				d = getResources().getDrawable(R.drawable.read_dian_night_39);
				break;
			case 40:
				d = getResources().getDrawable(R.drawable.read_dian_night_40);
				break;
			case 41:
				d = getResources().getDrawable(R.drawable.read_dian_night_41);
				break;
			case 42:
				d = getResources().getDrawable(R.drawable.read_dian_night_42);
				break;
			case 43:
				d = getResources().getDrawable(R.drawable.read_dian_night_43);
				break;
			case 44:
				d = getResources().getDrawable(R.drawable.read_dian_night_44);
				break;
			case 45:
				d = getResources().getDrawable(R.drawable.read_dian_night_45);
				break;
			case 46:
				d = getResources().getDrawable(R.drawable.read_dian_night_46);
				break;
			case 47:
				d = getResources().getDrawable(R.drawable.read_dian_night_47);
				break;
			case 48:
				d = getResources().getDrawable(R.drawable.read_dian_night_48);
				break;
			case 49:
				d = getResources().getDrawable(R.drawable.read_dian_night_49);
				break;
			case 50:
				d = getResources().getDrawable(R.drawable.read_dian_night_50);
				break;
			case 51:
				d = getResources().getDrawable(R.drawable.read_dian_night_51);
				break;
			case 52:
				d = getResources().getDrawable(R.drawable.read_dian_night_52);
				break;
			case 53:
				d = getResources().getDrawable(R.drawable.read_dian_night_53);
				break;
			case 54:
				d = getResources().getDrawable(R.drawable.read_dian_night_54);
				break;
			case 55:
				d = getResources().getDrawable(R.drawable.read_dian_night_55);
				break;
			case 56:
				d = getResources().getDrawable(R.drawable.read_dian_night_56);
				break;
			case 57:
				d = getResources().getDrawable(R.drawable.read_dian_night_57);
				break;
			case 58:
				d = getResources().getDrawable(R.drawable.read_dian_night_58);
				break;
			case 59:
				d = getResources().getDrawable(R.drawable.read_dian_night_59);
				break;
			case 60:
				d = getResources().getDrawable(R.drawable.read_dian_night_60);
				break;
			case 61:
				d = getResources().getDrawable(R.drawable.read_dian_night_61);
				break;
			case 62:
				d = getResources().getDrawable(R.drawable.read_dian_night_62);
				break;
			case 63:
				d = getResources().getDrawable(R.drawable.read_dian_night_63);
				break;
			case 64:
				d = getResources().getDrawable(R.drawable.read_dian_night_64);
				break;
			case 65:
				d = getResources().getDrawable(R.drawable.read_dian_night_65);
				break;
			case 66:
				d = getResources().getDrawable(R.drawable.read_dian_night_66);
				break;
			case 67:
				d = getResources().getDrawable(R.drawable.read_dian_night_67);
				break;
			case 68:
				d = getResources().getDrawable(R.drawable.read_dian_night_68);
				break;
			case 69:
				d = getResources().getDrawable(R.drawable.read_dian_night_69);
				break;
			case 70:
				d = getResources().getDrawable(R.drawable.read_dian_night_70);
				break;
			case 71:
				d = getResources().getDrawable(R.drawable.read_dian_night_71);
				break;
			case 72:
				d = getResources().getDrawable(R.drawable.read_dian_night_72);
				break;
			case 73:
				d = getResources().getDrawable(R.drawable.read_dian_night_73);
				break;
			case 74:
				d = getResources().getDrawable(R.drawable.read_dian_night_74);
				break;
			case 75:
				d = getResources().getDrawable(R.drawable.read_dian_night_75);
				break;
			case 76:
				d = getResources().getDrawable(R.drawable.read_dian_night_76);
				break;
			case 77:
				d = getResources().getDrawable(R.drawable.read_dian_night_77);
				break;
			case 78:
				d = getResources().getDrawable(R.drawable.read_dian_night_78);
				break;
			case 79:
				d = getResources().getDrawable(R.drawable.read_dian_night_79);
				break;
			case 80:
				d = getResources().getDrawable(R.drawable.read_dian_night_80);
				break;
			case 81:
				d = getResources().getDrawable(R.drawable.read_dian_night_81);
				break;
			case 82:
				d = getResources().getDrawable(R.drawable.read_dian_night_82);
				break;
			case 83:
				d = getResources().getDrawable(R.drawable.read_dian_night_83);
				break;
			case 84:
				d = getResources().getDrawable(R.drawable.read_dian_night_84);
				break;
			case 85:
				d = getResources().getDrawable(R.drawable.read_dian_night_85);
				break;
			case 86:
				d = getResources().getDrawable(R.drawable.read_dian_night_86);
				break;
			case 87:
				d = getResources().getDrawable(R.drawable.read_dian_night_87);
				break;
			case 88:
				d = getResources().getDrawable(R.drawable.read_dian_night_88);
				break;
			case 89:
				d = getResources().getDrawable(R.drawable.read_dian_night_89);
				break;
			case 90:
				d = getResources().getDrawable(R.drawable.read_dian_night_90);
				break;
			case 91:
				d = getResources().getDrawable(R.drawable.read_dian_night_91);
				break;
			case 92:
				d = getResources().getDrawable(R.drawable.read_dian_night_92);
				break;
			case 93:
				d = getResources().getDrawable(R.drawable.read_dian_night_93);
				break;
			case 94:
				d = getResources().getDrawable(R.drawable.read_dian_night_94);
				break;
			case 95:
				d = getResources().getDrawable(R.drawable.read_dian_night_95);
				break;
			case 96:
				d = getResources().getDrawable(R.drawable.read_dian_night_96);
				break;
			case 97:
				d = getResources().getDrawable(R.drawable.read_dian_night_97);
				break;
			case 98:
				d = getResources().getDrawable(R.drawable.read_dian_night_98);
				break;
			case 99:
				d = getResources().getDrawable(R.drawable.read_dian_night_99);
				break;
			case 100:
				d = getResources().getDrawable(R.drawable.read_dian_night_100);
				break;
			default:
				// Levels outside 1 to 100 again select frame 0.
				d = getResources().getDrawable(R.drawable.read_dian_night_0);
				break;
			}

		} else {
			// Style 0 and unknown styles use the same gray frames as style 1.
			switch (power) {
			case 1:
				d = getResources().getDrawable(R.drawable.read_dian_gray_1);
				break;
			case 2:
				d = getResources().getDrawable(R.drawable.read_dian_gray_2);
				break;
			case 3:
				d = getResources().getDrawable(R.drawable.read_dian_gray_3);
				break;
			case 4:
				d = getResources().getDrawable(R.drawable.read_dian_gray_4);
				break;
			case 5:
				d = getResources().getDrawable(R.drawable.read_dian_gray_5);
				break;
			case 6:
				d = getResources().getDrawable(R.drawable.read_dian_gray_6);
				break;
			case 7:
				d = getResources().getDrawable(R.drawable.read_dian_gray_7);
				break;
			case 8:
				d = getResources().getDrawable(R.drawable.read_dian_gray_8);
				break;
			case 9:
				d = getResources().getDrawable(R.drawable.read_dian_gray_9);
				break;
			case 10:
				d = getResources().getDrawable(R.drawable.read_dian_gray_10);
				break;
			case 11:
				d = getResources().getDrawable(R.drawable.read_dian_gray_11);
				break;
			case 12:
				d = getResources().getDrawable(R.drawable.read_dian_gray_12);
				break;
			case 13:
				d = getResources().getDrawable(R.drawable.read_dian_gray_13);
				break;
			case 14:
				d = getResources().getDrawable(R.drawable.read_dian_gray_14);
				break;
			case 15:
				d = getResources().getDrawable(R.drawable.read_dian_gray_15);
				break;
			case 16:
				d = getResources().getDrawable(R.drawable.read_dian_gray_16);
				break;
			case 17:
				d = getResources().getDrawable(R.drawable.read_dian_gray_17);
				break;
			case 18:
				d = getResources().getDrawable(R.drawable.read_dian_gray_18);
				break;
			case 19:
				d = getResources().getDrawable(R.drawable.read_dian_gray_19);
				break;
			case 20:
				d = getResources().getDrawable(R.drawable.read_dian_gray_20);
				break;
			case 21:
				d = getResources().getDrawable(R.drawable.read_dian_gray_21);
				break;
			case 22:
				d = getResources().getDrawable(R.drawable.read_dian_gray_22);
				break;
			case 23:
				d = getResources().getDrawable(R.drawable.read_dian_gray_23);
				break;
			case 24:
				d = getResources().getDrawable(R.drawable.read_dian_gray_24);
				break;
			case 25:
				d = getResources().getDrawable(R.drawable.read_dian_gray_25);
				break;
			case 26:
				d = getResources().getDrawable(R.drawable.read_dian_gray_26);
				break;
			case 27:
				d = getResources().getDrawable(R.drawable.read_dian_gray_27);
				break;
			case 28:
				d = getResources().getDrawable(R.drawable.read_dian_gray_28);
				break;
			case 29:
				d = getResources().getDrawable(R.drawable.read_dian_gray_29);
				break;
			case 30:
				d = getResources().getDrawable(R.drawable.read_dian_gray_30);
				break;
			case 31:
				d = getResources().getDrawable(R.drawable.read_dian_gray_31);
				break;
			case 32:
				d = getResources().getDrawable(R.drawable.read_dian_gray_32);
				break;
			case 33:
				d = getResources().getDrawable(R.drawable.read_dian_gray_33);
				break;
			case 34:
				d = getResources().getDrawable(R.drawable.read_dian_gray_34);
				break;
			case 35:
				d = getResources().getDrawable(R.drawable.read_dian_gray_35);
				break;
			case 36:
				d = getResources().getDrawable(R.drawable.read_dian_gray_36);
				break;
			case 37:
				d = getResources().getDrawable(R.drawable.read_dian_gray_37);
				break;
			case 38:
				d = getResources().getDrawable(R.drawable.read_dian_gray_38);
				break;
			case 39:
				d = getResources().getDrawable(R.drawable.read_dian_gray_39);
				break;
			case 40:
				d = getResources().getDrawable(R.drawable.read_dian_gray_40);
				break;
			case 41:
				d = getResources().getDrawable(R.drawable.read_dian_gray_41);
				break;
			case 42:
				d = getResources().getDrawable(R.drawable.read_dian_gray_42);
				break;
			case 43:
				d = getResources().getDrawable(R.drawable.read_dian_gray_43);
				break;
			case 44:
				d = getResources().getDrawable(R.drawable.read_dian_gray_44);
				break;
			case 45:
				d = getResources().getDrawable(R.drawable.read_dian_gray_45);
				break;
			case 46:
				d = getResources().getDrawable(R.drawable.read_dian_gray_46);
				break;
			case 47:
				d = getResources().getDrawable(R.drawable.read_dian_gray_47);
				break;
			case 48:
				d = getResources().getDrawable(R.drawable.read_dian_gray_48);
				break;
			case 49:
				d = getResources().getDrawable(R.drawable.read_dian_gray_49);
				break;
			case 50:
				d = getResources().getDrawable(R.drawable.read_dian_gray_50);
				break;
			case 51:
				d = getResources().getDrawable(R.drawable.read_dian_gray_51);
				break;
			case 52:
				d = getResources().getDrawable(R.drawable.read_dian_gray_52);
				break;
			case 53:
				d = getResources().getDrawable(R.drawable.read_dian_gray_53);
				break;
			case 54:
				d = getResources().getDrawable(R.drawable.read_dian_gray_54);
				break;
			case 55:
				d = getResources().getDrawable(R.drawable.read_dian_gray_55);
				break;
			case 56:
				d = getResources().getDrawable(R.drawable.read_dian_gray_56);
				break;
			case 57:
				d = getResources().getDrawable(R.drawable.read_dian_gray_57);
				break;
			case 58:
				d = getResources().getDrawable(R.drawable.read_dian_gray_58);
				break;
			case 59:
				d = getResources().getDrawable(R.drawable.read_dian_gray_59);
				break;
			case 60:
				d = getResources().getDrawable(R.drawable.read_dian_gray_60);
				break;
			case 61:
				d = getResources().getDrawable(R.drawable.read_dian_gray_61);
				break;
			case 62:
				d = getResources().getDrawable(R.drawable.read_dian_gray_62);
				break;
			case 63:
				d = getResources().getDrawable(R.drawable.read_dian_gray_63);
				break;
			case 64:
				d = getResources().getDrawable(R.drawable.read_dian_gray_64);
				break;
			case 65:
				d = getResources().getDrawable(R.drawable.read_dian_gray_65);
				break;
			case 66:
				d = getResources().getDrawable(R.drawable.read_dian_gray_66);
				break;
			case 67:
				d = getResources().getDrawable(R.drawable.read_dian_gray_67);
				break;
			case 68:
				d = getResources().getDrawable(R.drawable.read_dian_gray_68);
				break;
			case 69:
				d = getResources().getDrawable(R.drawable.read_dian_gray_69);
				break;
			case 70:
				d = getResources().getDrawable(R.drawable.read_dian_gray_70);
				break;
			case 71:
				d = getResources().getDrawable(R.drawable.read_dian_gray_71);
				break;
			case 72:
				d = getResources().getDrawable(R.drawable.read_dian_gray_72);
				break;
			case 73:
				d = getResources().getDrawable(R.drawable.read_dian_gray_73);
				break;
			case 74:
				d = getResources().getDrawable(R.drawable.read_dian_gray_74);
				break;
			case 75:
				d = getResources().getDrawable(R.drawable.read_dian_gray_75);
				break;
			case 76:
				d = getResources().getDrawable(R.drawable.read_dian_gray_76);
				break;
			case 77:
				d = getResources().getDrawable(R.drawable.read_dian_gray_77);
				break;
			case 78:
				d = getResources().getDrawable(R.drawable.read_dian_gray_78);
				break;
			case 79:
				d = getResources().getDrawable(R.drawable.read_dian_gray_79);
				break;
			case 80:
				d = getResources().getDrawable(R.drawable.read_dian_gray_80);
				break;
			case 81:
				d = getResources().getDrawable(R.drawable.read_dian_gray_81);
				break;
			case 82:
				d = getResources().getDrawable(R.drawable.read_dian_gray_82);
				break;
			case 83:
				d = getResources().getDrawable(R.drawable.read_dian_gray_83);
				break;
			case 84:
				d = getResources().getDrawable(R.drawable.read_dian_gray_84);
				break;
			case 85:
				d = getResources().getDrawable(R.drawable.read_dian_gray_85);
				break;
			case 86:
				d = getResources().getDrawable(R.drawable.read_dian_gray_86);
				break;
			case 87:
				d = getResources().getDrawable(R.drawable.read_dian_gray_87);
				break;
			case 88:
				d = getResources().getDrawable(R.drawable.read_dian_gray_88);
				break;
			case 89:
				d = getResources().getDrawable(R.drawable.read_dian_gray_89);
				break;
			case 90:
				d = getResources().getDrawable(R.drawable.read_dian_gray_90);
				break;
			case 91:
				d = getResources().getDrawable(R.drawable.read_dian_gray_91);
				break;
			case 92:
				d = getResources().getDrawable(R.drawable.read_dian_gray_92);
				break;
			case 93:
				d = getResources().getDrawable(R.drawable.read_dian_gray_93);
				break;
			case 94:
				d = getResources().getDrawable(R.drawable.read_dian_gray_94);
				break;
			case 95:
				d = getResources().getDrawable(R.drawable.read_dian_gray_95);
				break;
			case 96:
				d = getResources().getDrawable(R.drawable.read_dian_gray_96);
				break;
			case 97:
				d = getResources().getDrawable(R.drawable.read_dian_gray_97);
				break;
			case 98:
				d = getResources().getDrawable(R.drawable.read_dian_gray_98);
				break;
			case 99:
				d = getResources().getDrawable(R.drawable.read_dian_gray_99);
				break;
			case 100:
				d = getResources().getDrawable(R.drawable.read_dian_gray_100);
				break;
			default:
				d = getResources().getDrawable(R.drawable.read_dian_gray_0);
				break;
			}

		}
		// Every branch assigns d, so one frame is always returned.
		return d;

	}

	/**
	 * 绘制底部信息栏
	 */
	private void drawBottom(Canvas canvas) {
		// Gray frames are the starting choice; the switch below replaces them for styles 0 to 4.
		Drawable d = getPowerImg(power, 0);

		tPaint.setColor(getResources().getColor(
				R.color.gray_white_bg_title_power_color));
		// This lookup defaults to 0, which takes the same colour and frames as style 1.
		int colorIndex = PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt("bg_style_set_flag", 0);
		switch (colorIndex) {
		case 0: // 白色
			tPaint.setColor(getResources().getColor(
					R.color.gray_white_bg_title_power_color));
			d = getPowerImg(power, 1);
			break;
		case 1:
			tPaint.setColor(getResources().getColor(
					R.color.gray_white_bg_title_power_color));
			d = getPowerImg(power, 1);
			break;
		case 2: // 黄色
			tPaint.setColor(getResources().getColor(
					R.color.yellow_orange_bg_title_power_color));
			d = getPowerImg(power, 2);
			break;
		case 3: // 浅色
			tPaint.setColor(getResources().getColor(
					R.color.green_bg_title_power_color));
			d = getPowerImg(power, 3);
			break;
		case 4: // 黑色
			tPaint.setColor(getResources().getColor(
					R.color.black_bg_title_power_color));
			d = getPowerImg(power, 4);
			break;

		}
		// 画进度条
		if (strPercent != null && !"".equals(strPercent)) {
			// The progress bar is skipped until a page turn has produced a percent.
			float percent = Float.parseFloat(strPercent);

			// Despite its name this is an x coordinate: the margin plus the percent of the text
			// width. E.g. 55.5 + 969 × 0.25 = 297.75 at 25 percent.
			float stopY = 1.0f * (activity.dm.widthPixels - 2 * getMarginWidth())
					* percent / 100 + getMarginWidth();

			// Two one-pixel lines four and five pixels above the footer form the filled part,
			// capped at the right margin.
			canvas.drawLine(getMarginWidth(), activity.dm.heightPixels
					- bootomHeight - 4, stopY > activity.dm.widthPixels
					- getMarginWidth() ? activity.dm.widthPixels
					- getMarginWidth() : stopY, activity.dm.heightPixels
					- bootomHeight - 4, tPaint);
			canvas.drawLine(getMarginWidth(), activity.dm.heightPixels
					- bootomHeight - 5, stopY > activity.dm.widthPixels
					- getMarginWidth() ? activity.dm.widthPixels
					- getMarginWidth() : stopY, activity.dm.heightPixels
					- bootomHeight - 5, tPaint);
			// A full-width track line along the footer's top edge, drawn only together with the
			// progress fill.
			canvas.drawLine(getMarginWidth(), activity.dm.heightPixels
					- bootomHeight, activity.dm.widthPixels - getMarginWidth(),
					activity.dm.heightPixels - bootomHeight, tPaint);

		}

		// The chosen frame must be bitmap-backed, since it is cast directly.
		BitmapDrawable bd = (BitmapDrawable) d;
		// A bitmap is taken from the frame on every footer draw and kept in pwBitmap.
		pwBitmap = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd.getBitmap()
				.getWidth(), bd.getBitmap().getHeight());

		// Battery icon at the left margin with its top edge 17 dp above the bottom of the screen.
		canvas.drawBitmap(pwBitmap, getMarginWidth(), activity.dm.heightPixels
				- bottomPostionPowerStart, tPaint);// 画电池
		// Clock as HH:mm, 10 pixels right of the battery icon, with its baseline 8 dp above the
		// bottom.
		canvas.drawText(
				new SimpleDateFormat("HH:mm", Locale.getDefault())
						.format(new Date()), getMarginWidth()
						+ pwBitmap.getWidth() + 10, activity.dm.heightPixels
						- bottomPositionTimeStart, tPaint); // 画时间

		// Measuring the label first lets its right end line up with the right text margin.
		if (currChapter != null) {
			int curChapWidth = (int) tPaint
					.measureText(currChapter);
			canvas.drawText(currChapter, activity.dm.widthPixels - getMarginWidth()
					- curChapWidth, activity.dm.heightPixels
					- bottomPositionTimeStart, tPaint);
		}

	}

	
	/**
	 * Distance of the footer text baseline above the screen bottom.
	 */
	private int bottomPositionTimeStart = OtherUtils.dpToPx(8);
	/**
	 * Distance of the battery icon's top edge above the screen bottom.
	 */
	private int bottomPostionPowerStart = OtherUtils.dpToPx(17);

	/**
	 * Only the start moves to the end of content; a following pagePre then lays out the chapter's
	 * last page backwards from there.
	 */
	public void setMPositionToEnd() {
		mPositionStart = mContentLength;

	}

	/**
	 * Both offsets point at the same byte, so a following pageNext lays out the page that begins
	 * at that position.
	 */
	public void setMPosition(int position) {

		mPositionEnd = position;
		mPositionStart = position;

	}


	
}
