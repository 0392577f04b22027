package cdata.jdbc.asana;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import asanastub.AsanaStandIn;

/** Starts the Asana stand-in for a test class and connects to it through DriverManager. */
abstract class StandInTestBase {
	static final String TOKEN = "test-token";
	static AsanaStandIn asana;

	@BeforeAll
	static void startStandIn() {
		asana = AsanaStandIn.start(0, TOKEN);
	}

	@AfterAll
	static void stopStandIn() {
		asana.stop();
	}

	static Connection connect(String extra) throws SQLException {
		return DriverManager.getConnection("jdbc:asana:OAuthAccessToken=" + TOKEN + ";BaseURL=" + asana.baseUrl() + ";" + extra);
	}

	/** Runs an INSERT, UPDATE, DELETE or EXEC with the values bound to its '?'; the update count. */
	static int update(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
			return ps.getUpdateCount();
		}
	}

	/** Posts {"data": data} to the stand-in's API path and returns the new record's gid. */
	static String post(String path, String data) throws Exception {
		java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(asana.baseUrl() + "/" + path))
				.header("Authorization", "Bearer " + TOKEN).POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"data\":" + data + "}")).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
		return new org.json.JSONObject(r.body()).getJSONObject("data").getString("gid");
	}

	/** The first column of every row of a query with the values bound to its '?'. */
	static List<String> column(Connection c, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			List<String> result = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(rs.getString(1));
			}
			return result;
		}
	}

	/** Inserts a project into the stand-in's workspace and returns its Id. */
	static String project(Connection c, String name) throws SQLException {
		update(c, "INSERT INTO Projects (Name, WorkspaceId) VALUES (?, ?)", name, asana.workspaceGid());
		return column(c, "SELECT Id FROM Projects WHERE WorkspaceId = ? AND Name = ?", asana.workspaceGid(), name).get(0);
	}

	/** Inserts a task into the project and returns its Id. */
	static String task(Connection c, String projectId, String name) throws SQLException {
		update(c, "INSERT INTO Tasks (Name, ProjectId) VALUES (?, ?)", name, projectId);
		List<String> ids = column(c, "SELECT Id FROM Tasks WHERE ProjectId = ? AND Name = ?", projectId, name);
		return ids.get(ids.size() - 1);
	}
}
