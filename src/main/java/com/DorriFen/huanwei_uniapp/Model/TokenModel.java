package com.DorriFen.huanwei_uniapp.Model;

import com.alibaba.fastjson.JSONObject;

/**
 * 用户登录的令牌信息：前端传来的token是JSON对象，其全部字段原样带给服务器
 */
public class TokenModel extends JSONObject {
}
