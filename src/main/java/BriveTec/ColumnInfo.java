package BriveTec;

import java.util.HashMap;
import java.util.Map;

/**
 * One column of a table script with its attributes (xs:type, key, readonly, other:...). Attribute
 * names are matched case-insensitively.
 */
public class ColumnInfo extends ResultColumn {
	private final Map<String, String> properties = new HashMap<>();

	public ColumnInfo(String tableName, String tableAlias, String name, String label, int dataType, int columnSize) {
		super(tableName, tableAlias, name, label, dataType, columnSize);
	}

	public String getProperty(String name) {
		return properties.get(name.toLowerCase());
	}

	public void setProperty(String name, String value) {
		properties.put(name.toLowerCase(), value);
	}

	@Override
	public boolean isReadOnly() {
		return !"false".equalsIgnoreCase(getProperty("readonly"));
	}
}
