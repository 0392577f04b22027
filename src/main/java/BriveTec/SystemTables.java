/*
 * Answers queries on the sys_ tables from the scripts and never asks the service for their rows.
 * select picks the output columns and sets aside a TableName equality as tableFilter, so only that
 * table's script is read. It builds rows from the table's first pushed operation. The remaining
 * conditions are applied row by row through accepts, and each row is then projected onto the
 * output columns by its position in the schema.
 */
package BriveTec;

import java.util.ArrayList;
import java.util.List;

/**
 * The system tables of the scripts: sys_tables (asanaadoListTables), sys_tablecolumns
 * (asanaadoListColumns), sys_indexes (coreListIndexes) and sys_connect (asanaadoTestConnection).
 * Their rows come from the scripts themselves; conditions are applied to the rows.
 */
public class SystemTables {
	/**
	 * Matches the prefix in any case, but sys_data is excluded even though it carries the prefix.
	 */
	public static boolean isSystemTable(String tableName) {
		return TextUtil.startsWith(tableName, "sys_", true) && !TextUtil.textEquals(tableName, "sys_data");
	}

	public static QueryEngine.Result select(SqlStatement statement, QueryEngine engine) throws EngineException {
		TableSchema schema = TableSchema.forTable(statement.getTableName());
		List<ColumnInfo> output = new ArrayList<>();
		// No listed columns means SELECT *, so the output takes every schema column in schema
		// order.
		if (statement.getColumns().isEmpty())
			output.addAll(schema.getColumns());
		for (SelectedColumn c : statement.getColumns())
			output.add(QueryEngine.column(schema, c.getName()));
		String tableFilter = null;
		List<ColumnExpression> conditions = new ArrayList<>();
		for (ColumnExpression condition : statement.getConditions()) {
			// Only an equality on TableName is lifted, and if several appear the last one wins.
			// For the list-tables operation it stays a row condition, because those rows are not
			// built per table.
			if (QueryEngine.column(schema, condition.getColumnName()).getName().equals("TableName") && condition.getOperator() == Operator.EQUAL && !schema.getOperations().contains("asanaadoListTables"))
				tableFilter = condition.getValues().get(0);
			else
				conditions.add(condition);
		}
		List<Object[]> all = new ArrayList<>();
		// Only the first operation decides the rows. A script with no operation falls to default.
		String operation = schema.getOperations().isEmpty() ? "" : schema.getOperations().get(0);
		switch (operation) {
			case "asanaadoListTables":
				for (String[] table : AsanaRsdSchemas.getAsanaSchema().getTables()) {
					String name = TableSchema.userName(table[2]);
					all.add(new Object[] {name, "Asana", "Asana", table[0], name});
				}
				break;
			case "asanaadoListColumns":
			case "coreListIndexes":
				// With no filter, every table in the schema is read, so one script is parsed per
				// table.
				for (String name : tableFilter == null ? tableNames() : new String[] {tableFilter}) {
					TableSchema table = TableSchema.forTable(name);
					for (ColumnInfo c : table.getColumns()) {
						boolean key = TextUtil.toBoolean(c.getProperty("key"), false);
						// A missing xs:type reports as "string", and desc is preferred over
						// description.
						String type = TextUtil.isNullOrEmpty(c.getProperty("xs:type")) ? "string" : c.getProperty("xs:type").toLowerCase();
						String description = c.getProperty("desc") != null ? c.getProperty("desc") : c.getProperty("description");
						if (operation.equals("asanaadoListColumns"))
							all.add(new Object[] {c.getName(), key, type, c.isReadOnly(), description});
						else if (key)
							all.add(new Object[] {"PK_" + table.getName(), c.getName(), "Asana", "Asana", table.getName(), true, true, "PRIMARY", "A"});
					}
				}
				break;
			default:
				// The request adds no rows, so the result holds only the column list.
				engine.getClient().send("GET", "users/me", null);
		}
		QueryEngine.Result result = new QueryEngine.Result(output);
		for (Object[] row : all) {
			if (accepts(schema, row, conditions)) {
				Object[] values = new Object[output.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = row[schema.getColumns().indexOf(output.get(i))];
				result.rows.add(values);
			}
		}
		return result;
	}

	/**
	 * All conditions must match; an empty list accepts every row.
	 */
	private static boolean accepts(TableSchema schema, Object[] row, List<ColumnExpression> conditions) {
		for (ColumnExpression condition : conditions) {
			ColumnInfo c = schema.getColumn(condition.getColumnName());
			if (!QueryEngine.matches(row[schema.getColumns().indexOf(c)], condition, c.getDataType()))
				return false;
		}
		return true;
	}

	private static String[] tableNames() throws SchemaException {
		List<String[]> tables = AsanaRsdSchemas.getAsanaSchema().getTables();
		String[] names = new String[tables.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = TableSchema.userName(tables.get(i)[2]);
		return names;
	}
}
