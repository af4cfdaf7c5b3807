/*
 * Holds the string keys under which app settings are read and stored through SettingFlags, plus a
 * few static helpers that turn some of those settings into cached yes/no decisions. Each metric
 * getter first asks isForceCloseReport, which can veto all of them in builds that show env
 * settings. It then returns a per-process cached 1/0, computing it on first use with switchCommon,
 * which reads an on/off flag and a per-mille percent and compares the percent with the current
 * millisecond modulo 1000. The HTTP and websocket getters also need their
 * LowEndMachineOptUtil.INSTANCE switch on and the normal metric decision off, so asking them can
 * compute the normal decision first. onPerformanceConfigDataUpdated clears three of the five
 * caches so that the next query samples again.
 */
package com.yy.base.utils;

import android.os.Build;

import com.yy.base.logger.MLog;

/**
 * Every member is static, so callers use the class name. The only mutable state is the five cache
 * ints, shared by all callers in the process.
 */
public class SettingFlagBaseKeys {
    /**
     * The string value, not the constant name, identifies the stored entry. Changing a value makes
     * every reader look up a different entry, so anything stored under the old text is no longer
     * seen through this constant.
     */
    public static final String KEY_APP_START_UP_DATE = "date";

    public static final String ENV_IMAGE_AUTO_RECYCLE = "image_auto_recycle";
    public static final String ENV_PAGE_AUTO_RECYCLE_WHEN_LOW_MEM = "page_auto_recycle_when_low_mem";
    // 是否使用ondns
    public static final String KEY_USE_SMARTDNS = "usesmartdns";

    /**
     * 测试key
     */
    public static final String KEY_IS_DEBUG_MODE = "isDebugMode";

    /**
     * isForceCloseReport reads this flag with a default of true. Storing false here, in a build
     * where SystemUtils.isShowEnvSetting() is true, makes all five metric getters below return
     * false.
     */
    public static final String KEY_DEBUG_MODE_FROM_ENV = "isDebugModeFromEnv";
    public static final String KEY_GUID = "guidnew";
    public static final String KEY_PHONE_TYPE = "phoneType";
    public static final String KEY_PHONE_SUPER_LOW = "phonesuperlow";
    public static final String KEY_HAS_STORAGE_PERMISSION = "hasstorageper";
    public static final String KEY_DATA_BOX_EXCEPTION = "databoxexcep";
    public static final String KEY_LOG_LEVEL = "loglevel";
    public static final String KEY_LOW_PHONE_LOG_LEVEL = "lowloglevel";

    /**
     * 优化重新打开app内存
     */
    public static final String KEY_LOCAL_RES_AUTO_RECYCLE = "localresrecycle"; //native资源 recycle？
    public static final String KEY_IMAGE_AUTO_RECYCLE = "recycleimageOn"; // image是否开启两级recycle
    public static final String KEY_BIGIMAGE_AUTO_RECYCLE = "bigimagerecycle"; // 大图是否recycle
    public static final String KEY_IPC_PERF_OPT = "ipc_perf_opt";


    /**
     * 统计相关
     */
    public static final String KEY_HIIDO_ID = "hyhdid";
    public static final String KEY_CHANNEL_ID = "key_channel_id";
    public static final String KEY_RUNTIMES = "runtimes";
    public static final String KEY_EXIT_KILL_PROCESS = "exitkillprocess";
    public static final String KEY_APP_VERSION = "appversion";
    public static final String KEY_APP_VERSION_DEBUG = "appversiondebug";
    public static final String KEY_WSCLIENT_GZIP = "wsclientgzip";
    public static final String KEY_LAST_APP_VERSION = "lastappversion";

    // Looper msg 耗时搜集 存本地Key
    public static final String KEY_MAINLOOPER_MSG_COLLECT = "msgcollect";
    public static final String KEY_MAINLOOPER_MSGLIST_COLLECT = "msglistcollect";
    public static final String KEY_MAINLOOPER_MSGLIST_COLLECT_TIME = "msglisttime";

    public static final String KEY_GLOBAL_PERF_COLLECT = "globalperfcollect";
    //上报周期
    public static final String KEY_GLOBAL_PERF_REPORT_TIME_GAP = "globalpcreporttime";
    //存库周期
    public static final String KEY_GLOBAL_PERF_SAVEDB_TIME_GAP = "globalpcsavetime";
    public static final String KEY_GLOBAL_PERF_JUDGEWIN = "globalpcjudgewin";
    public static final String KEY_GLOBAL_NET_IMAGE = "globalnetimage";
    public static final String KEY_GLOBAL_NET_IMAGE_NEW = "globalnetimagenew";
    public static final String KEY_GLOBAL_NET_HTTP = "globalnethttp";
    public static final String KEY_GLOBAL_WS = "globalnetws";
    public static final String KEY_GLOBAL_FILE_OPERATOR_MONITOR = "global_file_monitor";
    public static final String KEY_GLOBAL_SYSTEM_IPC_MONITOR = "global_ipc_monitor";
    public static final String KEY_GLOBAL_DATA_PARSE_MONITOR = "global_data_parse_monitor";
    public static final String KEY_WS_CLIENT_CONNECT_TIME_OUT = "wsctout";
    public static final String KEY_GAME_CAN_USE_CLIENT_WS = "gameuseclientws";

    //facebook登录type
    public static final String KEY_FACEBOOK_LOGIN_TYPE = "facebooklogintype";

    //google登录type ，google登录connection出问题了 会重试
    public static final String KEY_GOOGLE_LOGIN_ERROR_RETRY = "gloginnetretry";

    /**
     * 正常metric收集  taskKey ：normal
     * eg:
     * 活动启动时间：  HiidoCommonMetricCollector.END_KEY_ACTIVITY_START_TIME
     * 直播开始时间：  HiidoCommonMetricCollector.LIVE_START_TIME
     * im初始化时间：  DoNotCare.IM_INIT_KEY;
     */
    public static final String KEY_NORMAL_METRIC_SWITCH = "normalmetricswitch";
    /**
     * Sampling rate in thousandths, read by switchCommon. Values of 1000 or more always sample,
     * and 0 or less turn sampling off. The _SELECT key below is removed on every evaluation.
     */
    public static final String KEY_NORMAL_METRIC_PERCENT = "normalmetricpercent";
    /**
     * switchCommon never reads this key. It only removes it, and only after
     * KEY_NORMAL_METRIC_SWITCH has passed; if that switch is stored as false, this entry is left
     * in place.
     */
    public static final String KEY_NORMAL_METRIC_PERCENT_SELECT = "normalmetricpercentselect";

    /**
     * 涉及图片/音视频 metric收集
     * taskKey：直接统计到图片 或者音视频
     * eg:
     * 上传图片 IMUploadImageTask
     * 视频 / 语音 内存收集 与播放速度收集  100%收集！
     */
    public static final String KEY_HTTP_METRIC_SWITCH = "httpmetricswitch";
    /**
     * switchCommon reads this with a default of true, so websocket metrics stay eligible unless
     * the stored value is explicitly false.
     */
    public static final String KEY_WS_METRIC_SWITCH = "wsmetricswitch";
    /**
     * Read the same way for perf metrics, with a default of true. The decision it feeds is cached
     * in sPerfMetricSwitch, which onPerformanceConfigDataUpdated does not clear.
     */
    public static final String KEY_PERF_METRIC_SWITCH = "perfmetricswitch";

    //性能日志相关metric(perf日志) 按用户收集百分比
    public static final String KEY_PERF_METRIC_PERCENT = "perfmetricpercent";
    /**
     * This key is removed during the perf evaluation, just before KEY_PERF_METRIC_PERCENT is read,
     * and only when the perf switch is not false.
     */
    public static final String KEY_PERF_METRIC_PERCENT_SELECT = "perfmetricpercentselect";

