// Stand-in for Asana (https://app.asana.com/api/1.0) used by the tests and the example: a small in-memory
// imitation of the routes the driver calls, served by the JDK HttpServer on 127.0.0.1. It is not Asana; every
// answer is computed from records created through its API (plus one workspace and the token's user).
package asanastub;

import static asanastub.Store.*;
import static java.nio.charset.StandardCharsets.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.*;
import org.json.*;

/** HTTP front of the Asana stand-in: routing table, paging, OAuth stand-in, attachments. */
public final class AsanaStandIn {
	/**
	 * Routes each request, under one lock on the store, to the first handler whose method and path
	 * shape match. Before the handler runs, each {} segment of the path is resolved to a stored
	 * record, and the reply is JSON wrapped in data. Paging offsets and event sync tokens are
	 * random strings that map, in issued, to plain positions. Requests pass with either the fixed
	 * token given to start or an access token issued by its own OAuth endpoints.
	 */
	interface H { JSONObject run(Ctx c) throws Exception; }
	record Route(String method, String[] parts, H h) {}
	record Part(String filename, String type, byte[] bytes) { String text() { return new String(bytes, UTF_8); } }
	record Code(String client, String redirect, String challenge, String method) {}

	/** One API request: path records resolved from the {} segments, query, body data. */
	static final class Ctx {
		final String method, path, rawQuery;
		final Map<String, String> q;
		final List<JSONObject> recs = new ArrayList<>();
		JSONObject d = new JSONObject();
		Map<String, Part> parts;
		int status = 200;
		Ctx(String method, String path, String rawQuery) { this.method = method; this.path = path; this.rawQuery = rawQuery; q = form(rawQuery); }
		String q(String k) { String v = q.get(k); return v == null || v.isEmpty() ? null : v; }
		String needQ(String k) { String v = q(k); if (v == null) throw fail(400, k + ": Missing input"); return v; }
		JSONObject rec(int i) { return recs.get(i); }
		String id(int i) { return gid(recs.get(i)); }
		Object need(String k) { Object v = d.opt(k); if (v == null || v == NULL || "".equals(v)) throw fail(400, k + ": Missing input"); return v; }
		String arg(String k) { return one(need(k)); }
		String str(String k) { Object v = d.opt(k); return v == null || v == NULL ? null : v instanceof JSONObject ? gidOf(v) : v.toString(); }
	}

	private static final SecureRandom RND = new SecureRandom();
	private final Store s = new Store();
	private final HttpServer http;
	private final String token, wsGid, userGid;
	private final List<Route> routes = new ArrayList<>();
	private final Map<String, Long> issued = new HashMap<>();  // paging offsets and event sync tokens
	private final Map<String, Part> files = new HashMap<>();
	private final Map<String, String> clients = new HashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, Long> access = new HashMap<>();
	private final Map<String, String> refresh = new HashMap<>();

	private AsanaStandIn(int port, String token) throws IOException {
		this.token = token;
		JSONObject ws = s.create("workspace", new JSONObject().put("name", "My Workspace")
				.put("is_organization", false).put("email_domains", new JSONArray()));
		wsGid = gid(ws);
		JSONObject u = s.create("user", new JSONObject().put("name", "Test User").put("email", "test.user@example.com")
				.put("workspaces", wsGid));
		userGid = gid(u);
		for (JSONObject r : List.of(ws, u)) { r.remove("created_at"); r.remove("modified_at"); }
		s.caller = userGid;
		routes();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static AsanaStandIn start(int port, String token) {
		try { return new AsanaStandIn(port, token); } catch (IOException e) { throw new UncheckedIOException(e); }
	}
	public int port() { return http.getAddress().getPort(); }
	private String root() { return "http://127.0.0.1:" + port(); }
	public String baseUrl() { return root() + "/api/1.0"; }
	public void stop() { http.stop(0); }
	public String workspaceGid() { return wsGid; }
	public String userGid() { return userGid; }
	public void registerClient(String clientId, String clientSecret) { synchronized (s) { clients.put(clientId, clientSecret); } }

	public static void main(String[] args) {
		AsanaStandIn a = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "test-token");
		System.out.println("base_url=" + a.baseUrl());
		System.out.println("workspace_gid=" + a.workspaceGid());
		System.out.println("user_gid=" + a.userGid());
		System.out.flush();
	}

	// ---- routing table

	private void on(String method, String pattern, H h) { routes.add(new Route(method, pattern.split("/"), h)); }
	private void get(String pattern, H h) { on("GET", pattern, h); }
	private void post(String pattern, H h) { on("POST", pattern, h); }

