/*
 * Declares lookups by error source, code and property key, error-record formatting, a visitor
 * hook, and unwrapping to an EngineException.
 */
package cdata.jdbc.asana;

import BriveTec.EngineException;

public interface IDriverSQLException {
	boolean containsErrorSource(String source);
	int getErrorCodeFromSource(String source);
	boolean containsErrorCode(int errorCode);
	String findErrorProperty(String key);
	String formatErrorRecords();
	void visit(Object v) throws Exception;
	EngineException unwrap();
}
