/*
 * Pairs a Result status with an untyped payload object.
 */
package com.DorriFen.huanwei_uniapp;

public class Response {
    Result  result = new Result();
    Object data = null;
}
