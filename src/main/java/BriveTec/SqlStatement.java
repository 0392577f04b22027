package BriveTec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed SQL statement:
 * SELECT * | col, ... FROM table [WHERE cond AND ...] [LIMIT n];
 * INSERT INTO table (col, ...) VALUES (value, ...); UPDATE table SET col = value, ... [WHERE ...];
 * DELETE FROM table [WHERE ...]; EXEC[UTE] name [param = value, ...].
 * A condition is column op value with op one of = &lt; &lt;= &gt; &gt;= LIKE, or column IN (value, ...).
 * A value is a '?' parameter, a quoted string, a number, TRUE, FALSE or NULL.
 */
public class SqlStatement {
	/** The kinds of statement. */
	public enum Kind { SELECT, INSERT, UPDATE, DELETE, EXEC }

	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private final Map<Integer, Object> parameters;
	private int parameterIndex;

	private Kind kind;
	private String tableName;
	private final ItemList<SelectedColumn> columns = new ItemList<>();
	private final List<ColumnExpression> conditions = new ArrayList<>();
	private String limit;
	private final Map<String, Object> values = new LinkedHashMap<>();

	private SqlStatement(Map<Integer, Object> parameters) {
		this.parameters = parameters;
	}

	/** Parses sql, with parameters holding the values bound to its '?' by 1-based index. */
	public static SqlStatement parse(String sql, Map<Integer, Object> parameters) throws QueryException {
		SqlStatement s = new SqlStatement(parameters);
		s.tokenize(sql == null ? "" : sql);
		s.parseStatement();
		return s;
	}

