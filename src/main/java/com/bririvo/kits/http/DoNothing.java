/*
 * No-op callback that ignores success and failure, used by HttpKit when a request is given no
 * callback.
 */
package com.bririvo.kits.http;

import com.bririvo.util.PathMap;

public class DoNothing implements HttpPathMapResp{

    public static DoNothing one(){
        return new DoNothing();
    }

    @Override
    public void success(PathMap session) {

    }

    @Override
    public void fail(HttpError errorCode) {

    }
}
