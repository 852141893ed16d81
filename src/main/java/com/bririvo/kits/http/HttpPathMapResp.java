/*
 * Two abstract methods, so it cannot be written as a lambda.
 */
package com.bririvo.kits.http;

import com.bririvo.util.PathMap;

/**
 * HttpKit 的回调：成功得到解析后的回复，失败得到 HttpError
 */
public interface HttpPathMapResp {

    void success(PathMap data);

    void fail(HttpError error);
}