	private void routes() {
		for (String col : ("users,workspaces,tasks,projects,sections,project_statuses,project_memberships,status_updates,stories,"
				+ "tags,attachments,allocations,goals,goal_memberships,portfolios,portfolio_memberships,project_templates,task_templates,"
				+ "teams,team_memberships,time_periods,time_tracking_entries,user_task_lists,workspace_memberships").split(","))
			get(col + "/{}", c -> one(c, c.rec(0)));
		for (String col : "tasks,projects,sections,stories,tags,allocations,goals,portfolios,time_tracking_entries,workspaces".split(","))
			on("PUT", col + "/{}", c -> one(c, update(c.rec(0), c.d)));
		// Deleting drops the record from the store at once, while Asana puts a deleted task in the
		// trash, from which it can still be restored for a while.
		for (String col : ("tasks,projects,sections,project_statuses,status_updates,stories,tags,attachments,allocations,goals,"
				+ "memberships,portfolios,task_templates,time_tracking_entries").split(","))
			on("DELETE", col + "/{}", c -> delete(c.rec(0)));

		// lists: path, type, field matched by the path's gid ("-": none), query filters ("!" required, "p:field", "p>field" since)
		for (String l : new String[] {
				"workspaces workspace -", "users user - workspace:workspaces", "tasks/{}/subtasks task parent",
				"tasks/{}/stories story target", "tasks/{}/time_tracking_entries time_tracking_entry task",
				"projects project - workspace team archived", "projects/{}/sections section project",
				"projects/{}/project_statuses project_status parent",
				"projects/{}/project_memberships project_membership parent member",
				"projects/{}/custom_field_settings custom_field_setting project",
				"status_updates status_update - !parent created_since>created_at", "tags tag - workspace",
				"workspaces/{}/tags tag workspace", "attachments attachment - !parent",
				"allocations allocation - workspace:parent.workspace assignee parent",
				"goals goal - workspace team is_workspace_level time_periods:time_period portfolio project",
				"goal_memberships goal_membership - parent member", "portfolios portfolio - !workspace !owner",
				"portfolios/{}/portfolio_memberships portfolio_membership portfolio user",
				"portfolio_memberships portfolio_membership - portfolio user workspace:portfolio.workspace",
				"teams/{}/project_templates project_template team", "project_templates project_template - workspace",
				"task_templates task_template - project", "workspaces/{}/teams team organization",
				"teams/{}/team_memberships team_membership team",
				"users/{}/team_memberships team_membership user workspace:team.organization",
				"team_memberships team_membership - team user workspace:team.organization",
				"time_periods time_period - workspace", "workspaces/{}/workspace_memberships workspace_membership workspace",
				"users/{}/workspace_memberships workspace_membership user", "workspaces/{}/custom_fields custom_field workspace"}) {
			String[] w = l.split(" ");
			get(w[0], list(w[1], w[2].equals("-") ? null : w[2], Arrays.copyOfRange(w, 3, w.length)));
		}
		get("teams/{}/users", join("user", "team_membership", "team", "user"));
		get("users/{}/teams", join("team", "team_membership", "user", "team", "organization"));
		get("workspaces/{}/typeahead", this::typeahead);
		for (String p : "tasks,sections/{}/tasks,tags/{}/tasks,user_task_lists/{}/tasks".split(",")) get(p, this::tasks);
		for (String f : new String[] {"dependencies", "dependents", "projects", "tags"}) get("tasks/{}/" + f, c -> byGid(c, ids(c.rec(0).opt(f))));
		get("workspaces/{}/tasks/search", this::search);
		get("projects/{}/task_counts", this::taskCounts);
		get("portfolios/{}/items", c -> byGid(c, s.order.getOrDefault(c.id(0), List.of())));
		get("users/{}/user_task_list", this::userTaskList);
		get("events", this::events);

		// creation
		post("tasks", c -> created(c, newTask(c.d, null)));
		post("tasks/{}/subtasks", c -> created(c, newTask(c.d, c.rec(0))));
		post("projects", c -> created(c, newProject(c.d)));
		post("projects/{}/sections", c -> {
			String before = c.str("insert_before"), after = c.str("insert_after");
			c.d.remove("insert_before"); c.d.remove("insert_after");
			c.need("name");
			JSONObject sec = s.create("section", c.d.put("project", c.id(0)));
			s.place(c.id(0), gid(sec), before, after);
			return created(c, sec);
		});
		// plain creations: path, type, field set to the path's gid, required fields, defaults
		JSONArray none = new JSONArray();
		post("projects/{}/project_statuses", make("project_status", "parent", "", "created_by", userGid));
		post("status_updates", make("status_update", null, "parent", "created_by", userGid));
		post("tasks/{}/stories", make("story", "target", "text", "type", "comment", "resource_subtype", "comment_added", "created_by", userGid));
		post("tags", make("tag", null, "workspace", "followers", none));
		post("allocations", make("allocation", null, "", "created_by", userGid));
		post("goals", make("goal", null, "", "followers", none));
		post("portfolios", make("portfolio", null, "workspace", "owner", userGid, "members", none));
		post("task_templates", make("task_template", null, "name,project", "created_by", userGid));
		post("teams", make("team", null, "organization"));
		post("tasks/{}/time_tracking_entries", make("time_tracking_entry", "task", "", "created_by", userGid));
		post("attachments", this::upload);

		// memberships
		post("memberships", c -> created(c, membership(s.ref1("parent", c.arg("parent")), s.ref1("member", c.arg("member")), c.d)));
		for (String col : new String[] {"projects", "portfolios"}) {
			post(col + "/{}/addMembers", c -> {
				for (String g : ids(c.need("members"))) membership(c.rec(0), s.get("user", g), new JSONObject());
				return one(c, c.rec(0));
			});
			post(col + "/{}/removeMembers", c -> {
				for (String g : ids(c.need("members"))) {
					String m = gid(s.get("user", g));
					s.all(c.rec(0).getString("resource_type") + "_membership").filter(x -> s.match(x, "parent", c.id(0)) && s.match(x, "member", m)).forEach(this::delete);
				}
				return one(c, c.rec(0));
			});
		}
		post("teams/{}/addUser", c -> one(c, link("team_membership", "team", c.rec(0), s.get("user", c.arg("user")),
				"is_guest", false, "is_admin", false, "is_limited_access", false)));
		post("teams/{}/removeUser", c -> unlink("team_membership", "team", c.id(0), gid(s.get("user", c.arg("user")))));
		post("workspaces/{}/addUser", c -> {
			String id = c.arg("user");
			JSONObject u = s.find(id);
			if (u == null && id.contains("@")) u = s.create("user", new JSONObject().put("name", id).put("email", id).put("workspaces", new JSONArray()));
			if (u == null || !typeIs(u, "user")) throw fail(404, "user: Unknown object: " + id);
			addRef(u, "workspaces", c.rec(0));
			link("workspace_membership", "workspace", c.rec(0), u, "is_active", true, "is_admin", false, "is_guest", false);
			return one(c, u);
		});
		post("workspaces/{}/removeUser", c -> {
			JSONObject u = s.get("user", c.arg("user"));
			removeRef(u, "workspaces", c.id(0));
			return unlink("workspace_membership", "workspace", c.id(0), gid(u));
		});

		// task and project actions
		for (boolean add : new boolean[] {true, false}) {
			String a = add ? "add" : "remove";
			post("tasks/{}/" + a + "Tag", c -> { refs(c.rec(0), "tags", s.get("tag", c.arg("tag")), add); return empty(); });
			for (String col : new String[] {"tasks", "projects"})
				post(col + "/{}/" + a + "Followers", c -> {
					for (String g : ids(c.need("followers"))) refs(c.rec(0), "followers", s.get("user", g), add);
					return one(c, c.rec(0));
				});
			for (String f : new String[] {"dependencies", "dependents"})
				post("tasks/{}/" + a + Character.toUpperCase(f.charAt(0)) + f.substring(1), c -> {
					for (String g : ids(c.need(f))) {  // each side mirrors the other
						JSONObject o = s.get("task", g);
						refs(c.rec(0), f, o, add);
						refs(o, f.equals("dependencies") ? "dependents" : "dependencies", c.rec(0), add);
					}
					return empty();
				});
		}
		post("tasks/{}/addProject", c -> {
			JSONObject t = c.rec(0), p = s.get("project", c.arg("project"));
			member(t, gid(p), c.str("section"), c.str("insert_before"), c.str("insert_after"));
			s.event(t, "added", null, p);
			return empty();
		});
		post("tasks/{}/removeProject", c -> {
			JSONObject t = c.rec(0), p = s.get("project", c.arg("project"));
			leave(t, gid(p), true);
			s.event(t, "removed", null, p);
			return empty();
		});
		post("sections/{}/addTask", c -> {
			JSONObject sec = c.rec(0), t = s.get("task", c.arg("task"));
			String before = c.str("insert_before"), after = c.str("insert_after");
			List<String> l = s.order.getOrDefault(gid(sec), List.of());
			if (before == null && after == null && !l.isEmpty()) before = l.get(0);  // Asana: top of the section by default
			member(t, gidOf(sec.opt("project")), gid(sec), before, after);
			s.event(t, "added", null, sec);
			return empty();
		});
		post("tasks/{}/setParent", c -> {
			JSONObject t = c.rec(0);
			if (!c.d.has("parent")) throw fail(400, "parent: Missing input");
			String pg = one(c.d.get("parent"));
			s.unplace(gidOf(t.opt("parent")), gid(t));
			t.put("parent", pg == null ? NULL : compact(s.get("task", pg)));
			if (pg != null) s.place(pg, gid(t), c.str("insert_before"), c.str("insert_after"));
			touch(t);
			s.event(t, "changed", change("parent", "changed", t.get("parent")), null);
			return one(c, t);
		});
		post("projects/{}/sections/insert", c -> {
			JSONObject sec = s.get("section", c.arg("section"));
			if (!c.id(0).equals(gidOf(sec.opt("project")))) throw fail(400, "section: Not a section of this project");
			s.place(c.id(0), gid(sec), c.str("before_section"), c.str("after_section"));
			return empty();
		});
		post("portfolios/{}/addItem", c -> {
			s.place(c.id(0), gid(s.ref1("item", c.arg("item"))), c.str("insert_before"), c.str("insert_after"));
			return empty();
		});
		post("portfolios/{}/removeItem", c -> { s.unplace(c.id(0), c.arg("item")); return empty(); });
		post("tasks/{}/duplicate", c -> job(c, "duplicate_task", "new_task",
				dupTask(c.rec(0), c.need("name").toString(), include(c.d.opt("include")), null, null)));
		post("projects/{}/duplicate", c -> job(c, "duplicate_project", "new_project", dupProject(c.rec(0), c)));
		post("task_templates/{}/instantiateTask", c -> job(c, "instantiate_task_template", "new_task", instantiate(c.rec(0), c.d)));
	}

