package BriveTec;

/**
 * When the driver applies a condition that Asana was not asked to apply.
 */
public enum FilterPhase {
	Where
}
