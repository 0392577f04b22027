/*
 * Serves JDBC reads over a snapshot the constructor takes from a SqlCommand: the column array is
 * cloned and the row list copied, cut to maxRows when that is positive. The cursor moves forward
 * only, through next. Each getter reaches the data through value, which checks the cursor and
 * column index and records wasNull, then converts the stored Java object with the help of number,
 * timestamp, date and time. Getters by label first turn the label into an index with findColumn.
 * Scrolling, row changes and the LOB, array, ref, URL, RowId and SQLXML types throw
 * SQLFeatureNotSupportedException.
 */
package BriveTec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only result set over a snapshot of the columns and typed rows a SqlCommand
 * produced. Getters convert between the value's Java type and the one asked for.
 */
public class JdbcResultSet implements ResultSet {
	/**
	 * Accepts an ISO local date-time followed by an optional offset in either +HH:MM or +HHMM
	 * form, with Z for zero in both; timestamp then asks the parsed result whether an offset was
	 * present.
	 */
	private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd().optionalStart().appendOffset("+HHMM", "Z").optionalEnd().toFormatter();
	/**
	 * Supplies newMetaData and the column case adjuster when getMetaData is called.
	 */
	private final JdbcConnection conn;
	/**
	 * Read once in the constructor for columns, rows and maxRows; afterwards only passed on to
	 * newMetaData.
	 */
	private final SqlCommand cmd;
	/**
	 * A clone, so later changes to the command's own array do not move this result set's columns.
	 */
	private final ResultColumn[] columns;
	/**
	 * A new list, so later changes to the command's list do not reach the cursor, while the
	 * Object[] rows are the command's own; each row holds values by 0-based column index and may
	 * be shorter than columns.
	 */
	private final List<Object[]> rows;
	/**
	 * 1-based cursor: 0 before the first row and rows.size() + 1 after the last; next never moves
	 * it further.
	 */
	private int row;
	/**
	 * Stored and reported only; every row is already in memory, so it changes no fetching.
	 */
	private int fetchSize;
	/**
	 * wasNull describes the last value read through value(); once closed is set, every call that
	 * checks it fails.
	 */
	private boolean wasNull, closed;

	public JdbcResultSet(JdbcConnection conn, SqlCommand cmd) throws SQLException {
		this.conn = conn;
		this.cmd = cmd;
		// Without columns the array is empty, so findColumn fails for every label and value
		// reports any index as out of range.
		this.columns = cmd.getColumns() == null ? new ResultColumn[0] : cmd.getColumns().clone();
		List<Object[]> all = cmd.getRows() == null ? List.of() : cmd.getRows();
		int max = cmd.getMaxRows();
		// maxRows of 0 or less means no limit; e.g. 250 rows with maxRows 100 keeps rows 1 to 100.
		this.rows = new ArrayList<>(max > 0 && all.size() > max ? all.subList(0, max) : all);
	}

	private void checkOpen() throws SQLException { if (closed) throw new SQLException("The result set is closed."); }
	/**
	 * Checks open first, so on a closed result set the caller gets the closed error instead; it
	 * returns rather than throws the exception so call sites read throw unsupported().
	 */
	private SQLFeatureNotSupportedException unsupported() throws SQLException { checkOpen(); return new SQLFeatureNotSupportedException("Not supported by the forward-only, read-only Asana result set."); }
	/**
	 * Only ever handed a non-null value, since every caller returns early on null before
	 * converting.
	 */
	private static SQLException cannotConvert(Object v, String to) { return new SQLException("Cannot convert " + v.getClass().getSimpleName() + " value '" + v + "' to " + to + "."); }

