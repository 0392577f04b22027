/*
 * Checks the driver's system tables and SYS_ procedures against the AsanaStandIn server. It covers
 * the table, column and index listings, sys_data as a route to a named table, sys_connect as a
 * connection check, metadata cache clearing and the licence procedures.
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

/** The system tables and the SYS_ procedures. */
class SystemTablesTest extends StandInTestBase {
	@Test
	void listsTablesColumnsAndKeys() throws Exception {
		try (Connection c = connect("")) {
			List<String> tables = column(c, "SELECT TableName FROM sys_tables");
			// There are 33 tables in all, counting both Tasks and PremiumWorkspaceTasks.
			assertEquals(33, tables.size());
			assertTrue(tables.contains("Tasks") && tables.contains("PremiumWorkspaceTasks"));
			// The column name contains '#', so it is quoted in brackets.
			assertEquals(List.of("VIEW"), column(c, "SELECT [TableType#] FROM sys_tables WHERE TableName = ?", "Events"));
			try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName = 'Sections'")) {
				// The first column listed for Sections is Id: a key, of type string and read-only.
				assertTrue(rs.next());
				assertEquals("Id", rs.getString("ColumnName"));
				assertTrue(rs.getBoolean("IsKey"));
				assertEquals("string", rs.getString("SystemDataType"));
				assertTrue(rs.getBoolean("IsReadOnly"));
			}
			assertEquals(List.of("Id"), column(c, "SELECT ColumnName FROM sys_indexes WHERE TableName = ?", "Tasks"));
		}
	}

	@Test
	void sysDataWorksOnTheNamedTable() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Sys data project");
			// The Table column names the real target, and the remaining columns are passed to that
			// table's insert and select.
			update(c, "INSERT INTO sys_data (Table, Name, ProjectId) VALUES (?, ?, ?)", "Tasks", "Via sys_data", p);
			assertEquals(List.of("Via sys_data"), column(c, "SELECT Name FROM sys_data WHERE Table = ? AND ProjectId = ?", "Tasks", p));
		}
	}

	@Test
	void connectionTestAndCacheClearing() throws Exception {
		try (Connection c = connect("")) {
			// sys_connect succeeds without error with a good token. With a bad token, it fails
			// with the HTTP 401 available through unwrap().
			c.createStatement().executeQuery("SELECT * FROM sys_connect").close();
			// After all caches are cleared, index metadata can still be read.
			assertTrue(c.createStatement().execute("EXEC SYS_CLEARMETADATACACHE CacheType = 'All'"));
			assertEquals(List.of("Id"), column(c, "SELECT ColumnName FROM sys_indexes WHERE TableName = ?", "Sections"));
		}
		try (Connection c = connect("OAuthAccessToken=bad")) {
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM sys_connect"));
			assertEquals(401, ((IDriverSQLException) e).unwrap().getCode());
		}
	}

	@Test
	void licenceProceduresAlwaysRefuse() throws Exception {
		try (Connection c = connect("")) {
			for (String sql : new String[] {"EXEC SYS_ACTIVATELICENSE ProductKey = 'K', FileLocation = '/tmp/x'",
					"EXEC SYS_INSTALLTRIALLICENSE Name = 'N', Email = 'e@example.com', FileLocation = '/tmp/x'"}) {
				// Both licence procedures throw an IDriverSQLException whose message contains "no
				// licence server".
				SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute(sql));
				assertInstanceOf(IDriverSQLException.class, e);
				assertTrue(e.getMessage().contains("no licence server"));
			}
		}
	}
}
