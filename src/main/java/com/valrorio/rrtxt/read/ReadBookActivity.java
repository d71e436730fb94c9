/*
 * Runs a paginated e-book reader: two full-screen bitmaps are handed to PageWidget, and
 * BookPageFactory draws the current and the turned-to page into their canvases whenever a tap,
 * drag, fling or volume key turns a page. Chapter text is read from the book's whole-book zip or
 * from a ten-chapters-per-file cache zip. When a chapter is in neither, the chapter list is
 * fetched over HTTP, stored through BookDAO, and a zip download is queued; its progress comes back
 * through the static handler, which then moves chapter_number forward or back and redraws. After
 * each draw the chapter number and buffer offset are written to the last-read record, and
 * selectLastRead restores them. Popup menus are tracked by 0/1 state fields that decide whether a
 * touch turns a page or closes a menu, and display settings live in SharedprefUtil keys shared by
 * all of these paths.
 */
package com.valrorio.rrtxt.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.rrtxt.Constants;
import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.custom.CustomProgressDialog;
import com.valrorio.rrtxt.custom.PowChpView;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookEntry;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.entrybeans.ChapterBean;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.entrybeans.ChapterOuterBean;
import com.valrorio.rrtxt.filedownload.BaseDownloadTask;
import com.valrorio.rrtxt.filedownload.DownloadChapterManager;
import com.valrorio.rrtxt.filedownload.DownloadFile;
import com.valrorio.rrtxt.filedownload.DownloadReadBookZipManager;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.stack.ActivityStack;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipException;

/**
 * 阅读详情Activity
 */
