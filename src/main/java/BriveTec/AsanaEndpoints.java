/*
 * Keeps a static map from upper-cased table name to four template lists, for SELECT, INSERT,
 * UPDATE and DELETE, filled once by the static block through add and t. getEndpoint looks a table
 * up case-insensitively and returns the list for one operation, or null when either is absent. The
 * order inside a list decides which Asana path serves a query.
 */
package BriveTec;

import java.util.HashMap;
import java.util.Map;

/**
 * The Asana path templates of every table and operation that its script declares. A template
 * list holds alternatives, most specific first: the first whose {placeholders} all stand in the
 * query's params is used. null means Asana has no such call.
 */
public class AsanaEndpoints {
	/**
	 * Patterns for DateTimeFormatter, as DateValue.format takes them; the timestamp pattern writes
	 * a literal Z, which matches DateValue holding its value in UTC.
	 */
	public static final String dateFormat = "yyyy-MM-dd";
	public static final String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * One path under three placeholder names, so a query that carries workspaceid, workspace or
	 * workspaces as its param can fill it.
	 */
	public static final String[] typeaheadEndpoint = {"workspaces/{workspaceid}/typeahead", "workspaces/{workspace}/typeahead", "workspaces/{workspaces}/typeahead"};

	/**
	 * Each value is a four-slot array in the order select, insert, update, delete, which
	 * getEndpoint's switch indexes directly; any slot may be null.
	 */
	private static final Map<String, String[][]> endpoints = new HashMap<>();

	/** Registers SELECT, INSERT, UPDATE and DELETE templates of one table. */
	private static void add(String table, String[] select, String[] insert, String[] update, String[] delete) {
		// Upper-casing here and in getEndpoint makes lookups case-insensitive; registering a name
		// twice keeps only the later arrays.
		endpoints.put(table.toUpperCase(), new String[][] {select, insert, update, delete});
	}

	/**
	 * Returns its varargs as an array so each registration stays on one line; a plain null passed
	 * to add marks an absent operation.
	 */
	private static String[] t(String... templates) {
		return templates;
	}

