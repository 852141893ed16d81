/*
 * Plain holder for a JavaScript callback name, caller tag and payload.
 */
package com.DorriFen.huanwei_uniapp;

//js的回调对象
public class JavascriptResult {
    public String callbackMethodName = ""; //执行的回调函数名称
    public String tag = "";            //回传的调用标识符
    public Object data = null;              //回传的数据
}
