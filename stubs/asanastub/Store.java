// Stand-in for Asana (https://app.asana.com/api/1.0) used by the tests and the example: not Asana, only an
// in-memory record store that AsanaStandIn serves over HTTP. Every answer is computed from the stored records.
package asanastub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

/** Generic record store: every record is a JSONObject keyed by gid and typed by its resource_type. */
final class Store {
	/** An API error: HTTP status plus the message of Asana's {"errors":[{"message"}]} body. */
	@SuppressWarnings("serial")
	static final class Fail extends RuntimeException {
		final int status;
		Fail(int status, String msg) { super(msg); this.status = status; }
	}
	/** One recorded event; related = gids whose event stream also shows it (parents). */
	record Ev(long seq, String res, Set<String> related, JSONObject json) {}

	/** Fields whose written gids are stored as compact references. */
	static final Set<String> REFS = Set.of("assignee", "owner", "workspace", "organization", "team", "parent", "project",
			"projects", "followers", "members", "member", "user", "tags", "section", "target", "task", "item", "portfolio",
			"created_by", "completed_by", "time_period", "time_periods", "dependencies", "dependents", "goal", "workspaces",
			"author", "new_project", "new_task");
	/** Reference fields that always hold an array. */
	static final Set<String> MULTI = Set.of("projects", "followers", "members", "tags", "dependencies", "dependents",
			"time_periods", "workspaces");
	static final Set<String> EVENTFUL = Set.of("task", "project", "section", "story", "tag");
	static final Set<String> FIXED = Set.of("gid", "resource_type", "created_at", "modified_at");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final Object NULL = JSONObject.NULL;

	final Map<String, JSONObject> recs = new LinkedHashMap<>();
	/** Ordered children per container gid (project: sections and tasks; section: tasks; task: subtasks; portfolio: items). */
	final Map<String, List<String>> order = new HashMap<>();
	final List<Ev> events = new ArrayList<>();
	long nextGid = 1200000000000001L, nextSeq = 1;
	String caller;

	static Fail fail(int status, String msg) { return new Fail(status, msg); }
	static String now() { return ISO.format(Instant.now()); }
	static String gid(JSONObject r) { return r.getString("gid"); }
	static String gidOf(Object v) { return v instanceof JSONObject o ? o.optString("gid", null) : null; }

	static boolean typeIs(JSONObject r, String type) {
		String t = r.optString("resource_type");
		return type == null || t.equals(type) || type.equals("membership") && t.endsWith("_membership");
	}

	/** "me" is the caller; an email names the user that has it. */
	String userId(String id) {
		if ("me".equals(id)) return caller;
		if (id != null && id.contains("@"))
			for (JSONObject r : recs.values())
				if (typeIs(r, "user") && id.equalsIgnoreCase(r.optString("email"))) return gid(r);
		return id;
	}

	JSONObject find(String id) { return id == null ? null : recs.get(userId(id)); }

	JSONObject get(String type, String id) {
		JSONObject r = find(id);
		if (r == null || !typeIs(r, type)) throw fail(404, (type == null ? "object" : type) + ": Unknown object: " + id);
		return r;
	}

	JSONObject ref1(String field, String id) {
		JSONObject r = find(id);
		if (r == null) throw fail(404, field + ": Unknown object: " + id);
		return r;
	}

	Stream<JSONObject> all(String type) { return new ArrayList<>(recs.values()).stream().filter(r -> typeIs(r, type)); }

	static JSONObject compact(JSONObject r) {
		JSONObject c = new JSONObject().put("gid", r.get("gid"));
		if (r.has("name")) c.put("name", r.get("name"));
		return c.put("resource_type", r.opt("resource_type"));
	}

	/** gids named by a value: a gid, a comma list, an object with gid, or an array of those. */
	static List<String> ids(Object v) {
		List<String> out = new ArrayList<>();
		if (v instanceof JSONArray a) for (Object x : a) out.addAll(ids(x));
		else if (v instanceof JSONObject o) { if (o.has("gid")) out.add(o.get("gid").toString()); }
		else if (v != null && v != NULL) for (String s : v.toString().split(",")) if (!s.isBlank()) out.add(s.trim());
		return out;
	}

