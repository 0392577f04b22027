/*
 * Runs SELECT statements through DriverManager against the AsanaStandIn server and checks rows,
 * metadata and errors. The scenarios are LIKE filtering, LIMIT, paging past 100 rows, connection
 * defaults, typeahead, JSON-valued columns and driver errors. Each test prepares its records
 * through the inherited helpers before it reads.
 */
package cdata.jdbc.asana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SELECT through the driver, from DriverManager to the stand-in and back. */
class SelectTest extends StandInTestBase {
	@Test
	void selectsTheMatchingTasksOfAProject() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Select project");
			task(c, p, "Fix login");
			task(c, p, "Write docs");
			task(c, project(c, "Other project"), "Fix other");
			// "%fix%" matches "Fix login" regardless of case. The ProjectId filter keeps out "Fix
			// other", which belongs to another project.
			assertEquals(List.of("Fix login"), column(c, "SELECT Name FROM Tasks WHERE ProjectId = ? AND Name LIKE ?", p, "%fix%"));
			// With LIMIT 1, a single row comes back, and column 1 of SELECT * is Id.
			try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Tasks WHERE ProjectId = '" + p + "' LIMIT 1")) {
				assertInstanceOf(AsanaResultSetMetaData.class, rs.getMetaData());
				assertEquals("Id", rs.getMetaData().getColumnName(1));
				assertTrue(rs.next());
				assertEquals(false, rs.getBoolean("Completed"));
				assertEquals(asana.workspaceGid(), rs.getString("WorkspaceId"));
				assertEquals(false, rs.next());
			}
		}
	}

	@Test
	void followsNextPageWhileRowsAreWanted() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Big project");
			// 103 tasks are more than the page of 100, so a second page is needed. With LIMIT 101,
			// the second page is read only until 101 rows are reached.
			for (int i = 0; i < 103; i++)
				update(c, "INSERT INTO Tasks (Name, ProjectId) VALUES (?, ?)", "Task " + i, p);
			assertEquals(103, column(c, "SELECT Id FROM Tasks WHERE ProjectId = ?", p).size());
			assertEquals(101, column(c, "SELECT Id FROM Tasks WHERE ProjectId = ? LIMIT 101", p).size());
		}
	}

	@Test
	void connectionDefaultsAndTypeaheadReachTheQuery() throws Exception {
		// The WorkspaceId connection setting lets Projects and Users be queried without a
		// WorkspaceId condition.
		try (Connection c = connect("WorkspaceId=" + asana.workspaceGid())) {
			project(c, "Roadmap");
			assertEquals(List.of("Roadmap"), column(c, "SELECT Name FROM Projects WHERE Name = ?", "Roadmap"));
			assertEquals(List.of("Test User"), column(c, "SELECT Name FROM Users"));
		}
		try (Connection c = connect("Typeahead=true;WorkspaceId=" + asana.workspaceGid())) {
			// With Typeahead on, a trailing-% LIKE on Name finds the project created on the
			// connection above.
			assertEquals(List.of("Roadmap"), column(c, "SELECT Name FROM Projects WHERE Name LIKE ?", "Road%"));
		}
	}

	@Test
	void readsNestedArrayAndRepeatedValues() throws Exception {
		try (Connection c = connect("")) {
			// The Id 'me' selects the signed-in user. The Workspaces array comes back as JSON
			// text, starting "[{".
			try (ResultSet rs = c.createStatement().executeQuery("SELECT WorkspaceId, Workspaces, Email FROM Users WHERE Id = 'me'")) {
				assertTrue(rs.next());
				assertEquals(asana.workspaceGid(), rs.getString(1));
				assertTrue(rs.getString(2).startsWith("[{"));
				assertEquals("test.user@example.com", rs.getString(3));
			}
			String p = project(c, "Followed project");
			update(c, "EXEC AddFollowers Id = ?, User = ?, TableName = ?", p, asana.userGid(), "projects");
			assertEquals(List.of(asana.userGid()), column(c, "SELECT UserId FROM ProjectFollowers WHERE ProjectId = ?", p));
		}
	}

	@Test
	void errorsComeBackAsDriverExceptions() throws Exception {
		try (Connection c = connect("")) {
			// A missing required filter surfaces as the exception message of executeQuery, and
			// unwrap() carries the driver's code.
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Events"));
			assertEquals("Column ResourceID is required to retrieve the results from Events table", e.getMessage());
			assertEquals(393218, ((IDriverSQLException) e).unwrap().getCode());
			e = assertThrows(SQLException.class, () -> column(c, "SELECT Nope FROM Tasks"));
			assertInstanceOf(IDriverSQLException.class, e);
			// An unknown table is reported with error source "Schema". A rejected token is
			// reported under "Asana" with HTTP code 401.
			e = assertThrows(SQLException.class, () -> column(c, "SELECT * FROM Nope"));
			assertTrue(((IDriverSQLException) e).containsErrorSource("Schema"));
		}
		try (Connection c = connect("OAuthAccessToken=wrong")) {
			SQLException e = assertThrows(SQLException.class, () -> column(c, "SELECT Id FROM Workspaces"));
			assertTrue(((IDriverSQLException) e).containsErrorSource("Asana"));
			assertEquals(401, ((IDriverSQLException) e).getErrorCodeFromSource("Asana"));
		}
	}
}