public class ReadBookActivity extends Activity implements OnClickListener, OnTouchListener,
        OnGestureListener {
    private Context mContext;
    /**
     * Lays out the open chapter as lines and draws pages onto the canvases; created in buildView
     * once the screen size is known, and every reading path goes through it.
     */
    private BookPageFactory pagefactory = null;
    private PageWidget mPageWidget;
    /**
     * Full-screen page images that PageWidget animates between; the factory draws the page being
     * shown into mCurPageCanvas and the page being turned to into mNextPageCanvas.
     */
    private Bitmap mCurPageBitmap;
    private Bitmap mNextPageBitmap;
    private Canvas mCurPageCanvas;
    private Canvas mNextPageCanvas;
    /**
     * Background resource as decoded, kept so onDestroy can recycle it; newbm is the copy scaled
     * to the screen size that the factory and the widget actually paint.
     */
    private Bitmap bm;
    private Bitmap newbm;
    private BookDAO bookDao;
    private CustomProgressDialog progressDialog = null;
    private String book_id;
    private String last_chapter_id;// 书籍最后章节的id
    private String book_image_url;// 书籍封面图片地址
    private String state_text;// 标记,如已完结等
    private int total_chapters;// 书籍总章节数
    /**
     * Parsed reply of the latest chapter-list request; each HTTP callback sets it and resets it to
     * null at the end, so one request's result is never reused by the next.
     */
    private ChapterOuterBean chapterOuterBean = null;
    private String booktitle;
    private String chaptertitle = null;
    private int chapter_number = 1;// 代表当前阅读的章节编号，去掉后缀，为Integer类型变量
    /**
     * Buffer offset from the last-read record, set by selectLastRead; readBookContent consumes it
     * once to resume mid-chapter and then clears it, so later chapter loads start at the chapter's
     * top.
     */
    private String mmbbufferend = null;
    private int chapternums = 0;// 记录本地最后一章数
    /**
     * Reused list of chapter rows built from a server reply; each callback clears it before
     * refilling, and the download handler marks these rows as downloaded once a zip completes.
     */
    private List<ChapterEntry> chapters = null;
    /**
     * Static so download managers and the size task's runnable can post progress to it through
     * ReadBookActivity.handler; buildView replaces it with a handler bound to the current
     * instance.
     */
    public static Handler handler = null;
    /**
     * Single toast reused by DialogUtils, which returns the toast to keep here so the next message
     * can replace the shown one instead of stacking.
     */
    private Toast toast;
    private PopupWindow mTipPop = null;// 初次使用阅读界面提示
    /**
     * Step of the first-use tip overlay: 1 shows the first image, 2 the second, 0 means the next
     * tap clears the tip preference and dismisses the overlay.
     */
    private int showTipsFlag = 1;
    private PopupWindow mTitlePop = null;// 阅读标题和书籍最下端进度条
    private PopupWindow mPowerChapPop = null;
    private int popTDCurrentState = 1;// 打开阅读时，0表示可见，1表示隐藏
    /**
     * Lets onWindowFocusChanged build the title and battery strip only once per start; onRestart
     * sets it back to true.
     */
    private boolean powerPopShowFlag = true;
    private PopupWindow mTopPop = null;
    private PopupWindow mButtomPop = null;
    private PopupWindow mOptionPop = null;
    private PopupWindow mDownloadPop = null;
    private PopupWindow exitPop;
    /**
     * 0 while the join-bookshelf exit popup is showing, so the back key closes that popup instead
     * of prompting again.
     */
    private int popExitCurrentState = 1;
    private int currentState = 1;// 表示菜单键状态，0可见，1表示不可见
    /**
     * 0 while the options popup is showing; childpopDCurrentState plays the same role for the
     * download popup.
     */
    private int childpopOCurrentState = 1;
    private int childpopDCurrentState = 1;
    private LinearLayout options_read_linear;
    private LinearLayout download_read_linear;
    private LinearLayout select_white_bg_yellow_linear;
    private LinearLayout select_orange_bg_yellow_linear;
    private LinearLayout select_green_bg_yellow_linear;
    private LinearLayout select_black_bg_yellow_linear;
    private SeekBar seekBar;
    private boolean modelFlag = false;// true表示夜间模式
    /**
     * Argument passed to dimissPopupWindow from calculate; true means a touch must first close any
     * open menu, false lets a programmatic redraw go through without touching menus.
     */
    private boolean showFlag = true;
    /**
     * Upper end of the brightness seek bar; window brightness is progress divided by this, so
     * progress 255 maps to 1.0.
     */
    private int Max_Brightness = 255;
    /**
     * Last brightness picked on the seek bar, in the range 0 to 1; saved to preferences when the
     * user lets go of the bar.
     */
    private float fBrightness = 1;
    private WindowManager.LayoutParams layoutParam = null;
    /**
     * Set before a redraw that must not advance: calculate passes it to nextPageFlag and also
     * replays the touch into PageWidget when it is true, then clears it.
     */
    private boolean wordFlag = false;
    /**
     * Set by onActivityResult so the next loadContent resumes from the last-read record instead of
     * the chapter passed in the intent.
     */
    private boolean fromBack = false;

    /**
     * True once the current drag has computed its target page in onScroll; cleared on ACTION_UP
     * and on a fling so the next drag computes again.
     */
    private boolean flagScroll = false;
    /**
     * isFirstPage and isLastPage mark that the reader hit the start of chapter 1 or the end of the
     * book; while set, further drags and taps are held back.
     */
    private boolean isFirstPage = false;
    private boolean isLastPage = false;

    private String loading = null;
    private Timer timer = null;
    /**
     * Ensures the minute-aligned clock timer is started only by the first loadContent.
     */
    private boolean timeFlag = false;
    /**
     * Lets the battery receiver repaint the title strip only on the first battery update after
     * loading finished.
     */
    private boolean powerFlag = false;
    /**
     * True while calculate is building a page; clock ticks skip repainting the strip during that
     * time.
     */
    private boolean refreshFlag = false;// 刷新标记
    /**
     * True while the loading page is shown; taps then go to clickNetworkButton and drags are
     * ignored until loadContent clears it.
     */
    private boolean loadFlag = false;
    /**
     * True when the chapter change came from the menu's previous or next buttons, so the chapter
     * title toast is shown once the chapter download finishes.
     */
    private boolean npFlag = false;
    /**
     * Registered in buildView and onRestart and unregistered in onStop, keeping registration
     * matched across stop and restart.
     */
    private BatteryReceiver batteryReceiver = null;
    /**
     * Display size measured at creation; used for the bitmap size, the tap regions and the
     * synthetic touches in refresh and the volume keys.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Database row for this book; may be null until firstLoading's background thread inserts the
     * book, so every use checks for null first.
     */
    private BookListEntry bookEntry = null;
    /**
     * Cleared when the single-button network alert is shown; after that, whole-book download
     * progress no longer pauses to ask about mobile data.
     */
    private boolean networkFlag = true;
    /**
     * Makes the no-network toast during a whole-book download appear only once.
     */
    private boolean noNetworkFlag = true;
    /**
     * Counters that let exactly one more drag event reach PageWidget at the first or last page
     * boundary; both go back to 1 once the reader pages away from the boundary.
     */
    private int scrollFirstNum = 1;
    private int scrollLastNum = 1;
    /**
     * File-size label inside the two-button download alert; the handler fills it when the size
     * request finishes.
     */
    private TextView downfilesize;
    private TextView read_title_text;
    /**
     * Bottom strip showing battery, chapter position and percent read; it lives in mPowerChapPop.
     */
    private PowChpView powview;
    private DownloadChapterManager downloadChapterManager;
    private DownloadReadBookZipManager downloadReadBookZipManager;
    private ImageView night_read_img;
    private ImageView system_brightness_img;
    private TextView night_read;
    private TextView anyway_text;
    /**
     * Error reply of the latest HTTP request; non-null means the server returned an error object
     * instead of a chapter list.
     */
    private ResultBean resultBean;
    private BaseGetHttpTask mTask;
    private BaseDownloadTask task;
    /**
     * Copy of the finished task's flag; null or empty means the request succeeded and mResult
     * holds the parsed bean.
     */
    private String flag;
    /**
     * stateHeight offsets the top menu below the status bar; b_left, b_top and b_height size the
     * retry button on the no-network page; ifwidth is screenWidth when portrait is kept and
     * screenHeight when landscape is requested, and picks the font and button size tiers.
     */
    private int stateHeight, b_left, b_top, b_height, ifwidth;
    /**
     * Main-thread handler for reader events: 0 drops a damaged chapter file and moves on, 1 and 2
     * step to the next or previous chapter once it is available locally, 3 is a clock tick from
     * MyTask, 4 is the first draw after loadContent.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String filenamedir = OtherUtils.getPublicPathDir(book_id);
                    // 删除损坏的章节
                    boolean flag = OtherUtils.deleteFile(filenamedir + book_id + chapter_number
                            + ".txt");
                    // Moves to the next chapter only when the damaged file was actually deleted.
                    if (flag) {
                        pagefactory.nextChapter();
                        readBookContent(true);
                        refresh();
                    }
                    break;
                case 1:
                    // Incremented before gotoNextChapter because readBookContent loads whatever
                    // chapter_number names.
                    chapter_number += 1;
                    pagefactory.setCurrChapter(chapter_number + "/" + total_chapters);
                    gotoNextChapter();
                    break;
                case 2:
                    chapter_number -= 1;
                    // Clears the flag that a backward drag set when it triggered a download of the
                    // previous chapter.
                    mPageWidget.setPreAreaFlag(false);
                    gotoPreChapter();
                    break;
                case 3:
                    // msg.obj carries the delay MyTask was built with; a value above 0 marks the
                    // first tick aligned to the minute, which then starts a repeating 60000 ms
                    // schedule.
                    if (msg.obj != null && (Integer) msg.obj > 0) {
                        // Repaints only when no menu is open and no page is being built or
                        // refreshed; otherwise the tick is dropped.
                        if (currentState != 0 && childpopOCurrentState != 0
                                && childpopDCurrentState != 0 && refreshFlag == false
                                && mPageWidget.isRefreshFlag() == false) {
                        } else {
                            return;
                        }
                        if (mTitlePop != null && mTitlePop.isShowing()) {
                            powview.postInvalidate();
                            mTitlePop.update();
                        }
                        // Example: refreshTime at second 45 schedules MyTask(15) in 15 s; at the
                        // full minute this branch schedules MyTask(0) every 60 s, and those ticks
                        // take the else branch below.
                        if (timer != null) {
                            timer.schedule(new MyTask(0), 0, 60000);
                        } else {
                            timer = new Timer();
                            timer.schedule(new MyTask(0), 0, 60000);
                        }
                    } else {
                        // Later ticks only repaint the strip so its clock advances, under the same
                        // menu and refresh conditions.
                        if (currentState != 0 && childpopOCurrentState != 0
                                && childpopDCurrentState != 0 && refreshFlag == false
                                && mPageWidget.isRefreshFlag() == false) {
                        } else {
                            return;
                        }
                        if (mTitlePop != null && mTitlePop.isShowing()) {
                            powview.postInvalidate();
                            mTitlePop.update();
                        }
                    }
                    break;
                case 4:
                    // Posted by loadContent so this first refresh runs after loadContent has
                    // returned, and it starts the clock on the first load only.
                    refresh();
                    if (timeFlag == false) {
                        refreshTime();
                        timeFlag = true;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView in buildView, as the platform rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        // Placeholder so DialogUtils always has a toast to reuse or replace.
        toast = new Toast(mContext);
        loading = getIntent().getStringExtra("loading");

        buildView();
    }

    /**
     * 构造阅读界面
     */
    private void buildView() {
        // Goes full screen before the display is measured and the bitmaps are sized.
        hiddenState();
        bookDao = new BookDAO(mContext);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // Two ARGB_8888 bitmaps at four bytes per pixel; on a 720 by 1280 screen each takes
        // 3,686,400 bytes.
        mCurPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        mNextPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);
        pagefactory = new BookPageFactory(mContext, screenWidth, screenHeight);
        powview = new PowChpView(mContext, screenWidth, screenHeight);
        // Measured once here and used as the top menu's y offset.
        stateHeight = getStatusBarHeight();

        mPageWidget = new PageWidget(this, screenWidth, screenHeight);
        // The page widget is the whole content view; menus float over it as popups.
        setContentView(mPageWidget);

        // Kept so brightness changes can be written back through setAttributes.
        layoutParam = getWindow().getAttributes();// 得到系统的WindowManager.LayoutParams对象
        showBrightness();

        // Runs after screenWidth and screenHeight are set, because it copies one of them into
        // ifwidth.
        ifAnyway();
        book_id = getIntent().getStringExtra("book_id");
        booktitle = getIntent().getStringExtra("book_title");
        book_image_url = getIntent().getStringExtra("book_image_url");
        state_text = getIntent().getStringExtra("state_text");
        last_chapter_id = getIntent().getStringExtra("last_chapter_id");
        // The intent must carry totalChapterNumber and book_id as numeric strings; parseInt throws
        // otherwise.
        total_chapters = Integer.parseInt(getIntent().getStringExtra("totalChapterNumber"));
        bookEntry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
        String cnum = getIntent().getStringExtra("chapter_number");
        // An explicit chapter from the intent wins and is clamped to the total, so "120" with 100
        // chapters opens chapter 100; missing, empty or "0" falls back to the last-read record, or
        // stays at 1.
        if (cnum != null && !"".equals(cnum) && !cnum.equals("0")) {
            chapter_number = (Integer.parseInt(cnum) <= total_chapters) ? Integer.parseInt(cnum)
                    : total_chapters;
        } else {
            BookMark bookmark = bookDao.fetchLastReadRecord(book_id);
            if (bookmark != null) {
                chapter_number = Integer.parseInt(bookmark.getBook_chapter_num());
            }
        }

        // Applies the saved background and text colours before anything is drawn.
        checkSetBgStyle();
        String filenamedir = OtherUtils.getPublicPathDir(book_id); // 获取文件存储路径
        // The whole-book zip stores each chapter as an entry named after its number, such as
        // "23.txt".
        boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                chapter_number + ".txt");
        // 判断本地或者缓存中是否有该章节，如果没有需要重新下载章节
        if (existChapterInZipTemp(chapter_number) || isExitZip) {
            mPageWidget.setLoadingFlag(false);
            loadContent();
        } else {
            firstLoading();
        }
        registerBattery();
        downloadChapterManager = DownloadChapterManager.getInstance(mContext);
        downloadReadBookZipManager = DownloadReadBookZipManager.getInstance(mContext);

        // Hands both page bitmaps to the widget so it can draw the loading page or the first page.
        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
        // Both boundary counters start at 1 so the first boundary drag is allowed through.
        scrollFirstNum = 1;
        scrollLastNum = 1;
        // Receives download progress and network prompts from the download managers and from
        // getBookFileSize.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                String downloadStatu;
                DownloadFile downloadFile;
                int dsize;
                int fsize;
                switch (msg.what) {
                    case 2:// 上下章节跳转
                        downloadFile = (DownloadFile) msg.obj;
                        dsize = downloadFile.downloadSize;
                        fsize = downloadFile.totalSize;
                        downloadStatu = downloadFile.downloadMode;
                        // Treats the download as complete once within one byte of the total, e.g.
                        // 2047 of 2048 bytes.
                        if (dsize + 1 >= fsize) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (chapters != null && chapters.size() > 0) {
                                // Marks the chapter rows from the last list request as downloaded.
                                bookDao.updateBookChapterDownloadFlag1(book_id, chapters);
                            }

                            // downloadMode was chosen in getBookChapterOtherList: "downloadNext"
                            // steps forward, "downloadPre" steps back, anything else (the "first"
                            // load) opens the book.
                            if (downloadStatu != null && downloadStatu.equals("downloadNext")) {
                                // Clears the no-network page flag so showTPPop can rebuild the
                                // title strip.
                                SharedprefUtil.save(mContext, "no_network_promt", 0);
                                showTPPop();
                                chapter_number += 1;
                                pagefactory.setCurrChapter(chapter_number + "/" + total_chapters);
                                gotoNextChapter();
                                if (npFlag) {
                                    toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                            ReadBookActivity.this, R.id.toast_show_text,
                                            chaptertitle);
                                    npFlag = false;
                                }
                            } else if (downloadStatu != null
                                    && downloadStatu.equals("downloadPre")) {
                                chapter_number -= 1;
                                mPageWidget.setPreAreaFlag(false);
                                gotoPreChapter();
                                refresh();
                                if (npFlag) {
                                    toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                            ReadBookActivity.this, R.id.toast_show_text,
                                            chaptertitle);
                                    npFlag = false;
                                }
                            } else {
                                // First load: leaves the loading page, takes the chapter from the
                                // DAO, using 1 when it returns 0, and draws it.
                                mPageWidget.setLoadingFlag(false);
                                int chapter_num = bookDao.fetchBookChaptersMinId(book_id);
                                chapter_number = (chapter_num == 0) ? 1 : chapter_num;
                                loadContent();
                            }
                        }
                        break;
                    case 3:// 阻断章节下载提示窗口
                        // The network alert here finishes the activity on confirm or cancel.
                        dimissProgressDialog();
                        showPromptGameAlert(ReadBookActivity.this,
                                getString(R.string.system_network_prompt),
                                getString(R.string.connect_faild_check),
                                getString(R.string.okButton));
                        break;
                    // Whole-book download progress; the checks below may pause the task before the
                    // completion toast.
                    case 5:// 整本下载提示窗口
                        downloadFile = (DownloadFile) msg.obj;
                        String bookid = downloadFile.bookid;
                        int tg_network_flag = SharedprefUtil
                                .get(mContext, "chche_3g_network_flag", 0);
                        // Without a network the task is paused and the toast is shown once, since
                        // noNetworkFlag is then cleared.
                        if (!ActivityUtils.isNetWorkAvailable(mContext) && noNetworkFlag) {
                            downloadChapterManager.pouseDownloadTask(bookid);
                            toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                    ReadBookActivity.this, R.id.toast_show_text, "请检查网络链接！");
                            noNetworkFlag = false;
                            break;
                        } else if (!ActivityUtils.isWifiActive(mContext) && networkFlag
                                && tg_network_flag == 0) {
                            downloadChapterManager.pouseDownloadTask(bookid);
                            showPromptGameAlert(ReadBookActivity.this,
                                    getString(R.string.system_network_prompt),
                                    getString(R.string.system_content_nowifi_download),
                                    getString(R.string.pouse_download),
                                    getString(R.string.network_more));
                        }
                        dsize = downloadFile.downloadSize;
                        fsize = downloadFile.totalSize;
                        // Same within-one-byte completion rule as chapter downloads.
                        if (dsize + 1 >= fsize) {
                            Toast toast = new Toast(mContext);
                            DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                                    R.id.toast_show_text, "《" + booktitle + "》" + "下载完成");
                        }
                        break;
                    case 6: // 该书已经在下载队列
                        Toast toast = new Toast(mContext);
                        DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                                R.id.toast_show_text,
                                getString(R.string.allready_download_faild));
                        break;
                    // Shows the size found by getBookFileSize: below 1 MB in K, otherwise in M,
                    // rounded to one decimal; e.g. 51200 bytes gives 50.0K and 1536000 bytes gives
                    // 1.5M, while a size of 0 leaves the label unchanged.
                    case 7:
                        int realsize = task.fileSize;
                        if (realsize > 0 && realsize < 1024 * 1024) {
                            double size = Math.round(realsize * 10.0 / 1024) / 10.0;
                            downfilesize.setText(getResources().getString(
                                    R.string.file_download_size)
                                    + size + "K");
                        }
                        if (realsize >= 1024 * 1024) {
                            double size = Math.round(realsize * 10.0 / 1024 / 1024) / 10.0;
                            downfilesize.setText(getResources().getString(
                                    R.string.file_download_size)
                                    + size + "M");
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Needs ifwidth, which ifAnyway has already set.
        getLeftTop();
        mPageWidget.setOnTouchListener(this);
        // The activity is the gesture listener; onTouch feeds widget touches to this detector.
        detector = new GestureDetector(this);
    }

    // 根据设置确定横竖屏
    private void ifAnyway() {
        // Landscape is chosen whenever the preference is not 0 or the device is not currently
        // portrait.
        int anyway = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
        if (anyway == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ifwidth = screenWidth;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ifwidth = screenHeight;
        }
    }

    /**
     * Shows the loading page with the book title; unlike firstLoading it sends no request.
     */
    private void showLoading() {
        loadFlag = true;
        mPageWidget.setLoadingFlag(true);
        mPageWidget.setChapterPreTitle(booktitle);
        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
    }

    /**
     * Shows the loading page in day or night mode, makes sure the book row exists, and requests
     * the chapter list around the last-read chapter; without a network nothing is requested and a
     * tap on the loading page goes to clickNetworkButton.
     */
    private void firstLoading() {
        loadFlag = true;
        mPageWidget.setLoadingFlag(true);
        if (SharedprefUtil.get(mContext, "white_night_set_flag", 1) == 1) {
            mPageWidget.setMode(true);
        } else {
            mPageWidget.setMode(false);
        }

        mPageWidget.setChapterPreTitle(booktitle);
        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; bookEntry is assigned from this thread once the row is
                // inserted.
                BookListEntry entry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
                if (entry == null) {
                    BookEntry bookEntry1 = new BookEntry(book_id, booktitle, book_image_url,
                            state_text, String.valueOf(total_chapters), last_chapter_id);
                    BookListEntry booksEntry = OtherUtils.resetBookEntry(bookEntry1, false);
                    bookDao.insertBook(booksEntry);
                    bookEntry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
                }
            }
        }).start();

        BookMark bookMark = bookDao.fetchLastReadRecord(book_id);
        if (bookMark != null) {
            // Clamps the bookmark to the chapter count, so a saved "250" with 200 chapters asks
            // around chapter 200.
            int chapterNum = (Integer.parseInt(bookMark.getBook_chapter_num()) >= total_chapters) ? total_chapters
                    : Integer.parseInt(bookMark.getBook_chapter_num());
            int chapter_id = bookDao.fetchBookChapterId(book_id, chapterNum);
            // Resets the book's all-chapters-downloaded flag to "0" before asking for fresh
            // chapters.
            bookDao.updateBookAllChapterDownload(book_id, "0");
            if (ActivityUtils.isNetWorkAvailable(mContext)) {
                getBookChapterSectionList(book_id, chapter_id + "");
            }
        } else {
            if (ActivityUtils.isNetWorkAvailable(mContext)) {
                // Empty chapter_id asks the server for the list from the start of the book.
                getBookChapterSectionList(book_id, "");
            }
        }
    }

    // 判断章节是否在缓存中
    private boolean existChapterInZipTemp(int chapter_number) {
        // Cache zips hold ten chapters each, named book_id plus "_" plus the group number; chapter
        // 23 gives ceil(2.3) = 3 and looks for entry "23.txt" in group 3, while chapters 1 to 10
        // share group 1.
        String zipnamedir = OtherUtils.getPublicPathTempDir(book_id);
        int chaptnum = (int) Math.ceil(chapter_number / 10.0);
        String zipname = zipnamedir + book_id + "_" + chaptnum + ".zip";
        String filename = chapter_number + ".txt";
        return OtherUtils.existSDZipFileEntry(zipname, filename);// 判断zip章节文件是否存在
    }

    // 下载图书zip文件
    private void downloadBookZip(String book_id, String chapter_id, String next,
            String downloadMode) {
        // The checksum is computed over book_id, chapter_id and next before they are appended, and
        // is sent alongside them; next is empty for the first load.
        String downloadPath = "http://pc.booksite.example:8088/mobile/data/Getzipcontent";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("book_id", book_id);
        params.put("chapter_id", chapter_id);
        params.put("next", next);
        String checksum = CheckSumUtils.getCheckSum(params);
        downloadPath = downloadPath + "?book_id=" + book_id + "&chapter_id=" + chapter_id + "&next="
                + next + "&checksum=" + checksum;
        downloadStart(book_id, downloadPath, downloadMode);
    }

    // 下载zip文件
    private void downloadStart(String bookid, String path, String downloadMode) {
        // Saves into the cache directory, which is where existChapterInZipTemp and readBookContent
        // look; without external storage only a toast is shown and nothing is queued.
        String fileDir = OtherUtils.getPublicPathTempDir(bookid); // 获取文件存储路径
        if (OtherUtils.existSD()) {
            DownloadFile downloadFile = new DownloadFile();
            downloadFile.bookid = book_id;
            downloadFile.path = path;
            downloadFile.saveDir = new File(fileDir);
            // Echoed back in handler message 2 to decide whether to step forward, step back or
            // open the book.
            downloadFile.downloadMode = downloadMode;
            if (downloadReadBookZipManager != null) {
                downloadReadBookZipManager.startDownload(downloadFile);
            }
        } else {
            toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                    R.id.toast_show_text, getString(R.string.common_msg_nosdcard));
        }
    }

    /**
     * 释放progress
     */
    private void dimissProgressDialog() {
        // Also nulls the field so a later call cannot dismiss a stale dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 第一次进入阅读是否提示设置成跟随系统和系统默认
    private void showBrightness() {
        // Three cases: a pending system-brightness tip forces follow-system (-1); otherwise, when
        // follow-system is not stored, the saved user value is used with 0 raised to 0.01; when
        // follow-system is stored the window is left at its default.
        String system_night = SharedprefUtil.get(mContext,
                "promt_bookread_system_linght_tips", null);
        if (system_night != null) {
            layoutParam.screenBrightness = -1;
            getWindow().setAttributes(layoutParam);// 将屏幕亮度设置为跟随系统
        } else {
            String sys_linit = SharedprefUtil.get(mContext,
                    "system_screen_lingit_set_flag", null);
            if (sys_linit == null) {
                float fBrightness = SharedprefUtil.get(mContext,
                        "screen_lingit_set_flag", 0.5f);
                float f = (fBrightness == 0) ? 0.01f : fBrightness;
                layoutParam.screenBrightness = f;
                getWindow().setAttributes(layoutParam);// 将屏幕亮度设置为用户选择
            }
        }
    }

    /**
     * Battery broadcasts are sticky, so registering delivers the current level at once.
     */
    private void registerBattery() {
        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * Feeds battery level and scale to the strip; the strip repaints only once after loading, and
     * clock ticks repaint it afterwards.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                if (powview != null) {
                    powview.setPower(level, scale);
                }
                if (powerFlag == false && !loadFlag) {
                    if (mTitlePop != null && mTitlePop.isShowing()) {
                        powview.postInvalidate();
                        mTitlePop.update();
                    }
                    powerFlag = true;
                }
            }
        }
    }

    /**
     * 加载页面
     */
    private void loadContent() {

        // Leaves loading mode and applies the font tier before the first page is laid out.
        loadFlag = false;
        setTextSize();
        String fromDirectory = getIntent().getStringExtra("fromDirectory");
        // Start position: back from another screen resumes the last-read record; opened from the
        // directory uses the intent's chapter from its top; otherwise the last-read record.
        if (fromBack) {
            selectLastRead();
            fromBack = false;
        } else {
            if (fromDirectory != null && fromDirectory.equals("yes")) {
                int anyway = SharedprefUtil.get(mContext,
                        "screen_anyway_mode", 0);
                // Reapplies the orientation rule of ifAnyway, because the directory screen may
                // have changed it.
                if (anyway == 0
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                hiddenState();
                String chap_num = getIntent().getStringExtra("chapter_number");
                if (chap_num != null) {
                    chapter_number = Integer.parseInt(chap_num);
                }
            } else {
                selectLastRead();
            }
        }
        // Opens and draws the chosen chapter on the main thread.
        readBookContent(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Database writes run on a background thread: mark the book as read now, and
                // create a last-read record if the book has none.
                updateTimeAndStatus(book_id);
                bookDao.updateBookInfoUpdateStatus(book_id);

                boolean exist = bookDao.isExisedLastReadRecord(book_id);
                if (!exist) {
                    BookMark bookMark = new BookMark();
                    bookMark.setBook_id(book_id);
                    // Chapter 0 is stored as 1 so the record always names a real chapter.
                    bookMark.setBook_chapter_num(String.valueOf(chapter_number == 0 ? 1
                            : chapter_number));
                    bookMark.setLast_book_chapter_num(String
                            .valueOf(chapter_number != 0 ? chapter_number : 1));
                    // Uses the end offset of the page just drawn by readBookContent.
                    bookMark.setMmbBufferEnd(String.valueOf(pagefactory.getM_mbBufEndTemp()));
                    bookMark.setChaptertitle(chaptertitle);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    bookMark.setAdd_time(df.format(new Date()));
                    bookDao.insertLastReadRecord(bookMark);
                }
            }
        }).start();
        // Posted rather than called so the refresh runs after this method and the caller finish.
        Message msg = new Message();
        msg.what = 4;
        refreshHandler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(mContext);
        // Saves the system screen-off timeout and raises it to at least five minutes while
        // reading; e.g. a 30000 ms timeout becomes 300000 ms, and onPause, onStop and onDestroy
        // put the saved value back.
        long defTimeOut = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        SharedprefUtil.save(mContext, "screen_timeout", defTimeOut);
        if (defTimeOut < 5 * 60000) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    5 * 60000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Builds the title strip on the first focus gain of each start, provided no menu is open
        // and the no-network page is not shown.
        int network = SharedprefUtil.get(mContext, "no_network_promt", 0);
        if (hasFocus && powerPopShowFlag && popTDCurrentState == 1 && currentState == 1
                && popExitCurrentState == 1 && network == 0) {
            buildTitlePowChapMenu();
            powerPopShowFlag = false;
        }

        String tip = SharedprefUtil
                .get(mContext, "promt_bookread_tips", null);
        // The first-use tips appear while the tips preference holds "0"; the last tip tap clears
        // it.
        if (hasFocus && tip != null && tip.equals("0")
                && (mTipPop == null || !mTipPop.isShowing())) {
            showTips();
        }
    }

    // 第一次进入阅读界面提示
    private void showTips() {
        // A new overlay is built on each call, so isShowing is false and the show branch runs; the
        // dismiss branch never runs for a fresh window.
        View popview = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.book_read_tips, null);
        final LinearLayout book_shelf_tip = (LinearLayout) popview.findViewById(R.id.book_shelf_tip);
        // Each tap swaps in the next tip image, stepping showTipsFlag from 1 to 2 to 0.
        book_shelf_tip.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.reader_page));
        View parent = getWindow().getDecorView(); // 获取最顶层的view
        mTipPop = new PopupWindow(popview, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        if (!mTipPop.isShowing()) {
            mTipPop.showAtLocation(parent, Gravity.CENTER, 0, 0);
            book_shelf_tip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showTipsFlag == 1) {
                        book_shelf_tip.setBackgroundResource(R.drawable.reader_option);
                        showTipsFlag = 2;
                    } else if (showTipsFlag == 2) {
                        book_shelf_tip.setBackgroundResource(R.drawable.reader_down);
                        showTipsFlag = 0;
                    } else {
                        SharedprefUtil.save(mContext, "promt_bookread_tips", null);
                        mTipPop.dismiss();
                    }
                }
            });
        } else if (mTipPop.isShowing()) {
            mTipPop.dismiss();
        }
    }

    // 在下一个整分钟时开始刷新时间
    private void refreshTime() {
        // Waits until the next full minute so the strip's clock changes on the minute; e.g. second
        // 42 gives 18, firing after 18000 ms, while second 00 gives a full 60.
        long nuixDate = System.currentTimeMillis();
        SimpleDateFormat date = new SimpleDateFormat("ss");
        int time = 60 - Integer.parseInt(date.format(nuixDate));
        timer = new Timer();
        timer.schedule(new MyTask(time), time * 1000);
    }

    /**
     * Timer job that posts message 3 with its delay so refreshHandler can tell the first aligned
     * tick (delay above 0) from the repeating ones (delay 0).
     */
    class MyTask extends TimerTask {
        int time = 0;
        final int t = time;

        public MyTask(int t) {
            this.time = t;
        }

        @Override
        public void run() {
            // Runs on the timer thread, so it only posts to the main-thread handler and does no UI
            // work itself.
            Message msg = refreshHandler.obtainMessage(3);
            msg.obj = time;
            msg.sendToTarget();
        }
    }

    // 销毁时释放位图并恢复系统息屏时间
    @Override
    protected void onDestroy() {
        // Recycles the page and background bitmaps to free their memory, cancels the clock timer,
        // puts back the saved screen timeout and pauses zip downloads.
        if (mCurPageBitmap != null && !mCurPageBitmap.isRecycled()) {
            mCurPageBitmap.recycle();
            mCurPageBitmap = null;
        }
        if (mNextPageBitmap != null && !mNextPageBitmap.isRecycled()) {
            mNextPageBitmap.recycle();
            mNextPageBitmap = null;
        }

        if (mCurPageCanvas != null && mNextPageCanvas != null) {
            mCurPageCanvas = null;
            mNextPageCanvas = null;
        }

        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        if (newbm != null && !newbm.isRecycled()) {
            newbm.recycle();
            newbm = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();

        // Value saved in onResume; only a positive value is written back.
        float screentimeout = SharedprefUtil.get(mContext, "screen_timeout", 15000.00f);
        if (screentimeout > 0) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    (int) screentimeout);
        }
        // Stops chapter-zip downloads that belong to this reading screen.
        if (downloadReadBookZipManager != null) {
            downloadReadBookZipManager.pouseDownloadTask();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Puts back the system screen timeout as soon as the reader leaves the foreground.
        float screentimeout = SharedprefUtil.get(mContext, "screen_timeout", 15000.00f);
        if (screentimeout > 0) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    (int) screentimeout);
        }
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Closes the title strip so onWindowFocusChanged can rebuild it, since powerPopShowFlag is
        // reset just after.
        if (popTDCurrentState == 0 && mTitlePop.isShowing() && mPowerChapPop.isShowing()) {
            mTitlePop.dismiss();
            mPowerChapPop.dismiss();
            popTDCurrentState = 1;
        }
        powerPopShowFlag = true;
        loading = null;
        // Re-registers the battery receiver that onStop unregistered.
        registerBattery();
    }

    @Override
    protected void onStop() {
        System.gc();
        // Puts back the timeout, unregisters the battery receiver registered in buildView or
        // onRestart, and pauses zip downloads.
        float screentimeout = SharedprefUtil.get(mContext, "screen_timeout", 15000.00f);
        if (screentimeout > 0) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    (int) screentimeout);
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (downloadReadBookZipManager != null) {
            downloadReadBookZipManager.pouseDownloadTask();
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 打开阅读时，显示电量、章节和书籍名称PopupWindow
    private void buildTitlePowChapMenu() {
        // Builds the top title strip and the bottom battery strip as new popups each time, closing
        // any previous pair first.
        View popviewtp = ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_title_top,
                null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        powview.setLayoutParams(layoutParams);
        read_title_text = (TextView) popviewtp.findViewById(R.id.read_title_text);
        if (mTitlePop != null && mTitlePop.isShowing() && mPowerChapPop.isShowing()) {
            mTitlePop.dismiss();
            mPowerChapPop.dismiss();
        }

        // The bottom strip is 70 px tall, or 90 px when ifwidth is above 800.
        int bootoum = 70;
        if (ifwidth > 800) {
            bootoum = 90;
        }
        mTitlePop = new PopupWindow(popviewtp, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPowerChapPop = new PopupWindow(powview, ViewGroup.LayoutParams.FILL_PARENT, bootoum);

        if (!mTitlePop.isShowing() && !mPowerChapPop.isShowing()) {
            popTDCurrentState = 0;
            mTitlePop.showAtLocation(mPageWidget, Gravity.TOP, 0, 0);
            setTitleColorByBg();

            // Shows position as "current/total", e.g. "12/200", plus the read percent from the
            // factory.
            powview.setCurrChapter(chapter_number + "/" + total_chapters);
            powview.setStrPercent(pagefactory.getStrPercent());
            mPowerChapPop.showAtLocation(mPageWidget, Gravity.BOTTOM, 0, 0);

            // Strips the book title and the chapter word resource from the chapter title before
            // showing it.
            if (chaptertitle != null && !"".equals(chaptertitle)) {
                String title = chaptertitle.replace(booktitle, "").replace(
                        this.getResources().getString(R.string.textchapter), "");
                read_title_text.setText(title);
            }
        }
    }

    /**
     * Styles 1 to 4 pick matching title colour and battery icon; any other stored style falls back
     * to the style 1 look.
     */
    private void setTitleColorByBg() {
        if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 1) {
            read_title_text.setTextColor(getResources().getColor(
                    R.color.gray_white_bg_title_power_color));
            powview.setPcolor(getResources().getColor(R.color.gray_white_bg_title_power_color));
            powview.setpBitmap(R.drawable.read_dian_gray);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 2) {
            read_title_text.setTextColor(getResources().getColor(
                    R.color.yellow_orange_bg_title_power_color));
            powview.setPcolor(getResources()
                    .getColor(R.color.yellow_orange_bg_title_power_color));
            powview.setpBitmap(R.drawable.read_dian_orange);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 3) {
            read_title_text.setTextColor(getResources().getColor(R.color.green_bg_title_power_color));
            powview.setPcolor(getResources()
                    .getColor(R.color.green_bg_title_power_color));
            powview.setpBitmap(R.drawable.read_dian_green);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 4) {
            read_title_text.setTextColor(getResources().getColor(R.color.black_bg_title_power_color));
            powview.setPcolor(getResources().getColor(R.color.black_bg_title_power_color));
            powview.setpBitmap(R.drawable.read_dian_night);
        } else {
            read_title_text.setTextColor(getResources().getColor(
                    R.color.gray_white_bg_title_power_color));
            powview.setPcolor(getResources().getColor(R.color.gray_white_bg_title_power_color));
            powview.setpBitmap(R.drawable.read_dian_gray);
        }
    }

    /**
     * 构造底部menu界面
     */
    private void buildButtomMenu() {
        // Opens the bottom and top menus over the page; as the popups are new, the show branch
        // runs and the dismiss branch is not reached for them.
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popviewbottom = layoutInflater.inflate(R.layout.menu_bottom, null);
        View popviewtop = layoutInflater.inflate(R.layout.menu_top, null);

        LinearLayout night_read_linear = (LinearLayout) popviewbottom
                .findViewById(R.id.night_read_linear);
        LinearLayout anyway_read_linear = (LinearLayout) popviewbottom
                .findViewById(R.id.anyway_read_linear);
        options_read_linear = (LinearLayout) popviewbottom
                .findViewById(R.id.options_read_linear);

        download_read_linear = (LinearLayout) popviewbottom
                .findViewById(R.id.download_read_linear);

        LinearLayout bookdir_read_linear = (LinearLayout) popviewbottom
                .findViewById(R.id.bookdir_read_linear);
        night_read_img = (ImageView) popviewbottom.findViewById(R.id.night_read_img);
        night_read = (TextView) popviewbottom.findViewById(R.id.night_read);

        // Any value other than 1 means night mode, so the button offers switching to day.
        if (SharedprefUtil.get(mContext, "white_night_set_flag", 1) != 1) {
            night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_sun);
            night_read.setText(getString(R.string.read_night_white));
            modelFlag = true;
        } else {
            night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
            night_read.setText(getString(R.string.read_night_black));
            modelFlag = false;
        }
        anyway_text = (TextView) popviewbottom.findViewById(R.id.anyway_text);
        // 根据横竖屏设置显示切换文字
        if (SharedprefUtil.get(mContext, "screen_anyway_mode", 0) == 0
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            anyway_text.setText(getString(R.string.anyway_text));
        } else {
            anyway_text.setText(getString(R.string.shuscreen_text));
        }

        LinearLayout back_image_read_linear = (LinearLayout) popviewtop
                .findViewById(R.id.back_image_read_linear);
        TextView back_text = (TextView) popviewtop.findViewById(R.id.back_read_text);
        LinearLayout pre_chapter_linear = (LinearLayout) popviewtop
                .findViewById(R.id.pre_chapter_linear);
        LinearLayout next_chapter_linear = (LinearLayout) popviewtop
                .findViewById(R.id.next_chapter_linear);

        mButtomPop = new PopupWindow(popviewbottom, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mTopPop = new PopupWindow(popviewtop, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!mButtomPop.isShowing() && !mTopPop.isShowing()) {
            mButtomPop.showAtLocation(mPageWidget, Gravity.BOTTOM, 0, 0);
            currentState = 0;
            // Offset by the status bar height, because the status bar is shown while menus are
            // open.
            mTopPop.showAtLocation(mPageWidget, Gravity.TOP, 20, stateHeight);
            currentState = 0;
            back_text.setText(booktitle);

            anyway_read_linear.setOnClickListener(this);
            options_read_linear.setOnClickListener(this);
            download_read_linear.setOnClickListener(this);
            bookdir_read_linear.setOnClickListener(this);
            back_image_read_linear.setOnClickListener(this);
            pre_chapter_linear.setOnClickListener(this);
            next_chapter_linear.setOnClickListener(this);

            /**
             * 切换夜间与白天状态
             */
            night_read_linear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // 点击消失后，取消菜单
                    if (currentState == 0 && mButtomPop.isShowing() && mTopPop.isShowing()) {
                        if (childpopOCurrentState == 0 && mOptionPop.isShowing()) {
                            mOptionPop.dismiss();
                            childpopOCurrentState = 1;
                        }
                        if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                            mDownloadPop.dismiss();
                            childpopDCurrentState = 1;
                        }
                        mButtomPop.dismiss();
                        mTopPop.dismiss();
                        currentState = 1;
                        showState();

                    }

                    // modelFlag true means night mode is on, so this branch switches to day
                    // colours and background style 1; the else branch switches to night colours
                    // and style 4.
                    if (modelFlag) {
                        pagefactory.setM_textColor(getResources().getColor(R.color.gray_black1));
                        pagefactory.setP_textColor(getResources().getColor(R.color.gray_black1));
                        mPageWidget.setM_textColor(getResources().getColor(R.color.gray_black1));
                        mPageWidget.setP_textColor(getResources().getColor(R.color.gray_black1));
                        loadReadBackgroundImage(R.drawable.daytime);
                        SharedprefUtil.save(mContext, "white_night_set_flag", 1);
                        night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
                        night_read.setText(getString(R.string.read_night_black));
                        modelFlag = false;
                        SharedprefUtil.save(mContext, "bg_style_set_flag", 1);
                    } else {
                        pagefactory.setM_textColor(getResources().getColor(R.color.gray1));
                        pagefactory.setP_textColor(getResources().getColor(R.color.gray1));
                        mPageWidget.setM_textColor(getResources().getColor(R.color.gray1));
                        mPageWidget.setP_textColor(getResources().getColor(R.color.gray1));
                        loadReadBackgroundImage(R.drawable.nighttime);
                        SharedprefUtil.save(mContext, "white_night_set_flag", 0);
                        night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_sun);
                        night_read.setText(getString(R.string.read_night_white));
                        modelFlag = true;
                        SharedprefUtil.save(mContext, "bg_style_set_flag", 4);
                    }
                    mButtomPop.update();
                    // Reloads the saved position and redraws the same page in the new colours.
                    selectLastRead();
                    readBookContent(true);
                    refresh();
                }
            });
        } else if (mButtomPop.isShowing() && mTopPop.isShowing()) {
            mButtomPop.dismiss();
            mTopPop.dismiss();
            refresh();
        }
    }

    /**
     * 构造设置界面menu
     */
    private void buildOptionsMenu() {
        // Opens the font, brightness and background options above the bottom menu and sets the
        // brightness seek bar from the saved value.
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popview = layoutInflater.inflate(R.layout.menu_options, null);
        LinearLayout linear_menu_options = (LinearLayout) popview
                .findViewById(R.id.linear_menu_options);
        linear_menu_options.getBackground().setAlpha(255);
        linear_menu_options.invalidate();

        LinearLayout wordsize_mus = (LinearLayout) popview.findViewById(R.id.wordsize_mus_linear);
        LinearLayout wordsize_add = (LinearLayout) popview.findViewById(R.id.wordsize_add_linear);
        seekBar = (SeekBar) popview.findViewById(R.id.seekWeight);
        LinearLayout system_nightness = (LinearLayout) popview
                .findViewById(R.id.system_nightness);
        system_brightness_img = (ImageView) popview.findViewById(R.id.system_brightness_img);
        TextView bg_white = (TextView) popview.findViewById(R.id.bg_white);
        TextView bg_orange = (TextView) popview.findViewById(R.id.bg_orange);
        TextView bg_green = (TextView) popview.findViewById(R.id.bg_green);
        TextView bg_black = (TextView) popview.findViewById(R.id.bg_black);
        select_white_bg_yellow_linear = (LinearLayout) popview
                .findViewById(R.id.select_white_bg_yellow_linear);
        select_orange_bg_yellow_linear = (LinearLayout) popview
                .findViewById(R.id.select_orange_bg_yellow_linear);
        select_green_bg_yellow_linear = (LinearLayout) popview
                .findViewById(R.id.select_green_bg_yellow_linear);
        select_black_bg_yellow_linear = (LinearLayout) popview
                .findViewById(R.id.select_black_bg_yellow_linear);

        mOptionPop = new PopupWindow(popview, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!mOptionPop.isShowing()) {

            // In portrait the popup is raised by the height of the read_bg image so it sits above
            // the bottom menu; in landscape it sits at the bottom edge.
            int bottomHeight = 0;
            // 只有屏幕为竖屏时才截取背景的高度
            if (SharedprefUtil.get(mContext, "screen_anyway_mode", 0) == 0 && getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Drawable drawable = getResources().getDrawable(R.drawable.read_bg);
                BitmapDrawable bd = (BitmapDrawable) drawable;
                Bitmap pwBitmap = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd.getBitmap()
                        .getWidth(), bd.getBitmap().getHeight());
                bottomHeight = pwBitmap.getHeight();
            }
            mOptionPop.showAtLocation(mPageWidget, Gravity.BOTTOM, 0, bottomHeight);
            childpopOCurrentState = 0;
            wordsize_mus.setOnClickListener(this);
            wordsize_add.setOnClickListener(this);
            system_nightness.setOnClickListener(this);

            bg_white.setOnClickListener(this);
            bg_orange.setOnClickListener(this);
            bg_green.setOnClickListener(this);
            bg_black.setOnClickListener(this);

            seekBar.setOnSeekBarChangeListener(seekBarBrighListener);
            String system_night = SharedprefUtil.get(mContext,
                    "promt_bookread_system_linght_tips", null);
            String sys_linit = SharedprefUtil.get(mContext,
                    "system_screen_lingit_set_flag", null);
            // A pending system-brightness tip switches to follow-system, marks that mode as stored
            // and clears the tip.
            if (system_night != null) {
                layoutParam.screenBrightness = -1;
                getWindow().setAttributes(layoutParam);// 将屏幕亮度设置为跟随系统
                float fBrightness = SharedprefUtil.get(mContext, "screen_lingit_set_flag",
                        0.5f);
                // Seek bar progress is the integer part of brightness times 255; e.g. 0.5 gives
                // 127.5 and so 127, and a result of "0" becomes 2.
                float fBrightnessTemp1 = fBrightness * Max_Brightness;
                String x = String.valueOf(fBrightnessTemp1).substring(0,
                        String.valueOf(fBrightnessTemp1).indexOf("."));
                String progress;
                if (x.equals("0")) {
                    progress = "2";
                } else {
                    progress = x;
                }
                // A stored brightness of 0 leaves the seek bar untouched.
                if (fBrightness > 0) {
                    seekBar.setMax(Max_Brightness);
                    seekBar.setProgress(Integer.parseInt(progress));
                }
                system_brightness_img.setImageResource(R.drawable.read_bright_yes);
                SharedprefUtil.save(mContext, "system_screen_lingit_set_flag", "yes");
                SharedprefUtil.save(mContext, "promt_bookread_system_linght_tips", null);
            } else if (sys_linit == null) {
                float fBrightness = SharedprefUtil.get(mContext, "screen_lingit_set_flag",
                        0.5f);
                float fBrightnessTemp1 = fBrightness * Max_Brightness;
                String x = String.valueOf(fBrightnessTemp1).substring(0,
                        String.valueOf(fBrightnessTemp1).indexOf("."));
                String progress;
                if (x.equals("0")) {
                    progress = "2";
                } else {
                    progress = x;
                }
                if (fBrightness > 0) {
                    seekBar.setMax(Max_Brightness);
                    seekBar.setProgress(Integer.parseInt(progress));
                }
                system_brightness_img.setImageResource(R.drawable.read_bright_no);
            } else {
                layoutParam.screenBrightness = -1;
                getWindow().setAttributes(layoutParam);// 将屏幕亮度设置为跟随系统
                float fBrightness = SharedprefUtil.get(mContext, "screen_lingit_set_flag",
                        0.5f);
                float fBrightnessTemp1 = fBrightness * Max_Brightness;
                String x = String.valueOf(fBrightnessTemp1).substring(0,
                        String.valueOf(fBrightnessTemp1).indexOf("."));
                String progress = (x.equals("0")) ? "2" : x;
                if (fBrightness > 0) {
                    seekBar.setMax(Max_Brightness);
                    seekBar.setProgress(Integer.parseInt(progress));
                }
                system_brightness_img.setImageResource(R.drawable.read_bright_yes);
            }
            // Highlights the circle of the saved background style.
            setSelectBgCicle();
        } else if (mOptionPop.isShowing()) {
            mOptionPop.dismiss();
            refresh();
        }
    }

    /**
     * 构造下载界面PopupWindow
     */
    private void buildDownloadMenu() {
        // Opens the whole-book download confirmation above the bottom menu, positioned the same
        // way as the options popup.
        View popview = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.menu_download, null);

        LinearLayout linear_menu_download = (LinearLayout) popview
                .findViewById(R.id.linear_menu_download);
        linear_menu_download.getBackground().setAlpha(255);
        linear_menu_download.invalidate();

        LinearLayout cancel_download = (LinearLayout) popview
                .findViewById(R.id.cancel_download_linear);
        LinearLayout start_download = (LinearLayout) popview.findViewById(R.id.start_download_linear);
        LinearLayout have_wifi_promt_linear = (LinearLayout) popview
                .findViewById(R.id.have_wifi_promt_linear);
        LinearLayout no_wifi_promt_linear = (LinearLayout) popview
                .findViewById(R.id.no_wifi_promt_linear);
        mDownloadPop = new PopupWindow(popview, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!mDownloadPop.isShowing()) {
            int anywaypl = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
            int bottomHeight = 0;
            if (anywaypl == 0
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Drawable drawable = this.getResources().getDrawable(R.drawable.read_bg);
                BitmapDrawable bd = (BitmapDrawable) drawable;
                Bitmap pwBitmap = Bitmap.createBitmap(bd.getBitmap(), 0, 0, bd.getBitmap()
                        .getWidth(), bd.getBitmap().getHeight());
                bottomHeight = pwBitmap.getHeight();

            }
            mDownloadPop.showAtLocation(mPageWidget, Gravity.BOTTOM, 0, bottomHeight);
            childpopDCurrentState = 0;
            cancel_download.setOnClickListener(this);
            start_download.setOnClickListener(this);
            // On Wi-Fi the have_wifi_promt_linear block is hidden and no_wifi_promt_linear shown;
            // off Wi-Fi the layout's own visibility is kept.
            if (ActivityUtils.isWifiActive(mContext))// 如果当前网络是wifi展示
            {
                have_wifi_promt_linear.setVisibility(View.GONE);
                no_wifi_promt_linear.setVisibility(View.VISIBLE);
            }
        } else if (mDownloadPop.isShowing()) {
            mDownloadPop.dismiss();
            refresh();
        }
    }

    /**
     * 改变选中背景圈
     */
    private void setSelectBgCicle() {
        // Puts the selection ring on exactly one of the four background circles, using the style 1
        // circle for unknown values.
        if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 1) {
            select_white_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
            select_orange_bg_yellow_linear.setBackgroundResource(0);
            select_green_bg_yellow_linear.setBackgroundResource(0);
            select_black_bg_yellow_linear.setBackgroundResource(0);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 2) {
            select_orange_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
            select_white_bg_yellow_linear.setBackgroundResource(0);
            select_green_bg_yellow_linear.setBackgroundResource(0);
            select_black_bg_yellow_linear.setBackgroundResource(0);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 3) {
            select_green_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
            select_white_bg_yellow_linear.setBackgroundResource(0);
            select_orange_bg_yellow_linear.setBackgroundResource(0);
            select_black_bg_yellow_linear.setBackgroundResource(0);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 4) {
            select_black_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
            select_orange_bg_yellow_linear.setBackgroundResource(0);
            select_green_bg_yellow_linear.setBackgroundResource(0);
            select_white_bg_yellow_linear.setBackgroundResource(0);
        } else {
            select_white_bg_yellow_linear.setBackgroundResource(R.drawable.read_theme_select);
            select_orange_bg_yellow_linear.setBackgroundResource(0);
            select_green_bg_yellow_linear.setBackgroundResource(0);
            select_black_bg_yellow_linear.setBackgroundResource(0);
        }
    }

    /**
     * 刷新当前页面
     */
    private void refresh() {
        // Redraws without turning: the synthetic touch sits at (screenWidth, screenHeight), which
        // calculate uses to skip drawing the current canvas and to skip nextPage, while wordFlag
        // stops the factory from advancing.
        wordFlag = true;
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screenWidth, screenHeight, 0);
        calculate(e, 0);
        mPageWidget.postInvalidate();
    }

    /**
     * 上一章节
     */
    private void goPreChapter() {
        // Chapter 1 has no previous chapter, so only a toast is shown.
        if (chapter_number == 1) {
            toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                    R.id.toast_show_text, getString(R.string.allready_firstchapter));
            return;
        } else {
            int chapNum = chapter_number - 1;
            String filenamedir = OtherUtils.getPublicPathDir(book_id);
            boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                    chapNum + ".txt");
            // Neither zip holds the previous chapter, so it is downloaded; the call takes the
            // current chapter and looks one back itself.
            if (!existChapterInZipTemp(chapNum) && !isExitZip) {
                downloadPreBookInStart(chapter_number);
            } else {
                // Clears the no-network page flag so the previous chapter is drawn normally.
                SharedprefUtil.save(mContext, "no_network_promt", 0);
                showFlag = false;
                // Decremented before loading; the toast then shows the title readBookContent just
                // set.
                chapter_number -= 1;
                gotoPreChapter();
                toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                        ReadBookActivity.this, R.id.toast_show_text, chaptertitle);
            }
        }
    }

    /**
     * 下一章节
     */
    private void goNextChapter() {
        // The last chapter comes from the stored book row when present, else from the intent's
        // total.
        chapternums = bookDao.fetchBookChapterNumberMax(book_id);
        int lastchapternumber;
        if (bookEntry != null) {
            lastchapternumber = Integer.parseInt(bookEntry.getLast_chapter_number());
        } else {
            lastchapternumber = total_chapters;
        }
        // Reading the last chapter: only a toast is shown.
        if (chapter_number == lastchapternumber) {
            toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                    R.id.toast_show_text, getString(R.string.allready_lastchapter));
            return;
        } else {
            int chapNum = chapter_number + 1;
            String filenamedir = OtherUtils.getPublicPathDir(book_id);
            boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                    chapNum + ".txt");
            // Neither zip holds the next chapter, so it is downloaded and handler message 1 or 2
            // finishes the step.
            if (!existChapterInZipTemp(chapNum) && !isExitZip) {
                downloadInteruptBookInEnd(chapter_number);
            } else {
                showFlag = false;
                chapter_number += 1;
                gotoNextChapter();
                toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                        ReadBookActivity.this, R.id.toast_show_text, chaptertitle);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Handles taps on menu items, options controls and download buttons, all registered with
        // this activity as listener.
        switch (v.getId()) {
            case R.id.anyway_read_linear:// 横竖屏切换
                // Removing the extra makes a later loadContent resume from the last-read record
                // instead of the intent's chapter.
                getIntent().removeExtra("fromDirectory");
                int anyway = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
                // Flips the stored orientation between 0 (portrait) and 1 (landscape) and requests
                // it right away.
                if (anyway == 0
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    SharedprefUtil.save(mContext, "screen_anyway_mode", 1);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    SharedprefUtil.save(mContext, "screen_anyway_mode", 0);
                }
                break;
            case R.id.bookdir_read_linear:// 目录与书签
                // Closes the menus before opening the directory and bookmark screen with this
                // book's details.
                showFlag = true;
                dimissPopupWindow(showFlag);
                Intent intent = new Intent(mContext, DirectoryBookMarkActivity.class);
                intent.putExtra("book_id", book_id);
                intent.putExtra("booktitle", booktitle);
                intent.putExtra("totalChapterNumber", String.valueOf(total_chapters));
                intent.putExtra("chapter_number", String.valueOf(chapter_number));
                intent.putExtra("from", "readbook");
                ActivityUtils.jump(mContext, intent);
                ActivityStack.getActivityStack().pushActivity(this);
                break;
            case R.id.options_read_linear:// 设置字体、亮度和背景等
                int anywaypl = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
                // In portrait the options popup toggles under the menus, and the download popup is
                // closed so only one submenu shows; in landscape the main menus are closed first.
                if (anywaypl == 0
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (childpopOCurrentState == 0 && mOptionPop.isShowing()) {
                        childpopOCurrentState = 1;
                        mOptionPop.dismiss();
                        // Restores the options button colour, which is highlighted while its popup
                        // is open.
                        options_read_linear.setBackgroundColor(getResources().getColor(
                                R.color.menu_top_bg_color));
                    } else {
                        if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                            childpopDCurrentState = 1;
                            mDownloadPop.dismiss();
                        }
                        download_read_linear.setBackgroundColor(getResources().getColor(
                                R.color.menu_top_bg_color));
                        options_read_linear.setBackgroundColor(getResources().getColor(
                                R.color.menu_top_click_bg_color));
                        buildOptionsMenu();
                    }
                } else {
                    if (currentState == 0 && mButtomPop.isShowing() && mTopPop.isShowing()) {
                        mButtomPop.dismiss();
                        mTopPop.dismiss();
                        currentState = 1;
                        showState();
                    }
                    buildOptionsMenu();
                }
                break;
            case R.id.download_read_linear:// 进入下载详情界面
                int anywaydl = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
                // Same toggling as options, mirrored for the download popup.
                if (anywaydl == 0
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                        childpopDCurrentState = 1;
                        mDownloadPop.dismiss();
                        download_read_linear.setBackgroundColor(getResources().getColor(
                                R.color.menu_top_bg_color));
                    } else {
                        if (childpopOCurrentState == 0 && mOptionPop.isShowing()) {
                            childpopOCurrentState = 1;
                            mOptionPop.dismiss();
                        }
                        options_read_linear.setBackgroundColor(getResources().getColor(
                                R.color.menu_top_bg_color));
                        download_read_linear.setBackgroundColor(getResources().getColor(
                                R.color.menu_top_click_bg_color));
                        buildDownloadMenu();
                    }
                } else {
                    if (currentState == 0 && mButtomPop.isShowing() && mTopPop.isShowing()) {
                        mButtomPop.dismiss();
                        mTopPop.dismiss();
                        currentState = 1;
                        showState();
                    }
                    buildDownloadMenu();
                }
                break;
            case R.id.back_image_read_linear:
                // Closes menus, then either offers to keep the book (joined flag "1") or clears
                // the no-network flag and finishes.
                showFlag = true;
                dimissPopupWindow(showFlag);
                BookListEntry entry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
                if (entry != null && entry.getIs_join().equals("1")) {
                    showExitGameAlert(mContext, getString(R.string.love_this_book_join_bookshelf));
                } else {
                    if (popTDCurrentState == 0 && mTitlePop.isShowing()
                            && mPowerChapPop.isShowing()) {
                        mTitlePop.dismiss();
                        mPowerChapPop.dismiss();
                        popTDCurrentState = 1;
                    }
                    SharedprefUtil.save(mContext, "no_network_promt", 0);
                    finish();
                }
                break;
            case R.id.pre_chapter_linear:// 向前跳转
                // Marks the step as menu-driven so the chapter title toast follows a download.
                npFlag = true;
                goPreChapter();
                break;
            case R.id.next_chapter_linear:// 向后跳转
                npFlag = true;
                goNextChapter();
                break;
            case R.id.wordsize_mus_linear:// 字体减小
                musWordSize();
                break;
            case R.id.wordsize_add_linear:// 字体增大
                addWordSize();
                break;
            case R.id.system_nightness:// 是否采取系统默认的背景亮度
                String sys_linit = SharedprefUtil.get(mContext,
                        "system_screen_lingit_set_flag", null);
                // Toggles between follow-system and the saved user brightness, with 0 raised to
                // 0.01, and stores the choice.
                if (sys_linit != null && "yes".equals(sys_linit)) {
                    float fBrightness = SharedprefUtil.get(mContext,
                            "screen_lingit_set_flag", 0.5f);
                    float f = (fBrightness == 0) ? 0.01f : fBrightness;
                    layoutParam.screenBrightness = f;
                    getWindow().setAttributes(layoutParam);// 将屏幕亮度设置为用户选择
                    system_brightness_img.setImageResource(R.drawable.read_bright_no);
                    SharedprefUtil.save(mContext, "system_screen_lingit_set_flag", null);
                } else {
                    layoutParam.screenBrightness = -1;
                    getWindow().setAttributes(layoutParam);// 将屏幕亮度设置为跟随系统
                    system_brightness_img.setImageResource(R.drawable.read_bright_yes);
                    SharedprefUtil.save(mContext, "system_screen_lingit_set_flag", "yes");
                }
                break;
            // Each background choice sets day or night mode, stores the style, reloads the saved
            // position and redraws; refresh runs twice so both page canvases show the new look.
            case R.id.bg_white:// 白色背景
                SharedprefUtil.save(mContext, "white_night_set_flag", 1);
                night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
                night_read.setText(getString(R.string.read_night_black));
                modelFlag = false;
                mButtomPop.update();
                loadReadBgStyle(R.drawable.daytime, R.color.gray_black1);
                SharedprefUtil.save(mContext, "bg_style_set_flag", 1);
                setSelectBgCicle();
                mOptionPop.update();
                // 重写刷新流程
                selectLastRead();
                readBookContent(true);
                showFlag = false;
                refresh();
                refresh();
                break;
            case R.id.bg_orange:// 橙色背景
                SharedprefUtil.save(mContext, "white_night_set_flag", 1);
                night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
                night_read.setText(getString(R.string.read_night_black));
                modelFlag = false;
                mButtomPop.update();
                loadReadBgStyle(R.drawable.bg_orange, R.color.yellow_orange_word_color);
                SharedprefUtil.save(mContext, "bg_style_set_flag", 2);
                setSelectBgCicle();
                mOptionPop.update();
                // 重写刷新流程
                selectLastRead();
                readBookContent(true);
                showFlag = false;
                refresh();
                refresh();
                break;
            case R.id.bg_green:// 绿色背景
                SharedprefUtil.save(mContext, "white_night_set_flag", 1);
                night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_night);
                night_read.setText(getString(R.string.read_night_black));
                modelFlag = false;
                mButtomPop.update();
                loadReadBgStyle(R.drawable.bg_green, R.color.green_word_color);
                SharedprefUtil.save(mContext, "bg_style_set_flag", 3);
                setSelectBgCicle();
                mOptionPop.update();
                // 重写刷新流程
                selectLastRead();
                readBookContent(true);
                showFlag = false;
                refresh();
                refresh();
                break;
            case R.id.bg_black:// 黑色背景
                SharedprefUtil.save(mContext, "white_night_set_flag", 0);
                night_read_img.setBackgroundResource(R.drawable.read_icon_bottom_sun);
                night_read.setText(getString(R.string.read_night_white));
                modelFlag = true;
                mButtomPop.update();
                loadReadBgStyle(R.drawable.nighttime, R.color.gray1);
                SharedprefUtil.save(mContext, "bg_style_set_flag", 4);
                setSelectBgCicle();
                // 重写刷新流程
                mOptionPop.update();
                selectLastRead();
                readBookContent(true);
                showFlag = false;
                refresh();
                refresh();
                break;
            // Closes the download popup and restores the button colour.
            case R.id.cancel_download_linear:
                if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                    childpopDCurrentState = 1;
                    mDownloadPop.dismiss();
                    download_read_linear.setBackgroundColor(getResources().getColor(
                            R.color.menu_top_bg_color));
                }
                break;
            case R.id.start_download_linear:
                if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                    childpopDCurrentState = 1;
                    mDownloadPop.dismiss();
                    download_read_linear.setBackgroundColor(getResources().getColor(
                            R.color.menu_top_bg_color));
                }
                // Without a network only a toast is shown; on Wi-Fi the download starts at once;
                // on mobile data a prompt asks and the file size is fetched to show in it.
                if (!ActivityUtils.isNetWorkAvailable(mContext)) {
                    toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.network_is_unconnect));
                } else {
                    int allow_wifi_flag = SharedprefUtil.get(mContext,
                            "allow_wifi_download_set_flag", 1);
                    // Both branches behave the same apart from which prompt text is shown.
                    if (allow_wifi_flag == 0) {
                        if (ActivityUtils.isWifiActive(mContext)) {
                            downloadChapter();
                        } else {
                            showPromptGameAlert(
                                    ReadBookActivity.this,
                                    getString(R.string.system_network_prompt),
                                    getString(R.string.system_content_nowifi_download),
                                    getString(R.string.pouse_download),
                                    getString(R.string.network_more));
                            getBookFileSize(getDownloadFileUrl());
                        }
                    } else {
                        if (ActivityUtils.isWifiActive(mContext)) {
                            downloadChapter();
                        } else {
                            showPromptGameAlert(
                                    ReadBookActivity.this,
                                    getString(R.string.system_network_prompt),
                                    getString(R.string.system_content_nowifi_download1),
                                    getString(R.string.pouse_download),
                                    getString(R.string.network_more));
                            getBookFileSize(getDownloadFileUrl());
                        }
                    }
                }
                break;
        }
    }

    // 获取下载文件大小并显示
    private void getBookFileSize(String downloadurl) {
        // A task used only to learn the file size; its callbacks are empty and the size is read
        // from task.fileSize when handler message 7 arrives.
        task = new BaseDownloadTask(ReadBookActivity.this, downloadurl) {

            @Override
            protected String getWaitMessage() {
                return null;
            }

            @Override
            public void onPreStart() {

            }

            @Override
            public void onStateFinish(String result) {

            }

            @Override
            public void onStateError(String result) {

            }

        };
        // The first runnable is run when the task finishes and posts message 7; the second is the
        // error path and does nothing.
        task.execute(new Runnable[]{new Runnable() {

            @Override
            public void run() {
                Message msg = ReadBookActivity.handler.obtainMessage();
                msg.what = 7;
                msg.sendToTarget();
            }
        }, new Runnable() {

            @Override
            public void run() {
            }

        }});
    }

    /**
     * 下载内容的最新章节及后续章节
     */
    private void downloadChapter() {
        // State 0 starts the download on a background thread after marking the book joined;
        // otherwise a download runs only if the book is flagged updated or fewer chapters are
        // downloaded than its last chapter number.
        int state = bookDao.fetchBookChaptersAllDownloadStatus(book_id);
        if (state == 0) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (bookEntry != null && bookEntry.getIs_join().equals("1")) {
                        bookDao.updateBookInfoIsJoin(book_id);
                        bookDao.updateBookStatusExceptOne(book_id);
                    }
                    downloadFile();
                }
            }).start();
        } else {
            if (bookEntry != null && bookEntry.getUpdate_status() != null
                    && bookEntry.getUpdate_status().equals("1")) {// 标记是否更新
                downloadFile();
            } else {
                // Counts downloaded chapters against the last chapter number, so 150 of 200 still
                // downloads while 200 of 200 shows the nothing-to-download toast.
                int count = bookDao.fetchBookChapterDownloadCount(book_id);
                if (count < (bookEntry != null ? Integer.parseInt(bookEntry.getLast_chapter_number())
                        : total_chapters)) {
                    downloadFile();
                } else {
                    toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.have_no_chapter_todownload));
                }
            }
        }
    }

    /**
     * Chooses between a full download and one after the newest downloaded chapter, then queues it
     * with the whole-book download manager.
     */
    private void downloadFile() {
        toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                R.id.toast_show_text, getString(R.string.allready_download_in_back));
        int chaptersize = bookDao.fetchBookChapterDownloadCount(book_id);
        String path;
        // Above 60 percent downloaded only later chapters are fetched; e.g. 130 of 200 is 65
        // percent, so last_chapter_id is sent. With 0 chapters in total, 0/0 is NaN and a full
        // download is chosen, while a positive count gives infinity and the partial one.
        float percent = ((float) chaptersize / (float) total_chapters) * 100;
        if (percent > 60f) {
            int maxDownChapId = bookDao.fetchBookChapterIdMax(book_id);
            path = "http://zip.booksite.example:8088/mobile/book/download/?book_id=" + book_id
                    + "&last_chapter_id=" + maxDownChapId;
        } else {
            path = "http://zip.booksite.example:8088/mobile/book/download/?book_id=" + book_id;
        }
        String fileDir = OtherUtils.getPublicPathDir(book_id); // 获取文件存储路径
        if (OtherUtils.existSD()) {
            DownloadFile downloadFile = new DownloadFile();
            // Saved into the book's main directory, which is where readBookContent opens the
            // whole-book zip.
            downloadFile.downloadID = 0;
            downloadFile.bookid = book_id;
            downloadFile.path = path;
            downloadFile.saveDir = new File(fileDir);
            downloadFile.downloadState = 3;
            if (downloadChapterManager != null) {
                downloadChapterManager.startDownload(downloadFile);
            }
        } else {
            toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                    ReadBookActivity.this, R.id.toast_show_text,
                    getString(R.string.common_msg_nosdcard));
        }
    }

    /**
     * 获取下载文件的路径
     * 
     * @return
     */
    private String getDownloadFileUrl() {
        // Builds the same URL as downloadFile, used only to ask for the file size before the user
        // agrees.
        String path;
        int chaptersize = bookDao.fetchBookChapterDownloadCount(book_id);
        float percent = ((float) chaptersize / (float) total_chapters) * 100;
        if (percent > 60f) {
            int maxDownChapId = bookDao.fetchBookChapterIdMax(book_id);
            path = "http://zip.booksite.example:8088/mobile/book/download/?book_id=" + book_id
                    + "&last_chapter_id=" + maxDownChapId;
        } else {
            path = "http://zip.booksite.example:8088/mobile/book/download/?book_id=" + book_id;
        }
        return path;
    }

    /**
     * 不同背景色调
     */
    private void loadReadBgStyle(int image, int color) {
        // Factory and widget both get the colour because each one draws text: the factory for the
        // page body and the widget for its own text.
        pagefactory.setM_textColor(getResources().getColor(color));
        pagefactory.setP_textColor(getResources().getColor(color));
        mPageWidget.setM_textColor(getResources().getColor(color));
        mPageWidget.setP_textColor(getResources().getColor(color));
        loadReadBackgroundImage(image);
    }

    /**
     * Applies one of four stored styles; any other value uses the day look.
     */
    private void checkSetBgStyle() {
        if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 1) {
            loadReadBgStyle(R.drawable.daytime, R.color.gray_black1);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 2) {
            loadReadBgStyle(R.drawable.bg_orange, R.color.yellow_orange_word_color);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 3) {
            loadReadBgStyle(R.drawable.bg_green, R.color.green_word_color);
        } else if (SharedprefUtil.get(mContext, "bg_style_set_flag", 0) == 4) {
            loadReadBgStyle(R.drawable.nighttime, R.color.gray1);
        } else {
            loadReadBgStyle(R.drawable.daytime, R.color.gray_black1);
        }
    }

    /**
     * 字体减小
     */
    private void musWordSize() {
        // Shrinks the font by a step that depends on the width tier and refuses to go below the
        // tier minimum; a stored 0 means no size saved yet, so the tier default is the starting
        // point.
        int wordsizemus = SharedprefUtil.get(mContext, "word_size_set_flag", 0);
        int text_linem = SharedprefUtil.get(mContext, "word_line_set_flag", 0);
        // Tiers by ifwidth: 321 to 640 steps 3 with minimum 16; 641 to 800 steps 4 with minimum
        // 24; above 800 steps 6 with minimum 36; up to 320 steps 2 with minimum 12.
        if (wordsizemus == 0) {
            if (ifwidth > 320 && ifwidth <= 640) {
                wordsizemus = Constants.normal_word_size;
                text_linem = Constants.normal_word_line;
                // Example for tier 641 to 800 with a stored 26: 26 minus 4 is 22, below 24, so the
                // toast is shown and nothing changes.
                wordsizemus -= 3;
                text_linem--;
                if (wordsizemus < 16) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 640 && ifwidth <= 800) {
                wordsizemus = Constants.word_size;
                text_linem = Constants.word_line;
                wordsizemus -= 4;
                text_linem--;
                if (wordsizemus < 24) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 800) {
                wordsizemus = Constants.big_word_size;
                text_linem = Constants.big_word_line;
                wordsizemus -= 6;
                text_linem--;
                if (wordsizemus < 36) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            } else {
                wordsizemus = Constants.small_word_size;
                text_linem = Constants.small_word_line;
                wordsizemus -= 2;
                // Subtracting 0.5 from an int is rounded down by the compound assignment, so 8
                // becomes 7.
                text_linem -= 0.5;
                if (wordsizemus < 12) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            }
        } else {
            if (ifwidth > 320 && ifwidth <= 640) {
                wordsizemus -= 3;
                text_linem--;
                if (wordsizemus < 16) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 640 && ifwidth <= 800) {
                wordsizemus -= 4;
                text_linem--;
                if (wordsizemus < 24) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 800) {
                wordsizemus -= 6;
                text_linem--;
                if (wordsizemus < 36) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            } else {
                wordsizemus -= 2;
                text_linem -= 0.5;
                if (wordsizemus < 12) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_small_wordsize_text), true);
                    return;
                }
            }
        }

        // Factory and widget must agree on size and line count, or wrapping and drawing disagree.
        pagefactory.setM_fontSize(wordsizemus);
        mPageWidget.setM_fontSize(wordsizemus);
        pagefactory.setM_textLine(text_linem);
        mPageWidget.setM_textLine(text_linem);

        // 重写刷新流程
        readBookContent(true);
        showFlag = false;
        refresh();
        refresh();
        SharedprefUtil.save(mContext, "word_size_set_flag", wordsizemus);
        SharedprefUtil.save(mContext, "word_line_set_flag", text_linem);
        // Hides any limit toast that may still be showing.
        DialogUtils.cancelToast(toast);
    }

    /**
     * 字体增大
     */
    private void addWordSize() {
        // Grows the font by the same tier steps as musWordSize, with maximums 48, 68, 102 and 34;
        // e.g. a stored 66 in tier 641 to 800 gives 70, above 68, so nothing changes.
        int wordsizeadd = SharedprefUtil.get(mContext, "word_size_set_flag", 0);
        int text_line = SharedprefUtil.get(mContext, "word_line_set_flag", 0);
        if (wordsizeadd == 0) {
            if (ifwidth > 320 && ifwidth <= 640) {
                wordsizeadd = Constants.normal_word_size;
                text_line = Constants.normal_word_line;
                wordsizeadd += 3;
                text_line++;
                if (wordsizeadd > 48) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 640 && ifwidth <= 800) {
                wordsizeadd = Constants.word_size;
                text_line = Constants.word_line;
                wordsizeadd += 4;
                text_line++;
                if (wordsizeadd > 68) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 800) {
                wordsizeadd = Constants.big_word_size;
                text_line = Constants.big_word_line;
                wordsizeadd += 6;
                text_line++;
                if (wordsizeadd > 102) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            } else {
                wordsizeadd = Constants.small_word_size;
                text_line = Constants.small_word_line;
                wordsizeadd += 2;
                text_line++;
                if (wordsizeadd > 34) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            }
        } else {
            if (ifwidth > 320 && ifwidth <= 640) {
                wordsizeadd += 3;
                text_line++;
                if (wordsizeadd > 48) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 640 && ifwidth <= 800) {
                wordsizeadd += 4;
                text_line++;
                if (wordsizeadd > 68) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            } else if (ifwidth > 800) {
                wordsizeadd += 6;
                text_line++;
                if (wordsizeadd > 102) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            } else {
                wordsizeadd += 2;
                text_line++;
                if (wordsizeadd > 34) {
                    toast = DialogUtils.showCustomToastNoImg1(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.allready_big_wordsize_text), true);
                    return;
                }
            }
        }
        pagefactory.setM_fontSize(wordsizeadd);
        pagefactory.setM_textLine(text_line);
        mPageWidget.setM_fontSize(wordsizeadd);
        mPageWidget.setM_textLine(text_line);

        // 重写刷新流程
        readBookContent(true);
        showFlag = false;
        refresh();
        refresh();
        SharedprefUtil.save(mContext, "word_size_set_flag", wordsizeadd);
        SharedprefUtil.save(mContext, "word_line_set_flag", text_line);
        DialogUtils.cancelToast(toast);
    }

    /**
     * 跳转到上一章节
     */
    private void gotoPreChapter() {
        // Tells the factory a chapter change backwards is coming before the new chapter text is
        // loaded.
        pagefactory.prepChapter();
        readBookContent(true);
        // 重写刷新流程
        refresh();
        refresh();
    }

    /**
     * 跳转到下一章节
     */
    private void gotoNextChapter() {
        // 重写刷新流程
        pagefactory.nextChapter();
        readBookContent(true);
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) // 这个方法将返回一个值，指定是否让系统处理这项操作。
    {
        // One placeholder item makes the menu key reach onMenuOpened, where the popups are used
        // instead.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    // 函数返回一个布尔值，指定是否显示这菜单。
    public boolean onMenuOpened(int featureId, Menu menu) {

        // Returns false so the system menu never shows; the menu key instead closes the innermost
        // open popup or opens the reader menus.
        int anywaypl = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
        if (anywaypl == 1
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            if (mOptionPop != null && mOptionPop.isShowing()) {
                mOptionPop.dismiss();
            } else {
                if (mDownloadPop != null && mDownloadPop.isShowing()) {
                    mDownloadPop.dismiss();
                } else {
                    if (currentState == 0 && mButtomPop != null && mTopPop != null
                            && mButtomPop.isShowing() && mTopPop.isShowing()) {
                        mButtomPop.dismiss();
                        mTopPop.dismiss();
                        currentState = 1;
                        showState();
                        refresh();
                    } else {
                        // Leaves full screen while the menus show, so the status bar appears above
                        // the top menu.
                        getWindow()
                                .setFlags(
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        buildButtomMenu();
                    }
                }
            }
        } else {
            // 竖屏
            if (currentState == 0 && mButtomPop != null && mTopPop != null && mButtomPop.isShowing()
                    && mTopPop.isShowing()) {
                mButtomPop.dismiss();
                mTopPop.dismiss();
                if (mOptionPop != null && mOptionPop.isShowing()) {
                    mOptionPop.dismiss();
                }

                if (mDownloadPop != null && mDownloadPop.isShowing()) {
                    mDownloadPop.dismiss();
                }
                currentState = 1;
                showState();
                refresh();
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                buildButtomMenu();
            }
        }
        return false;
    }

    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    // 设置全屏，隐藏状态栏
    private void hiddenState() {
        // Sets the full-screen flag so the status bar is hidden while reading.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // 清除强制非全屏标志，并显示标题栏
    private void showState() {
        // With FORCE_NOT_FULLSCREEN as the mask and FULLSCREEN as the value, setFlags clears only
        // the force-not-fullscreen bit and keeps the full-screen flag set by hiddenState.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        int network = SharedprefUtil.get(mContext, "no_network_promt", 0);
        // Rebuilds the title strip if it is hidden and the no-network page is not showing.
        if (mTitlePop != null && !mTitlePop.isShowing() && network == 0) {
            buildTitlePowChapMenu();
            powerPopShowFlag = false;
        }
    }

    private void showTPPop() {
        int network = SharedprefUtil.get(mContext, "no_network_promt", 0);
        // Also builds the strip when it was never built, which happens after loading finished
        // without focus changes.
        if ((mTitlePop != null && !mTitlePop.isShowing()) && network == 0) {
            buildTitlePowChapMenu();
            powerPopShowFlag = false;
        } else if (mTitlePop == null && network == 0) {
            buildTitlePowChapMenu();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallows volume key releases while no menu is open, so paging with the keys does not
        // also change the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && currentState == 1) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && currentState == 1) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down acts as a tap at the bottom-right corner minus one pixel, which turns to the
        // next page, since only the exact corner is treated as a refresh.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && currentState == 1) {
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screenWidth - 1, screenHeight - 1, 0);
            mPageWidget.doTouchEventDown(e);
            MotionEvent eu = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, screenWidth - 1, screenHeight - 1, 0);
            mPageWidget.doTouchEvent(eu);
            calculate(eu, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && currentState == 1) {
            // Volume up acts as a tap at (1, 1), which turns back a page.
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            mPageWidget.doTouchEventDown(e);
            MotionEvent eu = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
            mPageWidget.doTouchEvent(eu);
            calculate(eu, 0);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            DialogUtils.cancelToast(toast);
            showFlag = true;
            // Back first closes any open menu; dimissPopupWindow returns true only when nothing
            // was open, and only then is exit handled.
            if (dimissPopupWindow(showFlag)) {
                if (popExitCurrentState == 0 && exitPop != null && exitPop.isShowing()) {
                    exitPop.dismiss();
                    popExitCurrentState = 1;
                } else {
                    BookListEntry entry = bookDao.fetchBookEntry(Integer.parseInt(book_id));
                    // Joined flag "1" brings up the keep-or-delete popup; otherwise the reader
                    // closes.
                    if (entry != null && entry.getIs_join().equals("1")) {
                        showExitGameAlert(mContext, getString(R.string.love_this_book_join_bookshelf));
                    } else {
                        if (popTDCurrentState == 0 && mTitlePop.isShowing()
                                && mPowerChapPop.isShowing()) {
                            mTitlePop.dismiss();
                            mPowerChapPop.dismiss();
                            popTDCurrentState = 1;
                        }
                        SharedprefUtil.save(mContext, "no_network_promt", 0);
                        finish();
                    }
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Returns true when a tap falls in the middle area and should open the menu or hit the retry
     * button instead of turning a page.
     */
    private boolean showMenuClickScreenMiddle(float x, float y) {
        boolean flag = false;
        // 当无网络的时候，用户点击屏幕处理
        int network = SharedprefUtil.get(mContext, "no_network_promt", 0);
        // On the no-network page the retry button is a box centred horizontally just below the
        // middle; e.g. on a 720 by 1280 screen with b_left 140, b_top 70, b_height 90 it spans x
        // 220 to 500 and y 710 to 800.
        if (network == 1) {
            int left = screenWidth / 2 - b_left;
            int top = screenHeight / 2 + b_top;
            int right = screenWidth / 2 + b_left;
            int bottom = screenHeight / 2 + b_top + b_height;

            if (x > left && x < right && y > top && y < bottom) {
                if (ActivityUtils.isNetWorkAvailable(mContext)) {
                    downloadOtherBookInEnd(chapter_number);
                } else {
                    DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                            R.id.toast_show_text, getString(R.string.network_is_unconnect));
                }
                flag = true;
                return flag;
            }
        }

        // With menus closed, the middle region starts 26.375 percent in from each side and 23.9
        // percent from top and bottom; e.g. on 720 by 1280 it is about x 190 to 530 and y 306 to
        // 974.
        if (currentState == 1) {
            float xMin = screenWidth * 0.26375f;
            float xMax = screenWidth - screenWidth * 0.26375f;
            float yMin = screenHeight * 0.239f;
            float yMax = screenHeight - screenHeight * 0.239f;
            if (x > xMin && x < xMax && y > yMin && y < yMax) {
                // The menu opens only in a smaller inner box, shrunk by 8 percent of width and
                // 8.75 percent of height, e.g. about x 247 to 473 and y 418 to 862; taps between
                // the two boxes are consumed without turning.
                double subX = screenWidth * 0.08;
                double subY = screenHeight * 0.0875;
                double subxMin = xMin + subX;
                double subxMax = xMax - subX;
                double subyMin = yMin + subY;
                double subyMax = yMax - subY;
                if (x > subxMin && x < subxMax && y > subyMin && y < subyMax) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    buildButtomMenu();
                }
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Retry button size by tier: up to 320, up to 640, up to 800, and above, matching the font
     * tiers.
     */
    private void getLeftTop() {
        if (ifwidth <= 320) {
            b_left = 70;
            b_top = 30;
            b_height = 40;
        } else if (ifwidth <= 640) {
            b_left = 100;
            b_top = 60;
            b_height = 65;
        } else if (ifwidth <= 800) {
            b_left = 140;
            b_top = 70;
            b_height = 90;
        } else {
            b_left = 200;
            b_top = 90;
            b_height = 110;
        }
    }

    // 获取状态栏高度
    private int getStatusBarHeight() {
        // Reads the status bar height through reflection on a platform internal class; any failure
        // leaves 0, so the top menu then sits at the very top.
        int sbar = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            sbar = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return sbar;
    }

    /**
     * Handles taps on the loading page: the retry button refetches the chapter list when online,
     * other taps in the middle open the menu.
     */
    private void clickNetworkButton(float x, float y) {
        if (dimissPopupWindow(showFlag)) {
            int left = screenWidth / 2 - b_left;
            int top = screenHeight / 2 + b_top;
            int right = screenWidth / 2 + b_left;
            int bottom = screenHeight / 2 + b_top + b_height;

            if (x > left && x < right && y > top && y < bottom) {
                if (ActivityUtils.isNetWorkAvailable(mContext)) {
                    // Shows a progress dialog that the download handler or an error toast path
                    // dismisses later.
                    SharedprefUtil.save(mContext, "no_network_promt_flag", 0);
                    progressDialog = CustomProgressDialog.createDialog(mContext, false);
                    progressDialog.setMessage(getResources().getString(R.string.loading_data));
                    progressDialog.show();
                    getBookChapterSectionList(book_id, "");
                } else {
                    DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                            R.id.toast_show_text, getString(R.string.network_is_unconnect));
                }
            } else {
                if (currentState == 1) {
                    float xMin = screenWidth * 0.26375f;
                    float xMax = screenWidth - screenWidth * 0.26375f;
                    float yMin = screenHeight * 0.239f;
                    float yMax = screenHeight - screenHeight * 0.239f;
                    if (x > xMin && x < xMax && y > yMin && y < yMax) {
                        double subX = screenWidth * 0.08;
                        double subY = screenHeight * 0.0875;
                        double subxMin = xMin + subX;
                        double subxMax = xMax - subX;
                        double subyMin = yMin + subY;
                        double subyMax = yMax - subY;
                        if (x > subxMin && x < subxMax && y > subyMin && y < subyMax) {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            buildButtomMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * First use stores the tier defaults; later runs read the stored size and line count, with
     * per-tier fallbacks such as 42 and 24 for 641 to 800.
     */
    private void setTextSize() {
        if (SharedprefUtil.get(mContext, "word_size_set_flag", 0) == 0) {
            if (ifwidth > 320 && ifwidth <= 640) {
                pagefactory.setM_fontSize(Constants.normal_word_size);
                pagefactory.setM_textLine(Constants.normal_word_line);
                mPageWidget.setM_textLine(Constants.normal_word_line);
                SharedprefUtil.save(mContext, "word_size_set_flag", Constants.normal_word_size);
                SharedprefUtil.save(mContext, "word_line_set_flag", Constants.normal_word_line);
            } else if (ifwidth > 640 && ifwidth <= 800) {
                pagefactory.setM_fontSize(Constants.word_size);
                pagefactory.setM_textLine(Constants.word_line);
                mPageWidget.setM_textLine(Constants.word_line);
                SharedprefUtil.save(mContext, "word_size_set_flag", Constants.word_size);
                SharedprefUtil.save(mContext, "word_line_set_flag", Constants.word_line);
            } else if (ifwidth > 800) {
                pagefactory.setM_fontSize(Constants.big_word_size);
                pagefactory.setM_textLine(Constants.big_word_line);
                mPageWidget.setM_textLine(Constants.big_word_line);
                SharedprefUtil.save(mContext, "word_size_set_flag", Constants.big_word_size);
                SharedprefUtil.save(mContext, "word_line_set_flag", Constants.big_word_line);
            } else {
                pagefactory.setM_fontSize(Constants.small_word_size);
                pagefactory.setM_textLine(Constants.small_word_line);
                mPageWidget.setM_textLine(Constants.small_word_line);
                SharedprefUtil.save(mContext, "word_size_set_flag", Constants.small_word_size);
                SharedprefUtil.save(mContext, "word_line_set_flag", Constants.small_word_line);
            }
        } else {
            if (ifwidth > 320 && ifwidth <= 640) {
                pagefactory.setM_fontSize(SharedprefUtil.get(mContext, "word_size_set_flag", 30));
                pagefactory.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 20));
                mPageWidget.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 20));
            } else if (ifwidth > 640 && ifwidth <= 800) {
                pagefactory.setM_fontSize(SharedprefUtil.get(mContext, "word_size_set_flag", 42));
                pagefactory.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 24));
                mPageWidget.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 24));
            } else if (ifwidth > 800) {
                pagefactory.setM_fontSize(SharedprefUtil.get(mContext, "word_size_set_flag", 58));
                pagefactory.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 30));
                mPageWidget.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 30));
            } else {
                pagefactory.setM_fontSize(SharedprefUtil.get(mContext, "word_size_set_flag", 22));
                pagefactory.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 8));
                mPageWidget.setM_textLine(SharedprefUtil.get(mContext, "word_line_set_flag", 8));
            }
        }
    }

    /**
     * 根据滑动长度值调节屏幕亮度
     */
    SeekBar.OnSeekBarChangeListener seekBarBrighListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Example: progress 64 gives 64 / 255, about 0.25; 0 is not applied, since 0 would
                // be the darkest setting.
                fBrightness = (float) progress / Max_Brightness;
                if (fBrightness > 0) {
                    layoutParam.screenBrightness = fBrightness;
                    getWindow().setAttributes(layoutParam);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Letting go saves the level and switches to user brightness, clearing follow-system.
            SharedprefUtil.save(mContext, "screen_lingit_set_flag", fBrightness);
            system_brightness_img.setImageResource(R.drawable.read_bright_no);
            SharedprefUtil.save(mContext, "system_screen_lingit_set_flag", null);
        }
    };

    /*
     * 设置页面背景
     */
    private void loadReadBackgroundImage(int image) {
        // Decodes the background resource and stretches it to the screen size; each axis is scaled
        // on its own, so a 480 by 800 image gets factors 1.5 and 1.6 on a 720 by 1280 screen.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = OtherUtils.computeSampleSize(opts, -1, 128 * 128);
        opts.inJustDecodeBounds = false;
        try {
            bm = readBitMap(mContext, image);
            // 获得图片的宽高
            int w = bm.getWidth();
            int h = bm.getHeight();
            // 设置想要的大小
            int newW = screenWidth;
            int newH = screenHeight;
            // 计算缩放比例
            float scaleWidth = ((float) newW) / w;
            float scaleHeight = ((float) newH) / h;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.setScale(scaleWidth, scaleHeight);
            // 得到新的图片
            newbm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
            pagefactory.setBgBitmap(newbm);
            mPageWidget.setBgBitmap(newbm);
        } catch (OutOfMemoryError e) {
            // Out of memory leaves the previous background in place.
            e.printStackTrace();
        }
    }

    /**
     * 根据资源ID获取bitmap资源
     * 
     * @param context
     * @param resId
     * @return
     */
    public static Bitmap readBitMap(Context context, int resId) {
        // Decodes in RGB_565 at two bytes per pixel; returns null if the resource is missing.
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Loads chapter_number into the factory and, when asked, draws it; the whole-book zip is read
     * first and the cache zip second. flag false only opens the chapter, which calculate relies on
     * before drawing itself.
     */
    private void readBookContent(boolean flag) {
        ChapterEntry chapterEntry;
        chapterEntry = bookDao.fetchBookChaptersEntry(book_id, chapter_number);
        // No chapter row: books flagged "3" fetch the full chapter list when online and reload,
        // others go back to the loading flow.
        if (chapterEntry != null) {
            String cnumber = String.valueOf(chapterEntry.getChapter_number());
            chaptertitle = chapterEntry.getTitle();
            // Keeps the strip's title and position in step with the chapter just loaded.
            if (mTitlePop != null && mTitlePop.isShowing()) {
                if (chaptertitle != null && !"".equals(chaptertitle)) {
                    String title = chaptertitle.replace(booktitle, "").replace(
                            this.getResources().getString(R.string.textchapter), "");
                    read_title_text.setText(title);
                    setTitleColorByBg();
                }
                powview.setCurrChapter(chapter_number + "/" + total_chapters);
                powview.postInvalidate();
                mTitlePop.update();
            }

            try {
                String pubDir = OtherUtils.getPublicPathDir(book_id);
                String fileName = pubDir + book_id + ".zip";
                String inZipFileName = cnumber + ".txt";
                String content = "";
                boolean flagZip = OtherUtils.existSDZipFileEntry(fileName, chapter_number
                        + ".txt");
                // 章节文件在本地文件夹中存在
                if (flagZip) {
                    try {
                        content = OtherUtils.readZipText(fileName, inZipFileName);
                    } catch (ZipException e) {
                        // 错误的zip文件直接删除，需要重新下载，并修改数据库状态标记
                        OtherUtils.deleteFile(fileName);
                        // A broken zip is deleted and the book's download state and chapter rows
                        // are reset, so firstLoading fetches everything again.
                        ContentValues values = new ContentValues();
                        values.put("state", "0");
                        values.put("download_status", "0");
                        bookDao.updateBookInfoDownloadState(book_id, values);
                        bookDao.deleteBookChapterByBookid(book_id);
                        firstLoading();
                    }
                    // Line-break markup in the text is converted before layout; empty text is
                    // passed on as it is.
                    if (!"".equals(content)) {
                        content = OtherUtils.replaceAllBr(content);
                    }
                    pagefactory.openbook(mContext, content,
                            cnumber, chaptertitle,
                            String.valueOf(total_chapters));
                } else if (existChapterInZipTemp(chapter_number)) {// 章节不在书籍文件夹中，但存在于缓存文件中
                    String zipnamedir = OtherUtils.getPublicPathTempDir(book_id);
                    int chaptnum = (int) Math.ceil(chapter_number / 10.0);
                    String zipname = zipnamedir + book_id + "_" + chaptnum + ".zip";
                    content = OtherUtils.readZipText(zipname, inZipFileName);
                    if (!"".equals(content)) {
                        content = OtherUtils.replaceAllBr(content);
                    }
                    pagefactory.openbook(mContext, content,
                            cnumber, chaptertitle,
                            String.valueOf(total_chapters));
                }
                // A saved offset resumes mid-chapter: both buffer start and end are set to it, the
                // page is drawn from there and the offset is cleared.
                if (mmbbufferend != null) {
                    pagefactory.setM_mbBufEndTemp(Integer.parseInt(mmbbufferend));
                    pagefactory.setM_mbBufBegin(Integer.parseInt(mmbbufferend));
                    mmbbufferend = null;
                    if (mCurPageCanvas != null) {
                        // While the no-network flag is 1 the prompt page is drawn instead of text.
                        if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 1) {
                            // 没有网络,绘制提示页面
                            drawNetwork(mCurPageCanvas);
                        } else {
                            pagefactory.onDraw(mContext, mCurPageCanvas,
                                    SharedprefUtil.get(mContext, "word_size_set_flag", 42),
                                    true, true, 0);
                            // Saves the new position right after drawing, then passes the laid-out
                            // lines to the widget.
                            recordLastRead(pagefactory.getM_mbBufEndTemp());
                            setmPrePageWidget();
                            setmPageWidget();
                            wordFlag = true;
                        }
                    }
                } else if (flag) {
                    if (mCurPageCanvas != null) {
                        if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 1) {
                            // 没有网络,绘制提示页面
                            drawNetwork(mCurPageCanvas);
                        } else {
                            pagefactory.onDraw(mContext, mCurPageCanvas,
                                    SharedprefUtil.get(mContext, "word_size_set_flag", 42),
                                    false, true, 0);
                            recordLastRead(pagefactory.getM_mbBufEndTemp());
                            setmPrePageWidget();
                            setmPageWidget();
                            wordFlag = true;
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            // Downloaded books (flag "3") with no chapter row yet need the full list; the loading
            // page shows until it arrives.
            if (bookEntry != null && bookEntry.getIs_download().equals("3")) {
                if (ActivityUtils.isNetWorkAvailable(mContext)) {
                    showLoading();
                    getBookChapterList(book_id, true);
                }
            } else {
                firstLoading();
            }
        }
    }

    /**
     * 把page对象放入pagewidget中
     */
    private void setmPrePageWidget() {
        // Hands the previous page's lines and the title to the widget; the font size falls back to
        // 30 when the factory reports 0 or less.
        mPageWidget.setDatapre(pagefactory.getM_linespre().toArray());
        mPageWidget
                .setM_fontSize(pagefactory.getM_fontSize() > 0 ? pagefactory.getM_fontSize() : 30);
        mPageWidget.setChapterPreTitle(pagefactory.getChapterTitle());
    }

    /**
     * 把page对象放入pagewidget中
     */
    private void setmPrePageWidget1() {
        // Same as setmPrePageWidget without replacing the lines, used right after a chapter
        // change.
        mPageWidget
                .setM_fontSize(pagefactory.getM_fontSize() > 0 ? pagefactory.getM_fontSize() : 30);
        mPageWidget.setChapterPreTitle(pagefactory.getChapterTitle());
    }

    /**
     * 把page对象放入pagewidget中
     */
    private void setmPageWidget() {
        // Hands the current page's lines to the widget with the same size fallback.
        mPageWidget.setData(pagefactory.getM_linestemp().toArray());
        mPageWidget
                .setM_fontSize(pagefactory.getM_fontSize() > 0 ? pagefactory.getM_fontSize() : 30);
    }

    /**
     * 把page对象放入pagewidget中
     */
    private void setmPageWidget1() {
        mPageWidget
                .setM_fontSize(pagefactory.getM_fontSize() > 0 ? pagefactory.getM_fontSize() : 30);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 returning result 0 (RESULT_CANCELED) comes back from the directory flow; the
        // reader then resumes from the last-read record and lets the strip be rebuilt.
        if (requestCode == 0 && resultCode == 0) {
            fromBack = true;
            loading = null;
            selectLastRead();
            if (popTDCurrentState == 0 && mTitlePop.isShowing() && mPowerChapPop.isShowing()) {
                mTitlePop.dismiss();
                mPowerChapPop.dismiss();
                popTDCurrentState = 1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 更新阅读历史
    private void updateTimeAndStatus(String book_id) {
        // Marks the book as favourite, updates status through the DAO, stamps the time and records
        // this book as the one last read.
        ContentValues values = new ContentValues();
        values.put("is_favouite", 1);
        bookDao.updateBookInfo(book_id, values);
        bookDao.updateBookStatusExceptOne(book_id);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = df.format(new Date());
        ContentValues value = new ContentValues();
        value.put("fav_times", time);
        bookDao.updateBookInfo(book_id, value);
        SharedprefUtil.get(mContext, "allready_read_book_id", null);
        SharedprefUtil.save(mContext, "allready_read_book_id", book_id);
    }

    /**
     * True only when no options, download or main menu is open; drags turn pages only then.
     */
    private boolean scrollPopupWindow() {
        boolean flag = true;
        if (childpopOCurrentState == 0 && mOptionPop.isShowing()) {
            flag = false;
        } else {
            if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                flag = false;
            } else {
                if (currentState == 0 && mButtomPop.isShowing() && mTopPop.isShowing()) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 隐藏弹出框
     */
    private boolean dimissPopupWindow(boolean flag) {
        // Returns false when it closed something. Closing a submenu recurses to close the main
        // menus as well, so one touch clears every layer; flag false skips all checks and returns
        // true.
        boolean result = true;
        if (flag) {
            if (childpopOCurrentState == 0 && mOptionPop.isShowing()) {
                mOptionPop.dismiss();
                showState();
                childpopOCurrentState = 1;
                dimissPopupWindow(true);
                result = false;
            } else {
                if (childpopDCurrentState == 0 && mDownloadPop.isShowing()) {
                    mDownloadPop.dismiss();
                    showState();
                    childpopDCurrentState = 1;
                    dimissPopupWindow(true);
                    result = false;
                } else {
                    if (currentState == 0 && mButtomPop.isShowing() && mTopPop.isShowing()) {
                        mButtomPop.dismiss();
                        mTopPop.dismiss();
                        showState();
                        currentState = 1;
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    // 手势识别
    private GestureDetector detector;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Widget touches go straight to the gesture detector.
        return detector.onTouchEvent(e);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        boolean result = false;
        // A horizontal fling longer than 15 px closes menus and ends the drag; a shorter one is
        // treated like a tap in the middle area.
        if (event1.getX() - event2.getX() > 15 || event1.getX() - event2.getX() < -15) {
            dimissPopupWindow(true);// 调节字体页面，快速滑动，消除popwindow页面
            if (dimissPopupWindow(true)) {
                flagScroll = false;
                int network = SharedprefUtil.get(mContext, "no_network_promt", 0);
                // On the no-network page the reader is held at the last page so drags cannot page
                // past it.
                if (network == 1) {
                    isLastPage = true;
                }
                result = true;
            }
        } else {
            showMenuClickScreenMiddle(event1.getX(), event1.getY());
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each new touch may close menus; the widget records where the finger went down.
        showFlag = true;
        mPageWidget.doTouchEventDown(e);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {// 手势拖动翻页
        boolean flag = false;
        // Drags under 15 px horizontally are ignored.
        if (event1.getX() - event2.getX() > 15 || event1.getX() - event2.getX() < -15) {
            flag = true;
        }
        if (scrollPopupWindow() && !loadFlag && flag) {
            // The page is computed once per drag: a positive distance (finger moving left) goes
            // forward and a negative one goes back.
            if (!flagScroll) {
                if (event1.getX() - event2.getX() > 0) {
                    calculate(event1, event1.getX() - event2.getX());
                } else if (event1.getX() - event2.getX() < 0) {
                    calculate(event1, event1.getX() - event2.getX());
                }
                flagScroll = true;
            }
            // At a boundary only one event reaches the widget, so the curl starts once and then
            // stops; away from boundaries every event is passed on.
            if (isFirstPage && scrollFirstNum == 1) {
                mPageWidget.doTouchEvent(event2);
                scrollFirstNum += 1;
                isFirstPage = false;
            } else if (isLastPage && scrollLastNum == 1) {
                mPageWidget.doTouchEvent(event2);
                scrollLastNum += 1;
                isLastPage = false;
            } else if (!isFirstPage && !isLastPage) {
                mPageWidget.doTouchEvent(event2);
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean flag = false;
        // While a boundary animation is running, taps are ignored.
        if ((isFirstPage && mPageWidget.isRefreshFlag())
                || (isLastPage && mPageWidget.isRefreshFlag())) {
            flag = false;
        } else {
            // During loading a tap can only hit the retry button or the menu area.
            if (!loadFlag) {
                calculate(e, 0);
            } else {
                clickNetworkButton(e.getX(), e.getY());
            }
            int network = SharedprefUtil.get(mContext, "no_network_promt", 0);
            if (network == 1) {
                isLastPage = true;
            }
            flag = true;
        }
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean flag = true;
        // Multi-touch is consumed without action.
        if (e.getPointerCount() <= 1) {
            if ((isFirstPage && mPageWidget.isRefreshFlag())
                    || (isLastPage && mPageWidget.isRefreshFlag())) {
                flag = false;
            } else {
                // On release after a drag, the widget finishes the turn when no boundary or menu
                // blocks it.
                if (e.getAction() == MotionEvent.ACTION_UP && flagScroll && !loadFlag) {
                    flagScroll = false;
                    if (!isFirstPage && !isLastPage && scrollPopupWindow()) {
                        mPageWidget.doTouchEvent(e);
                    }
                }
                flag = detector.onTouchEvent(e);
            }
        }
        return flag;
    }

    /**
     * 计算翻页并绘制页面
     */
    private boolean calculate(MotionEvent e, float move) {

        // Turns or redraws a page: picks the direction, draws the current and next canvases,
        // crosses chapter borders or starts a download at them, and records the position. It
        // returns false on every path.
        refreshFlag = true;
        // Runs only when no menu had to be closed and the touch is either a drag or outside the
        // menu area.
        if (dimissPopupWindow(showFlag) && (move != 0 || !showMenuClickScreenMiddle(e.getX(), e.getY()))) {
            if (e.getX() != -1 && e.getY() != -1) {
                boolean position = false; // true 上一页 false 下一页
                // Stops any running curl so the new one starts from a clean state.
                mPageWidget.abortAnimation();
                // A tap derives the curl corner from its x position; a drag derives it from the
                // distance moved.
                if (move == 0) {
                    mPageWidget.calcCornerXY(e.getX());
                } else {
                    mPageWidget.calcCornerXYMove(move);
                }
                // x equal to screenWidth marks the synthetic refresh touch, which leaves the
                // current canvas as it is.
                if (mCurPageCanvas != null && e.getX() != screenWidth) {
                    if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 1) {
                        pagefactory.onDraw(mContext, mCurPageCanvas);
                    } else {
                        showTPPop();
                        pagefactory.onDraw(mContext, mCurPageCanvas,
                                SharedprefUtil.get(mContext, "word_size_set_flag", 42),
                                false, true, 0);
                    }
                }
                // For a tap the widget decides the direction from its side; for a drag a positive
                // distance means next and a negative one previous.
                if (move == 0) {
                    position = mPageWidget.DragToRight();
                } else {
                    if (move > 0) {
                        position = false;
                    } else {
                        position = true;
                    }
                }
                if (position) {// 判断是上一页还是下一页

                    setmPrePageWidget();
                    isLastPage = false;
                    try {
                        // Moves the factory back one page; resetting scrollLastNum allows the next
                        // end-of-book boundary drag.
                        pagefactory.prePage();
                        scrollLastNum = 1;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Going back past the chapter start moves to the previous chapter; at chapter
                    // 1 it stays there, shows a toast and marks the first page.
                    if (pagefactory.isfirstPage()) {
                        chapter_number -= 1;
                        if (chapter_number == 0) {
                            chapter_number = 1;
                            scrollFirstNum += 1;
                            toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                    ReadBookActivity.this, R.id.toast_show_text,
                                    getString(R.string.allready_frist_page_text));
                            isFirstPage = true;
                            return false;
                        }
                    } else {
                        isFirstPage = pagefactory.isFirstBeginPage();
                    }
                    // Passed to onDraw: 1 when the previous chapter is local, 0 when it must be
                    // downloaded.
                    int flag = 1;
                    try {
                        if (chapter_number > 0 && pagefactory.isfirstPage()) {
                            String filenamedir = OtherUtils.getPublicPathDir(book_id);
                            boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir
                                    + book_id + ".zip", chapter_number + ".txt");
                            // The previous chapter is missing: chapter_number is put back, the
                            // widget is told a backward download is running, and handler message 2
                            // finishes the step.
                            if (!existChapterInZipTemp(chapter_number) && !isExitZip) {
                                npFlag = false;
                                flag = 0;
                                mPageWidget.setPreAreaFlag(true);
                                chapter_number += 1;
                                downloadPreBookInStart(chapter_number);
                                return false;
                            } else {
                                // Loads the previous chapter without drawing, then moves to its
                                // last page.
                                readBookContent(false);
                                pagefactory.prePageCpr();
                                setmPrePageWidget1();
                            }
                        }

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // 把page对象放入pagewidget中
                    setmPrePageWidget();
                    if (mNextPageCanvas != null) {
                        // If the prompt page was up, the text is restored and the strip rebuilt;
                        // otherwise the previous page is drawn into the next canvas.
                        if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 1) {
                            // 没有网络,绘制提示页面
                            pagefactory.onDraw(mContext, mCurPageCanvas);
                            SharedprefUtil.save(mContext, "no_network_promt", 0);
                            showTPPop();
                        } else {
                            pagefactory.onDraw(mContext, mNextPageCanvas,
                                    SharedprefUtil.get(mContext, "word_size_set_flag", 42),
                                    false, false, flag);
                        }

                        if (pagefactory.isFlag()) {
                            setmPageWidget1();
                        }
                        if (powview != null) {
                            powview.setStrPercent(pagefactory.getStrPercent());
                        }
                    }
                    // A backward turn records the begin offset of the page now shown.
                    recordLastRead(pagefactory.getM_mbBufBeginTemp());
                } else {
                    // 把page对象放入pagewidget中
                    setmPageWidget();
                    try {
                        // Advances only for a real touch; the synthetic refresh touch at the exact
                        // corner and a pending redraw keep the page.
                        if (!pagefactory.nextPageFlag(wordFlag) && e.getX() != screenWidth
                                && e.getY() != screenHeight) {
                            isFirstPage = false;
                            scrollFirstNum = 1;
                            pagefactory.nextPage();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Past the chapter's last page the next chapter is needed.
                    if (pagefactory.islastPage()) {// 跳转时是否是章节的最后一页
                        chapter_number += 1;
                        String filenamedir = OtherUtils.getPublicPathDir(book_id);
                        // Past the last chapter the number is put back and the page rolled back;
                        // e.g. with 200 chapters, leaving chapter 200 gives 201, and 201 minus 1
                        // is at least 200, so it stays at 200.
                        if ((chapter_number - 1) >= total_chapters) {
                            chapter_number -= 1;
                            toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                    ReadBookActivity.this, R.id.toast_show_text,
                                    getString(R.string.allready_last_page_text));
                            isLastPage = true;
                            scrollLastNum += 1;
                            wordFlag = false;
                            pagefactory.rollbackPage();
                            return false;
                        } else {
                            boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir
                                    + book_id + ".zip", chapter_number + ".txt");
                            // The next chapter is not local: online it is downloaded and handler
                            // message 1 finishes the step; offline the prompt page is drawn
                            // instead.
                            if (!existChapterInZipTemp(chapter_number) && !isExitZip) {
                                npFlag = false;
                                chapter_number -= 1;
                                if (ActivityUtils.isNetWorkAvailable(mContext)) {
                                    downloadOtherBookInEnd(chapter_number);
                                } else {
                                    if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 0) {
                                        mPageWidget.doTouchEvent(e);
                                    }
                                    drawNetwork(mNextPageCanvas);
                                }
                                return false;
                            } else {
                                // Loads the next chapter without drawing and records its start.
                                readBookContent(false);
                                recordLastRead(pagefactory.getM_mbBufEndTemp());
                            }
                        }
                    } else {
                        isLastPage = pagefactory.isLastEndPage();
                    }
                    if (mNextPageCanvas != null) {
                        if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 1) {
                            // 没有网络,绘制提示页面
                            drawNetwork(mNextPageCanvas);
                        } else {
                            // The turned-to page is drawn and its end offset recorded as the
                            // reading position.
                            pagefactory.onDraw(mContext, mNextPageCanvas,
                                    SharedprefUtil.get(mContext, "word_size_set_flag", 42),
                                    false, false, 2);
                            recordLastRead(pagefactory.getM_mbBufEndTemp());
                            if (pagefactory.isFlag()) {
                                setmPageWidget1();
                            }
                            if (powview != null) {
                                powview.setStrPercent(pagefactory.getStrPercent());
                            }
                        }
                    }
                }
            }
            if (mTitlePop != null && mTitlePop.isShowing()) {
                powview.postInvalidate();
                mTitlePop.update();
            }
            if (mCurPageBitmap != null && mNextPageBitmap != null) {
                mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
            }
            // Taps and redraws replay the touch into the widget so it animates or repaints, except
            // while the prompt page is up.
            if (move == 0 || wordFlag) {
                if (SharedprefUtil.get(mContext, "no_network_promt", 0) == 0) {
                    mPageWidget.doTouchEvent(e);
                }
                wordFlag = false;
            }
            refreshFlag = false;
        }
        return false;
    }

    private void drawNetwork(Canvas canvas) {
        // Closes the strip, undoes the pending page move and draws the prompt page; the stored
        // flag 1 then routes taps to the retry button.
        if (popTDCurrentState == 0 && mTitlePop.isShowing() && mPowerChapPop.isShowing()) {
            mTitlePop.dismiss();
            mPowerChapPop.dismiss();
            popTDCurrentState = 1;
        }
        scrollLastNum += 1;
        wordFlag = false;
        pagefactory.rollbackPage1();
        pagefactory.onDraw(mContext, canvas);
        SharedprefUtil.save(mContext, "no_network_promt", 1);
    }

    /**
     * 读取上次阅读记录
     */
    private void selectLastRead() {
        // A stored chapter 0 is read as 1; the buffer offset is kept for readBookContent to resume
        // from.
        BookMark bookMark = bookDao.fetchLastReadRecord(book_id);
        if (bookMark != null) {
            chapter_number = (Integer.parseInt(bookMark.getBook_chapter_num()) == 0) ? 1
                    : Integer.parseInt(bookMark.getBook_chapter_num());
            mmbbufferend = bookMark.getMmbBufferEnd();
        }
    }

    int chapnum = 1;

    /**
     * 记录图书阅读的记录
     */
    private void recordLastRead(int record) {
        // Saves chapter, title, time and offset; the offset is kept only when the chapter did not
        // go up since the last call. E.g. chapnum 5 and chapter 6 stores 0 and sets chapnum to 6,
        // and the next call on chapter 6 stores the real offset.
        ContentValues values = new ContentValues();
        int mb_record = 0;
        if (chapnum >= chapter_number) {
            mb_record = record;
        }
        chapnum = chapter_number;
        values.put("book_chapter_num", String.valueOf(chapter_number));
        String number = bookDao.fetchLastChapterNumberInReadRecord(book_id,
                String.valueOf(chapter_number));
        // The furthest chapter reached is only raised when the stored value is not above the
        // current one.
        if (number != null && Integer.parseInt(number) <= chapter_number) {
            values.put("last_book_chapter_num", String.valueOf(chapter_number));
        }
        values.put("m_mbBufEnd", String.valueOf(mb_record));
        values.put("chaptertitle", chaptertitle);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("add_time", df.format(new Date()));
        bookDao.updateLastReadRecord(book_id, values);
    }

    /*
     * 阅读到章节末尾时加载下一章节
     * 
     * @param chapter_num
     */
    private synchronized void downloadOtherBookInEnd(int chapter_num) {
        // Fetches the chapter after chapter_num, or posts message 1 when it is already local.
        // Joined books always ask with next "true" and online true.
        if (bookEntry != null && bookEntry.getIs_join().equals("1")) {
            String filenamedir = OtherUtils.getPublicPathDir(book_id);
            int cnum = chapter_num + 1;
            boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                    cnum + ".txt");
            if (!existChapterInZipTemp(cnum) && !isExitZip) {
                int chapter_id = bookDao.fetchBookChapterId(book_id, chapter_num);
                getBookChapterOtherList(book_id, chapter_id + "", "true", "next", true);
            } else {
                Message msg = new Message();
                msg.what = 1;
                refreshHandler.sendMessage(msg);
            }
        } else { // 未加入书架的书籍
            int chapter_next_id = bookDao.fetchBookChapterId(book_id, chapter_num + 1);
            if (chapter_next_id > 0) {
                String filenamedir = OtherUtils.getPublicPathDir(book_id);
                int cnum = chapter_num + 1;
                boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                        cnum + ".txt");
                if (!existChapterInZipTemp(cnum) && !isExitZip) {
                    int chapterid = bookDao.fetchBookChapterId(book_id, chapter_num);
                    boolean flag = false;
                    String nextpre = "";
                    // Books not on the shelf send next "true" only when chapter_num is a multiple
                    // of 10, e.g. 20; for 23 it sends "" with online false, which
                    // getBookChapterOtherList still maps to "downloadNext".
                    if (chapter_num % 10 == 0) {
                        flag = true;
                        nextpre = "true";
                    }
                    getBookChapterOtherList(book_id, chapterid + "", nextpre, "next", flag);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    refreshHandler.sendMessage(msg);
                }
            } else {
                // Same request as the branch above; the next chapter's id is looked up but both
                // branches send the current chapter's id.
                String filenamedir = OtherUtils.getPublicPathDir(book_id);
                int cnum = chapter_num + 1;
                boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                        cnum + ".txt");
                if (!existChapterInZipTemp(cnum) && !isExitZip) {
                    int chapterid = bookDao.fetchBookChapterId(book_id, chapter_num);
                    boolean flag = false;
                    String nextpre = "";
                    if (chapter_num % 10 == 0) {
                        flag = true;
                        nextpre = "true";
                    }
                    getBookChapterOtherList(book_id, chapterid + "", nextpre, "next", flag);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    refreshHandler.sendMessage(msg);
                }
            }
        }
    }

    /*
     * 阅读到章节开头时加载上一章节
     * 
     * @param chapter_num
     */
    private synchronized void downloadPreBookInStart(int chapter_num) {
        // Takes the current chapter and fetches the one before it, sending the current chapter's
        // id with "pre"; when it is already local, message 2 steps back.
        if (ActivityUtils.isNetWorkAvailable(mContext)) {
            if (bookEntry != null && bookEntry.getIs_join().equals("1")) {
                String filenamedir = OtherUtils.getPublicPathDir(book_id);
                int cnum = chapter_num - 1;
                boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                        cnum + ".txt");
                if (!existChapterInZipTemp(cnum) && !isExitZip) {
                    int chapter_id = bookDao.fetchBookChapterId(book_id, chapter_num);
                    getBookChapterOtherList(book_id, chapter_id + "", "pre", "pre", true);
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    refreshHandler.sendMessage(msg);
                }
            } else { // 未加入书架的书籍
                int chapter_next_id = bookDao.fetchBookChapterId(book_id, chapter_num - 1);
                if (chapter_next_id > 0) {
                    String filenamedir = OtherUtils.getPublicPathDir(book_id);
                    int cnum = chapter_num - 1;
                    boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id
                            + ".zip", cnum + ".txt");
                    if (!existChapterInZipTemp(cnum) && !isExitZip) {
                        int chapterid = bookDao.fetchBookChapterId(book_id, chapter_num);
                        getBookChapterOtherList(book_id, chapterid + "", "pre", "pre", true);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        refreshHandler.sendMessage(msg);
                    }
                } else {
                    String filenamedir = OtherUtils.getPublicPathDir(book_id);
                    int cnum = chapter_num - 1;
                    boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id
                            + ".zip", cnum + ".txt");
                    if (!existChapterInZipTemp(cnum) && !isExitZip) {
                        int chapterid = bookDao.fetchBookChapterId(book_id, chapter_num);
                        getBookChapterOtherList(book_id, chapterid + "", "pre", "pre", true);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        refreshHandler.sendMessage(msg);
                    }
                }
            }
        } else {
            DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                    R.id.toast_show_text, getString(R.string.network_is_unconnect));
        }
    }

    /*
     * 通过菜单跳转下一章节时加载章节
     */
    private synchronized void downloadInteruptBookInEnd(int currentChapter) {
        // Menu-driven version of downloadOtherBookInEnd that first checks the network; its last
        // branch also refreshes the chapter list for downloaded books before stepping.
        if (ActivityUtils.isNetWorkAvailable(mContext)) {
            if (bookEntry != null && bookEntry.getIs_join().equals("1")) {
                String filenamedir = OtherUtils.getPublicPathDir(book_id);
                int cnum = currentChapter + 1;
                boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id + ".zip",
                        cnum + ".txt");
                if (!existChapterInZipTemp(cnum) && !isExitZip) {
                    int chapter_id = bookDao.fetchBookChapterId(book_id, currentChapter);
                    getBookChapterOtherList(book_id, chapter_id + "", "true", "next", true);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    refreshHandler.sendMessage(msg);
                }
            } else { // 未加入书架的书籍
                int chapter_next_id = bookDao.fetchBookChapterId(book_id, currentChapter + 1);
                if (chapter_next_id > 0) {
                    String filenamedir = OtherUtils.getPublicPathDir(book_id);
                    int cnum = currentChapter + 1;
                    boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id
                            + ".zip", cnum + ".txt");
                    if (!existChapterInZipTemp(cnum) && !isExitZip) {
                        int chapterid = bookDao.fetchBookChapterId(book_id, currentChapter);
                        boolean flag = false;
                        String nextpre = "";
                        if (currentChapter % 10 == 0) {
                            flag = true;
                            nextpre = "true";
                        }
                        getBookChapterOtherList(book_id, chapterid + "", nextpre, "next", flag);
                    } else {
                        Message msg = new Message();
                        msg.what = 1;
                        refreshHandler.sendMessage(msg);
                    }
                } else {
                    String filenamedir = OtherUtils.getPublicPathDir(book_id);
                    int cnum = currentChapter + 1;
                    boolean isExitZip = OtherUtils.existSDZipFileEntry(filenamedir + book_id
                            + ".zip", cnum + ".txt");
                    if (!existChapterInZipTemp(cnum) && !isExitZip) {
                        int chapter_id = bookDao.fetchBookChapterId(book_id, currentChapter);
                        boolean flag = false;
                        String nextpre = "";
                        if (currentChapter % 10 == 0) {
                            flag = true;
                            nextpre = "true";
                        }
                        getBookChapterOtherList(book_id, chapter_id + "", nextpre, "next", flag);
                    } else {
                        if (bookEntry != null && bookEntry.getIs_download().equals("3")) {
                            getBookChapterList(book_id, false);
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        refreshHandler.sendMessage(msg);
                    }
                }
            }
        } else {
            DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                    R.id.toast_show_text, getString(R.string.network_is_unconnect));
        }
    }

    /**
     * 读取章节列表
     */
    private void getBookChapterSectionList(String bookid, String chapter_id) {
        String url;
        // Uses the stored host when one is saved, otherwise the built-in address.
        String urlTemp = SharedprefUtil.get(mContext, "", "");
        if (urlTemp != "") {
            url = "https://" + urlTemp + "/mobile/data/menu";
        } else {
            url = "https://pc.booksite.example:9090//mobile/data/menu";
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("book_id", bookid);
        // Asks for a window of chapters around chapter_id; the checksum is computed over the
        // parameters before it is added to them.
        params.put("only_10", "true");
        params.put("chapter_id", chapter_id);
        params.put("is_new", true);
        String checksum = CheckSumUtils.getCheckSum(params);
        params.put("checksum", checksum);
        Class<?> cObj = null;
        Class<?> mObj = null;
        Class<?> dObj = null;
        Class<?> iObj = null;
        Class<?> rObj = null;
        try {
            // Classes the reply is parsed into: chapter list, chapter item and error result; the
            // unused slots stay null.
            cObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
            dObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
            rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        IccpParam iccpParam = new IccpParam(params, cObj, mObj, dObj, iObj, null, rObj, false);
        mTask = new BaseGetHttpTask(ReadBookActivity.this, url, iccpParam) {
            @Override
            public void onStateFinish(String flag, String result) {

            }

            @Override
            public void onStateError(String result) {

            }

            @Override
            public void onPreStart() {
            }

            @Override
            protected String getWaitMessage() {
                return getString(R.string.lodding);
            }

            @Override
            protected boolean isShowProgressDialog() {
                return false;
            }
        };
        // The first runnable handles a finished request; the second is the error path, which
        // dismisses the dialog and shows a toast.
        mTask.execute(new Runnable[]{new Runnable() {
            private final BaseGetHttpTask httpTask = mTask;
            @Override
            public void run() {
                flag = httpTask.flag;
                // An empty or null flag means success, and mResult holds a ChapterOuterBean; any
                // other flag means mResult is a ResultBean error.
                if ("".equals(flag) || flag == null) {
                    try {
                        Object obj = httpTask.mResult;
                        if (obj instanceof ChapterOuterBean) {
                            chapterOuterBean = (ChapterOuterBean) obj;
                            resultBean = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dimissProgress();
                        DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                                R.id.toast_show_text, getString(R.string.connect_faild_check));
                    }
                    resultBean = null;
                } else {
                    resultBean = (ResultBean) httpTask.mResult;
                }

                if (resultBean != null) {
                    dimissProgress();
                    DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                            R.id.toast_show_text, getString(R.string.connect_faild_check));
                } else {
                    if (chapterOuterBean != null) {
                        if (chapterOuterBean.getChapter_list() != null
                                && chapterOuterBean.getChapter_list().size() > 0) {
                            if (chapters == null) {
                                chapters = new ArrayList<ChapterEntry>();
                            }
                            if (chapters != null && chapters.size() > 0) {
                                chapters.clear();
                            }
                            List<ChapterBean> chapterList = chapterOuterBean.getChapter_list();
                            for (int i = 0; i < chapterList.size(); i++) {
                                // Each row takes the title with "&nbsp;" turned into spaces, the
                                // order number in two fields and the parsed numeric id.
                                ChapterEntry entry = new ChapterEntry(bookid, chapterList.get(i)
                                        .getTitle().replaceAll("&nbsp;", " "), chapterList.get(i)
                                        .getOrder_number(), Integer.parseInt(chapterList.get(i)
                                        .getId()), chapterList.get(i).getOrder_number(), 0);
                                chapters.add(entry);
                            }
                            bookDao.insertBookUpdateChapters(bookid, chapters);
                            bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
                            // Queues the first chapter zip with mode "first", which makes handler
                            // message 2 open the book.
                            downloadBookZip(bookid, chapter_id, "", "first");
                        } else {
                            dimissProgress();
                            DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                                    R.id.toast_show_text, getString(R.string.connect_faild_check));
                        }
                    }
                }
                // Clears both results so the next request starts fresh.
                resultBean = null;
                chapterOuterBean = null;
            }
        }, new Runnable() {
            // 出错时的处理
            @Override
            public void run() {
                dimissProgress();
                DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                        R.id.toast_show_text, getString(R.string.connect_faild_check));
            }
        }});
    }

    private void dimissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 阅读时获取章节列表并下载章节内容
     */
    private void getBookChapterOtherList(final String bookid, String chapter_id,
            String nextorpre, final String onLineNextPre, final boolean online) {
        // Shows a blocking progress dialog that handler message 2 dismisses when the zip
        // completes, or an error path dismisses sooner.
        progressDialog = CustomProgressDialog.createDialog(mContext, false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));
        progressDialog.show();
        String url;
        String urlTemp = SharedprefUtil.get(mContext, "", "");
        if (urlTemp != "") {
            url = "https://" + urlTemp + "/mobile/data/menu";
        } else {
            url = "https://pc.booksite.example:9090//mobile/data/menu";
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("book_id", bookid);
        params.put("only_10", "true");
        params.put("chapter_id", chapter_id);
        // "next" is sent only when online is true; otherwise the server gets the bare window
        // request.
        if (online) {
            params.put("next", nextorpre);
        }
        params.put("is_new", "true");
        String checksum = CheckSumUtils.getCheckSum(params);
        params.put("checksum", checksum);
        Class<?> cObj = null;
        Class<?> mObj = null;
        Class<?> dObj = null;
        Class<?> iObj = null;
        Class<?> rObj = null;
        try {
            cObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
            dObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
            rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        IccpParam iccpParam = new IccpParam(params, cObj, mObj, dObj, iObj, null, rObj, false);
        mTask = new BaseGetHttpTask(ReadBookActivity.this, url, iccpParam) {
            @Override
            public void onStateFinish(String flag, String result) {

            }

            @Override
            public void onStateError(String result) {

            }

            @Override
            public void onPreStart() {
            }

            @Override
            protected String getWaitMessage() {
                return getString(R.string.lodding);
            }

            @Override
            protected boolean isShowProgressDialog() {
                return false;
            }
        };
        mTask.execute(new Runnable[]{new Runnable() {
            private final BaseGetHttpTask httpTask = mTask;
            @Override
            public void run() {
                flag = httpTask.flag;
                if ("".equals(flag) || flag == null) {
                    try {
                        Object obj = httpTask.mResult;
                        if (obj instanceof ChapterOuterBean) {
                            chapterOuterBean = (ChapterOuterBean) obj;
                            resultBean = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dimissProgress();
                        toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                ReadBookActivity.this, R.id.toast_show_text,
                                getString(R.string.get_field_reset));
                    }
                    resultBean = null;
                } else {
                    resultBean = (ResultBean) httpTask.mResult;
                }
                if (resultBean != null) {
                    dimissProgress();

                    toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                            ReadBookActivity.this, R.id.toast_show_text,
                            getString(R.string.get_field_reset));
                    dimissProgressDialog();
                } else {
                    if (chapterOuterBean != null) {
                        if (chapterOuterBean.getChapter_list() != null
                                && chapterOuterBean.getChapter_list().size() > 0) {
                            if (chapters == null) {
                                chapters = new ArrayList<ChapterEntry>();
                            }
                            if (chapters != null && chapters.size() > 0) {
                                chapters.clear();
                            }
                            List<ChapterBean> chapterList = chapterOuterBean.getChapter_list();

                            for (int i = 0; i < chapterList.size(); i++) {
                                ChapterEntry entry = new ChapterEntry(bookid, chapterList.get(i)
                                        .getTitle().replaceAll("&nbsp;", " "), chapterList.get(i)
                                        .getOrder_number(), Integer.parseInt(chapterList.get(i)
                                        .getId()), chapterList.get(i).getOrder_number(), 0);
                                chapters.add(entry);
                            }
                            bookDao.insertBookUpdateChapters(bookid, chapters);
                            String downloadMode = "";
                            // && binds tighter than ||, so "true" or (not online and next) means
                            // downloadNext, and "pre" or (not online and pre) means downloadPre.
                            if (nextorpre != null && nextorpre.equals("true") || !online
                                    && onLineNextPre.equals("next")) {
                                downloadMode = "downloadNext";
                            } else if (nextorpre != null && nextorpre.equals("pre") || !online
                                    && onLineNextPre.equals("pre")) {
                                downloadMode = "downloadPre";
                            }
                            downloadBookZip(bookid, chapter_id, nextorpre, downloadMode);
                            bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
                        } else {
                            dimissProgress();
                            toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                    ReadBookActivity.this, R.id.toast_show_text,
                                    getString(R.string.get_field_reset));
                        }
                    }
                }
                // Clears the backward-download flag on the widget on every path, including errors.
                mPageWidget.setPreAreaFlag(false);
                resultBean = null;
                chapterOuterBean = null;
            }
        }, new Runnable() {
            // 出错时的处理
            @Override
            public void run() {
                mPageWidget.setPreAreaFlag(false);
                dimissProgress();
                toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                        R.id.toast_show_text, getString(R.string.connect_net_timeout));
            }
        }});
    }

    /**
     * 获取图书的章节列表
     */
    private synchronized void getBookChapterList(String bookid, final boolean refresh) {
        // Fetches the complete chapter list with no window, parsing book and category parts as
        // well, and can reload the page afterwards.
        String url;
        String urlTemp = SharedprefUtil.get(mContext, "", "");
        if (urlTemp != "") {
            url = "https://" + urlTemp + "/mobile/data/menu";
        } else {
            url = "https://pc.booksite.example:9090//mobile/data/menu";
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("book_id", bookid);
        params.put("is_new", true);
        String checksum = CheckSumUtils.getCheckSum(params);
        params.put("checksum", checksum);
        Class<?> cObj = null;
        Class<?> mObj = null;
        Class<?> dObj = null;
        Class<?> iObj = null;
        Class<?> rObj = null;
        try {
            cObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterOuterBean");
            mObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
            dObj = Class.forName("com.valrorio.rrtxt.entrybeans.ChapterBean");
            iObj = Class.forName("com.valrorio.rrtxt.entrybeans.CategoryEntry");
            rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        IccpParam iccpParam = new IccpParam(params, cObj, mObj, dObj, iObj, null, rObj, false);
        mTask = new BaseGetHttpTask(ReadBookActivity.this, url, iccpParam) {

            @Override
            public void onStateFinish(String flag, String result) {

            }

            @Override
            public void onStateError(String result) {

            }

            @Override
            public void onPreStart() {
            }

            @Override
            protected String getWaitMessage() {
                return getString(R.string.lodding);
            }

            @Override
            protected boolean isShowProgressDialog() {
                return false;
            }
        };
        mTask.execute(new Runnable[]{new Runnable() {
            private final BaseGetHttpTask httpTask = mTask;
            @Override
            public void run() {

                flag = httpTask.flag;
                if ("".equals(flag) || flag == null) {
                    try {
                        Object obj = httpTask.mResult;
                        if (obj instanceof ChapterOuterBean) {
                            chapterOuterBean = (ChapterOuterBean) obj;
                            resultBean = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resultBean = null;
                } else {
                    resultBean = (ResultBean) httpTask.mResult;
                }

                if (resultBean != null) {
                    toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                            R.id.toast_show_text, resultBean.getMsg());
                } else {
                    if (chapterOuterBean != null) {
                        if (chapterOuterBean.getChapter_list() != null
                                && chapterOuterBean.getChapter_list().size() > 0) {
                            if (chapters == null) {
                                chapters = new ArrayList<ChapterEntry>();
                            }
                            if (chapters != null && chapters.size() > 0) {
                                chapters.clear();
                            }
                            List<ChapterBean> chapterList = chapterOuterBean.getChapter_list();
                            for (int i = 0; i < chapterList.size(); i++) {
                                ChapterEntry entry = new ChapterEntry(bookid, chapterList.get(i)
                                        .getTitle().replaceAll("&nbsp;", " "), chapterList.get(i)
                                        .getOrder_number(), Integer.parseInt(chapterList.get(i)
                                        .getId()), chapterList.get(i).getOrder_number(), 0);
                                chapters.add(entry);
                            }
                            // Stores every chapter, updates the download state and version, and
                            // for downloaded books (flag "3") marks all chapters downloaded.
                            bookDao.insertBookChapters(chapters);
                            bookDao.updateBookChaptersAllDownloadState(book_id);
                            bookDao.updateBookVersion(bookid, chapterOuterBean.getVersion());
                            if (bookEntry != null && bookEntry.getIs_download().equals("3")) {// 标记是否更新
                                bookDao.updateBookAllChapterDownload(book_id, "1");
                            }
                            // When refresh is true the loading page is left and the chapter
                            // opened.
                            if (refresh) {
                                mPageWidget.setLoadingFlag(false);
                                loadContent();
                            }
                        } else {
                            toast = DialogUtils.showCustomToastNoImg(mContext, toast,
                                    ReadBookActivity.this, R.id.toast_show_text,
                                    getString(R.string.have_no_data_download));
                        }
                    }
                }
                resultBean = null;
                chapterOuterBean = null;
            }
        }, new Runnable() {
            // 出错时的处理
            @Override
            public void run() {
                toast = DialogUtils.showCustomToastNoImg(mContext, toast, ReadBookActivity.this,
                        R.id.toast_show_text, getString(R.string.connect_net_timeout));
            }
        }});
    }

    private void showPromptGameAlert(Context context, String topPromt, String showcontent,
            String comfirmtxt, String canceltxt) {
        // Two-button mobile-data prompt: the layout depends on API level 14, the size label is
        // bound for handler message 7, confirm starts the download and remembers consent (flag 1),
        // and cancel clears it (flag 0).
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        if (Build.VERSION.SDK_INT < 14) {
            window.setContentView(R.layout.alert_dialog_lsdk);
        } else {
            window.setContentView(R.layout.alert_dialog_hsdk);
        }
        TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
        TextView content = (TextView) window.findViewById(R.id.content);
        downfilesize = (TextView) window.findViewById(R.id.filesize);
        toppromt.setText(topPromt);
        content.setText(showcontent);
        TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
        comfirm.setText(comfirmtxt);
        comfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 开始下载
                downloadChapter();
                dlg.dismiss();
                SharedprefUtil.save(mContext, "chche_3g_network_flag", 1);
            }
        });
        TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
        cancel.setText(canceltxt);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                dlg.dismiss();
                SharedprefUtil.save(mContext, "chche_3g_network_flag", 0);
            }
        });
    }

    private void showPromptGameAlert(Context context, String topPromt, String showcontent,
            String comfirmtxt) {
        // Single-button network alert; confirming or cancelling in any way finishes the reader,
        // and networkFlag is cleared so download progress no longer prompts.
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.alert_dialog_read);
        TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
        TextView content = (TextView) window.findViewById(R.id.content);
        toppromt.setText(topPromt);
        content.setText(showcontent);
        TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
        comfirm.setText(comfirmtxt);
        networkFlag = false;
        dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SharedprefUtil.save(mContext, "no_network_promt", 0);
                finish();
                dlg.cancel();
                dlg.dismiss();
            }
        });
        comfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedprefUtil.save(mContext, "no_network_promt", 0);
                finish();
                dlg.cancel();
                dlg.dismiss();
            }
        });
    }

    /**
     * Bottom popup asking whether to keep the book; confirm joins it to the shelf and finishes,
     * cancel deletes its records, cached chapters and downloaded files, then finishes.
     */
    private void showExitGameAlert(Context context, String showcontent) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = getWindow().getDecorView();
        View view = layoutInflater.inflate(R.layout.join_bookshelf_alert_dialog, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        LinearLayout comfirm = (LinearLayout) view.findViewById(R.id.delete_linear);
        LinearLayout cancel = (LinearLayout) view.findViewById(R.id.cancel_linear);

        exitPop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!exitPop.isShowing()) {
            exitPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            popExitCurrentState = 0;
            content.setText(showcontent);
            comfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitPop.dismiss();
                    // 加入书架，退出保存进度
                    bookDao.updateBookInfoIsJoin(book_id);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bookDao.updateBookStatusExceptOne(book_id);
                            bookDao.deleteBookCacheChapterByBookid(book_id);
                            if (bookDao.fetchBookChaptersAllDownloadStatus(book_id) == 0) {
                                getBookChapterList(book_id, false);
                            }
                        }
                    }).start();
                    if (popTDCurrentState == 0 && mTitlePop.isShowing()
                            && mPowerChapPop.isShowing()) {
                        mTitlePop.dismiss();
                        mPowerChapPop.dismiss();
                        popTDCurrentState = 1;
                    }
                    SharedprefUtil.save(mContext, "no_network_promt", 0);
                    finish();
                }
            });
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitPop.dismiss();
                    // Removes the book, its chapters, last-read record and cache, and deletes the
                    // book's folder on external storage.
                    bookDao.deleteBookByid(book_id);
                    bookDao.deleteBookChaptersByBookid(book_id);
                    bookDao.deleteLastReadRecordByBookId(book_id);
                    bookDao.deleteBookCacheChapterByBookid(book_id);
                    String sdCards = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String filenamedirs = sdCards + File.separator + "rrTxt" + File.separator
                            + "books" + File.separator + book_id + File.separator;
                    OtherUtils.deleteDirectory(filenamedirs);
                    if (popTDCurrentState == 0 && mTitlePop.isShowing()
                            && mPowerChapPop.isShowing()) {
                        mTitlePop.dismiss();
                        mPowerChapPop.dismiss();
                        popTDCurrentState = 1;
                    }
                    // Stops any running zip download before its files are gone.
                    if (downloadReadBookZipManager != null) {
                        downloadReadBookZipManager.pouseDownloadTask();
                    }
                    OtherUtils.deleteBookIdPositiveReverse(mContext, book_id);
                    SharedprefUtil.save(mContext, "no_network_promt", 0);
                    finish();
                }
            });
        }
    }
}
