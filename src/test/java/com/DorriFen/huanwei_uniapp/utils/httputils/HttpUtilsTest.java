/*
 * Tests helpers in HelpUtils, MD5 and AESCipher, plus TAR_Toast's toast reuse and the values of
 * EaseInOutCubicInterpolator. Each test calls the static or instance helpers directly and checks
 * fixed results or round trips. MD5 signs are checked against fixed hex digests. AES results are
 * checked both against a fixed Base64 string and by decrypting them again. The bitmap test needs
 * native graphics so that real pixels are drawn.
 */
package com.DorriFen.huanwei_uniapp.utils.httputils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Toast;

import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_UIKit.TAR_Toast.TAR_Toast;
import com.DorriFen.huanwei_uniapp.view.EaseInOutCubicInterpolator;
import com.bririvo.util.PathMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** HelpUtils, MD5, AESCipher, TAR_Toast, EaseInOutCubicInterpolator; MD5.addSign's sign and AESCipher's round trip. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * Builds a map from alternating key and value arguments, so map("a", "1") holds a→1; an odd
     * number of arguments would throw on kv[i + 1].
     */
    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test public void helpers() throws Exception {
        HelpUtils h = new HelpUtils();
        // MapAdd returns a map whose value is no longer the plain text, yet openPwd can read it
        // back from that map's JSON form.
        HashMap<String, String> sealed = h.MapAdd(map("user", "张三"));
        assertNotEquals("张三", sealed.get("user"));
        assertEquals("张三", HelpUtils.openPwd(new JSONObject(sealed).toString(), "user"));
        assertEquals(map("user", "张三"), h.openPwdResult(AESCipher.EncryptString("{\"user\":\"张三\"}", HelpUtils.AES_PWD)));
        // A JSON null in a result row comes back as an empty string, not null.
        assertEquals("", h.getResultList("[{\"a\":1,\"b\":null}]").get(0).getString("b"));
        // getShareUrl drops only the memCode parameter and its separator, leaving x=1&y=2; a URL
        // without a query is returned unchanged.
        assertEquals("http://h/p?x=1&y=2", h.getShareUrl("http://h/p?x=1&memCode=9&y=2"));
        assertEquals("http://h/p", h.getShareUrl("http://h/p"));
        // isNull is expected to be true for "a" and false for both the text "null" and a null
        // reference.
        assertTrue(HelpUtils.isNull("a") && !HelpUtils.isNull("null") && !HelpUtils.isNull(null));

        TAR_Toast.showToast(RuntimeEnvironment.getApplication(), "一");
        Toast first = ShadowToast.getLatestToast();
        // The second call reuses the first Toast object and only replaces its text, so the latest
        // toast is still the same instance.
        TAR_Toast.showToast(RuntimeEnvironment.getApplication(), "二");
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("二", ShadowToast.getTextOfLatestToast());

        EaseInOutCubicInterpolator ease = new EaseInOutCubicInterpolator();
        // Each pair is input and expected output; the points fit 4t³ below 0.5 and its mirror
        // above it, e.g. 4·0.25³ = 0.0625 and 1 − 0.0625 = 0.9375.
        float[][] points = {{0, 0}, {0.25f, 0.0625f}, {0.5f, 0.5f}, {0.75f, 0.9375f}, {1, 1}};
        for (float[] p : points) assertEquals(p[1], ease.getInterpolation(p[0]), 1e-6);
    }

    /** New messages of the shop and vip: those sent within the last 7 days. */
    @Test public void messageListKeepsTheLastSevenDays() {
        // One send time is an hour old and one is ten days old, both formatted with HelpUtils.df,
        // so only the first is inside the seven-day window.
        String hour = HelpUtils.df.format(new Date(System.currentTimeMillis() - 3_600_000L));
        String tenDays = HelpUtils.df.format(new Date(System.currentTimeMillis() - 10 * 86_400_000L));
        String news = "[{\"shopCode\":\"S-9\",\"vipCode\":\"V-3\",\"list\":[{\"Title\":\"今日清运提醒\",\"SendTime\":\""
                + hour.replace(' ', 'T') + "\"},{\"Title\":\"旧消息\",\"SendTime\":\"" + tenDays + "\"}]}]";
        // Any space in the recent time is swapped for 'T' in the JSON above, so messageList must
        // accept that form; the shop and vip codes match the single entry.
        List<PathMap> got = new HelpUtils().messageList(null, news, "S-9", "S-9", "V-3");
        assertEquals(1, got.size());
        assertEquals("今日清运提醒", got.get(0).getString("Title"));
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the pixel checks below depend
     * on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void toRoundCornerKeepsTheImageInsideTheCorners() {
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // With a radius of 8 on a 20×20 image, the centre stays opaque red while pixel (0,0) lies
        // outside the corner arc and becomes fully transparent.
        Bitmap round = HelpUtils.toRoundCorner(red, 8);
        assertEquals(Color.RED, round.getPixel(10, 10));
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
    }

    @Test public void md5SignOfValuesInKeyOrder() throws Exception {
        // the values in key order, the salt, each char as its decimal code, MD5 in lower-case hex
        PathMap signed = MD5.addSign(map("username", "u", "password", "p"));
        // addSign returns the sign next to the original fields, which keep their values.
        assertEquals("d3f717e73aeac1babb9b6df86274d70f u p", signed.getString("sign") + " " + signed.getString("username") + " " + signed.getString("password"));
        HashMap<String, String> body = map("b", "张", "a", "1");
        assertEquals("e67f45b2f87f7d4e45a5c059fd1ac5ce", MD5.addSign(body).getString("sign"));
        // addSign leaves the map it was given without a sign entry.
        assertFalse(body.containsKey("sign"));
        HashMap<String, String> url = map("k2", "2", "k1", "1");
        // Unlike addSign, getSignature also writes the sign into the map it was passed.
        assertEquals("4be94c92532efb908e1fa8c0322c3b50", MD5.getSignature(url, "x"));
        assertEquals("4be94c92532efb908e1fa8c0322c3b50", url.get("sign"));
    }

    @Test public void aesRoundTrip() {
        String text = "环卫 hello";
        // AES-128-CBC, zero IV, PKCS5, Base64: the key is cut or padded with zeros to 16 chars
        assertEquals("dHJDeDkaOGW0Tk1qiccP7D==", AESCipher.EncryptString(text, "YOUR_AES_KEY").trim());
        // Trailing zero chars in the key give the same ciphertext, which matches padding short
        // keys with zeros.
        assertEquals(AESCipher.EncryptString(text, "YOUR_AES_KEY"), AESCipher.EncryptString(text, "YOUR_AES_KEY\0\0\0\0"));
        // Keys that are shorter than 16 chars, exactly 16 chars and longer than 16 chars must each
        // decrypt what they encrypted.
        for (String key : new String[] {"k", "0123456789abcdef", "0123456789abcdef-longer"}) {
            assertEquals(text, AESCipher.DecrytString(AESCipher.EncryptString(text, key), key));
        }
        // A key longer than 16 chars is cut to its first 16, so that prefix alone decrypts the
        // text.
        assertEquals(text, AESCipher.DecrytString(AESCipher.EncryptString(text, "0123456789abcdef-longer"), "0123456789abcdef"));
        // Only inequality is checked for a wrong key, not an exception.
        assertNotEquals(text, AESCipher.DecrytString(AESCipher.EncryptString(text, "k"), "j"));
    }
}
