/*
 * Runs an EXEC of a procedure script: the statement's values go into a case-insensitive input map,
 * defaults and required inputs are applied, and an operation name is picked. That name chooses a
 * POST with a JSON body, an OAuth step, a cache clear or an attachment transfer. Outputs are
 * gathered into a second case-insensitive map and turned into one typed row in the schema's output
 * order. DownloadAttachment instead adds its own row per attachment and returns early. Helpers
 * turn inputs into text, URL path segments, JSON arrays, dates and checked choices.
 */
package BriveTec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries out EXEC of a procedure script (.RSB): checks the inputs, makes the Asana call the
 * script's operation names and returns the script's outputs as rows.
 */
public class ProcedureRunner {
	/**
	 * One shared generator supplies the random bytes behind every PKCE verifier.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final JdbcConnection connection;
	private final AsanaClient client;

	public ProcedureRunner(JdbcConnection connection, AsanaClient client) {
		this.connection = connection;
		this.client = client;
	}

	/** Runs EXEC name input = value, ...; returns one row of the script's outputs (DownloadAttachment: one per file). */
	public QueryEngine.Result run(SqlStatement statement, Map<Integer, Object> parameters) throws EngineException {
		// The EXEC statement's table name is the procedure name, and it loads the procedure's
		// schema.
		String procedure = statement.getTableName();
		TableSchema schema = TableSchema.forProcedure(procedure);
		// Case-insensitive keys let "taskid" in the statement match the schema's "TaskId".
		Map<String, Object> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		in.putAll(statement.getValues());
		for (ColumnInfo c : schema.getInputs()) {
			// A default fills only an absent key; an input given explicitly as null stays null and
			// then fails the required check.
			if (!in.containsKey(c.getName()) && c.getProperty("default") != null)
				in.put(c.getName(), c.getProperty("default"));
			// The check runs after defaults, so a defaulted input counts as present.
			if (TextUtil.toBoolean(c.getProperty("required"), false) && in.get(c.getName()) == null)
				throw ErrorFactory.create(458753, "The input {0} is required for {1}", c.getName(), procedure);
		}
		// A script's operationName setting wins; else the first listed operation is used; with
		// none, "" reaches the default branch and is reported as unsupported.
		String operation = schema.getSetting("operationName");
		if (operation == null)
			operation = schema.getOperations().isEmpty() ? "" : schema.getOperations().get(0);
		QueryEngine.Result result = new QueryEngine.Result(schema.getOutputs());
		Map<String, Object> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Built before the switch for every operation, from the trimmed, URL-encoded TaskId.
		String taskPath = "tasks/" + id(in, "TaskId") + "/";
		switch (operation) {
			case "AddDependenciesToTask":
				post(taskPath + "addDependencies", new JSONObject().put("dependencies", list(in, "Dependencies")));
				break;
			case "RemoveDependenciesFromTask":
				// When Dependencies is absent, DependentTaskId supplies the list instead.
				post(taskPath + "removeDependencies", new JSONObject().put("dependencies", list(in, in.get("Dependencies") != null ? "Dependencies" : "DependentTaskId")));
				break;
			case "AddDependentsToTask":
				post(taskPath + "addDependents", new JSONObject().put("dependents", list(in, "DependentTaskId")));
				break;
			case "RemoveDependentsFromTask":
				post(taskPath + "removeDependents", new JSONObject().put("dependents", list(in, "DependentTaskId")));
				break;
			case "AddFollowers":
			case "RemoveFollowers":
				// TableName is checked against its values list and lowercased into the path root,
				// so "Tasks" with Id 12 posts to tasks/12/addFollowers.
				post(oneOf(schema, in, "TableName").toLowerCase() + "/" + id(in, "Id") + "/" + (operation.startsWith("Add") ? "addFollowers" : "removeFollowers"),
						new JSONObject().put("followers", list(in, "User")));
				break;
			case "AddProjectToTask":
				// putOpt drops null values, so optional inputs that are not given leave no key in
				// the body.
				post(taskPath + "addProject", new JSONObject().put("project", text(in, "ProjectId")).putOpt("section", text(in, "SectionId"))
						.putOpt("insert_after", text(in, "AddAfter")).putOpt("insert_before", text(in, "AddBefore")));
				break;
			case "RemoveProjectsFromTask":
				post(taskPath + "removeProject", new JSONObject().put("project", text(in, "ProjectId")));
				break;
			case "AddTagsToTask":
			case "RemoveTagsFromTask":
				post(taskPath + (operation.startsWith("Add") ? "addTag" : "removeTag"), new JSONObject().put("tag", text(in, "TagId")));
				break;
			case "AddTaskToSection":
				post("sections/" + id(in, "SectionId") + "/addTask", new JSONObject().put("task", text(in, "TaskId"))
						.putOpt("insert_after", text(in, "AddAfter")).putOpt("insert_before", text(in, "AddBefore")));
				break;
			case "MoveSectionsinProject":
				post("projects/" + id(in, "ProjectId") + "/sections/insert", new JSONObject().put("section", text(in, "SectionId"))
						.putOpt("before_section", text(in, "BeforeSection")).putOpt("after_section", text(in, "AfterSection")));
				break;
			case "SetParentofTask":
				post(taskPath + "setParent", new JSONObject().put("parent", text(in, "ParentTaskId"))
						.putOpt("insert_after", text(in, "AddAfter")).putOpt("insert_before", text(in, "AddBefore")));
				break;
			case "DuplicateProject": {
				JSONObject body = new JSONObject().put("name", text(in, "NewProjectName")).put("include", list(in, "Include")).putOpt("team", text(in, "TeamId"));
				String dueOn = date(text(in, "DueOn")), startOn = date(text(in, "StartOn"));
				// Only one schedule date is sent: when both are given, due_on wins and StartOn is
				// dropped.
				if (dueOn != null || startOn != null)
					body.put("schedule_dates", new JSONObject().put(dueOn != null ? "due_on" : "start_on", dueOn != null ? dueOn : startOn)
							.put("should_skip_weekends", TextUtil.toBoolean(text(in, "SkipWeekends"), false)));
				post("projects/" + id(in, "ProjectId") + "/duplicate", body);
				break;
			}
			case "DuplicateTask":
				post(taskPath + "duplicate", new JSONObject().put("name", text(in, "NewTaskName")).put("include", list(in, "Include")));
				break;
			case "InstantiateTaskFromTemplate":
				// The instantiate response's new_task gid and name become the TaskId and TaskName
				// outputs.
				created(post("task_templates/" + id(in, "TaskTemplateId") + "/instantiateTask", new JSONObject().put("name", text(in, "Name"))), "new_task", out, "TaskId", "TaskName");
				break;
			case "UploadAttachment":
				upload(in, out);
				break;
			case "DownloadAttachment":
				download(in, result);
				// Returns at once because download() has already added one row per attachment,
				// each with its own Status.
				return result;
			case "GetOAuthAuthorizationURL": {
				// 32 random bytes give a 43-character base64url verifier.
				byte[] bytes = new byte[32];
				random.nextBytes(bytes);
				String verifier = base64Url(bytes);
				// A CallbackUrl input overrides the connection's CallbackURL.
				String callback = text(in, "CallbackUrl") != null ? text(in, "CallbackUrl") : connection.getProperty("CallbackURL");
				// The challenge is base64url(SHA-256(verifier)) with method S256; form() leaves
				// out State, Scope or a redirect that is null.
				out.put("URL", client.getOrigin() + "/-/oauth_authorize?" + form("client_id", connection.getProperty("OAuthClientId"), "redirect_uri", callback,
						"response_type", "code", "state", text(in, "State"), "scope", text(in, "Scope"), "code_challenge", base64Url(sha256(verifier)), "code_challenge_method", "S256"));
				// The caller passes this verifier back as PKCEVerifier to GetOAuthAccessToken.
				out.put("PKCEVerifier", verifier);
				break;
			}
			case "GetOAuthAccessToken": {
				String callback = text(in, "CallbackUrl");
				// In WEB mode with no CallbackUrl, redirect_uri stays null and is left out;
				// otherwise the connection's CallbackURL or the out-of-band URN is sent.
				if (callback == null && !"WEB".equalsIgnoreCase(oneOf(schema, in, "AuthMode")))
					callback = connection.getProperty("CallbackURL") != null ? connection.getProperty("CallbackURL") : "urn:ietf:wg:oauth:2.0:oob";
				token(out, null, "authorization_code", "redirect_uri", callback, "code", text(in, "Verifier"), "code_verifier", text(in, "PKCEVerifier"));
				break;
			}
			case "RefreshOAuthAccessToken":
				// The old refresh token is also passed as the fallback, so the output keeps it
				// when the response has no new one.
				token(out, text(in, "OAuthRefreshToken"), "refresh_token", "refresh_token", text(in, "OAuthRefreshToken"));
				break;
			case "coreClearMetadataCache":
				TableSchema.clearCache(text(in, "CacheType"), text(in, "Name"));
				break;
			case "coreInstallLicense":
				// There is no licence server, so a licence can be neither activated nor installed.
				throw ErrorFactory.create(458759, "{0} is refused: no licence server is available", procedure);
			default:
				throw ErrorFactory.create(458754, "{0} is not supported", operation);
		}
		// putIfAbsent keeps any Status an operation has already set.
		out.putIfAbsent("Status", "Success");
		addRow(result, out);
		return result;
	}

