/*
 * Part of the replacement for the Firebase Realtime Database (not served for the support library):
 * maps the values the app writes (maps, lists, strings, numbers, booleans and plain objects) to the
 * tree's values and back, by the rules Firebase applies to beans: public getters, is-getters and
 * public fields on the way in; public setters and fields on the way out; @Exclude and @PropertyName
 * honoured; null properties left out; keys without a setter or field ignored.
 */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tree values are String, Long (whole numbers), Double, Boolean and HashMap&lt;String, Object&gt;
 * of those; a list is kept as a map keyed "0", "1", ...
 */
final class Mapper {
    private static final String TAG = "FirebaseDatabase";
    private static final Map<Class<?>, Bean> BEANS = new HashMap<>();

    private Mapper() {
    }

    /** The tree value for what the app gives setValue; null for null or for nothing to store. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Map) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                Repo.checkKey(key, key);
                Object child = toPlain(entry.getValue());
                if (child != null) out.put(key, child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            HashMap<String, Object> out = new HashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toPlain(list.get(i));
                if (child != null) out.put(String.valueOf(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return bean(value.getClass()).toMap(value);
    }

    /** A deep copy of a tree value, so a snapshot never shares maps with the tree or its reader. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        // A map is always copied back as a HashMap here, even when its keys are "0", "1", ...;
        // Firebase's getValue() instead gives such array-like data as a List.
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            out.put(entry.getKey(), copy(entry.getValue()));
        }
        return out;
    }

    /** The tree value read as type (a Class or a generic type such as Map&lt;String, MyDataModel&gt;). */
    @SuppressWarnings("unchecked")
    static Object convert(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = rawType(type);
        if (raw == Object.class) return copy(value);
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw failed(value, "String");
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) return value;
            throw failed(value, "boolean");
        }
        if (raw == Integer.class || raw == int.class) {
            double number = number(value, "int");
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number
                        + ". Did you mean to use a long or double instead of an int?");
            }
            return ((Number) value).intValue();
        }
        if (raw == Long.class || raw == long.class) {
            double number = number(value, "long");
            if (number < Long.MIN_VALUE || number > Long.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 64-bit long range: " + number
                        + ". Did you mean to use a double instead of a long?");
            }
            return ((Number) value).longValue();
        }
        if (raw == Double.class || raw == double.class) return number(value, "double");
        if (raw == Float.class || raw == float.class) return (float) number(value, "float");
        if (raw.isEnum()) {
            if (!(value instanceof String)) throw failed(value, raw.getName());
            return Enum.valueOf((Class<Enum>) raw, (String) value);
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) {
                throw new DatabaseException("Expected a Map while deserializing, but got a " + value.getClass());
            }
            Type valueType = typeArgument(type, 1);
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.put(entry.getKey(), convert(entry.getValue(), valueType));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) {
                throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
            }
            return toList((Map<String, Object>) value, typeArgument(type, 0));
        }
        if (value instanceof Map) return bean(raw).fromMap((Map<String, Object>) value);
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName()
                + " to type " + raw.getName());
    }

    /** A list kept as a map keyed "0", "1", ...: dense enough, as Firebase reads arrays. */
    private static List<Object> toList(Map<String, Object> map, Type elementType) {
        int max = -1;
        for (String key : map.keySet()) {
            int index = -1;
            try {
                index = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                // not an index, so not a list
            }
            if (index < 0 || !key.equals(String.valueOf(index))) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max >= 2 * map.size()) {
            throw new DatabaseException("Expected a List while deserializing, but got a " + map.getClass());
        }
        List<Object> out = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            out.add(convert(map.get(String.valueOf(i)), elementType));
        }
        return out;
    }

    private static double number(Object value, String target) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        throw failed(value, target);
    }

    private static DatabaseException failed(Object value, String target) {
        return new DatabaseException("Failed to convert a value of type " + value.getClass().getName()
                + " to " + target);
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawType(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawType(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return rawType(((TypeVariable<?>) type).getBounds()[0]);
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Deserializing to arrays is not supported, please use Lists instead");
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }

    private static Bean bean(Class<?> type) {
        synchronized (BEANS) {
            Bean bean = BEANS.get(type);
            if (bean == null) {
                bean = new Bean(type);
                BEANS.put(type, bean);
            }
            return bean;
        }
    }

    /** How a class maps to database keys. */
    private static final class Bean {
        final Class<?> type;
        /** Read when writing: property name to getter or public field. */
        final Map<String, Method> getters = new HashMap<>();
        final Map<String, Field> publicFields = new HashMap<>();
        /** Set when reading: property name to setter or field. */
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        Bean(Class<?> type) {
            this.type = type;
            Set<String> excluded = new HashSet<>();
            for (Method method : type.getMethods()) {
                if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())
                        || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String name = method.getName();
                int parameters = method.getParameterTypes().length;
                if (parameters == 0 && method.getReturnType() != void.class
                        && (name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)) {
                    String property = propertyName(method, name.substring(name.startsWith("get") ? 3 : 2));
                    // Properties whose names differ only in case, such as from getFoo and a public
                    // field Foo, are both kept and both written here, where Firebase throws a
                    // DatabaseException for the conflict.
                    getters.put(property, method);
                    if (method.isAnnotationPresent(Exclude.class)) excluded.add(property);
                } else if (parameters == 1 && name.startsWith("set") && name.length() > 3) {
                    String property = propertyName(method, name.substring(3));
                    setters.put(property, method);
                    if (method.isAnnotationPresent(Exclude.class)) excluded.add(property);
                }
            }
            for (Field field : type.getFields()) {
                if (skipped(field)) continue;
                String property = propertyName(field, null);
                publicFields.put(property, field);
                fields.put(property, field);
                if (field.isAnnotationPresent(Exclude.class)) excluded.add(property);
            }
            // Like Firebase, a non-public field whose name is that of a known property is set too.
            Set<String> known = new HashSet<>();
            for (String property : getters.keySet()) known.add(property.toLowerCase(Locale.US));
            for (String property : setters.keySet()) known.add(property.toLowerCase(Locale.US));
            for (String property : fields.keySet()) known.add(property.toLowerCase(Locale.US));
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (skipped(field)) continue;
                    String property = propertyName(field, null);
                    if (known.contains(property.toLowerCase(Locale.US)) && !fields.containsKey(property)) {
                        try {
                            field.setAccessible(true);
                        } catch (RuntimeException e) {
                            continue; // a JDK class's field that its module keeps closed
                        }
                        fields.put(property, field);
                        if (field.isAnnotationPresent(Exclude.class)) excluded.add(property);
                    }
                }
            }
            getters.keySet().removeAll(excluded);
            publicFields.keySet().removeAll(excluded);
            setters.keySet().removeAll(excluded);
            fields.keySet().removeAll(excluded);
        }

        private static boolean skipped(Field field) {
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic();
        }

        /**
         * The key of a member: its @PropertyName, else a field's name, else the accessor's name after
         * get/is/set with the leading capitals made lower case (getIsAdmin: isAdmin, getURL: url).
         */
        private static String propertyName(Member member, String stripped) {
            PropertyName annotation = member instanceof Method
                    ? ((Method) member).getAnnotation(PropertyName.class)
                    : ((Field) member).getAnnotation(PropertyName.class);
            if (annotation != null) return annotation.value();
            if (stripped == null) return member.getName();
            char[] chars = stripped.toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }

        Object toMap(Object object) {
            HashMap<String, Object> out = new HashMap<>();
            try {
                for (Map.Entry<String, Method> entry : getters.entrySet()) {
                    Object value = toPlain(entry.getValue().invoke(object));
                    if (value != null) out.put(entry.getKey(), value);
                }
                for (Map.Entry<String, Field> entry : publicFields.entrySet()) {
                    if (getters.containsKey(entry.getKey())) continue;
                    Object value = toPlain(entry.getValue().get(object));
                    if (value != null) out.put(entry.getKey(), value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            for (String key : out.keySet()) {
                Repo.checkKey(key, key);
            }
            // A bean with no readable properties gives null here, so setValue removes the
            // location; Firebase instead throws a DatabaseException saying no properties to
            // serialize were found on the class.
            return out.isEmpty() ? null : out;
        }

        Object fromMap(Map<String, Object> map) {
            Object object;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                object = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            try {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    Method setter = setters.get(entry.getKey());
                    Field field = fields.get(entry.getKey());
                    if (setter != null) {
                        setter.invoke(object, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (field != null) {
                        field.set(object, convert(entry.getValue(), field.getGenericType()));
                    } else if (!type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                        Log.w(TAG, "No setter/field for " + entry.getKey() + " found on class " + type.getName());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            return object;
        }
    }
}
