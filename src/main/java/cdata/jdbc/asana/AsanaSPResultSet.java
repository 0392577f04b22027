package cdata.jdbc.asana;

import BriveTec.aic;
import BriveTec.rhc;
import BriveTec.rob;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The AsanaSPResultSet class extends aic to implement the ResultSet interface for stored procedure results.
 *
 */
public class AsanaSPResultSet extends aic implements ResultSet {
	/**
	 * Package-private, so only code in cdata.jdbc.asana builds stored procedure result sets.
	 */
	AsanaSPResultSet(rob conn, rhc cmd) throws SQLException {
		super(conn, cmd);
	}
	
}
