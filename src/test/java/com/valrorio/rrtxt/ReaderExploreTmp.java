package com.valrorio.rrtxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.valrorio.rrtxt.read.*;
import com.valrorio.rrtxt.utils.OtherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReaderExploreTmp {
	static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
	static Object get(Object o, String f) throws Exception {
		Field fd = o.getClass().getDeclaredField(f); fd.setAccessible(true); return fd.get(o);
	}
	static void files(File d, String ind) {
		if (d.listFiles() == null) return;
		for (File f : d.listFiles()) { System.out.println(ind + f.getName() + " " + f.length()); files(f, ind + "  "); }
	}
	static void page(String tag, Activity a) throws Exception {
		BookPageFactory pf = (BookPageFactory) get(a, "pagefactory");
		System.out.println("== " + tag + " chapter=" + get(a, "chapter_number") + " title=" + get(a, "chaptertitle") + " temp=" + pf.getM_linestemp() + " m_lines=" + pf.getM_lines() + " titleView=" + (get(a,"read_title_text")==null?null:((android.widget.TextView)get(a,"read_title_text")).getText()) + " pct=" + pf.getStrPercent());
	}
	@Test
	public void explore() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class);
		i.putExtra("book_id", "1001"); i.putExtra("book_title", "星河旅人"); i.putExtra("totalChapterNumber", "12");
		i.putExtra("book_image_url", "http://x.example:8088/mobile/cover/1001.png"); i.putExtra("state_text", "连载中");
		i.putExtra("last_chapter_id", "1001012"); i.putExtra("loading", "yes");
		Activity a = Robolectric.buildActivity(ReadBookActivity.class, i).setup().get();
		settle(4000);
		files(new File(OtherUtils.getRrtxtPathDir()), "");
		page("opened", a);
		com.valrorio.rrtxt.db.dao.BookDAO dao = new com.valrorio.rrtxt.db.dao.BookDAO(a);
		android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(a);
		tap(a, 160, 235); System.out.println("menu shown " + (find(R.id.options_read_linear) != null));
		find(R.id.options_read_linear).performClick(); settle(300);
		System.out.println("options shown " + (find(R.id.wordsize_add_linear) != null) + "");
		for (int k = 0; k < 7; k++) { find(R.id.wordsize_add_linear).performClick(); settle(200); }
		System.out.println("font after add " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "word_size_set_flag", -9) + " lineCount?");
		find(R.id.wordsize_mus_linear).performClick(); settle(200);
		System.out.println("font after mus " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "word_size_set_flag", -9));
		find(R.id.bg_green).performClick(); settle(200);
		System.out.println("bg " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "bg_style_set_flag", -9));
		find(R.id.system_nightness).performClick(); settle(200);
		System.out.println("bright " + a.getWindow().getAttributes().screenBrightness + " " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "system_screen_lingit_set_flag", "-"));
		find(R.id.night_read_linear).performClick(); settle(200);
		System.out.println("night " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "white_night_set_flag", -9) + " bg " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "bg_style_set_flag", -9) + " menu still " + (find(R.id.night_read_linear) != null));
		tap(a, 160, 235);
		find(R.id.next_chapter_linear).performClick(); settle(1500); page("menu next", a);
		find(R.id.pre_chapter_linear).performClick(); settle(1500); page("menu pre", a);
		find(R.id.anyway_read_linear).performClick(); settle(300);
		System.out.println("orientation " + a.getRequestedOrientation() + " mode " + com.valrorio.rrtxt.utils.SharedprefUtil.get(a, "screen_anyway_mode", -9));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); settle(300);
		System.out.println("prompt " + ((android.widget.TextView) find(R.id.content)).getText());
		find(R.id.delete_linear).performClick(); settle(1000); a = Robolectric.buildActivity(ReadBookActivity.class, i).setup().get(); settle(1500); tap(a, 160, 235);
		System.out.println("finishing " + a.isFinishing() + " join " + dao.fetchBookEntry(1001).getIs_join());
		find(R.id.download_read_linear).performClick(); settle(300);
		find(R.id.start_download_linear).performClick(); settle(2000);
		System.out.println("dialog? " + (find(R.id.comfirm_button) != null) + " " + ((android.widget.TextView) find(R.id.filesize)).getText());
		find(R.id.comfirm_button).performClick(); settle(4000);
		files(new File(OtherUtils.getRrtxtPathDir()), "");
		tap(a, 160, 235);
		find(R.id.bookdir_read_linear).performClick(); settle(300);
		Intent n = shadowOf(a).getNextStartedActivity();
		System.out.println("dir " + n + " " + n.getExtras());
	}
	static android.view.View find(int id) {
		android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
		for (String n : g.getViewRootNames()) {
			android.view.View v = g.getRootView(n).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}
	static void tap(Activity a, float x, float y) throws Exception {
		android.view.View v = (android.view.View) get(a, "mPageWidget");
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
		settle(1200);
	}
	static void drag(Activity a, float x1, float x2) throws Exception {
		android.view.View v = (android.view.View) get(a, "mPageWidget");
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x1, 240, 0));
		for (int k = 1; k <= 5; k++) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * k, 2, x1 + (x2 - x1) * k / 5, 240, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, 1, x2, 240, 0));
		settle(1200);
	}
}
