package BriveTec;

/**
 * An error found while reading a table or procedure script.
 */
public class SchemaException extends EngineException {
	public SchemaException(int code, String message) {
		super(code, "Schema", message);
	}
}
