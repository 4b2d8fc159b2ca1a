/*
 * String keys and values that ad callers and ad views exchange through Bundles. AdUtil sets
 * COMMAND to one of the COMMAND_* values, adds PARAM_* entries such as position, chapter and page,
 * and reads replies back under PARAM_IS_LOAD_AD, PARAM_IS_SHOW_AD and PARAM_HTML. A few numeric
 * limits close the class.
 */
package com.torbedor.iReader.module.idriver.ad;

public class ADConst {


    public static final String PARAM_LIFECYCLE = "Lifecycle";//生命周期


    /**
     * Holds one of the POSITION_ID_* values. AdUtil sends POSITION_ID_PAGES for its in-book
     * checks.
     */
    public static final String PARAM_POSITION_ID = "position_id";// 广告类型
    public static final String PARAM_INTERVAL_TIME = "interval_time";// 广告间隔时间

    /**
     * 书架底部的广告
     */
    public static final String POSITION_ID_SHELF_BOTTOM = "SHELF";
    /**
     * 章节末的广告
     */
    public static final String POSITION_ID_CHAPTEREND = "CHAPTEREND";
    /**
     * 圈子右侧广告
     */
    public static final String POSITION_ID_BOOK_DETAIL_CIRCLE = "BOOK_DETAIL_CIRCLE";
    /**
     * 书末的广告
     */
    public static final String POSITION_ID_READEND = "READEND";
    /**
     * 书内插页的广告
     */
    public static final String POSITION_ID_PAGES = "PAGES";
    /**
     * 开屏的广告
     */
    public static final String POSITION_ID_SCREEN = "SCREEN";
    public static final String EXTRA_PARAM_KEY_IS_HOT_START = "is_hot_start";
    public static final String EXTRA_PARAM_AD_SOURCE = "adSource";
    public static final String EXTRA_PARAM_AD_VALID = "adSourceValid";
    public static final String AD_SOURCE_CSJ = "CSJ";
    public static final String AD_SOURCE_GDT = "GDT";
    public static final String AD_SOURCE_GDTYS = "GDTYS";
    public static final String AD_SOURCE_WAYA = "WAYA";


    public static final String POSITION_ID_DEFAULT_SEARCH_TOP = "SEARCH_TOP";
    public static final String POSITION_ID_DEFAULT_SEARCH_BOTTOM = "SEARCH_BOTTOM";

    /**
     * 开屏的热启动广告
     */
    public static final String POSITION_SCREEN_TYPE_HOT = "SCREEN_TYPE_HOT";
    public static final String PARAM_SCREEN_TYPE = "screen_type";// 开屏的广告类型
    public static final String PARAM_BANNER_HEIGHT = "banner_height";
    public static final String PARAM_AD_HEIGHT = "command_param_ad_height";// 广告的高度
    public static final String PARAM_AD_WIDTH = "command_param_ad_width";
    public static final String PARAM_GET_AD_SIZE = "get_ad_size";


    public static final String PARAM_BOOK_ID = "book_id";
    public static final String PARAM_BOOK_NAME = "book_name";
    public static final String PARAM_PAGE_INDEX = "page_index";
    public static final String PARAM_IS_CHAPTER_LAST_PAGE = "is_chapter_last_page";
    public static final String PARAM_CHAPTER_INDEX = "chapter_index";
    public static final String PARAM_IS_NEXT_FLIP = "is_next_flip";
    public static final String PARAM_ACTION = "param_action";
    /**
     * These are result keys read from a transact reply. They differ from the request values
     * COMMAND_IS_SHOW_AD and COMMAND_IS_LOAD_AD ("param_is_show_ad" versus "is_show_ad"), so a
     * reply must use these keys, not the command strings.
     */
    public static final String PARAM_IS_SHOW_AD = "param_is_show_ad";
    public static final String PARAM_IS_NET_AD = "param_is_net_ad";
    public static final String PARAM_IS_LOAD_AD = "param_is_load_ad";
    /**
     * The reply stores the HTML here as a byte array, and AdUtil reads it with getByteArray, so a
     * String stored under this key would come back as null.
     */
    public static final String PARAM_HTML = "param_html";
    public static final String PARAM_TT_VIDEO_SKIP_VIEW_SHOW_DELAY = "tt_video_skip_view_show_delay";//广告视频点击 展示跳过按钮。


    /**
     * The Bundle key whose value selects the operation an ad view performs on transact.
     */
    public static final String COMMAND = "transact_command";
    public static final String COMMAND_PARAM_AD_MARGIN_TOP = "command_param_ad_margin_top";
    public static final String COMMAND_IS_SHOW_AD = "is_show_ad";//判断是否显示广告
    public static final String COMMAND_IS_LOAD_AD = "is_load_ad";//判断是否加载广告
    public static final String COMMAND_GET_HTML = "get_html";//获取书内广告的html
    public static final String COMMAND_CLICK_AD = "click_ad";// 点击广告
    /**
     * Qualified with the class name because PARAM_REFRESH is declared further down. Both are
     * compile-time constants, so this resolves to "refresh".
     */
    public static final String COMMAND_REFRESH = ADConst.PARAM_REFRESH;
    /**
     * The same string, "Lifecycle", serves as both a parameter key and a command value.
     */
    public static final String COMMAND_LIFECYCLE = PARAM_LIFECYCLE;
    public static final String COMMAND_SET_AD_MARGIN_TOP = "set_ad_margin_top";


    public static final String LIFECYCLE_ON_RESUME = "lifecycle_on_resume";
    public static final String LIFECYCLE_ON_PAUSE = "lifecycle_on_pause";
    public static final String LIFECYCLE_ON_STOP = "lifecycle_on_stop";
    public static final String LIFECYCLE_ON_START = "lifecycle_on_start";
    public static final String LIFECYCLE_ON_CREATE = "lifecycle_on_create";
    public static final String LIFECYCLE_ON_DESTROY = "lifecycle_on_destroy";

    public static final String PARAM_REFRESH = "refresh"; //刷新
    public static final String PARAM_REST_TIME = "rest_time";


    /**
     * AdUtil.isShowAd stores this under PARAM_INIT_SOURCE_FROM to mark the query's init source.
     */
    public static final String POSITION_INIT_FROM_BOOK_BROWSER = "BOOK_BROWSER";
    public static final String PARAM_INIT_SOURCE_FROM = "init";


    /**
     * The maximum is four times the minimum, 120000 against 30000. Any range built from them needs
     * the minimum to stay at or below the maximum.
     */
    public static final int INTERVAL_AD_MAX_RELOAD = 120000;
    public static final int INTERVAL_AD_MIN_RELOAD = 30000;

    public static final int READ_UPDATE_AD_RANDOM_BROUND = 6;
    public static final int READ_UPDATE_AD_MIN_PAGE_COUNT = 3;
}
