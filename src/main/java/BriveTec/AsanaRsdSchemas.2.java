package BriveTec;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class AsanaRsdSchemas {
	private Hashtable<String,String> properties = new Hashtable<String,String>();
	private List<String[]> tableSchemas = new ArrayList<String[]>();

	/**
	 * Both static maps are keyed by the upper-cased schema name, and getSchema reads the same key
	 * from each.
	 */
	private static Hashtable<String,Hashtable<String,String>> schemas = new Hashtable<String,Hashtable<String,String>>();
	private static Hashtable<String,List<String[]>> parameterLists = new Hashtable<String,List<String[]>>();

	/**
	 * Instances are only created through getSchema, which either leaves the fields empty or points
	 * them at the registered maps.
	 */
	private AsanaRsdSchemas() {
	}

	/**
	 * Get the value of the specified property or null if not found
	 *
	 * @param prop name of property
	 * @return value of property
	 */
	public String getProperty(String prop) {
		String value = null;
		if (prop != null && prop.length() > 0 ) {
			// Property keys must be stored upper-cased, because lookups only ever use the
			// upper-cased name. A null or empty name returns null without touching the table.
			String ucKey = prop.toUpperCase();
			if (properties.containsKey(ucKey))
				value = properties.get(ucKey);
		}
		return value;        
	}

	/**
	 * Returns the list of table and view definitions of the schema
	 * 
	 * @return list of table definitions
	 */
	public List<String[]> getTables() {
		return tableSchemas;
	}

	/**
	 * Returns true if the property is used
	 * 
	 * @param prop property to check
	 * @return true if exists in the properties list
	 */
	public boolean hasProperty(String prop) {
		// Hashtable never stores null values, so a non-null result means the upper-cased key is
		// present.
		return getProperty(prop) != null;
	}

	/**
	 * Get a list of property names that were registered.
	 * 
	 * @return array of property names.
	 */
	public String[] getPropertyNames() {
		// Hashtable enumeration order is unspecified, so callers cannot rely on the order of the
		// names. The names come back as stored, in upper case.
		Enumeration<String> keys = properties.keys();
		String[] names = new String[properties.size()];

		int i = 0;
		while (keys.hasMoreElements()) {
			names[i++] = keys.nextElement();
		}

		return names;
	}


	/**
	 * Get the registered Asana schema. If not found
	 * returns an empty schema
	 *
	 * @throws SchemaException
	 */
	public static AsanaRsdSchemas getAsanaSchema() throws SchemaException {
		return getSchema("Asana");
	}


	/**
	 * Return True/False if the schema is already registered or not
	 * 
	 * @param schema name to check
	 * @return registered or not
	 */
	public static boolean isRegistered(String schema) {
		// A null name throws NullPointerException rather than returning false.
		String ucName = schema.toUpperCase();
		return schemas.containsKey(ucName);
	}

	/**
	 * Get the specified schema.
	 * 
	 * @param schemaName used
	 * @return registered schema
	 * @throws SchemaException
	 */
	public static AsanaRsdSchemas getSchema(String schemaName) throws SchemaException {
		// Names are matched case-insensitively by upper-casing, so "asana" and "Asana" both look
		// up "ASANA". A null name throws NullPointerException here. An unknown name gives an empty
		// schema rather than null.
		String ucName = schemaName.toUpperCase();
		AsanaRsdSchemas s = new AsanaRsdSchemas();
		
		if (schemas.containsKey(ucName)) {
			// The returned object shares the registered Hashtable and list rather than copying
			// them, so changes made through getTables() show up in every later lookup of the same
			// schema.
			s.properties = schemas.get(ucName);
			s.tableSchemas = parameterLists.get(ucName);
		}

		return s;
	}

	private static void registerAsanaSchema() {
		List<String[]> tables = new ArrayList<String[]>();
		// The list goes into the map before it is filled. This works because the map holds the
		// same list reference that populateTables then fills.
		parameterLists.put("Asana".toUpperCase(), tables);

		populateTables(tables);
	}

	/**
	 * Each row is a kind ("TABLE" or "VIEW") followed by name/value pairs, so its length is odd: 1
	 * + 2n. The "title" and "desc" pairs come first, and some rows add "other:..." pairs after
	 * them.
	 */
	private static void populateTables(List<String[]> tables) {
		tables.add(new String[] { "TABLE", "title", "Allocations", "desc", "To Create, Update, Delete and Query the Allocations table." });
		tables.add(new String[] { "TABLE", "title", "Attachments", "desc", "To Delete and Query from the Attachments in the tasks." });
		tables.add(new String[] { "VIEW", "title", "CustomFields", "desc", "To view the Custom Fields in the project or workspace." });
		tables.add(new String[] { "VIEW", "title", "Events", "desc", "To view the events in projects and tasks." });
		tables.add(new String[] { "TABLE", "title", "GoalMembership", "desc", "To Create, Delete and Query memberships in the Goal." });
		tables.add(new String[] { "TABLE", "title", "Goals", "desc", "To create, update, delete, and query the Goals table." });
		tables.add(new String[] { "TABLE", "title", "PortfolioItemsInternal", "desc", "To Create, delete, and Query Items in the Portfolio."  , "other:isinternal", "true" });
		tables.add(new String[] { "TABLE", "title", "PortfolioMembership", "desc", "To create, delete and query memberships in the Portfolio."  , "other:postdelete", "true" });
		tables.add(new String[] { "TABLE", "title", "Portfolios", "desc", "To create, update, delete, and query from the Portfolios table." });
		tables.add(new String[] { "VIEW", "title", "PremiumWorkspaceTasksInternal", "desc", "To search tasks in premium workspaces."  , "other:isinternal", "true" , "other:useCustomPagination", "true" });
		tables.add(new String[] { "VIEW", "title", "ProjectFollowers", "desc", "To view the Project follower details." });
		tables.add(new String[] { "TABLE", "title", "ProjectMembership", "desc", "To create, delete and query memberships in the Project."  , "other:postdelete", "true" });
		tables.add(new String[] { "TABLE", "title", "Projects", "desc", "To Create, Update, Delete and Query the Projects table."  , "other:typeaheadResourceType", "project" });
		tables.add(new String[] { "TABLE", "title", "ProjectStatuses", "desc", "To Create, Delete and Query from ProjectStatuses table. A project status is an update on the progress of a particular project, and is sent out to all project followers when created." });
		tables.add(new String[] { "VIEW", "title", "ProjectTemplates", "desc", "TO get ProjectTemplates in the Team or workspace."  , "other:typeaheadResourceType", "project_template" });
		tables.add(new String[] { "TABLE", "title", "Sections", "desc", "To Create, Update, Delete, and Query from Sections table. A section is a subdivision of a project that groups tasks together." });
		tables.add(new String[] { "TABLE", "title", "StatusUpdates", "desc", "A status update is an update on the progress of a particular object, and is sent out to all followers when created.","xmlns:other", "http://apiscript.com/ns?v1" });
		tables.add(new String[] { "TABLE", "title", "Stories", "desc", "To Create, Update, Delete and Query from stories table. A story represents an activity associated with an object in the Asana system. Stories are generated by the system whenever users take actions such as creating or assigning tasks, or moving tasks between projects." });
		tables.add(new String[] { "TABLE", "title", "SubTasksInternal", "desc", "To Create, update, delete, and query from SubTasks table."  , "other:isinternal", "true" });
		tables.add(new String[] { "TABLE", "title", "Tags", "desc", "To Create, Update and Query from Tags table. A tag is a label that can be attached to any task in Asana. It exists in a single workspace." });
		tables.add(new String[] { "VIEW", "title", "TaskDependencies", "desc", "To query all of the dependencies of a task." });
		tables.add(new String[] { "VIEW", "title", "TaskDependents", "desc", "To query all of the dependents of a task." });
		tables.add(new String[] { "TABLE", "title", "TasksInternal", "desc", "To Create, update, delete, and query from Tasks table."  , "other:isinternal", "true" , "other:typeaheadResourceType", "task" });
		tables.add(new String[] { "VIEW", "title", "TaskStatuses", "desc", "Get task count of a project." });
		tables.add(new String[] { "TABLE", "title", "TaskTemplates", "desc", "To delete and query the task templates." });
		tables.add(new String[] { "TABLE", "title", "TeamMembership", "desc", "To represents a users connection to a team."  , "other:postdelete", "true" });
		tables.add(new String[] { "TABLE", "title", "Teams", "desc", "A team is used to group related projects and people together within an organization. Each project in an organization is associated with a team." });
		tables.add(new String[] { "VIEW", "title", "TimePeriods", "desc", "To query time period records or full record for a single time period." });
		tables.add(new String[] { "TABLE", "title", "TimeTrackingEntries", "desc", "Returns time tracking entries for a given task." });
		tables.add(new String[] { "VIEW", "title", "Users", "desc", "To view the users details."  , "other:typeaheadResourceType", "user" });
		tables.add(new String[] { "VIEW", "title", "UserTaskList", "desc", "Generated schema file."  , "xmlns:other", "A user task list represents the tasks assigned to a particular user."   });
		tables.add(new String[] { "TABLE", "title", "WorkspaceMembership", "desc", "To create, delete and query memberships in the Workspace."  , "other:postdelete", "true" });
		tables.add(new String[] { "TABLE", "title", "Workspaces", "desc", "To Update and Query from Workspaces table. A workspace is the highest-level organizational unit in Asana. All projects and tasks have an associated workspace." });
	}

}
