/*
 * Runs one parsed statement against the table that a TableSchema describes. select builds one GET
 * request through AsanaTableQuery and follows its pages. It flattens each record into rows with
 * RecordReader and drops rows that fail the conditions the request could not carry, until the row
 * cap is met. update maps the statement kind to an HTTP method, lets the query place key
 * conditions in the request, and builds a JSON body from each written column's other:insert,
 * other:update or other:delete name.
 */
package BriveTec;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out SELECT, INSERT, UPDATE and DELETE on an Asana table: reads the table's script,
 * lets AsanaTableQuery turn the statement into a request, sends it, and turns the records into
 * rows, applying the conditions and the LIMIT that the request could not carry.
 */
public class QueryEngine {
	private final JdbcConnection connection;
	private final AsanaClient client;

	/** The columns and rows of a SELECT. */
	public static class Result {
		public final List<ColumnInfo> columns;
		public final List<Object[]> rows = new ArrayList<>();

		Result(List<ColumnInfo> columns) {
			this.columns = columns;
		}
	}

	public QueryEngine(JdbcConnection connection) {
		this.connection = connection;
		// One client per engine, used by select and update and handed out through getClient.
		this.client = new AsanaClient(connection);
	}

	public AsanaClient getClient() {
		return client;
	}

	/** A query of the table, set up with the connection's defaults. */
	private AsanaTableQuery newQuery(SqlStatement statement, TableSchema schema, OperationType type) {
		AsanaTableQuery q = new AsanaTableQuery();
		q.init(schema.getName(), type, schema, statement);
		q.setWorkspaceGid(connection.getProperty("WorkspaceId"));
		q.setProjectGid(connection.getProperty("ProjectId"));
		q.setIncludeCustomFields(TextUtil.toBoolean(connection.getProperty("IncludeCustomFields"), false));
		q.setSkipWorkspaceFilter(TextUtil.toBoolean(connection.getProperty("SkipWorkspaceFilter"), false));
		// Typeahead is turned on only when the connection asks for it and the table also names a
		// typeahead resource type.
		q.setTypeahead(TextUtil.toBoolean(connection.getProperty("Typeahead"), false) && schema.getProperty("other:typeaheadResourceType") != null);
		String searchText = connection.getProperty("SearchText");
		q.setSearchText(searchText == null ? "" : searchText);
		return q;
	}

	/** The column or input of that name, or an error naming it. */
	static ColumnInfo column(TableSchema schema, String name) throws QueryException {
		ColumnInfo c = schema.getColumn(name);
		if (c == null)
			throw ErrorFactory.create(393217, "Column {0} was not found in table {1}", name, schema.getName());
		return c;
	}