	// ---- generic handlers

	static JSONObject data(Object v) { return new JSONObject().put("data", v); }
	static JSONObject empty() { return data(new JSONObject()); }
	static String one(Object v) { List<String> l = ids(v); return l.isEmpty() ? null : l.get(0); }

	/** A copy of d with defaults (key, value pairs) for the keys d does not give. */
	static JSONObject with(JSONObject d, Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		for (String k : d.keySet()) o.put(k, d.get(k));
		return o;
	}

	private H make(String type, String pathField, String required, Object... defaults) {
		return c -> {
			for (String f : required.split(",")) if (!f.isEmpty()) c.need(f);
			JSONObject d = with(c.d, defaults);
			if (pathField != null) d.put(pathField, c.id(0));
			return created(c, s.create(type, d));
		};
	}

	private JSONObject one(Ctx c, JSONObject r) { return data(s.out(r, c.q("opt_fields"), true)); }

	private JSONObject added(JSONObject r) {
		s.event(r, "added", null, null);
		return r;
	}

	private JSONObject created(Ctx c, JSONObject r) {
		added(r);
		c.status = 201;
		return one(c, r);
	}

	private JSONObject update(JSONObject r, JSONObject d) {
		for (String k : d.keySet()) {
			boolean was = r.optBoolean("completed");
			if (!s.set(r, k, d.get(k))) continue;
			if (k.equals("completed") && typeIs(r, "task")) {
				boolean done = r.optBoolean("completed");
				if (done && !was) r.put("completed_at", now()).put("completed_by", compact(s.recs.get(s.caller)));
				if (!done) r.put("completed_at", NULL).put("completed_by", NULL);
			}
			s.event(r, "changed", change(k, "changed", r.opt(k)), null);
		}
		touch(r);
		return r;
	}

