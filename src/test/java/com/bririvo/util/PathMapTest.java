package com.bririvo.util;

import static org.junit.Assert.*;

import com.bririvo.asserts.Asserts;
import com.bririvo.kits.collection.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** PathMap, OrderMap, XML2Json, ObjKit, Lists, Asserts, and the rules of PathMap's paths, OrderMap's order and XML2Json. */
public class PathMapTest {
    static final String REPLY = "{\"status\":\"200\",\"data\":{\"total\":\"12\",\"ok\":true,\"when\":\"2020-01-02 03:04:05\","
            + "\"items\":[{\"id\":5,\"name\":\"甲\"},{\"id\":6,\"name\":\"乙\"}]}}";

    @Test public void readsAndConverts() throws Exception {
        PathMap reply = new PathMap(REPLY);
        assertEquals(12, reply.getInt("data/total"));
        assertEquals(6L, reply.getLong("data/items/1/id"));
        assertEquals("5", reply.getString("data/items/0/id"));
        assertTrue(reply.getBoolean("data/ok"));
        assertEquals("2020-01-02", reply.getDateString("data/when", "?"));
        assertEquals("01/02 03:04", reply.getDateTimeString("data/when", "MM/dd HH:mm", "?"));
        List<PathMap> items = reply.getList("data/items", PathMap.class);
        assertEquals("乙", items.get(1).getString("name"));
        assertEquals(2, reply.getArray("data/items", PathMap.class).length);
        assertEquals(reply, new PathMap(reply.json()));

        PathMap made = new PathMap();
        made.put(true, new Object[] {"a", 1, "b", null, null, "c"});
        assertEquals("{a=1}", made.toString());
        assertTrue(ObjKit.hasLength(" ") && !ObjKit.hasText(" ") && ObjKit.hasText(1) && !ObjKit.hasLength(null));
        assertTrue(Lists.isList(Lists.aryList()) && !Lists.isList(new Object[0]) && !Lists.isList(null));
        Asserts.notNull("x", "never");
        try {
            Asserts.notNull(null, "不能为空");
            fail("Asserts.notNull let null pass");
        } catch (Exception e) {
            assertEquals("不能为空", e.getMessage());
        }
        assertEquals("{a={b={}, x=1}}", XML2Json.toObject("<r><a x=\"1\"><b/></a></r>").toString());
    }

    @Test public void pathRules() {
        PathMap reply = new PathMap(REPLY);
        reply.put("7", "seven");
        reply.put("arr", new Object[] {"x", "y"});
        // a number indexes a list or an array, and is a key in a map
        assertEquals("y", reply.getString("arr/1"));
        assertEquals("seven", reply.getString("7"));
        // out of range, negative, or a missing last key: null
        assertNull(reply.getString("data/items/2"));
        assertNull(reply.getString("data/items/-1/id"));
        assertNull(reply.getString("data/none"));
        // a failed read or conversion: the default
        assertEquals(-1, reply.getInt("data/none", -1));
        assertEquals(-1, reply.getInt("data/items/0/name", -1));
        assertEquals("?", reply.getDateString("data/items/0/name", "yyyy", "?"));
        // a path that goes on past a value which is no map or list cannot be read
        assertEquals("d", reply.getString("status/x", "d"));
        assertEquals("d", reply.getString("data/none/x", "d"));
        // getPathMap gives a copy, and only of a map
        reply.getPathMap("data").put("total", "0");
        assertEquals("12", reply.getString("data/total"));
        try {
            reply.getPathMap("data/items");
            fail("a list read as a map");
        } catch (IllegalArgumentException expected) {
        }
        try {
            reply.put("odd");
            fail("an odd count of keys and values");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void orderMapKeysInCharOrder() {
        OrderMap<String, Object> m = new OrderMap<>();
        for (String k : new String[] {"ab", "b", "a", "sign", "B", "9", "10", "si"}) m.put(k, k.length());
        Set<String> keys = m.keySet();
        assertEquals(Arrays.asList("10", "9", "B", "a", "ab", "b", "si", "sign"), new ArrayList<>(keys));
        keys.remove("a");
        assertTrue(m.containsKey("a"));
        assertEquals(8, m.values().size());
    }

    @Test public void xml2JsonRules() throws Exception {
        // the root's tag goes, text goes, attributes are strings, the last of repeated tags stays,
        // and an attribute wins over a child of the same name
        Object o = XML2Json.toObject("<r v=\"1\"><c y=\"2\">text</c><c z=\"3\"/><d/><e d=\"attr\"><d/></e></r>");
        assertEquals(new PathMap("{\"v\":\"1\",\"c\":{\"z\":\"3\"},\"d\":{},\"e\":{\"d\":\"attr\"}}"), o);
        assertEquals(new PathMap("{\"a\":{\"x\":\"1\"}}"), new PathMap(XML2Json.toJson("<r><a x=\"1\"/></r>")));
        try {
            XML2Json.toObject("<r><a></r>");
            fail("broken XML");
        } catch (Exception expected) {
        }
    }
}
