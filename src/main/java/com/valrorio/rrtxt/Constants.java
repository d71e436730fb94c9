/*
 * Holds the fixed values the rest of the app reads by name: keys for stored preferences, pieces of
 * the server address and request paths, cache folder names, class names used when parsing by
 * reflection, paging counts and text size presets. Every member is public static final and set
 * from a literal, so Java copies each value into the code that uses it at compile time, and
 * changing one means rebuilding every user. Preference keys such as _SCREEN_ANYWAY_MODE go to
 * SharedprefUtil.get, and PowChpView compares that stored int with SYSTEM_SCREEN_BRIGHTNESS_MODE
 * (0).
 */
package com.valrorio.rrtxt;

/**
 *	@information 常量数据
 *
 */
public class Constants {
	//setting 常量
	/**
	 * 亮度模式，用于判断是否是自动调节模式
	 */
	public static final  String _SCREEN_ANYWAY_MODE = "screen_anyway_mode";
	/**
	 *系统判定是手动模式的值
	 *自动 1  手动0
	 */
	public static final  int SYSTEM_SCREEN_BRIGHTNESS_MODE = 0;
	/**
	 * 屏幕休眠时间
	 */
	public static final  String SCREEN_TIMEOUT = "screen_timeout";
	
	/** 亮度设置 */
	public static final  String _SCREEN_LINGIT_SET_FLAG    = "screen_lingit_set_flag";
	/** 系统亮度设置 */
	public static final  String _SYSTEM_SCREEN_LINGIT_SET_FLAG    = "system_screen_lingit_set_flag";
	/** 字号设置 */
	public static final  String _WORD_SIZE_SET_FLAG    	   = "word_size_set_flag";
	/** 行距设置 */
	public static final  String _WORD_LINE_SET_FLAG    	   = "word_line_set_flag";
	/** 夜间模式 */
	public static final  String _WHITE_NIGHT_SET_FLAG  	   = "white_night_set_flag";
	/** 背景设置 1-5背景*/
	public static final  String _BG_STYLE_SET_FLAG     	   = "bg_style_set_flag";
	/** 自动更新设置 */
	public static final  String _AUTO_UPDATE_SET_FLAG     = "auto_update_set_flag";
	/** 阅读左右翻页设置 */
	public static final  String _POSITIVE_REVERSE_FLAG     = "positive_reverse_flag";
	/** 阅读页面有键盘 */
	public static final  String _KEYBOARD_IS_OPEN     = "keyboard_is_open";
	/** 阅读上下翻页设置 */
	public static final  String _BOOK_POSITIVE_REVERSE_FLAG     = "book_positive_reverse_flag";
	/**推荐阅读的书籍id，记录已所有的到列表*/
	public static final String _ALLREADY_READ_BOOK_ID="allready_read_book_id";
	/**设置之显示网络提示，只有wifi和没有网络才显示提示*/
	public static final String _NO_NETWORK_PROMT="no_network_promt";
	/**设置之显示网络提示是否点击过因为3g下载章节内容，点击过3G缓存后再进来阅读和加入书架的不再显示提示*/
	public static final String _NO_NETWORK_PROMT_FLAG="no_network_promt_flag";
	/**设置检查更新时间 */
	public static final String _CHECK_UPDATE_TIME="check_update_time";
	/**系统版本*/
	public static final String _VERSION_UPDATE_FLAG="version_update_flag";
	/**设置允许或者禁止允许全文本下载中图片下载，默认允许*/
	public static final String _ALLOW_TTG_DOWNLOAD_IMG_FLAG="allow_ttg_download_img_flag";
	/**设置2g/3G网络下，下载是缓存还是立即下载 1下载 0缓存*/
	public static final String _CACHE_3G_NETWORK_FLAG="chche_3g_network_flag";
	/**设置是否在wifi下，自动下载*/
	public static final String _ALLOW_WIFI_DOWNLOAD_SET_FLAG="allow_wifi_download_set_flag";
	
	/**3G网络为下载还是缓存状态提示*/
	public static final String _CACHE_BOOK_NO_NETWORK_TIPS="cache_book_no_network_tips";
	/**cache的原因为3g下载*/
	public static final String _CACHE_BOOK_SHELF_DOWNLOAD_STATE="cache_book_shelf_download_state";

	
	/**返回activity的新键*/
	public static final String _JUMP_ACTIVITY_MARK = "jump_activity_mark";
	/**是否手动点击升级 1手动0自动?*/
	public static final String _UPDATE_ACTIVITY_MARK_TEMP= "update_activity_mark_temp";
	/**是否手动点击升级 1手动0自动?*/
	public static final String _UPDATE_ACTIVITY_MARK= "update_activity_mark";
	
