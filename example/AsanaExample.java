/*
 * Runs one round trip through the driver's JDBC interface. It reads a workspace Id and inserts a
 * project into that workspace. It then queries the project back by workspace and name to learn its
 * Id, inserts two tasks under that Id and prints the tasks whose name matches %fix%. Each step
 * feeds the Id it read into the next statement's parameters, so the steps must run in this order.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Connects to Asana (or its stand-in) through DriverManager, adds a project with two tasks and
 * prints the tasks of that project whose name matches a pattern.
 * Usage: java AsanaExample.java "jdbc:asana:OAuthAccessToken=...;BaseURL=..."
 */
public class AsanaExample {
	public static void main(String[] args) throws Exception {
		try (Connection conn = DriverManager.getConnection(args[0])) {
			String workspace;
			try (ResultSet rs = conn.createStatement().executeQuery("SELECT Id FROM Workspaces")) {
				rs.next();
				workspace = rs.getString("Id");
			}
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO Projects (Name, WorkspaceId) VALUES (?, ?)")) {
				insert.setString(1, "Example project");
				insert.setString(2, workspace);
				insert.executeUpdate();
			}
			String project;
			// The insert reports only an update count, so the new project's Id is read back by
			// querying for the name just inserted.
			try (PreparedStatement query = conn.prepareStatement("SELECT Id FROM Projects WHERE WorkspaceId = ? AND Name = ?")) {
				query.setString(1, workspace);
				query.setString(2, "Example project");
				ResultSet rs = query.executeQuery();
				rs.next();
				project = rs.getString("Id");
			}
			try (PreparedStatement insert = conn.prepareStatement("INSERT INTO Tasks (Name, ProjectId) VALUES (?, ?)")) {
				// One prepared statement serves both tasks; both parameters are set again before
				// each executeUpdate.
				for (String name : new String[] {"Fix the login page", "Write the release notes"}) {
					insert.setString(1, name);
					insert.setString(2, project);
					insert.executeUpdate();
				}
			}
			try (PreparedStatement query = conn.prepareStatement("SELECT Id, Name, Completed FROM Tasks WHERE ProjectId = ? AND Name LIKE ?")) {
				query.setString(1, project);
				query.setString(2, "%fix%");
				try (ResultSet rs = query.executeQuery()) {
					while (rs.next())
						System.out.println(rs.getString("Id") + "\t" + rs.getString("Name") + "\t" + rs.getBoolean("Completed"));
				}
			}
		}
	}
}
