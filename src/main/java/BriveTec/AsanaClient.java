package BriveTec;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends requests to Asana's REST API: the connection's BaseURL, its OAuthAccessToken as bearer
 * token, JSON bodies {"data": ...}. An HTTP error becomes an EngineException with the status as code, source
 * "Asana" and the message of Asana's first error.
 */
public class AsanaClient {
	public static final String defaultBaseUrl = "https://app.asana.com/api/1.0";
	private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	private final String baseUrl;
	private final String token;

	public AsanaClient(JdbcConnection connection) {
		String url = connection.getProperty("BaseURL");
		this.baseUrl = TextUtil.isNullOrEmpty(url) ? defaultBaseUrl : url.replaceAll("/+$", "");
		this.token = connection.getProperty("OAuthAccessToken");
	}

	/** The scheme, host and port of BaseURL. */
	public String getOrigin() {
		URI u = URI.create(baseUrl);
		return u.getScheme() + "://" + u.getRawAuthority();
	}

	/** Sends method to baseUrl/request, with {"data": body} when body is given. */
	public JSONObject send(String method, String request, JSONObject body) throws EngineException {
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(new JSONObject().put("data", body).toString());
		return json(exchange(authorized(URI.create(baseUrl + "/" + request)).header("Content-Type", "application/json").method(method, publisher).build()));
	}

	/** Posts a multipart/form-data body to baseUrl/request. */
	public JSONObject sendMultipart(String request, String boundary, byte[] body) throws EngineException {
		return json(exchange(authorized(URI.create(baseUrl + "/" + request)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()));
	}

	/** Posts a form to an absolute URL (the OAuth token endpoint), without the bearer token. */
	public JSONObject postForm(String url, String form) throws EngineException {
		return json(exchange(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build()));
	}

	/** The bytes at an absolute URL (an attachment's download_url). */
	public byte[] download(String url) throws EngineException {
		return exchange(HttpRequest.newBuilder(URI.create(url)).GET().build());
	}

	private HttpRequest.Builder authorized(URI uri) {
		HttpRequest.Builder b = HttpRequest.newBuilder(uri);
		if (!TextUtil.isNullOrEmpty(token))
			b.header("Authorization", "Bearer " + token);
		return b;
	}

	private static JSONObject json(byte[] body) throws EngineException {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	private static byte[] exchange(HttpRequest request) throws EngineException {
		HttpResponse<byte[]> response;
		try {
			response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new EngineException(0, "Asana", "Cannot reach " + request.uri().getAuthority() + ": " + e, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new EngineException(0, "Asana", "Interrupted", e);
		}
		if (response.statusCode() >= 400)
			throw httpError(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
		return response.body();
	}

	private static EngineException httpError(int status, String body) {
		String message = "HTTP " + status;
		try {
			JSONObject o = new JSONObject(body);
			JSONArray errors = o.optJSONArray("errors");
			if (errors != null && errors.length() > 0)
				message = errors.getJSONObject(0).optString("message", message);
			else if (o.has("error"))
				message = o.optString("error_description", o.optString("error"));
		} catch (RuntimeException e) {
			// not JSON: keep the status line
		}
		return new EngineException(status, "Asana", message).setProperty("HttpStatus", String.valueOf(status));
	}
}