    //复杂metric收集(含有多HiidoMetric) 按用户收集百分比
    //直接按照taskKey taskKey尽量独立不和别人的task冲突 详见com.yy.base.http.metric.HttpMetricUtils
    public static final String KEY_HTTP_METRIC_PERCENT = "httpmetricpercent";
    /**
     * Paired with KEY_HTTP_METRIC_PERCENT above. The percent is in thousandths, with a default of
     * 1000, so an absent value samples every evaluation.
     */
    public static final String KEY_HTTP_METRIC_PERCENT_SELECT = "httpmetricpercentselect";

    /**
     * Thousandths again. For example, a stored 250 passes when the current millisecond modulo 1000
     * falls in 0..249.
     */
    public static final String KEY_WS_METRIC_PERCENT = "wsmetricpercent";
    /**
     * Removed, never read, when isWsMetricSwitchOn first evaluates past its gates.
     */
    public static final String KEY_WS_METRIC_PERCENT_SELECT = "wsmetricpercentselect";

    // 网络请求 errordomain ret code ret msg 按百分比收集，和metric收集异步
    public static final String KEY_HTTP_ERROR_COLLECT_PERCENT = "httperrorpercent";

    public static final String KEY_USE_OLD_FEEDBACK = "useoldfeedback";
    public static final String KEY_FACEBOOK_LOGIN_PROTECT = "facebookloginprotect"; //facebook登录是否使用try/catch保护
    public static final String KEY_GOOGLE_LOGIN_PROTECT = "googleloginprotect"; //google登录是否使用try/catch保护

    public static final String KEY_LOGIN_TIPS_TYPE = "logintipstype";
    // 是否使用webp
    public static final String KEY_USE_WEBP = "usewebp";
    public static final String KEY_CHECK_STORE_AVAILABLE_SIZE = "checksasize";

    // 上次是否有crash
    public static final String KEY_CRASH_IN_LAST_RUN = "crashinlastrun";

    // 上次lcid
    public static final String KEY_LCID = "lcid";

    // 收集 crash 时使用的游戏名和房间
    public static final String KEY_GAMENAME_IN_CRASH = "gameincrash";
    public static final String KEY_CAHNNEL_IN_CRASH = "roomincrash";

    public static final String KEY_IS_ACTIVITY_SHARE = "is_web_share";
    public static final String KEY_LOCATION_TIME = "location_time";

    public static final String KEY_INSTAGRAM_SWTICH = "instagram";

    public static final String KEY_SHORTCUT_SWITCH = "shortcutswitch";
    public static final String KEY_GAME_PROTECT_SWITCH = "gameprotect";

    //application启动耗时灰度检测
    public static final String KEY_GRAYSCALE_CRASH_APPLICAION_SWITCH = "application_crash_swit";

    //hiido日志主动初始化，热修复优化相关
    public static final String KEY_HIIDO_INIT_APPLICAION_SWITCH = "hiidoinitapp";
    public static final String KEY_PATCH_HOST = "patch_host";

    //拉取历史游戏上次时间
    public static final String KEY_PULL_GAME_HISTORY = "pullgamehistory";

    //深度连接 get相关数据
    public static final String KEY_FROM_DEEP_LINK = "key_from_deep_link";

    //https是否强制使用，强制的话http请求和创建房间(pb 和http)等部分接口走https
    public static final String KEY_MUST_USE_HTTPS = "mustusehttps";

    // 是否使用https protect
    public static final String KEY_USE_HTTPS_PROTECT = "usehttpprotect";

    // 头像是否使用http
    public static final String KEY_IMAGE_USE_HTTP = "imageusehttp";

    //判断是否短时间内能取到2条的过程
    public static final String KEY_SECOND_FRIEND_LIST_SWITCH = "second_friend_list_switch";
    public static final String KEY_CRASH_FD = "crashcfd";
    /**
     * enableSvg reads this with a default of true. An absent value leaves the result to depend
     * only on the API level.
     */
    public static final String KEY_CRASH_SVG = "crashsvg";

    //使用壳改版后，游戏搜索是否能够用
    public static final String KEY_USE_OLD_GAMELANG_SELECT = "useoldgamelangselect";


    //融云经纬度
    public static final String KEY_WEMEET_LONGITUDE_LATITUDE = "wemeet_lgd_lat";

    //开关，登陆成功后是否将uid与ip对应上传到服务器
    public static final String KEY_LOGIN_USE_IP = "loginuseip";

    //开关，发生连接错误时先调用网络检测，网络检测不通时不走重试逻辑
    public static final String KEY_CHECK_WHEN_NET_NOTCONNECT = "checkwhenneterror";

    //开关，发生连接错误时是否显示网络不可达
    public static final String KEY_SHOW_NET_UNAVAILABLE_TIPS = "shownetunavailabletips";

    // 是否向启动页发送startupdate
    public static final String KEY_START_UP_VERSION_NAME = "startup_versionname";

    // 音效配置
    public static final String KEY_ROOM_YY_VOICE_ADJUST_VALUE = "yyvoice_room_value";

    // 视频屏幕共享帧率
    public static final String KEY_ROOM_SCREEN_FREQUENCY_VALUE = "room_screen_send_frequency";
    /**
     * webview流量优化相关(prerender war下载 缓存 打点)
     */
    public static final String KEY_WEBVIEW_PRELOAD = "hywebpre";
    public static final String KEY_WEBVIEW_INTEREPT = "hywebinterept";
    public static final String KEY_WEBVIEW_PENDANT_INTEREPT = "hywebpendantinterept";


    /**
     * hago巴巴头像图片上传开关
     */
    public static final String KEY_HAGO_PHOTO_SWITCH = "hago_photo_switch";

    public static final String KEY_HAGO_PHOTO_LOCATION = "hago_photo_location";

    public static final String KEY_TEST_QUIC = "test_quic";
    public static final String KEY_NET_NETWORK_DIAGNOSIS = "network_diagnosis";
    // 检测错误的次数
    public static final String KEY_NET_NETWORK_DIAGNOSIS_BY_ERROR_TIMES = "netdiag_errortimes";

    /**
     * 是否全部用我们的Sharedpreference
     */
    public static final String KEY_ALL_USE_OUR_SHAREDPREFERENCES = "use_our_sharpf";


    /**
     * 开关，http 本身 重试相关
     */
    public static final String KEY_HTTP_IP_RETRY = "httpipretry";
    /**
     * 开关，心跳走服务器代理
     */
    public static final String KEY_HEAT_TO_CPROXY = "heartToCproxy";
    /**
     * 开关，热启动延后回收session page
     */
    public static final String KEY_SESSION_PAGE_DELAY_INIT_CLOSE = "session_page_delay";

    /**
     * 是否收集游戏代理的数据
     */
    public static final String KEY_GAMEPROXY_COLLECT = "gameproxycollect";

    /**
     * 是否能开启dns解析功能
     */
    public static final String KEY_DNS_COLLECT = "dnscollect";

    // 是否能用账号登录方式
    public static final String KEY_ACCOUNT_LOGIN_SWITCH = "accountlogin";
    // 用户名密码加密MD5 渠道md5string.big db等
    public static final String KEY_MD5_STRING = "md5string";

    //是否开启无效语音提示
    public static final String KEY_INVALID_VOICE_ENABLED = "invalid_voice";

    // 检测存储可用大小功能开关
    public static final String KEY_CHECK_STORAGE_TEST_VALUE = "checkstoragetestvalue";

    //测试用例特殊url参数
    public static final String KEY_TEST_NET_URL = "test_net_url";
    public static final String KEY_TEST_NET_METHOD = "test_net_method";
    public static final String KEY_TEST_NET_BODY_LENGTH = "test_net_body_length";
    public static final String KEY_TEST_NET_HOST = "test_net_host";
    public static final String KEY_TEST_NET_URI_LIST = "test_net_uri_list";
    public static final String KEY_TEST_NET_QUIC_PERCENT = "test_net_quic_percent";
    public static final String KEY_TEST_NET_HOST_MAP = "test_net_host_map";
    public static final String KEY_TEST_NET_NEED_STAT = "test_net_need_stat";
    //quic开关
    public static final String KEY_NET_QUIC_ENABLE = "net_quic_enable";


