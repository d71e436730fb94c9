package com.valrorio.rrtxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valrorio.rrtxt.custom.PullDownView;
import com.valrorio.rrtxt.index.books.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BooksExploreTmp {
	static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
	static void dump(String tag, Activity a) {
		StringBuilder out = new StringBuilder("=== " + tag + " " + a.getClass().getSimpleName() + "\n");
		AppStart.texts(a.getWindow().getDecorView(), out);
		System.out.println(out);
	}

	static String info(ListView lv) {
		return "rows=" + lv.getCount() + " adapterRows=" + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " footer=" + (lv.getRootView().findViewById(R.id.pulldown_footer_rel).getVisibility()==0) + " last=" + lv.getLastVisiblePosition();
	}
	@Test
	public void explore() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class);
		i.putExtra("categoryid", "1"); i.putExtra("categorytitle", "玄幻"); i.putExtra("from", "cate");
		Activity a = Robolectric.buildActivity(BookListActivity.class, i).setup().get();
		settle(3000);
		PullDownView pd = (PullDownView) a.findViewById(R.id.pull_down_view);
		ListView lv = pd.getListView();
		System.out.println("cate1 " + info(lv) + " first=" + lv.getFirstVisiblePosition() + " last=" + lv.getLastVisiblePosition() + " h=" + lv.getHeight());
		lv.setSelection(lv.getCount() - 2);
		System.out.println("lr " + lv.isLayoutRequested() + " attached " + lv.isAttachedToWindow() + " sel " + lv.getSelectedItemPosition());
		settle(3000);
		System.out.println("lr " + lv.isLayoutRequested() + " children " + lv.getChildCount());
		System.out.println("after scroll " + info(lv));
		lv.setSelection(0);
		settle(500);
		long t = android.os.SystemClock.uptimeMillis();
		pd.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 100, 10, 0));
		pd.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 2, 100, 300, 0));
		System.out.println("header during pull " + a.findViewById(R.id.pulldown_header_text).isShown() + " " + ((android.widget.TextView) a.findViewById(R.id.pulldown_header_text)).getText());
		pd.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, 100, 300, 0));
		System.out.println("header after release " + ((android.widget.TextView) a.findViewById(R.id.pulldown_header_text)).getText());
		settle(3000);
		System.out.println("after refresh " + info(lv) + " header " + a.findViewById(R.id.pulldown_header_text).isShown());

		i = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class);
		i.putExtra("keyword", "不存在的书"); i.putExtra("from", "search");
		a = Robolectric.buildActivity(BookListActivity.class, i).setup().get();
		settle(3000);
		dump("search empty", a);

		i = new Intent(RuntimeEnvironment.getApplication(), BookRankListActivity.class);
		i.putExtra("category_id", "10"); i.putExtra("sub_category_id", "11"); i.putExtra("rtitle", "热搜榜");
		i.putExtra("rankCate", "baidu"); i.putExtra("ranktitle", "风云榜"); i.putExtra("leftmenus", "热搜榜&11,收藏榜&12,新书榜&13,完本榜&14");
		a = Robolectric.buildActivity(BookRankListActivity.class, i).setup().get();
		settle(3000);
		lv = ((PullDownView) a.findViewById(R.id.pull_down_view)).getListView();
		System.out.println("rank " + info(lv));
		lv.setSelection(lv.getCount() - 2);
		settle(2000);
		System.out.println("rank after scroll " + info(lv));
		lv.setSelection(lv.getCount() - 2);
		settle(2000);
		System.out.println("rank after scroll2 " + info(lv));
		lv.setSelection(lv.getCount() - 2);
		settle(2000);
		System.out.println("rank after scroll3 " + info(lv));
		ListView menu = (ListView) a.findViewById(R.id.listView_leftmenu);
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		settle(3000);
		dump("rank 完本", a);

		i = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class);
		i.putExtra("book_id", "1001"); i.putExtra("catetitle", "玄幻"); i.putExtra("book_image_url", "http://api.novels.example:8088/mobile/cover/1001.png");
		a = Robolectric.buildActivity(BookDetailActivity.class, i).setup().get();
		settle(3000);
		for (int id : new int[] {R.id.look_other_book_img2, R.id.author, R.id.look_dirctry_chapters_linear, R.id.now_read_book}) {
			a.findViewById(id).performClick();
			Intent n = shadowOf(a).getNextStartedActivity();
			System.out.println("click -> " + (n == null ? null : n.getComponent().getShortClassName() + " " + n.getExtras()));
		}
		a.findViewById(R.id.join_book_shelf).performClick();
		settle(3000);
		dump("joined", a);
		com.valrorio.rrtxt.db.dao.BookDAO dao = new com.valrorio.rrtxt.db.dao.BookDAO(a);
		com.valrorio.rrtxt.entrybeans.BookListEntry e = dao.fetchBookEntry(1001);
		System.out.println("db " + (e == null ? null : e.getTitle() + " join=" + e.getIs_join()));
		System.out.println("chapters " + dao.fetchBookChapters("1001").size());
		Activity idx = Robolectric.buildActivity(com.valrorio.rrtxt.index.BookIndexActivity.class, new Intent(RuntimeEnvironment.getApplication(), com.valrorio.rrtxt.index.BookIndexActivity.class)).setup().get();
		settle(2000);
		dump("index", idx);
	}
}
