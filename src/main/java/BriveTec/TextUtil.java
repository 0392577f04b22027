package BriveTec;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the query layer. Comparisons ignore case unless a flag says otherwise.
 */
public class TextUtil {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Case-insensitive equality; two nulls are equal. */
	public static boolean textEquals(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static int indexOf(String[] values, String value) {
		for (int i = 0; values != null && i < values.length; i++)
			if (textEquals(values[i], value))
				return i;
		return -1;
	}

	public static boolean inArray(String[] values, String value) {
		return indexOf(values, value) > -1;
	}

	/** True when any entry of the array holds text. */
	public static boolean arrayContains(String[] values, String text, boolean ignoreCase) {
		for (String v : values)
			if (containsText(v, text, ignoreCase))
				return true;
		return false;
	}

	public static boolean containsText(String s, String text, boolean ignoreCase) {
		if (s == null || text == null)
			return false;
		return ignoreCase ? s.toLowerCase().contains(text.toLowerCase()) : s.contains(text);
	}

	/** True when s holds any of the texts; with wholeWord, only as a whole word. */
	public static boolean containsAny(String s, String[] texts, boolean ignoreCase, boolean wholeWord) {
		for (String t : texts) {
			if (wholeWord ? java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(t) + "\\b", ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0).matcher(s).find() : containsText(s, t, ignoreCase))
				return true;
		}
		return false;
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		return s != null && s.length() >= suffix.length() && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean toBoolean(String s, boolean defaultValue) {
		if (isNullOrEmpty(s))
			return defaultValue;
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
	}

	public static int toInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/** Splits on the separator, each part trimmed; removeEmpty drops empty parts. */
	public static String[] split(String text, boolean removeEmpty, char separator) {
		List<String> parts = new ArrayList<>();
		for (String part : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)) {
			part = part.trim();
			if (!removeEmpty || !part.isEmpty())
				parts.add(part);
		}
		return parts.toArray(new String[0]);
	}
}