    // 全局CDN开关
    public static final String KEY_CDN_SWITCH = "cdn_switch";
    //格式：对应CdnWorker类型|百分比 ｜百分比...
    public static final String KEY_CDN_HOST_LIST = "cdn_host_list_percent";


    // 国家是否使用hago账号，主要用于非中国国家
    public static final String KEY_COUNTRY_USE_HAGO_ACCOUNT = "countryusehago";
    //hago巴巴 动态主页 web预加载个数
    public static final String KEY_WEB_PRELOAD_NUM = "webpreloadNum";


    public static final String KEY_STORAGE_AVAILABLE_SIZE_WARNING_VALUE = "storage_warning_value";
    public static final String OSS_USE_WANGSU_TEST = "DEBUGOOS_USE_WANGSU";
    public static final String KEY_GOOGLE_LOGIN_TYPE = "googlelogintype";


    //低端机开关是否走网宿CDN
    public static final String KEY_IAMGE_GET_USE_WANGSU = "imagegetusewangsu";
    /**
     * 是否启开代理测速功能
     */
    public static final String KEY_OPEN_SERVER_PROXY = "openserverproxy";
    /**
     * 服务器代理测速间隔
     */
    public static final String KEY_SERVER_PING_TIMEGAP = "serverpingtimegap";
    /**
     * 开启代理后是否开启http代理备用
     */
    public static final String KEY_NORMAL_HTTP_PROXY_BACK = "normalhttpproxyback";

    /**
     * 服务器代理测速是否使用系统类
     */
    public static final String KEY_SERVER_PING_USE_SYSTEM = "usesystemping";

    /**
     * 服务器代理判断条件，用来评估是否要放弃服务器代理
     */
    public static final String KEY_PROXY_SWITCH_JUDGE_TYPE = "proxyjudgetype";

    // 服务器代理判断条件值
    public static class ProxyJudgeType {
        // 根据PING结果进行策略判断
        public static final int USE_PING = 1;
        // 根据错误次数判断
        public static final int USE_ERROR_TIMES = 2;
    }
    /**
     * cdn下载图片，使用https的关闭开关
     */
    public static final String KEY_CDN_DOWNLOAD_USE_HTTP = "cdndownloadusehttp";

    public static final String KEY_WEBVIEW_HARDWARE = "webviewhardware";

    /**
     * Http请求失败重试，关闭socket连接，新建一条连接再重试 开关   老模块使用
     */
    public static final String KEY_HTTP_RETRY_CONNECTION = "httpconnectionretry";
    public static final String KEY_IAMGELOADER_USE_NEW_POOL = "imageloaderusenewpool";
    public static final String KEY_GAME_HTTP_USE_NEW_POOL = "gamehttpusenewpool";

    /**
     * Http请求防抖，对相同的请求进行去重
     */
    public static final String KEY_NET_USE_PREVENT_DUPLICATER = "netduplicater";


    /**
     * 熬测临时数据收集, 里面开关:debugResultIpInterceptor
     */
    public static final String KEY_COLLECTT_EMPORARY_DATA_SWITCH = "collecttemporarydata";

    //精细化超时开关
    public static final String KEY_HTTP_TIME_OUT_SWITCH = "httptimeoutswitch";
    //精细化超时时间
    public static final String KEY_HTTP_TIME_OUT_VALUE = "httptimeoutvalue";

    //使用连接池百分比配置
    public static final String KEY_HTTP_USE_CONNECTION_POOL_PERCENT = "useconnectpollpercent";
    //连接池错时重新建
    public static final String KEY_HTTP_CLEAR_CONNECTION_WHEN_ERROR = "clearconnectpollwhenerror";

    public static final String KEY_CRASH_PROTECT_SWITCH = "crashprotectswitch";
    public static final String KEY_CRASH_PROTECT_TIMES = "crashprotecttimes";

    //yytask异常 是否上报
    public static final String KEY_YYTASK_EXCEPTION_REPORT = "yytaskcrashreport2";
    //yytask任务执行超时时间
    public static final String KEY_YYTASK_TASK_RUNNING_TIMEOUT = "yytaskexetimeout";
    //yytask任务等待执行超时时间
    public static final String KEY_YYTASK_TASK_WAIT_TIMEOUT = "yytaskwaittimeout";

    /**
     * 是否需要统计总会重新连接的代理
     */
    public static final String KEY_TEST_SERVER_PROXY = "testserverproxy";

    /**
     * 设置服务器hosts
     */
    public static final String KEY_SET_SERVER_HOST = "setserverhost";


    public static final String KEY_SET_WALLET_SWITCH = "home_wallet_switch";

    public static final String KEY_FEEDBACK_ENTRY_SWITCH = "feedback_entry_switch";

    // 静默下载阈值
    public static final String KEY_SLIENT_DOWNLOAD_LIMIT_VALUE = "slientdownloadlimit";
    // 启动期间缓存数据
    public static final String KEY_LOG_CACHE_WHEN_STARING_SWITCH_ON = "KLCWSSO";

    public static final String KEY_SHAREDPREF_ANR_HOOK_FIX = "KSAHF";

    public static final String KEY_OPEN_MEMORY_LOG = "open_memory_log";

    public static final String KEY_KTV_USE_THUNDER_BOLT = "ktv_use_thunder_bolt";
    public static final String KEY_CRASH_MEMORY_LOG_SIZE = "crash_log_size";
    public static final String KEY_FIREBASE_SWITCH = "key_firebase_switch";
    public static final String KEY_GAME_WS = "game_ws_use_same_client";

    public static final String KEY_GAME_SOURCE_DIALOG_SWITCH = "game_source_dialog_switch";

    public static final String KEY_GAME_SOURCE_LIMIT_SIZE = "game_source_limit_size";

    // 传感器监控开启
    public static final String KEY_HIIDO_SENSOR_MONITOR_ENABLED = "hiido_sensor_monitor";
    public static final String KEY_HIIDO_LOG_ENABLED = "hiido_log_enable";

    public static final String KEY_CLOSE_TOKEN_CHECK = "close_token_check";
    public static final String KEY_FEEDBACK_HTTP1 = "key_feedback_http1";

    //反馈上报的超时时间
    public static final String KEY_FEEDBACK_TIMEOUT = "key_feedback_timeout";
    //af: 符合端游条件的礼物连上送
    public static final String KEY_REPORT_AF_GIFT_INTERVAL = "report_af_click_gift_interval";
    public static final String KEY_HOME_VIEW_OOM = "home_view_oom_switch";
    public static final String KEY_HOME_VIEW_OOM_HAPPEN = "home_view_oom_happen";
    // 当热启动的时候关闭谷歌账号id的获取
    public static final String KEY_GP_ACCOUNT_ID_CLOSE = "gp_account_id_close";
    public static final String KEY_FB_EVENT_THREAD_CLOSE = "fb_event_thread_close";
    public static final String KEY_FB_LOGIN_DISABLE_EVENT_CLOSE = "fb_login_disable_event_close";
    public static final String KEY_WEB_URI_NEED_DECODE = "web_uri_need_decode";

    // 谷歌广告在主线程进行初始化
    public static final String KEY_GP_AD_INIT_MAIN = "gp_ad_init_main_thread";
    //group
    public static final String KEY_GROUP_METRIC_SWITCH = "groupmetrics";
    //ktv
    public static final String KEY_KTV_METRIC_SWITCH = "ktvmetrics";

    //bbs
    public static final String KEY_BBS_SERVICE_ON = "keybbson";

    public static final String KEY_WEBVIEW_REUSE = "webviewreuse";
    public static final String KEY_WEBVIEW_PRERENDER = "webprerender";
    public static final String KEY_WEBVIEW_INCREMENTAL_DOWNLOAD = "webincremental";

