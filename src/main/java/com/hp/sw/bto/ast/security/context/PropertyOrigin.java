/*
 * Immutable pair of a role or group name and its origin flag, with conversions between name lists
 * and origin arrays.
 */
package com.hp.sw.bto.ast.security.context;

import java.util.ArrayList;
import java.util.List;

/**
 * A role or group name, and whether it came from an application (true) or from an identity
 * management system (false).
 */
public class PropertyOrigin {

	private final String value;
	private final boolean fromApplication;

	public PropertyOrigin(String value, boolean fromApplication) {
		this.value = value;
		this.fromApplication = fromApplication;
	}

	public String getValue() {
		return value;
	}

	public boolean isFromApplication() {
		return fromApplication;
	}

	/**
	 * Gives every element the same flag: ["a", "b"] with true yields two origins, both from an
	 * application, and an empty list yields an empty array.
	 */
	public static PropertyOrigin[] toPropertyOrigin(List<String> values, boolean fromApplication) {
		PropertyOrigin[] ret = new PropertyOrigin[values.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new PropertyOrigin(values.get(i), fromApplication);
		}
		return ret;
	}

	/**
	 * Keeps order and drops the flags; the array must not be null.
	 */
	public static ArrayList<String> toArrayList(PropertyOrigin[] propertyOrigins) {
		ArrayList<String> ret = new ArrayList<String>();
		for (PropertyOrigin propertyOrigin : propertyOrigins) {
			ret.add(propertyOrigin.getValue());
		}
		return ret;
	}

	/**
	 * Returns the bare name, so Arrays.toString of origins lists names only.
	 */
	public String toString() {
		return value;
	}
}
