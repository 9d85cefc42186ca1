/*
 * Part of the stand-in for firebase-database (not served by any registry here): turns Java values
 * into the in-memory database's tree (Map / String / Boolean / Long / Double) and back, mapping
 * JSON-like trees onto model classes the way Firebase's CustomClassMapper does (public getters,
 * setters of any visibility, public fields, and private fields that a getter or setter names;
 * @Exclude, @IgnoreExtraProperties; Firebase's property names: "getNAME" is "name").
 */
package com.google.firebase.database;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Mapper {
    private static final String TAG = "FirebaseDatabase";

    /** Firebase's key order: 32-bit integer keys first, by value; then the others, by text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib) != 0 ? ia.compareTo(ib) : a.compareTo(b);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private Mapper() {
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    // ---------------------------------------------------------------- Java value -> tree

    /** The tree for a value; null for null and for maps and lists with nothing in them. */
    static Object toTree(Object o) {
        if (o == null || o == JSONObject.NULL) return null;
        if (o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Float || o instanceof Double) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
            return d;
        }
        // Other Number types, such as BigDecimal, are turned into doubles here, while Firebase's
        // CustomClassMapper rejects them with a DatabaseException asking for an int, long, float
        // or double.
        if (o instanceof Number) return toTree(((Number) o).doubleValue());
        if (o instanceof Character) return String.valueOf(o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        TreeMap<String, Object> node = newNode();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                put(node, (String) e.getKey(), toTree(e.getValue()));
            }
        } else if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(node, key, toTree(json.opt(key)));
            }
        } else if (o instanceof JSONArray) {
            JSONArray json = (JSONArray) o;
            for (int i = 0; i < json.length(); i++) put(node, String.valueOf(i), toTree(json.opt(i)));
        } else if (o instanceof Collection) {
            int i = 0;
            // Any Collection, a Set included, is written as a list indexed from 0 in iteration
            // order; Firebase accepts only Lists and throws a DatabaseException for other
            // collections.
            for (Object item : (Collection<?>) o) put(node, String.valueOf(i++), toTree(item));
        } else if (o.getClass().isArray()) {
            // Arrays are written element by element as a list here, whereas Firebase refuses to
            // serialize arrays and asks for Lists instead.
            for (int i = 0; i < Array.getLength(o); i++) put(node, String.valueOf(i), toTree(Array.get(o, i)));
        } else {
            // A class with no readable properties yields an empty node and so null here, where
            // Firebase throws a DatabaseException saying no properties to serialize were found.
            Bean bean = Bean.of(o.getClass());
            for (Map.Entry<String, Object> e : bean.serialize(o).entrySet()) {
                put(node, e.getKey(), toTree(e.getValue()));
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(TreeMap<String, Object> node, String key, Object value) {
        if (value != null) node.put(key, value);
    }

    /** A copy of a tree that later writes can't change. */
    @SuppressWarnings("unchecked")
    static Object copy(Object tree) {
        if (!(tree instanceof Map)) return tree;
        TreeMap<String, Object> node = newNode();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet()) {
            node.put(e.getKey(), copy(e.getValue()));
        }
        return node;
    }

    // ---------------------------------------------------------------- tree -> Java value

    /** What Firebase's getValue() gives: HashMap, ArrayList (integer keys), Long, Double, String, Boolean. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<String, Object> node = (Map<String, Object>) tree;
        int max = -1;
        boolean allInt = true;
        for (String key : node.keySet()) {
            Integer i = intKey(key);
            if (i == null || i < 0) {
                allInt = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (allInt && !node.isEmpty() && max < 2 * node.size()) {
            List<Object> list = new ArrayList<>(max + 1);
            for (int i = 0; i <= max; i++) list.add(null);
            for (Map.Entry<String, Object> e : node.entrySet()) list.set(Integer.parseInt(e.getKey()), toPlain(e.getValue()));
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : node.entrySet()) map.put(e.getKey(), toPlain(e.getValue()));
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object tree, Class<T> type) {
        return (T) convert(tree, (Type) type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object tree, Type type) {
        if (tree == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            if (List.class.isAssignableFrom(raw)) {
                Object plain = toPlain(tree);
                if (!(plain instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + plain.getClass());
                }
                List<Object> out = new ArrayList<>();
                for (Object item : (List<?>) plain) out.add(convert(Mapper.toTree(item), p.getActualTypeArguments()[0]));
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(tree instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + tree.getClass());
                }
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet()) {
                    out.put(e.getKey(), convert(e.getValue(), p.getActualTypeArguments()[1]));
                }
                return out;
            }
            return convert(tree, raw);
        }
        if (!(type instanceof Class)) return toPlain(tree);
        Class<?> c = (Class<?>) type;
        if (c == Object.class || Map.class.isAssignableFrom(c) || List.class.isAssignableFrom(c)) {
            Object plain = toPlain(tree);
            if (c != Object.class && !c.isInstance(plain)) {
                throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to " + c.getSimpleName());
            }
            return plain;
        }
        if (c == String.class) {
            if (tree instanceof String) return tree;
            throw new DatabaseException("Failed to convert value of type " + tree.getClass().getName() + " to String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (tree instanceof Boolean) return tree;
            throw new DatabaseException("Failed to convert value of type " + tree.getClass().getName() + " to boolean");
        }
        if (c == Integer.class || c == int.class || c == Short.class || c == short.class || c == Byte.class || c == byte.class) {
            Number n = number(tree, "int");
            if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + n + ". Did you mean to use a long or double instead of an int?");
            }
            // Short and byte targets are narrowed from the stored number here; Firebase refuses to
            // deserialize to shorts or bytes at all.
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            return n.intValue();
        }
        if (c == Long.class || c == long.class) return number(tree, "long").longValue();
        if (c == Double.class || c == double.class) return number(tree, "double").doubleValue();
        if (c == Float.class || c == float.class) return number(tree, "float").floatValue();
        if (c.isEnum()) {
            if (!(tree instanceof String)) {
                throw new DatabaseException("Expected a String while deserializing to enum " + c + " but got a " + tree.getClass());
            }
            try {
                return Enum.valueOf((Class) c, (String) tree);
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + tree + "\"");
            }
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (!(tree instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + tree.getClass().getName() + " to type " + c.getName());
        }
        return Bean.of(c).deserialize((Map<String, Object>) tree);
    }

    private static Number number(Object tree, String to) {
        if (tree instanceof Number) return (Number) tree;
        throw new DatabaseException("Failed to convert a value of type " + tree.getClass().getName() + " to " + to);
    }

    // ---------------------------------------------------------------- model classes

    private static final class Bean {
        private static final Map<Class<?>, Bean> CACHE = new ConcurrentHashMap<>();

        private final Class<?> clazz;
        private final Constructor<?> constructor;
        private final boolean ignoreExtra;
        private final Map<String, String> properties = new TreeMap<>();
        private final Map<String, Method> getters = new HashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();

        static Bean of(Class<?> c) {
            Bean bean = CACHE.get(c);
            if (bean == null) {
                bean = new Bean(c);
                CACHE.put(c, bean);
            }
            return bean;
        }

        private Bean(Class<?> c) {
            clazz = c;
            ignoreExtra = c.isAnnotationPresent(IgnoreExtraProperties.class);
            Constructor<?> ctor = null;
            try {
                ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // only serialization is possible then
            }
            constructor = ctor;
            for (Method m : c.getMethods()) {
                if (isGetter(m)) {
                    String name = propertyName(m.getName());
                    // Names that differ only in case overwrite one another in properties without
                    // complaint, where Firebase throws for properties with conflicting case
                    // sensitivity.
                    properties.put(name.toLowerCase(), name);
                    getters.put(name, m);
                }
            }
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class)) {
                    properties.put(f.getName().toLowerCase(), f.getName());
                }
            }
            Class<?> current = c;
            do {
                for (Method m : current.getDeclaredMethods()) {
                    if (isSetter(m)) {
                        String name = propertyName(m.getName());
                        if (!setters.containsKey(name)) {
                            properties.put(name.toLowerCase(), name);
                            m.setAccessible(true);
                            setters.put(name, m);
                        }
                    }
                }
                for (Field f : current.getDeclaredFields()) {
                    String name = f.getName();
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || f.isAnnotationPresent(Exclude.class)) continue;
                    if (properties.containsKey(name.toLowerCase()) && !fields.containsKey(name)) {
                        f.setAccessible(true);
                        fields.put(name, f);
                    }
                }
                current = current.getSuperclass();
            } while (current != null && current != Object.class);
        }

        private static boolean isGetter(Method m) {
            String n = m.getName();
            if (!(n.startsWith("get") && n.length() > 3) && !(n.startsWith("is") && n.length() > 2)) return false;
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) return false;
            if (m.getReturnType() == Void.TYPE || m.getParameterTypes().length != 0) return false;
            return !m.isAnnotationPresent(Exclude.class) && !m.isSynthetic() && !m.isBridge();
        }

        private static boolean isSetter(Method m) {
            String n = m.getName();
            if (!n.startsWith("set") || n.length() == 3) return false;
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) return false;
            if (m.getReturnType() != Void.TYPE || m.getParameterTypes().length != 1) return false;
            return !m.isAnnotationPresent(Exclude.class) && !m.isSynthetic() && !m.isBridge();
        }

        /** Firebase's rule: drop get/set/is, then lower every leading capital ("getURLFoto" is "urlfoto"). */
        private static String propertyName(String methodName) {
            String rest = methodName.startsWith("is") ? methodName.substring(2) : methodName.substring(3);
            char[] chars = rest.toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }

        Map<String, Object> serialize(Object o) {
            Map<String, Object> out = new HashMap<>();
            for (String property : properties.values()) {
                try {
                    if (getters.containsKey(property)) {
                        out.put(property, getters.get(property).invoke(o));
                    } else if (fields.containsKey(property)) {
                        out.put(property, fields.get(property).get(o));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Could not serialize " + property + " of " + clazz.getName(), e);
                }
            }
            return out;
        }

        Object deserialize(Map<String, Object> node) {
            if (constructor == null) {
                throw new DatabaseException("Class " + clazz.getName() + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.");
            }
            try {
                Object o = constructor.newInstance();
                for (Map.Entry<String, Object> e : node.entrySet()) {
                    String key = e.getKey();
                    Method setter = setters.get(key);
                    Field field = fields.get(key);
                    if (setter != null) {
                        setter.invoke(o, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (field != null) {
                        field.set(o, convert(e.getValue(), field.getGenericType()));
                    } else if (!ignoreExtra) {
                        Log.w(TAG, "No setter/field for " + key + " found on class " + clazz.getName());
                    }
                }
                return o;
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new DatabaseException("Could not deserialize object of " + clazz.getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not deserialize object of " + clazz.getName(), e);
            }
        }
    }
}