    //平台动效表情和礼物多tab
    public static final String KEY_EMOTICON_GIF_TAB = "emoticongiftab";
    //K歌 码率设置
    public static final String KEY_KTV_CODE_RATE = "KTV_CODE_RATE";

    public static final String KEY_LIVE_AREA_TYPE = "LIVE_AREA_TYPE";
    public static final String KEY_LIVE_CAMERA_PREVIEW_SELECT = "LIVE_CAMERA_PREVIEW_SELECT";
    public static final String KEY_LIVE_CATON_SELECT = "LIVE_CATON_SELECT";
    public static final String KEY_KTV_LIVE_CONFIG_SELECT = "KTV_LIVE_CONFIG_SELECT";
    public static final String KEY_LIVE_DASH_MODE_SELECT = "LIVE_DASH_MODE_SELECT";

    public static final String KEY_TRY_CRASH_SWITCH = "keytrycatchswitch";
    /**
     * The trailing hyphen is part of the stored key text, as in the two keys below. Any code that
     * builds keys from these strings must keep it.
     */
    public static final String KEY_TRY_CRASH_BIZ_SWITCH = "keytrycatchbizswitch-";//业务开关
    public static final String KEY_TRY_CRASH_BIZ_REPORT_SWITCH = "keytrycatchreportbizswitch-";
    public static final String KEY_TRY_CRASH_BIZ_BLACK_VERSIONS = "keytrycatchbizblackversions-";

    public static final String KEY_MY_JOIN_CHANNELS_UNREAD_REFRESH = "cunreadrefresh";
    public static final String KEY_HIIDO_GROUP_REPORT = "key_hiido_group_report";

    public static final String KEY_AAB_SO_ERROR = "aab_so_error";

    //svg动画是否自动暂停
    public static final String KEY_SVGA_AUTO_PAUSE = "svgaautopause";

    //是不是灰度版本
    public static final String KEY_IN_GRAY_VER = "ingrayver";

    public static final String KEY_ANR_UPLOAD_LOGS = "anruploadlogs";

    //hasRepostGameExt
    public static final String KEY_HASREPOST_GAMEEXT = "hasreportgameext";

    //show feedback recharge tip
    public static final String KEY_SHOW_FEEDBACK_RECHARGE_TIP = "feedback_recharge_tip_show";

    public static final String KEY_STAT_PROCESS_ALIVE_DELAY_TIME = "proc_al\u0192ive_delay_time";

    // 网络监控，系统栈，采样因子控制
    public static final String KEY_NET_STAT_SAMPLING = "net_stat_sampling";
    // 图片统计，系统栈，采样因子控制
    public static final String KEY_IMAGE_STAT_SAMPLING = "image_stat_sampling";


    // bbs
    public static final String KEY_UNLOCK_POST = "key_unlock_post";
    public static final String KEY_BSS_TXT_POST_LIMIT = "key_bbs_txt_post_limit";

    public static final String KEY_GROWTH_FETCH_MSG_SWITCH = "push_fetch_msg";
    public static final String KEY_GROWTH_FETCH_USE_HTTP = "push_fetch_use_http";

    public static final String KEY_DELAY_REGISTER_NON_CORE_CONTROLLERS = "delay_register_non_core_controllers";
    //开启应用次数
    public static final String KEY_TODAY_OPEN_APP_TIMES = "key_today_open_app_times";
    public static final String KEY_VIDEO_EVERY_DAY = "key_video_every_day";
    public static final String KEY_VIDEO_EVERY_MONTH = "key_video_every_month";


    public static final String KEY_DEBUG_SWITCH_VERSION = "key_debug_switch_version";

    // window侧滑返回
    public static final String KEY_WINDOW_SWIPE_ENABLE = "enable_window_swipe";

    //电台 码率设置
    public static final String KEY_RADIO_LIVE_CODE_RATE = "radio_live_code_rate";

    public static final String ENV_WEB_URL_REPLACE = "ENV_WEB_URL_REPLACE";

    public static final String ENV_HOME_DATA = "ENV_HOME_DATA";

    public static final String KEY_STARUP_EVENT_POST_TO_IDLE_QUEUE = "starupidlequeue";

    public static final String KEY_RADIO_LIVE_ANCHOR_USE_HIGH_QUALITY = "radio_anchor_use_high_quality";

    // 电台看播开关设置 ms
    public static final String KEY_RADIO_LIVE_AUDIENCE_CHECK_MILLIS = "radioWatchCheck";

    //是否支持连麦
    public static final String KEY_IS_SUPPORT_LINK_MIC = "key_isSupportLinkMic";
    public static final String KEY_IS_SUPPORT_LINK_MIC_HAGO = "key_isSupportLinkMicHago";

    //连麦延时值
    public static final String KEY_LINKMIC_DELAYTIMER = "key_linkmic_delaytimer";
    //x2c异步inflater开关
    public static final String KEY_X2C_SWITCH = "x2c_switch";

    public static final String ENV_OF_DEVICE_LEVEL = "OF_DEVICE_LEVEL";
    public static final String KEY_IS_SIMULATOR = "issimulator";

    public static final String KEY_ADJUST_ADIPPRESENTER = "adjustensureradippresenter";

    public static final String KEY_WS_REQUEST_RESEND = "wsrequestresend";

    public static final String KEY_AND_PERMISSION_FIX = "andPermissionFix";
    public static final String KEY_IMAGELOADER_USE_OUR_EXCUTOR = "imageuseourexcutornew";

    public final static String KEY_IMAGELOADER_EMPTY_URL_FIX = "imageemptyurl2";

    public final static String KEY_IMAGELOADER_DECODE_EXCEPTION_FIX = "imagedecodefix";
    public final static String KEY_WINDOW_ATTACH_EVENT_ADJUST = "windowattacheventadjust";
    public final static String KEY_ENABLE_CLEAR_PRESENTER = "enableclearpresenter";

    public final static String KEY_YYTASK_EXECUTOR_ANR_FIX = "yytaskexecutefix";
    public final static String KEY_CHANNEL_LOG = "channellogswitch";

    public final static String KEY_CHANNEL_MINIVIEW_SHOW_TIME_ADJUST = "miniviewshowtimeadjust";
    public final static String KEY_HEART_MONITOR_TIMES_IN_THREEE_MIN = "heart_monitor_times_in_three_min";
    // 开启统计心跳
    public static final String KEY_HEART_MONITOR_STAT_RETRY = "heart_monitor_stat_retry";
    public static final String KEY_HEART_OPEN_RETRY = "heart_monitor_open_retry";


    public final static String KEY_HOME_TAB_RECYCLE = "hometabrecycle";
    public final static String KEY_TAB_VIEW_RECYCLE_TYPE = "viewrecycletype";

    public final static String KEY_ENABLE_REVENUE_SDK = "revenuesdk_v3";

    public final static String KEY_NOTIFY_SIZE = "notify_size";

    public final static String KEY_GAME_HOME_CRASH = "game_home_crash";

    public static final String KEY_IMAGE_QUALITY_SWITCH = "image_quality_switch";
    public static final String KEY_CDN_ERROR_RETRY_TIMES = "cdn_switch_err_times";
    public static final String KEY_HEIC_LOCAL_CONVER_SWITCH = "heic_local_conver_switch";
    public static final String KEY_LUBAN_COMPRESS_IGNOREBY_SIZE = "luban_compress_ignoreby_size";
    public static final String KEY_COMPRESS_QUALITY = "compress_quality";
    // 开关状态缓存：-1 未计算，1 开，0 关
    private static int sNormalMetricSwitch = -1;
    /**
     * Written only by isHttpMetricSwitchOn and reset by onPerformanceConfigDataUpdated. It stays
     * -1 while an earlier gate in that getter returns false.
     */
    private static int sHttpMetricSwitchOn = -1;
    /**
     * Written only by isWsMetricSwitchOn and reset by onPerformanceConfigDataUpdated. It follows
     * the same -1 rule as the HTTP cache when a gate returns early.
     */
    private static int sWsMetricSwitchOn = -1;
    /**
     * Written by isPerfMetricSwitchOn. No shown method resets it, so once computed it holds for
     * the rest of the process.
     */
    private static int sPerfMetricSwitch = -1;
    /**
     * Written by isHttpErrorCollectSwitchOn with the two-argument switchCommon. No shown method
     * resets it.
     */
    private static int sHttpErrorCollectSwitchOn = -1;

