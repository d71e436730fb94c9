/*
 * Shows one book's details fetched from the server, then up to four related books, and lets the
 * user shelve, read or browse the book's chapters. onCreate and onNewIntent set the book id and
 * call requestBookDetail, whose success callback fills the shared book entry and posts message 2.
 * MyHandler runs refrushBookDetail for that message; it fills the views and calls
 * requestOtherBook. That request's success fills other_books and posts message 1, which runs
 * refrushOtherBooks. Both requests store their task in the shared httpTask field, and their
 * callbacks read the response text back through it.
 */
package com.valrorio.rrtxt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.entrys.BookEntry;
import com.valrorio.rrtxt.imageload.ImageLoader;
import com.valrorio.rrtxt.syncTask.HttpTask;
import com.valrorio.rrtxt.utils.DialogUtils;
import com.valrorio.rrtxt.utils.NetworkUtils;
import com.valrorio.rrtxt.utils.OtherUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling for most views goes through onClick; the shelf button has its own listener from
 * clickJoinBookShelf.
 */
public class BookDetailActivity extends BaseActivity {

	private LinearLayout back;
	
	private TextView title,back_text;
	/**
	 * The yy image views are shown and hidden together with the related-book slot of the same
	 * number.
	 */
	private ImageView introduce_arrow, look_other_book_img1, look_other_book_img2, look_other_book_img3, look_other_book_img4, 
	book_detail_image,look_other_book_yy1,look_other_book_yy2,look_other_book_yy3,look_other_book_yy4;
	private LinearLayout introduce_linear, join_bookshelf, now_read_book, look_dirctry_chapters_linear, look_other_books_linear, loading_other_linearlayout, network_error_linearlayout, loading_reset_linear,
	middle_book_detail_linear,bookdetail_buttom_linear;
	
	/**
	 * Each title_frame TextView gets the book title and is passed to ImageLoader together with its
	 * cover ImageView.
	 */
	private TextView book_title,category,author,state,resource,last_chapter_title,
	book_title_frame,look_dirctry_chapters,book_intro,  join_book_shelf_text, 
	look_other_book_title_frame1,look_other_book_title1,
	look_other_book_title_frame2,look_other_book_title2,
	look_other_book_title_frame3,look_other_book_title3,
	look_other_book_title_frame4,look_other_book_title4;
	
