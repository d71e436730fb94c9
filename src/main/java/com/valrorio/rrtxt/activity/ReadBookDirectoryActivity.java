/*
 * Shows one book's chapter list inside the reader, lets the user reverse its order, open a
 * chapter, or start a background download of every chapter. loadData builds the book either from
 * the local store or from the intent extras. It then fills chapters from the database, and when
 * none are stored and a network is up, requestChapterList fetches them, saves them and posts
 * message 1. The static myHandler is the shared message channel: it is created in onStart and
 * cleared in onStop. Message 1 refreshes the list and scrolls to the last-read chapter, 2 reloads
 * chapters from the database, 3 reports download progress and 4 reports a failed download. The
 * per-book preference "book_order"+id (0 forward, 1 reversed) is read by the adapter, the item
 * click handler and the handler to map list rows to chapters.
 */
package com.valrorio.rrtxt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.entrys.BookEntry;
import com.valrorio.rrtxt.entrys.ChapterEntry;
import com.valrorio.rrtxt.filedownload.BookDownloader;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读页面的目录
 */
public class ReadBookDirectoryActivity extends BaseActivity {
	private LinearLayout back_image_dir_linear;
	/**
	 * Current launch intent; onNewIntent replaces it so loadData reads the newest extras.
	 */
	private Intent intent;
	private ListView listView;
	// 章节
	private SparseArray<ChapterEntry> chapters = new SparseArray<ChapterEntry>();
	/**
	 * 返回按钮的book的标题
	 */
	private TextView back_book_title;
	private DirectoryAdapter adapter;
	/**
	 * Static so other code can post to it; it is null between onStop and the next onStart, which
	 * is why requestChapterList checks it before sending.
	 */
	public static Handler myHandler;
	/**
	 * Set by loadData only when the book has a positive last-read chapter id; used to scroll the
	 * list to that chapter.
	 */
	private ChapterEntry last_read_chapter = null;
	private BookEntry book = new BookEntry();
	private LinearLayout paixu_linear;
	private TextView paixu_textview;
	private LinearLayout download_linear;
	private TextView download_all_chapter_text;
	/**
	 * Lets progress message 3 open the mobile-data prompt; showPromptGameAlert sets it to false as
	 * soon as any dialog opens, so message 3 prompts at most once per activity instance.
	 */
	private boolean networkFlag = true;
	/**
	 * 网络加载提示的LinearLayout
	 */
	private LinearLayout loading_reset_linear;
	/**
	 * 网络错误加载数据的LinearLayout
	 */
	private LinearLayout network_error_linearlayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapters_list);
		intent = getIntent();
		// 网络错误加载数据的LinearLayout
		network_error_linearlayout = (LinearLayout) findViewById(R.id.network_error_linearlayout);
		back_image_dir_linear = (LinearLayout) findViewById(R.id.back_image_dir_linear);
		back_image_dir_linear.setOnClickListener(this);

		network_error_linearlayout = (LinearLayout) findViewById(R.id.network_error_linearlayout);
		loading_reset_linear = (LinearLayout) findViewById(R.id.loading_reset_linear);
		loading_reset_linear.setOnClickListener(this);
		back_book_title = (TextView) findViewById(R.id.back_book_title);

		// 自动下载全部的
		download_linear = (LinearLayout) findViewById(R.id.download_linear);
		download_linear.setOnClickListener(this);
		download_all_chapter_text = (TextView) findViewById(R.id.download_all_chapter);

		// 方向设置
		int anyway = PreferenceManager.getDefaultSharedPreferences(this).getInt("screen_anyway_mode", 0);
		// Mode 0 keeps the orientation the screen had at creation, locking portrait if it was
		// portrait; any other mode, or mode 0 while in landscape, locks landscape.
		if (anyway == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.intent = intent;
		loadData();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A fresh handler bound to this instance on every start; loadData runs after it so the
		// message 1 it may send has a receiver.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					if (last_read_chapter != null) {
						if (PreferenceManager.getDefaultSharedPreferences(ReadBookDirectoryActivity.this).getInt(
								"book_order" + book.getBookId(), 0) == 1) {
							// In reversed order row 0 holds the last chapter, so with 50 chapters
							// and a last-read order number of 10 the row is 50 - 10 = 40; in
							// forward order it is 10 - 1 = 9. Order numbers are taken as 1-based
							// positions.
							listView.setSelection(chapters.size() - last_read_chapter.getOrderNumber());
						} else {
							listView.setSelection(last_read_chapter.getOrderNumber() - 1);
						}
					}
					break;
				case 2:
					// Rereads chapter rows from the database, but only for a real book id (greater
					// than 0).
					if (book.getBookId() > 0) {
						// 从数据库读出章节
						chapters = bookDao.fetchChapters(book.getBookId());
						adapter.notifyDataSetChanged();
					}
					break;
				case 3:
					/*
					 * 目录界面下载处理进度
					 */
					try {
						// 下载 章节
						Object obj = msg.obj;
						// msg.obj carries the downloader; a null one or one for a different book
						// id is ignored.
						BookDownloader.Downloader downloader = (BookDownloader.Downloader) obj;
						if (downloader == null) {
							break;
						}
						if (downloader.book.getBookId() != book.getBookId()) {
							// 不同本书
							break;
						} else {
							// When the network is lost, shows a toast, relabels the button so the
							// user can resume, and calls stopAll on the downloader.
							if (!NetworkUtils.isNetWorkAvailable(ReadBookDirectoryActivity.this)) {
								// 网络断开，用户手动断开和网络断开
								DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this,
										R.id.toast_show_text,
										getString(R.string.please_check_network_connect), false);
								download_all_chapter_text.setText("继续下载全部章节");

								bookDownloader.stopAll();
								break;
							}

							// 1 means the user already accepted downloading over mobile data with
							// the dialog's confirm button; 0, the default, is also written back by
							// cancel and by message 4, and means ask again.
							int tg_network_flag = PreferenceManager
									.getDefaultSharedPreferences(ReadBookDirectoryActivity.this).getInt(
											"chche_3g_network_flag", 0);
							if (!NetworkUtils.isWifiActive(ReadBookDirectoryActivity.this) && networkFlag
									&& tg_network_flag == 0) {
								// 当前不是WIFI、尚未提示过，并且tg_network_flag是0的时候才弹框
								showPromptGameAlert(
										ReadBookDirectoryActivity.this,
										getString(R.string.system_network_prompt),
										getString(R.string.system_content_nowifi_download1),
										getString(R.string.pouse_download),
										getString(R.string.network_more));
								// Skips the progress update for this message while the prompt is
								// open.
								break;
							}
						}
						if (book.getBookId() > 0) {
							int downsize = downloader.downlaod_count;
							int filesize = downloader.count;
							// Float division avoids integer truncation: 37 of 120 chapters gives
							// 0.308, shown as 30%.
							float num = (float) downsize / filesize;
							int result = (int) (num * 100);
							// 换算率
							download_all_chapter_text.setText(String.valueOf(result) + "%");
							adapter.notifyDataSetChanged();
							// At or past the total, announces completion and changes the label to
							// "继续阅读", which onClick treats as a jump to reading.
							if (downsize >= filesize) {
								// 已经下载完成
								DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this,
										R.id.toast_show_text, "《" + book.getTitle() + "》下载完成", false);
								download_all_chapter_text.setText("继续阅读");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					// Download failed: shows a toast, changes the button to offer the unread
					// chapters, and resets the mobile-data flag so the next download asks again.
					DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this, R.id.toast_show_text,
							getString(R.string.allready_download_faild), false);
					download_all_chapter_text.setText("下载未读章节");
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(ReadBookDirectoryActivity.this);
					Editor ed = sp.edit();
					// 下载失败时设置网络标记为0
					ed.putInt("chche_3g_network_flag", 0);
					ed.commit();
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Reloads on every start, so returning from the reader shows the current last-read chapter
		// and download icons.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		// Cleared before the superclass call, so messages sent afterwards find no handler; senders
		// that check for null drop their updates.
		myHandler = null;
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_reset_linear:
			// 重新加载数据
			loadData();
			break;
		case R.id.back_image_dir_linear:
			setResult(0);
			finish();
			break;
		case R.id.paixu_linear:
			// 排序
			if (chapters.size() > 0) {
				// Flips the stored order and the label, then scrolls using the same row arithmetic
				// as message 1; nothing happens while the list is empty.
				if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
						"book_order" + book.getBookId(), 0) == 0) {
					paixu_textview.setText(getResources().getString(R.string.zx_paixu_text));
					PreferenceManager
							.getDefaultSharedPreferences(this)
							.edit()
							.putInt("book_order" + book.getBookId(), 1).commit();
					// 逆向排序
					if (last_read_chapter != null) {
						listView.setSelection(chapters.size() - last_read_chapter.getOrderNumber());
					}
					adapter.notifyDataSetChanged();
				} else {
					paixu_textview.setText(getResources().getString(R.string.fx_paixu_text));
					PreferenceManager
							.getDefaultSharedPreferences(this)
							.edit()
							.putInt("book_order" + book.getBookId(), 0).commit();
					if (last_read_chapter != null) {
						listView.setSelection(last_read_chapter.getOrderNumber() - 1);
					}
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.download_linear:
			// 自动下载全部章节
			if (download_all_chapter_text.getText().toString().equals("继续阅读")) {
				// 直接读取读到哪一章节
				Intent intent = new Intent(this, ReadBookActivity.class);
				intent.putExtra("book_id", book.getBookId());
				intent.putExtra("title", book.getTitle());
				intent.putExtra("from", "directory");
				intent.putExtra("chapter_id", book.getLastReadChapterId());
				startActivity(intent);
				// Finishes so the directory does not stay behind the reader.
				finish();
				return;
			}
			// 判断网络状态
			if (!NetworkUtils.isNetWorkAvailable(this)) {
				// 用户未打开移动网络和WIFI网络
				DialogUtils.showCustomToastNoImg(toast, this, R.id.toast_show_text,
						getString(R.string.network_is_unconnect), false);
				break;
			}

			// Only a stored value other than 1 (the default) makes a non-wifi connection show the
			// confirmation dialog; otherwise the download starts directly.
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("allow_wifi_download_set_flag", 1) != 1) {
				// 链接是否是 wifi网络
				if (!NetworkUtils.isWifiActive(this)) {
					// 移动网络
					showPromptGameAlert(this, getString(R.string.system_network_prompt),
							getString(R.string.system_content_nowifi_download1),
							getString(R.string.pouse_download), getString(R.string.network_more));
					break;
				}
			}
			downloadBook();
			break;
		}
	}

	/**
	 * Stores the book first if it is not yet saved, stamping the current time as its last read
	 * time, so the book row exists before chapters are fetched. It then starts a download unless
	 * no SD card is present or a download for this book is already running.
	 */
	private void downloadBook() {
		// 下载
		if (bookDao.fetchBookCount(book.getBookId()) == 0) {
			// 数据库里没有这本书
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());// 设置日期格式
			String last_read_time = df.format(new Date());// new Date()为获取当前系统时间
			book.setLastReadTime(last_read_time);
			book.save(bookDao);
		}
		// 下载章节
		if (!OtherUtils.existSD()) {
			DialogUtils.showCustomToastNoImg(toast, this, R.id.toast_show_text, getString(R.string.common_msg_nosdcard), false);
		} else if (bookDownloader.get(book.getBookId()) != null) {
			DialogUtils.showCustomToastNoImg(toast, this, R.id.toast_show_text,
					getString(R.string.allready_download_chapters), false);
		} else {
			DialogUtils.showCustomToastNoImg(toast, this, R.id.toast_show_text,
					getString(R.string.allready_download_in_back), false);
			download_all_chapter_text.setText(getString(R.string.allready_download_chapters));
			bookDownloader.startDownload(book);
		}
	}

	// 读取书籍
	private void loadData() {
		// An absent "book_id" extra gives id 0; when the store has no such book, an unsaved entry
		// is built from the extras, with status defaulting to 1 and version to 0.
		book = bookDao.fetchBook(intent.getIntExtra("book_id", 0));
		if (book == null) {
			book = new BookEntry();
			book.setBookId(intent.getIntExtra("book_id", 0));
			book.setTitle(intent.getStringExtra("title"));
			book.setCoverImg(intent.getStringExtra("cover_img"));
			book.setStatus(intent.getIntExtra("status", 1));
			book.setLastReadChapterId(intent.getIntExtra("last_read_chapter_id", 0));
			book.setVersion(intent.getIntExtra("version", 0));
		}

		if (bookDownloader.get(book.getBookId()) != null) {
			download_all_chapter_text.setText(getString(R.string.allready_download_chapters));
		}

		// Coming from the bookshelf, the back label offers a return to the shelf; from anywhere
		// else it shows the book title.
		if (intent.getStringExtra("from").equals("bookshelf")) {
			back_book_title.setText(R.string.backtobookshelf);
		} else {
			back_book_title.setText(book.getTitle());
		}

		// 最后阅读位置
		if (book.getLastReadChapterId() > 0) {
			last_read_chapter = bookDao.fetchChapter(book.getBookId(), book.getLastReadChapterId());
		}
		// 排序
		paixu_linear = (LinearLayout) findViewById(R.id.paixu_linear);
		paixu_textview = (TextView) findViewById(R.id.paixu_textview);
		paixu_linear.setOnClickListener(this);
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("book_order" + book.getBookId(), 0) == 0) {
			paixu_textview.setText(getResources().getString(R.string.fx_paixu_text));
		} else {
			paixu_textview.setText(getResources().getString(R.string.zx_paixu_text));
		}

		// 读取书籍目录
		listView = (ListView) findViewById(R.id.listView_directory);
		// A transparent selector means pressed rows show no highlight.
		listView.setSelector(new ColorDrawable(0));

		// A new adapter and item listener are installed on every load; both read the chapters
		// field at call time.
		adapter = new DirectoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// 打开所选章节，无网络时须已有本地文件
				ChapterEntry entry = null;
				if (chapters != null && chapters.size() > 0) {
					if (PreferenceManager.getDefaultSharedPreferences(ReadBookDirectoryActivity.this)
							.getInt("book_order" + book.getBookId(), 0) == 0) {
						// Chapters are looked up by key: forward order uses the row as the key,
						// reversed order uses size - row - 1, so with 50 chapters row 0 opens key
						// 49. This relies on keys 0..size-1, as requestChapterList stores them.
						entry = chapters.get(position);
					} else {
						entry = chapters.get(chapters.size() - position - 1);
					}
				}
				// The chapter's cached file is the book's save path plus the chapter id and
				// ".rrdb"; the chapter opens if a network is up or that file exists, otherwise a
				// toast asks for a connection.
				String filename = OtherUtils.getBookSavePath(book.getBookId()) + entry.getChapterId() + ".rrdb";
				if (NetworkUtils.isNetWorkAvailable(ReadBookDirectoryActivity.this) ||
						new File(filename).exists()) {
					Intent intent = new Intent(ReadBookDirectoryActivity.this, ReadBookActivity.class);
					intent.putExtra("book_id", book.getBookId());
					intent.putExtra("title", book.getTitle());
					intent.putExtra("chapter_id", entry.getChapterId());
					intent.putExtra("cover_img", book.getCoverImg());
					intent.putExtra("version", book.getVersion());
					intent.putExtra("from", "directory");
					startActivity(intent);
					finish();
				}else {
					DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this, R.id.toast_show_text,
							getString(R.string.please_check_network_connect), false);
				}
			}
		});

		if (chapters != null) {
			chapters.clear();
		}
		chapters = bookDao.fetchChapters(book.getBookId());

		// With no stored chapters, shows the error panel when offline, or hides it and fetches
		// from the server; stored chapters are shown at once through message 1, which also
		// scrolls.
		if (chapters.size() <= 0) {
			if (!NetworkUtils.isNetWorkAvailable(this)) {
				network_error_linearlayout.setVisibility(View.VISIBLE);
			} else {
				network_error_linearlayout.setVisibility(View.GONE);
				requestChapterList();
			}
		} else {
			myHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * 请求章节列表
	 */
	private synchronized void requestChapterList() {
		String url = "http://api.bookreader.example:8088/mobile/data/menu";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", book.getBookId()); // 这里传book_id
		params.put("is_new", true);
		httpTask = new HttpTask(this, url, params) {
			@Override
			protected boolean isShowProgressDialog() {
				// Shows a progress dialog while the request runs.
				return true;
			}
		};
		httpTask.execute(new Runnable() {

			@Override
			public void run() { // 执行的方法，如果请求成功，进入这里
				// Replaced before parsing, so a failed parse leaves chapters empty rather than
				// mixing old and new rows.
				chapters = new SparseArray<ChapterEntry>();
				try {
					JSONArray chapter_list = new JSONObject(httpTask.result).getJSONArray("chapter_list");
					if (chapter_list != null && chapter_list.length() > 0) {
						// 解析数据到SparseArray<ChapterEntry> chapters
						for (int i = 0; i < chapter_list.length(); i++) {
							ChapterEntry chapter = new ChapterEntry();
							chapter.setBookId(book.getBookId());
							chapter.setChapterId(chapter_list.getJSONObject(i).getInt("id"));
							chapter.setDownloaded(0);
							chapter.setOrderNumber(chapter_list.getJSONObject(i).getInt("order_number"));
							chapter.setReaded(0);
							chapter.setSiteId(0);
							chapter.setTitle(chapter_list.getJSONObject(i).getString("title"));
							// Keys are the server's list positions 0..n-1, which the adapter and
							// click handler use as forward row indices.
							chapters.append(i, chapter);
						}
						if (chapters != null && chapters.size() > 0) {
							bookDao.insertChapters(chapters); // 保存到本地数据库
							// 刷新数据
							Message msg = new Message();
							msg.what = 1;
							if (myHandler != null) {
								myHandler.sendMessage(msg);
							}
						} else {
							DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this,
									R.id.toast_show_text, getString(R.string.readbook_chapterlist_request_error),
									false);
						}
					} else {
						DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this, R.id.toast_show_text,
								getString(R.string.have_no_data), false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this, R.id.toast_show_text,
							getString(R.string.readbook_chapterlist_request_error), false);
				}
			}
		}, new Runnable() {
			@Override
			public void run() { // 超时执行的方法
				DialogUtils.showCustomToastNoImg(toast, ReadBookDirectoryActivity.this, R.id.toast_show_text,
						getString(R.string.connect_net_timeout), false);
			}
		});
	}

	/**
	 * Maps rows to chapters through the book_order preference. Each row shows the shortened title,
	 * a left marker and bold text for the last-read chapter, and an icon and colour for whether
	 * the chapter file is cached.
	 */
	class DirectoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return chapters != null ? chapters.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return chapters != null ? chapters.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, so the view lookups happen
			// once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chapters_item, null);
				holder.book_chapter_title = (TextView) convertView.findViewById(R.id.book_chapter_title);
				holder.left_line_img = (ImageView) convertView.findViewById(R.id.left_line_img);
				holder.download_status = (ImageView) convertView.findViewById(R.id.download_status);
				holder.openPageProgress = (ProgressBar) convertView.findViewById(R.id.openPageProgress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ChapterEntry entry = null;
			if (chapters != null && chapters.size() > 0) {
				if (PreferenceManager.getDefaultSharedPreferences(ReadBookDirectoryActivity.this).getInt(
						"book_order" + book.getBookId(), 0) == 0) {
					entry = chapters.get(position);
				} else {
					entry = chapters.get(chapters.size() - position - 1);
				}
			}
			if (entry != null && entry.getTitle() != null) {
				// Strips the book title and the chapter word from the chapter title, so rows show
				// only the remaining text.
				String title = entry.getTitle().replace(book.getTitle(), "").replace(getString(R.string.textchapter), "");

				holder.book_chapter_title.setText(title);
			}
			// Compared with the book's last-read id, so the marker moves only after loadData
			// rereads the book.
			if (entry.getChapterId() == book.getLastReadChapterId()) {
				holder.left_line_img.setVisibility(View.VISIBLE);
				holder.book_chapter_title.getPaint().setFakeBoldText(true);
			} else {
				holder.book_chapter_title.getPaint().setFakeBoldText(false);
				holder.left_line_img.setVisibility(View.GONE);
			}

			// Every uncached row drawn while no download runs for this book also resets the button
			// label to "下载全部章节".
			if (!OtherUtils.chapterFileExists(entry)) {
				// 该章节没有缓存
				holder.download_status.setImageResource(R.drawable.list_down_no);
				holder.book_chapter_title.setTextColor(getResources().getColor(R.color.chapter_item_nd_color));
				if (bookDownloader.get(book.getBookId()) == null) {
					// 该书没有下载
					download_all_chapter_text.setText("下载全部章节");
				}
			} else {
				holder.download_status.setImageResource(R.drawable.list_down_yes);
				holder.book_chapter_title.setTextColor(getResources().getColor(R.color.gray_black1));
			}

			return convertView;
		}

		/**
		 * Caches a row's child views so getView skips findViewById on recycled rows.
		 */
		class ViewHolder {
			public TextView book_chapter_title;
			public ImageView left_line_img;
			public ImageView download_status;
			public ProgressBar openPageProgress;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press closes the directory directly and is reported as not handled; other
		// keys and repeats go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a two-button prompt whose layout is chosen by SDK level. Confirm starts downloadBook
	 * and stores flag 1, so progress messages stop asking. Cancel restores the download label and
	 * stores 0.
	 */
	private void showPromptGameAlert(Context context, String topPromt, String showcontent, String comfirmtxt,
			String canceltxt) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		// Shown before its window content is replaced, because an AlertDialog installs its own
		// layout when first shown and would otherwise overwrite the custom one.
		dlg.show();
		Window window = dlg.getWindow();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			window.setContentView(R.layout.alert_dialog_lsdk);
		} else {
			window.setContentView(R.layout.alert_dialog_hsdk);
		}
		TextView toppromt = (TextView) window.findViewById(R.id.top_promt);
		TextView content = (TextView) window.findViewById(R.id.content);
		toppromt.setText(topPromt);
		content.setText(showcontent);

		TextView comfirm = (TextView) window.findViewById(R.id.comfirm_button);
		comfirm.setText(comfirmtxt);
		// Cleared as soon as the dialog opens, so progress message 3 cannot open another prompt on
		// top of this one.
		networkFlag = false;
		comfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				networkFlag = false;
				// 调用下载章节
				downloadBook();
				dlg.dismiss();
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(ReadBookDirectoryActivity.this);
				Editor ed = sp.edit();
				ed.putInt("chche_3g_network_flag", 1);
				ed.commit();
			}
		});

		TextView cancel = (TextView) window.findViewById(R.id.cancel_button);
		cancel.setText(canceltxt);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				networkFlag = false;
				download_all_chapter_text.setText("下载全部章节");
				// cancel fires any cancel listener; dismiss then closes the dialog.
				dlg.cancel();
				dlg.dismiss();
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(ReadBookDirectoryActivity.this);
				Editor ed = sp.edit();
				ed.putInt("chche_3g_network_flag", 0);
				ed.commit();
			}
		});
	}

}
