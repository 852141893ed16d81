/*
 * Helpers for the HTTP layer. They check strings, encrypt and decrypt values with AES_PWD through
 * AESCipher, and parse JSON into PathMaps, plus a few bitmap, URL and unit conversions. They also
 * keep a saved login-history list of PathMaps, matched by UserName with ShopCode or ShopNumber,
 * whose Login_Statue is "1" for the active user and "0" for the rest. addUser and deleteUser edit
 * that list, userShunXu orders it, and userInfoChangeList and userInfoChangePath turn it into a
 * string and back. Most JSON parsers here return null on a JSON error.
 */
package com.DorriFen.huanwei_uniapp.utils.httputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.StrictMode;

import com.bririvo.util.PathMap;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpUtils {

    // AES加密解密的密钥
    public static String AES_PWD = "YOUR_AES_KEY";

    public static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 判断字符串是否为空
	public static boolean isNull(String string) {
		// True only when the string holds a value: not null, not empty and not the text "null".
		boolean flag = false;
		if (string != null && string != "" && !string.equals("")
				&& string != "null" && !string.equals("null")) {
			flag = true;
		}
		return flag;
	}

	public static void isToken(Context context, String code, Activity activity)
	{
		// Relaunches the given activity's own class for codes "2" and "3"; any other code does
		// nothing.
		if (code.equals("2")||code.equals("3"))
		{
			Intent intent=new Intent(context,activity.getClass());
			context.startActivity(intent);
		}
	}

	 //按照所给的大小去设置图片的圆角
	  static int colorWhite = 0xffffffff;
	  public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {//最终生成的图片是圆角图片
	  Bitmap output= Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
	  Canvas canvas=new Canvas(output);
	  final int color=colorWhite;
	 
	  final Paint paint=new Paint();
	  final Rect rect=new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	  final RectF rectF=new RectF(rect);
	  final float roundPx=pixels;
	 
	  paint.setAntiAlias(true);
	  // Clears the canvas and paints an opaque rounded rectangle, then draws the source with
	  // SRC_IN. Source pixels survive only inside that shape, so the corners of radius pixels
	  // become transparent.
	  canvas.drawARGB(0, 0, 0, 0);
	  paint.setColor(color);
	 
	  canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	  canvas.drawBitmap(bitmap, rect, rect, paint);
	  return output;
	  }

	//解密
	public static String openPwd(String encyPass, String key) {
		String sPassword = "";
		try {
			JSONObject js = new JSONObject(encyPass);
			// A parse error or missing key leaves "", while a failed decryption returns null from
			// DecrytString.
			sPassword = js.getString(key);
			sPassword = AESCipher.DecrytString(sPassword, AES_PWD);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sPassword;
	}

    // 判断字符串是否相等
	public static boolean isDengYu(String s1, String s2) {

		boolean flag = false;

		// The == test lets two nulls count as equal; otherwise s1 must not be null.
		if (s1 == s2 || s1.equals(s2)) {

			flag = true;
		}

		return flag;
	}

    // 解密解析json
	public HashMap<String, Object> openPwdResult(String encyPass) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Unusable input or a failed decryption gives an empty map. Decrypted text that is not a
		// JSON object gives null; otherwise every field is stored in its string form.
		if (HelpUtils.isNull(encyPass)) {
			String jsonStr = AESCipher.DecrytString(encyPass, AES_PWD);
			if (HelpUtils.isNull(jsonStr)) {
				JSONObject js = new JSONObject();

				try {
					js = new JSONObject(jsonStr);

					Iterator<String> it = js.keys();

					while (it.hasNext()) {
						String key = it.next().toString();

						map.put(key, js.getString(key));
					}

					return map;

				} catch (JSONException e) {
					return null;
				}

			}

			return map;
		}

		return map;
	}

    // 判断用户是否存在
	public boolean isUserExist(List<PathMap> userList, PathMap user) {
		boolean flag = false;
		// A user matches when both UserName and ShopNumber are equal; the scan stops at the first
		// match.
		for (int i = 0; i < userList.size(); i++) {
			String u_u_n = userList.get(i).getString("UserName");
			String u_u_c = userList.get(i).getString("ShopNumber");

			if (HelpUtils.isDengYu(u_u_n, user.getString("UserName"))
					&& HelpUtils
							.isDengYu(u_u_c, user.getString("ShopNumber"))) {
				flag = true;
				break;
			}
		}

		return flag;
	}

    // map添加加密提交
	public PathMap pathMapAdd(PathMap item) {
		int length = item.size();
		PathMap mapItem = new PathMap();
		if (length > 0) {
			Set<?> set = item.keySet();
			Iterator<?> it = set.iterator();

			String key;
			while (it.hasNext()) {
				key = it.next().toString();

				// Each value is replaced by its Base64 AES ciphertext, or by null if encryption
				// failed; the input map is left unchanged, as in MapAdd.
				mapItem.put(key,
						AESCipher.EncryptString(item.getString(key).toString(),
								AES_PWD));
			}
		}
		return mapItem;
	}

    // map添加加密提交
	public HashMap<String, String> MapAdd(HashMap<String, String> item) {
		int length = item.size();
		HashMap<String, String> mapItem = new HashMap<String, String>();
		if (length > 0) {
			Set<?> set = item.keySet();
			Iterator<?> it = set.iterator();

			String key;
			while (it.hasNext()) {
				key = it.next().toString();
				mapItem.put(key, AESCipher.EncryptString(item.get(key)
						.toString(), AES_PWD));
			}
		}
		return mapItem;
	}

    // 触发消息删除一条获取消息列表
	private List<PathMap> deleteUserOne(PathMap user, List<PathMap> hisVector) {
		List<PathMap> newHisVector = new ArrayList<PathMap>();

		for (int i = 0; i < hisVector.size(); i++) {
			String u_u_n = user.getString("UserName");
			String u_u_c = user.getString("ShopCode");
			String u_u_s = user.getString("ShopNumber");
			// Every entry is flagged "0" in place. Entries with the same UserName and ShopCode as
			// user but another ShopNumber are removed from hisVector itself, and an emptied list
			// is returned as null.
			hisVector.get(i).put("Login_Statue", "0");
			if (HelpUtils.isDengYu(u_u_n, hisVector.get(i).getString("UserName"))
					&& HelpUtils.isDengYu(u_u_c,
							hisVector.get(i).getString("ShopCode"))
					&& !HelpUtils.isDengYu(u_u_s,
							hisVector.get(i).getString("ShopNumber"))) {
				hisVector.remove(i);
			}
		}

		if (hisVector == null || hisVector.size() <= 0) {
			return null;
		} else {
			return hisVector;
		}
	}

    // 解密解析json
	public PathMap dateListOpen(Object encyPass) {
		try {

			// Keeps only retCode and retMsg as strings and turns a retMsg of "[]" into "".
			// Decrypted text that is not valid JSON returns null.
			String jsonStr = AESCipher.DecrytString(encyPass.toString(), AES_PWD);

			JSONObject js = new JSONObject(jsonStr);
			String RetCode = js.getString("retCode");
			String RetMsg = js.getString("retMsg");
			if (RetMsg == "[]" || RetMsg.equals("[]")) {
				RetMsg = "";
			}
			PathMap Pm = new PathMap();
			Pm.put("retCode", RetCode);
			Pm.put("retMsg", RetMsg);
			return Pm;

		} catch (JSONException e) {
			return null;
		}
	}

    // 添加一个用户
	public List<PathMap> addUser(List<PathMap> hisVector, PathMap user) {

		List<PathMap> newHisVector = new ArrayList<PathMap>();

		// With a non-empty history, every entry is flagged "0" in place. The entry with the same
		// UserName and ShopCode is replaced by user flagged "1", and an unmatched user is appended
		// with whatever Login_Statue it carries. An empty history yields just user, and an empty
		// user leaves an empty list.
		if (hisVector.size() > 0) {
			if (user.size() > 0) {
				boolean userIsExist = false;

				for (int i = 0; i < hisVector.size(); i++) {

					PathMap item = new PathMap();

					item = hisVector.get(i);

					String u_u_n = item.getString("UserName");
					String u_u_c = item.getString("ShopCode");

					hisVector.get(i).put("Login_Statue", "0");

					if (HelpUtils.isDengYu(u_u_n, user.getString("UserName"))
							&& HelpUtils.isDengYu(u_u_c, user
									.getString("ShopCode"))) {
						userIsExist = true;
						PathMap item1 = new PathMap();
						// item1 is the caller's user object itself, so that map also gets
						// Login_Statue "1".
						item1 = user;
						item1.put("Login_Statue", "1");
						newHisVector.add(item1);
					} else {

						newHisVector.add(hisVector.get(i));
					}
				}

				if (!userIsExist) {
					newHisVector.add(user);
				}
			}

		} else {
			newHisVector.add(user);
		}

		return userShunXu(newHisVector);
	}

    // 用户顺序
	private List<PathMap> userShunXu(List<PathMap> newHisVector) {
		// Stable two-pass reorder that puts entries flagged "1" first and "0" second, each group
		// in its original order, and drops entries with any other flag. For [A:0, B:1, C:0] the
		// result is [B, A, C].
		if (newHisVector == null || newHisVector.size() <= 0) {
			return newHisVector;
		} else {
			List<PathMap> twoHisVector = new ArrayList<PathMap>();

			for (int i = 0; i < newHisVector.size(); i++) {
				if (HelpUtils.isDengYu(newHisVector.get(i).getString(
						"Login_Statue"), "1")) {

					twoHisVector.add(newHisVector.get(i));
				}
			}

			for (int i = 0; i < newHisVector.size(); i++) {
				if (HelpUtils.isDengYu(newHisVector.get(i).getString(
						"Login_Statue"), "0")) {

					twoHisVector.add(newHisVector.get(i));
				}
			}

			return twoHisVector;
		}
	}

	// 删除一个用户
	public List<PathMap> deleteUser(List<PathMap> hisVector, PathMap user) {

		if (hisVector.size() > 0 && user.size() > 0) {
			for (int i = 0; i < hisVector.size(); i++) {
				PathMap item = new PathMap();

				item = hisVector.get(i);

				String u_u_n = item.getString("UserName");
				String u_u_c = item.getString("ShopCode");

				if (HelpUtils.isDengYu(u_u_n, user.getString("UserName"))
						&& HelpUtils.isDengYu(u_u_c, user.getString("ShopCode"))) {
					// i-- re-checks the same index, because the next element shifts into it after
					// a removal. The passed list itself is edited and returned.
					hisVector.remove(i--);
				}
			}
		}
		return hisVector;
	}

	// 更改用记信息
	public String userInfoChangeList(List<PathMap> userLogin) {
		String infoList = "";
		if (userLogin == null || userLogin.size() <= 0) {
			return "";
		} else {
			// Builds a single-quoted, JSON-like array holding eight login fields per user, so two
			// users give "[{...},{...}]"; a null or empty list gives "".
			infoList = "[";
			for (int i = 0; i < userLogin.size(); i++) {
				PathMap item = new PathMap();
				item = userLogin.get(i);

				infoList += "{'UserCode':'" + item.getString("UserCode")
						+ "','UserName':'" + item.getString("UserName")
						+ "','USER_PWD':'" + item.getString("USER_PWD")
						+ "','USER_IMG':'" + item.getString("USER_IMG")
						+ "','ShopCode':'" + item.getString("ShopCode")
						+ "','ShopName':'" + item.getString("ShopName")
						+ "','Login_Statue':'" + item.getString("Login_Statue")
						+ "','ShopNumber':'" + item.getString("ShopNumber")
						+ "'}";

				if (i == userLogin.size() - 1) {
					infoList += "]";
				} else {
					infoList += ",";
				}
			}
		}

		return infoList;
	}

	// 更改用记信息
	public List<PathMap> userInfoChangePath(String infoList) {
		// Any JSON error returns null instead of a partial list.
		List<PathMap> list = new ArrayList<PathMap>();
		try {
			JSONArray js = new JSONArray(infoList);
			int js1Length = js.length();
			for (int i = 0; i < js1Length; i++) {
				JSONObject js1 = new JSONObject();
				js1 = js.getJSONObject(i);
				PathMap item = new PathMap();
				Iterator<?> it = js1.keys();

				while (it.hasNext()) {
					String key = it.next().toString();
					item.put(key, js1.getString(key));
				}
				list.add(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	// 解析json数组，空值置为空字符串
	public List<PathMap> getResultList(String jsonStr) {
		List<PathMap> list = new ArrayList<PathMap>();

		try {
			JSONArray js = new JSONArray(jsonStr);
			int js1Length = js.length();
			for (int i = 0; i < js1Length; i++) {
				JSONObject js1 = new JSONObject();
				js1 = js.getJSONObject(i);
				PathMap item = new PathMap();
				Iterator<?> it = js1.keys();

				while (it.hasNext()) {
					String key = it.next().toString();
					// Empty or "null" values are stored as "", and others keep their string form,
					// so nested arrays stay as JSON text.
					if (HelpUtils.isNull(js1.getString(key))) {
						item.put(key, js1.get(key).toString());
					} else {
						item.put(key, "");
					}
				}
				list.add(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	public HashMap<String, Object> getResultHashMap(String jsonStr) {
		HashMap<String, Object> list = new HashMap<String, Object>();

		try {

			JSONObject js = new JSONObject(jsonStr);

			Iterator<?> it = js.keys();

			while (it.hasNext()) {
				String key = it.next().toString();

				list.put(key, js.getString(key));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}


    // 请求返回数据缺省数据转译，【】分组解析
	public List<PathMap> setDataListCheck(String jsonStr) {
		List<PathMap> list = new ArrayList<PathMap>();
		// Parses the toString text of a list of maps, not JSON. For "[{a=1, b=}, {a=2, b=3}]" the
		// substring drops "[{" and "}]", and splitting on "}, {" gives one chunk per map. Each
		// "key=value" pair then becomes an entry, with b mapped to "" because nothing follows its
		// "=".
		String toc = jsonStr.substring(2,
				jsonStr.lastIndexOf("]") - 1).toString();

		String[] userArray = toc.split("\\}, \\{");

		for (int i = 0; i < userArray.length; i++) {
			String[] userItem = userArray[i].toString().split(",");
			PathMap userPath = new PathMap();
			for (int j = 0; j < userItem.length; j++) {
				String[] userInfo = userItem[j].split("=");
				userPath.put(
						userInfo[0].toString().trim(),
						userInfo.length < 2 ? "" : userInfo[1].toString()
								.trim());
			}
			list.add(userPath);
		}

		return list;
	}

	// 获取底部栏目函数
	public List<PathMap> getBottomList(String jsonStr) {
		List<PathMap> list = new ArrayList<PathMap>();

		try {
			JSONArray js = new JSONArray(jsonStr);
			int js1Length = js.length();

			for (int i = 0; i < js1Length; i++) {
				JSONObject js1 = new JSONObject();
				js1 = js.getJSONObject(i);
				PathMap item = new PathMap();
				Iterator<?> it = js1.keys();

				while (it.hasNext()) {
					String key = it.next().toString();

					if (HelpUtils.isNull(js1.getString(key))) {

						// Only the key "List" is expanded. Its array of objects is parsed with the
						// same empty-to-"" rule and stored as PathMaps under lowercase "list".
						if (HelpUtils.isDengYu(key, "List")) {

							List<PathMap> listAdd = new ArrayList<PathMap>();

							JSONArray jsJson = new JSONArray(
									js1.getString(key));

							if (jsJson.length() > 0) {
								for (int j = 0; j < jsJson.length(); j++) {
									JSONObject js1Json = new JSONObject();

									js1Json = jsJson
											.getJSONObject(j);

									PathMap itemJson = new PathMap();
									Iterator<?> itJson = js1Json.keys();

									while (itJson.hasNext()) {
										String keyJson = itJson.next()
												.toString();

										if (HelpUtils.isNull(js1Json
												.getString(keyJson))) {

											itemJson.put(keyJson,
													js1Json.getString(keyJson));
										} else {

											itemJson.put(keyJson, "");
										}
									}

									listAdd.add(itemJson);
								}
							}

							item.put("list", listAdd);
						} else {
							item.put(key, js1.getString(key));
						}

					} else {
						item.put(key, "");
					}
				}
				list.add(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;

	}

	// 消息推送
	public List<PathMap> messageList(String lastTime, String newTime,
			String shopCode1, String shopCode2, String vipCode) {
		List<PathMap> listNew = new ArrayList<PathMap>();

		// Both arguments are parsed by getResultList as JSON arrays. Every earlier message is kept
		// and tagged du_statue "0".
		if (HelpUtils.isNull(lastTime)) {
			List<PathMap> lastList = new ArrayList<PathMap>();
			lastList = this.getResultList(lastTime);
			if (lastList != null && lastList.size() > 0) {
				for (int i = 0; i < lastList.size(); i++) {
					PathMap item = new PathMap();
					item = lastList.get(i);
					item.put("du_statue", "0");
					listNew.add(item);
				}
			}
		}

		if (HelpUtils.isNull(newTime)) {
			List<PathMap> newList = new ArrayList<PathMap>();
			newList = this.getResultList(newTime);
			if (newList != null) {
				for (int j = 0; j < newList.size(); j++) {
					String msg_shopCode = newList.get(j).getString("shopCode");
					String msg_vipCode = newList.get(j).getString("vipCode");
					// A group counts only when its shopCode equals both shopCode1 and shopCode2
					// and its vipCode equals vipCode.
					if (HelpUtils.isDengYu(msg_shopCode, shopCode1)
							&& HelpUtils.isDengYu(msg_shopCode, shopCode2)
							&& HelpUtils.isDengYu(msg_vipCode, vipCode)) {

						List<PathMap> listBef = newList.get(j).getList(
								"list", PathMap.class);

						if (listBef != null && listBef.size() > 0) {
							for (int i = 0; i < listBef.size(); i++) {

								String msg_sta = listBef.get(i).getString(
										"SendTime");
								// The "T" becomes a space so the time fits df. diff is in whole
								// hours and days in whole days, so 170 hours gives 7 days and the
								// message is skipped, while 167 hours gives 6 and it is kept. An
								// unparsable SendTime drops the message, but a message with no
								// usable SendTime is kept.
								if (HelpUtils.isNull(msg_sta)) {
									try {
										msg_sta = msg_sta.replace("T", " ");
										Date d1 = df.parse(msg_sta);
										// 当前时间
										Date d2 = new Date();

										long diff = (d2.getTime() - d1
												.getTime()) / (60 * 60 * 1000);
										long days = diff / 24;

										System.out.println(days
												+ "hehehe得到时间差了");
										if (days < 7) {
											listNew.add(listBef.get(i));
										} else {
											continue;
										}
									} catch (ParseException e) {
										e.printStackTrace();
									}

								} else {
									listNew.add(listBef.get(i));
								}
							}
						}
					}
				}
			}
		}

		return listNew;
	}

	public String getShareUrl(String url) {
		// Drops query pairs containing memCode; i counts the pairs kept so that & goes only
		// between them. "p?a=1&memCode=2&b=3" becomes "p?a=1&b=3", and a URL holding only memCode
		// ends in "?".
		if (url != "") {

			String[] param = url.split("[?]");
			if (param != null && param.length > 1) {
				url = param[0] + "?";

				String query = param[1];

				System.out.println(query);

				String[] pairs = query.split("&");
				int i = 0;

				for (int j = 0; j < pairs.length; j++) {
					boolean isMemCode = pairs[j].contains("memCode");
					System.out.println(isMemCode);

					if (isMemCode == false) {
						i = i + 1;
						if (i > 1) {
							url += "&";
						}

						url += pairs[j];
					} else {
						continue;
					}

				}
			}

		}
		return url;
	}

	public String getUTF(String url) {
		if (HelpUtils.isNull(url)) {
			try {
				// The ciphertext is URL-encoded because Base64 may contain +, / and =, and
				// Base64.DEFAULT adds line breaks. Unusable input gives "".
				url = URLEncoder.encode(AESCipher.EncryptString(url, AES_PWD),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			return url;
		}
		return "";
	}

	public String linkMsgUrl(String Message) {

		if (Message.length() > 0) {

			// Returns the text between the first and last single quote after "href=". This needs
			// "href=" past index 0 and "http" after it, so a message ending in href='X'> gives X;
			// otherwise the result is "".
			int s1 = Message.indexOf("href=");

			if (s1 > 0) {
				String link = Message.substring(s1);
				System.out.println(Message);

				int x = link.indexOf("http");

				if (x > 0) {
					return link.substring(link.indexOf("'") + 1,
							link.lastIndexOf("'"));
				}
			}
		}

		return "";
	}

	/**
	 * 获取网落图片资源
	 * @param url
	 * @return
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);

			// Allows network access on the calling thread, even the main thread, and the policy
			// stays set afterwards. Any failure, including the 6-second connect timeout, returns
			// null.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();

			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds non-negative values, so 10dp at density 2.75 gives
		// 27.5 + 0.5, which is 28 px.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// 28 px at density 2.75 gives 10.18 + 0.5, cut to 10 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static String getUTF8XMLString(String xml) {
		// A StringBuffer Object
		StringBuffer sb = new StringBuffer();
		sb.append(xml);
		String xmString = "";
		String xmlUTF8 = "";
		try {
			// The bytes are decoded again with the default charset, which is UTF-8 on Android, and
			// then percent-encoded. A failure returns "".
			xmString = new String(sb.toString().getBytes("UTF-8"));
			xmlUTF8 = URLEncoder.encode(xmString, "UTF-8");
			System.out.println("utf-8 编码：" + xmlUTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// return to String Formed
		return xmlUTF8;
	}
}
