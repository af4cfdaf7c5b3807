package com.yy.base.okhttp.listener;

import com.yy.base.okhttp.stat.IBusinessType;

/**
 * What RequestCall tells the stat listener about a request.
 */
public class BizTag extends AbstractBizTag {
    public boolean isFile;
    /**
     * The annotation is source-only, so any int is accepted at run time.
     */
    @IBusinessType
    public int businessType;
    public String tag;
    public boolean failOver;

    @Override
    public String logTag() {
        return tag;
    }
}
