package cdata.jdbc.asana;

import BriveTec.ColumnCaseAdjuster;
import BriveTec.JdbcResultSetMetaData;
import BriveTec.ResultColumn;
import BriveTec.SqlCommand;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The AsanaResultSetMetaData class extends JdbcResultSetMetaData to implement the metadata interface for the {@link AsanaResultSet result set}.
 *
 */
public class AsanaResultSetMetaData extends JdbcResultSetMetaData implements ResultSetMetaData {
	/**
	 * Package-private constructor; this class adds no methods, so every ResultSetMetaData call is
	 * answered by JdbcResultSetMetaData.
	 */
	AsanaResultSetMetaData(SqlCommand cmd, ResultColumn[] columns, ColumnCaseAdjuster columnCaseAdjuster) throws SQLException {
		super(cmd, columns, columnCaseAdjuster);
	}	
}
