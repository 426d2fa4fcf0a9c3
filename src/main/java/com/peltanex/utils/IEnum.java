/*
 * Lets enum types that implement EnumInterface be looked up by a numeric id or a text label. The
 * as overloads scan getEnumConstants: by id for an exact match, and by label first
 * case-insensitively against label(), then as a prefix against name(). The two-key forms try one
 * key and fall back to the other on IllegalArgumentException. identity pulls out the text after a
 * matching constant name, and put writes an enum's label into a JSONObject.
 */
package com.peltanex.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IEnum
{
    /**
     * Enum classes already supply ordinal and name, so an implementing enum only has to add id and
     * label.
     */
    public static interface EnumInterface {
        int ordinal();  // expected behavior of derived Enum type
        String name();  // expected behavior of derived Enum type
        // ensure that we can get an explicitly assigned id
        int id();
        String label();
    }

    public static interface EnumInterfaceEx extends EnumInterface {
        void put(JSONObject jsonObject) throws JSONException;
        void put(String jsonName, JSONObject jsonObject) throws JSONException;
    }

    /**
     * Returns the first constant whose id equals the given id. If none matches, it throws
     * IllegalArgumentException with no message.
     */
    public static <E extends EnumInterface> E as(Class<E> enumClass, int id) throws IllegalArgumentException {
        for (E option : enumClass.getEnumConstants()) {
            if (option.id() == id) {
                return option;
            }
        }
        throw new IllegalArgumentException();
    }

    public static <E extends EnumInterface> E as(Class<E> enumClass, String label) throws IllegalArgumentException {
        // A null or empty label skips both scans and goes straight to the exception.
        if (!TextUtils.isEmpty(label)) {
            for (E option : enumClass.getEnumConstants()) {
                if (label.equalsIgnoreCase(option.label())) {
                    return option;
                }
            }
            // The second pass upper-cases both sides and matches by prefix, so "red_light" matches
            // a constant named RED. When several names are prefixes, declaration order decides.
            label = label.toUpperCase();
            for (E option : enumClass.getEnumConstants()) {
                if (label.startsWith(option.name().toUpperCase())) {
                    return option;
                }
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * The id lookup is tried first; only its failure runs the label lookup, and that lookup's own
     * exception propagates.
     */
    public static <E extends EnumInterface> E as(Class<E> enumClass, int id, String label) throws IllegalArgumentException {
        try {
            return as(enumClass, id);
        } catch (IllegalArgumentException e) {
            return as(enumClass, label);
        }
    }

    /**
     * The reverse order: label first, and the id lookup's exception is the one that escapes.
     */
    public static <E extends EnumInterface> E as(Class<E> enumClass, String label, int id) throws IllegalArgumentException {
        try {
            return as(enumClass, label);
        } catch (IllegalArgumentException e) {
            return as(enumClass, id);
        }
    }

    /**
     * Returns null when the label is null or empty, or when no constant name is a case-insensitive
     * prefix of it.
     */
    public static <E extends EnumInterface> String identity(Class<E> enumClass, String label) {
        String identity = null;
        if (!TextUtils.isEmpty(label)) {
            String upperLabel = label.toUpperCase();
            for (E option : enumClass.getEnumConstants()) {
                if (upperLabel.startsWith(option.name().toUpperCase())) {
                    // Keeps the text after the name and one separator, so "FOO:42" gives "42"
                    // and "FOO" alone gives "". There is no break, so the last matching constant
                    // wins.
                    identity = label.substring(Math.min(option.name().length() + 1, label.length()));
                }
            }
        }
        return identity;
    }

    /**
     * Stores label(), not name() or id(), and returns the same object so calls can be chained.
     */
    public static JSONObject put(JSONObject jsonObject, String jsonName, EnumInterface enumInterface) throws JSONException {
        jsonObject.put(jsonName, enumInterface.label());
        return jsonObject;
    }
}
