/*
 * Public field holder; OkHttpStat only creates it as a flag that a response arrived, setting no
 * fields.
 */
package com.yy.base.okhttp.listener;

import com.yy.base.okhttp.stat.IBusinessType;

/**
 * okhttp的网络质量统计流程记录
 */
public class OkHttpStatMetric {
    public long mTotalTime;
    public long mByteCount;
    public int mCode;
    public boolean mIsFile;
    @IBusinessType
    public int mBusinessType;
    public String mUrl;
    public String mMethod;
    public OkHttpStat mOkHttpStat;
}