	/** The value at the 1-based column of the current row; sets wasNull. */
	private Object value(int column) throws SQLException {
		checkOpen();
		// Fails before the first next and after next has returned false, e.g. row 4 on a three-row
		// set.
		if (row < 1 || row > rows.size()) throw new SQLException("The result set is not positioned on a row.");
		// The bound is the declared column count, not the current row's length.
		if (column < 1 || column > columns.length) throw new SQLException("Column index " + column + " is out of range 1.." + columns.length + ".");
		Object[] r = rows.get(row - 1);
		// A row shorter than the columns reads its missing trailing values as null instead of
		// failing.
		Object v = column <= r.length ? r[column - 1] : null;
		// Each getter that reads a value passes through here, so wasNull reflects the read made
		// last.
		wasNull = v == null;
		return v;
	}

	/**
	 * Returns the stored Number unchanged and leaves narrowing to the caller, so getInt on a Long
	 * 5000000000 gives intValue 705032704, its low 32 bits.
	 */
	private Number number(int column, String to) throws SQLException {
		Object v = value(column);
		if (v == null || v instanceof Number) return (Number) v;
		// A Boolean becomes 1 or 0, matching how getBoolean reads numbers.
		if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
		if (v instanceof String) {
			String s = ((String) v).trim();
			// BigDecimal keeps decimal text such as 0.1 exact; it rejects NaN and Infinity, which
			// Double.valueOf then accepts.
			try { return new BigDecimal(s); } catch (NumberFormatException e) { /* NaN, Infinity */ }
			try { return Double.valueOf(s); } catch (NumberFormatException e) { /* reported below */ }
		}
		// Any other type, and text neither parser reads such as abc, is a conversion error.
		throw cannotConvert(v, to);
	}

