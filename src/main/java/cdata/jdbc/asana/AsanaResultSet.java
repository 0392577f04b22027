package cdata.jdbc.asana;

import BriveTec.JdbcConnection;
import BriveTec.JdbcResultSet;
import BriveTec.SqlCommand;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The AsanaResultSet class extends JdbcResultSet to implement the ResultSet interface.
 *
 */
public class AsanaResultSet extends JdbcResultSet implements ResultSet {
	/**
	 * Package-private, so only classes in cdata.jdbc.asana can construct result sets.
	 */
	AsanaResultSet(JdbcConnection conn, SqlCommand cmd) throws SQLException {
		super(conn, cmd);
	}

}
