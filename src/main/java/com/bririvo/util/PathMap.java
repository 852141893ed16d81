/*
 * A string-keyed HashMap that reads nested data by a slash-separated path, stepping through maps
 * by key and through lists or arrays by numeric index. The typed getters find the node with
 * getCollection, write it to compact JSON with Nutz Json and parse that text back into the
 * requested type. Each overload with a default returns that default when the lookup or conversion
 * throws. Constructors copy the entries of a Map, or of JSON text that parses to an object.
 */
package com.bririvo.util;

import com.bririvo.asserts.Asserts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Lang;
import org.nutz.lang.Times;

/**
 * 基于路径的map
 * 
 */
@SuppressWarnings("unchecked")
public class PathMap extends HashMap<String, Object> {

	public PathMap() {
		super();
	}

	public PathMap(Object bean) {
		super();
		// A null bean also fails this test, and building the message then throws
		// NullPointerException from bean.getClass().
		if (!(bean instanceof Map)) {
			throw new IllegalArgumentException("传入的参数必须是个Map类，当前类为:"
					+ bean.getClass());
		}
		Map<String, Object> map = (Map<String, Object>) bean;
		Set<Entry<String, Object>> set = map.entrySet();
		for (Entry<String, Object> entry : set) {
			this.put(entry.getKey(), entry.getValue());
		}
	}

	public PathMap(String jsonStr) {
		super();
		if (!(Json.fromJson(jsonStr) instanceof Map)) {
			throw new IllegalArgumentException("传入的参数必须是个Map类");
		}
		Map<String, Object> map = (Map<String, Object>) Json.fromJson(jsonStr);
		Set<Entry<String, Object>> set = map.entrySet();
		for (Entry<String, Object> entry : set) {
			this.put(entry.getKey(), entry.getValue());
		}

	}

	public void put(Object... args) {
		put(false, args);
	}

