package com.DorriFen.huanwei_uniapp.Model;

/**
 * 用户登录的令牌信息(前端传来的token为JSON对象,如 {"token":"..."})
 */
public class TokenModel {
    public String token;
}
