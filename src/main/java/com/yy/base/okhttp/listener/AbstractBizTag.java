package com.yy.base.okhttp.listener;

/**
 * Business label a request carries as its tag under BizTag.class; OkHttpStat logs under logTag().
 */
public abstract class AbstractBizTag {
    /**
     * BizTag returns its tag field here, which is null when unset.
     */
    public abstract String logTag();
}
