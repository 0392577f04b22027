package BriveTec;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The command that runs one SQL text through the engine: it holds the SQL, its bound '?'
 * parameters and, once executed, the result columns and rows or the update count.
 */
public class SqlCommand {
	private final JdbcConnection connection;
	private String sql;
	private final TreeMap<Integer, Object> parameters = new TreeMap<>();
	private int maxRows;
	private ResultColumn[] columns = new ResultColumn[0];
	private List<Object[]> rows = new ArrayList<>();
	private int updateCount = -1;
	private boolean procedure;

	public SqlCommand(JdbcConnection connection, String sql) {
		this.connection = connection;
		this.sql = sql;
	}

	public JdbcConnection getConnection() {
		return connection;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/** Binds the value of the '?' at the 1-based index. */
	public void setParameter(int index, Object value) {
		parameters.put(index, value);
	}

	public void clearParameters() {
		parameters.clear();
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * Runs the SQL. Returns true when it produced rows (SELECT, EXEC), false when it produced an
	 * update count (INSERT, UPDATE, DELETE).
	 */
	public boolean execute() throws EngineException {
		SqlStatement statement = SqlStatement.parse(sql, parameters);
		QueryEngine engine = new QueryEngine(connection);
		if (TextUtil.textEquals(statement.getTableName(), "sys_data") && statement.getKind() != SqlStatement.Kind.EXEC)
			statement.useTableInput();
		procedure = false;
		updateCount = -1;
		QueryEngine.Result result;
		switch (statement.getKind()) {
			case SELECT:
				result = SystemTables.isSystemTable(statement.getTableName()) ? SystemTables.select(statement, engine) : engine.select(statement, maxRows);
				break;
			case EXEC:
				procedure = true;
				result = new ProcedureRunner(connection, engine.getClient()).run(statement, parameters);
				break;
			default:
				columns = new ResultColumn[0];
				rows = new ArrayList<>();
				updateCount = engine.update(statement);
				return false;
		}
		columns = result.columns.toArray(new ResultColumn[0]);
		rows = result.rows;
		return true;
	}

	/** True when the rows are a procedure's outputs. */
	public boolean isProcedure() {
		return procedure;
	}

	public ResultColumn[] getColumns() {
		return columns;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public int getUpdateCount() {
		return updateCount;
	}
}
