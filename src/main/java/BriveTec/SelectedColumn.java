package BriveTec;

/**
 * A column a statement reads.
 */
public class SelectedColumn {
	private final String name;

	public SelectedColumn(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
