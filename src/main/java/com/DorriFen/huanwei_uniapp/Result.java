/*
 * Success flag and message, defaulting to false and empty.
 */
package com.DorriFen.huanwei_uniapp;

//js的对象数据的序列化处理对
class Result {
    boolean IsSuccess = false;
    String message = "";
}
