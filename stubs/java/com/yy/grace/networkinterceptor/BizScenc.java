// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.networkinterceptor;

import com.yy.grace.Request;

/** Business scenes a request can belong to. */
public enum BizScenc implements Request.Group {
    GENERAL_DOWNLOAD,
    HTTP_SERVICE
}
