/*
 * Robolectric tests drive ReadBookActivity, its menus, DirectoryBookMarkActivity and the shelf's
 * download actions. Before every test, launch() closes the database instance kept for the JVM,
 * marks the guide as seen and launches the app. Helpers start an activity from any intent and
 * drain the main looper, and search every window root newest first for a visible view, so popups
 * and dialogs are found as well as activities. Others read the chapter title and BookPageFactory's
 * laid-out lines by reflection, and send taps, drags and key presses. The tests then check titles,
 * saved preferences and the zip files under the book's directories.
 */
package com.valrorio.rrtxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.rrtxt.db.RrTxtDatabase;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.BookListEntry;
import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.read.BookPageFactory;
import com.valrorio.rrtxt.read.DirectoryBookMarkActivity;
import com.valrorio.rrtxt.read.ReadBookActivity;
import com.valrorio.rrtxt.utils.OtherUtils;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The reader, its menus, the chapter directory and the download managers (also the shelf's),
 * against the book server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** The app started once before (guide seen), then launched. */
	@Before
	public void launch() throws Exception {
		RrTxtDatabase.getInstance(RuntimeEnvironment.getApplication()).close(); // one database per JVM
		SharedprefUtil.save(RuntimeEnvironment.getApplication(), "jump_activity_mark", "yes");
		AppStart.launch();
	}

	/** The book detail screen's "read now" for book 1001 (12 chapters). */
	static Intent readNow() {
		// The same intent is reused to reopen book 1001 and to check that reading resumes at the
		// last chapter read.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class);
		i.putExtra("book_id", "1001");
		i.putExtra("book_title", "星河旅人");
		i.putExtra("totalChapterNumber", "12");
		i.putExtra("book_image_url", "http://pc.booksite.example:8088/mobile/cover/1001.png");
		i.putExtra("state_text", "连载中");
		i.putExtra("last_chapter_id", "1001012");
		i.putExtra("loading", "yes");
		return i;
	}

	static Activity open(Intent i) throws Exception {
		// The class is taken from the intent's component, so the directory intent captured from
		// the reader opens the same way as a hand-built one.
		Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume; the window then gets focus and the looper is
		// drained, so posted work runs before any assertion.
		Activity a = Robolectric.buildActivity(cls, i).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** A view with this id shown in a window (an activity, popup or dialog), the newest first. */
	static View find(int id) {
		// Roots are listed in the order they were added, so looping from the end prefers the
		// newest window. Hidden matches are skipped because an activity under a popup can hold the
		// same id.
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		for (int k = names.length - 1; k >= 0; k--) {
			View v = WindowManagerGlobal.getInstance().getRootView(names[k]).findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		// click() dereferences this result, so clicking an id that is not visible throws
		// NullPointerException.
		return null;
	}

	static void click(int id) {
		find(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chapter title over the page. */
	static String title() {
		View v = find(R.id.read_title_text);
		// Returns "" while the title is not shown, so waitFor conditions can poll it without
		// throwing.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static boolean exists(String dir, String name) {
		return new File(dir, name).exists();
	}

	/** The lines BookPageFactory laid out for the page last drawn. */
	static String page(Activity a) throws Exception {
		// pagefactory is private, so reflection reads it; the result of getM_lines is turned into
		// text, so contains() can look for a sentence on the page.
		Field f = ReadBookActivity.class.getDeclaredField("pagefactory");
		f.setAccessible(true);
		return ((BookPageFactory) f.get(a)).getM_lines().toString();
	}

	/** A tap (x1 == x2) or a drag from x1 to x2 across the page. */
	static void touch(Activity a, float x1, float x2) {
		View v = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 240, 0));
		// The loop condition skips the moves for a tap. A drag uses five steps 20 ms apart; for
		// 300 to 40 the x positions are 248, 196, 144, 92 and 40.
		for (int k = 1; x1 != x2 && k <= 5; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 5, 240, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, 240, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(Activity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensAChapterFromItsZipTurnsPagesAcrossChaptersAndResumes() throws Exception {
		// The temporary directory is where each batch of chapters lands as a numbered zip.
		String temp = OtherUtils.getPublicPathTempDir("1001");
		Activity a = open(readNow());
		AppStart.waitFor(() -> title().equals("第一章 观星台")); // chapters 1-10 fetched
		assertTrue(exists(temp, "1001_1.zip"));
		assertTrue(page(a).contains("陆行舟每天傍晚都会爬上镇子北边的观星台"));
		// Each page turn here changes the title, so every chapter fits on one page. A tap on the
		// right goes forward, a leftward drag goes forward and a tap on the left goes back.
		touch(a, 300, 300);
		assertEquals("第二章 灰猫", title());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("第三章 夜里的风", title());
		touch(a, 300, 40);
		assertEquals("第四章 出镇", title());
		touch(a, 20, 20);
		assertEquals("第三章 夜里的风", title());
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("第二章 灰猫", title());
		// From chapter 2, nine forward presses reach chapter 11, beyond the first batch of ten, so
		// the title changes only after the second batch has been fetched.
		for (int k = 0; k < 9; k++) {
			key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		AppStart.waitFor(() -> title().equals("第十一章 追兵")); // chapters 11-12 fetched
		assertTrue(exists(temp, "1001_2.zip"));
		assertTrue(page(a).contains("当晚村口来了几个黑衣人"));

		key(a, KeyEvent.KEYCODE_BACK);
		// Leaving needs the prompt's answer; adding to the shelf keeps the read record, so
		// reopening resumes at chapter 11.
		click(R.id.delete_linear); // "add to the shelf" on the leaving prompt
		assertTrue(a.isFinishing());
		open(readNow());
		assertEquals("第十一章 追兵", title());
	}

	@Test
	public void menusChangeFontThemeNightBrightnessOrientationChapterAndDownloadTheBook() throws Exception {
		Activity a = open(readNow());
		AppStart.waitFor(() -> title().equals("第一章 观星台"));
		// A tap at x = 160 lands in the middle of the page and opens the menus instead of turning
		// the page.
		touch(a, 160, 160); // the middle of the page opens the menus
		click(R.id.options_read_linear);
		// Font size moves in steps of 2: up to 24, then back down to 22.
		click(R.id.wordsize_add_linear);
		assertEquals(24, SharedprefUtil.get(a, "word_size_set_flag", 0));
		click(R.id.wordsize_mus_linear);
		assertEquals(22, SharedprefUtil.get(a, "word_size_set_flag", 0));
		click(R.id.bg_green);
		assertEquals(3, SharedprefUtil.get(a, "bg_style_set_flag", 0));
		// -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands brightness back
		// to the system setting.
		click(R.id.system_nightness);
		assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
		// Night mode clears white_night_set_flag and switches the background style from 3 to 4.
		click(R.id.night_read_linear);
		assertEquals(0, SharedprefUtil.get(a, "white_night_set_flag", 1));
		assertEquals(4, SharedprefUtil.get(a, "bg_style_set_flag", 0));

		touch(a, 160, 160);
		click(R.id.anyway_read_linear);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		click(R.id.next_chapter_linear);
		assertEquals("第二章 灰猫", title());
		click(R.id.pre_chapter_linear);
		assertEquals("第一章 观星台", title());
		// The directory intent carries the current chapter, 1, as a string.
		click(R.id.bookdir_read_linear);
		Intent dir = shadowOf(a).getNextStartedActivity();
		assertEquals(DirectoryBookMarkActivity.class.getName(), dir.getComponent().getClassName());
		assertEquals("1", dir.getStringExtra("chapter_number"));

		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals("喜欢这本书就加入书架吧", ((TextView) find(R.id.content)).getText().toString());
		// Declining deletes the book's row and its whole public directory.
		click(R.id.cancel_linear); // "no, delete it"
		assertNull(new BookDAO(a).fetchBookEntry(1001));
		assertFalse(new File(OtherUtils.getPublicPathDir("1001")).exists());

		// The book was deleted just above, so this open fetches it from scratch before the
		// download menu is used.
		a = open(readNow());
		AppStart.waitFor(() -> title().equals("第一章 观星台"));
		touch(a, 160, 160);
		click(R.id.download_read_linear);
		click(R.id.start_download_linear);
		click(R.id.comfirm_button); // not on wifi: download anyway
		AppStart.waitFor(() -> exists(OtherUtils.getPublicPathDir("1001"), "1001.zip"));
	}

	@Test
	public void nextChapterMissingFromTheWholeBookZipIsFetched() throws Exception {
		Activity a = open(readNow());
		AppStart.waitFor(() -> title().equals("第一章 观星台"));
		// The first reader is finished so that the next open starts a new one.
		a.finish();
		String dir = OtherUtils.getPublicPathDir("1001"); // the whole book as downloaded when it had 10 chapters
		// renameTo returns false if the first batch zip was never written, so this assertion also
		// checks that the first open fetched it.
		assertTrue(new File(OtherUtils.getPublicPathTempDir("1001"), "1001_1.zip").renameTo(new File(dir, "1001.zip")));
		Intent tenth = readNow();
		tenth.putExtra("chapter_number", "10");
		tenth.putExtra("fromDirectory", "yes");
		a = open(tenth);
		AppStart.waitFor(() -> title().equals("第十章 第二枚"));
		touch(a, 160, 160);
		click(R.id.next_chapter_linear);
		// Chapter 11 is missing from the whole-book zip, so the next-chapter tap must fetch the
		// second batch into the temporary directory.
		AppStart.waitFor(() -> title().equals("第十一章 追兵") && exists(OtherUtils.getPublicPathTempDir("1001"), "1001_2.zip"));
		assertTrue(page(a).contains("当晚村口来了几个黑衣人"));
	}

	@Test
	public void statusBarDrawsUnderALocaleWithADecimalComma() throws Exception {
		Locale before = Locale.getDefault();
		// Germany formats decimals with a comma; the test passes if drawing the status bar under
		// that locale does not throw.
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity a = open(readNow());
			AppStart.waitFor(() -> title().equals("第一章 观星台"));
			Field f = ReadBookActivity.class.getDeclaredField("powview"); // the battery, time and percent bar
			f.setAccessible(true);
			((View) f.get(a)).draw(new Canvas(Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888)));
		} finally {
			// Restored in finally, so a failure here cannot leave the German locale set for later
			// tests.
			Locale.setDefault(before);
		}
	}

	static String row(ListView list, int k) {
		View r = list.getChildAt(k);
		// Builds one line per row: the title, then " current" when the left marker shows, then "
		// downloaded" when the status icon is R.drawable.list_down_yes.
		int mark = shadowOf(((ImageView) r.findViewById(R.id.download_status)).getDrawable()).getCreatedFromResId();
		return ((TextView) r.findViewById(R.id.book_chapter_title)).getText()
				+ (r.findViewById(R.id.left_line_img).isShown() ? " current" : "")
				+ (mark == R.drawable.list_down_yes ? " downloaded" : "");
	}

	@Test
	public void directoryListsMarksSortsOpensAndDownloadsAll() throws Exception {
		Activity reader = open(readNow());
		AppStart.waitFor(() -> title().equals("第一章 观星台"));
		touch(reader, 160, 160);
		click(R.id.bookdir_read_linear);
		Intent fromReader = shadowOf(reader).getNextStartedActivity();
		Activity a = open(fromReader);
		ListView list = (ListView) a.findViewById(R.id.listView_directory);
		AppStart.waitFor(() -> list.getChildCount() > 0); // the chapter list from the server
		// The list holds all 12 chapters; only chapter 1 is both current and downloaded.
		assertEquals(12, list.getCount());
		assertEquals("第一章 观星台 current downloaded", row(list, 0));

		a.findViewById(R.id.paixu_linear).performClick();
		// Reopening with the same intent shows whether the reversed order was saved: row 0 is
		// chapter 12 and row 2 is chapter 10, which is in the first downloaded batch.
		Activity again = open(fromReader); // the reversed order is remembered
		ListView rows = (ListView) again.findViewById(R.id.listView_directory);
		AppStart.waitFor(() -> rows.getChildCount() > 0);
		assertEquals("第十二章 再启程", row(rows, 0));
		assertEquals("第十章 第二枚 downloaded", row(rows, 2));

		// Row 1 is chapter 11, which is not yet downloaded, so the reader starts only after its
		// batch arrives.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		AppStart.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null); // after chapters 11-12 came
		assertTrue(exists(OtherUtils.getPublicPathTempDir("1001"), "1001_2.zip"));
		Intent read = shadowOf(again).getNextStartedActivity();
		assertEquals(ReadBookActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("11", read.getStringExtra("chapter_number"));

		Intent fromDetail = new Intent(a, DirectoryBookMarkActivity.class); // book 1002, not on the shelf
		fromDetail.putExtra("book_id", "1002");
		fromDetail.putExtra("booktitle", "青石镇的夏天");
		fromDetail.putExtra("totalChapterNumber", "11");
		fromDetail.putExtra("from", "bookdetail");
		Activity detailDir = open(fromDetail);
		TextView all = (TextView) detailDir.findViewById(R.id.download_all_chapter);
		// The count of 11 is the chapter total of 1002, given to the screen as totalChapterNumber.
		AppStart.waitFor(() -> ((ListView) detailDir.findViewById(R.id.listView_directory)).getCount() == 11);
		detailDir.findViewById(R.id.download_linear).performClick();
		click(R.id.comfirm_button); // not on wifi: download anyway
		// The download-all button's text changing to its finished label marks the end of the
		// download.
		AppStart.waitFor(() -> all.getText().toString().equals("继续阅读"));
		assertTrue(exists(OtherUtils.getPublicPathDir("1002"), "1002.zip"));
	}

	@Test
	public void shelfDownloadsABookAndThenAllBooksWithProgress() throws Exception {
		// Each book is id, title and last chapter number; the last chapter id is built as id + "0"
		// + number, for example "1001" + "0" + "12" = "1001012".
		String[][] books = {{"1001", "星河旅人", "12"}, {"1002", "青石镇的夏天", "11"}};
		for (String[] b : books) { // on the shelf, not downloaded
			BookListEntry e = new BookListEntry();
			e.setBook_id(b[0]);
			e.setTitle(b[1]);
			e.setLast_chapter_number(b[2]);
			e.setLast_chapter_id(b[0] + "0" + b[2]);
			e.setIs_join("2");
			new BookDAO(RuntimeEnvironment.getApplication()).insertBook(e);
		}
		Robolectric.buildActivity(BookIndexActivity.class).setup().destroy(); // a main screen left before, as on a rotation
		Activity main = AppStart.launch();
		GridView shelf = (GridView) main.findViewById(R.id.bookshelf_gridView);
		// The first cell's book is not fixed, so its title is read from the menu dialog and used
		// to work out which id was downloaded.
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, shelf.getChildAt(0), 0, 0);
		String first = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.book_title)).getText().toString();
		click(R.id.download_noread);
		click(R.id.comfirm_button); // not on wifi: download anyway
		AppStart.waitFor(() -> ShadowToast.getLatestToast() != null && ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.toast_show_text)).getText().toString().equals("《" + first + "》下载完成")); // shown on the shelf
		String id = first.equals(books[0][1]) ? "1001" : "1002", other = id.equals("1001") ? "1002" : "1001";
		assertTrue(exists(OtherUtils.getPublicPathDir(id), id + ".zip"));
		assertFalse(exists(OtherUtils.getPublicPathDir(other), other + ".zip"));

		// Download-all must also fetch the book not yet downloaded.
		main.findViewById(R.id.download_more_linear).performClick();
		click(R.id.comfirm_button);
		AppStart.waitFor(() -> exists(OtherUtils.getPublicPathDir(other), other + ".zip"));
	}
}
