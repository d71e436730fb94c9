/*
 * Splits a chapter, held as a byte buffer, into screen-width lines one page at a time and draws
 * them onto an Android Canvas, and it can instead draw a "chapter not downloaded" screen with a
 * retry button. openbook loads the bytes and works out how many lines fit on a page. nextPage and
 * prePage then move a byte window [m_mbBufBegin, m_mbBufEnd) forward or back through pageDown and
 * pageUp, which split paragraphs at newline bytes and wrap them by measured width. Several line
 * lists hold the current, forward, backward and saved pages. The turn and l_r_flag fields record
 * the last direction, so onDraw can put back the right list.
 */
package com.valrorio.rrtxt.read;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.valrorio.rrtxt.R;
import com.valrorio.rrtxt.utils.SharedprefUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class BookPageFactory {
	/**
	 * Chapter length in bytes; end-of-chapter tests and the progress percentage compare offsets
	 * against it.
	 */
	private int m_mbBufLen = 0;
	/**
	 * Byte offset where the shown page starts; nextPage copies the previous end into it, pageUp
	 * walks it backward.
	 */
	private int m_mbBufBegin = 0;
	/**
	 * Offset just past the last byte laid out on the current page; pageDown advances it and
	 * rewinds it over text that did not fit.
	 */
	private int m_mbBufEnd = 0;
	/**
	 * Lines per page, computed once in openbook from the visible height and the line pitch.
	 */
	private int mLineCount;
	private String content = "";
	private int m_mbBufEndTemp = 0;//保存m_mbBufEnd
	private int m_mbBufBeginTemp = 0;//保存m_mbBufBegin
	private Paint mPaint;
	private Bitmap m_book_bg = null;
	/**
	 * Lines of the page being shown; after m_lines = pageDown() it is the same object as pdlines,
	 * so the next pageDown call also empties it.
	 */
	private ArrayList<String> m_lines = new ArrayList<String>();
	/**
	 * Copy of the shown page saved by onDraw; prePage at chapter start and rollbackPage restore
	 * from it.
	 */
	private ArrayList<String> m_linestemp = new ArrayList<String>();
	/**
	 * Lines of the last backward turn, set by prePage and prePageCpr.
	 */
	private ArrayList<String> m_linespre = new ArrayList<String>();
	/**
	 * Lines of the last forward turn, set by nextPage; onDraw restores them when lrflag is 1.
	 */
	private ArrayList<String> m_linestmp = new ArrayList<String>();
	private int m_fontSize = 0;//正文字号
	private int titleHeight = 50;//章节名距上
	private int bootomHeight = 0;//正文距底
	private int marginWidth = 35; // 左右与边缘的距离
	private int marginHeight = 20; // 上下与边缘的距离
	private String chapterTitle = null;//章节名
	private String totalChapter;
	private String strPercent = null;//阅读进度
	private int networktitletextsize = 30;
	private int networkcontextsize = 20;
	private int networkbuttonextsize = 20;
	private String currChapter = null;//当前章节
	private boolean flag = false;
	/**
	 * Set when onDraw receives lrflag 1; the next onDraw then resets the page to m_linespre, and a
	 * draw with saveline clears it.
	 */
	private boolean l_r_flag = false;
	/**
	 * 1 after nextPage, 2 after a backward turn; a value above 1 makes the next backward turn
	 * first copy m_linespre into m_linestmp.
	 */
	private int turn = 0;
	private boolean firstBeginPage = false;//阅读到第一章页首标志
	private boolean lastEndPage = false;//阅读到最后一章页尾标志
	private boolean m_isfirstPage, m_islastPage;
	/**
	 * Charset used to decode paragraphs and to re-encode leftover text; the two UTF-16 variants
	 * change how newline bytes are found.
	 */
	private String m_strCharsetName = "UTF-8";
	private Context mContext;
	private ByteBuffer m_mbBuf = null;
	private int m_textColor;
	private int p_textColor;
	/**
	 * List that pageDown fills and returns directly, not a copy.
	 */
	private ArrayList<String> pdlines = new ArrayList<String>();
	private ArrayList<String> pulines = new ArrayList<String>();
	private int m_textLine;
	private int mWidth;
	private int mHeight;
	/**
	 * Width in portrait when screen_anyway_mode is 0, otherwise height; it selects one of four
	 * layout size tiers.
	 */
	private int ifwidth;
	/**
	 * b_left is the button's half width, b_top its offset below the centre, tw_height the title's
	 * lift above the centre, b_height the button's height.
	 */
	private int b_left;
	private int b_top;
	private int tw_height;
	private int b_height;
	private RectF rect;
	private Paint paintP;
	private float mVisibleWidth;
	private float mVisibleHeight;
	private Paint TPaint;
	private int t_textColor;
	private Paint wPaint;
	private Paint bPaint;
	private int b_textColor;
	
	public BookPageFactory() {
		
	}

	public BookPageFactory(Context context, int w, int h) {
		super();
		this.mContext = context;
		mWidth = w;
		mHeight = h;
		int anyway = SharedprefUtil.get(mContext, "screen_anyway_mode", 0);
		// Any orientation other than portrait, or a nonzero mode, measures the tier by the height
		// instead.
		if(anyway == 0 && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			ifwidth = mWidth;
		}else{
			ifwidth = mHeight;
		}
		// Tiers are upper bounds checked in order, e.g. ifwidth 720 falls into the third tier, so
		// marginWidth is 35 and a 720 px wide page has 650 px of text width.
		if(ifwidth <=320){
			titleHeight = 30;
			marginHeight = 10;
			bootomHeight = 40;
			marginWidth = 20;
			networktitletextsize = 24;
			networkcontextsize = 15;
			networkbuttonextsize = 16;
			b_left = 70;
			b_top = 30;
			tw_height = 25;
			b_height =40;
		}else if(ifwidth <=640){
			titleHeight = 40;
			marginHeight = 20;
			bootomHeight = 70;
			marginWidth = 30;
			networktitletextsize = 36;
			networkcontextsize = 22;
			networkbuttonextsize = 24;
			b_left = 100;
			b_top = 60;
			tw_height = 40;
			b_height =65;
		}else if(ifwidth <=800){
			titleHeight = 50;
			marginHeight = 40;
			bootomHeight = 90;
			marginWidth = 35;
			networktitletextsize = 48;
			networkcontextsize = 30;
			networkbuttonextsize = 32;
			b_left = 140;
			b_top = 70;
			tw_height = 50;
			b_height =90;
		}else{
			titleHeight = 50;
			marginHeight = 50;
			bootomHeight = 100;
			marginWidth = 54;
			networktitletextsize = 72;
			networkcontextsize = 45;
			networkbuttonextsize = 48;
			b_left = 200;
			b_top = 90;
			tw_height = 80;
			b_height =110;
		}
		rect = new RectF();
		paintP = new Paint();
		paintP.setStrokeJoin(Paint.Join.ROUND);
		paintP.setStrokeCap(Paint.Cap.ROUND);
		paintP.setStrokeWidth(3);
		paintP.setColor(context.getResources().getColor(R.color.orange));	
		paintP.setTextSize(25);
		mVisibleWidth = mWidth - marginWidth * 2;
		// Removes the title and bottom bands plus half a line pitch, matching onDraw's first-line
		// offset; it uses m_fontSize and m_textLine as they are at construction, e.g. 1920 - 50 -
		// 100 - 0 = 1770 when both are still zero.
		mVisibleHeight = mHeight - titleHeight - bootomHeight -(m_fontSize + m_textLine)/2;
		TPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		TPaint.setTextAlign(Align.LEFT);
		t_textColor = mContext.getResources().getColor(R.color.black);
		TPaint.setColor(t_textColor);
		TPaint.setTextSize(networktitletextsize);
		String familyName = "宋体";
		Typeface font1 = Typeface.create(familyName,Typeface.BOLD); 
		TPaint.setTypeface(font1); 
		wPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wPaint.setTextAlign(Align.LEFT);
		wPaint.setColor(t_textColor);
		wPaint.setTextSize(networkcontextsize);
		bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bPaint.setTextAlign(Align.LEFT);
		b_textColor = mContext.getResources().getColor(R.color.white);
		bPaint.setColor(b_textColor);
		bPaint.setTextSize(networkbuttonextsize);

	}
	/**
	 * Builds the body paint with the current m_textColor; it sets no size, because pageDown,
	 * pageUp and onDraw apply m_fontSize themselves.
	 */
	public void initMPaint(){
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		mPaint.setTextAlign(Align.LEFT);
		mPaint.setColor(m_textColor);
		String familyName = "宋体";
		Typeface font = Typeface.create(familyName,Typeface.NORMAL); 
		mPaint.setTypeface(font);
	}

	/**
	 * Only the end offset is reset, so the first nextPage starts laying out from byte 0.
	 */
	public void openbook(Context context,String chapterContent,String currentChapter,String chapteTitle,String totalChapters) throws IOException {
		initMPaint();
		currChapter = currentChapter;
		chapterTitle = chapteTitle;
		totalChapter = totalChapters;
		 m_mbBufEnd  =0;
		byte [] allbytes = chapterContent.getBytes();
		m_mbBufLen = allbytes.length;
		m_mbBuf = ByteBuffer.wrap(allbytes);
		// Example: a visible height of 1770 with a 45 px font and 15 px spacing gives floor(1770 /
		// 60) = 29 lines.
		mLineCount = (int) Math.floor(mVisibleHeight / (m_fontSize + m_textLine)); // 可显示的行数
		m_islastPage = false;
	}
	
	/**
	 * Scans back from nFromPos, skipping the newline that ends the previous paragraph, to the
	 * newline before it, and returns the bytes after that up to nFromPos. Example for "ab\ncd\n"
	 * from 6: byte 5 is skipped, a newline is found at 2, i becomes 3, and "cd\n" (3 bytes) is
	 * returned.
	 */
	protected byte[] readParagraphBack(int nFromPos) {
		int nEnd = nFromPos;
		int i;
		if(m_strCharsetName.equals("UTF-16LE")){
			// UTF-16 steps back one byte at a time and tests the pair at i and i+1 for a newline
			// unit in the given byte order.
			for (i = nEnd-2; i > 0 && i >=0 && i <= m_mbBufLen; i--) {
				byte b0 = m_mbBuf.get(i);
				byte b1 = m_mbBuf.get(i + 1);
				if (b0 == 0x0a && b1 == 0x00&&i != nEnd-2) {
					i += 2;
					break;
				}
			}
		}else if(m_strCharsetName.equals("UTF-16BE")){
			for (i = nEnd-2; i > 0 && i >=0 && i <= m_mbBufLen; i--) {
				byte b0 = m_mbBuf.get(i);
				byte b1 = m_mbBuf.get(i + 1);
				if (b0 == 0x00 && b1 == 0x0a && i != nEnd-2) {
					i += 2;
					break;
				}
			}
		}else{
			for (i = nEnd-1; i > 0 && i >=0 && i <= m_mbBufLen; i--) {
				byte b0 = m_mbBuf.get(i);
				if (b0 == 0x0a&&i != nEnd-1) {
					i += 1;
					break;
				}
			}
		}
		
		
		// When nFromPos is 0 the loop never runs and i stays at -1 or -2, so the clamp yields an
		// empty paragraph instead of a negative start.
		if(i < 0){
			i = 0;
		}
		
		int nParaSize = nEnd - i;
		int j;
		byte[] buf = new byte[nParaSize];
		for (j = 0; j < nParaSize; j++) {
			buf[j] = m_mbBuf.get(i + j);
		}
		return buf;
	}

	/**
	 * Reads from nFromPos through the next newline, which is included, or to the end of the
	 * buffer; e.g. from 0 in "ab\ncd" it returns "ab\n".
	 */
	protected byte[] readParagraphForward(int nFromPos) {
		int nStart = nFromPos;
		int i = nStart;
		byte b0, b1;
		if(m_strCharsetName.equals("UTF-16LE")){
			// Reads whole two-byte units; the bound len - 1 leaves a trailing odd byte unread.
			while (i < m_mbBufLen - 1) {
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b0 == 0x0a && b1 == 0x00) {
					break;
				}
			}
		}else if(m_strCharsetName.equals("UTF-16BE")){
			while (i < m_mbBufLen - 1) {
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b0 == 0x00 && b1 == 0x0a) {
					break;
				}
			}
		}else{
			while (i < m_mbBufLen) {
				b0 = m_mbBuf.get(i++);
				if (b0 == 0x0a) {
					break;
				}
			}
		}
		
		
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = m_mbBuf.get(nFromPos + i);
		}
		return buf;
	}

	protected ArrayList<String> pageDown() {
		String strParagraph = "";
		if(pdlines!=null && pdlines.size()>0)
			pdlines.clear();
		if(m_fontSize>0){
			if(mPaint != null){
				mPaint.setTextSize(m_fontSize);
			}else{
				initMPaint();
				mPaint.setTextSize(m_fontSize);
			}
			
		}
		// Remembers where this page began, so onDraw and rollbackPage can lay it out again from
		// here.
		m_mbBufEndTemp = m_mbBufEnd;
		while (pdlines.size() < mLineCount && m_mbBufEnd < m_mbBufLen) {
			byte[] paraBuf = readParagraphForward(m_mbBufEnd); // 读取一个段落
			m_mbBufEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String strReturn = "";
			// The terminator is stripped from the text, but its form is kept so that leftover text
			// can be re-encoded with it at the rewind below.
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// A blank line still takes one screen line.
			if (strParagraph.length() == 0) {
				pdlines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				String str = strParagraph;
				// breakText measures at most 650 characters, and its count is applied to the full
				// paragraph, so each line holds only what fits in mVisibleWidth.
				if(strParagraph.length()>650){
					str = strParagraph.substring(0, 650);
				}
				int nSize = mPaint.breakText(str, true, mVisibleWidth, null);
				pdlines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				if (pdlines.size() >= mLineCount) {
					break;
				}
			}
			// When the page filled mid-paragraph, the unplaced text and its terminator are
			// re-encoded and subtracted, e.g. "abcdef\n" with only "abcd" placed moves the end
			// back 3 bytes to the first unshown byte.
			if (strParagraph.length() != 0) {
					try {
						m_mbBufEnd -= (strParagraph + strReturn).getBytes(m_strCharsetName).length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
		}
		
		return pdlines;
	}

	/**
	 * Wraps whole paragraphs backward from m_mbBufBegin until at least a page of lines exists or
	 * byte 0 is reached, trims surplus top lines, then sets the end to the new start so a
	 * following pageDown lays out the page forward.
	 */
	protected void pageUp() {
		
		if (m_mbBufBegin < 0)
			m_mbBufBegin = 0;
		if(pulines!=null && pulines.size()>0){
			pulines.clear();
		}
		if(m_fontSize>0){
			if(mPaint != null){
				mPaint.setTextSize(m_fontSize);
			}else{
				initMPaint();
				mPaint.setTextSize(m_fontSize);
			}
			
		}
		String strParagraph = "";
		while (pulines.size() < mLineCount && m_mbBufBegin > 0) {
			ArrayList<String> paraLines = new ArrayList<String>();
			byte[] paraBuf = readParagraphBack(m_mbBufBegin);
			m_mbBufBegin -= paraBuf.length;
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			if (strParagraph.length() == 0) {
				paraLines.add(strParagraph);
			}
			while (strParagraph.length() > 0) {
				String str = strParagraph;
				if(strParagraph.length()>650){
					str = strParagraph.substring(0, 650);
				}
				int nSize = mPaint.breakText(str, true, mVisibleWidth, null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			// Each earlier paragraph is inserted at index 0, so the list stays in reading order
			// while the scan goes backward.
			pulines.addAll(0, paraLines);
		}
		long time4 = System.currentTimeMillis();
		// Each dropped top line advances the start by its encoded length until exactly mLineCount
		// lines remain.
		while (pulines.size() > mLineCount) {
			try {
				m_mbBufBegin += pulines.get(0).getBytes(m_strCharsetName).length;
				pulines.remove(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		long timensize5 = System.currentTimeMillis();
		Log.e("timensize5-timensize4================", timensize5-time4+"");
		m_mbBufEnd = m_mbBufBegin;
		m_mbBufBeginTemp = m_mbBufBegin;
		
		return;
	}

	/**
	 * At chapter start it only marks the first page and restores the saved page into m_linespre;
	 * otherwise the shown lines come from pageUp followed by pageDown.
	 */
	protected void prePage() throws IOException {
	    if(prePageChapter()){
	    	m_isfirstPage = true;
	    	if(m_linespre!=null && m_linespre.size()>0){
				m_linespre.clear();
			}
			m_linespre.addAll(m_linestemp);
			turn = 2;
			return;
	    }else{
	    	if(m_mbBufBegin <= 0){
				m_mbBufBegin = 0;
				m_isfirstPage = true;
			}else{
				m_isfirstPage = false;
				if(m_linespre!=null && m_linespre.size()>0 && m_linestmp!=null && turn>1){
					m_linestmp.clear();
					m_linestmp.addAll(m_linespre);
				}
				m_lines.clear();
				pageUp();
				m_lines = pageDown();
				// A page that starts at byte 1 has its saved start forced to 0.
				if(m_mbBufBegin == 1){
					m_mbBufEndTemp = 0;
				}
				if(m_linespre!=null && m_linespre.size()>0){
					m_linespre.clear();
				}
				m_linespre.addAll(m_lines);
				turn = 2;
				// Set only when chapter 1 is current and the backward turn reached offset 0;
				// currChapter must be numeric text, or parseInt throws.
				if(currChapter != null && Integer.parseInt(currChapter) == 1 && prePageChapter()){
					firstBeginPage = true;
				}else{
					firstBeginPage = false;
				}
			}
	    }
	}
	
	protected boolean prePageChapter() throws IOException {
		if (m_mbBufBegin <= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Lays out the final page of the buffer by running pageUp from the end offset, then stores it
	 * as the backward-turn page.
	 */
	protected void prePageCpr() throws IOException {
			if(m_linespre!=null && m_linespre.size()>0 && m_linestmp!=null && turn>1){
				m_linestmp.clear();
				m_linestmp.addAll(m_linespre);
			}
			m_lines.clear();
			m_mbBufBegin = m_mbBufLen;
			m_isfirstPage = false;
			pageUp();
			m_lines = pageDown();
			if(m_linespre!=null && m_linespre.size()>0){
				m_linespre.clear();
			}
			m_linespre.addAll(m_lines);
			turn = 2;
	}

	/**
	 * Past the end it leaves m_lines empty with both offsets at 0 and flags the last page;
	 * otherwise the new page starts where the previous one ended.
	 */
	public void nextPage() throws IOException {
		if (m_mbBufEnd >= m_mbBufLen) {
			m_lines.clear();
			m_mbBufBegin = 0;
			m_mbBufEnd = 0;
			m_islastPage = true;
		}  else {
			m_islastPage = false;
			m_lines.clear();
			m_mbBufBegin = m_mbBufEnd;
			m_lines = pageDown();
			// m_linestmp 作为缓存
			if(m_linestmp!=null && m_linestmp.size()>0){
				m_linestmp.clear();
			}
			m_linestmp.addAll(m_lines);
			turn = 1;
			// True only in the last chapter once this page consumed the final byte; both chapter
			// strings are parsed as integers.
			if(currChapter != null && Integer.parseInt(currChapter) == Integer.parseInt(totalChapter) && m_mbBufEnd >= m_mbBufLen){
				lastEndPage = true;
			}else{
				lastEndPage = false;
			}
		}	
	}
	
	/**
	 * Restores the final page after a turn past the end, using the saved page start and
	 * m_linestemp; it appends, relying on m_lines having been emptied by nextPage.
	 */
	public void rollbackPage(){
		m_mbBufBegin = m_mbBufEndTemp;
		m_mbBufEnd = m_mbBufLen;
		m_lines.addAll(m_linestemp);
		m_islastPage = true;
	}
	
	/**
	 * Like rollbackPage, but both offsets go to the end and the lines come from the forward-turn
	 * cache.
	 */
	public void rollbackPage1(){
		m_mbBufBegin = m_mbBufLen;
		m_mbBufEnd = m_mbBufLen;
		m_lines.addAll(m_linestmp);
		m_islastPage = true;
	}
	
	/**
	 * Returns true only when wordFlag is set; otherwise it just updates the last-page flag and
	 * returns false.
	 */
	public boolean nextPageFlag(boolean wordFlag) throws IOException {
		if(wordFlag){
			return true;
		}else{
			if (m_mbBufEnd >= m_mbBufLen) {
				m_islastPage = true;
				return false;
			}  else {
				m_islastPage = false;
				return false;
			}	
		}
		
	}


	public void onDraw(Context context, Canvas c , int fontsize ,boolean mmbuffend,boolean saveline,int lrflag) {
		flag = false;
		// The argument is only compared, not stored, so the page is laid out again from its saved
		// start with the current m_fontSize.
		if(m_fontSize != fontsize){
			m_mbBufEnd = m_mbBufEndTemp;
			m_lines = pageDown();
			if(m_linestemp!=null && m_linestemp.size()>0){
				m_linestemp.clear();
			}
			m_linestemp.addAll(m_lines);
		}
		if(mmbuffend){
			m_mbBufEnd = this.getM_mbBufEndTemp();
			m_lines = pageDown();
			if(m_linestemp!=null && m_linestemp.size()>0){
				m_linestemp.clear();
			}
			m_linestemp.addAll(m_lines);
		}
		// Steps run in order: a pending backward restore first, then lrflag 1 replaces the page
		// with the forward cache or the saved copy.
		if(l_r_flag){
			m_linestemp.clear();
			m_linestemp.addAll(m_linespre);
			m_lines.clear();
			m_lines.addAll(m_linespre);
		}
		if(lrflag ==1){
			l_r_flag = true;
			if(m_linestmp!=null && m_linestmp.size()>0){
				m_lines.clear();
				m_lines.addAll(m_linestmp);
			}else if(m_linestemp!=null &&  m_linestemp.size()>0){
				m_lines.clear();
				m_lines.addAll(m_linestemp);
			}else{
				m_lines.clear();
				m_lines.addAll(m_linestmp);
			}
		}
		// An empty page is filled by laying out forward from m_mbBufEnd.
		if(m_lines.size() == 0)
			m_lines = pageDown();
		Object[] data = m_lines.toArray();
		if (data.length > 0) {
			if (m_book_bg == null)
				m_book_bg = loadReadBackgroundImage();
			
			c.drawBitmap(m_book_bg, 0, 0, null);
			if(m_fontSize > 0){				
				mPaint.setTextSize(m_fontSize);
			}
			int y = marginHeight;
			for (int i = 0; i < data.length; i++) {
				if(i==0){
					// First baseline is marginHeight + titleHeight + half a pitch, e.g. 40 + 50 +
					// 20 = 110 with a 30 px font and 10 px spacing, then 150, 190 and so on.
					y += titleHeight + (m_fontSize + m_textLine) / 2;
				}else
				y += m_fontSize + m_textLine;
				String content = (String) data[i];
				float contLenth = content.length();
				float strWidth = mPaint.measureText(content);
				// Spare width spread over the gaps between characters; only the last branch uses
				// it.
				float musWidth = (mWidth - marginWidth * 2 - strWidth) / (contLenth - 1);
				
				// Lines whose characters average under one font size in width (as with Latin
				// text), lines short by more than one font size, and lines within half a font size
				// of full are drawn as they are. Example: 650 px available, a 30 px font, 21
				// characters measuring 630 px fall through to the last branch, so musWidth is 1
				// and each character advances 31 px.
				if(mWidth - marginWidth * 2 - strWidth +m_fontSize*contLenth >mWidth - marginWidth * 2){
					c.drawText(content , marginWidth, y, mPaint);
				}else if(strWidth < mWidth - marginWidth * 2 - m_fontSize){
					c.drawText(content , marginWidth, y, mPaint);
				}else if(mWidth - marginWidth * 2 - strWidth <m_fontSize/2){
					c.drawText(content , marginWidth, y, mPaint);
				}else{
					// 逐字绘制，把剩余宽度平均分到字间
					float x = marginWidth;
					for(int j=0;j<content.length();j++){
						c.drawText(content.substring(j,j+1), x, y, mPaint);
						x+=m_fontSize+musWidth;
					}
				}
				
			}
			// Progress is the share of chapter bytes consumed, e.g. 5000 of 20000 gives "25.00";
			// Locale.US keeps '.' as the decimal separator.
			float fPercent = (float) (m_mbBufEnd*1.0 / m_mbBufLen);
			DecimalFormat def = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
			strPercent = def.format(fPercent*100);
			// With saveline the shown page is copied to m_linestemp unless a backward restore is
			// pending, and the flag is cleared afterwards.
			if(saveline){
				if(!l_r_flag){
					if(m_linestemp!=null && m_linestemp.size()>0){
						m_linestemp.clear();
					}
					m_linestemp.addAll(m_lines);
				}
			}
			if(saveline){
				l_r_flag = false;
			}
		}
		
	}
	
	/**
	 * Draws the not-downloaded screen: a bold title above centre, a message at centre, a button
	 * rectangle below it in paintP's colour and its label in white.
	 */
	public void onDraw(Context context, Canvas c) {
		if (m_book_bg == null)
			m_book_bg = loadReadBackgroundImage();
		// Styles 1 to 3 use black text and style 4 uses gray1; any other value keeps the previous
		// colour.
		int bgStyle = SharedprefUtil.get(mContext, "bg_style_set_flag", 1);
		if(bgStyle == 1 || bgStyle == 2 || bgStyle == 3 ){
			t_textColor = mContext.getResources().getColor(R.color.black);
			TPaint.setColor(t_textColor);
			wPaint.setColor(t_textColor);
		}else if(bgStyle == 4){
			t_textColor = mContext.getResources().getColor(R.color.gray1);
			TPaint.setColor(t_textColor);
			wPaint.setColor(t_textColor);
		}
		c.drawBitmap(m_book_bg, 0, 0, null);
		String promtDownload= context.getResources().getString(R.string.chapter_not_download);
 		int wordWidth=(int) TPaint.measureText(promtDownload);
		c.drawText(promtDownload,(mWidth-wordWidth)/2,mHeight/2-tw_height,TPaint);
		String promtNetwork= context.getResources().getString(R.string.connect_faild_check);
 		wordWidth = (int) wPaint.measureText(promtNetwork);
		c.drawText(promtNetwork,(mWidth-wordWidth)/2,mHeight/2, wPaint);
		rect.left = mWidth/2 - b_left;
		rect.top = mHeight/2 + b_top;
		rect.right = mWidth/2 + b_left;
		rect.bottom = mHeight/2 + b_top + b_height;
        c.drawRect(rect, paintP);
        String promtButton= context.getResources().getString(R.string.click_reset);
 		wordWidth = (int) bPaint.measureText(promtButton);
 		int wordHeight = getFontHeight(networkbuttonextsize);
		// Centres the label in the rectangle: x is offset by b_left, and the baseline sits half
		// the ascent below the rectangle's vertical centre.
		c.drawText(promtButton,(mWidth-b_left*2-wordWidth)/2 + b_left,(mHeight + b_height + wordHeight)/2 + b_top, bPaint);
		
	}
	/**
	 * Ascent of the default typeface at that size, rounded up, used as the text height for
	 * vertical centring.
	 */
	public int getFontHeight(float fontSize)    
	{    
	    Paint paint = new Paint();    
	    paint.setTextSize(fontSize);     
	    Paint.FontMetrics fm = paint.getFontMetrics();    
	    return (int) Math.ceil(Math.abs(fm.ascent));    
	}
	
	/**
	 * Does nothing when the page is already empty.
	 */
	public void clearM_lines() {
		if(m_lines.size()>0){
			m_mbBufEnd = 0;
			m_lines.clear();
			m_islastPage = true;
		}
	}
	public void prepChapter() {
		m_lines.clear();
		m_mbBufBegin = 0;
		m_mbBufEnd = 0;
		m_isfirstPage = true;
	}
	public void nextChapter() {
		m_lines.clear();
		m_mbBufBegin = 0;
		m_mbBufEnd = 0;
		m_islastPage = true;
	}

	public void setBgBitmap(Bitmap BG) {
		m_book_bg = BG;
	}

	/**
	 * Picks a background by style (the daytime image for 1 and unknown values) and stretches it to
	 * the view with separate x and y scales, so the aspect ratio is not kept; it returns null on
	 * OutOfMemoryError.
	 */
	private Bitmap loadReadBackgroundImage(){
		int image = R.drawable.daytime;
        int bgStyle = SharedprefUtil.get(mContext, "bg_style_set_flag", 1);
        switch (bgStyle) {
		case 2:
			image = R.drawable.bg_orange;
			break;
		case 3:
			image = R.drawable.bg_green;
			break;
		case 4:
			image = R.drawable.nighttime;
			break;
		}
		int w;
		int h;
		Bitmap bitmap;
		try {
			Bitmap bm = readBitMap(mContext,image);
			w = bm.getWidth();
			h = bm.getHeight();
			float scaleWidth = ((float) mWidth) / w;
			float scaleHeight = ((float) mHeight) / h;
			Matrix matrix = new Matrix();
			matrix.setScale(scaleWidth, scaleHeight);
			bitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	/**
	 * Decodes a resource as RGB_565, two bytes per pixel with no alpha, and returns null when the
	 * resource is not found; the stream is closed in every case.
	 */
	public static Bitmap readBitMap(Context context, int resId){
    	BitmapFactory.Options opt = new BitmapFactory.Options(); 
    	opt.inPreferredConfig = Bitmap.Config.RGB_565; 
    	opt.inPurgeable = true;
    	opt.inInputShareable = true;
    	//获取资源图片
    	InputStream is =null;
    	Bitmap bitmap = null;
    	try {
			is = context.getResources().openRawResource(resId);
			bitmap = BitmapFactory.decodeStream(is,null,opt);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public void setM_islastPage(boolean m_islastPage) {
		this.m_islastPage = m_islastPage;
	}

	public int getM_mbBufEndTemp() {
		return m_mbBufEndTemp;
	}

	public void setM_mbBufEndTemp(int m_mbBufEndTemp) {
		this.m_mbBufEndTemp = m_mbBufEndTemp;
	}

	public int getM_mbBufEnd() {
		return m_mbBufEnd;
	}

	public void setM_mbBufEnd(int m_mbBufEnd) {
		this.m_mbBufEnd = m_mbBufEnd;
	}

	public int getM_mbBufBegin() {
		return m_mbBufBegin;
	}

	public void setM_mbBufBegin(int m_mbBufBegin) {
		this.m_mbBufBegin = m_mbBufBegin;
	}

	public Paint getmPaint() {
		return mPaint;
	}

	public void setmPaint(Paint mPaint) {
		this.mPaint = mPaint;
	}

	public ArrayList<String> getM_linestemp() {
		return m_linestemp;
	}

	public void setM_linestemp(ArrayList<String> m_linestemp) {
		this.m_linestemp = m_linestemp;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public int getM_fontSize() {
		return m_fontSize;
	}

	/**
	 * Takes effect at the next layout or draw, but the lines per page are only recomputed by
	 * openbook.
	 */
	public void setM_fontSize(int m_fontSize) {
		this.m_fontSize = m_fontSize;
	}

	public ArrayList<String> getM_lines() {
		return m_lines;
	}

	public void setM_lines(ArrayList<String> m_lines) {
		this.m_lines = m_lines;
	}

	public ArrayList<String> getM_linespre() {
		return m_linespre;
	}

	public void setM_linespre(ArrayList<String> m_linespre) {
		this.m_linespre = m_linespre;
	}

	public int getM_textColor() {
		return m_textColor;
	}

	public void setM_textColor(int m_textColor) {
		this.m_textColor = m_textColor;
	}

	public int getP_textColor() {
		return p_textColor;
	}

	public void setP_textColor(int p_textColor) {
		this.p_textColor = p_textColor;
	}
	public void setCurrChapter(String currChapter) {
		this.currChapter = currChapter;
	}

	public int getM_textLine() {
		return m_textLine;
	}

	/**
	 * Part of the line pitch; like the font size, it reaches the lines per page only through
	 * openbook.
	 */
	public void setM_textLine(int m_textLine) {
		this.m_textLine = m_textLine;
	}

	public String getStrPercent() {
		return strPercent;
	}

	public void setStrPercent(String strPercent) {
		this.strPercent = strPercent;
	}

	/**
	 * Start offset recorded by the last pageUp.
	 */
	public int getM_mbBufBeginTemp() {
		return m_mbBufBeginTemp;
	}
	/**
	 * Set by prePage when chapter 1 reached its first byte.
	 */
	public boolean isFirstBeginPage() {
		return firstBeginPage;
	}

	/**
	 * Set by nextPage when the last chapter's final byte was laid out.
	 */
	public boolean isLastEndPage() {
		return lastEndPage;
	}

	
}
