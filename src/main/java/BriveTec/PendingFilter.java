package BriveTec;

/**
 * A condition that Asana was not asked to apply, and that the driver applies to the rows itself.
 */
public class PendingFilter {
	private final Expression expression;
	private final FilterPhase phase;

	public PendingFilter(Expression expression, FilterPhase phase) {
		this.expression = expression;
		this.phase = phase;
	}

	public Expression getExpression() {
		return expression;
	}
}
