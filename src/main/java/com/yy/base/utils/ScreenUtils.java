/*
 * Gathers screen helpers: static calls that set or read an activity's orientation and hide the
 * navigation bar, and a lazily created singleton that caches display metrics from the application
 * context. getInstance creates the singleton and runs init once. The size getters, dip/px
 * conversions and percentage helpers then read only those cached fields, so they keep the values
 * from that first call unless init is called again. Notch detection asks the platform cutout API
 * on API 28 and above. Only when a status-bar bridge is set and reports notch support does it fall
 * back to reflective vendor checks.
 */
package com.yy.base.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.Size;

import com.yy.base.bridge.IStatusBarBridge;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 屏幕相关
 *
 */
public final class ScreenUtils {

    public static final int DENSITY_DEFAULT = DisplayMetrics.DENSITY_DEFAULT;
    /**
     * Width threshold used by getScreeSizeType: a width above it gives SCREEN_SIZE_LARGE (0), and
     * anything up to and including it gives SCREEN_SIZE_SMALL (1).
     */
    public static final int SCREEN_SIZE_Y_LARGE = 640;
    public static final int SCREEN_SIZE_LARGE = 0;
    public static final int SCREEN_SIZE_SMALL = 1;

    /**
     * Passed by reflection to setSystemUiVisibility in hideNavigationBar.
     */
    private static final int SYSTEM_UI_FLAG_HIDE_NAVIGATION = 2;

    /**
     * Singleton holder, filled on the first getInstance call.
     */
    private static ScreenUtils mInstance = null;
    private DisplayMetrics mDM;
    private float mDensity = 0;
    /**
     * Shorter side of the display in pixels, whatever the orientation at init time; mHeightPixels
     * holds the longer side.
     */
    private int mWidthPixels = 0;
    private int mHeightPixels = 0;
    /**
     * Filled by init from the default display's real size and stays (0,0) until init succeeds.
     */
    private Point mScreenRealSize = new Point();

    /**
     * Instances come only from getInstance, which also runs init.
     */
    private ScreenUtils() {}

    /** 横屏 */
    public static final int Rotate_LandScape = 0;
    /** 反向竖屏 */
    public static final int Rotate_ReversePortrait = 1;
    /** 反向横屏 */
    public static final int Rotate_ReverseLandScape = 2;
    /** 竖屏 */
    public static final int Rotate_Portrait = 3;

