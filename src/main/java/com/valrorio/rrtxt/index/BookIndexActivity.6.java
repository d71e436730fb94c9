package com.valrorio.rrtxt.index;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.ResultBean;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookOuterBean;
import com.valrorio.rrtxt.entrybeans.KeywordEntry;
import com.valrorio.rrtxt.entrybeans.KeywordListBean;
import com.valrorio.rrtxt.entrybeans.UpdateChapter;
import com.valrorio.rrtxt.entrybeans.UpdateChapterBean;
import com.valrorio.rrtxt.iccpbase.utils.IccpParam;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.CheckSumUtils;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookIndexActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private BookDAO bookDao = null;
	private BookOuterBean bookOuterBean;
	private Animation operatingAnim;
	private Toast toast;
	private LinearLayout progress_gobol_linear, network_promt_linearlayout, download_more_linear, check_refresh_linear;
	private ResultBean resultBean;
	private UpdateChapterBean chapterBean;
	private List<UpdateChapter> upchapters;
	private List<KeywordEntry> keywordList;
	private KeywordListBean keywordListBean;
	private boolean flags = false;
	private ImageView check_refresh_img;
	public static Handler handler;
	private BaseGetHttpTask mTask;
	private String flag = null;

	/**
	 * 获取关键字
	 */
	private void requestKeywordsData() {

		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/data/getSearchTop10";
		} else {
			url = "https://api.reader.example:9090//mobile/data/getSearchTop10";
		}

		Class<?> cObj = null;
		Class<?> dObj = null;
		Class<?> rObj = null;
		try {
			// A ClassNotFoundException is only logged, which leaves the matching class argument
			// null.
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.KeywordListBean");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.KeywordEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(null, cObj, null, dObj, null, null, rObj, false);
		mTask = new BaseGetHttpTask(this, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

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
		};
		// The first Runnable runs when the request completes and the second when it times out. An
		// empty or null flag means mResult holds the parsed bean; any other flag means mResult is
		// a ResultBean.
		mTask.execute(new Runnable() {
			public void run() {
				// mTask is reassigned by every request, so this reads whichever task was started
				// last.
				flag = mTask.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = mTask.mResult;
						if (object instanceof KeywordListBean) {
							keywordListBean = (KeywordListBean) object;
							// resultBean is shared by every request in this activity, so it is
							// cleared here; otherwise an error left by an earlier request would
							// send this success down the error path.
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) mTask.mResult;
				}

				if (resultBean != null) {
					progress_gobol_linear.setVisibility(View.GONE);
					network_promt_linearlayout.setVisibility(View.VISIBLE);
				} else {
					if (keywordListBean != null) {
						if (keywordListBean.getResult() != null && !"".equals(keywordListBean.getResult())
								&& keywordListBean.getResult().equals("error")) {
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.VISIBLE);
						}
						if (keywordListBean.getResult() != null && !"".equals(keywordListBean.getResult())
								&& keywordListBean.getResult().equals("ok")) {
							if (keywordList == null) {
								keywordList = new ArrayList<KeywordEntry>();
							}
							// Keywords are appended to any earlier ones; nothing in this method
							// clears keywordList.
							keywordList.addAll(keywordListBean.getKeywords());
							progress_gobol_linear.setVisibility(View.GONE);
							network_promt_linearlayout.setVisibility(View.GONE);
							// handler is static and must be assigned before this callback runs.
							handler.sendMessage(handler.obtainMessage(1));
						}
					}
				}

			}
		}, new Runnable() {
			public void run() {
				// 网络请求时间超时时要执行的方法
				progress_gobol_linear.setVisibility(View.GONE);
				network_promt_linearlayout.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * 更新状态的章节
	 * 
	 * @param bookids
	 * @param download
	 */
	private void requestUpdateChapterCount(String bookids, boolean download, boolean firstFlag) {
		// The refresh icon spins only for a user-started check, not for a download-triggered one.
		if (operatingAnim != null && !download) {
			check_refresh_img.startAnimation(operatingAnim);
		}
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/book/update";
		} else {
			url = "https://api.reader.example:9090//mobile/book/update";
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// All book ids are sent as the single value of "params".
		params.put("params", bookids);
		Class<?> cObj = null;
		Class<?> dObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapterBean");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapter");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params, cObj, null, dObj, null, null, rObj, false);
		mTask = new BaseGetHttpTask(mContext, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

			@Override
			public void onStateFinish(String flag, String result) {

			}

			@Override
			public void onPreStart() {

			}

			@Override
			protected String getWaitMessage() {
				return getString(R.string.checklodding);
			}

			@Override
			public void onStateError(String errorMsg) {

			}
		};
		mTask.execute(new Runnable() {
			public void run() {
				flag = mTask.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = mTask.mResult;
						if (object instanceof UpdateChapterBean) {
							chapterBean = (UpdateChapterBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 恢复界面
						if (!download) {
							check_refresh_linear.setClickable(true);
							download_more_linear.setClickable(true);
							check_refresh_img.clearAnimation();
						}
					}
				} else {
					resultBean = (ResultBean) mTask.mResult;
				}

				if (resultBean != null) {
					if (!download) {
						// On a server error the cached download state is cleared before the
						// no-update toast is shown.
						SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
						// 提示信息
						check_refresh_linear.setClickable(true);
						download_more_linear.setClickable(true);
						check_refresh_img.clearAnimation();
						toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
								R.id.toast_show_text, getString(R.string.no_update_chapters));
					}
				} else {
					if (upchapters == null) {
						upchapters = new ArrayList<UpdateChapter>();
					}

					if (chapterBean != null && chapterBean.getBooks() != null && chapterBean.getBooks().size() > 0) {
						// The database writes and view changes for the returned books run on the
						// UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								upchapters.addAll(chapterBean.getBooks());
								for (int i = 0; i < chapterBean.getBooks().size(); i++) {
									UpdateChapter entry = chapterBean.getBooks().get(i);
									if (entry != null) {
										// Integer.parseInt throws NumberFormatException when
										// book_id or version is not a decimal number.
										BookListEntry book = bookDao.fetchBookEntry(Integer.parseInt(entry.getBook_id()));
										ContentValues values = new ContentValues();
										// A version change invalidates everything stored locally
										// for the book, so its chapter files, chapter rows and
										// last-read record are dropped, and the book is marked
										// updated and not downloaded.
										if (book.getVersion() != Integer.parseInt(entry.getVersion())) {
											OtherUtils.deleteDirectory(OtherUtils.getPublicPathDir(entry.getBook_id()));
											bookDao.deleteBookChapterByBookid(entry.getBook_id());
											bookDao.updateBookChapterDownloadStatu(entry.getBook_id());// 直接更新该表的下载状态
											values.put("version", entry.getVersion());
											values.put("last_chapter_number", entry.getLast_chapter_number());
											values.put("last_chapter_id", entry.getLast_chapter_id());
											values.put("update_status", "1");
											values.put("download_status", "0");
											bookDao.updateBookInfo(entry.getBook_id(), values);// 更新book表
											// Set whenever at least one book's record was changed
											// by this response.
											flags = true;
											bookDao.deleteLastReadRecordByBookId(entry.getBook_id());
										}
										// The same ContentValues is reused, so when the version
										// branch above already ran, the version is written again
										// with these fields.
										if (entry.getResults().equals("ok")) {
											values.put("last_chapter_number", entry.getLast_chapter_number());
											values.put("last_chapter_id", entry.getLast_chapter_id());
											values.put("update_status", "1");
											values.put("download_status", "0");
											bookDao.updateBookInfo(entry.getBook_id(), values);// 更新book表
											flags = true;
										}
									}
								}
								check_refresh_linear.setClickable(true);
								check_refresh_img.clearAnimation();
								// Message 7 carries firstFlag and download; both branches send the
								// same data.
								Message msg = handler.obtainMessage(7);
								if (!download) {
									msg.getData().putBoolean("firstFlag", firstFlag);
									msg.getData().putBoolean("download", download);
									handler.sendMessage(msg);
								} else {
									msg.getData().putBoolean("firstFlag", firstFlag);
									msg.getData().putBoolean("download", download);
									handler.sendMessage(msg);
								}
							}

						});
					}

				}

			}
		}, new Runnable() {
			public void run() {
				// 网络请求时间超时时要执行的方法
				if (!download) {
					SharedprefUtil.save(mContext, "cache_book_shelf_download_state", null);
					check_refresh_linear.setClickable(true);
					download_more_linear.setClickable(true);
					check_refresh_img.clearAnimation();
					// 提示信息
					toast = DialogUtils.showCustomToastNoImg(mContext, toast, BookIndexActivity.this,
							R.id.toast_show_text, getString(R.string.connect_net_timeout));
				}
			}
		});
	}

	/**
	 * 查询版本号
	 * 
	 * @param bookids
	 * @param download
	 */
	private void requestUpdateVersion(final String bids, final String bookids, final boolean download, final boolean firstFlag) {
		// Two-step check: get_version is queried with bids, the returned versions are stored, and
		// only then is the chapter update requested with bookids. On an error, an empty list or a
		// timeout, the second step is never started.
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/book/get_version";
		} else {
			url = "https://api.reader.example:9090//mobile/book/get_version";
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", bids);
		Class<?> cObj = null;
		Class<?> dObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapterBean");
			dObj = Class.forName("com.valrorio.rrtxt.entrybeans.UpdateChapter");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params, cObj, null, dObj, null, null, rObj, false);
		mTask = new BaseGetHttpTask(mContext, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

			@Override
			public void onStateFinish(String flag, String result) {

			}

			@Override
			public void onPreStart() {

			}

			@Override
			protected String getWaitMessage() {
				return getString(R.string.checklodding);
			}

			@Override
			public void onStateError(String errorMsg) {

			}
		};
		mTask.execute(new Runnable() {
			public void run() {
				flag = mTask.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = mTask.mResult;
						if (object instanceof UpdateChapterBean) {
							chapterBean = (UpdateChapterBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) mTask.mResult;
				}

				if (resultBean == null) {
					if (upchapters == null) {
						upchapters = new ArrayList<UpdateChapter>();
					}

					if (chapterBean != null && chapterBean.getBooks() != null && chapterBean.getBooks().size() > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								upchapters.addAll(chapterBean.getBooks());
								for (int i = 0; i < chapterBean.getBooks().size(); i++) {
									UpdateChapter entry = chapterBean.getBooks().get(i);
									if (entry != null) {
										bookDao.updateBookVersion(entry.getBook_id(), entry.getVersion());
									}
								}
								// Storing 0 records that the local version numbers have been
								// synced, so this sync runs only once.
								SharedprefUtil.save(mContext, "version_update_flag", 0);// 只更新一次本地的版本号
								// Cleared so the chained update request starts with an empty
								// upchapters list.
								upchapters.clear();
								// Runs on the UI thread after all versions are written, so the
								// update check compares against the new local versions.
								requestUpdateChapterCount(bookids, download, firstFlag);
							}

						});
					}

				}

			}
		}, new Runnable() {
			public void run() {
				// 网络请求时间超时时要执行的方法
			}
		});
	}

	/**
	 * 请求书籍资料详情
	 * @param book_id
	 */
	private synchronized void requestBookDetail(String book_id) {
		String urlTemp = SharedprefUtil.get(mContext, "", "");
		String url;
		if (urlTemp != "") {
			url = "https://" + urlTemp + "/mobile/data/bookinfo";
		} else {
			url = "https://api.reader.example:9090//mobile/data/bookinfo";
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", book_id);
		params.put("is_new", "1");
		// The checksum is computed over book_id and is_new before it is added, so it is not part
		// of its own input.
		String checksum = CheckSumUtils.getCheckSum(params);
		params.put("checksum", checksum);
		Class<?> cObj = null;
		Class<?> iObj = null;
		Class<?> rObj = null;
		try {
			cObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookOuterBean");
			iObj = Class.forName("com.valrorio.rrtxt.entrybeans.BookEntry");
			rObj = Class.forName("com.valrorio.rrtxt.ResultBean");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		IccpParam iccpParam = new IccpParam(params, cObj, null, null, iObj, null, rObj, false);
		mTask = new BaseGetHttpTask(this, url, iccpParam) {

			@Override
			protected boolean isShowProgressDialog() {
				return false;
			}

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
		};
		mTask.execute(new Runnable() {
			public void run() {
				flag = mTask.flag;
				if ("".equals(flag) || flag == null) {
					try {
						Object object = mTask.mResult;
						if (object instanceof BookOuterBean) {
							bookOuterBean = (BookOuterBean) object;
							resultBean = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					resultBean = (ResultBean) mTask.mResult;
				}

				if (resultBean == null) {
					if (bookOuterBean != null) {
						if (bookOuterBean.getResult() != null && !"".equals(bookOuterBean.getResult())
								&& bookOuterBean.getResult().equals("error")) {
						}
						if (bookOuterBean.getResult() != null && !"".equals(bookOuterBean.getResult())
								&& bookOuterBean.getResult().equals("ok")) {
							String last_chapter_id = bookOuterBean.getBook().getLast_chapter_id();
							ContentValues values = new ContentValues();
							values.put("last_chapter_id", last_chapter_id);
							bookDao.updateBookInfo(bookOuterBean.getBook().getBook_id(), values);
							
							resetData(1);
						}

					}

				}
			}
		}, new Runnable() {
			public void run() {
				// 网络请求时间超时时要执行的方法

			}
		});

	}

}