	private JSONObject delete(JSONObject r) {
		s.recs.remove(gid(r));
		files.remove(gid(r));
		if (typeIs(r, "membership")) {
			JSONObject parent = s.recs.get(gidOf(r.opt("parent")));
			if (parent != null && gidOf(r.opt("member")) != null) removeRef(parent, "members", gidOf(r.opt("member")));
		}
		s.event(r, "deleted", null, null);
		return empty();
	}

	private JSONObject byGid(Ctx c, List<String> gids) { return page(c, gids.stream().map(s.recs::get).filter(Objects::nonNull).toList()); }

	private JSONObject page(Ctx c, List<JSONObject> all) {
		int limit = num(c.q("limit"), 100, "limit"), off = 0;
		String o = c.q("offset");
		if (o != null) {
			Long i = issued.get(o);
			if (i == null) throw fail(400, "offset: Your pagination token is invalid");
			off = i.intValue();
		}
		JSONArray data = new JSONArray();
		for (JSONObject r : all.subList(Math.min(off, all.size()), Math.min(off + limit, all.size()))) data.put(s.out(r, c.q("opt_fields"), false));
		JSONObject res = data(data).put("next_page", NULL);
		if (off + limit < all.size()) {
			String tok = token(off + limit);
			String qs = Stream.of(Objects.requireNonNullElse(c.rawQuery, "").split("&")).filter(p -> !p.isEmpty() && !p.startsWith("offset="))
					.map(p -> p + "&").collect(Collectors.joining());
			String path = "/" + c.path + "?" + qs + "offset=" + tok;
			res.put("next_page", new JSONObject().put("offset", tok).put("path", path).put("uri", baseUrl() + path));
		}
		return res;
	}

	static int num(String v, int def, String name) {
		if (v == null) return def;
		try {
			int n = Integer.parseInt(v.trim());
			if (n >= 1 && n <= 100) return n;
		} catch (NumberFormatException ignored) { }
		throw fail(400, name + ": Must be an integer between 1 and 100");
	}

	/** Records of type that pass the route's path filter and query filters (see routes()). */
	private Stream<JSONObject> filtered(Ctx c, Stream<JSONObject> st, String... filters) {
		for (String f : filters) {
			boolean req = f.startsWith("!"), since = f.contains(">");
			String[] kv = (req ? f.substring(1) : f).split("[:>]");
			String v = c.q(kv[0]), fld = kv[kv.length - 1];
			if (v == null) { if (req) throw fail(400, kv[0] + ": Missing input"); continue; }
			st = st.filter(r -> since ? ge(s.cmp(r, fld, v)) : s.match(r, fld, v));
		}
		return st;
	}

	static boolean ge(Integer x) { return x != null && x >= 0; }

	private H list(String type, String pathField, String... filters) {
		return c -> {
			Stream<JSONObject> st = s.all(type);
			if (pathField != null) st = st.filter(r -> s.match(r, pathField, c.id(0)));
			st = filtered(c, st, filters);
			return page(c, pathField == null ? st.toList() : s.ordered(st, c.id(0)));
		};
	}

	/** Records of type linked to the path's record through membership records (via.viaField = path, via.link = record). */
	private H join(String type, String via, String viaField, String link, String... filters) {
		return c -> {
			Set<String> ok = s.all(via).filter(m -> s.match(m, viaField, c.id(0))).flatMap(m -> ids(m.opt(link)).stream()).collect(Collectors.toSet());
			return page(c, filtered(c, s.all(type).filter(r -> ok.contains(gid(r))), filters).toList());
		};
	}

	// ---- special reads

	private JSONObject tasks(Ctx c) {
		String pathType = c.recs.isEmpty() ? "" : c.rec(0).getString("resource_type");
		String p = c.q("project"), sec = pathType.equals("section") ? c.id(0) : c.q("section"),
				tag = pathType.equals("tag") ? c.id(0) : c.q("tag"), utl = pathType.equals("user_task_list") ? c.id(0) : c.q("user_task_list"),
				a = c.q("assignee"), ws = c.q("workspace");
		if (p == null && sec == null && tag == null && utl == null && (a == null || ws == null))
			throw fail(400, "Must specify exactly one of project, tag, section, user task list, or assignee + workspace");
		Stream<JSONObject> st = s.all("task");
		if (p != null) { String g = gid(s.get("project", p)); st = st.filter(r -> s.match(r, "projects", g)); }
		if (sec != null) { String g = gid(s.get("section", sec)); st = st.filter(r -> s.match(r, "memberships.section", g)); }
		if (tag != null) { String g = gid(s.get("tag", tag)); st = st.filter(r -> s.match(r, "tags", g)); }
		if (utl != null) { JSONObject l = s.get("user_task_list", utl); a = gidOf(l.opt("owner")); ws = gidOf(l.opt("workspace")); }
		if (a != null) { String g = a; st = st.filter(r -> s.match(r, "assignee", g)); }
		if (ws != null) { String g = ws; st = st.filter(r -> s.match(r, "workspace", g)); }
		String ms = c.q("modified_since"), cs = c.q("completed_since");
		if (ms != null) st = st.filter(r -> ge(s.cmp(r, "modified_at", ms)));
		if (cs != null) st = st.filter(r -> !r.optBoolean("completed") || ge(s.cmp(r, "completed_at", cs)));
		if (p == null) return page(c, s.ordered(st, sec));
		List<String> po = s.order.getOrDefault(p, List.of());
		return page(c, st.sorted(Comparator.comparingInt((JSONObject r) -> po.indexOf(sectionIn(r, p)))
				.thenComparingInt(r -> s.order.getOrDefault(sectionIn(r, p), List.of()).indexOf(gid(r)))
				.thenComparingInt(r -> po.indexOf(gid(r)))).toList());
	}

