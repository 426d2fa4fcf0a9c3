/*
 * Reads numbers and booleans from an org.json JSONObject while accepting values stored in another
 * form. Each reader returns defValue when the key is absent. Otherwise it tries the native getter,
 * then a string parse or numeric test, then one last conversion. The get variants let the last
 * failure escape as JSONException, while the opt variants swallow it and keep defValue.
 */
package com.peltanex.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	private static final String TAG = "JSONHelper";
	private static final boolean DEBUG = false;

	/**
	 * Example: 5 gives 5, "7" gives 7 and true gives 1. A value such as "abc" reaches getBoolean,
	 * which throws.
	 */
	public static long getLong(JSONObject jsonObject, String name, long defValue) throws JSONException {
		long value = defValue;
		if (jsonObject.has(name)) {
			try {
				value = jsonObject.getLong(name);
			} catch (JSONException e1) {
				try {
					value = Long.parseLong(jsonObject.getString(name));
				} catch (Exception e2) {
					value = jsonObject.getBoolean(name) ? 1 : 0;
				}
			}
		}
		return value;
	}
	
	public static long optLong(JSONObject jsonObject, String name, long defValue) {
		long value = defValue;
		if (jsonObject.has(name)) {
			try {
				value = jsonObject.getLong(name);
			} catch (JSONException e1) {
				try {
					value = Long.parseLong(jsonObject.getString(name));
				} catch (Exception e2) {
					// If every conversion fails, value stays at defValue, so a bad value never
					// makes this method throw.
					try {
						value = jsonObject.getBoolean(name) ? 1 : 0;
					} catch (Exception e3) {
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * Same chain as getLong with int getters. Integer.parseInt rejects strings outside the int
	 * range, and those go on to the boolean test.
	 */
	public static int getInt(JSONObject jsonObject, String name, int defValue) throws JSONException {
		int value = defValue;
		if (jsonObject.has(name)) {
			try {
				value = jsonObject.getInt(name);
			} catch (JSONException e1) {
				try {
					value = Integer.parseInt(jsonObject.getString(name));
				} catch (Exception e2) {
					value = jsonObject.getBoolean(name) ? 1 : 0;
				}
			}
		}
		return value;
	}
	
	public static int optInt(JSONObject jsonObject, String name, int defValue) {
		int value = defValue;
		if (jsonObject.has(name)) {
			try {
				value = jsonObject.getInt(name);
			} catch (JSONException e1) {
				try {
					value = Integer.parseInt(jsonObject.getString(name));
				} catch (Exception e2) {
					try {
						value = jsonObject.getBoolean(name) ? 1 : 0;
					} catch (Exception e3) {
					}
				}
			}
		}
		return value;
	}
	
	/**
	 * The order is reversed from the numeric readers: boolean first, then an int or double test,
	 * so 0 gives false and 2 gives true.
	 */
	public static boolean getBoolean(JSONObject jsonObject, String name, boolean defValue) throws JSONException {
		boolean value = defValue;
		if (jsonObject.has(name)) {
			try {
				value = jsonObject.getBoolean(name);
			} catch (Exception e1) {
				try {
					value = jsonObject.getInt(name) != 0;
				} catch (JSONException e2) {
					value = jsonObject.getDouble(name) != 0;
				}
			}
		}
		return value;
	}
	
	/**
	 * Like getBoolean, but a value that passes none of the three reads leaves defValue.
	 */
	public static boolean optBoolean(JSONObject jsonObject, String name, boolean defValue) {
		boolean value = defValue;
		if (jsonObject.has(name)) {
			try {
				value = jsonObject.getBoolean(name);
			} catch (Exception e1) {
				try {
					value = jsonObject.getInt(name) != 0;
				} catch (JSONException e2) {
					try {
						value = jsonObject.getDouble(name) != 0;
					} catch (JSONException e3) {
					}
				}
			}
		}
		return value;
	}
}
