/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding and carries the ciphertext as Android
 * Base64 text. Both methods fit the password to 16 characters, use its UTF-8 bytes as the key and
 * use ivBytes as the IV. DecrytString therefore reverses EncryptString only when it gets the same
 * password and the same IV.
 */
package com.DorriFen.huanwei_uniapp.utils.httputils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

    /**
     * Both methods read this array, so changing it makes text encrypted earlier undecodable.
     */
    public static byte[] ivBytes = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,(byte) 0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 };
    //加密
    public static String EncryptString(String sInfo, String pwd) {
        // Shorter passwords are padded with NUL characters and longer ones are cut, so "abc"
        // becomes "abc" plus 13 NULs. That gives a 16-byte key when every character is one UTF-8
        // byte.
        if(pwd.length() != 16){
            StringBuffer buffer=new StringBuffer(16);
            buffer.append(pwd);
            buffer.setLength(16);
            pwd=buffer.toString();
        }
        String _encryptresult = null;
        try {
            byte[] bytesInfo = sInfo.getBytes("utf-8");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec key = new SecretKeySpec(pwd.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            _encryptresult = Base64.encodeToString(cipher.doFinal(bytesInfo), Base64.DEFAULT);
        } catch (Exception ex) {

        }
        return _encryptresult;
    }

    //解密
    public static String DecrytString(String sInfo, String pwd) {
        if(pwd.length() != 16){
            StringBuffer buffer=new StringBuffer(16);
            buffer.append(pwd);
            buffer.setLength(16);
            pwd=buffer.toString();
        }
        String _decryptresult = null;
        byte[] _encryptresultBytes = null;
        try {
            // Bad Base64, a wrong key or bad padding throws inside the try, and the method then
            // returns null, as EncryptString does.
            _encryptresultBytes = Base64.decode(sInfo, Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec key = new SecretKeySpec(pwd.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] decryptFrom = cipher.doFinal(_encryptresultBytes);
            _decryptresult = new String(decryptFrom, "utf-8");
        } catch (Exception ex) {

        }
        return _decryptresult;
    }
}
