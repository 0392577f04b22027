/*
 * Builds the driver's statements, result sets, procedure result sets and metadata as Asana types
 * on top of the shared connection. It also turns engine errors into SQLExceptions that carry the
 * engine error.
 */
package cdata.jdbc.asana;

import BriveTec.ColumnCaseAdjuster;
import BriveTec.EngineException;
import BriveTec.JdbcConnection;
import BriveTec.JdbcResultSet;
import BriveTec.JdbcResultSetMetaData;
import BriveTec.JdbcStatement;
import BriveTec.ProcedureResultSet;
import BriveTec.ResultColumn;
import BriveTec.SqlCommand;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The Asana connection: the one place that builds the driver's statements, result sets,
 * result set metadata and SQLExceptions.
 */
public class AsanaConnection extends JdbcConnection {
	public AsanaConnection(Properties props) {
		super(props);
	}

	/**
	 * Unlike the result sets, the statement is built without a reference to this connection.
	 */
	@Override protected JdbcStatement newStatement(SqlCommand cmd, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return new AsanaStatement(cmd, resultSetType, resultSetConcurrency, resultSetHoldability); }
	@Override protected JdbcResultSet newResultSet(SqlCommand cmd) throws SQLException { return new AsanaResultSet(this, cmd); }
	@Override protected ProcedureResultSet newSPResultSet(SqlCommand cmd) throws SQLException { return new AsanaSPResultSet(this, cmd); }
	@Override protected JdbcResultSetMetaData newMetaData(SqlCommand cmd, ResultColumn[] columns, ColumnCaseAdjuster columnCaseAdjuster) throws SQLException { return new AsanaResultSetMetaData(cmd, columns, columnCaseAdjuster); }
	/**
	 * Gives callers an SQLException that still exposes the engine error and its records.
	 */
	@Override protected SQLException wrap(EngineException error) { return new AsanaSQLException(error); }
}
