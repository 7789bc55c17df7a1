/*
 * Joins strings with a separator by putting the separator before every item, then cutting the
 * first separator's length off the front.
 */
package com.bradavan.commons;

import java.util.Set;

public class StringJoiner {

	public enum StringJoinOption {

		Default,
		IgnoreNullValues;
	}

	public static String join(String separator, String[] array) {
		return join(separator, array, StringJoinOption.Default);
	}

	public static String join(String separator, String[] array, StringJoinOption option) {

		String result = "";

		if (array.length == 0) {
			return result;
		}

		StringBuilder b = new StringBuilder();

		for (String s : array) {
			// With IgnoreNullValues, nulls are skipped; under Default they are appended as "null".
			if(option == StringJoinOption.IgnoreNullValues) {
				if(s == null) continue;
			}
			b.append(separator + s);
		}

		// If every item was skipped, as with [null, null], the builder stays empty and "" is
		// returned.
		if (b.length() > 0)
			result = b.toString().substring(separator.length());

		return result;
	}
	
	public static String join(String separator, Set<String> array) {

		String result = "";

		if (array.size() == 0) {
			return result;
		}

		StringBuilder b = new StringBuilder();

		// The output order is the set's iteration order.
		for (String s : array) {
			b.append(separator + s);
		}

		result = b.toString().substring(separator.length());

		return result;
	}
}
