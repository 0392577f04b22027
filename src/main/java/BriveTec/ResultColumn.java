/*
 * Holds one result column's description in final fields set by the constructor and read back
 * through getters.
 */
package BriveTec;

/**
 * One column of a result: its table, name, label, java.sql.Types type and size.
 */
public class ResultColumn {
	private final String tableName;
	private final String tableAlias;
	private final String name;
	private final String label;
	private final int dataType;
	private final int columnSize;

	public ResultColumn(String tableName, String tableAlias, String name, String label, int dataType, int columnSize) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		this.name = name;
		this.label = label;
		this.dataType = dataType;
		this.columnSize = columnSize;
	}

	public String getTableName() {
		return tableName;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getDataType() {
		return dataType;
	}

	public int getColumnSize() {
		return columnSize;
	}

	/**
	 * Every column reports read-only, whatever its table or type.
	 */
	public boolean isReadOnly() {
		return true;
	}
}
