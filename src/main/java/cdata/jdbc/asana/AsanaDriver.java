/*
 * Registers itself with DriverManager when the class loads and claims URLs starting with
 * jdbc:asana: in any case. connect and getPropertyInfo both go through parse, which lays the URL's
 * Name=Value pairs over the caller's Properties. getPropertyInfo then reports a fixed list of
 * known names, filling in a default only for BaseURL.
 */
package cdata.jdbc.asana;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs of the form jdbc:asana:Name=Value;Name=Value, whose values may be
 * quoted with single or double quotes.
 */
public class AsanaDriver implements Driver {
	private static final String PREFIX = "jdbc:asana:";
	private static final String[] PROPERTIES = { "OAuthAccessToken", "BaseURL", "OAuthClientId", "OAuthClientSecret", "CallbackURL", "WorkspaceId", "ProjectId", "IncludeCustomFields", "SkipWorkspaceFilter", "Typeahead", "SearchText" };

	static {
		try {
			// If registration fails, the class fails to load instead of staying unregistered.
			DriverManager.registerDriver(new AsanaDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override public boolean acceptsURL(String url) { return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length()); }

	/**
	 * Returns null for other URLs, so DriverManager can try the next driver.
	 */
	@Override public Connection connect(String url, Properties info) throws SQLException { return acceptsURL(url) ? new AsanaConnection(parse(url, info)) : null; }

	/** A copy of info with the URL's Name=Value pairs put over it (replacing names that differ only in case). */
	static Properties parse(String url, Properties info) throws SQLException {
		Properties props = new Properties();
		if (info != null) for (String name : info.stringPropertyNames()) props.setProperty(name, info.getProperty(name));
		String s = url.substring(PREFIX.length());
		int i = 0;
		while (i < s.length()) {
			// Each pass reads one segment up to the next ';'. For "A=1;;B=2", the empty middle
			// segment is skipped.
			int eq = s.indexOf('=', i), semi = s.indexOf(';', i);
			if (semi < 0) semi = s.length();
			// A segment with no '=' before its ';' is allowed only when blank, as with a trailing
			// ';'.
			if (eq < 0 || eq > semi) {
				if (!s.substring(i, semi).isBlank()) throw new SQLException("Malformed connection property '" + s.substring(i, semi).trim() + "' in the URL.");
				i = semi + 1;
				continue;
			}
			String name = s.substring(i, eq).trim(), value;
			int start = eq + 1;
			while (start < s.length() && Character.isWhitespace(s.charAt(start))) start++;
			// 0 marks an empty value, which takes the unquoted branch and becomes "".
			char quote = start < s.length() ? s.charAt(start) : 0;
			if (quote == '\'' || quote == '"') {
				int close = s.indexOf(quote, start + 1);
				if (close < 0) throw new SQLException("Unterminated quote in the value of '" + name + "'.");
				value = s.substring(start + 1, close);
				// The segment end is searched after the closing quote, so "P='a;b'" keeps "a;b" as
				// the value. A value cannot hold its own quote character.
				semi = s.indexOf(';', close + 1);
				if (semi < 0) semi = s.length();
				if (!s.substring(close + 1, semi).isBlank()) throw new SQLException("Unexpected text after the quoted value of '" + name + "'.");
			} else {
				value = s.substring(start, semi).trim();
			}
			if (name.isEmpty()) throw new SQLException("A connection property in the URL has no name.");
			// Removes keys that differ only in case, so a URL "WorkspaceId" replaces an info
			// "workspaceid" rather than sitting beside it.
			props.keySet().removeIf(k -> k instanceof String && ((String) k).equalsIgnoreCase(name));
			props.setProperty(name, value);
			i = semi + 1;
		}
		return props;
	}

	@Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		// For a foreign URL, only the info properties are parsed.
		Properties props = acceptsURL(url) ? parse(url, info) : parse(PREFIX, info);
		DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTIES.length];
		for (int i = 0; i < PROPERTIES.length; i++) {
			String name = PROPERTIES[i], value = null;
			for (String key : props.stringPropertyNames()) if (key.equalsIgnoreCase(name)) value = props.getProperty(key);
			// Unset names report null, except BaseURL, which reports the built-in default.
			result[i] = new DriverPropertyInfo(name, value == null && name.equals("BaseURL") ? "https://app.asana.com/api/1.0" : value);
		}
		return result;
	}

	@Override public int getMajorVersion() { return 1; }
	@Override public int getMinorVersion() { return 0; }
	@Override public boolean jdbcCompliant() { return false; }
	@Override public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException("The Asana driver does not log through java.util.logging."); }
}
