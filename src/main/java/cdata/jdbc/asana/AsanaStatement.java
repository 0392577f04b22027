package cdata.jdbc.asana;

import BriveTec.bic;
import BriveTec.rhc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The AsanaStatement class extends the bic class to implement the Statement interface.
 *
 */
public class AsanaStatement extends bic implements Statement {
	public AsanaStatement(rhc cmd, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		super(cmd, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	
	/**
	 * Always answers TYPE_FORWARD_ONLY and ignores the resultSetType given to the constructor, so
	 * callers should not expect scrolling.
	 */
	@Override
	public int getResultSetType() throws SQLException {
		return ResultSet.TYPE_FORWARD_ONLY;
	}

}
