/*
 * Runs the bookshelf page of the index activity. The page is a grid of stored books, loaded from
 * the activity's book DAO into a SparseArray, with one advertisement tile at grid position 3 when
 * an ad object exists and the shelf holds at least three books. Two flags pick between normal,
 * delete and download modes. The mode decides which bottom bar shows and whether a tap opens a
 * book or toggles its id in a selection list; refreshBookShelf applies the mode and redraws on the
 * UI thread. Deletion and update checks run on worker threads and report back through
 * runOnUiThread or the activity's handler. Downloads go to the shared BaseActivity.bookDownloader,
 * and their progress reaches the grid through BookShelfAdapter.updateView. init must run before
 * anything else, because every view is looked up there.
 */
package com.valrorio.rrtxt.activity.index;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.activity.BaseActivity;
import com.valrorio.rrtxt.activity.IndexActivity;
import com.valrorio.rrtxt.activity.ReadBookActivity;
import com.valrorio.rrtxt.activity.ReadBookDirectoryActivity;
import com.valrorio.rrtxt.customview.CustomProgressDialog;
import com.valrorio.rrtxt.entrys.BookEntry;
import com.valrorio.rrtxt.imageload.ImageCache;
import com.valrorio.rrtxt.imageload.ImageLoader;
import com.valrorio.rrtxt.utils.AdDownloaderUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexBookShelf {

  /**
   * Set by the update-check worker whenever any book is marked as having new chapters, and reset
   * to false only after that run has triggered a shelf reload.
   */
  boolean hava_update = false;
  public boolean isUpdateFlag = false;
  /**
   * Mode flags: when both are false the shelf is in normal reading mode. Every place that tests
   * both checks delete mode first, so delete wins if both are ever set.
   */
  public boolean isDeleteFlag = false;
  public boolean isDownloadFlag = false;
  /**
   * Starts as true each time the delete prompt opens and is toggled by its checkbox row. The
   * file-cleanup thread reads it only after the prompt is confirmed, to decide whether book
   * folders on storage are scanned and removed.
   */
  private boolean deleteFileFlag = true;

  private GridView bookshelf_gridview;
  private ImageView check_refresh_img;
  private ImageView downloading_img;
  LinearLayout check_refresh_linear;
  LinearLayout download_more_linear;
  private LinearLayout downloadbooks_linearlayout;
  private LinearLayout delete_book_linear;
  private LinearLayout delete_cancel_linear;
  /**
   * refreshBookShelf shows check_down_del_linear only in normal mode, delete_cancel_linear only in
   * delete mode and downloadbooks_linearlayout only in download mode.
   */
  private LinearLayout check_down_del_linear;
  private Animation operatingAnim;
  /**
   * Two instances are loaded from the same resource so the refresh icon and the download icon can
   * be started and cleared independently.
   */
  private Animation operatingAnim_downloading;
  /**
   * Last "books" array from the update service; it is written on the update worker thread.
   */
  private JSONArray update_books;

  /**
   * Books shown on the shelf, as returned by fetchBooks. Every reader here calls get(i) with i
   * from 0 to size()-1, so the keys are expected to run from 0 in display order; a missing key
   * gives null.
   */
  public SparseArray<BookEntry> book_shelf_books = new SparseArray<BookEntry>();
  /**
   * Ids picked in delete mode. The list is created lazily by getView the first time a book tile is
   * drawn in that mode, and emptied each time refreshBookShelf runs in that mode.
   */
  private List<Integer> delete_bookids = null;
  /**
   * Ids picked in download mode, with the same lazy creation as delete_bookids. Leaving download
   * mode does not empty it, which is how the non-Wi-Fi dialog can still start the chosen
   * downloads.
   */
  private List<Integer> download_bookids = null;
  private IndexActivity activity;

  public BookShelfAdapter shelfAdapter;
  public boolean noDownload = true;
  /**
   * Remembers whether the download icon is currently animating, so repeated progress reports do
   * not restart the animation from its first frame.
   */
  private boolean bshow = false;
  private SharedPreferences flag_downloag_share;
  /**
   * File-size text view of the download variant of the network dialog; it is reassigned each time
   * that variant is built.
   */
  TextView no_wifi_notice_text;

  /**
   * Only stores the activity and opens the "flag_download" preferences file; no view exists yet,
   * so init must follow before any listener or refresh is used.
   */
  public IndexBookShelf(IndexActivity activity) {
    this.activity = activity;
    flag_downloag_share = activity.getSharedPreferences("flag_download", 0);
    flag_downloag_share.edit();
  }

  /**
   * Looks up every view through activity.bookshelf_view, so the shelf layout must already be
   * inflated. It then wires the bottom bars, the adapter and the grid's click and long-click
   * handlers.
   */
  public void init() {

    check_down_del_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.check_down_del_linear);
    delete_cancel_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.delete_cancel_linear);
    downloadbooks_linearlayout = (LinearLayout) activity.bookshelf_view.findViewById(R.id.downloadbooks_linearlayout);

    check_refresh_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.check_refresh_linear);
    download_more_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.download_more_linear);
    delete_book_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.delete_book_linear);
    check_refresh_img = (ImageView) activity.bookshelf_view.findViewById(R.id.check_refresh_img);
    downloading_img = (ImageView) activity.bookshelf_view.findViewById(R.id.download_more_img);
    // 加载动画
    operatingAnim = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.tip);
    operatingAnim_downloading = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.tip);
    // One linear interpolator is shared by both animations so they advance at constant speed,
    // overriding whatever interpolator the resource declares.
    LinearInterpolator lin = new LinearInterpolator();
    operatingAnim.setInterpolator(lin);
    operatingAnim_downloading.setInterpolator(lin);

    LinearLayout delete_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.delete_linear);
    delete_linear.setOnClickListener(clickDeleteYes());

    LinearLayout cancel_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.cancel_linear);
    cancel_linear.setOnClickListener(clickDeleteNo());

    LinearLayout downloadbooks_linear = (LinearLayout) activity.bookshelf_view.findViewById(R.id.downloadbooks_linear);
    downloadbooks_linear.setOnClickListener(clickDownloadYes());

    LinearLayout downloadbooks_cancel_linear = (LinearLayout) activity.bookshelf_view
        .findViewById(R.id.downloadbooks_cancel_linear);
    downloadbooks_cancel_linear.setOnClickListener(clickDownloadNo());

    bookshelf_gridview = (GridView) activity.bookshelf_view.findViewById(R.id.bookshelf_gridView);
    // A selector of colour 0 is fully transparent, which hides the grid's default pressed
    // highlight on the tiles.
    bookshelf_gridview.setSelector(new ColorDrawable(0));
    shelfAdapter = new BookShelfAdapter();
    bookshelf_gridview.setAdapter(shelfAdapter);

    bookshelf_gridview.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Position 3 is the ad tile whenever an ad object exists. With fewer than three books the
        // grid has at most three positions (0 to 2), so this test needs no book-count check.
        if (position == 3 && activity.index_yule.bookshelf_ad != null) {
          try {
            AdDownloaderUtils adDownloader = new AdDownloaderUtils();
            // If the ad has no "apk" entry, getString throws JSONException; it is logged and
            // nothing is downloaded.
            adDownloader.download(activity, activity.index_yule.bookshelf_ad.getString("apk"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          // In delete mode a tap toggles the book's id in delete_bookids and flips only this
          // tile's check icon, without redrawing the grid. The list was created by getView when
          // the tile was drawn in this mode.
          if (isDeleteFlag) {
            if (delete_bookids.contains(shelfAdapter.getItem(position).getBookId())) {
              ((ImageView) view.findViewById(R.id.books_icon_del)).setImageResource(R.drawable.bookshelf_edit_mode_no);
              // Wrapping the id in a list makes removeAll match by value and drop every copy.
              // Calling remove with a bare int would treat the book id as an index.
              List<Integer> d = new ArrayList<Integer>();
              d.add(shelfAdapter.getItem(position).getBookId());
              delete_bookids.removeAll(d);
            } else {
              ((ImageView) view.findViewById(R.id.books_icon_del))
                  .setImageResource(R.drawable.bookshelf_edit_mode_yes);
              delete_bookids.add(shelfAdapter.getItem(position).getBookId());
            }
          } else if (isDownloadFlag) {
            // Download mode mirrors delete mode, toggling the id in download_bookids.
            if (download_bookids.contains(shelfAdapter.getItem(position).getBookId())) {
              ((ImageView) view.findViewById(R.id.books_icon_del)).setImageResource(R.drawable.bookshelf_edit_mode_no);
              List<Integer> d = new ArrayList<Integer>();
              d.add(shelfAdapter.getItem(position).getBookId());
              download_bookids.removeAll(d);
            } else {
              ((ImageView) view.findViewById(R.id.books_icon_del))
                  .setImageResource(R.drawable.bookshelf_edit_mode_yes);
              download_bookids.add(shelfAdapter.getItem(position).getBookId());
            }
          } else {
            if (!isDeleteFlag && !isDownloadFlag) {
              BookEntry entry = shelfAdapter.getItem(position);
              // getItem gives null when the SparseArray has no entry for the position; the user
              // then gets a toast instead of the reader.
              if (entry != null) {
                Intent intent = new Intent(activity, ReadBookActivity.class);
                intent.putExtra("book_id", entry.getBookId());
                intent.putExtra("title", entry.getTitle());
                intent.putExtra("from", "bookshelf");
                intent.putExtra("last_read_chapter_id", entry.getLastReadChapterId());
                // Started for a result with request code 0, so the activity is called back when
                // the reader closes.
                activity.startActivityForResult(intent, 0);
              } else {
                DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, activity
                    .getString(R.string.book_sunhuai_reset_download), false);
              }
            }
          }
        }
      }
    });

    bookshelf_gridview.setOnItemLongClickListener(new OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long id) {

        // The action dialog opens only in normal mode and only for a real book, not the ad slot.
        // Returning true consumes the long press so the plain click handler does not also run.
        if (!isDeleteFlag && !isDownloadFlag && shelfAdapter.getItem(position) != null) {
          showBookDialogAlert(activity, shelfAdapter.getItem(position), position);
        }
        return true;
      }
    });
    check_refresh_linear.setOnClickListener(clickCheckUpdate());
    download_more_linear.setOnClickListener(clickDownload());
    delete_book_linear.setOnClickListener(clickDeleteBooks());
  }

  /**
   * Leaves delete mode without emptying delete_bookids; the list is emptied the next time delete
   * mode is entered.
   */
  private OnClickListener clickDeleteNo() {

    return new OnClickListener() {

      @Override
      public void onClick(View arg0) {

        isDeleteFlag = false;
        refreshBookShelf(false);
      }
    };
  }

  /**
   * An empty selection only produces a toast. Otherwise the bottom confirm popup opens with key 2
   * and the whole selection list.
   */
  private OnClickListener clickDeleteYes() {

    return new OnClickListener() {

      @Override
      public void onClick(View arg0) {

        if (delete_bookids != null && delete_bookids.size() <= 0) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.please_choose_delete_book_text), false);
        } else {
          showDeleteBookPromptAlert(activity, activity.getString(R.string.delete_books_promt_text), 2, delete_bookids);
        }
      }
    };
  }

  /**
   * Enters delete mode unless the shelf holds no books. The redraw then shows the delete bar and
   * an unchecked icon on every tile.
   */
  private OnClickListener clickDeleteBooks() {

    return new OnClickListener() {

      @Override
      public void onClick(View arg0) {

        if (book_shelf_books != null && book_shelf_books.size() == 0) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.book_shelf_no_books), false);
        } else {
          isDeleteFlag = true;
          refreshBookShelf(false);
        }
      }
    };
  }

  /**
   * Builds the "id_chapter" string for the shelf and starts an update request. firstFlag is false,
   * so the user is told when nothing changed.
   */
  public View.OnClickListener clickCheckUpdate() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        if (book_shelf_books != null && book_shelf_books.size() == 0) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.book_shelf_no_books), false);
        } else if (!NetworkUtils.isNetWorkAvailable(activity)) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.please_check_network_connect), false);
        } else {
          String ids = buildBookChapterIds();
          // buildBookChapterIds returns an empty string rather than null when no book qualifies,
          // so this test passes whenever the shelf is not empty.
          if (ids != null) {
            requestUpdateChapterCount(ids, false);
          }
        }
      }
    };
  }

  /**
   * Leaves download mode; download_bookids keeps its contents until download mode is entered
   * again.
   */
  public View.OnClickListener clickDownloadNo() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        isDownloadFlag = false;
        refreshBookShelf(false);
      }
    };
  }

  /**
   * Checks the network, then a non-empty selection, then storage. Only after all three pass does
   * it leave download mode and either queue the books or ask about mobile data.
   */
  public View.OnClickListener clickDownloadYes() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        if (!NetworkUtils.isNetWorkAvailable(activity)) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.please_check_network_connect), false);
        } else if (download_bookids != null && download_bookids.size() <= 0) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.please_choose_download_book_text), false);
        } else {
          if (!OtherUtils.existSD()) {
            DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
                activity.getString(R.string.common_msg_nosdcard), false);
            return;
          }
          // Refreshing in normal mode does not empty download_bookids, so the ids stay available
          // to the loop below and to the dialog's flag-2 confirm handler.
          isDownloadFlag = false;
          refreshBookShelf(false);
          // Without Wi-Fi the user is asked first. Flag 2 makes the confirm button queue every
          // selected id, and downflag 0 picks the plain layout that shows the passed message.
          if (!NetworkUtils.isWifiActive(activity)) {
            showPromptGameAlert(2, 0, activity.getString(R.string.system_network_prompt), activity
                .getString(R.string.system_content_nowifi_download), activity.getString(R.string.pouse_download),
                activity.getString(R.string.network_more), null, 0);
          } else {
            noDownload = true;
            // Each selected id is fetched fresh from the DAO before it is handed to the shared
            // downloader.
            for (int i = 0; i < download_bookids.size(); i++) {
              BaseActivity.bookDownloader
                  .startDownload(activity.bookDao.fetchBook(download_bookids.get(i)));
            }
          }
        }

      }
    };
  }

  /**
   * While the downloader still holds entries, pressing the download button only shows a toast; the
   * shelf cannot enter download mode.
   */
  public View.OnClickListener clickDownload() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {

        if (BaseActivity.bookDownloader != null && BaseActivity.bookDownloader.size() > 0) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text, "书籍下载中...", false);
        } else {
          // Double-tap guard: a first click records its time and goes on; a click within 200 ms of
          // it is dropped. A later click resets the time to 0 and goes on. For example, clicks at
          // 1000, 1100 and 1500 ms: the first passes and stores 1000, the second returns (100 <
          // 200), and the third passes and resets to 0, so the click after it passes again.
          long lcurrent = System.currentTimeMillis();
          if (0 == click_download_time) {
            click_download_time = lcurrent;
          } else {
            if (lcurrent - click_download_time < 200) {
              return;
            }
            click_download_time = 0;
          }
          if (book_shelf_books != null && book_shelf_books.size() == 0) {
            DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
                activity.getString(R.string.book_shelf_no_books), false);
          } else if (!NetworkUtils.isNetWorkAvailable(activity)) {
            DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
                activity.getString(R.string.please_check_network_connect), false);
          } else {
            isDownloadFlag = true;
            refreshBookShelf(false);
          }
        }
      }
    };
  }

  /**
   * 0 means no click is recorded; any other value is the time in milliseconds of the last click
   * that passed the guard.
   */
  private long click_download_time = 0;

  /**
   * The dialog is shown before its window content is replaced, because an AlertDialog builds its
   * own content when first shown and would overwrite an earlier setContentView. Devices below API
   * 14 get a separate layout.
   */
  private void showBookDialogAlert(Context context, final BookEntry book, final int index) {

    final AlertDialog dlg = new AlertDialog.Builder(context).create();
    dlg.show();
    Window window = dlg.getWindow();
    if (Build.VERSION.SDK_INT < 14) {
      window.setContentView(R.layout.shelf_alert_dialog);
    } else {
      window.setContentView(R.layout.shelf_alert_dialog_hsdk);
    }

    ImageView calcel_alert = (ImageView) window.findViewById(R.id.cancel_alert);
    TextView book_title = (TextView) window.findViewById(R.id.book_title);
    TextView download_noread = (TextView) window.findViewById(R.id.download_noread);
    TextView look_detail_book = (TextView) window.findViewById(R.id.look_detail_book);
    TextView look_book_dir = (TextView) window.findViewById(R.id.look_book_dir);
    TextView delete_book = (TextView) window.findViewById(R.id.delete_book);

    book_title.setText(book.getTitle());
    dlg.setCanceledOnTouchOutside(true);
    calcel_alert.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.cancel();
      }
    });

    // Downloads this book's unread chapters. On mobile data it asks first, using flag 1 so confirm
    // downloads this one book and downflag 1 so the dialog uses the file-size layout.
    download_noread.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // The action dialog is closed before any toast or follow-up dialog, so the two never
        // overlap.
        dlg.cancel();
        if (!NetworkUtils.isNetWorkAvailable(activity)) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.please_check_network_connect), false);
        } else {
          if (!NetworkUtils.isWifiActive(activity)) {
            showPromptGameAlert(1, 1, activity.getString(R.string.system_network_prompt), activity
                .getString(R.string.system_content_nowifi_download), activity.getString(R.string.pouse_download),
                activity.getString(R.string.network_more), book, index);
          } else {
            noDownload = true;
            // downloadBook may refuse with a toast (no storage or already queued). The refresh
            // then redraws so a queued book shows its waiting status.
            downloadBook(book);
            refreshBookShelf(false);
          }
        }
      }
    });

    look_detail_book.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.cancel();
        if (!NetworkUtils.isNetWorkAvailable(activity)) {
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.please_check_network_connect), false);
        } else {
          // The detail page needs the network; the directory action below opens without any
          // network check.
          BaseActivity.jumpToBookDetail(activity, book.getBookId(), "bookshelf");
        }
      }

    });
    look_book_dir.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        dlg.cancel();
        Intent intent = new Intent(activity, ReadBookDirectoryActivity.class);
        intent.putExtra("book_id", book.getBookId());
        intent.putExtra("title", book.getTitle());
        intent.putExtra("last_read_chapter_id", book.getLastReadChapterId());
        intent.putExtra("from", "bookshelf");
        activity.startActivity(intent);
      }
    });

    delete_book.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // A single-id list goes to the same popup as bulk deletion, with key 1 and the book title
        // in quotes as the message.
        List<Integer> bid = new ArrayList<Integer>();
        bid.add(book.getBookId());
        showDeleteBookPromptAlert(activity, "确定要删除" + '"' + book.getTitle() + '"' + "吗？", 1, bid);
        // The popup is a PopupWindow anchored on the activity's decor view, not a child of this
        // dialog, so cancelling the dialog afterwards leaves it showing.
        dlg.cancel();
      }
    });

  }

  /**
   * Shows a bottom popup with a checkbox row that toggles deleteFileFlag. On confirm one worker
   * deletes each record and downloader entry, starts a second worker for folder cleanup, then
   * returns to the UI thread to close the progress dialog, leave delete mode and reload the shelf.
   */
  public void showDeleteBookPromptAlert(Context context, String showcontent, int key, List<Integer> bid) {

    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = activity.getWindow().getDecorView();
    View view = layoutInflater.inflate(R.layout.delete_book_alert_dialog, null);
    TextView content = (TextView) view.findViewById(R.id.content);
    LinearLayout delete_local_file_linear = (LinearLayout) view.findViewById(R.id.delete_local_file_linear);
    final ImageView delete_localfile = (ImageView) view.findViewById(R.id.delete_file_check);
    LinearLayout comfirm = (LinearLayout) view.findViewById(R.id.delete_linear);
    LinearLayout cancel = (LinearLayout) view.findViewById(R.id.cancel_linear);
    deleteFileFlag = true;
    // A new PopupWindow replaces activity.exitPop on every call, and a window that was just
    // created is not showing, so the branch below runs on every call.
    activity.exitPop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    if (!activity.exitPop.isShowing()) {
      activity.exitPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
      content.setText(showcontent);
      delete_local_file_linear.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {

          // Each tap flips deleteFileFlag and swaps the checkbox background to match.
          if (deleteFileFlag) {
            delete_localfile.setBackgroundResource(R.drawable.bookshelf_delete_xunwen_no);
            deleteFileFlag = false;
          } else {
            delete_localfile.setBackgroundResource(R.drawable.bookshelf_delete_xunwen_yes);
            deleteFileFlag = true;
          }
        }
      });
      comfirm.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {

          activity.exitPop.dismiss();
          activity.progressDialog = CustomProgressDialog.createDialog(activity, false);
          activity.progressDialog.setMessage(activity.getString(R.string.delete_books));
          activity.progressDialog.show();

          new Thread(new Runnable() {

            @Override
            public void run() {

              // Each id is removed from the DAO; when the shared downloader still tracks it, its
              // entry is deleted there too. A null or empty list skips straight to cleanup and the
              // refresh.
              if (bid != null) {
                if (bid.size() > 0) {
                  for (int i = 0; i < bid.size(); i++) {
                    activity.bookDao.deleteBook(bid.get(i));
                    if (IndexActivity.bookDownloader.exists(bid.get(i))) {
                      IndexActivity.bookDownloader.delete(bid.get(i));
                    }

                  }
                }
              }
              // Folder cleanup runs on its own thread, so the UI refresh below does not wait for
              // disk deletion. deleteFileFlag is read when that thread runs.
              new Thread(new Runnable() {

                @Override
                public void run() {

                  if (deleteFileFlag) {
                    deleteAllBookFile();
                  }
                }

                private void deleteAllBookFile() {

                  // Scans every subfolder of the book save path and reads each folder name as a
                  // book id. A folder is removed only when the DAO holds no book with that id, so
                  // folders of books still on the shelf remain, while any leftover folder of a
                  // book no longer stored is removed, not only those just deleted.
                  File file = new File(OtherUtils.getBookSavePath());
                  if (file != null) {
                    if (file.exists()) {
                      if (file.isDirectory()) {
                        File[] list = file.listFiles();
                        for (int i = 0; i < list.length; i++) {
                          if (list[i].isDirectory()) {
                            if (activity.bookDao.fetchBookCount(Integer.parseInt(list[i].getName())) == 0) {
                              OtherUtils.deleteDirectory(list[i].getAbsolutePath());
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }).start();
              // Back on the UI thread: the progress dialog is dismissed if still showing, delete
              // mode ends and the shelf is reloaded from the DAO so deleted books disappear.
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                  if (activity.progressDialog != null) {
                    if (activity.progressDialog.isShowing()) {
                      activity.progressDialog.dismiss();
                    }
                  }
                  activity.index_book_shelf.isDeleteFlag = false;
                  activity.index_book_shelf.refreshBookShelf(true);
                }
              });
            }
          }).start();
        }
      });

      cancel.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {

          activity.exitPop.dismiss();

        }
      });
    }
  }

  /**
   * flag chooses the confirm action: 1 downloads the given book and 2 queues every id in
   * download_bookids. downflag 0 uses the plain layout with showcontent as its message; any other
   * value uses the file-size layout with a fixed message and ignores showcontent.
   */
  public void showPromptGameAlert(int flag, int downflag, String topPromt, String showcontent, String comfirmtxt,
      String canceltxt, final BookEntry book, final int index) {

    final AlertDialog dlg = new AlertDialog.Builder(activity).create();
    dlg.show();
    Window window = dlg.getWindow();
    if (downflag == 0) {
      if (Build.VERSION.SDK_INT < 14) {
        window.setContentView(R.layout.alert_dialog_1);
      } else {
        window.setContentView(R.layout.alert_dialog);
      }
      TextView content = (TextView) window.findViewById(R.id.content);
      content.setText(showcontent);
    } else {
      if (Build.VERSION.SDK_INT < 14) {
        window.setContentView(R.layout.alert_dialog_lsdk);
      } else {
        window.setContentView(R.layout.alert_dialog_hsdk);
      }
      no_wifi_notice_text = (TextView) window.findViewById(R.id.filesize);
      TextView content = (TextView) window.findViewById(R.id.content);
      content.setText(activity.getString(R.string.system_content_nowifi_download1));
    }

    TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
    toppromt.setText(topPromt);
    TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
    comfirm.setText(comfirmtxt);

    // networkFlag is cleared each time the dialog opens; only the cancel button with flag 1 sets
    // it true.
    activity.networkFlag = false;
    comfirm.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        switch (flag) {
        case 1:
          activity.networkFlag = false;
          isUpdateFlag = true;
          downloadBook(book);
          // Accepting a download over mobile data stores 1 under "chche_3g_network_flag";
          // declining in the flag-1 case stores 0. commit writes synchronously before the dialog
          // closes.
          PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("chche_3g_network_flag", 1).commit();
          break;
        case 2:
          isUpdateFlag = true;
          // Relies on download_bookids kept from clickDownloadYes, which left download mode
          // without emptying the list.
          for (int i = 0; i < download_bookids.size(); i++) {
            BaseActivity.bookDownloader.startDownload(activity.bookDao
                .fetchBook(download_bookids.get(i)));
          }
          PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("chche_3g_network_flag", 1).commit();
          break;
        }
        dlg.cancel();
        dlg.dismiss();
      }
    });

    TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
    cancel.setText(canceltxt);
    cancel.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // Only flag 1 does work on cancel; cancelling a flag-2 dialog just closes it, and the
        // selected books are not queued.
        switch (flag) {
        case 1:
          activity.networkFlag = true;
          // The forced refresh reloads the books and redraws; the posted notify below redraws once
          // more after it.
          refreshBookShelf(true);
          activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

              shelfAdapter.notifyDataSetChanged();
            }
          });
          PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("chche_3g_network_flag", 0).commit();
          break;
        }
        dlg.cancel();
        dlg.dismiss();
      }
    });
  }

  /***
   * 清除动画效果
   */
  public void clearOperatingAnim() {
    // Clears the refresh icon only when the animation has started at some point.
    if ((null != check_refresh_img) && operatingAnim.hasStarted()) {
      check_refresh_img.clearAnimation();
    }
  }

  /***
   * 开始动画
   */
  public void startOperatingAnim() {
    // Restarts the refresh animation only if it has run before; an animation that never started is
    // left alone, so the first start goes through updateImgStartAnimation.
    if ((null != operatingAnim) && (null != check_refresh_img) && operatingAnim.hasStarted()) {
      check_refresh_img.clearAnimation();
      check_refresh_img.startAnimation(operatingAnim);
    }
  }

  /**
   * With force_refresh_data the books are reloaded from the DAO on the caller's thread; view
   * changes always go to the UI thread. Entering delete or download mode empties that mode's
   * selection list, so every visit starts with nothing picked, and any toggles made before the
   * refresh are lost.
   */
  public void refreshBookShelf(final boolean force_refresh_data) {

    if (force_refresh_data) {
      book_shelf_books = activity.bookDao.fetchBooks();
    }
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        if (isDeleteFlag) {// 删除书籍
          downloadbooks_linearlayout.setVisibility(View.GONE);
          check_down_del_linear.setVisibility(View.GONE);
          delete_cancel_linear.setVisibility(View.VISIBLE);
          if (delete_bookids != null && delete_bookids.size() > 0) {
            delete_bookids.clear();
          }
          shelfAdapter.notifyDataSetChanged();
        } else if (isDownloadFlag) {// 下载模式
          check_down_del_linear.setVisibility(View.GONE);
          delete_cancel_linear.setVisibility(View.GONE);
          downloadbooks_linearlayout.setVisibility(View.VISIBLE);
          if (download_bookids != null && download_bookids.size() > 0) {
            download_bookids.clear();
          }
          shelfAdapter.notifyDataSetChanged();
        } else {// 默认书架
          check_down_del_linear.setVisibility(View.VISIBLE);
          delete_cancel_linear.setVisibility(View.GONE);
          downloadbooks_linearlayout.setVisibility(View.GONE);
          shelfAdapter.notifyDataSetChanged();

        }
      }
    });
  }

  /**
   * A true argument starts the download animation only on the change from not showing; later true
   * calls leave it running. A false argument always stops it and restores the idle icon. For
   * example, three progress reports with true start it once, and one false stops it.
   */
  public void downloadImgAnimation(boolean bshow) {

    if (downloading_img != null) {
      if (bshow) {
        if (!this.bshow) {
          this.bshow = bshow;
          downloading_img.setImageResource(R.drawable.bookshelf_downloading);
          downloading_img.clearAnimation();
          downloading_img.startAnimation(operatingAnim_downloading);
        }
      } else {
        this.bshow = bshow;
        downloading_img.clearAnimation();
        downloading_img.setImageResource(R.drawable.bookshelf_bottom_icon_down);
      }
    }

  }

  /**
   * Builds "bookId_lastChapterId," for each shelf book with a positive id that the DAO still
   * returns, keeping the trailing comma. Books 12 with last chapter 340 and 7 with last chapter 5
   * give "12_340,7_5,". The chapter id comes from the shelf entry, not from the fresh DAO record,
   * and an empty string is returned when no book qualifies.
   */
  public String buildBookChapterIds() {

    String str = "";
    if (null != book_shelf_books && book_shelf_books.size() > 0) {
      for (int i = 0; i < book_shelf_books.size(); i++) {
        if (book_shelf_books.get(i) != null && book_shelf_books.get(i).getBookId() > 0) {
          BookEntry book = activity.bookDao.fetchBook(book_shelf_books.get(i).getBookId());
          if (book != null) {
            int last_chapter_id = book_shelf_books.get(i).getLastChapterId();
            str = str + book_shelf_books.get(i).getBookId() + "_" + last_chapter_id + ",";
          }
        }
      }
    }
    return str;
  }

  /**
   * Sends handler message 6 before the request and disables the refresh button while the worker
   * runs. The finally block re-enables both bottom buttons and sends message 7 on every outcome,
   * including success.
   */
  public void requestUpdateChapterCount(final String bookids, final boolean firstFlag) {

    if (IndexActivity.myHandler != null) {
      IndexActivity.myHandler.obtainMessage(6).sendToTarget();
    }

    check_refresh_linear.setClickable(false);

    new Thread(new Runnable() {

      @Override
      public void run() {

        try {
          String url = "http://pc.novelshelf.example:8088/mobile/book/update";
          Map<String, Object> params = new HashMap<String, Object>();
          // The whole id string from buildBookChapterIds is sent as the single "params" value.
          params.put("params", bookids);
          String content = WebUtils.doGet(url, params);
          // A null or empty reply is treated as a timeout: a toast, message 7 and a re-enabled
          // button, followed by the same steps again in finally.
          if (null != content && !TextUtils.isEmpty(content)) {
            JSONObject jsonObject = new JSONObject(content);
            update_books = jsonObject.getJSONArray("books");
            for (int i = 0; i < update_books.length(); i++) {
              // Entries whose JSON text has no "book_id" are skipped, and ids the DAO no longer
              // holds are ignored.
              if (update_books.getJSONObject(i).toString().contains("book_id")) {
                BookEntry book_entry = activity.bookDao.fetchBook(update_books.getJSONObject(i).getInt(
                    "book_id"));
                if (book_entry != null) {
                  // A book is marked new when the server answers "ok", when its version differs
                  // from the stored one, or when it has stored chapters and their count differs
                  // from "last_chapter_number". Each case stores the server version, saves the
                  // book and requests a new chapter list. Otherwise a book with no stored chapters
                  // only gets its list requested, without being marked new.
                  if (update_books.getJSONObject(i).getString("results").equals("ok")) {// 后台需要更新
                    hava_update = true;
                    book_entry.setHasNew(1);
                    book_entry.setVersion(update_books.getJSONObject(i).getInt("version"));
                    book_entry.save(activity.bookDao);
                    BaseActivity.bookDownloader.requestChapterList(book_entry);
                  } else if (update_books.getJSONObject(i).getInt("version") != book_entry.getVersion()) { // 版本变更
                    hava_update = true;
                    book_entry.setHasNew(1);
                    book_entry.setVersion(update_books.getJSONObject(i).getInt("version"));
                    book_entry.save(activity.bookDao);
                    BaseActivity.bookDownloader.requestChapterList(book_entry);
                  } else if (book_entry.getChapterCount(activity.bookDao) > 0
                      && update_books.getJSONObject(i).getInt("last_chapter_number") != book_entry
                          .getChapterCount(activity.bookDao)) { // 章节总数和服务器不同
                    hava_update = true;
                    book_entry.setHasNew(1);
                    book_entry.setVersion(update_books.getJSONObject(i).getInt("version"));
                    book_entry.save(activity.bookDao);
                    BaseActivity.bookDownloader.requestChapterList(book_entry);
                  } else {
                    if (activity.bookDao.fetchChapterCount(book_entry.getBookId()) == 0) {
                      BaseActivity.bookDownloader.requestChapterList(book_entry);
                    }
                  }
                }
              }
            }
            // Only a manual check (firstFlag false) that found nothing shows the no-update toast;
            // an automatic first check stays silent. When something changed, the flag is reset and
            // the shelf reloaded so new badges appear.
            if (!hava_update && !firstFlag) {
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                  DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
                      activity.getString(R.string.no_update_chapters), false);
                }
              });
            } else if (hava_update) {
              hava_update = false;
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                  refreshBookShelf(true);
                }
              });
            }
          } else {
            DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
                activity.getString(R.string.connect_net_timeout), false);
            if (IndexActivity.myHandler != null) {
              IndexActivity.myHandler.obtainMessage(7).sendToTarget();
            }
            check_refresh_linear.setClickable(true);
          }

        } catch (JSONException e) {
          // A malformed reply shows the timeout toast; the finally block still re-enables the
          // buttons.
          e.printStackTrace();
          DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
              activity.getString(R.string.connect_net_timeout), false);
        } finally {
          activity.index_book_shelf.check_refresh_linear.setClickable(true);
          activity.index_book_shelf.download_more_linear.setClickable(true);
          if (IndexActivity.myHandler != null) {
            IndexActivity.myHandler.obtainMessage(7).sendToTarget();
          }
        }
      }
    }).start();
  }

  /**
   * Needs external storage, and refuses a book the shared downloader already tracks, so the same
   * book is never queued twice from here.
   */
  private void downloadBook(BookEntry book) {

    // If there is not SDcard
    if (!OtherUtils.existSD()) {
      DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
          activity.getString(R.string.common_msg_nosdcard), false);
      return;
    }
    if (null != BaseActivity.bookDownloader.get(book.getBookId())) {
      DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
          activity.getString(R.string.allready_download_chapters), false);
      return;
    }
    BaseActivity.bookDownloader.startDownload(book);
  }

  /**
   * Unlike startOperatingAnim, this starts the refresh animation even if it never ran before.
   */
  public void updateImgStartAnimation() {

    if (operatingAnim != null) {
      check_refresh_img.startAnimation(operatingAnim);
    }
  }

  public void updateImgStopAnimation() {

    check_refresh_img.clearAnimation();
  }

  /**
   * Maps grid positions to shelf books, reserving position 3 for the ad, and draws each tile
   * according to the current mode and download state.
   */
  public class BookShelfAdapter extends BaseAdapter {

    public ImageCache imageCache = null;
    private ImageLoader mImageLoader;// 图片缓存

    public BookShelfAdapter() {

      imageCache = new ImageCache();
      mImageLoader = new ImageLoader(activity);
    }

    @Override
    public int getCount() {

      // With an ad the count gains one slot only when there are at least three books: 5 books give
      // 6 tiles, 2 books give 2. Without an ad it equals the book count, and a null collection
      // gives 0.
      return (null != book_shelf_books) ? (activity.index_yule.bookshelf_ad != null ? (book_shelf_books.size() >= 3 ? book_shelf_books
          .size() + 1 : book_shelf_books.size()) : book_shelf_books.size()) : 0;
    }

    @Override
    public BookEntry getItem(int position) {

      BookEntry entry = null;
      if (null != book_shelf_books) {
        // With the ad slot present, position 3 maps to null and every later position shifts back
        // by one, so position 5 reads key 4. Positions 0 to 2, and every position when there is no
        // ad slot, read the same key.
        if (book_shelf_books.size() >= 3 && activity.index_yule.bookshelf_ad != null) {
          if (position == 3) {
            return entry;
          } else if (position > 3) {
            return book_shelf_books.get(position - 1);
          }
        }
        entry = book_shelf_books.get(position);
      }
      return entry;
    }

    @Override
    public long getItemId(int position) {

      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

      // A recycled view carries its ViewHolder as its tag, so lookups run only for a newly
      // inflated tile.
      ViewHolder holder;
      if (null == convertView) {
        holder = new ViewHolder();
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      if (null == convertView) {
        convertView = LayoutInflater.from(activity).inflate(R.layout.books_shelf_newitem, parent, false);
        holder.book_image = (ImageView) convertView.findViewById(R.id.book_image);
        holder.book_title_frame = (TextView) convertView.findViewById(R.id.book_title_frame);
        holder.books_update_icon = (ImageView) convertView.findViewById(R.id.books_update_icon);
        holder.books_edit_bggray = (ImageView) convertView.findViewById(R.id.book_image_edit_gray);
        holder.books_icon_del = (ImageView) convertView.findViewById(R.id.books_icon_del);
        holder.book_title = (TextView) convertView.findViewById(R.id.book_title);
        holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        holder.downloadStatus = (TextView) convertView.findViewById(R.id.downloadStatus);
        convertView.setTag(holder);

      }
      // The ad tile reuses the book layout: default cover, then the ad image through the loader,
      // and the ad title. A missing JSON key is only logged.
      if (position == 3 && activity.index_yule.bookshelf_ad != null) {
        if (activity.index_yule.bookshelf_ad != null) {
          try {
            holder.book_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.public_moren));
            holder.book_title_frame.setVisibility(View.VISIBLE);
            mImageLoader.DisplayImage(activity.index_yule.bookshelf_ad.getString("image"),
                holder.book_image, holder.book_title_frame, false);
            holder.book_title.setText(activity.index_yule.bookshelf_ad.getString("title"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          convertView.setVisibility(View.GONE);
        }
      } else {
        BookEntry book = getItem(position);

        if (null != book) {
          holder.book_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.public_moren));
          holder.book_title_frame.setText(book.getTitle() + "");
          holder.book_title_frame.setVisibility(View.VISIBLE);
          String cover_img = book.getCoverImg();
          // The cover is always requested through the loader. The last argument is false on Wi-Fi
          // or when "allow_ttg_download_img_flag" (default 1) is 1, and true otherwise.
          if (NetworkUtils.isWifiActive(activity)
              || PreferenceManager.getDefaultSharedPreferences(activity).getInt("allow_ttg_download_img_flag", 1) == 1) {
            if (!TextUtils.isEmpty(cover_img)) {
              mImageLoader.DisplayImage(cover_img, holder.book_image, holder.book_title_frame, false);
            }
          } else {
            if (!TextUtils.isEmpty(cover_img)) {
              mImageLoader.DisplayImage(cover_img, holder.book_image, holder.book_title_frame, true);
            }
          }
          if (book.getTitle() != null && !"".equals(book.getTitle())) {
            holder.book_title.setText(book.getTitle());
          }

          // In either edit mode the tile gets the gray overlay and a check icon. The icon is reset
          // to unchecked before the selection is tested, because a recycled view may still show
          // another book's checked state.
          if (isDeleteFlag || isDownloadFlag) {
            if (isDeleteFlag && delete_bookids == null) {
              delete_bookids = new ArrayList<Integer>();
            }
            if (isDownloadFlag && download_bookids == null) {
              download_bookids = new ArrayList<Integer>();
            }
            holder.books_edit_bggray.setVisibility(View.VISIBLE);
            holder.books_icon_del.setVisibility(View.VISIBLE);
            holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
            if (isDeleteFlag && (delete_bookids != null && delete_bookids.size() > 0)) {
              if (delete_bookids.contains(book.getBookId())) {
                holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_yes);
              }else {
                holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
              }
            } else if (isDownloadFlag && (download_bookids != null && download_bookids.size() > 0)) {
              if (download_bookids.contains(book.getBookId())) {
                holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_yes);
              }else {
                holder.books_icon_del.setImageResource(R.drawable.bookshelf_edit_mode_no);
              }
            }
          } else {
            holder.books_edit_bggray.setVisibility(View.GONE);
            holder.books_icon_del.setVisibility(View.GONE);
          }
          // 有新章节
          if ((book.getHasNew() > 0) && (!isDeleteFlag)) {
            holder.books_update_icon.setVisibility(View.VISIBLE);
          } else {
            holder.books_update_icon.setVisibility(View.GONE);
          }

          // In normal mode a book the downloader tracks gets the overlay and a waiting label, with
          // the progress bar hidden until updateView reports progress. Other books have all three
          // hidden.
          if (!isDeleteFlag && !isDownloadFlag) {
            if (BaseActivity.bookDownloader.get(book.getBookId()) != null) {
              holder.books_edit_bggray.setVisibility(View.VISIBLE);
              holder.downloadStatus.setVisibility(View.VISIBLE);
              holder.progressBar.setVisibility(View.GONE);
              holder.downloadStatus.setText("等待下载");
            } else {
              holder.books_edit_bggray.setVisibility(View.GONE);
              holder.downloadStatus.setVisibility(View.GONE);
              holder.progressBar.setVisibility(View.GONE);
            }
          }
        }
      }
      return convertView;
    }

    class ViewHolder {

      ImageView book_image;
      TextView book_title_frame;
      ImageView books_update_icon;
      ImageView books_icon_del;
      ImageView books_edit_bggray;
      TextView book_title;
      ProgressBar progressBar;
      TextView downloadStatus;
    }

    /**
     * Finds the book's index on the shelf and turns it into a grid position, adding one after the
     * ad slot. Subtracting the first visible position gives the child index. For example, index 4
     * with an ad and first visible position 2 gives position 5 and child 3; tiles off screen are
     * skipped.
     */
    public synchronized void updateView(int book_id, int count, int download_count) {

      int pos = -1;
      for (int i = 0; i < book_shelf_books.size(); i++) {
        if (book_id == book_shelf_books.get(i).getBookId()) {
          pos = i;
          break;
        }
      }
      if (pos != -1) {
        // Only View which is visible need to be update
        int visiblePos = bookshelf_gridview.getFirstVisiblePosition();
        // pos of 3 or more means the shelf holds at least four books, so when an ad exists its
        // slot is in the grid and the shift applies.
        int offset = (pos >= 3 && activity.index_yule.bookshelf_ad != null ? pos + 1 : pos) - visiblePos;
        if (offset >= 0) {
          if (bookshelf_gridview.getChildAt(offset) != null) {
            ViewHolder holder = (ViewHolder) bookshelf_gridview.getChildAt(offset).getTag();
            // Equal counts mean the book is finished: a completion toast for a non-empty book, the
            // overlay kept only in delete mode, and the download icon stopped. Otherwise, in
            // normal mode, the bar shows download_count out of count; 30 of 120 fills a quarter of
            // it.
            if (download_count - count == 0) {
              if (count > 0) {
                DialogUtils.showCustomToastNoImg(activity.toast, activity, R.id.toast_show_text,
                    "《" + book_shelf_books.get(pos).getTitle() + "》" + "下载完成", false);
              }
              holder.books_edit_bggray.setVisibility(isDeleteFlag ? View.VISIBLE : View.GONE);
              holder.progressBar.setVisibility(View.GONE);
              holder.downloadStatus.setVisibility(View.GONE);
              activity.index_book_shelf.downloadImgAnimation(false);
            } else if (!isDeleteFlag && !isDownloadFlag) {
              holder.books_edit_bggray.setVisibility(View.VISIBLE);
              holder.progressBar.setVisibility(View.VISIBLE);
              holder.downloadStatus.setVisibility(View.GONE);
              holder.progressBar.setMax(count);
              holder.progressBar.setProgress(download_count);
            }
          }
        }
      }
    }
  }
}
