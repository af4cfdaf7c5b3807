/*
 * Sets up process-wide state in RuntimeContext in two static phases around application creation.
 * myAppBeforeCreate stores the context, package and process names, the main-process flag and the
 * debug flag. myAppAfterCreate starts the network and file-storage helpers and the crash flag,
 * then logging. The debug flag comes from the manifest and can be overridden by stored
 * SettingFlags entries; the log level is derived from that flag and a stored "loglevel". Logging
 * starts at most once, behind sLogInit. The memory callbacks reach ImageLoader only after an
 * activity has started.
 */
package com.yy.base.env;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.MLog;
import com.yy.base.startup.ActivityStackManager;
import com.yy.base.sword.SwordHelper;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.SystemUtils;
import com.yy.base.utils.filestorage.FileStorageUtils;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

/**
 * 实际的Application逻辑基类
 *
 */
public abstract class MyApplication implements IApplicationRoute {
    protected static volatile boolean sCreateBeforeInited = false;
    protected static volatile boolean sCreateAfterInited = false;
    protected static volatile boolean sPhoneTypeInited = false;

    protected static void myAppBeforeCreate(Application application) {
        // The context is stored before any other step, so helpers that read RuntimeContext during
        // the rest of this method can see it.
        RuntimeContext.sApplicationContext = application;

        setDebuggable(application);// 同时设置 logger 输出等级

        RuntimeContext.sCrashTestMyAppRun = true;

        // Names are filled only when empty, so values set earlier are kept; the main process is
        // the one whose process name equals the package name, so a process named "pkg:push" under
        // package "pkg" stays non-main.
        if (StringUtils.isEmpty(RuntimeContext.sPackageName)) {
            RuntimeContext.sPackageName = application.getPackageName();
        }
        if (StringUtils.isEmpty(RuntimeContext.sCurProcessName)) {
            RuntimeContext.sCurProcessName = getMyProcessName(application);
        }
        if (StringUtils.equals(RuntimeContext.sPackageName, RuntimeContext.sCurProcessName)) {
            RuntimeContext.sIsMainProcess = true;
        }

        // The stored flags override the manifest-based value set by setDebuggable; the env-setting
        // key wins over "isDebugMode" when env settings are shown.
        if (RuntimeContext.sIsMainProcess) {// 只在主进程处理
            if (SystemUtils.isShowEnvSetting() && SettingFlags.containKey("isDebugModeFromEnv")) {
                RuntimeContext.sIsDebuggable = SettingFlags.getBoolean("isDebugModeFromEnv", false);
            } else if (SettingFlags.containKey("isDebugMode")) {
                RuntimeContext.sIsDebuggable = SettingFlags.getBoolean("isDebugMode", false);
            }

            //必须在SwordHelper使用前init
            ActivityStackManager.getInstance().init(application);
            if (SystemUtils.isShowEnvSetting()) {
                SwordHelper.install((Application) RuntimeContext.sApplicationContext);
            }
        }
    }

    @Override
    public void onCreate(Application application) {

    }

    /**
     * The network and storage helpers start in every process, but the crash flag starts only in
     * the main process; logging gets the env-setting flag, so Party SDK builds log only when env
     * settings are shown.
     */
    protected static void myAppAfterCreate(Application application) {

        NetworkUtils.init(application);
        FileStorageUtils.getInstance().setAppContext(application);

        if (RuntimeContext.sIsMainProcess) {// 只在主进程处理
            initRuntimeFlags();
        }

        initLogging(SystemUtils.isShowEnvSetting());
        RuntimeContext.sCrashTestMyAppRunEnd = true;
    }

    /**
     * 根据应用的 debuggable 标记更新调试状态
     *
     * @param application App instance
     */
    public static void setDebuggable(Application application) {
        updateDebuggableFlag(application);
    }

    /**
     * Guards initLogging so only the first call that gets past the Party SDK check does any work.
     */
    private static volatile boolean sLogInit = false;

    public static void initLogging() {
        initLogging(false);
    }

