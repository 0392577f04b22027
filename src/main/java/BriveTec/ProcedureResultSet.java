package BriveTec;

import java.sql.SQLException;

/**
 * The result set of a stored procedure's outputs: the same forward-only, read-only rows as JdbcResultSet.
 */
public class ProcedureResultSet extends JdbcResultSet {
	public ProcedureResultSet(JdbcConnection conn, SqlCommand cmd) throws SQLException {
		super(conn, cmd);
	}
}
