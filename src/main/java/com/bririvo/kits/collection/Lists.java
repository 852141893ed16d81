/*
 * Static list helpers: aryList returns a new empty ArrayList, and isList tests for List, giving
 * false for null.
 */
package com.bririvo.kits.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * List工具类
 * @param <E>
 */
public class Lists<E> {

    public static <E> ArrayList<E> aryList(){
        return new ArrayList<>();
    }

    public static boolean isList(Object obj){
        return (obj instanceof List);
    }
}
