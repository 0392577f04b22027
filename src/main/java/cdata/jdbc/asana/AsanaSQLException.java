/*
 * Wraps one EngineException as an SQLException whose vendor code is the engine code. Every lookup
 * walks the same list of records, built by records from the error's cause chain.
 */
package cdata.jdbc.asana;

import BriveTec.EngineException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The SQLException the driver throws for an engine error: it carries the EngineException and lets callers
 * inspect the error records (the EngineException and any EngineException among its causes).
 */
public class AsanaSQLException extends SQLException implements IDriverSQLException {
	private static final long serialVersionUID = 1L;
	private final EngineException error;

	public AsanaSQLException(EngineException error) {
		// The SQLState is left null, and the engine error becomes the cause.
		super(error.getMessage(), null, error.getCode(), error);
		this.error = error;
	}

	private List<EngineException> records() {
		List<EngineException> records = new ArrayList<>();
		// Collects only EngineException links. It stops at a null cause, at a cause pointing to
		// itself, or after 64 records.
		for (Throwable t = error; t != null && records.size() < 64; t = t.getCause() == t ? null : t.getCause()) if (t instanceof EngineException) records.add((EngineException) t);
		return records;
	}

	@Override public boolean containsErrorSource(String source) { return records().stream().anyMatch(r -> r.getSource() != null && r.getSource().equalsIgnoreCase(source)); }
	/** The code of the first record raised by that source; -1 when none was. */
	@Override public int getErrorCodeFromSource(String source) { return records().stream().filter(r -> r.getSource() != null && r.getSource().equalsIgnoreCase(source)).mapToInt(EngineException::getCode).findFirst().orElse(-1); }
	@Override public boolean containsErrorCode(int errorCode) { return records().stream().anyMatch(r -> r.getCode() == errorCode); }
	/**
	 * Takes the value from the first record that holds the key, or null if no record does.
	 */
	@Override public String findErrorProperty(String key) { return records().stream().filter(r -> r.getProperties().containsKey(key)).map(r -> r.getProperties().get(key)).findFirst().orElse(null); }
	@Override public String formatErrorRecords() {
		StringBuilder sb = new StringBuilder();
		// Writes one line per record in the form "[code][source] message", with a newline only
		// between records.
		for (EngineException r : records()) sb.append(sb.length() == 0 ? "" : "\n").append('[').append(r.getCode()).append("][").append(r.getSource()).append("] ").append(r.getMessage());
		return sb.toString();
	}
	@SuppressWarnings("unchecked")
	@Override public void visit(Object v) throws Exception { if (v instanceof Consumer) for (EngineException r : records()) ((Consumer<Object>) v).accept(r); }
	@Override public EngineException unwrap() { return error; }
}
