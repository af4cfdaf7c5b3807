package com.yy.base.utils.network;

import android.net.NetworkInfo;

/**
 * Told by NetworkUtils when the connectivity changes.
 */
public interface NetworkChangeListener {
    /**
     * @param type the new NetworkUtils.getNetworkType value
     * @param info the active network now, null when there is none
     */
    void onChange(int type, NetworkInfo info);
}