	/** 书架提示 1:显示 0不显示 */
	public static final String _PROMT_BOOKSHELF_TIPS           = "promt_bookshelf_tips";
	/** 书架书籍点击提示 1:显示 0不显示 */
	public static final String _PROMT_BOOKSHELF_CLICK_TIPS     = "promt_bookshelf_click_tips"; 
	/** 阅读界面书籍点击提示 1:显示 0不显示 */
	public static final String _PROMT_BOOKREAD_TIPS            = "promt_bookread_tips"; 
	/** 阅读界面系统夜间模式提示 1:显示 0不显示 */
	public static final String _PROMT_BOOKREAD_SYSTEM_NIGHT_TIPS   = "promt_bookread_system_linght_tips"; 

	/**人物头像 */
	public static final String _PERSON_LOGO = "pserson_logo";
	
	/**请求超时缺省端口：9090*/
	public static final String   _HTTP_PORT = ":9090";
	/** 数据请求HTTP头:http://  */
	public static final String   _HTTP_HEAD = "https://";
	/**
	 * Plain-text scheme prefix; the _HTTP_HEAD constant above holds the https prefix, which is the
	 * one _HTTP_URL1 begins with.
	 */
	public static final String   _HTTP_HEAD_1 = "http://";
	/** 正式环境 **/
	public static final String   _HTTP_URL = "";
	/**
	 * Complete base address with scheme, host, port and trailing slash. _HTTP_URL2 below is the
	 * same text without the scheme, so _HTTP_HEAD + _HTTP_URL2 equals this value, and a change to
	 * host or port has to be made in both.
	 */
	public static final String   _HTTP_URL1 =  "https://api.reader-service.example:9090/";
	
	//不含协议头的地址
	public static final String   _HTTP_URL2 =  "api.reader-service.example:9090/";
	
	
	/** 书籍下载地址 */
	public static final String   _HTTP_URL_DOWLOADPATH = "http://files.reader-service.example:8088/mobile/book/download/?book_id=";
	/** 数据请求URL */
	public static final String   _HTTP_URL_TEMP = "api.reader-service.example:8088";
	/**
	 * 日志log目录
	 */
    public static final String   _CACHE_LOG_DIRECTORY = "log";
	/** 渠道号*/
	public static final String   _CHANNEL_NUMBER = "27";
	/**字符集*/
	public static final String _CHARSET_DEFAULT ="UTF-8";
    /** 获取分类列表 */
	public static final String   _CATEGORY_SUFFIX_URL = "/mobile/data/categorylist";
    /** 获取书本列表，点击某个分类下的书籍 */
	public static final String   _BOOK_LIST_SUFFIX_URL = "/mobile/data/booklist";
    /** 获取书本详情 */
	public static final String   _BOOKDEATIL_SUFFIX_URL = "/mobile/data/bookinfo";
    /** 获取也读过的书籍 */
	public static final String   _ALSOREAD_SUFFIX_URL = "/mobile/data/alsoread";
    /** 获取版本 */
	public static final String   _GETLATESVERSION_SUFFIX_URL = "/mobile/data/GetLatestversion";
    /** 获取书本章节 */
	public static final String   _GET_CHAPTER_LIST_SUFFIX_URL = "/mobile/data/menu";
    /** 获取书本最新章节 */
	public static final String   _GET_NEWCHAPTER_LIST_SUFFIX_URL = "/mobile/data/getListByChapterId";
    /** 获取书本版本信息 */
	public static final String   _GET_VERSON_SUFFIX_URL = "/mobile/book/get_version";
    /** 获取书本章节更新 */
	public static final String   _UPDATE_CHAPTER_COUNT_SUFFIX_URL = "/mobile/book/update";
    /** 获取批量下载章节 */
	public static final String   _DOWNLOAD_BOOK_ZIP_SUFFIX_URL = "/mobile/data/Getzipcontent";
    /** 获取搜索关键字 */
	public static final String   _KEYWORDS_SUFFIX_URL = "/mobile/data/getSearchTop10";
    /** 反馈信息提交 */
	public static final String   _FEEDBACK_SUFFIX_URL = "/mobile/feedback/formNew";
    /** 崩溃重启后上传手机信息 */
	public static final String   _ADDCRASH_SUFFIX_URL = "/mobile/data/addandroid";
    /** 标签查询接口 返回一级标签*/
	public static final String   _NEWCATEGORY_SUFFIX_URL = "/mobile/data/getNewCategorys";

