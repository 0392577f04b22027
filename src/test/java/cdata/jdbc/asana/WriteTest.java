/*
 * Runs INSERT, UPDATE and DELETE through the driver against the AsanaStandIn server and reads the
 * results back with SELECT. It covers tasks, goals, sections, projects with nested fields and
 * project memberships. It also covers values supplied by connection settings and writes the driver
 * refuses.
 */
package cdata.jdbc.asana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** INSERT, UPDATE and DELETE through the driver. */
class WriteTest extends StandInTestBase {
	@Test
	void insertsUpdatesAndDeletesATask() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Write project");
			update(c, "INSERT INTO Tags (Name, WorkspaceId) VALUES (?, ?)", "draft", asana.workspaceGid());
			String tag = column(c, "SELECT Id FROM Tags WHERE WorkspaceId = ?", asana.workspaceGid()).get(0);
			// Tags takes a comma-separated list. The trailing comma adds no extra tag, and the
			// single tag reads back as [{"gid":...}].
			assertEquals(1, update(c, "INSERT INTO Tasks (Name, ProjectId, Notes, Tags) VALUES (?, ?, ?, ?)", "Draft", p, "first", tag + ","));
			String t = column(c, "SELECT Id FROM Tasks WHERE ProjectId = ?", p).get(0);
			assertEquals("[{\"gid\":\"" + tag + "\"}]", column(c, "SELECT Tags FROM Tasks WHERE Id = ?", t).get(0));
			// Each write on one task reports an update count of 1.
			assertEquals(1, update(c, "UPDATE Tasks SET Name = ?, Completed = ? WHERE Id = ?", "Final", true, t));
			assertEquals(List.of("Final"), column(c, "SELECT Name FROM Tasks WHERE Id = ? AND Completed = ?", t, true));
			assertEquals(1, update(c, "DELETE FROM Tasks WHERE Id = ?", t));
			assertEquals(List.of(), column(c, "SELECT Id FROM Tasks WHERE ProjectId = ?", p));
			update(c, "INSERT INTO Goals (Name, WorkspaceId) VALUES (?, ?)", "Ship", asana.workspaceGid());
			String g = column(c, "SELECT Id FROM Goals WHERE WorkspaceId = ? AND Name = ?", asana.workspaceGid(), "Ship").get(0);
			// The HtmlNotes update must leave the goal's Name unchanged.
			update(c, "UPDATE Goals SET HtmlNotes = ? WHERE Id = ?", "<body>Soon</body>", g);
			assertEquals(List.of("Ship"), column(c, "SELECT Name FROM Goals WHERE Id = ?", g));
		}
	}

	@Test
	void placeholdersComeFromUrlParamsAndNestedNames() throws Exception {
		// The ProjectId connection setting fills the project for Sections, so the INSERT and
		// SELECT need no ProjectId column.
		try (Connection c = connect("ProjectId=" + project(connect(""), "Sectioned"))) {
			update(c, "INSERT INTO Sections (Name) VALUES (?)", "Backlog");
			assertEquals(List.of("Backlog"), column(c, "SELECT Name FROM Sections"));
			String sub = column(c, "SELECT Id FROM Sections").get(0);
			update(c, "UPDATE Sections SET Name = ? WHERE Id = ?", "Later", sub);
			assertEquals(List.of("Later"), column(c, "SELECT Name FROM Sections WHERE Id = ?", sub));
			// CurrentStatusUpdateTitle is written and read as a flat column of Projects.
			update(c, "INSERT INTO Projects (Name, WorkspaceId, CurrentStatusUpdateTitle) VALUES (?, ?, ?)", "Nested", asana.workspaceGid(), "On track");
			assertEquals(List.of("On track"), column(c, "SELECT CurrentStatusUpdateTitle FROM Projects WHERE WorkspaceId = ? AND Name = ?", asana.workspaceGid(), "Nested"));
		}
	}

	@Test
	void membershipsAreAddedAndRemoved() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Members project");
			// A membership row is added by INSERT and removed by DELETE, using the project and
			// member Ids together.
			update(c, "INSERT INTO ProjectMembership (ProjectId, MemberId) VALUES (?, ?)", p, asana.userGid());
			assertEquals(List.of(asana.userGid()), column(c, "SELECT MemberId FROM ProjectMembership WHERE ProjectId = ?", p));
			update(c, "DELETE FROM ProjectMembership WHERE ProjectId = ? AND MemberId = ?", p, asana.userGid());
			assertEquals(List.of(), column(c, "SELECT MemberId FROM ProjectMembership WHERE ProjectId = ?", p));
		}
	}

	@Test
	void writesWithoutAnAsanaCallFail() throws Exception {
		try (Connection c = connect("")) {
			// INSERT into Events is refused with the same message as the unit test, wrapped as an
			// IDriverSQLException.
			SQLException e = assertThrows(SQLException.class, () -> update(c, "INSERT INTO Events (Action) VALUES (?)", "x"));
			assertEquals("INSERT is not supported by this table", e.getMessage());
			assertTrue(e instanceof IDriverSQLException);
			// An UPDATE filtered on Name instead of Id is refused.
			e = assertThrows(SQLException.class, () -> update(c, "UPDATE Tasks SET Name = ? WHERE Name = ?", "a", "b"));
			assertTrue(e instanceof IDriverSQLException);
		}
	}
}
