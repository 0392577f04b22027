/*
 * Tests AsanaTableQuery offline by checking the relative request URL it builds, without any HTTP
 * call. query() parses the SQL, looks up the table's schema and calls init, which must come before
 * any condition, limit or build. add() passes one column condition through handleExpression. Its
 * boolean answer says whether the condition went into the request (true) or stayed behind for
 * filtering after the fetch (false). Connection-level settings such as setWorkspaceGid,
 * setProjectGid, setTypeahead and setSkipWorkspaceFilter are applied before conditions are added
 * and before build() is called.
 */
package BriveTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules by which AsanaTableQuery turns conditions, limits and columns into a request. */
class AsanaTableQueryTest {
	/**
	 * The empty map means the SQL has no bound parameters. The operation type is looked up by the
	 * statement kind's enum constant name, so both enums must use the same names.
	 */
	private static AsanaTableQuery query(String sql) throws Exception {
		SqlStatement s = SqlStatement.parse(sql, Map.of());
		TableSchema schema = TableSchema.forTable(s.getTableName());
		AsanaTableQuery q = new AsanaTableQuery();
		q.init(schema.getName(), OperationType.valueOf(s.getKind().name()), schema, s);
		return q;
	}

	/**
	 * Wraps the values in a ColumnExpression; IN passes several values, the other operators pass
	 * one.
	 */
	private static boolean add(AsanaTableQuery q, String column, Operator op, String... values) throws Exception {
		return q.handleExpression(new ColumnExpression(column, op, List.of(values)), new ArrayList<>(), false);
	}

	@Test
	void tasksTakeOnePrimaryFilter() throws Exception {
		AsanaTableQuery q = query("SELECT Name FROM Tasks");
		// The first project filter becomes the primary filter. The section filter after it is
		// refused and kept in getPostFilters. build() then shows only project=11, the default
		// limit of 100, and opt_fields taken from the selected Name column.
		assertTrue(add(q, "ProjectId", Operator.EQUAL, "11"));
		assertFalse(add(q, "SectionId", Operator.EQUAL, "12"));
		assertEquals(1, q.getPostFilters().size());
		assertEquals("tasks?project=11&limit=100&opt_fields=name", q.build());

		AsanaTableQuery a = query("SELECT Name FROM Tasks");
		// Assignee and WorkspaceId are both accepted together and act as one primary filter, so
		// the section filter that follows is still refused.
		assertTrue(add(a, "Assignee", Operator.EQUAL, "5"));
		assertTrue(add(a, "WorkspaceId", Operator.EQUAL, "7"));
		assertFalse(add(a, "SectionId", Operator.EQUAL, "8"));
	}

	@Test
	void skipWorkspaceFilterKeepsWorkspaceOutOfTheRequest() throws Exception {
		AsanaTableQuery q = query("SELECT Name FROM Tasks");
		q.setSkipWorkspaceFilter(true);
		// With the skip flag set, a WorkspaceId condition is refused and leaves getParams empty.
		assertFalse(add(q, "WorkspaceId", Operator.EQUAL, "7"));
		assertTrue(q.getParams().isEmpty());
	}

	@Test
	void onlyEqualityIsSentExceptTimestampsFromTheStartOfTheDay() throws Exception {
		AsanaTableQuery q = query("SELECT Name FROM Tasks");
		// Equality on Name and LIKE on Assignee are refused. A ModifiedAt lower bound is sent with
		// its time cut to the start of the day: 10:30:00Z becomes 00:00:00.000Z. This also turns
		// the search on.
		assertFalse(add(q, "Name", Operator.EQUAL, "x"));
		assertFalse(add(q, "Assignee", Operator.LIKE, "x%"));
		assertTrue(add(q, "ModifiedAt", Operator.BIGGER, "2024-03-05T10:30:00Z"));
		assertEquals("2024-03-05T00:00:00.000Z", q.getParams().get("modified_since").getValue());
		assertTrue(q.isSearchActive());
	}

