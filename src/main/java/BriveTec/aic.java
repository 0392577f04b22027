package BriveTec;

import java.sql.SQLException;

/**
 * The result set of a stored procedure's outputs: the same forward-only, read-only rows as yhc.
 */
public class aic extends yhc {
	public aic(rob conn, rhc cmd) throws SQLException {
		super(conn, cmd);
	}
}