    /**
     *是否开启广告SDK在其他进程(除主进程外)的初始化操作
     */
    public final static String KEY_AD_NOT_USE_MULTI_PROCESS = "adnotusemultiprocess";

    public final static String FOREGROUND_PUSH_FORBID_AB_VALUE = "key_foreground_push_forbid_ab_value";

    //鲁班压缩是否必须压缩
    public final static String KEY_LUBAN_COMPRESS_IGNOREBY_ABVALUE = "key_luban_compress_ignoreby";

    //系统内存优化
    public final static String KEY_MEMORY_OPT_ABVALUE = "key_memory_opt_abvalue";

    public final static String KEY_HIDE_NAV_BAR_ABVALUE = "key_hide_nav_bar_abvalue";

    public final static String KEY_GAME_ENABLE_THREAD_INSPECTOR = "keyGameThreadInspector";

    //异步释放slobject
    public final static String KEY_ASYNC_DESTROY_SL_OBJECT = "keyAsyncDestroySlObject";

    //v8异步生成bytecode
    public final static String KEY_ASYNC_WRITE_V8_BYTECODE = "keyAsyncWriteV8Bytecode";

    //sls数据库查询线程切换
    public final static String KEY_DB_IN_SUB_THREAD = "keyDbInSubThread";

    public final static String KEY_REMOVE_TOKEN_BY_HOST = "key_removetoken_by_host";

    public final static String KEY_VOICE_BOTTOM_ADD = "key_voice_bottom_add";

    //token
    public final static String KEY_TOKEN_INVALID_PROTECT = "wsTokenProtectNew";

    //websocket
    public final static String KEY_WEBSOCKET_PING_INTERVAL = "ws_ping_interval";
    public final static String KEY_WEBSOCKET_PONG_LOST_TIMES = "ws_pong_lost_times";

    public static final String KEY_FILE_STORAGE_MIGRATE = "file_storage_migrate";
    //高清视频预加载只在wifi下开启开关
    public static final String KEY_VIDEO_PRELOAD_ONLY_WIFI_SWITCH = "video_preload_only_wifi_switch";
    //Profile页面给自己，用户打标签的tips提示
    public static final String KEY_PROFILE_LABEL_TIPS = "key_profile_label_tips";

    public static final String KEY_HEIF_GAME_SWITCH = "heif_game_switch";
    public static final String KEY_HEIF_UURL_SWITCH = "heif_uurl_switch";
    public static final String KEY_HEIF_ALBUM_SWITCH = "heif_album_switch";
    public static final String KEY_IMG_FORMAT_FORCE_USE = "img_format_force_use";

    public static final String KEY_TODAY_FOREGROUND_RUN_TIME = "key_today_foreground_run_time";
    public static final String KEY_YESTERDAY_FOREGROUND_RUN_TIME = "key_yesterday_foreground_run_time";
    public static final String KEY_LAST_FOREGROUND_RUN_TIME = "key_last_foreground_run_time";
    public static final String KEY_LAST_FOREGROUND_TIME = "key_last_foreground_time";

    //显示游客模式入口
    public static final String KEY_SHOW_GUEST_LOGIN_ENTRANCE = "key_show_guest_login_entrance";
    public static final String KEY_IMAGE_MAX_HTTTP_TO_HTTPS_SUCESS_TIMES = "image_max_http_err_times";

    public static final String KEY_GSLB_USE_HTTPS = "glsb_https";
    public static final String KEY_GSLB_LOCAL_DNS = "gslb_local_dns";
    public static final String KEY_GSLB_FORCE_REFRESH = "gslb_force_refresh";
    public static final String KEY_GSLB_ALLOW_CONSUME = "gslb_allow_consume_duration";
    public static final String KEY_HTTPS_TRUST_ALLCERTS_SWITCH = "key_https_trust_switch";

    /**
     * 下载线程数设置，默认设备使用的线程数，用户异常处理的逻辑
     */
    public static final String KEY_DOWNLOAD_THREAD_NUM_DEFAULT = "dl_thread_num_default";

    //2g使用的线程数
    public static final String KEY_DOWNLOAD_THREAD_NUM_2G = "dl_thread_num_2g";

    //3g
    public static final String KEY_DOWNLOAD_THREAD_NUM_3G = "dl_thread_num_3g";

    //4g
    public static final String KEY_DOWNLOAD_THREAD_NUM_4G = "dl_thread_num_4g";

    //wifi
    public static final String KEY_DOWNLOAD_THREAD_NUM_WIFI = "dl_thread_num_wifi";

    //开关是否启用动态使用线程数
    public static final String KEY_DOWNLOAD_THREAD_NUM_SWITCH = "dl_thread_switch";

    //开关是否启用多线程下载
    public static final String KEY_DOWNLOAD_MULTI_THREAD_SWITCH = "dl_multi_thread_switch";

    //读取buffer大小
    public static final String KEY_DOWNLOAD_BUFFER_SIZE = "dl_buf_size";

    //多线程写文件buffer大小
    public static final String KEY_DOWNLOAD_SYNC_WRITE_BUFFER_SIZE = "dl_sync_buf_size";

    //语音频道文字频道共存开关
    public static final String KEY_VOICE_AND_TEXT_CHANNEL_COEXISTENCE = "keyvoiceandtextchannelExist";

    /**
     * 硬件检测信息
     */
    public static final String KEY_HARDWARE_CPU_NAME = "key_hardware_cpu_name";
    public static final String KEY_HARDWARE_CPU_MIN_FREQ = "key_hardware_cpu_min_freq";
    public static final String KEY_HARDWARE_CPU_MAX_FREQ = "key_hardware_cpu_max_freq";

    public static final String KEY_WEB_GAME_PATH_SWITCH = "key_web_game_path_switch";

    public static final String KEY_USE_SOURCE_WATCH = "key_use_source_watch";
    //视频拉流器
    public static final String KEY_FLV_PROVIDER = "key_flv_provider";
    public static final String KEY_TRANSLUCENT_BAR_SWITCH = "key_translucent_bar_switch";
    /**
     * 关闭fb广告延迟初始化
     */
    public final static String KEY_DISABLE_FB_AD_INIT_DELAY = "key_disable_fb_ad_init_delay";
    public final static String KEY_VIDEO_COVER_SUPPORT_BLACK_DEVICE = "key_video_cover_support_black_device";

    /**
     * fb广告直接使用Context而不使用替换过的Context
     */
    public final static String KEY_DISABLE_FB_AD_INIT_USE = "key_disable_fb_ad_init_use";

    /**
     * WebView不替换直接使用传进来的context不是用getBaseContext()
     */
    public final static String KEY_DISABLE_WEBVIEW_REPLACE_CONTEXT = "disable_webview_replace_context";

    /**
     * WebView根据传进来的context构建一个新的Inflater
     */
    public final static String KEY_DISABLE_WEBVIEW_INFLATER_CONTEXT = "disable_webview_inflater_context";


    public final static String KEY_ENABLE_VIDEO_COVER_SUPPORT = "key_enable_video_cover_support";

    public final static String KEY_TRANSLUCENT_SWITCH_ENV_SETTING = "key_translucent_switch_env_setting";
    public final static String KEY_IS_TRANSLUCENT_BAR_BLACK_DEVICE = "key_is_translucent_bar_black_device";

    // 推送sdk上报
    public static final String KEY_PUSH_SDK_EXT_REPORT_SWITCH = "key_push_sdk_ext_report_switch";