	public void put(boolean dropEmpty, Object... args) {
		// Arguments are read as key, value, key, value, so an odd count cannot be paired.
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("参数键值对必须配对，现在为单数");
		}
		for (int i = 0; i < args.length; i += 2) {
			Object key = args[i];
			// With dropEmpty true, a pair whose key or value is null is skipped; put(true, "a", 1,
			// "b", null) stores only "a". With it false, nulls go on to Asserts.notNull.
			if (key != null || !dropEmpty) {
				Asserts.notNull(key, "键值对中的键不能为空");
				Object value = args[i + 1];
				if (value != null || !dropEmpty) {
					Asserts.notNull(value, "键值对中的值不能为空");
					// Two arguments select the plain HashMap.put(String, Object) over the varargs
					// overload, so this stores the entry under the key's toString form rather than
					// recursing.
					put(key.toString(), value);
				}
			}
		}
	}

	private Object getCollection(String path) {
		// Example: "user/tags/0" takes this.get("user"), then that map's "tags", then index 0 of
		// that list.
		String[] keys = path.split("/");
		int len = keys.length;
		Object currBean = this;
		for (int i = 0; i < len; i++) {
			// A numeric segment counts as an index only when the current node is a List or
			// Object[]; on a Map it is an ordinary key. A segment that parses as a long but
			// exceeds int range makes parseInt throw NumberFormatException.
			String key = keys[i];
			// 检测key是不是数组的下标
			if (isNum(key) && isListArr(currBean)) {
				// 数组的下标
				int idx = Integer.parseInt(key);
				if (currBean instanceof List) {
					// 列表
					List dataList = (List) currBean;
					// A negative or too-large index ends the lookup with null instead of throwing.
					if (idx < 0 || dataList.size() <= idx) {
						return null;
					}
					currBean = dataList.get(idx);
				} else if (currBean instanceof Object[]) {
					// 数组
					Object[] dataArray = (Object[]) currBean;
					if (idx < 0 || dataArray.length <= idx) {
						return null;
					}
					currBean = dataArray[idx];
				} else {
					return null;
				}
			} else {
				if (currBean instanceof Map) {
					// 并不是数组的下标,这里当做需要解析的Map对象
					// 假如存储的数据类型是其它的基本类型，如：int、long、String、boolean
					// 那么在取的时候，它会生成相应的基本类型
					Map currMap = (Map) currBean;
					// A missing key makes currBean null, so any further segment falls into the
					// else branch below.
					currBean = currMap.get(key);
				} else {
					// 路径无法继续解析，抛出参数不合法
					Asserts.notNull(null, "对不起，你的参数不合法");
				}
			}
		}
		return currBean;
	}

	/**
	 * 取得 Collection
	 */
	public <T> List<T> getList(String path, Class<T> clz) {
		// The round trip through JSON converts nested maps into instances of clz for each element.
		String jsonDataStr = Json.toJson(getCollection(path),
				JsonFormat.compact());
		// 将JSON转成Java List 对象
		return Lang.array2list(Json.fromJsonAsArray(clz, jsonDataStr));
	}

	/**
	 * 取得数组
	 */
	public <T> T[] getArray(String path, Class<T> clz) {
		String jsonDataStr = Json.toJson(getCollection(path),
				JsonFormat.compact());
		// 将JSON转成Java数组
		return Json.fromJsonAsArray(clz, jsonDataStr);
	}

	/**
	 * 取得Map , 非常用的基本类型，基本将它当做Map处理掉
	 */
	public PathMap getPathMap(String path) {
		String jsonDataStr = Json.toJson(getCollection(path),
				JsonFormat.compact());
		// 将JSON转成PathMap
		return new PathMap(jsonDataStr);
	}

	/**
	 * 取得数据
	 */
	public <T> T get(String path, Class<T> clz) {
		Object obj = getCollection(path);
		String jsonDataStr = Json.toJson(obj, JsonFormat.compact());
		return Json.fromJson(clz, jsonDataStr);
	}

	/**
	 * If the node converts to null, unboxing to int throws NullPointerException, which the
	 * overload with a default catches.
	 */
	public int getInt(String path) {
		return get(path, Integer.class);
	}

	public int getInt(String path, int defaultValue) {
		try {
			return getInt(path);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long getLong(String path) {
		return get(path, Long.class);
	}

	public long getLong(String path, long defaultValue) {
		try {
			return getLong(path);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getString(String path) {
		return get(path, String.class);
	}

	public String getString(String path, String defaultValue) {
		try {
			return getString(path);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String path) {
		return get(path, Boolean.class);
	}

	public boolean getBoolean(String path, boolean defaultValue) {
		try {
			return getBoolean(path);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Date getDate(String path) {
		return get(path, Date.class);
	}

	public String getDateString(String path, String defaultValue) {
		return getDateString(path, "yyyy-MM-dd", defaultValue);
	}

	/**
	 * Any failure, including a missing date or an invalid pattern, returns defaultValue. A new
	 * SimpleDateFormat is built on each call.
	 */
	public String getDateString(String path, String pattern, String defaultValue) {
		try {
			Date date = getDate(path);
			SimpleDateFormat df = new SimpleDateFormat(pattern);
			return Times.format(df, date);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getDateTimeString(String path, String defaultValue) {
		return getDateString(path, "yyyy-MM-dd HH:mm:ss", defaultValue);
	}

	public String getDateTimeString(String path, String pattern,
			String defaultValue) {
		return getDateString(path, pattern, defaultValue);
	}

	private boolean isListArr(Object obj) {
		if (obj instanceof List) {
			return true;
		} else if (obj instanceof Object[]) {
			return true;
		}
		return false;
	}

	/**
	 * Uses Long.parseLong, so "-1" counts as numeric and then fails the index bounds check.
	 */
	private static boolean isNum(Object value) {
		if (value == null) {
			return false;
		}
		try {
			Long.parseLong(value.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 转换成JSON
	 */
	public String json() {
		return Json.toJson(this, JsonFormat.compact());
	}

	/**
	 * Two arguments resolve to HashMap.put, so a null value is stored here without the varargs
	 * checks.
	 */
	public static Map<String, Object> one(String key, Object value) {
		PathMap map = new PathMap();
		map.put(key, value);
		return map;
	}

	public static Map<String, Object> one() {
		return new PathMap();
	}

	public static <K, V> HashMap<K, V> hasMap() {
		return new HashMap<K, V>();
	}

	/**
	 * 这是否是个map
	 */
	public static boolean isMap(Object obj) {
		if (obj != null && obj instanceof Map) {
			return true;
		}
		return false;
	}

}
