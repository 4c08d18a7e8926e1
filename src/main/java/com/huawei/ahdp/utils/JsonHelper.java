/*
 * Converts between JSON text and Java objects by reflection. parseObject creates the target
 * through its no-argument constructor, then toBean hands each key to a matching public setter
 * after convert shapes the value for the parameter type, recursing into arrays, collections and
 * nested objects. toJSON walks the other way: toJsonValue turns collections, arrays and maps into
 * JSON arrays and objects and reads beans through public getters. A property that fails to convert
 * is logged and skipped, while a class that cannot be instantiated makes parsing throw.
 */
package com.huawei.ahdp.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps JSON text to beans and back. A JSON key k is given to the one-argument setter "set" + K
 * (first letter upper-cased, the rest kept, e.g. token_id to setToken_id), and a bean is written
 * out through its getters "get" + K / "is" + K. Keys without a setter are skipped.
 */
public class JsonHelper {
    private static final String TAG = "JsonHelper";

    private JsonHelper() {
    }

    /**
     * Returns null for null or empty text; throws JSONException when the text is no JSON object.
     */
    public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
        // A null class also yields null instead of an exception.
        if (TextUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        return toBean(new JSONObject(json), clazz);
    }

    private static <T> T toBean(JSONObject json, Class<T> clazz) throws JSONException {
        T bean;
        try {
            // Any declared no-argument constructor works, even a private one. A class with only
            // argument constructors, such as GameKeyboard, ends in JSONException.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JSONException("cannot create " + clazz.getName() + ": " + e);
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // An empty key has no first letter to upper-case, so it is skipped.
            if (key.isEmpty()) {
                continue;
            }
            // For example key "id" looks for setId.
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            Object value = json.get(key);
            // getMethods lists only public methods, inherited ones included. Among overloads the
            // first that converts and invokes wins through break, and a failing one is logged
            // before the next is tried.
            for (Method method : clazz.getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterTypes().length != 1
                        || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                try {
                    Object arg = convert(value, method.getParameterTypes()[0],
                            method.getGenericParameterTypes()[0]);
                    method.setAccessible(true);
                    method.invoke(bean, arg);
                    break;
                } catch (ReflectiveOperationException | RuntimeException | JSONException e) {
                    Log.w(TAG, "skip " + clazz.getSimpleName() + "." + key + ": " + e);
                }
            }
        }
        return bean;
    }

    private static Object convert(Object value, Class<?> type, Type genericType)
            throws JSONException {
        // A JSON null and a Java null are treated alike: primitives get 0 or false, boxed and
        // other types get null.
        boolean isNull = value == null || value == JSONObject.NULL;
        if (type == String.class) {
            return isNull ? null : value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Strings are parsed through toNumber and then truncated, e.g. "12.7" gives 12.7 and
            // then 12.
            return isNull ? (type == int.class ? 0 : null) : (Integer) toNumber(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return isNull ? (type == long.class ? 0L : null) : (Long) toNumber(value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return isNull ? (type == double.class ? 0d : null) : (Double) toNumber(value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return isNull ? (type == float.class ? 0f : null) : (Float) toNumber(value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (isNull) {
                return type == boolean.class ? Boolean.FALSE : null;
            }
            // Any string but "true" in any letter case gives false, e.g. "yes" gives false.
            return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
        }
        if (isNull) {
            return null;
        }
        if (type.isArray() && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Each element is converted with the array's component type, so nested arrays and bean
            // arrays recurse.
            Object result = java.lang.reflect.Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                java.lang.reflect.Array.set(result, i,
                        convert(array.get(i), type.getComponentType(), type.getComponentType()));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(type) && value instanceof JSONArray) {
            Class<?> elementType = Object.class;
            // The element type is used only when the type argument is a plain class. For
            // List<String> the elements are converted, but List<List<String>> keeps raw JSONArray
            // elements.
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    elementType = (Class<?>) arg;
                }
            }
            JSONArray array = (JSONArray) value;
            // The result is always an ArrayList. A setter declared with another collection type
            // fails at invoke, and toBean skips that key.
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(elementType == Object.class ? array.get(i)
                        : convert(array.get(i), elementType, elementType));
            }
            return list;
        }
        // A JSON object becomes a nested bean of the parameter's class, built by the same toBean
        // rules.
        if (value instanceof JSONObject && !type.isPrimitive() && !type.isInterface()) {
            return toBean((JSONObject) value, type);
        }
        // Fallback for setters that take the raw JSON value, such as Object or JSONObject
        // parameters.
        if (type.isInstance(value)) {
            return value;
        }
        throw new JSONException("cannot convert " + value + " to " + type.getSimpleName());
    }

    private static Number toNumber(Object value) throws JSONException {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Numeric strings are trimmed and parsed. "abc" becomes a JSONException, which toBean
            // logs before skipping the key.
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("not a number: " + value);
        }
    }

    /**
     * Writes a bean, a collection or an array of beans, a map or a plain value as JSON text.
     * Getters whose values are no JSON type (such as a Bitmap) are left out.
     */
    public static String toJSON(Object object) {
        try {
            Object json = toJsonValue(object);
            // A top-level string is quoted and a null becomes the text null. Objects, arrays,
            // numbers and booleans use their own toString.
            return json == JSONObject.NULL ? "null"
                    : json instanceof String ? JSONObject.quote((String) json) : json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "toJSON: " + e.getMessage());
            // Reached when org.json rejects a value, e.g. a NaN or infinite number put into an
            // object.
            return null;
        }
    }

    private static Object toJsonValue(Object object) throws JSONException {
        if (object == null) {
            return JSONObject.NULL;
        }
        // Plain values go into the JSON tree as they are.
        if (object instanceof String || object instanceof Number || object instanceof Boolean) {
            return object;
        }
        if (object instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) object) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (object.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(object); i++) {
                array.put(toJsonValue(java.lang.reflect.Array.get(object, i)));
            }
            return array;
        }
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys are stringified with String.valueOf, so a null key becomes "null".
                json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return json;
        }
        JSONObject json = new JSONObject();
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            // getName maps to "name" and isSecondaryMode to "secondaryMode"; a method named just
            // get or is has no property and is skipped by the length check.
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers())
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            Class<?> type = method.getReturnType();
            boolean plain = type.isPrimitive() || type == String.class
                    || Number.class.isAssignableFrom(type) || type == Boolean.class;
            boolean nested = Collection.class.isAssignableFrom(type) || type.isArray()
                    || Map.class.isAssignableFrom(type) || isBean(type);
            // void counts as primitive, so it has to be excluded separately from the plain check.
            if ((!plain && !nested) || type == void.class) {
                continue;
            }
            try {
                Object value = method.invoke(object);
                // A getter returning null is omitted rather than written as a JSON null.
                if (value != null) {
                    json.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
                            plain ? value : toJsonValue(value));
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "toJSON skip " + name + ": " + e);
            }
        }
        return json;
    }

    private static boolean isBean(Class<?> type) {
        // A class counts as a bean when any no-argument constructor is declared, even a private
        // one.
        if (type.isPrimitive() || type.isInterface() || type == Object.class) {
            return false;
        }
        try {
            type.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
