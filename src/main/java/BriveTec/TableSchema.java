package BriveTec;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One parsed table (.RSD) or procedure (.RSB) script of AsanaRsdSchemas: the properties of its
 * info element, its columns, inputs and outputs, its method blocks, its settings and the
 * operations it pushes. Parsed scripts are cached until clearCache.
 */
public class TableSchema {
	private static final Map<String, TableSchema> cache = new ConcurrentHashMap<>();

	private String name;
	private final String scriptName;
	private final Properties info = new Properties();
	private final List<ColumnInfo> columns = new ArrayList<>();
	private final List<ColumnInfo> inputs = new ArrayList<>();
	private final List<ColumnInfo> outputs = new ArrayList<>();
	private final Set<String> methods = new LinkedHashSet<>();
	private final Map<String, String> settings = new HashMap<>();
	private final List<String> operations = new ArrayList<>();

	private TableSchema(String name, String scriptName) {
		this.name = name;
		this.scriptName = scriptName;
	}

	/**
	 * The table T, read from T.RSD, else from TINTERNAL.RSD under the name T.
	 */
	public static TableSchema forTable(String name) throws SchemaException {
		TableSchema s = load(name + ".RSD");
		if (s == null)
			s = load(name + "INTERNAL.RSD");
		if (s == null)
			throw new SchemaException(196609, "Table " + name + " was not found.");
		return s;
	}

	/** The procedure P, read from P.RSB. */
	public static TableSchema forProcedure(String name) throws SchemaException {
		TableSchema s = load(name + ".RSB");
		if (s == null)
			throw new SchemaException(196610, "Procedure " + name + " was not found.");
		return s;
	}

	/**
	 * Empties the cache of parsed scripts: all of it, or the entries of one kind ("Tables",
	 * "Views", "TableColumns", "Procedures", "ProcedureParameters") and, when given, one name.
	 */
	public static void clearCache(String cacheType, String name) {
		boolean all = TextUtil.isNullOrEmpty(cacheType) || TextUtil.textEquals(cacheType, "All");
		boolean procedures = TextUtil.startsWith(cacheType, "Procedure", true);
		cache.values().removeIf(s -> (all || s.scriptName.endsWith(".RSB") == procedures) && (TextUtil.isNullOrEmpty(name) || TextUtil.textEquals(s.name, name)));
	}

	/** The name users query a table by: its title, an ...Internal table's without that suffix. */
	public static String userName(String title) {
		return TextUtil.endsWith(title, "Internal", false) ? title.substring(0, title.length() - "Internal".length()) : title;
	}

	private static TableSchema load(String scriptName) throws SchemaException {
		String key = scriptName.toUpperCase();
		TableSchema s = cache.get(key);
		if (s != null)
			return s;
		String script = AsanaRsdSchemas.getAsanaSchema().getProperty(key);
		if (script == null)
			return null;
		s = new TableSchema(key.substring(0, key.length() - 4), key);
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
			s.read(root);
			s.name = userName(s.info.getProperty("title", s.name));
		} catch (Exception e) {
			throw new SchemaException(196611, "The script " + key + " cannot be read: " + e.getMessage());
		}
		cache.put(key, s);
		return s;
	}

	/** Reads the elements below e, whatever their prefix (rsb: or api:). */
	private void read(Element e) {
		NodeList nodes = e.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element n = (Element) nodes.item(i);
			String tag = n.getTagName().substring(n.getTagName().indexOf(':') + 1);
			switch (tag) {
				case "info":
					copyAttributes(n, info);
					break;
				case "attr":
					columns.add(column(n));
					break;
				case "input":
					inputs.add(column(n));
					break;
				case "output":
					outputs.add(column(n));
					break;
				case "set":
					settings.put(n.getAttribute("attr"), n.getAttribute("value"));
					break;
				case "script":
					if (n.hasAttribute("method"))
						methods.add(n.getAttribute("method"));
					break;
				case "call":
				case "push":
					if (n.hasAttribute("op"))
						operations.add(n.getAttribute("op"));
					break;
				default:
			}
		}
	}

	private ColumnInfo column(Element n) {
		String type = n.getAttribute("xs:type").toLowerCase();
		int sqlType = typeOf(type);
		ColumnInfo c = new ColumnInfo(name, name, n.getAttribute("name"), n.getAttribute("name"), sqlType, sqlType == Types.VARCHAR ? 2000 : 0);
		NamedNodeMap attributes = n.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			c.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		return c;
	}

	private static void copyAttributes(Element n, Properties target) {
		NamedNodeMap attributes = n.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			target.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
	}

	/** The java.sql.Types type of an xs:type. */
	public static int typeOf(String xsType) {
		switch (xsType.toLowerCase()) {
			case "boolean": return Types.BOOLEAN;
			case "integer": case "int": return Types.INTEGER;
			case "long": return Types.BIGINT;
			case "double": return Types.DOUBLE;
			case "decimal": return Types.DECIMAL;
			case "date": return Types.DATE;
			case "datetime": return Types.TIMESTAMP;
			case "time": return Types.TIME;
			default: return Types.VARCHAR;
		}
	}

	public String getName() {
		return name;
	}

	public Properties getInfo() {
		return info;
	}

	public String getProperty(String name) {
		return info.getProperty(name);
	}

	public List<ColumnInfo> getColumns() {
		return columns;
	}

	public List<ColumnInfo> getInputs() {
		return inputs;
	}

	public List<ColumnInfo> getOutputs() {
		return outputs;
	}

	public boolean hasMethod(String method) {
		return methods.contains(method);
	}

	public String getSetting(String name) {
		return settings.get(name);
	}

	public List<String> getOperations() {
		return operations;
	}

	/** The column, or else the input, of that name (case-insensitive), or null. */
	public ColumnInfo getColumn(String columnName) {
		for (ColumnInfo c : columns)
			if (TextUtil.textEquals(c.getName(), columnName))
				return c;
		for (ColumnInfo c : inputs)
			if (TextUtil.textEquals(c.getName(), columnName))
				return c;
		return null;
	}
}
