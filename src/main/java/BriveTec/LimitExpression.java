package BriveTec;

/**
 * The LIMIT of a SELECT.
 */
public class LimitExpression extends Expression {
	private final String limitText;

	public LimitExpression(String limitText) {
		this.limitText = limitText;
	}

	public String getLimitText() {
		return limitText;
	}
}