	/** A timestamp from a typed value or ISO text; text without an offset is read in cal's zone (or the default one). */
	private Timestamp timestamp(Object v, Calendar cal) throws SQLException {
		// Timestamp is tested before java.util.Date, its superclass, so it is returned whole; the
		// Date branch keeps only millisecond precision, and java.sql.Date and Time values pass
		// through it as their millis.
		if (v == null || v instanceof Timestamp) return (Timestamp) v;
		if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
		if (!(v instanceof String)) throw cannotConvert(v, "Timestamp");
		String s = ((String) v).trim();
		try {
			LocalDateTime local;
			// Ten characters are read as a date at midnight, and text with a colon at index 2,
			// such as 10:30:00, as a time of day on 1970-01-01.
			if (s.length() == 10) local = LocalDate.parse(s).atStartOfDay();
			else if (s.length() > 2 && s.charAt(2) == ':') local = LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1));
			else {
				// A space at index 10 becomes T, so both yyyy-MM-dd HH:mm:ss and the ISO T form
				// parse.
				TemporalAccessor t = ISO.parse(s.length() > 10 && s.charAt(10) == ' ' ? s.substring(0, 10) + 'T' + s.substring(11) : s);
				// An offset fixes the instant and cal is ignored; e.g. text ending T10:30:00+02:00
				// yields 08:30 UTC.
				if (t.isSupported(ChronoField.OFFSET_SECONDS)) return Timestamp.from(OffsetDateTime.from(t).toInstant());
				local = LocalDateTime.from(t);
			}
			// Without cal, Timestamp.valueOf places the wall time in the JVM default zone; with
			// cal the same wall time is placed in cal's zone.
			return cal == null ? Timestamp.valueOf(local) : Timestamp.from(local.atZone(cal.getTimeZone().toZoneId()).toInstant());
		} catch (DateTimeParseException e) {
			// Any unparsable text, empty text included, becomes an SQLException with the parse
			// error as cause.
			throw new SQLException("Cannot convert '" + s + "' to a date/time.", e);
		}
	}

	private Date date(Object v, Calendar cal) throws SQLException {
		if (v == null || v instanceof Date) return (Date) v;
		Timestamp t = timestamp(v, cal);
		// Without cal the local date part of the timestamp; with cal a Date at the exact instant,
		// whose millis still hold the time of day.
		return cal == null ? Date.valueOf(t.toLocalDateTime().toLocalDate()) : new Date(t.getTime());
	}

	private Time time(Object v, Calendar cal) throws SQLException {
		if (v == null || v instanceof Time) return (Time) v;
		Timestamp t = timestamp(v, cal);
		// Without cal Time.valueOf keeps hours, minutes and seconds and drops fractions; with cal
		// a Time at the exact instant, whose millis still hold the date.
		return cal == null ? Time.valueOf(t.toLocalDateTime().toLocalTime()) : new Time(t.getTime());
	}

	// cursor
	@Override public boolean next() throws SQLException { checkOpen(); if (row <= rows.size()) row++; return row <= rows.size(); }
	/**
	 * Only sets the flag, so closing twice does nothing more and the rows stay in memory; unwrap
	 * and isWrapperFor still work afterwards.
	 */
	@Override public void close() throws SQLException { closed = true; }
	@Override public boolean isClosed() throws SQLException { return closed; }
	/**
	 * Answers for the value read last, not for any chosen column; it stays false before any read.
	 */
	@Override public boolean wasNull() throws SQLException { checkOpen(); return wasNull; }
	/**
	 * The !rows.isEmpty() guards make an empty result set neither before its first row nor after
	 * its last, and give it no first or last row.
	 */
	@Override public boolean isBeforeFirst() throws SQLException { checkOpen(); return row == 0 && !rows.isEmpty(); }
	@Override public boolean isAfterLast() throws SQLException { checkOpen(); return row > rows.size() && !rows.isEmpty(); }
	@Override public boolean isFirst() throws SQLException { checkOpen(); return row == 1 && !rows.isEmpty(); }
	@Override public boolean isLast() throws SQLException { checkOpen(); return row == rows.size() && !rows.isEmpty(); }
	/**
	 * Past the end it reports 0: after next returns false on three rows, row is 4 and getRow gives
	 * 0.
	 */
	@Override public int getRow() throws SQLException { checkOpen(); return row <= rows.size() ? row : 0; }
	/**
	 * Labels are searched before names, each ignoring case, and the first match wins, so a column
	 * labelled Id hides a later column named Id.
	 */
	@Override public int findColumn(String label) throws SQLException {
		checkOpen();
		for (int i = 0; i < columns.length; i++) if (columns[i].getLabel() != null && columns[i].getLabel().equalsIgnoreCase(label)) return i + 1;
		for (int i = 0; i < columns.length; i++) if (columns[i].getName() != null && columns[i].getName().equalsIgnoreCase(label)) return i + 1;
		// A null label matches nothing and also ends here.
		throw new SQLException("Unknown column '" + label + "'.");
	}

	// getters by index
	@Override public Object getObject(int column) throws SQLException { return value(column); }
	@Override public String getString(int column) throws SQLException {
		Object v = value(column);
		// byte[] is decoded as UTF-8 and BigDecimal uses toPlainString, so 1E+3 reads as 1000
		// instead of exponent form; other values use toString.
		return v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}
	@Override public String getNString(int column) throws SQLException { return getString(column); }
	@Override public boolean getBoolean(int column) throws SQLException {
		Object v = value(column);
		// null reads as false with wasNull set; a number is true unless 0, so 0.5 is true; text
		// after trimming accepts only true and false in any case, 1 and 0.
		if (v == null || v instanceof Boolean) return v != null && (Boolean) v;
		if (v instanceof Number) return ((Number) v).doubleValue() != 0;
		String s = v.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
		if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
		throw cannotConvert(v, "boolean");
	}
	/**
	 * A null value yields 0 here and in the other primitive getters; wasNull tells it from a real
	 * zero.
	 */
	@Override public byte getByte(int column) throws SQLException { Number n = number(column, "byte"); return n == null ? 0 : n.byteValue(); }
	@Override public short getShort(int column) throws SQLException { Number n = number(column, "short"); return n == null ? 0 : n.shortValue(); }
	@Override public int getInt(int column) throws SQLException { Number n = number(column, "int"); return n == null ? 0 : n.intValue(); }
	@Override public long getLong(int column) throws SQLException { Number n = number(column, "long"); return n == null ? 0 : n.longValue(); }
	@Override public float getFloat(int column) throws SQLException { Number n = number(column, "float"); return n == null ? 0 : n.floatValue(); }
	@Override public double getDouble(int column) throws SQLException { Number n = number(column, "double"); return n == null ? 0 : n.doubleValue(); }
	@Override public BigDecimal getBigDecimal(int column) throws SQLException {
		Number n = number(column, "BigDecimal");
		if (n == null || n instanceof BigDecimal) return (BigDecimal) n;
		try {
			// Float and Double go through valueOf(double), so a Double 0.1 stays 0.1 rather than
			// its binary expansion; other Number types go through longValue.
			return n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
		} catch (NumberFormatException e) {
			throw cannotConvert(n, "BigDecimal");
		}
	}
	/**
	 * Rounds half up, e.g. 2.345 at scale 2 gives 2.35.
	 */
	@Override @Deprecated public BigDecimal getBigDecimal(int column, int scale) throws SQLException { BigDecimal d = getBigDecimal(column); return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP); }
	@Override public byte[] getBytes(int column) throws SQLException {
		Object v = value(column);
		if (v == null || v instanceof byte[]) return (byte[]) v;
		// Text is encoded as UTF-8, so é gives two bytes.
		if (v instanceof String) return ((String) v).getBytes(StandardCharsets.UTF_8);
		throw cannotConvert(v, "byte[]");
	}
	/**
	 * The plain getters pass a null Calendar, which selects the JVM default zone in timestamp.
	 */
	@Override public Date getDate(int column) throws SQLException { return date(value(column), null); }
	@Override public Date getDate(int column, Calendar cal) throws SQLException { return date(value(column), cal); }
	@Override public Time getTime(int column) throws SQLException { return time(value(column), null); }
	@Override public Time getTime(int column, Calendar cal) throws SQLException { return time(value(column), cal); }
	@Override public Timestamp getTimestamp(int column) throws SQLException { return timestamp(value(column), null); }
	@Override public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return timestamp(value(column), cal); }
	/**
	 * Characters outside ASCII become ? because US_ASCII cannot encode them.
	 */
	@Override public InputStream getAsciiStream(int column) throws SQLException { String s = getString(column); return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII)); }
	@Override public InputStream getBinaryStream(int column) throws SQLException { byte[] b = getBytes(column); return b == null ? null : new ByteArrayInputStream(b); }
	@Override public Reader getCharacterStream(int column) throws SQLException { String s = getString(column); return s == null ? null : new StringReader(s); }
	@Override public Reader getNCharacterStream(int column) throws SQLException { return getCharacterStream(column); }
	@Override public <T> T getObject(int column, Class<T> type) throws SQLException {
		// A null type is refused before the value is read, so wasNull keeps its earlier state.
		if (type == null) throw new SQLException("The type is null.");
		Object v = value(column);
		// A value already of the asked type is returned as it is, e.g. an Integer asked as Number;
		// a null value returns null for any type.
		if (v == null || type.isInstance(v)) return type.cast(v);
		Object r;
		// Each branch reads the column again through its typed getter, so the same conversion
		// rules hold; the java.time branches rely on the null check above, and OffsetDateTime uses
		// the JVM default zone.
		if (type == String.class) r = getString(column);
		else if (type == Boolean.class) r = getBoolean(column);
		else if (type == Byte.class) r = getByte(column);
		else if (type == Short.class) r = getShort(column);
		else if (type == Integer.class) r = getInt(column);
		else if (type == Long.class) r = getLong(column);
		else if (type == Float.class) r = getFloat(column);
		else if (type == Double.class) r = getDouble(column);
		else if (type == BigDecimal.class) r = getBigDecimal(column);
		else if (type == byte[].class) r = getBytes(column);
		else if (type == Date.class) r = getDate(column);
		else if (type == Time.class) r = getTime(column);
		else if (type == Timestamp.class) r = getTimestamp(column);
		else if (type == LocalDate.class) r = getDate(column).toLocalDate();
		else if (type == LocalTime.class) r = getTime(column).toLocalTime();
		else if (type == LocalDateTime.class) r = getTimestamp(column).toLocalDateTime();
		else if (type == OffsetDateTime.class) r = getTimestamp(column).toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
		else throw cannotConvert(v, type.getName());
		// Each branch yields an object of the asked class, boxed where the getter returns a
		// primitive, so this cast succeeds.
		return type.cast(r);
	}
	/**
	 * Type maps are not supported, by index or by label.
	 */
	@Override public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }

	// getters by label
	@Override public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
	/**
	 * Each label getter resolves the index with findColumn and delegates, so an unknown label
	 * fails before the cursor is checked.
	 */
	@Override public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
	@Override public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	@Override public String getString(String label) throws SQLException { return getString(findColumn(label)); }
	/**
	 * The N variants read the same as their plain forms.
	 */
	@Override public String getNString(String label) throws SQLException { return getString(findColumn(label)); }
	@Override public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
	@Override public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
	@Override public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
	@Override public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
	@Override public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
	@Override public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
	@Override public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
	@Override public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
	@Override @Deprecated public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
	@Override public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
	@Override public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
	@Override public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
	@Override public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
	@Override public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
	@Override public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
	@Override public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
	@Override public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
	@Override public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
	@Override public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
	@Override public Reader getNCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }

	// properties
	@Override public ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return conn.newMetaData(cmd, columns, conn.getColumnCaseAdjuster()); }
	/**
	 * Returns null: this result set keeps no Statement.
	 */
	@Override public Statement getStatement() throws SQLException { checkOpen(); return null; }
	@Override public int getType() throws SQLException { checkOpen(); return TYPE_FORWARD_ONLY; }
	@Override public int getConcurrency() throws SQLException { checkOpen(); return CONCUR_READ_ONLY; }
	/**
	 * Nothing here reacts to a commit, since the rows are already in memory.
	 */
	@Override public int getHoldability() throws SQLException { checkOpen(); return HOLD_CURSORS_OVER_COMMIT; }
	@Override public int getFetchDirection() throws SQLException { checkOpen(); return FETCH_FORWARD; }
	/**
	 * Only FETCH_FORWARD is accepted; a closed result set reports closed either way, because
	 * unsupported checks that first.
	 */
	@Override public void setFetchDirection(int direction) throws SQLException { if (direction != FETCH_FORWARD) throw unsupported(); checkOpen(); }
	@Override public int getFetchSize() throws SQLException { checkOpen(); return fetchSize; }
	/**
	 * 0 is allowed and is the initial value; only negatives are refused.
	 */
	@Override public void setFetchSize(int rows) throws SQLException { checkOpen(); if (rows < 0) throw new SQLException("fetchSize is negative."); fetchSize = rows; }
	/**
	 * No warnings are ever collected, so there is nothing to clear.
	 */
	@Override public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }
	@Override public void clearWarnings() throws SQLException { checkOpen(); }
	@Override public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to types this object already is; a null iface fails with a message naming
		// null.
		if (iface != null && iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface != null && iface.isInstance(this); }

	// scrolling, row changes and the types this driver does not serve
	@Override public String getCursorName() throws SQLException { throw unsupported(); }
	/**
	 * The cursor moves forward only through next, so positioning calls are refused.
	 */
	@Override public void beforeFirst() throws SQLException { throw unsupported(); }
	@Override public void afterLast() throws SQLException { throw unsupported(); }
	@Override public boolean first() throws SQLException { throw unsupported(); }
	@Override public boolean last() throws SQLException { throw unsupported(); }
	@Override public boolean absolute(int row) throws SQLException { throw unsupported(); }
	@Override public boolean relative(int rows) throws SQLException { throw unsupported(); }
	@Override public boolean previous() throws SQLException { throw unsupported(); }
	@Override public boolean rowUpdated() throws SQLException { throw unsupported(); }
	@Override public boolean rowInserted() throws SQLException { throw unsupported(); }
	@Override public boolean rowDeleted() throws SQLException { throw unsupported(); }
	/**
	 * Row changes and every update method are refused: the rows are a read-only snapshot and this
	 * class has no path to write them back.
	 */
	@Override public void insertRow() throws SQLException { throw unsupported(); }
	@Override public void deleteRow() throws SQLException { throw unsupported(); }
	@Override public void refreshRow() throws SQLException { throw unsupported(); }
	@Override public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	@Override public void moveToInsertRow() throws SQLException { throw unsupported(); }
	@Override public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	/**
	 * Unicode streams are refused; getCharacterStream gives the text instead.
	 */
	@Override @Deprecated public InputStream getUnicodeStream(int column) throws SQLException { throw unsupported(); }
	@Override @Deprecated public InputStream getUnicodeStream(String label) throws SQLException { throw unsupported(); }
	@Override public void updateNull(int column) throws SQLException { throw unsupported(); }
	@Override public void updateBoolean(int column, boolean x) throws SQLException { throw unsupported(); }
	@Override public void updateByte(int column, byte x) throws SQLException { throw unsupported(); }
	@Override public void updateShort(int column, short x) throws SQLException { throw unsupported(); }
	@Override public void updateInt(int column, int x) throws SQLException { throw unsupported(); }
	@Override public void updateLong(int column, long x) throws SQLException { throw unsupported(); }
	@Override public void updateFloat(int column, float x) throws SQLException { throw unsupported(); }
	@Override public void updateDouble(int column, double x) throws SQLException { throw unsupported(); }
	@Override public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw unsupported(); }
	@Override public void updateString(int column, String x) throws SQLException { throw unsupported(); }
	@Override public void updateBytes(int column, byte[] x) throws SQLException { throw unsupported(); }
	@Override public void updateDate(int column, Date x) throws SQLException { throw unsupported(); }
	@Override public void updateTime(int column, Time x) throws SQLException { throw unsupported(); }
	@Override public void updateTimestamp(int column, Timestamp x) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw unsupported(); }
	@Override public void updateObject(int column, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	@Override public void updateObject(int column, Object x) throws SQLException { throw unsupported(); }
	@Override public void updateNull(String label) throws SQLException { throw unsupported(); }
	@Override public void updateBoolean(String label, boolean x) throws SQLException { throw unsupported(); }
	@Override public void updateByte(String label, byte x) throws SQLException { throw unsupported(); }
	@Override public void updateShort(String label, short x) throws SQLException { throw unsupported(); }
	@Override public void updateInt(String label, int x) throws SQLException { throw unsupported(); }
	@Override public void updateLong(String label, long x) throws SQLException { throw unsupported(); }
	@Override public void updateFloat(String label, float x) throws SQLException { throw unsupported(); }
	@Override public void updateDouble(String label, double x) throws SQLException { throw unsupported(); }
	@Override public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw unsupported(); }
	@Override public void updateString(String label, String x) throws SQLException { throw unsupported(); }
	@Override public void updateBytes(String label, byte[] x) throws SQLException { throw unsupported(); }
	@Override public void updateDate(String label, Date x) throws SQLException { throw unsupported(); }
	@Override public void updateTime(String label, Time x) throws SQLException { throw unsupported(); }
	@Override public void updateTimestamp(String label, Timestamp x) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw unsupported(); }
	@Override public void updateObject(String label, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	@Override public void updateObject(String label, Object x) throws SQLException { throw unsupported(); }
	@Override public void updateRow() throws SQLException { throw unsupported(); }
	@Override public Ref getRef(int column) throws SQLException { throw unsupported(); }
	/**
	 * LOB, array and ref types are refused even for text or byte values; getString, getBytes and
	 * the stream getters read those.
	 */
	@Override public Blob getBlob(int column) throws SQLException { throw unsupported(); }
	@Override public Clob getClob(int column) throws SQLException { throw unsupported(); }
	@Override public Array getArray(int column) throws SQLException { throw unsupported(); }
	@Override public Ref getRef(String label) throws SQLException { throw unsupported(); }
	@Override public Blob getBlob(String label) throws SQLException { throw unsupported(); }
	@Override public Clob getClob(String label) throws SQLException { throw unsupported(); }
	@Override public Array getArray(String label) throws SQLException { throw unsupported(); }
	/**
	 * URL values are refused even when the text is a URL; getString returns it.
	 */
	@Override public URL getURL(int column) throws SQLException { throw unsupported(); }
	@Override public URL getURL(String label) throws SQLException { throw unsupported(); }
	@Override public void updateRef(int column, Ref x) throws SQLException { throw unsupported(); }
	@Override public void updateRef(String label, Ref x) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(int column, Blob x) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(String label, Blob x) throws SQLException { throw unsupported(); }
	@Override public void updateClob(int column, Clob x) throws SQLException { throw unsupported(); }
	@Override public void updateClob(String label, Clob x) throws SQLException { throw unsupported(); }
	@Override public void updateArray(int column, Array x) throws SQLException { throw unsupported(); }
	@Override public void updateArray(String label, Array x) throws SQLException { throw unsupported(); }
	/**
	 * RowId, NClob and SQLXML are refused like the other types this result set does not serve.
	 */
	@Override public RowId getRowId(int column) throws SQLException { throw unsupported(); }
	@Override public RowId getRowId(String label) throws SQLException { throw unsupported(); }
	@Override public void updateRowId(int column, RowId x) throws SQLException { throw unsupported(); }
	@Override public void updateRowId(String label, RowId x) throws SQLException { throw unsupported(); }
	@Override public void updateNString(int column, String x) throws SQLException { throw unsupported(); }
	@Override public void updateNString(String label, String x) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(int column, NClob x) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(String label, NClob x) throws SQLException { throw unsupported(); }
	@Override public NClob getNClob(int column) throws SQLException { throw unsupported(); }
	@Override public NClob getNClob(String label) throws SQLException { throw unsupported(); }
	@Override public SQLXML getSQLXML(int column) throws SQLException { throw unsupported(); }
	@Override public SQLXML getSQLXML(String label) throws SQLException { throw unsupported(); }
	@Override public void updateSQLXML(int column, SQLXML x) throws SQLException { throw unsupported(); }
	@Override public void updateSQLXML(String label, SQLXML x) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(int column, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(String label, InputStream x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateClob(int column, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateClob(String label, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(int column, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(String label, Reader x, long length) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(int column, Reader x) throws SQLException { throw unsupported(); }
	@Override public void updateNCharacterStream(String label, Reader x) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(int column, InputStream x) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(int column, InputStream x) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(int column, Reader x) throws SQLException { throw unsupported(); }
	@Override public void updateAsciiStream(String label, InputStream x) throws SQLException { throw unsupported(); }
	@Override public void updateBinaryStream(String label, InputStream x) throws SQLException { throw unsupported(); }
	@Override public void updateCharacterStream(String label, Reader x) throws SQLException { throw unsupported(); }
	/**
	 * The length-free stream and LOB update overloads are refused like the rest.
	 */
	@Override public void updateBlob(int column, InputStream x) throws SQLException { throw unsupported(); }
	@Override public void updateBlob(String label, InputStream x) throws SQLException { throw unsupported(); }
	@Override public void updateClob(int column, Reader x) throws SQLException { throw unsupported(); }
	@Override public void updateClob(String label, Reader x) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(int column, Reader x) throws SQLException { throw unsupported(); }
	@Override public void updateNClob(String label, Reader x) throws SQLException { throw unsupported(); }
}
