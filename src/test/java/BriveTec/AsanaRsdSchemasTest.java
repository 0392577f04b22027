/*
 * Checks that schema and script lookups ignore case, and that every bundled script parses and has
 * a title. Tables backed by Internal scripts must be reachable under their user name, with their
 * info, column properties, methods and settings intact.
 */
package BriveTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The lookups of AsanaRsdSchemas and the reading of its scripts. */
class AsanaRsdSchemasTest {
	@Test
	void schemasAndScriptsAreFoundIgnoringCase() throws Exception {
		AsanaRsdSchemas s = AsanaRsdSchemas.getSchema("asana");
		assertTrue(AsanaRsdSchemas.isRegistered("Asana"));
		assertTrue(s.hasProperty("tasksinternal.rsd"));
		assertEquals(s.getProperty("TASKSINTERNAL.RSD"), s.getProperty("TasksInternal.rsd"));
		// An empty script name finds nothing.
		assertNull(s.getProperty(""));
		assertFalse(AsanaRsdSchemas.isRegistered("Other"));
		// An unregistered schema name still yields a schema, but one with no scripts.
		assertEquals(0, AsanaRsdSchemas.getSchema("Other").getPropertyNames().length);
		assertEquals(33, s.getTables().size());
	}

	@Test
	void everyScriptReads() throws Exception {
		for (String name : AsanaRsdSchemas.getAsanaSchema().getPropertyNames()) {
			// Strips the four-character extension. .RSB names load as procedures and all others as
			// tables.
			String base = name.substring(0, name.length() - 4);
			TableSchema t = name.endsWith(".RSB") ? TableSchema.forProcedure(base) : TableSchema.forTable(base);
			assertNotNull(t.getInfo().getProperty("title"), name);
		}
	}

	@Test
	void internalTablesAreReadUnderTheirUserName() throws Exception {
		TableSchema tasks = TableSchema.forTable("Tasks");
		// The Internal suffix is dropped from the title, so the table is named "Tasks".
		assertEquals("Tasks", tasks.getName());
		assertEquals("task", tasks.getProperty("other:typeaheadResourceType"));
		// Column lookup ignores case, as getColumn uses textEquals.
		assertEquals("project", tasks.getColumn("projectid").getProperty("other:filtername"));
		assertTrue(tasks.hasMethod("MERGE"));
		assertEquals("/json/data/followers", TableSchema.forTable("ProjectFollowers").getSetting("subrepeatelementxpath"));
		// The supported operators stay one raw comma-separated string and are not split.
		assertEquals("=,<,<=,>,>=", TableSchema.forTable("PremiumWorkspaceTasks").getColumn("DueOn").getProperty("other:supportedoperators"));
	}
}
