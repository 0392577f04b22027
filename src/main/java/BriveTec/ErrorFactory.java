package BriveTec;

import java.text.MessageFormat;

/**
 * Builds QueryExceptions from a code and a MessageFormat pattern such as "{0} is not supported by this table".
 */
public class ErrorFactory {
	public static QueryException create(int code, String pattern, Object... args) {
		return new QueryException(code, new MessageFormat(pattern).format(args));
	}
}
