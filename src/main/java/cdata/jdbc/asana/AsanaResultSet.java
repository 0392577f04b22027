package cdata.jdbc.asana;

import BriveTec.rhc;
import BriveTec.rob;
import BriveTec.yhc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The AsanaResultSet class extends yhc to implement the ResultSet interface.
 *
 */
public class AsanaResultSet extends yhc implements ResultSet {
	/**
	 * Package-private, so only classes in cdata.jdbc.asana can construct result sets.
	 */
	AsanaResultSet(rob conn, rhc cmd) throws SQLException {
		super(conn, cmd);
	}

}