	private void tokenize(String sql) throws QueryException {
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (Character.isWhitespace(c) || c == ';') {
				i++;
			} else if (c == '\'') {
				StringBuilder b = new StringBuilder("'");
				for (i++; ; i++) {
					if (i >= sql.length())
						throw ErrorFactory.create(393216, "Unterminated string in SQL: {0}", sql);
					if (sql.charAt(i) == '\'') {
						if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
							b.append('\'');
							i++;
						} else
							break;
					} else
						b.append(sql.charAt(i));
				}
				tokens.add(b.toString());
				i++;
			} else if (c == '[' || c == '"' || c == '`') {
				int end = sql.indexOf(c == '[' ? ']' : c, i + 1);
				if (end < 0)
					throw ErrorFactory.create(393216, "Unterminated name in SQL: {0}", sql);
				tokens.add(sql.substring(i + 1, end));
				i = end + 1;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1))) {
				int start = i++;
				while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '.'))
					i++;
				tokens.add(sql.substring(start, i));
			} else if ((c == '<' || c == '>' || c == '!') && i + 1 < sql.length() && (sql.charAt(i + 1) == '=' || sql.charAt(i + 1) == '>')) {
				tokens.add(sql.substring(i, i + 2));
				i += 2;
			} else {
				tokens.add(String.valueOf(c));
				i++;
			}
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String word) {
		if (peek().equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String word) throws QueryException {
		if (!accept(word))
			throw ErrorFactory.create(393216, "Expected {0} but found ''{1}''", word, peek());
	}

	private String name() throws QueryException {
		String t = peek();
		if (t.isEmpty() || t.startsWith("'") || "(),=?*".contains(t))
			throw ErrorFactory.create(393216, "Expected a name but found ''{0}''", t);
		pos++;
		int dot = t.lastIndexOf('.');
		return dot > 0 ? t.substring(dot + 1) : t;
	}

	private void parseStatement() throws QueryException {
		if (accept("SELECT")) {
			kind = Kind.SELECT;
			if (!accept("*")) {
				do
					columns.add(new SelectedColumn(name()));
				while (accept(","));
			}
			expect("FROM");
			tableName = name();
			parseWhere();
			if (accept("LIMIT"))
				limit = valueText(value());
		} else if (accept("INSERT")) {
			kind = Kind.INSERT;
			expect("INTO");
			tableName = name();
			List<String> names = new ArrayList<>();
			expect("(");
			do
				names.add(name());
			while (accept(","));
			expect(")");
			expect("VALUES");
			expect("(");
			for (int i = 0; i < names.size(); i++) {
				if (i > 0)
					expect(",");
				values.put(names.get(i), value());
			}
			expect(")");
		} else if (accept("UPDATE")) {
			kind = Kind.UPDATE;
			tableName = name();
			expect("SET");
			parseAssignments();
			parseWhere();
		} else if (accept("DELETE")) {
			kind = Kind.DELETE;
			expect("FROM");
			tableName = name();
			parseWhere();
		} else if (accept("EXEC") || accept("EXECUTE")) {
			kind = Kind.EXEC;
			tableName = name();
			if (pos < tokens.size())
				parseAssignments();
		} else {
			throw ErrorFactory.create(393216, "Unsupported SQL statement: ''{0}''", peek());
		}
		if (pos < tokens.size())
			throw ErrorFactory.create(393216, "Unexpected ''{0}'' in SQL", peek());
	}

	private void parseAssignments() throws QueryException {
		do {
			String column = name();
			expect("=");
			values.put(column, value());
		} while (accept(","));
	}

	private void parseWhere() throws QueryException {
		if (!accept("WHERE"))
			return;
		do {
			String column = name();
			Operator op;
			List<String> list = new ArrayList<>();
			if (accept("IN")) {
				op = Operator.IN;
				expect("(");
				do
					list.add(valueText(value()));
				while (accept(","));
				expect(")");
			} else {
				op = Operator.fromSymbol(peek());
				if (op == null || op == Operator.IN)
					throw ErrorFactory.create(393216, "Unsupported operator ''{0}''", peek());
				pos++;
				list.add(valueText(value()));
			}
			conditions.add(new ColumnExpression(column, op, list));
		} while (accept("AND"));
	}

	/** The next value: a bound parameter's object, a string, or the literal's text; null for NULL. */
	private Object value() throws QueryException {
		String t = peek();
		pos++;
		if (t.equals("?")) {
			int index = ++parameterIndex;
			if (!parameters.containsKey(index))
				throw ErrorFactory.create(393216, "No value is bound to parameter {0}", index);
			return parameters.get(index);
		}
		if (t.startsWith("'"))
			return t.substring(1);
		if (t.equalsIgnoreCase("NULL"))
			return null;
		if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE"))
			return Boolean.valueOf(t);
		if (t.isEmpty() || !Character.isLetterOrDigit(t.charAt(0)) && t.charAt(0) != '-')
			throw ErrorFactory.create(393216, "Expected a value but found ''{0}''", t);
		return t;
	}

	/** The text of a value: dates in ISO form, null as null. */
	public static String valueText(Object value) {
		if (value == null)
			return null;
		if (value instanceof java.sql.Timestamp)
			return ((java.sql.Timestamp) value).toInstant().toString();
		return value.toString();
	}

	/**
	 * Turns a statement on sys_data into one on the table that its Table input names, the input
	 * given as a condition or a value.
	 */
	public void useTableInput() throws QueryException {
		Object table = values.remove(values.keySet().stream().filter("Table"::equalsIgnoreCase).findFirst().orElse(""));
		for (java.util.Iterator<ColumnExpression> it = conditions.iterator(); it.hasNext();) {
			ColumnExpression c = it.next();
			if (c.getColumnName().equalsIgnoreCase("Table")) {
				table = c.getValues().get(0);
				it.remove();
			}
		}
		if (table == null)
			throw ErrorFactory.create(393218, "The input {0} is required for {1}", "Table", tableName);
		tableName = table.toString();
	}

	public Kind getKind() {
		return kind;
	}

	public String getTableName() {
		return tableName;
	}

	/** The selected columns; empty for SELECT *. */
	public ItemList<SelectedColumn> getColumns() {
		return columns;
	}

	public List<ColumnExpression> getConditions() {
		return conditions;
	}

	public String getLimit() {
		return limit;
	}

	/** The values of INSERT and UPDATE columns and of EXEC inputs, by name in statement order. */
	public Map<String, Object> getValues() {
		return values;
	}
}
