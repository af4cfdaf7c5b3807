package com.yy.base.utils.network;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import com.yy.base.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class NetworkUtilsTest {

    @Test
    public void networkTypeOfActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        int[][] cases = { // type, subtype, connected, expected (OkHttpUtils' timeouts rely on 1, 3, 4)
                {TYPE_WIFI, 0, 1, NetworkUtils.NETWORK_TYPE_WIFI},
                {TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, 1, NetworkUtils.NETWORK_TYPE_3G},
                {TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 1, NetworkUtils.NETWORK_TYPE_4G},
                {TYPE_WIFI, 0, 0, NetworkUtils.NETWORK_TYPE_NONE},
        };
        for (int[] c : cases) {
            boolean on = c[2] == 1;
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED
                    : DetailedState.DISCONNECTED, c[0], c[1], true, on ? State.CONNECTED : State.DISCONNECTED));
            assertEquals(c[3], NetworkUtils.getNetworkType(app));
            assertEquals(on, NetworkUtils.isNetworkAvailable(app));
        }
    }
}
