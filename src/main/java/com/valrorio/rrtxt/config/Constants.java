/*
 * Holds the shared constants that other code reads: setting keys, cache folder names, help page
 * location, server host and request paths, chapter file extension, text charset and numeric
 * defaults. There are only static final fields here, with no behaviour and no order of use.
 */
package com.valrorio.rrtxt.config;

public class Constants {
	/**设置是否为第一次运行*/
	public static final String _FIRST_RUN="first_run";
	/**设置欢迎时书架图标提示*/
	public static final String _WELCOME_BOOKSHELF="promt_bookshelf";
	/**设置欢迎时书城图标提示*/
	public static final String _WELCOME_BOOKCITY="promt_bookcity";
	/**设置欢迎时点击小说回显提示*/
	public static final String _WELCOME_BOOKREAD="promt_bookread";
	/**设置第一次运行时无网络提醒*/
	public static final String _NO_NETWORK_PROMT="no_network_promt";
	/**第一次运行时无网络提醒的标记*/
	public static final String _NO_NETWORK_PROMT_FLAG="no_network_promt_flag";
	/**无网络时缓存书籍的提醒*/
	public static final String _CACHE_BOOK_NO_NETWORK_TIPS="cache_book_no_network_tips";
	/**文件夹名*/
	public static final String _CACHE_FOOT_DIRECTORY="readerApp.example";
	/**缓存书籍文件夹名*/
	public static final String _CACHE_BOOK_TEMP_DIRECTORY="books";
	/**缓存书籍封面文件夹名*/
	public static final String _CACHE_BOOK_IMG_DIRECTORY="files";
	/**setting页面的帮助*/
	public static final String _SETTING_HELP="file:///android_asset/320/help/help.html";
	/**用章节正反序标识*/
	public static final String _BOOK_POSITIVE_REVERSE_FLAG="book_order";
	/**检查更新时间*/
	public static final String _CHECK_UPDATE_TIME="check_update_time";
	
	/**
	 * Key for the stored font size choice, next to the default size given further down.
	 */
	public static final String _FONT_SIZE_SET_FLAG="font_size_set_flag";
	
	public static final String _SCREEN_LINGIT_SET_FLAG="screen_lingit_set_flag";
	
	public static final String SCREEN_TIMEOUT="screen_timeout";
	/**
	 * 系统的屏幕亮度模式
	 */
	public static final int SYSTEM_SCREEN_BRIGHTNESS_MODE=0;

	public static final String _BG_STYLE_SET_FLAG="bg_style_set_flag";
	
	public static final String _ALLOW_WIFI_DOWNLOAD_SET_FLAG="allow_wifi_download_set_flag";
	
	public static final String _ALLOW_TTG_DOWNLOAD_IMG_FLAG="allow_ttg_download_img_flag";
	
	/**
	 * The key text is what lookups match on, not the field name, so editing this text would no
	 * longer find values saved under the old text.
	 */
	public static final String _CACHE_3G_NETWORK_FLAG="chche_3g_network_flag"; 
	
	/**上次阅读书籍的内容位置*/
	public static final String _READBOOK_LAST_READ_BOOK_CONTENT_POSITION="read_book_last_read_book_content_position";
	
	/**
	 * Pairs with the content position key above, so the last chapter and the place within it are
	 * stored under separate keys.
	 */
	public static final String _READBOOK_LAST_READ_BOOK_LAST_CHAPTER_ID="read_book_last_read_book_last_chapter_id";
	
	public static final String _SEARCH_KEYWORD_CHCHE="search_keyword_cache"; 
	/**书籍默认字体大小*/
	public static final int _DEFAULT_FONT_SIZE=19;

    public static final String _SYSTEM_SCREEN_LINGIT_SET_FLAG = "system_screen_lingit_set_flag";
	
	public static final String _SCREEN_ANYWAY_MODE = "screen_anyway_mode";
	
	/**
	 * Has no trailing slash while the suffix paths below each start with one, so joining host and
	 * suffix gives exactly one slash between them.
	 */
	public static final String	_HTTP_HOST="http://pc.readerapp.example:8088";
	public static final String	_BOOK_LIST_SUFFIX_URL="/mobile/data/booklist"; 
	public static final String	_CATEGORY_SUFFIX_URL="/mobile/data/categorylist";
	public static final String	_KEYWORDS_SUFFIX_URL="/mobile/data/getSearchTop10";
	public static final String  _GET_CHAPTER_LIST_SUFFIX_URL="/mobile/data/menu";
	public static final String _BOOKDEATIL_SUFFIX_URL="/mobile/data/bookinfo";
	
	public static final String _ALSOREAD_SUFFIX_URL="/mobile/data/alsoread";
	
	public static final String	_NEWCATEGORY_SUFFIX_URL="/mobile/data/getNewCategorys";
	
	public static final String	_NEWRANK_CATEGORY_SUFFIX_URL="/mobile/data/getRankAllCategorys";
	
	public static final String	_NEWRANK_CATEGORY_BOOKLIST_SUFFIX_URL="/mobile/data/getRankBooks";
	
	public static final String	_NEWRANK_SUBCATEGORY_LIST_SUFFIX_URL="/mobile/data/getRankSubCategory";
	
	public static final String _GETLATESVERSION_SUFFIX_URL="/mobile/data/GetLatestversion";
	
	public static final String _UPDATE_CHAPTER_COUNT_SUFFIX_URL="/mobile/book/update";
	
    /**
     * Unlike the other suffix constants, this and the next two hold complete addresses ending in a
     * slash, so they are used without the host and whatever is appended becomes the last path
     * segment.
     */
    public static final String _DOWNLOAD_CHAPTER_CONTENT_SUFFIX_URL="http://image.cdn.mediahost.example/mobile/data/content/";
	
	public static final String _DOWNLOAD_CHAPTER_CONTENT_PREVIOUS_SUFFIX_URL="http://image.cdn.mediahost.example/mobile/data/contentPre/";
	
	public static final String _DOWNLOAD_CHAPTER_CONTENT_NEXT_SUFFIX_URL="http://image.cdn.mediahost.example/mobile/data/contentNext/";
	/**
	 * Complete address of a plain text file, again independent of the host constant.
	 */
	public static final String _YULE_AD_URL="http://image.cdn.mediahost.example/rrtxt/yulead.txt";
	
	public static final String _DUANZI_SUFFIX_URL="/mobile/yule/index";
    /**
     * Includes the leading dot, so it can be appended straight to a base file name.
     */
    public static final String _FILE_CHAPTER_EXT = ".rrdb";
	/**
	 * A standard charset name that Java charset lookups accept.
	 */
	public static final String _CHARSET_DEFAULT = "UTF-8";
	/**
	 * The key text is the same as the field name, unlike the lower-case keys above.
	 */
	public static final String  _DOWNLOAD_AD_ID="_DOWNLOAD_AD_ID";
	
	public static final int _PAGE_NUMBER=10;
}
