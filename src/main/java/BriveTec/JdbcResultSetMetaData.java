/*
 * Describes the columns of a result set, backed by an array of ResultColumn that is read with
 * 1-based JDBC indexes, each checked by column() before use. Names and labels pass through the
 * case adjuster, and the type code picks the type name, the Java class name, case sensitivity and
 * signedness. Scale, schema, catalog, nullability, searchability, auto-increment and currency are
 * fixed answers, but each still checks the index, so a bad index always throws.
 */
package BriveTec;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a result set: one entry per ResultColumn, with names and labels passed through
 * the connection's column-case adjuster.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {
	/**
	 * Never null: a null array becomes an empty one, so the count is 0 and every index throws.
	 */
	private final ResultColumn[] columns;
	private final ColumnCaseAdjuster columnCaseAdjuster;

	public JdbcResultSetMetaData(SqlCommand cmd, ResultColumn[] columns, ColumnCaseAdjuster columnCaseAdjuster) throws SQLException {
		this.columns = columns == null ? new ResultColumn[0] : columns;
		// A missing adjuster is replaced by a default ColumnAdjuster instance so that name and
		// label calls never meet a null adjuster.
		this.columnCaseAdjuster = columnCaseAdjuster == null ? new ColumnCaseAdjuster() : columnCaseAdjuster;
	}

	/**
	 * Turns a 1-based index into the array slot. With 2 columns, index 1 reads slot 0, and index 3
	 * or 0 throws "out of range 1..2".
	 */
	private ResultColumn column(int column) throws SQLException {
		if (column < 1 || column > columns.length) throw new SQLException("Column index " + column + " is out of range 1.." + columns.length + ".");
		return columns[column - 1];
	}

	/**
	 * Character and large-text types; these decide case sensitivity and the String class fallback.
	 */
	private static boolean isCharacter(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR || type == Types.CLOB || type == Types.NCLOB;
	}

	/**
	 * Types reported as signed; BIT and BOOLEAN are not in the list.
	 */
	private static boolean isNumeric(int type) {
		switch (type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return true;
			default: return false;
		}
	}

	@Override public int getColumnCount() throws SQLException { return columns.length; }
	@Override public String getColumnName(int column) throws SQLException { return columnCaseAdjuster.adjust(column(column).getName()); }
	/**
	 * A null label falls back to the name, but an empty label is kept as it is.
	 */
	@Override public String getColumnLabel(int column) throws SQLException { ResultColumn c = column(column); return columnCaseAdjuster.adjust(c.getLabel() != null ? c.getLabel() : c.getName()); }
	@Override public int getColumnType(int column) throws SQLException { return column(column).getDataType(); }
	/**
	 * JDBCType.valueOf throws IllegalArgumentException for a code it does not know, so such a code
	 * is reported as OTHER.
	 */
	@Override public String getColumnTypeName(int column) throws SQLException {
		int type = getColumnType(column);
		try {
			return JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			return JDBCType.OTHER.getName();
		}
	}
	/**
	 * TINYINT and SMALLINT widen to Integer, FLOAT to Double, and TIMESTAMP_WITH_TIMEZONE to
	 * Timestamp; any other code is String when it is a character type, else Object.
	 */
	@Override public String getColumnClassName(int column) throws SQLException {
		switch (getColumnType(column)) {
			case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
			case Types.DECIMAL: case Types.NUMERIC: return java.math.BigDecimal.class.getName();
			case Types.DATE: return java.sql.Date.class.getName();
			case Types.TIME: return java.sql.Time.class.getName();
			case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return java.sql.Timestamp.class.getName();
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
			default: return isCharacter(getColumnType(column)) ? String.class.getName() : Object.class.getName();
		}
	}
	/**
	 * Display size and precision both report the same column size.
	 */
	@Override public int getColumnDisplaySize(int column) throws SQLException { return column(column).getColumnSize(); }
	@Override public int getPrecision(int column) throws SQLException { return column(column).getColumnSize(); }
	/**
	 * The call to column() only validates the index; the scale is always 0.
	 */
	@Override public int getScale(int column) throws SQLException { column(column); return 0; }
	@Override public String getTableName(int column) throws SQLException { return column(column).getTableName(); }
	@Override public String getSchemaName(int column) throws SQLException { column(column); return ""; }
	@Override public String getCatalogName(int column) throws SQLException { column(column); return ""; }
	@Override public boolean isReadOnly(int column) throws SQLException { return column(column).isReadOnly(); }
	@Override public boolean isWritable(int column) throws SQLException { return !isReadOnly(column); }
	@Override public boolean isDefinitelyWritable(int column) throws SQLException { return !isReadOnly(column); }
	/**
	 * Every column is reported as nullable.
	 */
	@Override public int isNullable(int column) throws SQLException { column(column); return columnNullable; }
	@Override public boolean isCaseSensitive(int column) throws SQLException { return isCharacter(getColumnType(column)); }
	@Override public boolean isSearchable(int column) throws SQLException { column(column); return true; }
	@Override public boolean isSigned(int column) throws SQLException { return isNumeric(getColumnType(column)); }
	@Override public boolean isAutoIncrement(int column) throws SQLException { column(column); return false; }
	@Override public boolean isCurrency(int column) throws SQLException { column(column); return false; }
	/**
	 * Unwraps only to a type this object already is; a null interface throws with "null" in the
	 * message.
	 */
	@Override public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface != null && iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface != null && iface.isInstance(this); }
}
