package com.yy.base.okhttp.stat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that holds a business type of a request.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IBusinessType {
}
