package cdata.jdbc.asana;

import BriveTec.aic;
import BriveTec.bic;
import BriveTec.hnb;
import BriveTec.qtb;
import BriveTec.rhc;
import BriveTec.rob;
import BriveTec.wmb;
import BriveTec.yhc;
import BriveTec.zhc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The Asana connection: the one place that builds the driver's statements, result sets,
 * result set metadata and SQLExceptions.
 */
public class AsanaConnection extends rob {
	public AsanaConnection(Properties props) {
		super(props);
	}

	@Override protected bic newStatement(rhc cmd, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return new AsanaStatement(cmd, resultSetType, resultSetConcurrency, resultSetHoldability); }
	@Override protected yhc newResultSet(rhc cmd) throws SQLException { return new AsanaResultSet(this, cmd); }
	@Override protected aic newSPResultSet(rhc cmd) throws SQLException { return new AsanaSPResultSet(this, cmd); }
	@Override protected zhc newMetaData(rhc cmd, wmb[] columns, qtb columnCaseAdjuster) throws SQLException { return new AsanaResultSetMetaData(cmd, columns, columnCaseAdjuster); }
	@Override protected SQLException wrap(hnb error) { return new AsanaSQLException(error); }
}