    /**
     * 游戏大厅游戏退出条件
     */
    public static final String KEY_GAME_EXIT_NO_MEM_SWITCH = "key_game_exit_no_mem_switch";

    /**
     * 低端机多人视频使用h264开关
     */
    public static final String KEY_LOW_PHONE_VIDEO_H264_SWITCH = "key_low_phone_video_h264_switch";

    /**
     * 多人视频控制码率表
     */
    public static final String KEY_VIDEO_RATE_MAP = "key_video_rate_map";
    /**
     * 是否关闭视频弹框提示
     */
    public static final String KEY_MULTI_VIDEO_CLOSE_VIDEO_TIP = "key_multi_video_close_video_tip";

    /**
     * 视频断点续传时间
     */
    public static final String KEY_VIDEO_DOWNLOAD_INCREMENT_TIME = "key_video_dl_increment_time";

    /**
     * 视频预上传总开关
     */
    public static final String KEY_VIDEO_PRE_UPLOAD = "key_video_pre_upload";


    public static final String KEY_EXIT_CHANNEL_NAME = "key_exit_channel_name";
    public static final String KEY_EXIT_CHANNEL_MODE = "key_exit_channel_mode";
    public static final String KEY_EXIT_CHANNEL_RADIO_VIDEO_MODE = "key_exit_channel_radio_video_mode";
    public static final String KEY_EXIT_CHANNEL_GAME_MODE = "key_exit_channel_game_mode";
    public static final String KEY_FIRST_ENTER_NEW_PARTY_PAGE = "key_first_enter_new_party_page";

    //group 音视频退房配置
    public static final String KEY_EXIT_GROUP_CHANNEL_NAME = "key_exit_group_channel_name";
    public static final String KEY_EXIT_GROUP_CHANNEL_MODE = "key_exit_group_channel_mode";
    public static final String KEY_EXIT_GROUP_CHANNEL_RADIO_VIDEO_MODE = "key_exit_group_channel_radio_video_mode";
    public static final String KEY_EXIT_ENTER_ROOM_MODE = "key_exit_enter_room_mode";

    /**
     * 使用新线程池
     */
    public static final String KEY_USE_EXECUTOR = "keyUseExecutorNew2";
    /**
     * mobile util里面的sharedpreferences的key是否要监控
     */
    public static final String KEY_SHAREDPREFERENCES_MONITOR = "keysharepref_monitor";
    /**
     * 系统内存预警阈值
     */
    public static final String KEY_MEMORY_MONITOR_THRESHOLD = "key_memory_monitor_threshold";

    /**
     * 内存日志收集频率，次数/min
     */
    public static final String KEY_MEMORY_MONITOR_FREQUENCY = "key_memory_monitor_frequency";

    /**
     * 低内存预警开关
     */
    public static final String KEY_MEMORY_MONITOR_SWITCH = "key_memory_monitor_switch";

    /**
     * FB登录是否只使用WEB登录
     */
    public static final String KEY_ONLY_USE_WEBVIEW_LOGIN_FOR_FB = "key_fb_login_webview";

    /**
     * SVGA礼物内存监控开关
     */
    public static final String KEY_SVGA_MEMORY_OPT_SWITCH = "key_svga_memory_opt_switch";

    /**
     * Alpha视频支持个数
     */
    public static final String KEY_ALPHA_VIDEO_COUNT = "key_alpha_video_count";
    public static final String KEY_ALPHA_VIDEO_CRASH_COUNT = "key_alpha_video_crash_count";

    /**
     * 视频炸屏上传采样过滤
     */
    public static final String KEY_ALPHA_VIDEO_SAMPLE_FILTER = "key_alpha_video_sample_filter";

    public static final String KEY_NET_OPEN_THREAD_OPT = "keynetopenthreadopt";
    public static final String KEY_THREAD_PRIORITY_ADJUST = "threadPriorityAdjust";

    /**
     * 线程池合并
     */
    public static final String KEY_THREAD_POOL_TYPE = "thread_pool_type_new";
    public static final String KEY_THREAD_POOL_ALL_USE_SCHEDULED_POOL = "thread_pool_all_use_scheduled";
    public static final String KEY_THREAD_DELAY_USE_MAIN_THREAD = "delayusemainthread";
    public static final String KEY_THREAD_MAX_THREAD_NUM = "maxthreadnum";
    public static final String KEY_THREAD_MAX_THREAD_BY_LOW_PHONE = "maxthreadnum_lowphone";
    public static final String KEY_THREAD_BLOCKINGQUEUE_OPT = "thread_blockingqueueopt";

    /**
     * task优化代码
     */
    public static final String KEY_WINDOW_INVISIBLE_OPT = "window_invisible_opt";
    public static final String KEY_PAGEVIEW_RECOVERY_OPT = "pageview_recovery_opt2";

    public static final String KEY_GIFT_CHECK_MD5 = "gift_res_check_md5";
    // 暗黑模式上报开关
    public static final String KEY_DARK_MODE_REPORT_SWITCH = "dark_mode_report_switch";

    /**
     * //在预加载首页缓存完成后才去关闭登录页面
     */
    public static final String KEY_LOGIN_FINISH_AFTER_PRELOADHOMEPAGE = "homepagepreload_opt";

    /**
     * //多app登录态相关,是否自动重新登录右边的账号
     */
    public static final String KEY_MULTI_APP_ACCOUNT_AUTO_RELOGIN = "key_multi_app_account_auto_relogin";
    /**
     * 升级相关 start
     */
    public static final String FLAG_MARK_UPGRADE_VERSION = "key_mark_upgrade_version";
    //新版升级相关字段
    public static final String FLAG_MARK_UPGRADE_VERSION_TIME = "key_mark_upgrade_version_time";
    public static final String FLAG_MARK_UPGRADE_VERSION_CHECK_TIMES = "key_mark_upgrade_version_check_times"; //某个版本检测次数
    public static final String FLAG_CUR_UPGRADE_VERSION = "key_upgrade_version";
    public static final String FLAG_CUR_UPGRADE_FILENAME = "key_upgrade_filename";
    public static final String FLAG_ENABLE_UPGRADE = "enable_upgrade";
    /**
     * 升级相关 end
     */

    /**
     * 是否使用快速网络协议 域名/uri
     */
    public static final String CDN_USE_QUIC = "cdn_use_quic";

    public static final String KEY_FIX_SPLASH_SHOW = "keyfixsplashshow";

    /**
     * 应用首次安装时间，升级安装不会覆盖
     */
    public final static String KEY_INSTALL_TIME = "install_time";
    public final static String KEY_FIRST_INSTALL_TIME = "key_first_install_time";


    public static final String FLAG_APPEAL_RESULT_ID = "flag_appeal_result_id";

    public static final String FLAG_XIAOMI_NET_RECEIVER = "flag_xm_net_receiver";

    public static final String KEY_WS_HTTP_MERGE = "ws_http_merge";

    public static final String KEY_OKHTTP_THREAD_POOL_REPLACE = "key_okhttp_thread_pool_replace";

    /**
     * 自建一套有序广播
     */
    public final static String KEY_RELIABLE_BROADCAST = "reliable_broadcast";

    /**
     * 游戏预下载开关
     */
    public static final String KEY_GAME_PREDOWNLOAD_SWITCH = "game_predownload_switch";

    //app/asset 用多个file 存对应assetn_{index}.zip 记录对应table 的index
    public final static String KEY_ASSET_FILE_INDEX_ENABLE = "asset_index_enable_switch";
    //AssetUnzipState 缓存
    public final static String KEY_ASSET_INDEX_LIST_CACHE = "asset_index_list_cache_switch";

    // 推送点击 key
    public final static String PUSH_CLICK_DAY = "key_push_click_data";

    /**
     * 最后一次显示推送点击的日期
     */
    public final static String PUSH_LAST_SHOW_DAY = "key_push_last_show_day";
    /**
     * 上次启动日期
     */
    public final static String PREVIOUS_START_DATE = "previous_start_date";