	@Test
	void premiumSearchTurnsDaysIntoWindows() throws Exception {
		AsanaTableQuery q = query("SELECT Id FROM PremiumWorkspaceTasks");
		q.setWorkspaceGid("9");
		// An equality on a day becomes a one-day window, from 2024-03-05T00:00 (after) to
		// 2024-03-06T00:00 (before).
		assertTrue(add(q, "ModifiedAt", Operator.EQUAL, "2024-03-05T10:30:00Z"));
		// IN values are joined with a comma, which is URL-encoded as %2C. An IN on Completed is
		// refused.
		assertTrue(add(q, "Assignee", Operator.IN, "1", "2"));
		assertFalse(add(q, "Completed", Operator.IN, "true"));
		// DueOn < 2024-03-05 is sent as due_on.before=2024-03-04.
		assertTrue(add(q, "DueOn", Operator.SMALLER, "2024-03-05"));
		assertTrue(add(q, "CompletedAt", Operator.BIGGER, "2024-03-05T10:30:00Z"));
		// Whatever columns are selected, the search adds created_at descending ordering, an empty
		// text and opt_fields gid,created_at.
		assertEquals("workspaces/9/tasks/search?modified_at.after=2024-03-05T00%3A00%3A00.000Z&modified_at.before=2024-03-06T00%3A00%3A00.000Z"
				+ "&assignee.any=1%2C2&due_on.before=2024-03-04&completed_at.after=2024-03-05T00%3A00%3A00.000Z&sort_by=created_at&sort_ascending=false&text=&limit=100&opt_fields=gid%2Ccreated_at", q.build());
	}

	@Test
	void limitsUnderOneHundredAreSentAsGiven() throws Exception {
		AsanaTableQuery q = query("SELECT Name FROM Projects");
		// A limit of 25 is accepted and sent. A limit of 500 is refused and the request keeps
		// limit=100.
		assertTrue(q.applyLimit(new LimitExpression("25")));
		assertTrue(q.build().contains("limit=25"));
		AsanaTableQuery big = query("SELECT Name FROM Projects");
		assertFalse(big.applyLimit(new LimitExpression("500")));
		assertTrue(big.build().contains("limit=100"));
	}

	@Test
	void connectionDefaultsFillTheFilters() throws Exception {
		AsanaTableQuery users = query("SELECT Name FROM Users");
		users.setWorkspaceGid("9");
		// The workspace default becomes the workspace query parameter for Users. For Sections, the
		// project default moves into the path instead.
		assertTrue(users.build().startsWith("users?workspace=9&"));
		AsanaTableQuery sections = query("SELECT Name FROM Sections");
		sections.setWorkspaceGid("9");
		sections.setProjectGid("4");
		assertTrue(sections.build().startsWith("projects/4/sections?"));
		AsanaTableQuery tasks = query("SELECT Name FROM Tasks");
		tasks.setProjectGid("4");
		// The refused Completed condition does not stop the project default from filling
		// project=4.
		assertFalse(add(tasks, "Completed", Operator.EQUAL, "true"));
		assertTrue(tasks.build().startsWith("tasks?project=4&"));
	}

	@Test
	void typeaheadSendsNamePrefixesAsQuery() throws Exception {
		AsanaTableQuery q = query("SELECT Name FROM Projects");
		q.setTypeahead(true);
		q.setWorkspaceGid("9");
		// In typeahead mode, a LIKE pattern with only a trailing % is sent as query=road with
		// resource_type=project. count=100 replaces limit. Archived is refused, and so is a
		// pattern with a leading %.
		assertTrue(add(q, "Name", Operator.LIKE, "road%"));
		assertFalse(add(q, "Archived", Operator.EQUAL, "true"));
		assertEquals("workspaces/9/typeahead?query=road&resource_type=project&count=100&opt_fields=name", q.build());
		AsanaTableQuery inner = query("SELECT Name FROM Projects");
		inner.setTypeahead(true);
		assertFalse(add(inner, "Name", Operator.LIKE, "%road"));
	}

	@Test
	void missingRequiredFiltersAreReported() throws Exception {
		// A missing required column is only reported when build() is called, not during init.
		QueryException e = assertThrows(QueryException.class, () -> query("SELECT * FROM Events").build());
		assertEquals("Column ResourceID is required to retrieve the results from Events table", e.getMessage());
		assertThrows(QueryException.class, () -> query("SELECT * FROM Portfolios").build());
		AsanaTableQuery stories = query("SELECT Text FROM Stories");
		add(stories, "TaskId", Operator.EQUAL, "3");
		// The TaskId condition moves into the path, as tasks/3/stories.
		assertEquals("tasks/3/stories?limit=100&opt_fields=text", stories.build());
	}

	@Test
	void writesWithoutAnAsanaCallAreRefused() throws Exception {
		// build() refuses an INSERT on a table that has no Asana write call, with this exact
		// message.
		QueryException e = assertThrows(QueryException.class, () -> query("INSERT INTO Events (Action) VALUES ('x')").build());
		assertEquals("INSERT is not supported by this table", e.getMessage());
	}

	@Test
	void workspaceCustomFieldsDropTheirPrefix() throws Exception {
		AsanaTableQuery q = query("SELECT Name FROM CustomFields");
		add(q, "WorkspaceId", Operator.EQUAL, "9");
		// The WorkspaceId condition becomes part of the path, workspaces/9/custom_fields.
		assertEquals("workspaces/9/custom_fields?limit=100&opt_fields=name", q.build());
	}
}