    /** 排行接口  一级分类接口*/
	public static final String   _NEWRANK_CATEGORY_SUFFIX_URL = "/mobile/data/getRankAllCategorys";
    /** 排行中子分类列表接口*/
	public static final String   _NEWRANK_SUBCATEGORY_LIST_SUFFIX_URL = "/mobile/data/getRankSubCategory";
    /** 排行中书籍列表接口*/
	public static final String   _NEWRANK_CATEGORY_BOOKLIST_SUFFIX_URL = "/mobile/data/getRankBooks";
	
    /** 每次加载列表，显示书籍数量 */
	public static final int      _PAGE_BOOK_NUMBER  = 9;

	/** 每次加载列表，显示书籍以外数量 */
	public static final int      _PAGE_NUMBER   = 10;
	
	/** 启动默认章节数下载 */
	public static final int      _DOWNLOAD_CHAPTER_NUMBER   = 5;	
	/**
	 * 下载章节临时存放目录
	 */
    public static final String   _CACHE_BOOK_TEMP_DIRECTORY = "books";
	/**
	 * 缓存根目录
	 */
    public static final String   _CACHE_FOOT_DIRECTORY = "rrTxt";
    /**
     * 头像文件夹
     */
    public static final String   _CACHE_PERSON_LOGO_DIRECTORY = "personlogo";
	/**
	 * 书籍详情分类缓存文件
	 */
    public static final String   _CATEGORY_CACHE_CONTENT = "category_cache_content";
    /**
     * 下载章节临时存放目录
     */
    public static final String   _CACHE_BOOK_CHAPTER_TEMP_DIRECTORY = "temp";
    /**
     * 下载章节临时存放目录
     */
    public static final String   _CACHE_BOOK_CHAPTER_TMP_DIRECTORY = "tmp";
    /**
     * 下载章节临时存放目录
     */
    public static final String   _CACHE_BOOK_CHAPTER_TMPS_DIRECTORY = "tmps";
    
	/** 帮助页面 */
	public static final String   _SETTING_HELP                  = "file:///android_asset/320/help/help.html";
	
	/** 搜索关键字 */
	public static final String   _SEARCH_KEYWORD_CHCHE = "search_keyword_cache";
	
    /**
     * 校检码用到的key值
     * */
	public static final String _CHECKSUM_KEY="YOUR_CHECKSUM_KEY";
	//手机号码
	public static final String _TEL = "telphone";
	
	//反射解析时使用的实体类全名
	public static final String _PACKAGE_ENTRY_BAIDUCATEGORYENTRY     =              "com.valrorio.rrtxt.entrybeans.BaiduCategoryEntry";
	/**
	 * Each string must spell a class's package and name exactly. It is only text, so the compiler
	 * never checks it, and renaming or moving an entry class without updating its string here goes
	 * unnoticed until the name is looked up at run time.
	 */
	public static final String _PACKAGE_ENTRY_BOOKLISTENTRY          =              "com.valrorio.rrtxt.entrybeans.BookListEntry";
	public static final String _PACKAGE_ENTRY_CATEGORYENTRY          =              "com.valrorio.rrtxt.entrybeans.CategoryEntry";
	/**
	 * RankCategoryEntry here and RankCategoryBean further down are two different class names, and
	 * each constant keeps its own.
	 */
	public static final String _PACKAGE_ENTRY_RANKCATEGORYENTRY      =              "com.valrorio.rrtxt.entrybeans.RankCategoryEntry";
	/**
	 * The constant is spelled RNAKCHILDCATEGORYENTRY and callers must use it as spelled; its value
	 * names RankChildCateEntry.
	 */
	public static final String _PACKAGE_ENTRY_RNAKCHILDCATEGORYENTRY =              "com.valrorio.rrtxt.entrybeans.RankChildCateEntry";
	/**
	 * Despite the RNAK in the constant's name, the value names GenerCategoryEntry, a class name
	 * without Rank in it.
	 */
	public static final String _PACKAGE_ENTRY_RNAKGENERCATEGORYENTRY =              "com.valrorio.rrtxt.entrybeans.GenerCategoryEntry";
	/**
	 * UpgradeBean is a separate class name from UpdateVersionBean and UpdateVersion further down,
	 * so the three cannot stand in for each other.
	 */
	public static final String _PACKAGE_ENTRY_UPGRADEBEAN            =              "com.valrorio.rrtxt.entrybeans.UpgradeBean";

