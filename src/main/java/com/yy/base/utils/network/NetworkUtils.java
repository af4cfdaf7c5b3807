/*
 * Reads the active NetworkInfo from ConnectivityManager and maps it to small type codes, and turns
 * network exceptions into negative error codes. init registers one receiver for connectivity
 * broadcasts on the application context; each broadcast recomputes type and info and hands them to
 * the listeners in a shared copy-on-write list, which can be filled before or after init.
 */
package com.yy.base.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

/**
 * Network state and connectivity change notification.
 */
public class NetworkUtils {

    /** getNetworkType values. */
    public static final int NETWORK_TYPE_NONE = 0; // no network, or a kind not listed here
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_4G = 4; // 5G counts here too

    /** getErrorCodeByExc values. */
    public static final int ERROR_CODE_UNKNOWN_HOST = -100;
    public static final int ERROR_CODE_TIMEOUT = -101;
    public static final int ERROR_CODE_CONNECT_REFUSED = -102;
    public static final int ERROR_CODE_SSL = -103;
    public static final int ERROR_CODE_OTHER = -104;

    /**
     * Copy-on-write, so the receiver can iterate while other threads add or remove; a listener
     * removed mid-broadcast may still get that call.
     */
    private static final List<NetworkChangeListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Set once by init and never cleared; non-null marks init as done.
     */
    private static BroadcastReceiver sReceiver;

    /**
     * Registers for connectivity changes; on each one every added listener gets the new type and
     * the active network info. Registering also delivers the current state once.
     */
    public static synchronized void init(Context context) {
        // A second init, even with another context, does nothing.
        if (sReceiver != null) {
            return;
        }
        // The application context is preferred, so the registration is tied to the application
        // rather than to the passed context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The state is read fresh from ConnectivityManager, not from the intent's extras,
                // so every listener gets the same values for this broadcast.
                int type = getNetworkType(appContext);
                NetworkInfo info = getActiveNetworkInfo(appContext);
                for (NetworkChangeListener listener : sListeners) {
                    listener.onChange(type, info);
                }
            }
        };
        appContext.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addNetworkChangeListener(NetworkChangeListener listener) {
        // Null is ignored, and a listener already in the list is not added again.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeNetworkChangeListener(NetworkChangeListener listener) {
        // Removing a listener not in the list does nothing.
        sListeners.remove(listener);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 1 Wi-Fi, 2 2G, 3 3G, 4 4G (and 5G); NETWORK_TYPE_NONE when not connected or unknown.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is still connecting counts as none, the same as no network.
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        }
        // Other links, such as Ethernet or Bluetooth, give NETWORK_TYPE_NONE even when connected.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_TYPE_NONE;
        }
        // The radio subtype picks the generation, e.g. HSPAP gives 3 and LTE gives 4.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_TYPE_4G;
            // An unlisted subtype gives NETWORK_TYPE_NONE though the mobile link is connected.
            default:
                return NETWORK_TYPE_NONE;
        }
    }

    /**
     * One negative code per kind of network failure, found in t or its causes:
     * unknown host, timeout, refused connection, TLS, or other.
     */
    public static int getErrorCodeByExc(Throwable t) {
        // Walks from t down its causes and returns at the first match; an IOException caused by a
        // SocketTimeoutException gives -101.
        for (Throwable e = t; e != null; e = e.getCause()) {
            if (e instanceof UnknownHostException) {
                return ERROR_CODE_UNKNOWN_HOST;
            }
            // OkHttp reports its call timeout as a plain InterruptedIOException("timeout")
            if (e instanceof SocketTimeoutException
                    || (e instanceof InterruptedIOException && "timeout".equals(e.getMessage()))) {
                return ERROR_CODE_TIMEOUT;
            }
            if (e instanceof ConnectException) {
                return ERROR_CODE_CONNECT_REFUSED;
            }
            if (e instanceof SSLException) {
                return ERROR_CODE_SSL;
            }
        }
        // A null t, or a chain with none of these types, gives -104.
        return ERROR_CODE_OTHER;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context reads as no active network, so callers see NETWORK_TYPE_NONE.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