	/**
	 * No plan check is made here, so search answers in any workspace, while Asana refuses task
	 * search with 402 Payment Required in workspaces without a paid plan.
	 */
	private JSONObject search(Ctx c) {
		Stream<JSONObject> st = s.all("task").filter(r -> s.match(r, "workspace", c.id(0)));
		String text = c.q("text");
		if (text != null) {
			String t = text.toLowerCase();
			st = st.filter(r -> r.optString("name").toLowerCase().contains(t) || r.optString("notes").toLowerCase().contains(t));
		}
		st = filtered(c, st, "projects.any:projects", "sections.any:memberships.section", "tags.any:tags", "assignee.any:assignee",
				"followers.any:followers", "created_by.any:created_by", "completed");
		for (String f : new String[] {"created_at", "modified_at", "due_on"}) {
			String after = c.q(f + ".after"), before = c.q(f + ".before");
			if (after != null) st = st.filter(r -> { Integer x = s.cmp(r, f, after); return x != null && x > 0; });
			if (before != null) st = st.filter(r -> { Integer x = s.cmp(r, f, before); return x != null && x < 0; });
		}
		String by = Objects.requireNonNullElse(c.q("sort_by"), "modified_at");
		if (!by.equals("created_at") && !by.equals("modified_at")) throw fail(400, "sort_by: Must be created_at or modified_at");
		Comparator<JSONObject> cmp = Comparator.comparing((JSONObject r) -> r.optString(by)).thenComparing(r -> Long.parseLong(gid(r)));
		if (!"true".equals(c.q("sort_ascending"))) cmp = cmp.reversed();
		JSONArray out = new JSONArray();
		st.sorted(cmp).limit(num(c.q("limit"), 100, "limit")).forEach(r -> out.put(s.out(r, c.q("opt_fields"), false)));
		return data(out);
	}

	private JSONObject typeahead(Ctx c) {
		String ws = c.id(0), type = Objects.requireNonNullElse(c.q("resource_type"), "user"),
				q = Objects.requireNonNullElse(c.q("query"), "").toLowerCase();
		if (!Set.of("task", "project", "user", "project_template").contains(type)) throw fail(400, "resource_type: Not a supported type: " + type);
		JSONArray out = new JSONArray();
		s.all(type).filter(r -> s.match(r, "workspace", ws) || s.match(r, "workspaces", ws) || s.match(r, "team.organization", ws))
				.filter(r -> r.optString("name").toLowerCase().contains(q) || type.equals("user") && r.optString("email").toLowerCase().contains(q))
				.limit(num(c.q("count"), 20, "count")).forEach(r -> out.put(s.out(r, c.q("opt_fields"), false)));
		return data(out);
	}

	private JSONObject taskCounts(Ctx c) {
		JSONObject r = new JSONObject();
		for (String k : new String[] {"tasks", "milestones"}) {
			List<JSONObject> ts = s.all("task").filter(t -> s.match(t, "projects", c.id(0)) && (k.equals("tasks") || s.match(t, "resource_subtype", "milestone"))).toList();
			long done = ts.stream().filter(t -> t.optBoolean("completed")).count();
			r.put("num_" + k, ts.size()).put("num_completed_" + k, done).put("num_incomplete_" + k, ts.size() - done);
		}
		return data(r);
	}

	private JSONObject userTaskList(Ctx c) {
		String u = c.id(0), ws = gid(s.get("workspace", c.needQ("workspace")));
		JSONObject l = s.all("user_task_list").filter(x -> s.match(x, "owner", u) && s.match(x, "workspace", ws)).findFirst()
				.orElseGet(() -> s.create("user_task_list", new JSONObject().put("name", "My Tasks").put("owner", u).put("workspace", ws)));
		return one(c, l);
	}

	private JSONObject events(Ctx c) {
		String res = c.needQ("resource");
		JSONObject r = s.find(res);
		String g = r != null ? gid(r) : res;
		if (r == null && s.events.stream().noneMatch(e -> e.res().equals(g))) throw fail(404, "resource: Unknown object: " + res);
		String sync = c.q("sync");
		// With no sync parameter this stub returns every recorded event for the resource with
		// status 200, while Asana answers a first request without sync with 412, a fresh sync
		// token and no events.
		Long after = sync == null ? Long.valueOf(0) : issued.get(sync);
		if (after == null) {
			c.status = 412;
			return errors("Sync token invalid or too old").put("sync", token(s.nextSeq - 1));
		}
		JSONArray out = new JSONArray();
		for (Ev e : s.events) if (e.seq() > after && (e.res().equals(g) || e.related().contains(g))) out.put(e.json());
		// has_more is a fixed false here and all matching events come in one reply, while Asana
		// sets has_more when it holds back part of a long backlog for a later request.
		return new JSONObject().put("data", out).put("sync", token(s.nextSeq - 1)).put("has_more", false);
	}

	private String token(long value) {
		String t = rnd();
		issued.put(t, value);
		return t;
	}

	// ---- tasks, projects, memberships

