package BriveTec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a table's conditions, limit and selected columns into one request. A subclass decides
 * which conditions the service can apply (addCondition) and builds the request (build); the
 * conditions it refuses are kept in postFilters, for the driver to apply to the rows.
 */
public abstract class TableQuery {
	private static final Pattern placeholder = Pattern.compile("\\{([^}]+)\\}");

	protected String tableName;
	protected OperationType operationType;
	protected TableSchema schema;
	protected Properties tableInfo;
	protected SqlStatement selection;
	protected Map<String, FilterParam> params = new LinkedHashMap<>();
	protected List<PendingFilter> postFilters = new ArrayList<>();

	/** Sets the table, operation and statement the query is built for. */
	public void init(String tableName, OperationType operationType, TableSchema schema, SqlStatement selection) {
		this.tableName = tableName;
		this.operationType = operationType;
		this.schema = schema;
		this.tableInfo = schema.getInfo();
		this.selection = selection;
	}

	/** Adds the condition to params, or returns false when the service cannot apply it. */
	public abstract boolean addCondition(Operator operator, Operand column, Operand compareToColumn, boolean isHaving) throws QueryException;

	/** Rewrites a parameter value into the form the service expects. */
	public void formatParam(FilterParam f) throws QueryException {
	}

	/**
	 * Hands a condition to addCondition. The parameters it adds are formatted and listed in
	 * phases; a refused condition is kept in postFilters and false is returned.
	 */
	public boolean handleExpression(Expression expression, ArrayList<FilterParam> phases, boolean isHaving) throws QueryException {
		if (expression instanceof ColumnExpression) {
			ColumnExpression condition = (ColumnExpression) expression;
			ColumnInfo column = schema.getColumn(condition.getColumnName());
			if (column == null)
				throw ErrorFactory.create(393217, "Column {0} was not found in table {1}", condition.getColumnName(), tableName);
			List<FilterParam> before = new ArrayList<>(params.values());
			if (addCondition(condition.getOperator(), Operand.column(column), condition.getValueOperand(), isHaving)) {
				for (FilterParam f : params.values()) {
					if (!before.contains(f)) {
						formatParam(f);
						phases.add(f);
					}
				}
				return true;
			}
		}
		postFilters.add(new PendingFilter(expression, FilterPhase.Where));
		return false;
	}

	/** Hands the LIMIT on; returns false when the driver must apply it to the rows. */
	public boolean applyLimit(Expression expr) throws QueryException {
		return false;
	}

	/** The request for the statement. */
	public abstract String build() throws QueryException;

	public Map<String, FilterParam> getParams() {
		return params;
	}

	public List<PendingFilter> getPostFilters() {
		return postFilters;
	}

	/**
	 * Fills the first template whose placeholders all stand in params. With appendQuery, the
	 * other params go into the query string. Values are URL-encoded when encode is set.
	 */
	protected String buildRequest(Map<String, FilterParam> params, String[] templates, boolean encode, boolean appendQuery) throws QueryException {
		Map<String, Map.Entry<String, FilterParam>> byName = new LinkedHashMap<>();
		for (Map.Entry<String, FilterParam> e : params.entrySet())
			if (e.getKey() != null && e.getValue().getValue() != null)
				byName.put(e.getKey().toLowerCase(), e);
		List<String> missing = new ArrayList<>();
		for (String template : templates) {
			missing.clear();
			Matcher m = placeholder.matcher(template);
			while (m.find())
				if (!byName.containsKey(m.group(1).toLowerCase()))
					missing.add(m.group(1));
			if (!missing.isEmpty())
				continue;
			StringBuilder request = new StringBuilder();
			m = placeholder.matcher(template);
			while (m.find())
				m.appendReplacement(request, Matcher.quoteReplacement(encode(byName.remove(m.group(1).toLowerCase()).getValue().getValue(), encode)));
			m.appendTail(request);
			if (appendQuery) {
				for (Map.Entry<String, FilterParam> e : byName.values())
					request.append(request.indexOf("?") < 0 ? '?' : '&').append(encode(e.getKey(), encode)).append('=').append(encode(e.getValue().getValue(), encode));
			}
			return request.toString();
		}
		throw ErrorFactory.create(393218, "Column {0} is required to retrieve the results from {1} table", String.join(", ", missing), tableName);
	}

	private static String encode(String value, boolean encode) {
		return encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value;
	}
}
