package BriveTec;

/**
 * Small rules shared by the query classes.
 */
public class QueryHelper {
	/**
	 * True when the operator is listed in a column's other:supportedoperators ("=,IN", ...). A
	 * column without the list supports only EQUAL.
	 */
	public static boolean isOperatorSupported(String supportedOperators, Operator operator) {
		if (TextUtil.isNullOrEmpty(supportedOperators))
			return operator == Operator.EQUAL;
		for (String symbol : TextUtil.split(supportedOperators, true, ','))
			if (Operator.fromSymbol(symbol) == operator)
				return true;
		return false;
	}

	/** The name of the operation, as AsanaEndpoints and the error messages use it. */
	public static String operationName(OperationType type) {
		return type.name();
	}
}