	private JSONObject newTask(JSONObject d, JSONObject parent) {
		JSONArray mem = d.optJSONArray("memberships");
		d.remove("memberships");
		if (parent != null) d.put("parent", gid(parent));
		if (!d.has("workspace") && !d.has("projects") && mem == null && parent == null)
			throw fail(400, "workspace: You should specify one of workspace, parent, projects");
		JSONObject t = s.create("task", with(d, "completed", false, "completed_at", NULL, "completed_by", NULL, "assignee", NULL,
				"parent", NULL, "notes", "", "projects", new JSONArray(), "tags", new JSONArray(), "followers", new JSONArray(),
				"dependencies", new JSONArray(), "dependents", new JSONArray(), "resource_subtype", "default_task").put("created_by", s.caller));
		t.put("memberships", new JSONArray());
		if (t.optBoolean("completed")) t.put("completed_at", t.get("created_at")).put("completed_by", compact(s.recs.get(s.caller)));
		try {
			if (mem != null) for (Object m : mem) if (m instanceof JSONObject o) member(t, one(o.opt("project")), one(o.opt("section")), null, null);
			for (String p : ids(t.opt("projects"))) member(t, p, null, null, null);
		} catch (Fail f) {
			s.recs.remove(gid(t));
			throw f;
		}
		if (t.opt("workspace") == null || t.opt("workspace") == NULL) {
			String src = parent != null ? gid(parent) : one(t.opt("projects"));
			t.put("workspace", src == null ? NULL : s.recs.get(src).opt("workspace"));
		}
		if (parent != null) s.place(gid(parent), gid(t), null, null);
		return t;
	}

	/** Puts task t in project pg (in section sg, or its current section, or the project's first section). */
	private void member(JSONObject t, String pg, String sg, String before, String after) {
		JSONObject p = s.get("project", pg), sec = sg == null ? null : s.get("section", sg);
		if (sec != null && !pg.equals(gidOf(sec.opt("project")))) throw fail(400, "section: Not a section of project " + pg);
		String old = sectionIn(t, pg);
		if (sec == null) sec = old != null ? s.recs.get(old)
				: s.ordered(s.all("section").filter(x -> s.match(x, "project", pg)), pg).stream().findFirst().orElse(null);
		leave(t, pg, false);
		t.getJSONArray("memberships").put(new JSONObject().put("project", compact(p)).put("section", sec == null ? NULL : compact(sec)));
		addRef(t, "projects", p);
		s.place(pg, gid(t), before, after);
		if (sec != null) s.place(gid(sec), gid(t), before, after);
	}

	/** gid of the section holding task t in project pg, or null. */
	private String sectionIn(JSONObject t, String pg) {
		for (Object m : t.optJSONArray("memberships", new JSONArray()))
			if (pg.equals(gidOf(((JSONObject) m).opt("project")))) return gidOf(((JSONObject) m).opt("section"));
		return null;
	}

	private void leave(JSONObject t, String pg, boolean fully) {
		JSONArray ms = t.getJSONArray("memberships");
		for (int i = ms.length() - 1; i >= 0; i--)
			if (pg.equals(gidOf(ms.getJSONObject(i).opt("project")))) { s.unplace(gidOf(ms.getJSONObject(i).opt("section")), gid(t)); ms.remove(i); }
		if (fully) { removeRef(t, "projects", pg); s.unplace(pg, gid(t)); }
		touch(t);
	}

	private JSONObject newProject(JSONObject d) {
		if (!d.has("workspace") && !d.has("team")) throw fail(400, "workspace: Missing input");
		JSONObject p = s.create("project", with(d, "archived", false, "owner", s.caller, "members", new JSONArray(), "followers", new JSONArray()));
		if (p.opt("workspace") == null || p.opt("workspace") == NULL)
			p.put("workspace", s.values(p, "team.organization").stream().findFirst().orElse(NULL));
		return p;
	}

	/** Adds or removes a reference in an array field, with an event. */
	private JSONObject refs(JSONObject r, String f, JSONObject x, boolean add) {
		if (add ? addRef(r, f, x) : removeRef(r, f, gid(x))) {
			touch(r);
			s.event(r, "changed", change(f, add ? "added" : "removed", compact(x)), null);
		}
		return r;
	}

	/** A {parent, member} membership of a goal, project or portfolio (projects and portfolios also list the member). */
	private JSONObject membership(JSONObject parent, JSONObject member, JSONObject extra) {
		String pt = parent.getString("resource_type"), type = pt + "_membership";
		Optional<JSONObject> had = s.all(type).filter(m -> s.match(m, "parent", gid(parent)) && s.match(m, "member", gid(member))).findFirst();
		if (had.isPresent()) return had.get();
		JSONObject d = with(extra).put("parent", gid(parent)).put("member", gid(member)).put(pt, gid(parent));
		if (typeIs(member, "user")) d.put("user", gid(member));
		if (!pt.equals("goal")) addRef(parent, "members", member);
		return s.create(type, d);
	}

	/** A {field: container, user} membership (team or workspace), reused when present. */
	private JSONObject link(String type, String field, JSONObject container, JSONObject user, Object... defaults) {
		return s.all(type).filter(m -> s.match(m, field, gid(container)) && s.match(m, "user", gid(user))).findFirst()
				.orElseGet(() -> s.create(type, with(new JSONObject(), defaults).put(field, gid(container)).put("user", gid(user))));
	}

	private JSONObject unlink(String type, String field, String container, String user) {
		s.all(type).filter(m -> s.match(m, field, container) && s.match(m, "user", user)).forEach(m -> s.recs.remove(gid(m)));
		return empty();
	}

	// ---- duplication and templates

	static Set<String> include(Object v) { return v == null || v == NULL ? Set.of() : new HashSet<>(ids(v)); }

	/**
	 * The job is created already succeeded, and the new task or project exists before the response
	 * is sent, while Asana's duplicate and instantiate jobs run in the background and can report
	 * not_started or in_progress first.
	 */
	private JSONObject job(Ctx c, String subtype, String key, JSONObject made) {
		JSONObject j = s.create("job", new JSONObject().put("resource_subtype", subtype).put("status", "succeeded")
				.put("new_project", NULL).put("new_task", NULL).put(key, gid(made)));
		c.status = 201;
		return one(c, j);
	}

