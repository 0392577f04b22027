package BriveTec;

import java.util.Collections;
import java.util.List;

/**
 * One side of a condition: a column (text is its other:internalname, else its name) or a value
 * (text is the value; an IN list also holds every value).
 */
public class Operand {
	public final String text;
	public final ColumnInfo columnInfo;
	private final List<String> values;

	private Operand(String text, ColumnInfo columnInfo, List<String> values) {
		this.text = text;
		this.columnInfo = columnInfo;
		this.values = values;
	}

	public static Operand column(ColumnInfo column) {
		String internalName = column.getProperty("other:internalname");
		return new Operand(TextUtil.isNullOrEmpty(internalName) ? column.getName() : internalName, column, null);
	}

	public static Operand value(String value) {
		return new Operand(value, null, Collections.singletonList(value));
	}

	public static Operand values(List<String> values) {
		return new Operand(values.isEmpty() ? null : values.get(0), null, values);
	}

	public List<String> getValues() {
		return values;
	}
}
