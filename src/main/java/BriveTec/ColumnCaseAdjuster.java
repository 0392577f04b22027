package BriveTec;

/**
 * Adjusts the case of the column names and labels that result set metadata reports; the driver's
 * only adjuster leaves them unchanged.
 */
public class ColumnCaseAdjuster {
	public String adjust(String name) {
		return name;
	}
}