	/** Adds a row of the result's columns, typed, from values by output name. */
	private static void addRow(QueryEngine.Result result, Map<String, Object> values) {
		// Values are looked up by output column name, so outputs missing from the map are passed
		// to typed() as null.
		Object[] row = new Object[result.columns.size()];
		for (int i = 0; i < row.length; i++)
			row[i] = RecordReader.typed(values.get(result.columns.get(i).getName()), result.columns.get(i).getDataType());
		result.rows.add(row);
	}

	/**
	 * Every procedure call except attachments and token grants goes through this JSON POST.
	 */
	private JSONObject post(String request, JSONObject body) throws EngineException {
		return client.send("POST", request, body);
	}

	/** The text of an input, or null. */
	private static String text(Map<String, Object> in, String name) {
		return SqlStatement.valueText(in.get(name));
	}

	/** An input as a URL path segment. */
	private static String id(Map<String, Object> in, String name) {
		// Trimmed and URL-encoded as UTF-8, so " 123 " becomes "123"; a null input stays null.
		String value = text(in, name);
		return value == null ? null : URLEncoder.encode(value.trim(), StandardCharsets.UTF_8);
	}

	/** A comma-list input as a JSON array. */
	private static JSONArray list(Map<String, Object> in, String name) {
		String value = text(in, name);
		// A null input gives an empty JSON array rather than null.
		return new JSONArray(value == null ? new String[0] : TextUtil.split(value, true, ','));
	}

