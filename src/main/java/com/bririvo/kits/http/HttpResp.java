package com.bririvo.kits.http;

/**
 * _HttpKitOld / _HttpWebKit 的回调：成功得到解析后的数据（Map、List 等），失败得到 HttpError
 */
public interface HttpResp {

    void success(Object data);

    void fail(HttpError error);
}
