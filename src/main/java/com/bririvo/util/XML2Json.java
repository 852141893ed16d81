/*
 * Parses XML text or a file into nested HashMaps and can serialise them to JSON with Nutz Json.
 * Each element becomes a map of its child elements keyed by tag name, plus its attributes as
 * strings. Text content is not kept, and the root's own tag is dropped.
 */
package com.bririvo.util;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.nutz.json.Json;
import org.nutz.lang.Files;
import org.nutz.lang.Xmls;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XML2Json {

	/**
	 * 从XML转换成JSON
	 */
	public static String toJson(File file) throws Exception {
		return Json.toJson(toObject(file));
	}

	/**
	 * 解析XML 变成Object
	 */
	public static Object toObject(File file) throws Exception {
		String xmlStr = Files.read(file);
		return parseXml(xmlStr);
	}

	private static Object parseXml(String xmlStr) throws Exception {
		Document doc = null;
		try {
			StringReader sr = new StringReader(xmlStr);
			InputSource is = new InputSource(sr);
			DocumentBuilder builder = Xmls.xmls();
			// 不加载外部实体
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = builder.parse(is);
		} catch (Exception e) {
			System.out.println("解析XML发生异常");
			e.printStackTrace();
			// Because the exception is rethrown after logging, doc is never null when the root
			// element is read.
			throw e;
		}
		return findInner(doc.getDocumentElement());
	}

	/**
	 * 往内部找
	 */
	private static Object findInner(Element element) throws Exception {
		List<Element> childs = Xmls.children(element);
		Map<String, Object> currMap = new HashMap<String, Object>();
		for (Element child : childs) {
			Object innerObj = findInner(child);
			currMap.put(child.getTagName(), innerObj);
		}
		Map<String, String> attrsMap = Xmls.getAttrs(element);
		// Attributes are added after the children, so an attribute named like a child tag replaces
		// it; repeated sibling tags also keep only the last one. Example: <a x="1"><b/></a> gives
		// {b={}, x=1}.
		currMap.putAll(attrsMap);

		return currMap;
	}

	public static String toJson(String xmlStr) throws Exception {
		return Json.toJson(toObject(xmlStr));
	}

	public static Object toObject(String xmlStr) throws Exception {
		return parseXml(xmlStr);
	}
}
