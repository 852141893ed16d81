/*
 * Signs requests by ordering parameters by key and joining their values with a suffix. Each
 * character is then rewritten as its decimal code, and the result is hashed to lowercase hex MD5.
 * addSign returns a new map with sign added, while getSignature writes sign into the map it
 * receives and also returns it. getMD5 is a plain MD5 hex helper.
 */
package com.DorriFen.huanwei_uniapp.utils.httputils;

import com.bririvo.util.PathMap;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MD5 {
	/**关于post请求的数组*/
	public static PathMap addSign(HashMap<String,String> BodyObj){
        // TreeMap sorts by key, so the result does not depend on HashMap order: {b="2", a="1"}
        // joins to "12" before the suffix.
        Set<Map.Entry<String, String>> entrySet = new TreeMap<String, String>(BodyObj).entrySet();
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : entrySet) {
            sb.append(entry.getValue());
        }
        sb.append("YOUR_SIGN_SALT");
        System.out.println(sb +" 签名加密之前");
        PathMap item=new PathMap(BodyObj);
        item.put("sign",encryptMD532(toASCII(sb.toString())));
		return item;
	}
	/** 过去url的值  签名 */
	public static String getSignature(HashMap<String,String> url, String str) throws IOException {
        Set<Map.Entry<String, String>> entrySet = new TreeMap<String, String>(url).entrySet();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet) {
            sb.append(entry.getValue());
        }
        sb.append(str);
        System.out.println(sb +" 签名加密之前");
        // The return value hashes the same text again, so it equals the stored sign.
        url.put("sign",encryptMD532(toASCII(sb.toString())));
        //得到最终的签名
        return encryptMD532(toASCII(sb.toString()));
    }
    
	public static String toASCII(String value) 
	{ 
		StringBuffer sbu = new StringBuffer(value); 
		char[] chars = new char[sbu.length()]; 
	    sbu.getChars(0, sbu.length(), chars, 0); 
	    sbu.delete(0, sbu.length()); 
	    // Each char becomes its decimal code with no separator, so "Ab" becomes "6598".
	    for (int i=0; i<chars.length; i++) {
	    	sbu.append(String.valueOf((int)chars[i])); } return sbu.toString(); 

	}
	/**MD5加密转换16进制小写*/
	private static String encryptMD532(String s) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		}
		// Blank input returns null rather than the hash of an empty string.
		if (s == null || "".equals(s.trim())) {
			return null;
		} else {
			
			byte[] b = md5.digest(s.getBytes());
			
			StringBuffer hexValue = new StringBuffer();   
		    for (int i = 0; i < b.length; i++) {   
		     int val = ((int) b[i]) & 0xff;   
		     // Bytes below 16 get a leading zero, so each byte gives two hex digits, 32 in all.
		     if (val < 16) hexValue.append("0");   
		     hexValue.append(Integer.toHexString(val));}   
			
			
			
			return hexValue.toString();
		}

	}

    public static String getMD5(String info) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes());
            return getHashString(md5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Writing the high and low nibble separately gives the same two-digit lowercase form
            // without a padding check.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }
}