	/** The yyyy-MM-dd part of a date input, or null. */
	private static String date(String value) {
		// Keeps the first 10 characters, so "2024-05-01T10:00" gives "2024-05-01"; null or shorter
		// values are returned unchanged.
		return value == null || value.length() <= 10 ? value : value.substring(0, 10);
	}

	/** An input whose value must be one of the input's values list. */
	private static String oneOf(TableSchema schema, Map<String, Object> in, String name) throws QueryException {
		String value = text(in, name);
		// Without a schema column or a values property, any value is accepted.
		String values = schema.getColumn(name) == null ? null : schema.getColumn(name).getProperty("values");
		if (values != null && !TextUtil.inArray(TextUtil.split(values, true, ','), value))
			throw ErrorFactory.create(458755, "The input {0} must be one of {1}", name, values);
		return value;
	}

	/** Copies the gid and name of the job's created object into out. */
	private static void created(JSONObject response, String field, Map<String, Object> out, String idName, String nameName) {
		// A response without data or without the named object leaves out untouched.
		JSONObject data = response.optJSONObject("data");
		JSONObject made = data == null ? null : data.optJSONObject(field);
		if (made != null) {
			out.put(idName, made.opt("gid"));
			out.put(nameName, made.opt("name"));
		}
	}

	/** Name=value pairs URL-encoded and joined by '&amp;'; pairs without a value are left out. */
	private static String form(String... pairs) {
		StringBuilder b = new StringBuilder();
		// Reads name/value pairs two at a time, skips pairs whose value is null and adds '&' only
		// between kept pairs: ("a","x","b",null) gives "a=x".
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		return b.toString();
	}

	/** Posts the grant with the app's credentials and the pairs to the token endpoint; puts the tokens into out. */
	private void token(Map<String, Object> out, String refreshToken, String grantType, String... pairs) throws EngineException {
		// The extra pairs follow the grant and credentials, joined by '&' only when rest is
		// non-empty.
		String rest = form(pairs);
		JSONObject token = client.postForm(client.getOrigin() + "/-/oauth_token", form("grant_type", grantType, "client_id", connection.getProperty("OAuthClientId"),
				"client_secret", connection.getProperty("OAuthClientSecret")) + (rest.isEmpty() ? "" : "&" + rest));
		out.put("OAuthAccessToken", token.opt("access_token"));
		// optString returns the supplied refresh token when the response has none.
		out.put("OAuthRefreshToken", token.optString("refresh_token", refreshToken));
		out.put("ExpiresIn", token.opt("expires_in"));
	}

