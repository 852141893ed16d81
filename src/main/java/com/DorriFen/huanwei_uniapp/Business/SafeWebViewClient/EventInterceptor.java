/*
 * Declares one boolean-returning callback, event(), for implementers to supply.
 */
package com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient;

public interface EventInterceptor {
    boolean event();
}
