package BriveTec;

/**
 * One parameter of an Asana request: its name, value, the condition's operator and its column.
 */
public class FilterParam {
	private final String name;
	private String value;
	private final Operator operator;
	private final ColumnInfo columnInfo;

	public FilterParam(String name, String value, Operator operator, ColumnInfo columnInfo) {
		this.name = name;
		this.value = value;
		this.operator = operator;
		this.columnInfo = columnInfo;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Operator getOperator() {
		return operator;
	}

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}
}