	private JSONObject dupTask(JSONObject src, String name, Set<String> inc, JSONObject parent, JSONArray memberships) {
		JSONObject d = new JSONObject().put("name", name).put("workspace", src.opt("workspace"));
		if (inc.contains("notes")) for (String f : new String[] {"notes", "html_notes"}) d.put(f, src.opt(f));
		if (inc.contains("assignee")) d.put("assignee", src.opt("assignee"));
		for (String f : new String[] {"tags", "followers"}) if (inc.contains(f)) d.put(f, src.opt(f));
		if (memberships != null) d.put("memberships", memberships);
		else if (inc.contains("projects")) d.put("memberships", src.opt("memberships"));
		JSONObject t = newTask(d, parent);
		added(t);
		if (inc.contains("subtasks"))
			for (JSONObject sub : s.ordered(s.all("task").filter(x -> gid(src).equals(gidOf(x.opt("parent")))), gid(src)))
				dupTask(sub, sub.optString("name"), inc, t, null);
		return t;
	}

	private JSONObject dupProject(JSONObject p, Ctx c) {
		Set<String> inc = include(c.d.opt("include"));
		JSONObject d = new JSONObject().put("name", c.need("name")).put("workspace", p.opt("workspace"))
				.put("team", c.d.has("team") ? c.d.get("team") : p.opt("team"));
		if (inc.contains("notes")) for (String f : new String[] {"notes", "html_notes"}) d.put(f, p.opt(f));
		if (inc.contains("members")) d.put("members", p.opt("members"));
		JSONObject np = newProject(d);
		added(np);
		if (inc.contains("tasks") || inc.stream().anyMatch(i -> i.startsWith("task_"))) {
			Map<String, String> secs = new HashMap<>();
			for (JSONObject sec : s.ordered(s.all("section").filter(x -> s.match(x, "project", gid(p))), gid(p))) {
				JSONObject ns = s.create("section", new JSONObject().put("name", sec.opt("name")).put("project", gid(np)));
				s.place(gid(np), gid(ns), null, null);
				added(ns);
				secs.put(gid(sec), gid(ns));
			}
			Set<String> ti = inc.stream().filter(i -> i.startsWith("task_")).map(i -> i.substring(5)).collect(Collectors.toSet());
			for (JSONObject t : s.ordered(s.all("task").filter(x -> s.match(x, "projects", gid(p)) && gidOf(x.opt("parent")) == null), gid(p))) {
				String os = sectionIn(t, gid(p));
				JSONObject m = new JSONObject().put("project", gid(np)).put("section", os == null ? null : secs.get(os));
				dupTask(t, t.optString("name"), ti, null, new JSONArray().put(m));
			}
		}
		return np;
	}

	private JSONObject instantiate(JSONObject tpl, JSONObject d) {
		JSONObject tt = Objects.requireNonNullElse(tpl.optJSONObject("template"), new JSONObject());
		JSONObject t = added(newTask(new JSONObject().put("name", d.has("name") ? d.get("name") : tt.optString("name", tpl.optString("name")))
				.put("notes", tt.has("notes") ? tt.get("notes") : tt.opt("description")).put("projects", gidOf(tpl.opt("project"))), null));
		for (Object o : tt.optJSONArray("subtasks", new JSONArray()))
			if (o instanceof JSONObject st) added(newTask(new JSONObject().put("name", st.opt("name")).put("notes", st.opt("notes")), t));
		return t;
	}

	// ---- attachments

	private JSONObject upload(Ctx c) {
		if (c.parts == null) throw fail(400, "Expected multipart/form-data");
		for (String k : new String[] {"parent", "file"}) if (!c.parts.containsKey(k)) throw fail(400, k + ": Missing input");
		Part parent = c.parts.get("parent"), file = c.parts.get("file");
		JSONObject par = s.ref1("parent", parent.text().trim());
		String name = c.parts.containsKey("name") ? c.parts.get("name").text() : file.filename() != null ? file.filename() : "upload";
		JSONObject a = s.create("attachment", new JSONObject().put("name", name).put("resource_subtype", "asana").put("host", "asana")
				.put("size", file.bytes().length).put("parent", gid(par)));
		String url = root() + "/files/" + gid(a);
		a.put("download_url", url).put("view_url", url).put("permanent_url", url);
		files.put(gid(a), file);
		return created(c, a);
	}