    /**
     * 初始化日志输出
     * 多次调用只有第一次会生效
     *
     * @param loglevelConfigEnable 为 true 时在 Party SDK 下也初始化日志
     */
    public static void initLogging(boolean loglevelConfigEnable) {

        if (sLogInit) {
            return;
        }
        // Returns without setting sLogInit, so a later call with loglevelConfigEnable true can
        // still start logging.
        if (RuntimeContext.isHagoPartySdk() && !loglevelConfigEnable) {
            return;
        }

        // Set before the task is scheduled, so later calls return at once even while the task is
        // still pending.
        sLogInit = true;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String logPath = SystemUtils.isShowEnvSetting() ? FileStorageUtils.getInstance().getDirAndCreate(true, ConstDef.LOG_DIR).getAbsolutePath() : FileStorageUtils.getInstance().getDirAndCreate(true, ConstDef.LOG_DIR).getAbsolutePath();

                // The full path needs SettingFlags ready, the storage flag true (it defaults to
                // true when absent) and a context; otherwise logging starts only when env settings
                // are shown.
                if (SettingFlags.hasInited() && SettingFlags.getBoolean("hasstorageper", true) && RuntimeContext.sApplicationContext != null) {

                    // 如果 sPackageName 为空, 赋值一个默认的包名
                    if (SystemUtils.isShowEnvSetting() && (StringUtils.isEmpty(RuntimeContext.sPackageName) || StringUtils.isEmpty(RuntimeContext.sCurProcessName))) {
                        // With either name missing, the default package name is used for both the
                        // package and the process; verbose output is on when the app is debuggable
                        // or a CP package.
                        KLogUtils.init(RuntimeContext.sApplicationContext, ConstDef.DEFAULT_PACKAGE_NAME, ConstDef.DEFAULT_PACKAGE_NAME, (RuntimeContext.sIsDebuggable) || SystemUtils.isCpPackage(), logPath);
                    } else {
                        KLogUtils.init(RuntimeContext.sApplicationContext, RuntimeContext.sPackageName, RuntimeContext.sCurProcessName, RuntimeContext.sIsDebuggable || SystemUtils.isCpPackage(), logPath);
                    }
                    // The level is applied only after KLogUtils is initialised, so it reflects the
                    // current debug flag and settings.
                    updateLogLevel();
                } else if (SystemUtils.isShowEnvSetting()){
                    KLogUtils.init(RuntimeContext.sApplicationContext, RuntimeContext.sPackageName, RuntimeContext.sCurProcessName, RuntimeContext.sIsDebuggable || SystemUtils.isCpPackage(), logPath);
                    updateLogLevel();
                }
            }
        };

        // Local builds with env settings run the task on the calling thread so logging is ready at
        // once; all other builds hand it to the executor.
        if (RuntimeContext.isLocalBuild() && SystemUtils.isShowEnvSetting()) {
            task.run();
        } else {
            YYTaskExecutor.execute(task);
        }
    }

    /**
     * Uses the stored "loglevel", defaulting to ERROR on super-low phones and INFO otherwise; a
     * debuggable run always forces VERBOSE.
     */
    private static int getLogLevel() {
        int newLogLevel;
        newLogLevel = SettingFlags.getIntValue("loglevel", (RuntimeContext.sPhoneSuperLow ? LogOptions.LEVEL_ERROR : LogOptions.LEVEL_INFO));
        if (RuntimeContext.sIsDebuggable) {
            newLogLevel = LogOptions.LEVEL_VERBOSE;
        }
        return newLogLevel;
    }

    public static void onPerConfigUpdated() {
        updateLogLevel();
    }

    public static void updateLogLevel() {
        MLog.updateLogLevel(getLogLevel());
    }

    /**
     * Acts only when the manifest flag differs from the current RuntimeContext value. The result
     * is saved as "isDebugMode", which myAppBeforeCreate reads back later. In a non-debug run the
     * level is only ever raised toward getLogLevel, never lowered.
     */
    private static void updateDebuggableFlag(Application application) {
        ApplicationInfo appInfo = application.getApplicationInfo();
        if (appInfo != null) {
            boolean isDebuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebuggable != RuntimeContext.sIsDebuggable) {
                if (SystemUtils.isShowEnvSetting() && SettingFlags.containKey("isDebugModeFromEnv")) {
                    isDebuggable = SettingFlags.getBoolean("isDebugModeFromEnv", false);
                }
                RuntimeContext.sIsDebuggable = isDebuggable;
                SettingFlags.setBoolean("isDebugMode", RuntimeContext.sIsDebuggable);
                if (RuntimeContext.sIsDebuggable) {
                    MLog.updateLogLevel(LogOptions.LEVEL_VERBOSE);
                } else {
                    int newLogLevel = getLogLevel();
                    int logLevel = MLog.getLogLevel();
                    //只在当前级别低于新级别时才更新
                    if (logLevel < newLogLevel) {
                        MLog.updateLogLevel(newLogLevel);
                    }
                }
            }
        }
    }

    /**
     * The name is read through the IApplicationRoute helper, which myAppBeforeCreate uses when no
     * process name is set yet.
     */
    public static String getMyProcessName(Application application) {
        return IApplicationRoute.getProcessNameFromProc(application);
    }

    private static void initRuntimeFlags() {
        RuntimeContext.initCrashedInLastRunFlag();// 初始化上次运行是否是异常退出
    }

    /**
     * 系统内存不足时的回调
     *
     * @param application App instance
     */
    @Override
    public void onLowMemory(Application application) {
        //只在 Activity 已启动时清理图片内存
        if (RuntimeContext.sIsActivityStarted) {
            ImageLoader.clearMemory();
        }
    }

    /**
     * 内存清理函数，在Application的onTrimMemory中调用
     *
     * @param application App instance
     * @param level trim level
     */
    @Override
    public void onTrimMemory(Application application, int level) {
        // Same guard as onLowMemory; the system trim level is passed on unchanged to ImageLoader.
        if (RuntimeContext.sIsActivityStarted) {
            ImageLoader.trimMemory(level);
        }
    }
}