	private static String base64Url(byte[] bytes) {
		// URL-safe alphabet without '=' padding, which PKCE verifiers and challenges use.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static byte[] sha256(String text) {
		try {
			// The verifier is base64url text, so its ASCII bytes are exactly its characters.
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is turned into an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/** UploadAttachment: the file at FilePath, else Content named by Name, posted as multipart to attachments. */
	private void upload(Map<String, Object> in, Map<String, Object> out) throws EngineException {
		String path = text(in, "FilePath"), name = text(in, "Name");
		Object content = in.get("Content");
		byte[] bytes;
		try {
			// FilePath wins over Content, and the file's own name replaces any Name input.
			if (path != null) {
				File file = new File(path);
				bytes = Files.readAllBytes(file.toPath());
				name = file.getName();
			} else if (content instanceof InputStream)
				bytes = ((InputStream) content).readAllBytes();
			else if (content instanceof byte[])
				bytes = (byte[]) content;
			else if (content != null)
				bytes = SqlStatement.valueText(content).getBytes(StandardCharsets.UTF_8);
			else
				throw ErrorFactory.create(458756, "UploadAttachment takes FilePath or Content");
		} catch (IOException e) {
			throw ErrorFactory.create(458757, "Cannot read {0}: {1}", path != null ? path : "Content", e.getMessage());
		}
		if (name == null)
			throw ErrorFactory.create(458753, "The input {0} is required for {1}", "Name", "UploadAttachment");
		// A random boundary keeps the delimiter from appearing in the file bytes by chance.
		String boundary = "----AsanaJdbc" + UUID.randomUUID().toString().replace("-", "");
		// The MIME type is guessed from the name's extension, falling back to
		// application/octet-stream.
		String type = java.net.URLConnection.guessContentTypeFromName(name);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The first part carries the parent task and the second the file; quotes in the name
		// become %22 so the quoted filename stays intact.
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"parent\"\r\n\r\n" + text(in, "TaskId").trim() + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name.replace("\"", "%22") + "\"\r\nContent-Type: "
				+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(bytes);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		JSONObject data = client.sendMultipart("attachments", boundary, body.toByteArray()).optJSONObject("data");
		out.put("AttachmentId", data == null ? null : data.opt("gid"));
		out.put("FileName", data == null ? null : data.opt("name"));
	}

	/**
	 * DownloadAttachment: the attachment AttachmentId, else those of TaskId, written into
	 * DownloadLocation, else to the FileStream OutputStream, else returned as FileData.
	 */
	private void download(Map<String, Object> in, QueryEngine.Result result) throws EngineException {
		List<JSONObject> attachments = new ArrayList<>();
		// AttachmentId wins over TaskId; for a task, each listed attachment is fetched again by
		// gid to get its download_url.
		if (in.get("AttachmentId") != null)
			attachments.add(client.send("GET", "attachments/" + id(in, "AttachmentId"), null).getJSONObject("data"));
		else if (in.get("TaskId") != null) {
			JSONArray list = client.send("GET", "attachments?parent=" + id(in, "TaskId"), null).optJSONArray("data");
			for (int i = 0; list != null && i < list.length(); i++)
				attachments.add(client.send("GET", "attachments/" + URLEncoder.encode(list.getJSONObject(i).getString("gid"), StandardCharsets.UTF_8), null).getJSONObject("data"));
		} else
			throw ErrorFactory.create(458756, "DownloadAttachment takes AttachmentId or TaskId");
		// Each attachment goes to DownloadLocation if given, else to the FileStream, else into
		// FileData.
		String location = text(in, "DownloadLocation");
		Object stream = in.get("FileStream");
		for (JSONObject attachment : attachments) {
			String url = attachment.optString("download_url", null);
			if (TextUtil.isNullOrEmpty(url))
				throw ErrorFactory.create(458758, "The attachment {0} has no download URL", attachment.optString("gid"));
			byte[] bytes = client.download(url);
			// Each attachment gets its own output map and row, marked Success.
			Map<String, Object> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			out.put("Status", "Success");
			try {
				// FileData is UTF-8 text when Encoding is NONE and Base64 otherwise.
				if (location != null) {
					File folder = new File(location);
					folder.mkdirs();
					// getName() keeps only the last path segment, so the file is written directly
					// into the folder; Files.write replaces an existing file of the same name.
					Files.write(new File(folder, new File(attachment.optString("name", attachment.optString("gid"))).getName()).toPath(), bytes);
				} else if (stream instanceof OutputStream) {
					((OutputStream) stream).write(bytes);
					((OutputStream) stream).flush();
				} else
					out.put("FileData", "NONE".equalsIgnoreCase(text(in, "Encoding")) ? new String(bytes, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(bytes));
			} catch (IOException e) {
				// A failed write names the folder or FileStream, along with the I/O message.
				throw ErrorFactory.create(458757, "Cannot write {0}: {1}", location != null ? location : "FileStream", e.getMessage());
			}
			addRow(result, out);
		}
	}
}
