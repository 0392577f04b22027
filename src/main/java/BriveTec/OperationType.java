package BriveTec;

/**
 * What a statement does to a table.
 */
public enum OperationType {
	SELECT, INSERT, UPDATE, DELETE
}
