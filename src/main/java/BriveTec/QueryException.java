package BriveTec;

/**
 * An error found while turning SQL into an Asana request.
 */
public class QueryException extends EngineException {
	public QueryException(int code, String message) {
		super(code, "Query", message);
	}
}
