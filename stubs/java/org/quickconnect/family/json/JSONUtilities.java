// Stand-in for the QuickConnect family's JSON library, which no registry here serves.
// parse and stringify hand on to Gson: an object parses into a HashMap, an array into an ArrayList,
// a whole number into a Long, any other number into a Double.
package org.quickconnect.family.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JSONUtilities {

    private static final Gson gson = new Gson();

    public static Serializable parse(String json) throws JSONException {
        try {
            return toValue(JsonParser.parseString(json));
        } catch (RuntimeException ex) {
            throw new JSONException(ex);
        }
    }

    public static String stringify(Serializable value) throws JSONException {
        try {
            return gson.toJson(value);
        } catch (RuntimeException ex) {
            throw new JSONException(ex);
        }
    }

    private static Serializable toValue(JsonElement element) {
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.stripTrailingZeros().scale() <= 0 ? (Serializable) number.longValueExact() : number.doubleValue();
        }
        return primitive.getAsString();
    }
}
