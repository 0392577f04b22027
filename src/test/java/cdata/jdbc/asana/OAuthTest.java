/*
 * Runs the OAuth procedures end to end against the AsanaStandIn server. The client is registered
 * first. GetOAuthAuthorizationURL returns a URL and a PKCE verifier. authorize() opens that URL
 * and takes the code from the redirect. GetOAuthAccessToken exchanges the code together with the
 * verifier. The access token and the refreshed token are each checked by opening a new connection
 * that reads Workspaces.
 */
package cdata.jdbc.asana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The OAuth procedures against the stand-in's sign-in. */
class OAuthTest extends StandInTestBase {
	/**
	 * The callback URL must match the prefix that authorize() checks in the redirect Location.
	 */
	private static final String CLIENT = "OAuthClientId=client-1;OAuthClientSecret=secret-1;CallbackURL=http://127.0.0.1/callback";

	/** Outputs of an EXEC, first row, by name. */
	private static ResultSet exec(Connection c, String sql, String... values) throws SQLException {
		// Values are bound by position. The assertTrue leaves the cursor on the first row, so
		// callers read the outputs at once.
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setString(i + 1, values[i]);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		return rs;
	}

	/** The code that the stand-in's authorize answer carries in its redirect. */
	private static String authorize(String url) throws Exception {
		// A default HttpClient does not follow redirects, so the 3xx response's Location header
		// stays readable here.
		HttpResponse<Void> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
		String location = r.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith("http://127.0.0.1/callback?"));
		// Takes the value of the code parameter. If the Location has no code, replaceAll finds no
		// match and returns the whole Location.
		return location.replaceAll(".*[?&]code=([^&]*).*", "$1");
	}

	@Test
	void codeTokenAndRefreshGiveWorkingConnections() throws Exception {
		asana.registerClient("client-1", "secret-1");
		try (Connection c = connect(CLIENT)) {
			ResultSet url = exec(c, "EXEC GetOAuthAuthorizationURL State = ?", "s1");
			// The authorize URL is the base URL without /api/1.0, followed by /-/oauth_authorize.
			assertTrue(url.getString("URL").startsWith(asana.baseUrl().replace("/api/1.0", "") + "/-/oauth_authorize?client_id=client-1"));
			String code = authorize(url.getString("URL"));
			ResultSet token = exec(c, "EXEC GetOAuthAccessToken Verifier = ?, PKCEVerifier = ?", code, url.getString("PKCEVerifier"));
			try (Connection user = connect("OAuthAccessToken=" + token.getString("OAuthAccessToken"))) {
				assertEquals(List.of("My Workspace"), column(user, "SELECT Name FROM Workspaces"));
			}
			ResultSet refreshed = exec(c, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = ?", token.getString("OAuthRefreshToken"));
			try (Connection user = connect("OAuthAccessToken=" + refreshed.getString("OAuthAccessToken"))) {
				assertEquals(List.of("My Workspace"), column(user, "SELECT Name FROM Workspaces"));
			}
		}
	}

	@Test
	void aWrongVerifierIsRefused() throws Exception {
		// State is optional: the authorization URL procedure also runs with no inputs.
		asana.registerClient("client-1", "secret-1");
		try (Connection c = connect(CLIENT)) {
			ResultSet url = exec(c, "EXEC GetOAuthAuthorizationURL");
			String code = authorize(url.getString("URL"));
			// A PKCE verifier that does not match is refused, and the HTTP 400 is reachable
			// through unwrap().getCode().
			SQLException e = assertThrows(SQLException.class, () -> exec(c, "EXEC GetOAuthAccessToken Verifier = ?, PKCEVerifier = ?", code, "not-the-verifier"));
			assertInstanceOf(IDriverSQLException.class, e);
			assertEquals(400, ((IDriverSQLException) e).unwrap().getCode());
		}
	}
}
