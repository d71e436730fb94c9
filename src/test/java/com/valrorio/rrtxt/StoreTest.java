/*
 * Robolectric tests open the main screen through MainScreenTest.open and drive the store's rank,
 * category and search tabs, the shelf's update check and the store's retry view. assertOpened
 * takes the next started intent and checks its target class and that its extras are exactly the
 * given key/value pairs, so an added or missing extra fails the test. Each test starts by closing
 * the shared database instance, and the tests wait on view counts because the tabs fill in from
 * server replies.
 */
package com.valrorio.rrtxt;

import static com.valrorio.rrtxt.MainScreenTest.app;
import static com.valrorio.rrtxt.MainScreenTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.valrorio.rrtxt.db.RrTxtDatabase;
import com.valrorio.rrtxt.db.dao.BookDAO;
import com.valrorio.rrtxt.entrybeans.ChapterEntry;
import com.valrorio.rrtxt.index.BookIndexActivity;
import com.valrorio.rrtxt.index.books.BookListActivity;
import com.valrorio.rrtxt.index.books.BookRankListActivity;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The store's rank, category and search tabs and the chapter update check, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void freshDatabase() {
		RrTxtDatabase.getInstance(app()).close();
	}

	/** The screen started exactly this activity with exactly these string extras. */
	static void assertOpened(Activity from, Class<?> cls, String... extras) {
		// getNextStartedActivity removes the intent it returns, so each call checks a different
		// start; when nothing was started it returns null and the next line throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Pairs are counted with integer division; six strings mean three extras.
		assertEquals(extras.length / 2, next.getExtras().size());
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(extras[i + 1], next.getStringExtra(extras[i]));
		}
	}

	@Test
	public void rankTabShowsTheServersRankListsAndACellOpensItsRankList() throws Exception {
		Activity main = MainScreenTest.open();
		GridView baidu = (GridView) main.findViewById(R.id.bookcityrank_gridView);
		GridView other = (GridView) main.findViewById(R.id.bookcitygbrank_gridView);
		// Both grids fill in asynchronously; the second grid is expected to hold six cells.
		AppStart.waitFor(() -> other.getChildCount() == 3 && baidu.getChildCount() == 6);
		assertEquals("男生 女生 百度搜索风云榜 热搜榜 收藏榜 新书榜 完本榜 好书排行榜 玄幻榜 都市榜 武侠榜", texts(main.findViewById(R.id.bookcity_rank_linear)));

		// Cell 1 of the first grid must carry its list's title, its own sub-category and every
		// sibling list as "title&id" entries joined by commas.
		baidu.performItemClick(baidu.getChildAt(1), 1, 1);
		assertOpened(main, BookRankListActivity.class, "category_id", "10", "sub_category_id", "12", "rtitle", "收藏榜",
				"rankCate", "baidu", "ranktitle", "百度搜索风云榜", "leftmenus", "热搜榜&11,收藏榜&12,新书榜&13,完本榜&14");
		baidu.performItemClick(baidu.getChildAt(5), 5, 5); // an empty filler cell
		assertNull(shadowOf(main).getNextStartedActivity());
		other.performItemClick(other.getChildAt(2), 2, 2);
		assertOpened(main, BookRankListActivity.class, "category_id", "40", "rankCate", "goobbook", "ranktitle", "武侠榜");
		// The image on the rank tab opens its own rank list without going through a grid.
		main.findViewById(R.id.gril_cate_img).performClick();
		assertOpened(main, BookRankListActivity.class, "category_id", "60", "rankCate", "boyorgril", "ranktitle", "女生");
	}

	@Test
	public void categoryTabShowsTheCategoriesWithCountsAndACellOpensItsBookList() throws Exception {
		Activity main = MainScreenTest.open();
		main.findViewById(R.id.book_category_linear).performClick();
		GridView categories = (GridView) main.findViewById(R.id.bookcity_gridView);
		// The three categories arrive from the server, each shown with its book count.
		AppStart.waitFor(() -> categories.getChildCount() == 3);
		assertEquals("玄幻 11 都市 2 武侠 2", texts(categories));
		// Cell 1 opens the book list for category id 2 with from = "cate".
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		assertOpened(main, BookListActivity.class, "categoryid", "2", "categorytitle", "都市", "from", "cate");
	}

	@Test
	public void searchTabShowsTopKeywordsKeepsTheFiveNewestSearchesAndOpensTheResults() throws Exception {
		Activity main = MainScreenTest.open();
		main.findViewById(R.id.book_search_linear).performClick();
		ListView top = (ListView) main.findViewById(R.id.keylistview);
		ListView history = (ListView) main.findViewById(R.id.cachekeylistview);
		EditText box = (EditText) main.findViewById(R.id.book_author_name);
		// The list holds ten keywords, of which at least four must be laid out as child views.
		AppStart.waitFor(() -> top.getCount() == 10 && top.getChildCount() > 3);
		assertTrue(texts(top).startsWith("星河旅人 剑起寒山 青石镇的夏天"));
		box.performClick(); // into the box before any search: no history yet, the top keywords stay
		assertTrue(top.isShown());
		// A top keyword opens its results with from = "search".
		top.performItemClick(top.getChildAt(1), 1, 1);
		assertOpened(main, BookListActivity.class, "keyword", "剑起寒山", "from", "search");

		// The box is given focus the way typing would give it.
		shadowOf(main).setCurrentFocus(box); // typed into, the box has the focus
		// Each Enter on a non-empty box must start one results screen with that word.
		for (String word : new String[] {"灯火", "雪夜", "剑起寒山", "青云", "古塔", "赤焰"}) {
			box.setText(word);
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			assertOpened(main, BookListActivity.class, "keyword", word, "from", "search");
		}
		box.setText("");
		main.findViewById(R.id.search_book_img).performClick();
		// An empty box shows a toast and starts nothing.
		assertEquals(main.getString(R.string.search_context_is_null), MainScreenTest.toast());
		assertNull(shadowOf(main).getNextStartedActivity());

		box.performClick();
		// Once searches exist, tapping the box shows the history, newest first and limited to
		// five.
		AppStart.waitFor(() -> history.getChildCount() == 5);
		assertEquals("赤焰 古塔 青云 雪夜 灯火", texts(history));
		// Row 1's delete icon removes that entry and leaves the other four in order.
		history.getChildAt(1).findViewById(R.id.delete_img).performClick();
		AppStart.waitFor(() -> history.getChildCount() == 4);
		assertEquals("赤焰 青云 雪夜 灯火", texts(history));
	}

	@Test
	public void updateCheckAfterTheSplashAndFromTheShelfMarksBooksWithNewChapters() throws Exception {
		// 1001 is stored at 10 chapters and 1002 at 11; the check after the splash must mark only
		// 1001 and raise its last chapter id to 1001012.
		Activity main = MainScreenTest.open("1001,星河旅人,10,1001010,0,2,", "1002,青石镇的夏天,11,1002011,0,2,");
		BookDAO dao = new BookDAO(app());
		View marked = ((GridView) main.findViewById(R.id.bookshelf_gridView)).getChildAt(0);
		AppStart.waitFor(() -> marked.findViewById(R.id.books_update_icon).isShown());
		assertEquals("12", texts(marked.findViewById(R.id.books_num_mark)));
		assertEquals("1001012", dao.fetchBookEntry(1001).getLast_chapter_id());
		assertEquals("0", dao.fetchBookEntry(1002).getUpdate_status());

		// 1002 is behind again and its server version differs: the check drops its local chapters and reading record
		ContentValues behind = new ContentValues();
		behind.put("last_chapter_id", "1002009");
		behind.put("version", 0);
		// Setting version to 0 makes it differ from the server's version for 1002.
		dao.updateBookInfo("1002", behind);
		dao.insertBookChapter(new ChapterEntry("1002", "第一章", 1, 1002001, 1, 1));
		MainScreenTest.readUpTo("1002", "1");
		// The shelf is opened as its own activity so its refresh control can be tapped.
		Activity shelf = AppStart.start(new Intent(app(), BookIndexActivity.class), 0);
		shelf.findViewById(R.id.check_refresh_linear).performClick();
		AppStart.waitFor(() -> "1".equals(dao.fetchBookEntry(1002).getUpdate_status()));
		// The check removes the chapter row and the read record stored just above.
		assertEquals(0, dao.fetchBookChapterCount("1002"));
		assertNull(dao.fetchLastReadRecord("1002"));
		// A second check finds nothing new and shows the no-update toast.
		shelf.findViewById(R.id.check_refresh_linear).performClick();
		AppStart.waitFor(() -> ShadowToast.getLatestToast() != null && shelf.getString(R.string.no_update_chapters).equals(MainScreenTest.toast()));
	}

	@Test
	public void serverErrorAndNoNetworkShowTheStoresRetryView() throws Exception {
		Activity main = MainScreenTest.open();
		GridView ranks = (GridView) main.findViewById(R.id.bookcityrank_gridView);
		AppStart.waitFor(() -> ranks.getChildCount() == 6);
		View retry = main.findViewById(R.id.network_promt_linearlayout);
		SharedprefUtil.save(app(), "", "pc.books.example:9090/mobile/data/booklist?category=0&"); // a call the server refuses
		main.findViewById(R.id.book_category_linear).performClick();
		AppStart.waitFor(retry::isShown);
		// A second value is saved under the same key, after which the retry tap must load the
		// categories and hide the retry view.
		SharedprefUtil.save(app(), "", "pc.books.example:9090/");
		main.findViewById(R.id.loading_reset_linear).performClick();
		GridView categories = (GridView) main.findViewById(R.id.bookcity_gridView);
		AppStart.waitFor(() -> categories.getChildCount() == 3 && !retry.isShown());

		// With no active network the search tab shows the retry view at once and no loading
		// progress.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.book_search_linear).performClick();
		assertTrue(retry.isShown());
		assertFalse(main.findViewById(R.id.progress_gobol_linear).isShown());
		main.findViewById(R.id.book_rank_linear).performClick();
		// Offline, tapping a rank cell shows the network toast and starts nothing.
		ranks.performItemClick(ranks.getChildAt(0), 0, 0);
		assertEquals(main.getString(R.string.please_check_network_connect), MainScreenTest.toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
