package cdata.jdbc.asana;

import BriveTec.qtb;
import BriveTec.rhc;
import BriveTec.wmb;
import BriveTec.zhc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The AsanaResultSetMetaData class extends zhc to implement the metadata interface for the {@link AsanaResultSet result set}.
 *
 */
public class AsanaResultSetMetaData extends zhc implements ResultSetMetaData {
	/**
	 * Package-private constructor; this class adds no methods, so every ResultSetMetaData call is
	 * answered by zhc.
	 */
	AsanaResultSetMetaData(rhc cmd, wmb[] columns, qtb columnCaseAdjuster) throws SQLException {
		super(cmd, columns, columnCaseAdjuster);
	}	
}