	/**
	 * ChapterOuterBean and ChapterBean, like BookOuterBean and BookEntry below, are separate class
	 * names; each string must match its own class.
	 */
	public static final String _PACKAGE_ENTRY_CHAPTEROUTERBEAN            =              "com.valrorio.rrtxt.entrybeans.ChapterOuterBean";
	public static final String _PACKAGE_ENTRY_CHAPTERBEAN            =              "com.valrorio.rrtxt.entrybeans.ChapterBean";
	
	
	/**
	 * CategoryListBean differs from CategoryEntry above; both stay because each names a different
	 * class.
	 */
	public static final String _PACKAGE_ENTRY_CATEGORYLISTBEAN            =              "com.valrorio.rrtxt.entrybeans.CategoryListBean";
	public static final String _PACKAGE_ENTRY_RANKCATEGORYBEAN            =              "com.valrorio.rrtxt.entrybeans.RankCategoryBean";
	public static final String _PACKAGE_ENTRY_BOOKLISTBEAN            =              "com.valrorio.rrtxt.entrybeans.BookListBean";
	public static final String _PACKAGE_ENTRY_BOOKOUTERBEAN            =              "com.valrorio.rrtxt.entrybeans.BookOuterBean";
	public static final String _PACKAGE_ENTRY_BOOKENTRY            =              "com.valrorio.rrtxt.entrybeans.BookEntry";
	
	
	/**
	 * UpdateChapterBean and UpdateChapter on the next entry differ only by the Bean suffix, so a
	 * slip between them still compiles but names the other class.
	 */
	public static final String _PACKAGE_ENTRY_UPDATECHAPTERBEAN            =              "com.valrorio.rrtxt.entrybeans.UpdateChapterBean";
	
	public static final String _PACKAGE_ENTRY_UPDATECHAPTER            =              "com.valrorio.rrtxt.entrybeans.UpdateChapter";
	
	/**
	 * Same pattern as the update chapter entries: UpdateVersionBean here, UpdateVersion two
	 * entries down, differing only by the suffix.
	 */
	public static final String _PACKAGE_ENTRY_UPDATEVERSIONBEAN            =              "com.valrorio.rrtxt.entrybeans.UpdateVersionBean";

	public static final String _PACKAGE_ENTRY_UPDATEVERSION            =              "com.valrorio.rrtxt.entrybeans.UpdateVersion";

	/**
	 * Unlike the other entries, ResultBean sits in the root com.valrorio.rrtxt package, not in
	 * entrybeans. Adding the entrybeans prefix here would name a different class.
	 */
	public static final String _PACKAGE_ENTRY_RESULTBEAN            =              "com.valrorio.rrtxt.ResultBean";
	public static final String _PACKAGE_ENTRY_KEYWORDLISTBEAN            =              "com.valrorio.rrtxt.entrybeans.KeywordListBean";
	/**
	 * The constant is named KEYWORDBEAN but its value names KeywordEntry; go by the value when
	 * looking for the class.
	 */
	public static final String _PACKAGE_ENTRY_KEYWORDBEAN            =              "com.valrorio.rrtxt.entrybeans.KeywordEntry";
	
	/**
	 * SUBGCATEGORYLISTBEAN names SubCateListBean, so the constant's spelling and the class's
	 * spelling differ.
	 */
	public static final String _PACKAGE_ENTRY_SUBGCATEGORYLISTBEAN            =              "com.valrorio.rrtxt.entrybeans.SubCateListBean";
	
	/** 字号和行距 */
	public static final int big_word_line = 30;
	/**
	 * Presets come as size and line-spacing pairs ordered small, normal, the plain word_ pair,
	 * then big. Sizes run 22, 30, 44, 54 and spacing 8, 20, 24, 30, so each step up in size also
	 * widens the spacing.
	 */
	public static final int big_word_size = 54;
	public static final int normal_word_line = 20;
	public static final int normal_word_size = 30;
	/**
	 * The small preset pairs size 22 with spacing 8, a much tighter ratio than normal's 30 with
	 * 20.
	 */
	public static final int small_word_line = 8;
	public static final int small_word_size = 22;
	/**
	 * word_line and word_size (24 and 44) fall between the normal and big pairs; no unit is stated
	 * for any of these ints.
	 */
	public static final int word_line = 24;
	public static final int word_size = 44;
	
}
