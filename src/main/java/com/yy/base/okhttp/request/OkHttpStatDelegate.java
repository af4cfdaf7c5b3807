/*
 * Holds one process-wide OnStat hook that receives network timing metrics, plus the string keys
 * for those metrics (DNS, connect, TLS, header and body phases, remote IP, protocol, reuse,
 * failover, redirects, byte count). Callers register the hook once through setOnStat, then check
 * isStatSwitchOn before collecting and pass the results to onStat. Both static methods treat a
 * missing hook as "off". The hook is a plain static field, so the last registration replaces any
 * earlier one.
 */
package com.yy.base.okhttp.request;

import com.yy.base.okhttp.listener.NetStatMetrics;

public class OkHttpStatDelegate {

    public interface OnStat {
        public void onStat(NetStatMetrics metrics);
        public boolean isStatSwitchOn();

    }

    public static enum Method{
        GET,
        POST
    }
    public static final String DNSSTART = "dnsstart";
    public static final String DNSEND = "dnsend";
    public static final String CONNSTART = "connstart";
    public static final String SECURECONNSTART="secureconnstart";
    public static final String SECURECONNEND="secureconnend";
    public static final String CONNEND = "connend";
    public static final String CONNACQUIRED = "connacquired";
    public static final String REQHEADERSTART = "reqheaderstart";
    public static final String REQHEADEREND = "reqheaderend";
    public static final String RESPHEADERSTART = "respheaderstart";
    public static final String RESPHEADEREND = "respheaderend";
    public static final String RESPBODYSTART = "respbodystart";
    public static final String REQEND = "reqend";

    public static final String REMOTE_IP = "remoteip";
    public static final String PROTOCOL_SOURCE="protocol";
    public static final String REUSE = "reuse";
    public static final String FAILOVER = "failover";
    public static final String REDIRECTS = "redirects";
    public static final String RECEIVEDBYTECOUNT = "receivedbytecount";

    private static OnStat sOnStat;

    public static void setOnStat(OnStat onStat) {
        sOnStat = onStat;
    }

    public static boolean isStatSwitchOn() {
        if (sOnStat != null)
            return sOnStat.isStatSwitchOn();
        else
            return false;
    }

    /**
     * Checks the switch again at delivery, so metrics collected before the hook turned it off are
     * dropped.
     */
    public static void onStat(NetStatMetrics metrics){
        if(sOnStat!=null && sOnStat.isStatSwitchOn())
            sOnStat.onStat(metrics);
    }
}
