/*
 * Adapts the generic success(Object) to a list: a List is passed on through an unchecked cast, and
 * anything else, null included, becomes a new empty list.
 */
package com.bririvo.kits.http;

import com.bririvo.kits.collection.Lists;

import java.util.List;

/**
 * List 返回方式
 */
public abstract class HttpListResp implements  HttpResp{

    @Override
    public void success(Object source) {
        if (Lists.isList(source)){
            success((List<Object>) source);
        }else {
            success(Lists.<Object>aryList());
        }
    }

    public abstract void success(List<Object> source);


}
