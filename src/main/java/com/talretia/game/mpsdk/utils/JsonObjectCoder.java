package com.talretia.game.mpsdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonObjectCoder {

    /**
     * Decodes a JSON object into a Map, nested objects as Maps and arrays as Lists. The entries go
     * into {@code into}, or into a new map when it is null.
     */
    public static Map decode(String json, Map into) throws JSONException {
        return toMap(new JSONObject(json), into == null ? new HashMap() : into);
    }

    private static Map toMap(JSONObject object, Map into) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, toValue(object.get(key)));
        }
        return into;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value, new HashMap());
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
