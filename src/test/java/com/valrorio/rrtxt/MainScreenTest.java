/*
 * Robolectric tests drive the main screen as a user would. open() marks the guide as seen, starts
 * the launcher activity, stores any given books through BookDAO and then starts the activity the
 * splash asked for, so each test begins on the main screen with a known shelf. Helpers read the
 * latest toast, flatten a view tree into one line of text, store a last-read chapter, check which
 * pager page and tab label are active, and send horizontal swipes. freshDatabase runs before every
 * test and closes the database instance the app keeps for the whole JVM. The tests cover tab
 * switching, the shelf's contents and deletion, saved settings and the double-back exit.
 */
package com.valrorio.rrtxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.rrtxt.db.RrTxtDatabase;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.entrybeans.BookMark;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.login.UpdateVersionActivity;
import com.valrorio.rrtxt.read.ReadBookActivity;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The main screen's tabs, bookshelf, settings and back key, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Each test has its own Robolectric application; StoreTest imports this helper and the other
	 * static helpers here as well.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void freshDatabase() {
		RrTxtDatabase.getInstance(app()).close(); // the app keeps one database for the whole JVM
	}

	/**
	 * The launcher on a later launch (guide seen) hands over to the main screen; books
	 * "id,title,last chapter number,last chapter id,update_status,join_status,cover" are stored
	 * through the app's BookDAO after the splash added the book table's version column.
	 */
	static Activity open(String... books) throws Exception {
		// Saved before the launcher starts, so this launch counts as a later one and the splash
		// goes on to the main screen rather than the guide.
		SharedprefUtil.save(app(), "jump_activity_mark", "yes");
		// The splash starts before any book is inserted, because the method comment says the
		// splash adds the version column the book table needs.
		Activity splash = AppStart.start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), 1500);
		for (String book : books) {
			// The -1 limit keeps trailing empty fields, so a spec ending in a comma still splits
			// into seven parts with f[6] = "" (no cover). A spec with fewer than seven fields
			// throws ArrayIndexOutOfBoundsException.
			String[] f = book.split(",", -1);
			BookListEntry entry = new BookListEntry();
			entry.setBook_id(f[0]);
			entry.setTitle(f[1]);
			entry.setLast_chapter_number(f[2]);
			entry.setLast_chapter_id(f[3]);
			entry.setUpdate_status(f[4]);
			entry.setIs_join(f[5]);
			entry.setCoverimg(f[6]);
			new BookDAO(app()).insertBook(entry);
		}
		// The intent the splash recorded is started now, so the main screen is created only after
		// the books are already in the database.
		return AppStart.start(shadowOf(splash).getNextStartedActivity(), 0);
	}

	static String toast() {
		// Reads the text of the toast's custom layout; throws NullPointerException if no toast has
		// been shown yet.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_show_text)).getText().toString();
	}

	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		AppStart.texts(view, out);
		// Runs of whitespace collapse to one space and both ends are trimmed, so the expected
		// strings can be written as single space-separated lines.
		return out.toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * Stores a last-read record whose current and last chapter are the same number. The shelf test
	 * uses chapter 2 of a 12-chapter book to get the badge 12 - 2 = 10, and the delete and update
	 * tests check that the record is removed.
	 */
	static void readUpTo(String bookId, String chapter) {
		BookMark mark = new BookMark();
		mark.setBook_id(bookId);
		mark.setBook_chapter_num(chapter);
		mark.setLast_book_chapter_num(chapter);
		new BookDAO(app()).insertLastReadRecord(mark);
	}

	/** The pager shows the page and only that page's tab label is highlighted (white). */
	static void assertPage(Activity main, int page) {
		assertEquals(page, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		int[] labels = {R.id.book_shelf, R.id.book_city, R.id.setting};
		// Exactly one label may be white: for page 1 the loop requires book_shelf not white,
		// book_city white and setting not white. 0xFFFFFFFF is opaque white in ARGB.
		for (int i = 0; i < 3; i++) {
			assertEquals(i == page, ((TextView) main.findViewById(labels[i])).getCurrentTextColor() == 0xFFFFFFFF);
		}
	}

	static void swipe(View pager, int dx) {
		long t = SystemClock.uptimeMillis();
		// A left swipe (dx < 0) starts at x = 300 and a right swipe at x = 20, so both stay inside
		// the pager.
		int x = dx < 0 ? 300 : 20;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		// Ten moves 10 ms apart, then the lift at 100 ms; for dx = -250 the x positions run 275,
		// 250, ... 50.
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, 200, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 200, 0));
	}

	@Test
	public void emptyShelfOpensOnTheStoreAndTabsSwitchByTapAndSwipe() throws Exception {
		// With an empty shelf the main screen opens on page 1, the store, not on the shelf.
		Activity main = open();
		assertPage(main, 1);
		main.findViewById(R.id.book_setting_linear).performClick();
		assertPage(main, 2);
		main.findViewById(R.id.book_shelf_linear).performClick();
		assertPage(main, 0);
		main.findViewById(R.id.book_city_linear).performClick();
		assertPage(main, 1);
		// Each swipe moves one page: left from 1 to 2, right back to 1, right again to 0.
		swipe(main.findViewById(R.id.pager), -250);
		assertPage(main, 2);
		swipe(main.findViewById(R.id.pager), 250);
		assertPage(main, 1);
		swipe(main.findViewById(R.id.pager), 250);
		assertPage(main, 0);
	}

	@Test
	public void shelfListsTheShelvedBooksWithCoverBadgesAndLabelsAndATapOpensTheReader() throws Exception {
		// Stored before open so the shelf reads chapter 2 when it first loads.
		readUpTo("1001", "2");
		// Field five is the update status (1 shows the update icon) and field six the join status;
		// only the books with 2 are expected on the shelf.
		Activity main = open("1001,星河旅人,12,1001012,1,2,http://zip.bookapp.example:8088/mobile/cover/1001.png",
				"1002,青石镇的夏天,11,1002011,0,2,", "1003,剑起寒山,12,1003012,0,1,");
		assertPage(main, 0);
		GridView shelf = (GridView) main.findViewById(R.id.bookshelf_gridView);
		assertEquals(2, shelf.getCount()); // 1003 is not on the shelf
		View first = shelf.getChildAt(0), second = shelf.getChildAt(1);
		ImageView cover = (ImageView) first.findViewById(R.id.book_image);
		// The cover loads asynchronously, so the test waits until the image holds a drawable other
		// than R.drawable.public_moren.
		AppStart.waitFor(() -> cover.getDrawable() != null && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.public_moren);
		assertEquals("10 星河旅人", texts(first)); // badge: chapters left after the one read; the cover hides the title frame
		// Without a cover the title appears in the frame and again as the label; the badge is 11
		// because no chapter of 1002 was read.
		assertEquals("青石镇的夏天 11 青石镇的夏天", texts(second));
		assertTrue(first.findViewById(R.id.books_update_icon).isShown());
		assertFalse(second.findViewById(R.id.books_update_icon).isShown());

		// Tapping the first cell must start the reader with the last-read chapter 2 and the
		// entry's total of 12.
		shelf.performItemClick(first, 0, 0);
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadBookActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("1001", read.getStringExtra("book_id"));
		assertEquals("2", read.getStringExtra("chapter_number"));
		assertEquals("12", read.getStringExtra("totalChapterNumber"));
	}

	@Test
	public void longPressDeletesABookAndEditModeDeletesTheSelectedOnes() throws Exception {
		// offline, so no start-up update check answers for a book after it is deleted
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity main = open("1001,星河旅人,12,1001012,0,2,", "1002,青石镇的夏天,11,1002011,0,2,",
				"1003,剑起寒山,12,1003012,0,2,", "1004,灯火长街,10,1004010,0,2,");
		BookDAO dao = new BookDAO(app());
		// A chapter row and a read record for 1001 let the test check that deleting a book removes
		// them as well.
		dao.insertBookChapter(new ChapterEntry("1001", "第一章 观星台", 1, 1001001, 1, 1));
		readUpTo("1001", "1");
		GridView shelf = (GridView) main.findViewById(R.id.bookshelf_gridView);
		// The long-press listener is called directly on the first cell, which opens the book's
		// menu dialog.
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, shelf.getChildAt(0), 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("星河旅人", ((TextView) menu.findViewById(R.id.book_title)).getText().toString());
		menu.findViewById(R.id.delete_book).performClick();
		// The dialog's delete opens a confirmation popup; its own delete_linear confirms.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_linear).performClick();
		AppStart.waitFor(() -> shelf.getCount() == 3);
		assertEquals(0, dao.fetchBookCount("1001"));
		assertEquals(0, dao.fetchBookChapterCount("1001"));
		assertNull(dao.fetchLastReadRecord("1001"));

		main.findViewById(R.id.delete_book_linear).performClick(); // edit mode; cancel leaves it
		AppStart.waitFor(() -> shelf.getChildCount() == 3 && shelf.getChildAt(0).findViewById(R.id.books_icon_del).isShown());
		main.findViewById(R.id.cancel_linear).performClick();
		AppStart.waitFor(() -> shelf.getChildCount() == 3 && !shelf.getChildAt(0).findViewById(R.id.books_icon_del).isShown());
		// After cancel the normal bottom bar is back.
		assertTrue(main.findViewById(R.id.check_down_del_linear).isShown());

		main.findViewById(R.id.delete_book_linear).performClick();
		AppStart.waitFor(() -> shelf.getChildCount() == 3);
		// With 1001 gone the cells are 1002, 1003 and 1004. Tapping the first cover and the third
		// cell's delete icon each select that book, so only 1003 survives.
		shelf.getChildAt(0).findViewById(R.id.book_image).performClick(); // 1002 and 1004 chosen
		shelf.getChildAt(2).findViewById(R.id.books_icon_del).performClick();
		main.findViewById(R.id.delete_linear).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_linear).performClick();
		AppStart.waitFor(() -> shelf.getCount() == 1);
		assertEquals("1003", dao.fetchBooks().get(0).getBook_id());
		// The edit-mode bar is hidden once the delete finishes.
		assertEquals(View.GONE, main.findViewById(R.id.delete_cancel_linear).getVisibility());
	}

	@Test
	public void settingsSwitchesKeepTheirChoiceAndHelpUpgradeAndFeedbackOpen() throws Exception {
		Activity main = open();
		main.findViewById(R.id.book_setting_linear).performClick();
		// Each tap flips its switch; both flags, read with a default of 1, must end at 0.
		main.findViewById(R.id.allow_wifi_linear).performClick();
		main.findViewById(R.id.close_threeg_linear).performClick();
		assertEquals(0, SharedprefUtil.get(app(), "allow_wifi_download_set_flag", 1));
		assertEquals(0, SharedprefUtil.get(app(), "allow_ttg_download_img_flag", 1));
		// A second main screen must show the saved choices, which proves they are read back from
		// preferences and not held in the first activity.
		Activity again = AppStart.start(new Intent(app(), main.getClass()), 0);
		for (int id : new int[] {R.id.allow_back_linear, R.id.three_dont_show_linear}) {
			assertEquals(R.drawable.allow_wifi_linear_02, shadowOf(again.findViewById(id).getBackground()).getCreatedFromResId());
		}
		// Reading with a default of 0 below means the 1 can only come from the saved flag.
		again.findViewById(R.id.refused_wifi_linear).performClick(); // either side flips the switch back
		assertEquals(1, SharedprefUtil.get(app(), "allow_wifi_download_set_flag", 0));
		assertEquals(R.drawable.allow_wifi_linear_01, shadowOf(again.findViewById(R.id.allow_back_linear).getBackground()).getCreatedFromResId());

		// Help, upgrade and feedback are tapped on the first main screen, so their intents are
		// recorded on main and not on again.
		main.findViewById(R.id.user_help_relative).performClick();
		Activity help = AppStart.start(shadowOf(main).getNextStartedActivity(), 0);
		assertEquals("file:///android_asset/320/help/help.html", shadowOf((WebView) help.findViewById(R.id.helpwebview)).getLastLoadedUrl());
		main.findViewById(R.id.version_refresh_relative).performClick();
		assertEquals(UpdateVersionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.feedback_linear).performClick();
		assertNull(shadowOf(main).getNextStartedActivity()); // the feedback stand-in opens nothing
	}

	@Test
	public void backShowsPressAgainThenASecondPressWithin2sEndsTheApp() throws Exception {
		Activity main = open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press only shows the prompt toast and keeps the activity open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.please_again_click), toast());
		assertFalse(main.isFinishing());
		// System.exit would end the test JVM, so a SecurityManager turns it into a
		// SecurityException that carries the status. The empty checkPermission allows everything
		// else, including restoring the previous manager in the finally block.
		SecurityManager system = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// No clock is advanced, so this second press falls inside the two-second window and
			// must call System.exit(0).
			assertEquals("exit 0", assertThrows(SecurityException.class, () -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)).getMessage());
		} finally {
			System.setSecurityManager(system);
		}
		// Finishing is asserted after the exit, so finish() must have been called before
		// System.exit.
		assertTrue(main.isFinishing());
	}
}
