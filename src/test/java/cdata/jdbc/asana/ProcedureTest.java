/*
 * Runs the task, dependency, section, duplication and attachment procedures through the driver
 * against the AsanaStandIn server. Each test builds records with the inherited project, task,
 * update and column helpers and calls an EXEC. A following SELECT then confirms the change, so
 * each step depends on the state left by the steps before it on the same connection.
 */
package cdata.jdbc.asana;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EXEC of the procedure scripts, each checked by what a SELECT then shows. */
class ProcedureTest extends StandInTestBase {
	@Test
	void tagsFollowersAndProjectsOfATask() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Procedure project"), other = project(c, "Second project");
			String t = task(c, p, "Tagged");
			update(c, "INSERT INTO Tags (Name, WorkspaceId) VALUES (?, ?)", "urgent", asana.workspaceGid());
			String tag = column(c, "SELECT Id FROM Tags WHERE WorkspaceId = ? AND Name = ?", asana.workspaceGid(), "urgent").get(0);
			try (Statement s = c.createStatement()) {
				// execute returns true because the procedure produces a result set, an
				// AsanaSPResultSet whose single row has Status "Success".
				assertTrue(s.execute("EXEC AddTagsToTask TaskId = '" + t + "', TagId = '" + tag + "'"));
				assertInstanceOf(AsanaSPResultSet.class, s.getResultSet());
				assertTrue(s.getResultSet().next());
				assertEquals("Success", s.getResultSet().getString("Status"));
			}
			assertTrue(column(c, "SELECT Tags FROM Tasks WHERE Id = ?", t).get(0).contains(tag));
			update(c, "EXEC RemoveTagsFromTask TaskId = ?, TagId = ?", t, tag);
			assertTrue(!column(c, "SELECT Tags FROM Tasks WHERE Id = ?", t).get(0).contains(tag));
			// The EXECUTE keyword is accepted as well as EXEC.
			update(c, "EXECUTE AddProjectToTask TaskId = ?, ProjectId = ?", t, other);
			assertEquals(List.of(t), column(c, "SELECT Id FROM Tasks WHERE ProjectId = ?", other));
			update(c, "EXEC RemoveProjectsFromTask TaskId = ?, ProjectId = ?", t, other);
			assertEquals(List.of(), column(c, "SELECT Id FROM Tasks WHERE ProjectId = ?", other));
			// TableName picks the kind of record that Id refers to, here "tasks"; SelectTest uses
			// "projects".
			update(c, "EXEC AddFollowers Id = ?, User = ?, TableName = ?", t, asana.userGid(), "tasks");
			assertTrue(column(c, "SELECT Followers FROM Tasks WHERE Id = ?", t).get(0).contains(asana.userGid()));
			update(c, "EXEC RemoveFollowers Id = ?, User = ?, TableName = ?", t, asana.userGid(), "tasks");
			// After the last follower is removed, the Followers column reads as the JSON text
			// "[]".
			assertEquals("[]", column(c, "SELECT Followers FROM Tasks WHERE Id = ?", t).get(0));
		}
	}

	@Test
	void dependenciesParentsAndSections() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Dependency project");
			String a = task(c, p, "A"), b = task(c, p, "B"), d = task(c, p, "D");
			// Dependencies takes a comma-separated list, and TaskDependencies returns them in the
			// order given, b then d.
			update(c, "EXEC AddDependenciesToTask TaskId = ?, Dependencies = ?", a, b + "," + d);
			assertEquals(List.of(b, d), column(c, "SELECT Id FROM TaskDependencies WHERE TaskId = ?", a));
			// TaskDependents shows the same link from the other side: b's dependent is a.
			assertEquals(List.of(a), column(c, "SELECT Id FROM TaskDependents WHERE TaskId = ?", b));
			update(c, "EXEC RemoveDependenciesFromTask TaskId = ?, Dependencies = ?", a, d);
			assertEquals(List.of(b), column(c, "SELECT Id FROM TaskDependencies WHERE TaskId = ?", a));
			update(c, "EXEC AddDependentsToTask TaskId = ?, DependentTaskId = ?", d, b);
			assertEquals(List.of(b), column(c, "SELECT Id FROM TaskDependents WHERE TaskId = ?", d));
			update(c, "EXEC RemoveDependentsFromTask TaskId = ?, DependentTaskId = ?", d, b);
			assertEquals(List.of(), column(c, "SELECT Id FROM TaskDependents WHERE TaskId = ?", d));
			update(c, "EXEC SetParentofTask TaskId = ?, ParentTaskId = ?", d, a);
			assertEquals(List.of(d), column(c, "SELECT Id FROM SubTasks WHERE ParentTaskId = ?", a));
			update(c, "INSERT INTO Sections (Name, ProjectId) VALUES (?, ?)", "Doing", p);
			update(c, "INSERT INTO Sections (Name, ProjectId) VALUES (?, ?)", "Done", p);
			List<String> sections = column(c, "SELECT Id FROM Sections WHERE ProjectId = ?", p);
			// Takes the last Id as "Done", which assumes Sections lists sections in creation
			// order.
			String done = sections.get(sections.size() - 1);
			update(c, "EXEC AddTaskToSection SectionId = ?, TaskId = ?", done, b);
			assertEquals(List.of(b), column(c, "SELECT Id FROM Tasks WHERE SectionId = ?", done));
			// Moving Done before the first section makes it the first row of Sections.
			update(c, "EXEC MoveSectionsinProject ProjectId = ?, SectionId = ?, BeforeSection = ?", p, done, sections.get(0));
			assertEquals(done, column(c, "SELECT Id FROM Sections WHERE ProjectId = ?", p).get(0));
		}
	}

	@Test
	void duplicatesAndTemplatesMakeNewRecords() throws Exception {
		try (Connection c = connect("")) {
			String p = project(c, "Original");
			String t = task(c, p, "Original task");
			// Include is a comma-separated list. The copy joins the same project and is listed
			// after the original.
			update(c, "EXEC DuplicateTask TaskId = ?, NewTaskName = ?, Include = ?", t, "Copy task", "notes,projects");
			assertEquals(List.of("Original task", "Copy task"), column(c, "SELECT Name FROM Tasks WHERE ProjectId = ?", p));
			update(c, "EXEC DuplicateProject ProjectId = ?, NewProjectName = ?, Include = ?", p, "Copy project", "task_notes");
			assertEquals(1, column(c, "SELECT Id FROM Projects WHERE WorkspaceId = ? AND Name = ?", asana.workspaceGid(), "Copy project").size());
			// The template is created directly through the API with post, and its gid is the
			// TaskTemplateId input.
			String template = post("task_templates", "{\"name\":\"Checklist\",\"project\":\"" + p + "\"}");
			try (PreparedStatement ps = c.prepareStatement("EXEC InstantiateTaskFromTemplate TaskTemplateId = ?, Name = ?")) {
				ps.setString(1, template);
				ps.setString(2, "From template");
				// executeQuery returns the new task's Id in the TaskId output.
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals(List.of("From template"), column(c, "SELECT Name FROM Tasks WHERE Id = ?", rs.getString("TaskId")));
			}
		}
	}

	@Test
	void uploadedFilesDownloadByteForByte(@TempDir Path dir) throws Exception {
		byte[] content = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
		Path file = Files.write(dir.resolve("notes.txt"), content);
		try (Connection c = connect("")) {
			String t = task(c, project(c, "Files"), "With files");
			String fromPath, fromStream;
			// Upload from FilePath reports the file's own name, notes.txt.
			try (ResultSet rs = c.createStatement().executeQuery("EXEC UploadAttachment TaskId = '" + t + "', FilePath = '" + file + "'")) {
				rs.next();
				fromPath = rs.getString("AttachmentId");
				assertEquals("notes.txt", rs.getString("FileName"));
			}
			try (PreparedStatement ps = c.prepareStatement("EXEC UploadAttachment TaskId = ?, Name = ?, Content = ?")) {
				ps.setString(1, t);
				ps.setString(2, "stream.bin");
				// Upload from a bound binary stream takes its name from the Name input.
				ps.setBinaryStream(3, new ByteArrayInputStream(content));
				ResultSet rs = ps.executeQuery();
				rs.next();
				fromStream = rs.getString("AttachmentId");
			}
			try (ResultSet rs = c.createStatement().executeQuery("EXEC DownloadAttachment AttachmentId = '" + fromStream + "'")) {
				rs.next();
				// With no Encoding, FileData holds the content as Base64 text. With Encoding
				// 'NONE', it holds the plain text.
				assertArrayEquals(content, Base64.getDecoder().decode(rs.getString("FileData")));
			}
			try (ResultSet rs = c.createStatement().executeQuery("EXEC DownloadAttachment AttachmentId = '" + fromPath + "', Encoding = 'NONE'")) {
				rs.next();
				assertEquals(new String(content, StandardCharsets.UTF_8), rs.getString("FileData"));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (PreparedStatement ps = c.prepareStatement("EXEC DownloadAttachment AttachmentId = ?, FileStream = ?")) {
				ps.setString(1, fromPath);
				// A bound OutputStream in FileStream receives the raw bytes, and execute() is
				// enough to run the download.
				ps.setObject(2, out);
				ps.execute();
			}
			assertArrayEquals(content, out.toByteArray());
			Path target = dir.resolve("downloads");
			// With TaskId and DownloadLocation, every attachment of the task is written into the
			// directory under its own file name.
			update(c, "EXEC DownloadAttachment TaskId = ?, DownloadLocation = ?", t, target.toString());
			assertArrayEquals(content, Files.readAllBytes(target.resolve("notes.txt")));
			assertArrayEquals(content, Files.readAllBytes(target.resolve("stream.bin")));
		}
	}

	@Test
	void missingRequiredInputIsNamed() throws Exception {
		try (Connection c = connect("")) {
			// Leaving out a required input fails with an IDriverSQLException whose message names
			// the missing input.
			SQLException e = assertThrows(SQLException.class, () -> update(c, "EXEC AddTagsToTask TaskId = ?", "1"));
			assertTrue(e.getMessage().contains("TagId"));
			assertInstanceOf(IDriverSQLException.class, e);
		}
	}
}
