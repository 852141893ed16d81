/*
 * Describes a failed request as a status code, message and raw response text. The static error
 * factories look up the message for a code in a table loaded lazily from the httperror.js resource
 * beside this class, parsed as a JSON object of strings, and fall back to the entry for "0".
 * toString serializes the object to JSON, which HttpKit returns in place of a response body on
 * failure.
 */
package com.bririvo.kits.http;

import com.bririvo.kits.Apps;
import com.bririvo.util.PathMap;

import java.util.Map;

import org.nutz.json.Json;
import org.nutz.lang.Streams;

public class HttpError {

    /**
     * Starts empty; the first error(code, response) call fills it, and while it stays empty each
     * such call reloads the resource.
     */
    private static Map<String, String> ERROR_MAPS = PathMap.hasMap();

    private String message;

    private String response = "";

    private String status;

    public HttpError() {
    }

    public HttpError(String message, String status, String response) {
        this.message = message;
        this.status = status;
        this.response = response;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static HttpError error(String errorCode) {

        return error(errorCode, "");
    }

    public static HttpError error(String errorCode, String response) {
        if (ERROR_MAPS.isEmpty()) {
            ERROR_MAPS = Json.fromJsonAsMap(String.class
                    , new String(Streams.readBytesAndClose(new HttpError().getClass().getResourceAsStream("httperror.js"))));
        }
        String errMsg = ERROR_MAPS.get(errorCode);
        if (errMsg == null) {
            errMsg = ERROR_MAPS.get("0");
        }
        return error(errorCode, errMsg, response);
    }


    public static HttpError error(String errorCode, String message, String response) {
        HttpError errorMsg = new HttpError();
        errorMsg.setStatus(errorCode);
        errorMsg.setMessage(message);
        errorMsg.setResponse(response);
        return errorMsg;
    }

    public static HttpError error(String errorCode, Exception e) {
        // The exception's message becomes the response text.
        return error(errorCode, e, e.getMessage());
    }

    public static HttpError error(String errorCode, Exception e, String response) {
        if (Apps.isDebug()) {
            e.printStackTrace();
        }
        HttpError msg = HttpError.error(errorCode);
        // The table message acts as a format template: a %s in it receives the fixed network-busy
        // text, and a message without one is left as is.
        msg.setMessage(String.format(msg.getMessage(), "网络繁忙，稍后再试"));
        msg.setResponse(response);
        return msg;
    }

    @Override
    public String toString() {
        return Json.toJson(this);
    }


}
