package com.yy.base.env;

/**
 * Constants fixed per build target.
 */
public class TargetBuildConstant {
    /**
     * HTTP protocol choice for the default OkHttpClient: 2 forces HTTP/1.1 only; any other value
     * keeps OkHttp's own protocols (HTTP/2 when the server offers it).
     */
    public static final int enableHttp2 = 1;
}