	Object ref(String field, Object v) {
		List<String> ids = ids(v);
		if (!MULTI.contains(field) && !(v instanceof JSONArray) && ids.size() <= 1)
			return ids.isEmpty() ? NULL : compact(ref1(field, ids.get(0)));
		JSONArray a = new JSONArray();
		for (String id : ids) a.put(compact(ref1(field, id)));
		return a;
	}

	boolean set(JSONObject r, String k, Object v) {
		if (FIXED.contains(k)) return false;
		r.put(k, REFS.contains(k) ? ref(k, v) : v == null ? NULL : v);
		return true;
	}

	JSONObject create(String type, JSONObject d) {
		JSONObject r = new JSONObject().put("gid", Long.toString(nextGid++)).put("resource_type", type);
		for (String k : d.keySet()) set(r, k, d.get(k));
		String t = now();
		r.put("created_at", t).put("modified_at", t);
		recs.put(gid(r), r);
		return r;
	}

	static void touch(JSONObject r) { r.put("modified_at", now()); }

	static boolean addRef(JSONObject r, String f, JSONObject target) {
		JSONArray a = r.optJSONArray(f);
		if (a == null) r.put(f, a = new JSONArray());
		for (Object x : a) if (gid(target).equals(gidOf(x))) return false;
		a.put(compact(target));
		return true;
	}

	static boolean removeRef(JSONObject r, String f, String g) {
		JSONArray a = r.optJSONArray(f);
		if (a != null) for (int i = 0; i < a.length(); i++) if (g.equals(gidOf(a.get(i)))) { a.remove(i); return true; }
		return false;
	}

	/** The record as returned: references refreshed to the current names, computed fields added. */
	JSONObject view(JSONObject r) {
		JSONObject v = new JSONObject();
		for (String k : r.keySet()) v.put(k, fresh(r.get(k)));
		if (typeIs(r, "task"))
			v.put("num_subtasks", recs.values().stream().filter(t -> gid(r).equals(gidOf(t.opt("parent")))).count());
		return v;
	}

	private Object fresh(Object x) {
		if (x instanceof JSONArray a) { JSONArray o = new JSONArray(); for (Object e : a) o.put(fresh(e)); return o; }
		if (x instanceof JSONObject o) {
			JSONObject r = o.length() <= 3 && o.has("resource_type") ? recs.get(o.optString("gid")) : null;
			if (r != null) return compact(r);
			JSONObject c = new JSONObject();
			for (String k : o.keySet()) c.put(k, fresh(o.get(k)));
			return c;
		}
		return x;
	}

	/** opt_fields "a,b.c" as a tree {a:{}, b:{c:{}}}. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> tree(String opt) {
		Map<String, Object> t = new LinkedHashMap<>();
		for (String f : opt.split(",")) {
			Map<String, Object> cur = t;
			for (String p : f.trim().split("\\.")) if (!p.isEmpty()) cur = (Map<String, Object>) cur.computeIfAbsent(p, k -> new LinkedHashMap<>());
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	Object proj(Object v, Map<String, Object> t) {
		if (v instanceof JSONArray a) { JSONArray o = new JSONArray(); for (Object e : a) o.put(proj(e, t)); return o; }
		if (!(v instanceof JSONObject o)) return v;
		JSONObject base = o.length() <= 3 && recs.containsKey(o.optString("gid")) ? view(recs.get(o.getString("gid"))) : o;
		JSONObject out = new JSONObject();
		if (o.has("gid")) out.put("gid", o.get("gid"));
		for (Map.Entry<String, Object> e : t.entrySet()) {
			Object sub = base.opt(e.getKey());
			Map<String, Object> st = (Map<String, Object>) e.getValue();
			out.put(e.getKey(), sub == null ? NULL : st.isEmpty() ? sub : proj(sub, st));
		}
		return out;
	}

	/** With opt_fields: gid plus those fields; else the whole record (full) or its compact form. */
	JSONObject out(JSONObject r, String opt, boolean full) {
		if (opt != null && !opt.isBlank()) return (JSONObject) proj(view(r), tree(opt));
		return full ? view(r) : compact(r);
	}

	/** Values at a dotted path; arrays are flattened and compact references followed to their records. */
	List<Object> values(JSONObject r, String path) {
		List<Object> l = new ArrayList<>();
		collect(r, path.split("\\."), 0, l);
		return l;
	}

