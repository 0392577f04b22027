package BriveTec;

/**
 * The comparison of a WHERE condition.
 */
public enum Operator {
	EQUAL("="), LIKE("LIKE"), IN("IN"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<=");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	/** The operator written as symbol in SQL or in other:supportedoperators, or null. */
	public static Operator fromSymbol(String symbol) {
		for (Operator o : values())
			if (o.symbol.equalsIgnoreCase(symbol.trim()))
				return o;
		return null;
	}
}