	public Result select(SqlStatement statement, int maxRows) throws EngineException {
		TableSchema schema = TableSchema.forTable(statement.getTableName());
		List<ColumnInfo> output = new ArrayList<>();
		// For SELECT *, every schema column is written back into the statement, so the condition
		// loop below sees them as selected.
		if (statement.getColumns().isEmpty()) {
			output.addAll(schema.getColumns());
			for (ColumnInfo c : output)
				statement.getColumns().add(new SelectedColumn(c.getName()));
		} else {
			for (SelectedColumn c : statement.getColumns())
				output.add(column(schema, c.getName()));
		}
		AsanaTableQuery q = newQuery(statement, schema, OperationType.SELECT);
		// column() runs first, so an unknown condition column fails before the query sees it. The
		// query then either puts the condition in the request or keeps it as a post filter.
		for (ColumnExpression condition : statement.getConditions()) {
			ColumnInfo c = column(schema, condition.getColumnName());
			q.handleExpression(condition, new ArrayList<>(), false);
			// A condition column that is not selected is added to the statement's columns only,
			// never to output, so it does not appear in the result rows.
			if (!TextUtil.inArray(names(statement.getColumns()), c.getName()))
				statement.getColumns().add(new SelectedColumn(c.getName()));
		}
		// -1 means no cap.
		int limit = statement.getLimit() == null ? -1 : TextUtil.toInt(statement.getLimit(), -1);
		if (statement.getLimit() != null)
			q.applyLimit(new LimitExpression(statement.getLimit()));
		// maxRows only tightens the cap: LIMIT 50 with maxRows 20 gives 20, no LIMIT with maxRows
		// 20 gives 20, and maxRows 0 keeps the LIMIT.
		if (maxRows > 0 && (limit < 0 || maxRows < limit))
			limit = maxRows;
		String request = q.build();
		Result result = new Result(output);
		boolean customPaging = TextUtil.toBoolean(schema.getProperty("other:useCustomPagination"), false);
		while (request != null) {
			JSONObject page = client.send("GET", request, null);
			Object data = page.opt("data");
			// An array is used as is and a single object is wrapped as one record. A missing data
			// becomes one empty record, which can still produce a row.
			JSONArray records = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data == null ? new JSONObject() : data);
			for (int i = 0; i < records.length() && (limit < 0 || result.rows.size() < limit); i++) {
				// With subrepeatelementxpath, one record can yield several rows, so the cap is
				// checked again for each row.
				for (JSONObject record : RecordReader.rowsOf(records.getJSONObject(i), schema.getSetting("subrepeatelementxpath"))) {
					if (accepts(schema, record, q) && (limit < 0 || result.rows.size() < limit)) {
						Object[] row = new Object[output.size()];
						for (int c = 0; c < row.length; c++)
							row[c] = RecordReader.read(output.get(c), record, q.getParams());
						result.rows.add(row);
					}
				}
			}
			// Paging ends at the cap or at an empty page.
			if (limit >= 0 && result.rows.size() >= limit || records.length() == 0)
				break;
			// Asana's next_page offset is preferred. Otherwise, with custom pagination, a full
			// page continues from the last record: with a limit param of 100 and 100 records, the
			// next request sets created_at.before to that record's created_at.
			JSONObject next = page.optJSONObject("next_page");
			if (next != null)
				request = withParam(request, "offset", next.getString("offset"));
			else if (customPaging && records.length() >= TextUtil.toInt(q.getParams().get("limit").getValue(), 100))
				request = withParam(request, "created_at.before", records.getJSONObject(records.length() - 1).getString("created_at"));
			else
				request = null;
		}
		return result;
	}

	private static String[] names(List<SelectedColumn> columns) {
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = columns.get(i).getName();
		return names;
	}

	/** The request with name=value set in its query string. */
	private static String withParam(String request, String name, String value) {
		String encoded = java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8) + "=";
		// Drops any existing name= pair and a trailing '?' or '&'. For example,
		// "tasks?offset=a&limit=5" becomes "tasks?limit=5&offset=b", and "tasks?offset=a" becomes
		// "tasks" and then "tasks?offset=b".
		String cleaned = request.replaceAll("([?&])" + java.util.regex.Pattern.quote(encoded) + "[^&]*&?", "$1").replaceAll("[?&]$", "");
		return cleaned + (cleaned.contains("?") ? "&" : "?") + encoded + java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** True when the record meets every condition the request did not carry. */
	private static boolean accepts(TableSchema schema, JSONObject record, TableQuery q) {
		// Stops at the first failing filter. The column exists because select already checked
		// every condition column.
		for (PendingFilter f : q.getPostFilters()) {
			ColumnExpression condition = (ColumnExpression) f.getExpression();
			ColumnInfo column = schema.getColumn(condition.getColumnName());
			if (!matches(RecordReader.read(column, record, q.getParams()), condition, column.getDataType()))
				return false;
		}
		return true;
	}

	/** Compares a row value with a condition's values, as the column's type orders them. */
	static boolean matches(Object value, ColumnExpression condition, int sqlType) {
		List<String> values = condition.getValues();
		// A missing row value or a NULL condition value never matches, whatever the operator.
		if (value == null || values.get(0) == null)
			return false;
		switch (condition.getOperator()) {
			case IN:
				for (String v : values)
					if (compare(value, v, sqlType) == 0)
						return true;
				return false;
			case LIKE:
				return like(value.toString(), values.get(0));
			case EQUAL: return compare(value, values.get(0), sqlType) == 0;
			case BIGGER: return compare(value, values.get(0), sqlType) > 0;
			case BIGGER_EQUAL: return compare(value, values.get(0), sqlType) >= 0;
			case SMALLER: return compare(value, values.get(0), sqlType) < 0;
			// Any operator not listed above is compared as less-or-equal.
			default: return compare(value, values.get(0), sqlType) <= 0;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object value, String text, int sqlType) {
		// The condition text takes the column's Java type. When both sides share a comparable
		// class, natural order applies, so 9 < 10 for INTEGER.
		Object other = RecordReader.typed(text, sqlType);
		if (value instanceof Comparable && other != null && value.getClass() == other.getClass())
			return ((Comparable) value).compareTo(other);
		// Otherwise the text is compared ignoring case, where "9" sorts after "10".
		return value.toString().compareToIgnoreCase(text);
	}

	/** SQL LIKE, case-insensitive: % any run of characters, _ one character. */
	static boolean like(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		// matches() must cover the whole value, and DOTALL lets % span line breaks: "a%b_" matches
		// "AxxbC".
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(value).matches();
	}

	/** Runs INSERT, UPDATE or DELETE; returns the count of rows written. */
	public int update(SqlStatement statement) throws EngineException {
		TableSchema schema = TableSchema.forTable(statement.getTableName());
		OperationType type = OperationType.valueOf(statement.getKind().name());
		AsanaTableQuery q = newQuery(statement, schema, type);
		// With other:postdelete, a DELETE goes out as POST, and its conditions are copied into the
		// body.
		boolean postDelete = type == OperationType.DELETE && TextUtil.toBoolean(schema.getProperty("other:postdelete"), false);
		String method = type == OperationType.INSERT ? "POST" : type == OperationType.UPDATE ? "PUT" : postDelete ? "POST" : "DELETE";
		String bodyAttribute = type == OperationType.INSERT ? "other:insert" : type == OperationType.UPDATE ? "other:update" : "other:delete";
		// Support is checked under the schema's method names, MERGE for UPDATE and DELETE for
		// DELETE, even when a POST is sent.
		if (!schema.hasMethod(type == OperationType.INSERT ? "POST" : type == OperationType.UPDATE ? "MERGE" : "DELETE"))
			throw ErrorFactory.create(327682, "{0} is not supported by this table", type.name());
		// A copy, so adding condition values for a POST delete leaves the statement's values
		// unchanged.
		Map<String, Object> values = new LinkedHashMap<>(statement.getValues());
		for (ColumnExpression condition : statement.getConditions()) {
			q.handleExpression(condition, new ArrayList<>(), false);
			if (postDelete)
				values.put(condition.getColumnName(), condition.getValues().get(0));
		}
		// A write cannot filter records after fetching them, so any condition the request could
		// not carry is rejected before sending.
		if (!q.getPostFilters().isEmpty())
			throw ErrorFactory.create(327683, "{0} on {1} takes only conditions on its key columns", type.name(), schema.getName());
		JSONObject body = new JSONObject();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			ColumnInfo c = column(schema, e.getKey());
			boolean inPath = TextUtil.toBoolean(c.getProperty("other:urlparam"), false) || TextUtil.toBoolean(c.getProperty("other:filterable"), false);
			// An INSERT value for a path or filter column becomes an EQUAL param under the
			// column's param key, so build() places it in the request.
			if (type == OperationType.INSERT && inPath)
				q.getParams().put(RecordReader.paramKey(c), new FilterParam(RecordReader.paramKey(c), SqlStatement.valueText(e.getValue()), Operator.EQUAL, c));
			String name = c.getProperty(bodyAttribute);
			// Without a body name, a value is allowed only when it goes in the path or the request
			// is a POST delete.
			if (!TextUtil.isNullOrEmpty(name))
				put(body, name, jsonValue(c, e.getValue()));
			else if (!inPath && !postDelete)
				throw ErrorFactory.create(327684, "Column {0} cannot be written by {1}", c.getName(), type.name());
		}
		// A plain DELETE sends no body.
		client.send(method, q.build(), method.equals("DELETE") ? null : body);
		// Reports one row whether the request changed one record or none.
		return 1;
	}

	/** Puts value under a name whose '/' parts nest objects. */
	private static void put(JSONObject body, String name, Object value) {
		// For example, "memberships/project" with v gives {"memberships":{"project":v}}.
		int slash = name.indexOf('/');
		if (slash < 0) {
			body.put(name, value);
			return;
		}
		// An existing child object is reused, so names sharing a prefix merge. A non-object value
		// under the prefix is replaced.
		JSONObject child = body.optJSONObject(name.substring(0, slash));
		if (child == null)
			body.put(name.substring(0, slash), child = new JSONObject());
		put(child, name.substring(slash + 1), value);
	}

	/** The JSON form of a written value: typed by xs:type, a comma list split for other:stringArray. */
	private static Object jsonValue(ColumnInfo c, Object value) {
		if (value == null)
			return JSONObject.NULL;
		String text = SqlStatement.valueText(value);
		if (TextUtil.toBoolean(c.getProperty("other:stringArray"), false))
			return new JSONArray(TextUtil.split(text, true, ','));
		switch (c.getDataType()) {
			case Types.BOOLEAN: return value instanceof Boolean ? value : TextUtil.toBoolean(text, false);
			case Types.INTEGER: case Types.BIGINT: case Types.DOUBLE: case Types.DECIMAL:
				// Non-numeric text makes BigDecimal throw NumberFormatException.
				return value instanceof Number ? value : new java.math.BigDecimal(text.trim());
			// A value longer than ten characters keeps only its first ten, the yyyy-MM-dd part of
			// an ISO timestamp.
			case Types.DATE: return text.length() > 10 ? text.substring(0, 10) : text;
			default: return text;
		}
	}
}