	static Map<String, Part> multipart(byte[] body, String contentType) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) throw fail(400, "multipart boundary missing");
		Map<String, Part> out = new HashMap<>();
		for (String chunk : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
			int h = chunk.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = chunk.substring(0, h), val = chunk.substring(h + 4);
			if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
			Matcher n = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(head),
					f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head), t = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
			if (n.find()) out.put(n.group(1), new Part(f.find() ? new String(f.group(1).getBytes(ISO_8859_1), UTF_8) : null,
					t.find() ? t.group(1) : null, val.getBytes(ISO_8859_1)));
		}
		return out;
	}

	// ---- OAuth stand-in

	private void authorize(HttpExchange ex) throws IOException {
		// The code is issued and the redirect sent at once, with no sign-in or consent page, and
		// redirect_uri is not checked against one registered for the client, both of which Asana
		// does.
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String cid = q.get("client_id"), ru = q.get("redirect_uri");
		if (cid == null || !clients.containsKey(cid)) { oauthError(ex, "invalid_client", "Unknown client_id"); return; }
		if (ru == null || ru.isEmpty()) { oauthError(ex, "invalid_request", "redirect_uri is required"); return; }
		if (!"code".equals(q.get("response_type"))) { oauthError(ex, "unsupported_response_type", "response_type must be code"); return; }
		String code = rnd();
		codes.put(code, new Code(cid, ru, q.get("code_challenge"), q.getOrDefault("code_challenge_method", "plain")));
		String loc = ru + (ru.contains("?") ? "&" : "?") + "code=" + enc(code) + (q.get("state") != null ? "&state=" + enc(q.get("state")) : "");
		ex.getResponseHeaders().set("Location", loc);
		ex.sendResponseHeaders(302, -1);
	}

	private void tokenEndpoint(HttpExchange ex) throws Exception {
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
		String cid = f.get("client_id");
		if (cid == null || !clients.containsKey(cid) || !clients.get(cid).equals(f.get("client_secret"))) {
			oauthError(ex, "invalid_client", "Unknown client_id or wrong client_secret");
			return;
		}
		String rt;
		if ("authorization_code".equals(f.get("grant_type"))) {
			String code = f.get("code");
			Code k = code == null ? null : codes.get(code);
			String err = k == null ? "Unknown or already used authorization code"
					: !k.client().equals(cid) ? "Authorization code was issued to another client"
					: !k.redirect().equals(f.get("redirect_uri")) ? "redirect_uri does not match the authorization request"
					: !pkce(k, f.get("code_verifier")) ? "code_verifier does not match code_challenge" : null;
			if (err != null) { oauthError(ex, "invalid_grant", err); return; }
			codes.remove(code);
			refresh.put(rt = rnd(), cid);
		} else if ("refresh_token".equals(f.get("grant_type"))) {
			rt = f.get("refresh_token");
			if (rt == null || !cid.equals(refresh.get(rt))) { oauthError(ex, "invalid_grant", "Unknown refresh_token"); return; }
		} else { oauthError(ex, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token"); return; }
		String at = rnd();
		access.put(at, System.currentTimeMillis() + 3600_000L);
		JSONObject u = s.recs.get(userGid);
		send(ex, 200, new JSONObject().put("access_token", at).put("refresh_token", rt).put("expires_in", 3600).put("token_type", "bearer")
				.put("data", new JSONObject().put("gid", gid(u)).put("name", u.get("name")).put("email", u.get("email"))));
	}

	static boolean pkce(Code k, String v) throws Exception {
		if (k.challenge() == null || v == null) return k.challenge() == null;
		if ("S256".equalsIgnoreCase(k.method())) v = b64(MessageDigest.getInstance("SHA-256").digest(v.getBytes(ISO_8859_1)));
		return v.equals(k.challenge());
	}

	private static void oauthError(HttpExchange ex, String error, String description) throws IOException {
		send(ex, 400, new JSONObject().put("error", error).put("error_description", description));
	}

	// ---- HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			synchronized (s) {
				if (path.startsWith("/api/1.0/")) api(ex, path.substring(9).replaceAll("/+$", ""));
				else if (path.equals("/-/oauth_authorize")) authorize(ex);
				else if (path.equals("/-/oauth_token") && ex.getRequestMethod().equals("POST")) tokenEndpoint(ex);
				else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
					Part f = files.get(path.substring(7));
					ex.getResponseHeaders().set("Content-Type", Objects.requireNonNullElse(f.type(), "application/octet-stream"));
					ex.sendResponseHeaders(200, f.bytes().length == 0 ? -1 : f.bytes().length);
					ex.getResponseBody().write(f.bytes());
				} else throw fail(404, "Not found: " + path);
			}
		} catch (Fail f) {
			send(ex, f.status, errors(f.getMessage()));
		} catch (JSONException | IllegalArgumentException e) {
			send(ex, 400, errors("Bad request: " + e.getMessage()));
		} catch (Exception e) {
			send(ex, 500, errors("Server error: " + e));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String rel) throws Exception {
		// No rate limit is kept, so this stub never answers 429, as Asana does when a client sends
		// too many requests.
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String tok = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
		Long exp = tok == null ? null : access.get(tok);
		if (tok == null || !tok.equals(token) && (exp == null || exp < System.currentTimeMillis())) {
			send(ex, 401, errors("Not Authorized"));
			return;
		}
		s.caller = userGid;
		Ctx c = new Ctx(ex.getRequestMethod(), rel, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "").toLowerCase();
		if (ct.startsWith("multipart/form-data")) c.parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
		else if (!new String(body, UTF_8).isBlank()) {
			JSONObject d = new JSONObject(new String(body, UTF_8)).optJSONObject("data");
			if (d != null) c.d = d;
		}
		send(ex, c.status, dispatch(c, rel));
	}

	private JSONObject dispatch(Ctx c, String rel) throws Exception {
		String[] segs = rel.split("/");
		for (Route r : routes) {
			if (!r.method().equals(c.method) || r.parts().length != segs.length) continue;
			boolean ok = true;
			for (int i = 0; i < segs.length && ok; i++) ok = r.parts()[i].equals("{}") || r.parts()[i].equals(segs[i]);
			if (!ok) continue;
			for (int i = 0; i < segs.length; i++) if (r.parts()[i].equals("{}")) c.recs.add(s.get(typeOf(r.parts()[i - 1]), segs[i]));
			return r.h().run(c);
		}
		throw fail(404, "No matching route for request: " + c.method + " /" + rel);
	}

	/** Collection segment to resource type: tasks -> task, stories -> story, project_statuses -> project_status. */
	static String typeOf(String col) {
		return col.endsWith("ies") ? col.substring(0, col.length() - 3) + "y"
				: col.endsWith("statuses") ? col.substring(0, col.length() - 2) : col.substring(0, col.length() - 1);
	}

	static JSONObject errors(String msg) { return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", msg))); }

	private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] b = body.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			if (p.isEmpty()) continue;
			int i = p.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
		return m;
	}

	static String enc(String v) { return URLEncoder.encode(v, UTF_8).replace("+", "%20"); }

	static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

	static String rnd() {
		byte[] b = new byte[18];
		RND.nextBytes(b);
		return b64(b);
	}
}
