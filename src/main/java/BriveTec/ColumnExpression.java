package BriveTec;

import java.util.List;

/**
 * A condition on one column: column operator value, or column IN (values).
 */
public class ColumnExpression extends Expression {
	private final String columnName;
	private final Operator operator;
	private final List<String> values;

	public ColumnExpression(String columnName, Operator operator, List<String> values) {
		this.columnName = columnName;
		this.operator = operator;
		this.values = values;
	}

	public String getColumnName() {
		return columnName;
	}

	public Operator getOperator() {
		return operator;
	}

	public List<String> getValues() {
		return values;
	}

	/** The value operand of the condition. */
	public Operand getValueOperand() {
		return operator == Operator.IN ? Operand.values(values) : Operand.value(values.get(0));
	}
}
