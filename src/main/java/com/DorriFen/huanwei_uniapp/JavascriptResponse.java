/*
 * Result holder serialized with fastjson, where code is a success flag rather than a numeric
 * status; the annotations fix the key order and keep a null data key in the output.
 */
package com.DorriFen.huanwei_uniapp;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

//H5回调的返回对象，序列化为 {"code":…,"msg":…,"data":…}（data 为空时写出 null）
@JSONType(orders = {"code", "msg", "data"})
public class JavascriptResponse {
    public boolean code;
    public String msg;
    @JSONField(serialzeFeatures = SerializerFeature.WriteMapNullValue)
    public Object data;

    public JavascriptResponse(boolean code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
