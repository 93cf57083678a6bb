/*
 * Keeps named values in a map and converts them on read to the class the caller asks for.
 * Primitive classes such as double.class are first mapped to their wrappers, so the same checks
 * serve both. A stored value already of the wanted wrapper class comes back as is; otherwise
 * booleans and numbers are parsed from its trimmed text, and strings come from toString.
 */
package com.belremex.common.business;

import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values converted on read to the class the caller asks for.
 * A name never put gives the default, or false / 0 for a boolean or number class, and null otherwise.
 */
public class PropertyBag {

	protected Map<String, Object> fields = new HashMap<String, Object>();

	public <T> T get(Class<T> type, String name) {
		return get(null, type, name);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(T defaultValue, Class<T> type, String name) {
		// Turns a primitive class into its wrapper, e.g. int.class into Integer, and leaves other
		// classes unchanged.
		Class<?> wrapper = MethodType.methodType(type).wrap().returnType();
		Object value = fields.get(name);
		if (value == null) {
			if (defaultValue != null) {
				return defaultValue;
			}
			if (wrapper == Boolean.class) {
				return (T) Boolean.FALSE;
			}
			if (!Number.class.isAssignableFrom(wrapper)) {
				return null;
			}
			// A missing number becomes 0 and goes through the conversion below, so int.class gives
			// Integer 0 and double.class gives Double 0.0.
			value = 0;
		}
		if (wrapper.isInstance(value)) {
			return (T) value;
		}
		if (wrapper == Boolean.class) {
			// Boolean.valueOf gives true only for the text "true" in any case; any other text
			// gives false.
			return (T) Boolean.valueOf(value.toString().trim());
		}
		if (wrapper == String.class) {
			return (T) value.toString();
		}
		if (Number.class.isAssignableFrom(wrapper)) {
			// Parsing the text lets a stored String such as " 12.7 " work: Integer gets 12, since
			// intValue truncates, and Double gets 12.7. Text that is not a number throws
			// NumberFormatException.
			BigDecimal number = new BigDecimal(value.toString().trim());
			if (wrapper == Integer.class) {
				return (T) Integer.valueOf(number.intValue());
			}
			if (wrapper == Long.class) {
				return (T) Long.valueOf(number.longValue());
			}
			if (wrapper == Float.class) {
				return (T) Float.valueOf(number.floatValue());
			}
			return (T) Double.valueOf(number.doubleValue());
		}
		// Any other class gets the stored object by an unchecked cast, so a mismatch shows up as a
		// ClassCastException where the caller uses the result.
		return (T) value;
	}

	public void put(String name, Object value) {
		fields.put(name, value);
	}

	public boolean fieldExists(String name) {
		return fields.containsKey(name);
	}
}