	private Intent intent;
	/**
	 * One entry is reused for every request: each detail response overwrites its fields, and
	 * onNewIntent changes only its id until the next response arrives.
	 */
	private BookEntry book = new BookEntry();
	/**
	 * Set once the book is added to the shelf here, and passed to the reader as the
	 * "not_alter_add" extra.
	 */
	private boolean notAlterAdd = false;
	/**
	 * Null until the first related-books response is parsed; entry i has keys id, title, cover_img
	 * and category and drives on-screen slot i + 1.
	 */
	private ArrayList<HashMap<String, String>> other_books;
	private ImageLoader mImageLoader;
	/**
	 * Static, so each onCreate replaces the single handler shared by every instance of this
	 * activity.
	 */
	public static Handler myHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		intent = getIntent();
		// A missing extra gives id 0, which refrushBookDetail and onResume treat as no book.
		book.setBookId(intent.getIntExtra("book_id", 0));
		back = (LinearLayout) findViewById(R.id.leftButton);
		back_text = (TextView) findViewById(R.id.back_text);
		// Only the value "bookshelf" switches the back label; a missing extra or any other value
		// shows the plain back text.
		if (intent.getStringExtra("from") != null && intent.getStringExtra("from").equals("bookshelf")) {
			back_text.setText(getString(R.string.backtobookshelf));
		} else {
			back_text.setText(getString(R.string.back));
		}
		title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.book_detail_title));
		middle_book_detail_linear = (LinearLayout) findViewById(R.id.middle_book_detail_linear);
		bookdetail_buttom_linear = (LinearLayout) findViewById(R.id.bookdetail_buttom_linear);
		
		book_detail_image = (ImageView) findViewById(R.id.book_detail_image);
		book_title_frame = (TextView) findViewById(R.id.book_title_frame);
		book_title = (TextView) findViewById(R.id.book_title);
		category = (TextView) findViewById(R.id.category);
		author = (TextView) findViewById(R.id.author);
		resource = (TextView) findViewById(R.id.resource);
		last_chapter_title = (TextView) findViewById(R.id.last_chapter_title);
		state = (TextView) findViewById(R.id.state);
		look_dirctry_chapters = (TextView) findViewById(R.id.look_dirctry_chapters);
		book_intro = (TextView) findViewById(R.id.book_intro);
		
		look_other_book_img1 = (ImageView) findViewById(R.id.look_other_book_img1);
		look_other_book_img2 = (ImageView) findViewById(R.id.look_other_book_img2);
		look_other_book_img3 = (ImageView) findViewById(R.id.look_other_book_img3);
		look_other_book_img4 = (ImageView) findViewById(R.id.look_other_book_img4);
		look_other_book_title_frame1 = (TextView) findViewById(R.id.look_other_book_title_frame1);
		look_other_book_title_frame2 = (TextView) findViewById(R.id.look_other_book_title_frame2);
		look_other_book_title_frame3 = (TextView) findViewById(R.id.look_other_book_title_frame3);
		look_other_book_title_frame4 = (TextView) findViewById(R.id.look_other_book_title_frame4);
		look_other_book_title1 = (TextView) findViewById(R.id.look_other_book_title1);
		look_other_book_title2 = (TextView) findViewById(R.id.look_other_book_title2);
		look_other_book_title3 = (TextView) findViewById(R.id.look_other_book_title3);
		look_other_book_title4 = (TextView) findViewById(R.id.look_other_book_title4);
		
		look_other_book_yy1 = (ImageView) findViewById(R.id.book_image_yy01);
		look_other_book_yy2 = (ImageView) findViewById(R.id.book_image_yy02);
		look_other_book_yy3 = (ImageView) findViewById(R.id.book_image_yy03);
		look_other_book_yy4 = (ImageView) findViewById(R.id.book_image_yy04);
		look_dirctry_chapters_linear = (LinearLayout) findViewById(R.id.look_dirctry_chapters_linear);
		look_other_books_linear = (LinearLayout) findViewById(R.id.look_other_books_linear);
		loading_other_linearlayout = (LinearLayout) findViewById(R.id.loading_other_linearlayout);
		network_error_linearlayout = (LinearLayout) findViewById(R.id.network_error_linearlayout);
		loading_reset_linear = (LinearLayout) findViewById(R.id.loading_reset_linear);
		introduce_linear = (LinearLayout) findViewById(R.id.introduce_linear);
		introduce_arrow = (ImageView) findViewById(R.id.introduce_arrow_down);
		join_bookshelf = (LinearLayout) findViewById(R.id.join_book_shelf);
		now_read_book = (LinearLayout) findViewById(R.id.now_read_book);
		join_book_shelf_text = (TextView) findViewById(R.id.join_book_shelf_text);
		
		back.setOnClickListener(this);
		introduce_linear.setOnClickListener(this);
		// The shelf button is the only click target wired to a separate listener instead of this
		// activity's onClick.
		join_bookshelf.setOnClickListener(clickJoinBookShelf());
		now_read_book.setOnClickListener(this);
		look_dirctry_chapters_linear.setOnClickListener(this);
		look_other_book_img1.setOnClickListener(this);
		look_other_book_img2.setOnClickListener(this);
		look_other_book_img3.setOnClickListener(this);
		look_other_book_img4.setOnClickListener(this);
		loading_reset_linear.setOnClickListener(this);
		mImageLoader = new ImageLoader(BookDetailActivity.this);
		// The detail request starts before myHandler is assigned; its success callback posts
		// through myHandler, so the handler must exist by the time that callback runs.
		requestBookDetail();
		myHandler = new MyHandler();
	}
	
	// 1: 刷新相关书籍, 2: 刷新书籍详情
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// 1 comes from requestOtherBook's success callback, 2 from requestBookDetail's; any
			// other code is ignored.
			switch (msg.what) {
				case 1:
					refrushOtherBooks();
					break;
				case 2:
					refrushBookDetail();
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one so later getIntent-style reads through this field
		// see the newest extras.
		this.intent = intent;
		// Only the id is reset here; title, cover and ext data keep the previous book's values
		// until the new response overwrites them.
		book.setBookId(intent.getIntExtra("book_id", 0));
		requestBookDetail();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the shelf on every resume, so a book added elsewhere shows as shelved; this
		// path only disables the button and never re-enables it.
		if (book.getBookId() > 0) {
			if (bookDao.fetchBookCount(book.getBookId()) > 0) {
				join_book_shelf_text.setText(getResources().getString(R.string.allread_inshelf));
				join_bookshelf.setBackgroundResource(R.drawable.already_join_linear_click);
				join_bookshelf.setEnabled(false);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly instead of taking the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.leftButton:
				finish();
				break;
			case R.id.loading_reset_linear:
				// Retry is attempted only with a network; otherwise the error panel stays visible
				// and a toast asks the user to check the connection.
				if (NetworkUtils.isNetWorkAvailable(this)) {
					network_error_linearlayout.setVisibility(View.GONE);
					requestBookDetail();
				} else {
					DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
				}
				break;
			case R.id.now_read_book:
				clickReadBook();
				break;
			case R.id.look_dirctry_chapters_linear:
				// chapter_count comes from the detail response as a string; it is null before the
				// first response, and both null and zero show the no-chapters toast.
				if (book.getExtData("chapter_count") != null && Integer.parseInt(book.getExtData("chapter_count")) > 0) {
					Intent readBookDicIntent = new Intent(this, ReadBookDirectoryActivity.class);
					readBookDicIntent.putExtra("book_id", book.getBookId());
					readBookDicIntent.putExtra("title", book.getTitle());
					readBookDicIntent.putExtra("cover_img", book.getCoverImg());
					readBookDicIntent.putExtra("status", book.getStatus());
					readBookDicIntent.putExtra("last_read_chapter_id", book.getLastReadChapterId());
					readBookDicIntent.putExtra("last_chapter_id", book.getLastChapterId());
					readBookDicIntent.putExtra("version", book.getVersion());
					readBookDicIntent.putExtra("from", "bookdetail");
					startActivity(readBookDicIntent);
				} else{
					DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.no_chapter_text), false);
				}
				break;
			case R.id.introduce_linear:
				// Expanding hides the expand row and arrow and shows the full intro; this path
				// applies replaceHtml to the raw intro without the entity replacements used in
				// refrushBookDetail.
				introduce_linear.setVisibility(View.GONE);
				introduce_arrow.setVisibility(View.GONE);
				book_intro.setText(OtherUtils.replaceHtml(book.getExtData("intro")));
				break;
			case R.id.look_other_book_img1:
				// Each cover opens the related book at its slot index only if other_books holds
				// that many entries, so a tap before the list loads, or on an empty slot, does
				// nothing.
				if (other_books != null) {
					if (other_books.size() > 0) {
						if (other_books.get(0) != null) {
							Intent detailIntent = new Intent(this, BookDetailActivity.class);
							// The stored id is a string from the response and is parsed to an int
							// for the new detail screen.
							detailIntent.putExtra("book_id", Integer.parseInt(other_books.get(0).get("id")));
							startActivity(detailIntent);
						}
					}
				}
				break;
			case R.id.look_other_book_img2:
				if (other_books != null) {
					if (other_books.size() > 1) {
						if (other_books.get(1) != null) {
							Intent detailIntent = new Intent(this, BookDetailActivity.class);
							detailIntent.putExtra("book_id", Integer.parseInt(other_books.get(1).get("id")));
							startActivity(detailIntent);
						}
					}
				}
				break;
			case R.id.look_other_book_img3:
				if (other_books != null) {
					if (other_books.size() > 2) {
						if (other_books.get(2) != null) {
							Intent detailIntent = new Intent(this, BookDetailActivity.class);
							detailIntent.putExtra("book_id", Integer.parseInt(other_books.get(2).get("id")));
							startActivity(detailIntent);
						}
					}
				}
				break;
			case R.id.look_other_book_img4:
				if (other_books != null) {
					if (other_books.size() > 3) {
						if (other_books.get(3) != null) {
							Intent detailIntent = new Intent(this, BookDetailActivity.class);
							detailIntent.putExtra("book_id", Integer.parseInt(other_books.get(3).get("id")));
							startActivity(detailIntent);
						}
					}
				}
				break;
		}
		
	}
	/**
	 * Synchronized on this activity, so two callers cannot both be assigning httpTask and starting
	 * a detail request at once.
	 */
	public synchronized void requestBookDetail() {
		String url = "http://books.example:8088/mobile/data/bookinfo";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", book.getBookId());
		params.put("is_new", "1");
		
		// The detail request overrides isShowProgressDialog to return true; the related-books
		// request uses the default.
		httpTask = new HttpTask(BookDetailActivity.this, url, params) {
			
			@Override
			protected boolean isShowProgressDialog() {
				return true;
			}
		};
		// The first Runnable runs on a completed response, the second on failure; both callbacks
		// touch views.
		httpTask.execute(new Runnable() {
			
			@Override
			public void run() {
				JSONObject book_json;
				try {
					// The book fields are read from the "book" object of the JSON response; a
					// missing key throws JSONException and lands in the catch below.
					book_json = new JSONObject(httpTask.result).getJSONObject("book");

					book.setBookId(book_json.getInt("book_id"));
					book.setTitle(book_json.getString("title"));
					// Status text equal to the completed label maps to 0 and any other text to 1;
					// refrushBookDetail maps 0 back to that label and 1 to the serialising label.
					book.setStatus(book_json.getString("status").equals("已完结") ? 0 : 1);
					book.setLastChapterId(book_json.getInt("last_chapter_id"));
					book.setVersion(book_json.getInt("version"));
					book.setCoverImg(book_json.getString("coverimg"));
					book.setExtData("author", book_json.getString("author"));
					book.setExtData("intro", book_json.getString("intro"));
					book.setExtData("category_name", book_json.getString("category_new"));
					// The last chapter number is stored as the chapter count string that the
					// directory and read paths parse.
					book.setExtData("chapter_count", book_json.getString("last_chapter_number"));
					book.setExtData("source_site_name", book_json.getString("source_site_name"));
					book.setExtData("last_chapter_title", book_json.getString("last_chapter_title"));
					// A successful parse hides any error panel left from an earlier failed
					// attempt.
					network_error_linearlayout.setVisibility(View.GONE);
					
					Message msg = new Message();
					msg.what = 2;
					// The views are filled by the handler on message 2 rather than in this
					// callback.
					myHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed or incomplete response shows the same error panel as a failed
					// request, whose retry button calls requestBookDetail again.
					network_error_linearlayout.setVisibility(View.VISIBLE);
				}
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				// Request failure shows the error panel with the retry button.
				network_error_linearlayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The click saves the book on a background thread and updates the button right away without
	 * waiting for the save to finish.
	 */
	private View.OnClickListener clickJoinBookShelf() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// bookDao is used from this new thread while the UI thread keeps
							// running.
							book.save(bookDao);
						}
					}).start();
					
					// Marks this screen as having added the book; clickReadBook passes the flag on
					// to the reader.
					notAlterAdd = true;
					join_book_shelf_text.setText(getResources().getString(R.string.allread_inshelf));
					join_bookshelf.setBackgroundResource(R.drawable.already_join_linear_click);
					join_bookshelf.setEnabled(false);
					DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.allready_join_bookshelf), false);
				}
		};
	}
	
	private void clickReadBook() {
		if (NetworkUtils.isNetWorkAvailable(this)) {
			// Parses chapter_count without a null check, so it relies on a detail response having
			// been received before this is tapped.
			if (Integer.parseInt(book.getExtData("chapter_count")) > 0) {
				Intent readBookIntent = new Intent(this, ReadBookActivity.class);
				readBookIntent.putExtra("book_id", book.getBookId());
				readBookIntent.putExtra("title", book.getTitle());
				readBookIntent.putExtra("cover_img", book.getCoverImg());
				readBookIntent.putExtra("version", book.getVersion());
				readBookIntent.putExtra("from", "book_detail");
				readBookIntent.putExtra("not_alter_add", notAlterAdd);
				startActivity(readBookIntent);
			} else{
				DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.no_chapter_text), false);
			}
		} else{
			DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.please_check_network_connect), false);
		}
	}
	
	private void refrushBookDetail() {
		// Id 0 or below skips all view updates, so nothing is shown and no related-books request
		// is made.
		if (book.getBookId() > 0) {
			middle_book_detail_linear.setVisibility(View.VISIBLE);
			bookdetail_buttom_linear.setVisibility(View.VISIBLE);
			// The placeholder cover is set first so a previous book's cover never stays visible
			// while the new one loads.
			book_detail_image.setImageResource(R.drawable.public_moren);
			book_title_frame.setText(book.getTitle());
			book_title_frame.setVisibility(View.VISIBLE);

			String cover_img = book.getCoverImg();
			// The last argument of DisplayImage is true only when Wi-Fi is inactive and the
			// preference differs from its default 1; otherwise it is false.
			if (!NetworkUtils.isWifiActive(BookDetailActivity.this) && PreferenceManager.getDefaultSharedPreferences(this).getInt("allow_ttg_download_img_flag", 1) != 1) {
				if (!TextUtils.isEmpty(cover_img)) {
					mImageLoader.DisplayImage(cover_img, book_detail_image, book_title_frame, true);
				}
			} else {
				if (!TextUtils.isEmpty(cover_img)) {
					mImageLoader.DisplayImage(cover_img, book_detail_image, book_title_frame, false);
				}
			}
			
			book_title.setText(book.getTitle());
			// Category text is left unchanged when the value is null or empty.
			if (book.getExtData("category_name") != null && !"".equals(book.getExtData("category_name"))) {
				category.setText(book.getExtData("category_name"));
			}
			if ("".equals(book.getExtData("author"))) {
				author.setText(getString(R.string.author_book_text)
						+ book.getExtData("author"));
			} else{
				author.setText(getString(R.string.author_book_text)
						+ book.getExtData("author"));     
			}
			
			// Only the site name is coloured: the span runs from the end of the prefix to the end
			// of the text, e.g. a 3-char prefix and a 4-char name give span [3, 7).
			String resourcetxt = getString(R.string.resource_site_text)+book.getExtData("source_site_name");
			String resourtemp = getString(R.string.resource_site_text);
			int start = resourtemp.length();
			int end = resourcetxt.length();
			SpannableStringBuilder style = new SpannableStringBuilder(resourcetxt);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.top_bscg_bg_color)),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    //设置来源网站名称的文字颜色
			resource.setText(style);
			
			last_chapter_title.setText(getString(R.string.last_chapter_text)
					+ book.getExtData("last_chapter_title"));
			
			String status;
			// Any status other than 0 shows the serialising label.
			if (book.getStatus() == 0) {
				status = "已完结";
			} else{
				status = "连载中";
			}
			if (status != null && !"".equals(status)) {
				state.setText(getString(R.string.status_book_text) + status);
			}

			String intro = book.getExtData("intro");
			if (intro != null && !"".equals(intro)) {
				// "&nbsp;" must be replaced before "nbsp;". Otherwise "a&nbsp;b" would become "a&
				// b" instead of "a b". The patterns are regexes, but none of them contains special
				// characters.
				String bookIntroTemp = OtherUtils.replaceHtml(intro.replaceAll("&nbsp;", " ").replaceAll("nbsp;", " ").replaceAll("&amp;", " ").replaceAll("寻书网", "朋米小说网"));
				// Intros under 100 chars are shown whole and the expand row is hidden, since there
				// is nothing more to reveal.
				if (bookIntroTemp.length() < 100) {
					book_intro.setText(bookIntroTemp);
					introduce_linear.setVisibility(View.GONE);
					introduce_arrow.setVisibility(View.GONE);
				} else{
					// Longer intros are cut to their first 100 chars plus "...", e.g. 150 chars
					// become 103, and the expand row stays for the full text.
					book_intro.setText(bookIntroTemp.substring(0, 100) + "...");
				}
			} else{
				// With no intro from the server, a sentence built from the title, author and
				// category is shown instead, and the expand row is hidden.
				String intro1 = "《" + book.getTitle() + "》是\"" + book.getExtData("author") + "\"写的非常棒的一部"
						+ book.getExtData("category_name") + "小说，《" + book.getTitle() + "》的数据来自于互联网。人人阅读为您提供优秀的阅读体验而努力！";
				book_intro.setText(intro1);
				introduce_linear.setVisibility(View.GONE);
				introduce_arrow.setVisibility(View.GONE);
			}
			// The chapter count is inserted between two string resources.
			look_dirctry_chapters.setText(getString(R.string.look_dir_before_text) + book.getExtData("chapter_count") + getString(R.string.look_dir_after_text));
			// Unlike onResume, this sets both states, so a book not on the shelf gets an enabled
			// join button after switching from a shelved one.
			if(bookDao.fetchBookCount(book.getBookId())>0){
				join_book_shelf_text.setText(getResources().getString(R.string.allread_inshelf));
				join_bookshelf.setBackgroundResource(R.drawable.already_join_linear_click);
				join_bookshelf.setEnabled(false);
			}else{
				join_bookshelf.setEnabled(true);
				join_book_shelf_text.setText(getResources().getString(R.string.join_bookshelf));
				join_bookshelf.setBackgroundResource(R.drawable.join_shelf_linear_click);
			}
			// The related-books request starts only after the detail has been shown, using the id
			// from the response.
			requestOtherBook(book.getBookId());
		}

	}
	
	private void refrushOtherBooks() {
		// Does nothing until a related-books response has been parsed; each slot below is filled
		// or hidden depending on whether the list is long enough.
		if (other_books != null) {
			look_other_book_img1.setImageResource(R.drawable.public_moren);
			look_other_book_img2.setImageResource(R.drawable.public_moren);
			look_other_book_img3.setImageResource(R.drawable.public_moren);
			look_other_book_img4.setImageResource(R.drawable.public_moren);
			// Slot 1 is filled only if the list has at least one entry; otherwise its title,
			// cover, frame and yy view are hidden.
			if (other_books.size() > 0) {
				look_other_book_title1.setVisibility(View.VISIBLE);
				look_other_book_title1.setText(other_books.get(0).get("title"));
				look_other_book_title_frame1.setVisibility(View.VISIBLE);
				look_other_book_title_frame1.setText(other_books.get(0).get("title"));
				
				look_other_book_img1.setVisibility(View.VISIBLE);
				look_other_book_yy1.setVisibility(View.VISIBLE);
				// In the same Wi-Fi-off, preference-changed case as the main cover, no related
				// cover is loaded and the title frame stays shown instead.
				if (!NetworkUtils.isWifiActive(BookDetailActivity.this) && PreferenceManager.getDefaultSharedPreferences(this).getInt("allow_ttg_download_img_flag", 1) != 1) {
					look_other_book_title_frame1.setVisibility(View.VISIBLE);
				} else {
					look_other_book_title_frame1.setVisibility(View.GONE);
					mImageLoader.DisplayImage(other_books.get(0).get("cover_img"), look_other_book_img1,look_other_book_title_frame1, false);
				}
			} else{
				look_other_book_title1.setVisibility(View.GONE);
				look_other_book_img1.setVisibility(View.GONE);
				look_other_book_title_frame1.setVisibility(View.GONE);
				look_other_book_yy1.setVisibility(View.GONE);
			}

			// Slots 2 to 4 repeat the slot 1 pattern with list sizes over 1, 2 and 3.
			if (other_books.size() > 1) {
				look_other_book_title2.setVisibility(View.VISIBLE);
				look_other_book_title2.setText(other_books.get(1).get("title"));
				look_other_book_title_frame2.setVisibility(View.VISIBLE);
				look_other_book_title_frame2.setText(other_books.get(1).get("title"));
				
				look_other_book_img2.setVisibility(View.VISIBLE);
				look_other_book_yy2.setVisibility(View.VISIBLE);
				
				if (!NetworkUtils.isWifiActive(BookDetailActivity.this) && PreferenceManager.getDefaultSharedPreferences(this).getInt("allow_ttg_download_img_flag", 1) != 1) {
					look_other_book_title_frame1.setVisibility(View.VISIBLE);
				} else {
					look_other_book_title_frame2.setVisibility(View.GONE);  
					mImageLoader.DisplayImage(other_books.get(1).get("cover_img"), look_other_book_img2,look_other_book_title_frame2, false);
				}
			} else{ 
				look_other_book_title2.setVisibility(View.GONE);
				look_other_book_img2.setVisibility(View.GONE);
				look_other_book_title_frame2.setVisibility(View.GONE);
				look_other_book_yy2.setVisibility(View.GONE);
			}
			if (other_books.size() > 2) {
				look_other_book_title3.setVisibility(View.VISIBLE);
				look_other_book_title3.setText(other_books.get(2).get("title"));
				look_other_book_title_frame3.setVisibility(View.VISIBLE);
				look_other_book_title_frame3.setText(other_books.get(2).get("title"));
				
				look_other_book_img3.setVisibility(View.VISIBLE);
				look_other_book_yy3.setVisibility(View.VISIBLE);
				
				if (!NetworkUtils.isWifiActive(BookDetailActivity.this) && PreferenceManager.getDefaultSharedPreferences(this).getInt("allow_ttg_download_img_flag", 1) != 1) {
					look_other_book_title_frame1.setVisibility(View.VISIBLE);
				} else {
					look_other_book_title_frame3.setVisibility(View.GONE);
					mImageLoader.DisplayImage(other_books.get(2).get("cover_img"), look_other_book_img3,look_other_book_title_frame3, false);
				}
			} else{ 
				look_other_book_title3.setVisibility(View.GONE);
				look_other_book_img3.setVisibility(View.GONE);
				look_other_book_title_frame3.setVisibility(View.GONE);
				look_other_book_yy3.setVisibility(View.GONE);
			}
			if (other_books.size() > 3) {
				look_other_book_title4.setVisibility(View.VISIBLE);
				look_other_book_title4.setText(other_books.get(3).get("title"));
				look_other_book_title_frame4.setVisibility(View.VISIBLE);
				look_other_book_title_frame4.setText(other_books.get(3).get("title"));
				
				look_other_book_img4.setVisibility(View.VISIBLE);
				look_other_book_yy4.setVisibility(View.VISIBLE);
				if (!NetworkUtils.isWifiActive(BookDetailActivity.this) && PreferenceManager.getDefaultSharedPreferences(this).getInt("allow_ttg_download_img_flag", 1) != 1) {
					look_other_book_title_frame1.setVisibility(View.VISIBLE);
				} else {
					look_other_book_title_frame4.setVisibility(View.GONE);
					mImageLoader.DisplayImage(other_books.get(3).get("cover_img"), look_other_book_img4,look_other_book_title_frame4, false);
				}
			} else{
				look_other_book_title4.setVisibility(View.GONE);
				look_other_book_img4.setVisibility(View.GONE);
				look_other_book_title_frame4.setVisibility(View.GONE);
				look_other_book_yy4.setVisibility(View.GONE);
			}
		}
	}
	
	private void requestOtherBook(int bookid) {
		// The loading panel replaces the related-books row, and all four covers reset to the
		// placeholder before the request.
		loading_other_linearlayout.setVisibility(View.VISIBLE);
		look_other_books_linear.setVisibility(View.GONE);
		look_other_book_img1.setImageResource(R.drawable.public_moren);
		look_other_book_img2.setImageResource(R.drawable.public_moren);
		look_other_book_img3.setImageResource(R.drawable.public_moren);
		look_other_book_img4.setImageResource(R.drawable.public_moren);
		
		String url = "http://books.example:8088/mobile/data/alsoread";
		// The id of each book returned by bookDao is followed by a comma, e.g. ids 12 and 34 give
		// "12,34,"; no shelved books gives an empty string.
		String user_book_ids = "";
		SparseArray<BookEntry> books = bookDao.fetchBooks();
		if (books != null) {
			for (int i = 0; i < books.size(); i++) {
				user_book_ids += books.get(i).getBookId() + ",";
			}
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("book_id", bookid);
		params.put("user_book_ids", user_book_ids);
		// The current time makes the parameters differ on every request.
		params.put("time", System.currentTimeMillis());
		
		// httpTask is reassigned here, so the success callback reads this task's result only while
		// no other request has replaced the field.
		httpTask = new HttpTask(BookDetailActivity.this, url, params);
		httpTask.execute(new Runnable() {
			
			@Override
			public void run() {
				// Loading is hidden first so it does not stay visible when parsing fails.
				loading_other_linearlayout.setVisibility(View.GONE);
				JSONArray other_book_json;
				try {
					other_book_json = new JSONObject(httpTask.result).getJSONArray("books");
					// A new list replaces the old one only once the "books" array was found; if
					// parsing fails partway, the partly built list stays assigned.
					other_books = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < other_book_json.length(); i++) {
						HashMap<String, String> other_book = new HashMap<String, String>();
						other_book.put("id", other_book_json.getJSONObject(i).getString("book_id"));
						other_book.put("title", other_book_json.getJSONObject(i).getString("title"));
						other_book.put("cover_img", other_book_json.getJSONObject(i).getString("coverimg"));
						other_book.put("category", other_book_json.getJSONObject(i).getString("category_new"));
						other_books.add(other_book);
					}
					loading_other_linearlayout.setVisibility(View.GONE);
					look_other_books_linear.setVisibility(View.VISIBLE);
					Message msg = new Message();
					msg.what = 1;
					// The four slots are filled by the handler on message 1.
					myHandler.sendMessage(msg);
				} catch (JSONException e1) {
					e1.printStackTrace();
					// A response without a valid "books" array hides the related row and shows the
					// no-data toast.
					look_other_books_linear.setVisibility(View.GONE);
					DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.have_no_data), false);
				}
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				// Request failure hides the loading panel and shows the no-data toast; the related
				// row stays hidden as set before the request.
				loading_other_linearlayout.setVisibility(View.GONE);
				DialogUtils.showCustomToastNoImg(toast, BookDetailActivity.this, R.id.toast_show_text, getString(R.string.have_no_data), false);
			}
		});
		
	}
	
}
