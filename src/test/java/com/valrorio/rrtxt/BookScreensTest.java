/*
 * Drives the book list, rank list and book detail screens under Robolectric and checks what they
 * show once the book server answers. Each activity is started through AppStart.start with no idle
 * time. waitFor then runs the main looper in 50 ms steps until a condition on row counts or
 * visible texts holds, because the server calls finish on background threads. texts collects the
 * visible texts through AppStart.texts, rows reaches the list inside the PullDownView, and intent
 * turns alternating name and value strings into string extras.
 */
package com.valrorio.rrtxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.rrtxt.custom.PullDownView;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.index.books.BookDetailActivity;
import com.valrorio.rrtxt.index.books.BookListActivity;
import com.valrorio.rrtxt.index.books.BookRankListActivity;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;
import com.valrorio.rrtxt.read.ReadBookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The book list, rank list and book detail screens against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookScreensTest {

	/** Runs the main looper until the server's answers have made cond true. */
	static void waitFor(BooleanSupplier cond) throws Exception {
		// Each round advances the looper clock 50 ms and also sleeps 50 ms of real time so the
		// worker threads can answer, for at most 200 rounds.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// If the loop ran out with cond still false, this assertion fails the test.
		assertTrue(cond.getAsBoolean());
	}

	static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		AppStart.texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	static ListView rows(Activity activity) {
		return ((PullDownView) activity.findViewById(R.id.pull_down_view)).getListView();
	}

	static Intent intent(Class<?> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras come in name, value pairs: ("categoryid", "1") gives one extra categoryid = "1".
		// An odd count throws on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	@Test
	public void categoryListPagesRefreshesFiltersByStatusAndOpensABook() throws Exception {
		Activity list = AppStart.start(intent(BookListActivity.class, "categoryid", "1", "categorytitle", "玄幻", "from", "cate"), 0);
		ListView rows = rows(list);
		waitFor(() -> rows.getCount() == 11); // page 1 (10 of 11 books) and the "more" footer
		// Selecting the tenth row brings the footer near, which loads the next page. Then the
		// eleventh book arrives, and with all 11 loaded the footer is hidden, though the list
		// still counts 12 rows.
		rows.setSelection(9);
		waitFor(() -> rows.getCount() == 12 && texts(list).contains("玄冰之门"));
		assertEquals(View.GONE, list.findViewById(R.id.pulldown_footer_rel).getVisibility());
		rows.setSelection(0);
		waitFor(() -> rows.getFirstVisiblePosition() == 0);
		PullDownView pull = (PullDownView) list.findViewById(R.id.pull_down_view);
		long t = SystemClock.uptimeMillis();
		// A 290-px pull down: press at y 10, move to y 300 and release there, all at x 100 and
		// time t.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		waitFor(() -> rows.getCount() == 11); // refreshed: page 1 again

		list.findViewById(R.id.end_linear).performClick();
		waitFor(() -> rows.getCount() == 6 && !texts(list).contains("星河旅人")); // the 5 finished books
		// The first finished book's row shows its status image.
		assertTrue(rows.getChildAt(0).findViewById(R.id.book_status_img).isShown());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// getNextStartedActivity returns the intent the row click started, so no detail screen is
		// actually run.
		assertEquals(BookDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// a search opened offline finds its books once the network is back and retry is tapped
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(cm);
		// The active network is kept so it can be put back; with it set to null, getActiveNetwork
		// returns null and ActivityUtils reports no network.
		NetworkInfo online = cm.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		Activity offline = AppStart.start(intent(BookListActivity.class, "keyword", "星河", "from", "search"), 0);
		assertTrue(offline.findViewById(R.id.network_promt_linearlayout).isShown());
		network.setActiveNetworkInfo(online);
		shadowOf(offline).setCurrentFocus(offline.findViewById(R.id.book_author_name)); // the search box, as the user tapped it
		offline.findViewById(R.id.loading_reset_linear).performClick();
		// Both the adapter count and the laid-out children are checked, so the rows are really on
		// screen.
		waitFor(() -> rows(offline).getCount() > 0 && rows(offline).getChildCount() > 0 && texts(offline).contains("星河旅人"));

		// A keyword with no matches must show the no-data prompt with the search_no_book_text
		// string.
		Activity search = AppStart.start(intent(BookListActivity.class, "keyword", "无此书", "from", "search"), 0);
		waitFor(() -> search.findViewById(R.id.nodata_promt_linear).isShown());
		assertTrue(texts(search).contains(search.getString(R.string.search_no_book_text)));
	}

	@Test
	public void rankListShowsServerMenuAndPagesItsBooks() throws Exception {
		Activity rank = AppStart.start(intent(BookRankListActivity.class, "category_id", "20", "rankCate", "goobbook", "ranktitle", "玄幻榜"), 0);
		ListView rows = rows(rank);
		// The two menu entries come before the first book's title, and the list holds 6 rows.
		waitFor(() -> rows.getCount() == 6 && texts(rank).contains("最热\n  最新\n  星河旅人"));
		// Rows go from 6 to 11 to 12 as each selection near the end loads another page.
		rows.setSelection(4);
		waitFor(() -> rows.getCount() == 11);
		rows.setSelection(9);
		waitFor(() -> rows.getCount() == 12);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals(BookDetailActivity.class.getName(), shadowOf(rank).getNextStartedActivity().getComponent().getClassName());

		// leftmenus packs the menu as name&id pairs joined by commas. The check expects the last
		// two menu names followed by 剑起寒山.
		Activity baidu = AppStart.start(intent(BookRankListActivity.class, "category_id", "10", "sub_category_id", "14", "rtitle", "完本榜",
				"rankCate", "baidu", "ranktitle", "风云榜", "leftmenus", "热搜榜&11,收藏榜&12,新书榜&13,完本榜&14"), 0);
		waitFor(() -> texts(baidu).contains("新书榜\n  完本榜\n  剑起寒山"));
	}

	@Test
	public void bookDetailShowsTheBookAndItsActionsWork() throws Exception {
		// The app's start-up screens run first, and then the detail screen is opened directly.
		AppStart.launch();
		Activity detail = AppStart.start(intent(BookDetailActivity.class, "book_id", "1001", "catetitle", "玄幻",
				"book_image_url", "http://api.reader.example:8088/mobile/cover/1001.png"), 0);
		waitFor(() -> texts(detail).contains("星河旅人\n  玄幻\n  作者：林远舟") && texts(detail).contains("云海山门\n  星河剑歌"));
		// The two arrays run in parallel: click i must start opened[i]. getNextStartedActivity
		// removes each intent it returns, so each step sees only its own click.
		int[] clicks = {R.id.look_other_book_img1, R.id.author, R.id.look_dirctry_chapters_linear, R.id.now_read_book};
		Class<?>[] opened = {BookDetailActivity.class, BookListActivity.class, DirectoryBookMarkActivity.class, ReadBookActivity.class};
		for (int i = 0; i < clicks.length; i++) {
			detail.findViewById(clicks[i]).performClick();
			Intent next = shadowOf(detail).getNextStartedActivity();
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
		}

		// After the intro area is tapped, the intro text must end with its full last sentence.
		detail.findViewById(R.id.introduce_linear).performClick();
		assertTrue(((TextView) detail.findViewById(R.id.book_intro)).getText().toString().endsWith("自己许下的诺言。"));
		BookDAO dao = new BookDAO(detail); // chapters 1-2 stored before, only the first downloaded
		dao.insertBookChapter(new ChapterEntry("1001", "第一章 观星台", 1, 1001001, 1, 1));
		dao.insertBookChapter(new ChapterEntry("1001", "第二章 灰猫", 2, 1001002, 2, 0));
		// Joining the shelf fetches the book's chapter list. The wait ends once 12 chapters are
		// stored.
		detail.findViewById(R.id.join_book_shelf).performClick();
		waitFor(() -> dao.fetchBookChapters("1001").size() == 12);
		assertEquals(1, dao.fetchBookChapterDownloadCount("1001")); // the refreshed list keeps the download flags
		assertEquals(detail.getString(R.string.allread_inshelf), ((TextView) detail.findViewById(R.id.join_book_shelf_text)).getText());
		// The shelf screen must then list the book.
		Activity shelf = AppStart.start(intent(BookIndexActivity.class), 0);
		waitFor(() -> texts(shelf).contains("星河旅人"));
	}
}
