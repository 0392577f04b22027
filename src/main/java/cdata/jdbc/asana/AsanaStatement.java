/*
 * Passes a SqlCommand and the caller's result set type, concurrency and holdability to
 * JdbcStatement, but reports every result set as forward-only.
 */
package cdata.jdbc.asana;

import BriveTec.JdbcStatement;
import BriveTec.SqlCommand;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The AsanaStatement class extends the JdbcStatement class to implement the Statement interface.
 *
 */
public class AsanaStatement extends JdbcStatement implements Statement {
	public AsanaStatement(SqlCommand cmd, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		super(cmd, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	
	@Override
	public int getResultSetType() throws SQLException {
		// Fixed answer: the resultSetType given to the constructor is not consulted here.
		return ResultSet.TYPE_FORWARD_ONLY;
	}

}