    /**
     * 每日打开app日期记录表
     */
    public final static String KEY_PUSH_CONTINUOUS_DAY_LIST = "key_push_continuous_day_list";
    //连续天数内未点击推送的记录
    public final static String PUSH_CONTINUOUS_NO_CLICK_DATE = "key_continuous_push_no_click_date";
    /**
     * web cdn拦截开关
     */
    public final static String KEY_WEB_CDN_INTERCEPT_SWITCH = "web_cdn_intercept_switch";

    /**
     * grace错误重试次数
     */
    public final static String GRACE_ERROR_RETRY_TIMES = "grace_error_retry_times";

    /**
     * grace错误重试开关
     */
    public final static String GRACE_ENABLE_RETRY = "grace_enable_retry";

    /**
     * 是否启用TLS1.3
     */
    public final static String GRACE_ENABLE_TLS_1_3 = "grace_enable_tls_1_3";

    /**
     * matrix的采集开关
     */
    public final static String KEY_MATRIX_ENABLE = "key_matrix_enable";


    /**
     * matrixTrace的采集开关
     */
    public final static String KEY_TRACE_ENABLE = "key_trace_enable";


    /**
     * matrix的FPS采集开关
     */
    public final static String KEY_FPS_ENABLE = "key_fps_enable";

    /**
     * trace耗时采集的低阈值
     */
    public final static String KEY_TRACE_EVIL_METHOD_THRESHOLD = "key_method_threshold";


    public final static String KEY_TRACE_REPORT_FILE_SIZE = "key_block_report_file_size";


    /**
     * 是否允许显示谷歌服务可用性弹窗
     */
    public static final String KEY_ENABLE_SHOW_GOOGLE_SERVICE_AVAILABLE = "key_gp_service_dialog_show_enable";


    /**
     * isNotifyToastPriorityEnable reads this with a default of false, unlike most switches here,
     * so an absent value means off.
     */
    public static final String KEY_NOTIFY_TOAST_PRIORITY_SWITCH = "float_notify_toast_priority_switch";

    public static final String KEY_LIVE_LOADING_TS = "live_loading_ts";

    // 预下载开关
    public static final String KEY_PRELOAD_SWITCH = "preload_switch";

    public final static String KEY_CDN_MULTI_INSTANCE = "cdn_multi_instance1";

    public static final String KEY_AUTO_RECYCLE_SVGA = "key_auto_recycle_svga";

    public final static String KEY_DUBUG_SNAME_FILTER = "key_sname_filter";

    public final static String KEY_SPLIT_RPC_SET = "split_rpc_set";

    public final static String KEY_ENABLE_MULTI_VIDEO_BASE_BEAUTY = "enable_multi_video_base_beauty";

    /**
     * Ends with an underscore that is part of the key text. Anything joined to it must keep that
     * separator to match entries written earlier.
     */
    public static final String KEY_TOP_VIDEO_PLAY_COUNTS = "key_top_video_play_counts_";
    public static final String KEY_LAST_FLOAT_WIN_SOUND_STATE = "key_last_float_win_sound_state";
    public static final String KEY_USER_ENTER_ACTION_STAT = "key_user_enter_action_switch";
    public static final String KEY_ENABLE_REPORT_HIIDO_WHITE = "key_enable_report_hiido_white";
    public static final String KEY_ASSIST_GAME_FOLLOW_TODAY = "key_assist_game_follow_today";
    public static final String KEY_ASSIST_GAME_SHOW_TIME = "key_assist_game_show_time";
    public static final String KEY_ASSIST_GAME_SHOW_INVITE = "key_assist_game_show_invite";
    public static final String KEY_ASSIST_GAME_H5_2_GAME_MSG = "key_assist_game_h5_2_game_msg";
    public static final String KEY_ASSIST_GAME_GAME_2_H5_MSG = "key_assist_game_game_2_h5_msg";
    //deeplink跳转到开始页面的GID信息
    public static final String KEY_DEEPLINK_TO_START_PAGE_GID = "key_deeplink_to_start_page_gid";
    //deeplink跳转到开始页面的TYPE信息
    public static final String KEY_DEEPLINK_TO_START_PAGE_TYPE = "key_deeplink_to_start_page_type";
    //H5跳转到开始页面的活动ID
    public static final String KEY_H5_TO_START_PAGE_ACTIVITY_ID = "key_h5_to_start_page_activity_id";
    public static final String KEY_GLIDE_EXECUTOR_SWITCH = "key_glide_executor";

    /**
     * @Description 外部关闭闪退强行上报开关
     */
    public static boolean isForceCloseReport() {
        // Outside builds that show env settings this always yields false, so the override only has
        // effect there.
        if (SystemUtils.isShowEnvSetting()) {
            //只针对开发版本
            if (SettingFlags.getBoolean(KEY_DEBUG_MODE_FROM_ENV, true)) {
                //默认不强制关闭
                return false;
            }
            // Reached only when KEY_DEBUG_MODE_FROM_ENV is stored as false, because an absent
            // entry reads as the default true and returns false above.
            return true;

        }
        return false;
    }

    /**
     * Once computed, this decision also suppresses the HTTP and websocket metric getters whenever
     * it is 1.
     */
    public static boolean isNormalMetricSwitchOn() {
        // The force-close check comes before the cache, so it wins even after a cached 1. Its flag
        // is re-read on every call, never cached.
        if (isForceCloseReport()) {
            return false;
        }
        // A cached 0 or 1 is returned without consulting SettingFlags again until
        // onPerformanceConfigDataUpdated sets the field back to -1.
        if (sNormalMetricSwitch != -1) {
            return sNormalMetricSwitch == 1;
        }
        if (sNormalMetricSwitch == -1) {
            // Maps the boolean to 1/0 so that -1 stays free to mean not yet computed. Each
            // recomputation draws a fresh time-based sample.
            sNormalMetricSwitch = switchCommon(KEY_NORMAL_METRIC_SWITCH, KEY_NORMAL_METRIC_PERCENT, KEY_NORMAL_METRIC_PERCENT_SELECT) ? 1 : 0;
            // Logged only when a fresh decision is made, so the log shows each sampling outcome
            // once per evaluation.
            MLog.info("NormalMetric", "SwitchOn:%d", sNormalMetricSwitch);
        }
        return sNormalMetricSwitch == 1;
    }

    /**
     * Same shape as the normal getter, but there is no check against other switches, and its cache
     * is never reset in the shown code.
     */
    public static boolean isPerfMetricSwitchOn() {
        if (isForceCloseReport()) {
            return false;
        }
        if (sPerfMetricSwitch != -1) {
            return sPerfMetricSwitch == 1;
        }
        if (sPerfMetricSwitch == -1) {
            // The perf switch and percent keys default to on and 1000. With nothing stored, this
            // therefore always evaluates to 1.
            sPerfMetricSwitch = switchCommon(KEY_PERF_METRIC_SWITCH, KEY_PERF_METRIC_PERCENT, KEY_PERF_METRIC_PERCENT_SELECT) ? 1 : 0;
            MLog.info("PerfMetricSwitch", "SwitchOn:%d", sPerfMetricSwitch);
        }
        return sPerfMetricSwitch == 1;
    }

    /**
     * Gate order is force close, then the LowEndMachineOptUtil switch, then the normal metric
     * decision, then this group's own sample. An earlier false skips every later step.
     */
    public static boolean isHttpMetricSwitchOn() {
        if (isForceCloseReport()) {
            return false;
        }
        // When this switch is off the method returns before sampling, leaving sHttpMetricSwitchOn
        // at -1 or at an earlier value.
        if(!LowEndMachineOptUtil.INSTANCE.getHttpMetricSwitch() ){
            return false;
        }
        // HTTP and normal metrics exclude each other. For example, if the normal sample comes out
        // 1, this always returns false and the HTTP sample is never drawn. This call can also
        // trigger the normal evaluation itself.
        if (isNormalMetricSwitchOn()) {
            return false;
        }
        // The cache is checked only after the normal metric query, so that getter runs on every
        // call to this method as well.
        if (sHttpMetricSwitchOn == -1) {
            sHttpMetricSwitchOn = switchCommon(KEY_HTTP_METRIC_SWITCH, KEY_HTTP_METRIC_PERCENT, KEY_HTTP_METRIC_PERCENT_SELECT) ? 1 : 0;
            MLog.info("HttpMetric", "SwitchOn:%d", sHttpMetricSwitchOn);
        }
        return sHttpMetricSwitchOn == 1;
    }

