package BriveTec;

/**
 * The tables whose queries take the connection's WorkspaceId or ProjectId as their default filter.
 */
public class TableGroups {
	public static final String[] workspaceTables = {"Users", "Projects", "Tags", "Teams", "TimePeriods", "Goals", "ProjectTemplates", "WorkspaceMembership"};
	public static final String[] projectTables = {"Tasks", "Sections", "ProjectStatuses", "TaskStatuses", "ProjectMembership", "CustomFields"};
}