	static {
		// In every SELECT list with an {id} template, that template comes first, so a query that
		// supplies an id gets the single-item path before any collection path.
		add("Allocations", t("allocations/{id}", "allocations"), t("allocations"), t("allocations/{id}"), t("allocations/{id}"));
		// Attachments can be read and deleted only; the second read form carries its placeholder
		// in the query string, parent={taskid}, rather than in the path.
		add("Attachments", t("attachments/{id}", "attachments?parent={taskid}"), null, null, t("attachments/{id}"));
		add("CustomFields", t("workspaces/{workspaceid}/custom_fields", "projects/{projectid}/custom_field_settings", "projects/{parent.gid}/custom_field_settings"), null, null, null);
		add("Events", t("events"), null, null, null);
		add("GoalMembership", t("goal_memberships/{id}", "goal_memberships"), t("memberships"), null, t("memberships/{id}"));
		add("Goals", t("goals/{id}", "goals"), t("goals"), t("goals/{id}"), t("goals/{id}"));
		add("PortfolioItems", t("portfolios/{portfolioid}/items"), t("portfolios/{portfolioid}/addItem"), null, null);
		// Memberships are added and removed through action paths on the parent, such as addMembers
		// and removeMembers, instead of a path on the membership itself.
		add("PortfolioMembership", t("portfolio_memberships/{id}", "portfolios/{portfolioid}/portfolio_memberships", "portfolio_memberships"), t("portfolios/{portfolioid}/addMembers"), null, t("portfolios/{portfolioid}/removeMembers"));
		add("Portfolios", t("portfolios/{id}", "portfolios"), t("portfolios"), t("portfolios/{id}"), t("portfolios/{id}"));
		add("PremiumWorkspaceTasks", t("workspaces/{workspace}/tasks/search"), null, null, null);
		add("ProjectFollowers", t("projects/{projectid}", "projects"), null, null, null);
		add("ProjectMembership", t("project_memberships/{id}", "projects/{parent}/project_memberships"), t("projects/{parent}/addMembers"), null, t("projects/{parent}/removeMembers"));
		add("Projects", t("projects/{id}", "tasks/{taskid}/projects", "projects"), t("projects"), t("projects/{id}"), t("projects/{id}"));
		add("ProjectStatuses", t("project_statuses/{id}", "projects/{projectid}/project_statuses"), t("projects/{projectid}/project_statuses"), null, t("project_statuses/{id}"));
		add("ProjectTemplates", t("project_templates/{id}", "teams/{team}/project_templates", "project_templates"), null, null, null);
		add("Sections", t("sections/{id}", "projects/{projectid}/sections", "projects/{project}/sections"), t("projects/{projectid}/sections"), t("sections/{id}"), t("sections/{id}"));
		add("StatusUpdates", t("status_updates/{id}", "status_updates"), t("status_updates"), null, t("status_updates/{id}"));
		add("Stories", t("stories/{id}", "tasks/{taskid}/stories"), t("tasks/{taskid}/stories"), t("stories/{id}"), t("stories/{id}"));
		// SubTasks reads and creates under the parent task, but updates and deletes through
		// tasks/{id}, the same paths Tasks uses.
		add("SubTasks", t("tasks/{parenttaskid}/subtasks"), t("tasks/{parenttaskid}/subtasks"), t("tasks/{id}"), t("tasks/{id}"));
		add("Tags", t("tags/{id}", "tasks/{taskid}/tags", "workspaces/{workspaceid}/tags", "tags"), t("tags"), t("tags/{id}"), t("tags/{id}"));
		add("TaskDependencies", t("tasks/{taskid}/dependencies"), null, null, null);
		add("TaskDependents", t("tasks/{taskid}/dependents"), null, null, null);
		// Example: with only a section param, tasks/{id} is passed over for lacking id and
		// sections/{section}/tasks is used; with no params only the bare tasks path can be filled.
		add("Tasks", t("tasks/{id}", "sections/{section}/tasks", "tags/{tagid}/tasks", "user_task_lists/{usertasklistid}/tasks", "tasks"), t("tasks"), t("tasks/{id}"), t("tasks/{id}"));
		add("TaskStatuses", t("projects/{projectid}/task_counts"), null, null, null);
		add("TaskTemplates", t("task_templates/{id}", "task_templates"), null, null, t("task_templates/{id}"));
		add("TeamMembership", t("team_memberships/{id}", "teams/{teamid}/team_memberships", "users/{user}/team_memberships", "team_memberships"), t("teams/{teamid}/addUser"), null, t("teams/{teamid}/removeUser"));
		add("Teams", t("teams/{id}", "users/{userid}/teams", "workspaces/{organization}/teams"), t("teams"), null, null);
		add("TimePeriods", t("time_periods/{id}", "time_periods"), null, null, null);
		add("TimeTrackingEntries", t("time_tracking_entries/{id}", "tasks/{taskid}/time_tracking_entries"), t("tasks/{taskid}/time_tracking_entries"), t("time_tracking_entries/{id}"), t("time_tracking_entries/{id}"));
		add("Users", t("users/{id}", "teams/{teamid}/users", "users"), null, null, null);
		add("UserTaskList", t("user_task_lists/{id}", "users/{userid}/user_task_list"), null, null, null);
		add("WorkspaceMembership", t("workspace_memberships/{id}", "workspaces/{workspaceid}/workspace_memberships", "workspaces/{workspace.gid}/workspace_memberships", "users/{user}/workspace_memberships"), t("workspaces/{workspaceid}/addUser"), null, t("workspaces/{workspaceid}/removeUser"));
		add("Workspaces", t("workspaces/{id}", "workspaces"), null, t("workspaces/{id}"), null);
	}

	/**
	 * The templates of a table and operation ("SELECT", "INSERT", "UPDATE" or "DELETE"), or null.
	 */
	public static String[] getEndpoint(String tableName, String operation) {
		// An unknown table gives null just as a known table with a null slot does, so the result
		// alone does not tell the two apart; a null tableName throws NullPointerException.
		String[][] table = endpoints.get(tableName.toUpperCase());
		if (table == null)
			return null;
		// operation must match exactly in upper case; "select" falls to the default and returns
		// null, and a null operation makes the switch throw NullPointerException.
		switch (operation) {
			case "SELECT": return table[0];
			case "INSERT": return table[1];
			case "UPDATE": return table[2];
			case "DELETE": return table[3];
			default: return null;
		}
	}
}
