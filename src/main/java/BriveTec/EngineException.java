package BriveTec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's error: a code, the source that raised it, a message and named properties.
 * QueryException, SchemaException and Asana's HTTP errors all arrive as an EngineException.
 */
public class EngineException extends Exception {
	private final int code;
	private final String source;
	private final Map<String, String> properties = new LinkedHashMap<>();

	public EngineException(int code, String source, String message) {
		this(code, source, message, null);
	}

	public EngineException(int code, String source, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.source = source;
	}

	public int getCode() {
		return code;
	}

	public String getSource() {
		return source;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public EngineException setProperty(String name, String value) {
		properties.put(name, value);
		return this;
	}
}
