package cdata.jdbc.asana;

import BriveTec.JdbcConnection;
import BriveTec.ProcedureResultSet;
import BriveTec.SqlCommand;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The AsanaSPResultSet class extends ProcedureResultSet to implement the ResultSet interface for stored procedure results.
 *
 */
public class AsanaSPResultSet extends ProcedureResultSet implements ResultSet {
	/**
	 * Package-private, so only code in cdata.jdbc.asana builds stored procedure result sets.
	 */
	AsanaSPResultSet(JdbcConnection conn, SqlCommand cmd) throws SQLException {
		super(conn, cmd);
	}
	
}
