package com.yy.base.bridge;

/**
 * Supplied by the app to tell ScreenUtils whether the vendor notch checks should run.
 */
public interface IStatusBarBridge {
    /**
     * Return false to skip the vendor notch checks entirely.
     */
    boolean isNotchEnable();
}