	private void collect(Object cur, String[] p, int i, List<Object> out) {
		if (cur instanceof JSONArray a) { for (Object e : a) collect(e, p, i, out); return; }
		if (cur == null || cur == NULL) return;
		if (i == p.length) { out.add(cur); return; }
		if (cur instanceof JSONObject o) {
			Object n = o.opt(p[i]);
			if (n == null && recs.containsKey(o.optString("gid"))) n = recs.get(o.getString("gid")).opt(p[i]);
			collect(n, p, i + 1, out);
		}
	}

	/** Whether the value at path equals (a gid of) any of the comma-separated wanted values. */
	boolean match(JSONObject r, String path, String want) {
		List<Object> vs = values(r, path);
		for (String w : want.split(",")) {
			String g = userId(w.trim());
			for (Object v : vs) if (g.equals(v instanceof JSONObject o ? o.optString("gid") : String.valueOf(v))) return true;
		}
		return false;
	}

	static Instant time(String s, boolean strict) {
		try {
			return s.length() == 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant() : OffsetDateTime.parse(s).toInstant();
		} catch (RuntimeException e) {
			if (strict) throw fail(400, "Invalid date or time: " + s);
			return null;
		}
	}

	/** Sign of (record time at field - given time); null when the record has none. */
	Integer cmp(JSONObject r, String field, String given) {
		Instant g = "now".equals(given) ? Instant.now() : time(given, true);
		for (Object v : values(r, field)) {
			Instant x = time(String.valueOf(v), false);
			if (x != null) return x.compareTo(g);
		}
		return null;
	}

	/** Moves g within container's order: before/after a sibling, else to the end (kept where it is if present). */
	void place(String container, String g, String before, String after) {
		List<String> l = order.computeIfAbsent(container, k -> new ArrayList<>());
		if (before == null && after == null && l.contains(g)) return;
		l.remove(g);
		int i = before != null && l.contains(before) ? l.indexOf(before) : after != null && l.contains(after) ? l.indexOf(after) + 1 : l.size();
		l.add(i, g);
	}

	void unplace(String container, String g) { if (container != null && order.containsKey(container)) order.get(container).remove(g); }

	List<JSONObject> ordered(Stream<JSONObject> st, String container) {
		List<String> l = order.getOrDefault(container, List.of());
		return st.sorted(Comparator.comparingInt((JSONObject r) -> {
			int i = l.indexOf(gid(r));
			return i < 0 ? Integer.MAX_VALUE : i;
		})).collect(Collectors.toList());
	}

	static JSONObject change(String field, String action, Object v) {
		JSONObject c = new JSONObject().put("field", field).put("action", action)
				.put("new_value", NULL).put("added_value", NULL).put("removed_value", NULL);
		return c.put(action.equals("added") ? "added_value" : action.equals("removed") ? "removed_value" : "new_value", v == null ? NULL : v);
	}

	/** Records an event on r (task, project, section, story or tag); parent, when given, is shown as the event's parent. */
	void event(JSONObject r, String action, JSONObject change, JSONObject parent) {
		if (!EVENTFUL.contains(r.optString("resource_type"))) return;
		Set<String> rel = new LinkedHashSet<>();
		if (parent != null) rel.add(gid(parent));
		Deque<String> up = new ArrayDeque<>();  // events bubble up through parent tasks to their projects
		for (String f : new String[] {"parent", "projects", "project", "target"}) up.addAll(ids(r.opt(f)));
		while (!up.isEmpty()) {
			JSONObject p = recs.get(up.peek());
			if (rel.add(up.poll()) && p != null && typeIs(p, "task")) { up.addAll(ids(p.opt("parent"))); up.addAll(ids(p.opt("projects"))); }
		}
		String pg = rel.isEmpty() ? null : rel.iterator().next();
		JSONObject e = new JSONObject().put("user", compact(recs.get(caller)))
				.put("resource", compact(r).put("resource_subtype", r.has("resource_subtype") ? r.get("resource_subtype") : NULL))
				.put("parent", pg != null && recs.containsKey(pg) ? compact(recs.get(pg)) : NULL)
				.put("created_at", now()).put("type", r.get("resource_type")).put("action", action);
		if (change != null) e.put("change", change);
		events.add(new Ev(nextSeq++, gid(r), rel, e));
	}
}