    /**
     * 锁定屏幕方向
     * 
     * @param activity
     * @return 是否成功
     */
    public static boolean lockScreen(Activity activity, int lockRotation, boolean islock) {
        // lockRotation is read only when islock is true. An unrecognised rotation leaves the
        // request unchanged but still returns true. False comes back only when
        // setRequestedOrientation throws, after the error is logged.
        try {

            if (!islock) {
                // 自动旋转
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                switch (lockRotation) {
                case Rotate_Portrait:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Rotate_LandScape:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Rotate_ReversePortrait:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Rotate_ReverseLandScape:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            MLog.error("lockScreen", e);
        }

        return false;
    }

    /**
     * Returns the Configuration orientation constant of the application resources, which is a
     * different value space from the Rotate_ codes.
     */
    public static int getScreenOrientation() {
        Configuration config = RuntimeContext.sApplicationContext.getResources().getConfiguration();
        return config.orientation;

    }

    /**
     * Maps the four fixed ActivityInfo orientations to Rotate_ codes. For example,
     * REVERSE_PORTRAIT gives Rotate_ReversePortrait (1). Unspecified, sensor-driven and unlisted
     * requests fall through and return the raw ActivityInfo value.
     */
    public static int getTransformScreenOrientation(Activity context) {
        int orientation = context.getRequestedOrientation();
        switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
            break;
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            return Rotate_LandScape;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            return Rotate_Portrait;
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            break;
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            break;
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            break;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            return Rotate_ReverseLandScape;
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            return Rotate_ReversePortrait;
        default:

        }
        return orientation;
    }

    /**
     * 隱藏Android底部虛擬鍵
     * 
     * @param view
     * @return
     */
    public static boolean hideNavigationBar(View view) {
        try {
            // The method is looked up and called by reflection; any failure is reported silently
            // and yields false.
            Method setSystemUiVisibilityMethod = View.class.getMethod("setSystemUiVisibility", int.class);
            setSystemUiVisibilityMethod.invoke(view, SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            return true;
        } catch (Exception e) {
            MLog.processSilentException(e);
            return false;
        }
    }

    public static ScreenUtils getInstance() {
        // Creates and initialises on first use. If the application context is still null, init
        // returns early and the cached sizes and density stay zero.
        if (mInstance == null) {
            mInstance = new ScreenUtils();
            mInstance.init(RuntimeContext.sApplicationContext);
        }

        return mInstance;
    }

    /**
     * use it with {@linkplain RuntimeContext#sApplicationContext}
     *
     * @param context
     */
    public void init(Context context) {
        // A null context leaves every cached field as it was: zero or null on the first call.
        if (null == context) {
            return;
        }

        mDM = context.getResources().getDisplayMetrics();
        mDensity = mDM.density;
        // Example: metrics of 1920x1080 in landscape give mWidthPixels 1080 and mHeightPixels
        // 1920, the same as in portrait.
        mWidthPixels = Math.min(mDM.widthPixels, mDM.heightPixels);
        mHeightPixels = Math.max(mDM.widthPixels, mDM.heightPixels);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRealSize fills the point with the full display size, which can be larger than the
        // DisplayMetrics values above.
        display.getRealSize(mScreenRealSize);
    }

    public DisplayMetrics getDisplayMetrics() {
        return mDM;
    }

    public int getScreenRealHeight() {
        return mScreenRealSize.y;
    }

    public int getScreenRealWidth() {
        return mScreenRealSize.x;
    }

    public float getDensity() {
        return mDensity;
    }

    public int getWidthPixels() {
        return mWidthPixels;
    }

    public int getHeightPixels() {
        return mHeightPixels;
    }

    public int dip2px(int dip) {
        // Adds 0.5 before truncating, so positive results round half up. Example: density 3.0 and
        // 10 dip give 30.5, which becomes 30. Before init, density is 0 and the result is 0.
        return (int) (0.5f + mDensity * dip);
    }

    public int px2dip(int px) {
        // Example: 45 px at density 3.0 gives 15.5, which becomes 15. Negative inputs truncate
        // toward zero after the 0.5 shift.
        return (int) (0.5f + px / mDensity);
    }

    public int dip2px(float dip) {
        return (int) (0.5f + mDensity * dip);
    }

    public int px2dip(float px) {
        return (int) (0.5f + px / mDensity);
    }

    /**
     *
     * @param percent size = ( 0<= ratio <= 1 ) * heightPixels
     * @return
     */
    public int percentHeight(float percent) {
        // Uses the long side cached by init. Example: 0.25 of 1920 gives 480. The percentage is
        // not clamped to 0..1.
        return (int) (percent * getHeightPixels());
    }

    /**
     *
     * @param percent size = ( 0<= ratio <= 1 ) * widthPixels
     * @return
     */
    public int percentWidth(float percent) {
        return (int) (percent * getWidthPixels());
    }


    /**
     * Optional bridge set through setIStatusBarBridge. While it is null, hasNotch never runs the
     * vendor checks.
     */
    IStatusBarBridge mIStatusBarBridge;

    public boolean hasNotch(Activity context) {
        // The platform cutout check comes first on API 28+. The vendor checks then run in order,
        // and the first true result ends the search.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && haveNotchAbove28(context)) return true;
        if (mIStatusBarBridge != null && mIStatusBarBridge.isNotchEnable()) {
            return hasNotchInHuawei(context) || hasNotchInOppo(context) || hasNotchInVivo(context);
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    public boolean haveNotchAbove28(Activity context) {
        View decorView = context.getWindow().getDecorView();
        // Root insets are null while the decor view is not attached, which gives false here.
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets != null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                // A cutout object with no bounding rectangles counts as no notch.
                if (rects == null || rects.size() == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断oppo手机是否有刘海屏
     *
     * @param context the context
     * @return the boolean
     */
    public boolean hasNotchInOppo(Context context) {
        try {
            // On other devices it returns false without querying the package manager; any
            // exception is logged and also gives false.
            if (!HardwareUtils.isOppo()) {
                return false;
            }
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            MLog.error("hasNotchInOppo", e);
        }
        return false;
    }

    /**
     * 判断vivo手机是否有刘海屏
     *
     * @param context the context
     * @return the boolean
     */
    public boolean hasNotchInVivo(Context context) {
        boolean hasNotch = false;
        try {
            if (!HardwareUtils.isVivo()) {
                return hasNotch;
            }
            // The vendor class is loaded reflectively. A missing class or method, or a failed
            // call, prints the stack trace and leaves hasNotch false.
            ClassLoader cl = context.getClassLoader();
            Class mFtFeature = cl.loadClass("android.util.FtFeature");
            Method get = mFtFeature.getMethod("isFeatureSupport", int.class);
            hasNotch = (boolean) get.invoke(mFtFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotch;
    }

    /**
     * 判断华为手机是否有刘海屏
     *
     * @param context the context
     * @return boolean ，true 表示有刘海屏
     */
    public boolean hasNotchInHuawei(Context context) {
        boolean hasNotch = false;
        try {
            if (!HardwareUtils.isHuaWei()) {
                return hasNotch;
            }
            // Same reflective pattern as the vivo check: any exception prints the stack trace and
            // the result stays false.
            ClassLoader cl = context.getClassLoader();
            Class mHwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = mHwNotchSizeUtil.getMethod("hasNotchInScreen");
            hasNotch = (boolean) get.invoke(mHwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNotch;
    }

    /**
     * 解析view在屏幕位置
     *
     * @param location
     */
    public void paraseLocationInWindow(int[] location) {
        // Only arrays of exactly length 2 are adjusted. A y of 0 is kept; otherwise the status-bar
        // height is subtracted. Example: y 300 with a 72 px bar gives 228.
        if (location != null
                && location.length == 2) {
            location[1] = location[1] == 0 ? 0 : location[1] - SystemUtils.getStatusBarHeight(RuntimeContext.sApplicationContext);
        }
    }

    /**
     * 获取屏宽类型
     *
     * @return 宽屏: 0，窄屏: 1
     */
    public int getScreeSizeType() {
        // The width comes from ResolutionUtils, not from the cached mWidthPixels.
        int width = ResolutionUtils.getScreenWidth(RuntimeContext.sApplicationContext);
        if (width > SCREEN_SIZE_Y_LARGE) {
            return SCREEN_SIZE_LARGE;
        } else {
            return SCREEN_SIZE_SMALL;
        }
    }

    /**
     * 获取控件的屏幕坐标点
     * @param view 控件
     * @param ignoreLayoutDirection whether ignore layout direction
     * @param outLocation 坐标点数组，为空或长度小于2时将抛异常
     */
    public void getViewPoint(View view, boolean ignoreLayoutDirection, @Size(2) int[] outLocation) {
        // Precondition: the array needs at least two slots, or the call fails before any work.
        if (outLocation == null || outLocation.length < 2) {
            throw new IllegalArgumentException("outLocation must be an array of two integers");
        }
        // Zeroed first, so a null view yields (0,0).
        outLocation[0] = 0;
        outLocation[1] = 0;
        if (view != null) {
            view.getLocationInWindow(outLocation);
            // Adjusts y through the singleton rather than this instance, so the status-bar offset
            // is removed before centering.
            ScreenUtils.getInstance()
				    .paraseLocationInWindow(outLocation);
            // In RTL layouts x is measured back from the right edge as a negative value. Example:
            // width 1080, x 100 and view width 200 give -(980)+100 = -880. In LTR the same input
            // gives 100+100 = 200.
            if (LanguageUtils.isRtl() && !ignoreLayoutDirection) {
                outLocation[0] = -(ScreenUtils.getInstance().getWidthPixels() - outLocation[0]) + view.getWidth() / 2;
            } else {
                outLocation[0] += view.getWidth() / 2;
            }
            // Moves y from the view's top edge to its vertical center.
            outLocation[1] += view.getHeight() / 2;
        }
    }

    /**
     * 返回刻度
     *
     * @param duration 毫秒
     * @return 刻度
     */
    public static String timeParse(long duration) {
        String time = "";

        // The whole duration is rounded to seconds first, so 59,600 ms gives "01:00". Minutes are
        // not capped at 59, and negative durations are not handled.
        long seconds = Math.round(duration / 1000.0);
        long minute = seconds / 60;

        long second = seconds % 60;

        // Example: 125,000 ms becomes 125 s, which is 2 min 5 s, giving "02:05". Minutes of 100 or
        // more print in full, as in "100:00".
        if (minute < 10) {
            time += "0";
        }
        time += minute + ":";

        if (second < 10) {
            time += "0";
        }
        time += second;

        return time;
    }

	public IStatusBarBridge getIStatusBarBridge() {
		return mIStatusBarBridge;
	}

	/**
	 * Until this is called with a non-null bridge, hasNotch relies on the cutout API alone.
	 */
	public void setIStatusBarBridge(IStatusBarBridge bridge) {
		mIStatusBarBridge = bridge;
	}
}