    /**
     * Not tied to the normal metric decision, so error collection can run alongside normal
     * metrics.
     */
    public static boolean isHttpErrorCollectSwitchOn() {
        if (isForceCloseReport()) {
            return false;
        }
        // A false here returns before the cache check, so an already cached 1 is ignored while
        // this switch is off.
        if(!LowEndMachineOptUtil.INSTANCE.getHttpErrorCollectSwitch() ){
            return false;
        }
        if (sHttpErrorCollectSwitchOn == -1) {
            // Uses the two-argument form, with no on/off key and a default of 200 thousandths.
            // With nothing stored, roughly one run in five collects.
            sHttpErrorCollectSwitchOn = switchCommon(KEY_HTTP_ERROR_COLLECT_PERCENT, 200) ? 1 : 0;
            MLog.info("HttpErrorCollect", "SwitchOn:%d", sHttpErrorCollectSwitchOn);
        }
        return sHttpErrorCollectSwitchOn == 1;
    }

    /**
     * Mirrors isHttpMetricSwitchOn with the websocket keys and gate, including the exclusion by
     * the normal metric decision.
     */
    public static boolean isWsMetricSwitchOn() {
        if (isForceCloseReport()) {
            return false;
        }
        // As in the HTTP getter, this gate is checked on every call, ahead of the cached value.
        if(!LowEndMachineOptUtil.INSTANCE.getWsMetricSwitch() ){
            return false;
        }
        // A normal decision of 1 forces false here. Its evaluation, if still pending, happens
        // during this call.
        if (isNormalMetricSwitchOn()) {
            return false;
        }
        // Drawn at most once between resets, so repeated calls agree until
        // onPerformanceConfigDataUpdated clears the field.
        if (sWsMetricSwitchOn == -1) {
            sWsMetricSwitchOn = switchCommon(KEY_WS_METRIC_SWITCH, KEY_WS_METRIC_PERCENT, KEY_WS_METRIC_PERCENT_SELECT) ? 1 : 0;
            MLog.info("WsMetric", "SwitchOn:%d", sWsMetricSwitchOn);
        }
        return sWsMetricSwitchOn == 1;
    }

    /**
     * Clears only the websocket, HTTP and normal caches. The next query of each recomputes from
     * current settings with a new time-based seed, so a run that was sampled in can be sampled
     * out. The perf and HTTP error caches keep their values.
     */
    public static void onPerformanceConfigDataUpdated() {
        // Resetting these three together keeps the exclusion consistent. The next HTTP or
        // websocket query re-evaluates the normal decision before drawing its own sample.
        sWsMetricSwitchOn = -1;
        sHttpMetricSwitchOn = -1;
        sNormalMetricSwitch = -1;
    }

    /**
     * Decides once whether this process samples a metric group. The remote switch defaults to on,
     * so a missing value does not disable collection. The percent is in thousandths: 1000 (the
     * default) or more always samples, and 0 or less never does. Example: percent 50 gives
     * roughly a 5% chance, since the seed falls in 0..999 and only 0..49 pass.
     */
    private static boolean switchCommon(String keySwitch, String keyPercent, String keyDebugPercent) {
        // A stored false here ends the evaluation before the debug key is removed or the percent
        // is read.
        if (!SettingFlags.getBoolean(keySwitch, true)) {
            return false;
        }
        // Removal happens on each evaluation that gets past the switch, so with the caches,
        // reaching this line again needs a cache reset.
        SettingFlags.removeKey(keyDebugPercent);
        // If nothing is stored, 1000 is used, and since the seed never exceeds 999 every
        // evaluation then passes.
        int percent = SettingFlags.getIntValue(keyPercent, 1000);
        // This also covers a stored negative value, which would otherwise fail the comparison
        // below anyway.
        if (percent <= 0) {
            return false;
        }
        // The current wall-clock time is non-negative, so the remainder is in 0..999. For example,
        // at a time ending in 1234 ms the seed is 234, which passes when percent is 300 and fails
        // when it is 200.
        long newSeed = System.currentTimeMillis() % 1000;
        // A strict less-than means percent p passes exactly p of the 1000 possible seeds, so p 1
        // gives about 0.1%.
        return newSeed < percent;
    }

    /**
     * Same thousandths sampling as the three-key form, but with no on/off key and a caller-chosen
     * default. With the default of 200 and no remote value, about 20% of runs (seed 0..199) are
     * sampled; 1000 or more samples every run.
     */
    private static boolean switchCommon(String keyPercent, int defaultPercent) {
        // Unlike the three-key form, this neither removes a debug key nor checks an on/off flag.
        // The stored percent alone decides.
        int percent = SettingFlags.getIntValue(keyPercent, defaultPercent);
        if (percent <= 0) {
            return false;
        }
        // Same seed rule as above. With the default of 200, a time ending in ...199 ms passes and
        // one ending in ...200 ms does not.
        long newSeed = System.currentTimeMillis() % 1000;
        return newSeed < percent;
    }
    /*
     * crash是否切换使用svg
     */
    public static boolean enableSvg() {
        // Both parts must hold. On API 15 (ICE_CREAM_SANDWICH_MR1) or lower the result is false
        // even when the flag is true.
        return SettingFlags.getBoolean(KEY_CRASH_SVG, true) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * A compile-time constant, so declaring it after the methods has no effect on when its value
     * is available.
     */
    public static final String NEW_SVGA_LOADER  = "key_new_svga_loader";

    /**
     * Unlike the metric getters this is not cached, so a changed stored value is seen on the next
     * call.
     */
    public static boolean isNotifyToastPriorityEnable() {
        return SettingFlags.getBoolean(KEY_NOTIFY_TOAST_PRIORITY_SWITCH, false);
    }

    // google登录类型
    public static class GoogleLoginType {
        // 使用idcode + auth, 打网关，失败用webview，失败用googale-jar
        public static final int USE_IDTOKEN_AND_AUTHCODE = 1;
        // 使用auth + idcode, 打网关，失败用webview，失败用googale-jar
        public static final int USE_AUTHCODE_AND_IDTOKEN = 2;
        // 使用idcode,打网关，不走webview
        public static final int USE_JUST_IDTOKEN = 3;
        // 使用authcode,打网关,走webview
        public static final int USE_JUST_AUTHCODE = 4;
        // 使用idcode,打网关, 走webview见到打开失败,
        // 在网关使用idcode返回token为空的情况下, 走webview,
        public static final int USE_JUST_IDTOKEN_WITH_RETRY = 5;
        // 使用authcode,打网关,走webview见到打开失败,
        // 在网关使用authcode返回idtoken为空的情况下,走googlejar
        public static final int USE_JUST_AUTHCODE_WITH_RETRY = 6;
        // 使用idcode,打网关,走webview见到打开失败,
        // 在网关使用idcode返回rcode为8, finalX号环境才继续走googlejar
        public static final int USE_IDTOKEN_AND_AUTHCODE_CANSWITCH = 7;
        // 使用authcode,打网关,走webview见到打开失败,
        // 在网关使用authcode返回rcode为8且idtoken为空的情况下,走googlejar
        public static final int USE_AUTHCODE_AND_IDTOKEN_CANSWITCH = 8;
        // 使用authcode,打网关,走webview见到打开失败,走googlejar
        public static final int USE_OLD_AUTHCODE = 10;
    }
}
