package BriveTec;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a column's value out of one Asana JSON record: by other:internalname, whose parts may be
 * joined by '/', '_' or '.' ("a/b" and "a_b" both reach {"a":{"b":..}}, "workspaces_0_gid" an
 * array element), else by other:columnname; other:aggregate columns hold the JSON text;
 * other:mirror columns echo the value the request's params hold for them. Values are typed by
 * the column's xs:type.
 */
public class RecordReader {
	/** The node at path below node, or null. */
	public static Object find(Object node, String path) {
		if (path.isEmpty())
			return node;
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			String best = null;
			for (String key : o.keySet()) {
				boolean fits = path.equalsIgnoreCase(key) || path.length() > key.length() && path.regionMatches(true, 0, key, 0, key.length()) && "/_.".indexOf(path.charAt(key.length())) >= 0;
				if (fits && (best == null || key.length() > best.length()))
					best = key;
			}
			if (best == null)
				return null;
			return find(o.get(best), path.length() == best.length() ? "" : path.substring(best.length() + 1));
		}
		if (node instanceof JSONArray) {
			int end = 0;
			while (end < path.length() && Character.isDigit(path.charAt(end)))
				end++;
			int index = TextUtil.toInt(path.substring(0, end), -1);
			if (index < 0 || index >= ((JSONArray) node).length())
				return null;
			return find(((JSONArray) node).get(index), end == path.length() ? "" : path.substring(end + 1));
		}
		return null;
	}

	/** The key under which params hold a filter on the column. */
	public static String paramKey(ColumnInfo column) {
		for (String attribute : new String[] {"other:filtername", "other:searchFilterName", "other:columnname", "other:internalname"})
			if (!TextUtil.isNullOrEmpty(column.getProperty(attribute)))
				return column.getProperty(attribute);
		return column.getName().toLowerCase();
	}

	/** The typed value of the column in record; params are the request's. */
	public static Object read(ColumnInfo column, JSONObject record, Map<String, FilterParam> params) {
		if (TextUtil.toBoolean(column.getProperty("other:mirror"), false)) {
			for (Map.Entry<String, FilterParam> e : params.entrySet())
				if (TextUtil.textEquals(e.getKey(), paramKey(column)))
					return typed(e.getValue().getValue(), column.getDataType());
		}
		String aggregate = column.getProperty("other:aggregate");
		if (!TextUtil.isNullOrEmpty(aggregate)) {
			Object node = find(record, aggregate.replaceAll("^/+|/+$", ""));
			return node == null || node == JSONObject.NULL ? null : node.toString();
		}
		Object node = null;
		String internalName = column.getProperty("other:internalname");
		if (!TextUtil.isNullOrEmpty(internalName))
			node = find(record, internalName);
		String columnName = column.getProperty("other:columnname");
		if (node == null && !TextUtil.isNullOrEmpty(columnName))
			node = find(record, columnName);
		if (node instanceof JSONObject && ((JSONObject) node).has("gid"))
			node = ((JSONObject) node).get("gid");
		return typed(node, column.getDataType());
	}

	/**
	 * The rows of one record: one, or with subrepeatelementxpath (such as /json/data/followers)
	 * one per element of that array, the element standing in the record in place of the array.
	 */
	public static List<JSONObject> rowsOf(JSONObject record, String subrepeatPath) {
		List<JSONObject> rows = new ArrayList<>();
		if (TextUtil.isNullOrEmpty(subrepeatPath)) {
			rows.add(record);
			return rows;
		}
		String field = subrepeatPath.substring(subrepeatPath.lastIndexOf('/') + 1);
		JSONArray elements = record.optJSONArray(field);
		for (int i = 0; elements != null && i < elements.length(); i++) {
			JSONObject row = new JSONObject(record.toMap());
			JSONObject element = elements.optJSONObject(i);
			row.put(field, element);
			for (String key : element.keySet())
				if (!row.has(key))
					row.put(key, element.get(key));
			rows.add(row);
		}
		return rows;
	}

	/** The JSON value (or text) as the Java value of the SQL type. */
	public static Object typed(Object value, int sqlType) {
		if (value == null || value == JSONObject.NULL)
			return null;
		String text = value.toString();
		try {
			switch (sqlType) {
				case Types.BOOLEAN: return value instanceof Boolean ? value : Boolean.valueOf(TextUtil.toBoolean(text, false));
				case Types.INTEGER: return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
				case Types.BIGINT: return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
				case Types.DOUBLE: return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text.trim());
				case Types.DECIMAL: return new BigDecimal(text.trim());
				case Types.DATE: return java.sql.Date.valueOf(text.substring(0, 10));
				case Types.TIMESTAMP: return java.sql.Timestamp.from(java.time.Instant.parse(DateValue.parse(text, false, true).format(AsanaEndpoints.timestampFormat)));
				case Types.TIME: return java.sql.Time.valueOf(text.length() > 8 ? text.substring(0, 8) : text);
				default: return text;
			}
		} catch (RuntimeException | QueryException e) {
			return text;
		}
	}
}
