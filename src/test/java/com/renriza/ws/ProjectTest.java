/*
 * Exercises project versions, FPR transfer and template assignment rules against the test server,
 * sometimes reading its state directly through standIn.projects. addProject creates a project with
 * one version and returns that version with its server id filled in, and download turns a transfer
 * into text or null. Identifiers are built by direct id through ProjectUtil, or nested by id and
 * names through byName, and the tests pin down which part wins. Transfer failures come back two
 * ways: local checks throw, and the server answers with non-zero status codes.
 */
package com.renriza.ws;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renriza.manager.schema.AddProjectAndVersionResponse;
import com.renriza.manager.schema.Project;
import com.renriza.manager.schema.ProjectIdentifier;
import com.renriza.manager.schema.ProjectVersionIdentifier;
import com.renriza.manager.schema.ProjectVersionLite;
import com.renriza.manager.schema.Status;
import com.renriza.manager.schema.TagDefinition;
import com.renriza.manager.schema.TemplateAssignmentRule;
import com.renriza.stub.ProjectService;
import com.renriza.ws.client.FPRTransferClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.client.MetaDataRuleClient;
import com.renriza.ws.client.ProjectClient;
import com.renriza.ws.client.ProjectVersionClient;
import com.renriza.ws.factory.ProjectUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTest extends StandInTestBase {

	/**
	 * Lets lambdas that throw checked exceptions be passed to assertFails.
	 */
	interface Call {
		void run() throws Exception;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ProjectVersionClient versions = new ProjectVersionClient(core, admin(), null);

	private final FPRTransferClient transfer = new FPRTransferClient(core, admin(), null);

	private final MetaDataRuleClient rules = new MetaDataRuleClient(core, admin(), null);

	/**
	 * The message must match exactly, unlike AuditTest's prefix check. fail's AssertionError and
	 * any other exception type pass through this catch.
	 */
	private static void assertFails(String msg, Call call) throws Exception {
		try {
			call.run();
			fail("no exception");
		} catch (FortifyWebServiceException e) {
			assertEquals(msg, e.getMessage());
		}
	}

	private ProjectVersionLite addProject(String name, String... versionName) throws Exception {
		Project project = new Project();
		project.setName(name);
		ProjectVersionLite version = new ProjectVersionLite();
		// Only the first extra argument is used, and with none the version is named "1.0".
		version.setName(versionName.length > 0 ? versionName[0] : "1.0");
		// The call writes the new ids back into project and version, which is why the version
		// object is returned.
		versions.addProjectAndVersion(project, version, null, null);
		return version;
	}

	private File file(String text) throws Exception {
		// newFile gives each call a fresh file with its own name in the temporary folder.
		return Files.write(tmp.newFile().toPath(), text.getBytes()).toFile();
	}

	private static ProjectIdentifier byName(Long id, String project, String version) {
		ProjectIdentifier identifier = new ProjectIdentifier();
		// Only the nested identifier is filled in; the direct projectVersionId stays unset unless
		// the caller sets it.
		identifier.setProjectVersionIdentifier(new ProjectVersionIdentifier());
		identifier.getProjectVersionIdentifier().setProjectVersionId(id);
		identifier.getProjectVersionIdentifier().setProjectName(project);
		identifier.getProjectVersionIdentifier().setProjectVersionName(version);
		return identifier;
	}

	/** @return the version's newest FPR as text, or null when the server has none */
	private String download(long id) throws Exception {
		// Every call writes to the same file, so each download replaces the previous one's
		// content.
		File destination = new File(tmp.getRoot(), "download.fpr");
		Status status = transfer.downloadFPR(destination, ProjectUtil.generateProjectIdentifier(id));
		// A non-zero status returns null without reading the file, which may not exist (see
		// pageStatusesAndDownloadWithoutFpr).
		return status.getCode() != 0 ? null : new String(Files.readAllBytes(destination.toPath()));
	}

	private String rulesText() throws Exception {
		String text = "";
		for (TemplateAssignmentRule rule : rules.getTemplateAssignmentRules()) {
			// Rules are joined as "name=templateId" with spaces, for example "A=t1 B=t2", and the
			// trailing space is trimmed.
			text += rule.getName() + "=" + rule.getTemplateId() + " ";
		}
		return text.trim();
	}

	private String rulesFile(String... rules) throws Exception {
		String xml = "<SDLAssignmentRuleList xmlns=\"www.renriza.com/schema\">";
		for (String rule : rules) {
			// Each entry is split on '=' into a name and a template id, so "A=t1" gives name A and
			// template t1; neither part is XML-escaped.
			xml += "<TemplateAssignmentRule><Name>" + rule.split("=")[0] + "</Name><TemplateId>" + rule.split("=")[1]
				+ "</TemplateId></TemplateAssignmentRule>";
		}
		return file(xml + "</SDLAssignmentRuleList>").getPath();
	}

	@Test
	public void projectsAndVersions() throws Exception {
		Project project = new Project();
		project.setName("Shop");
		ProjectVersionLite first = new ProjectVersionLite();
		first.setName("1.0");
		AddProjectAndVersionResponse added = versions.addProjectAndVersion(project, first, null, null);
		// addProjectAndVersion fills in the ids of the objects passed to it, and they match the
		// ids in the response.
		assertEquals(added.getProjectId(), project.getId());
		assertEquals(added.getEntityId(), first.getId());
		ProjectVersionLite second = new ProjectVersionLite();
		second.setName("2.0");
		// The second version joins the existing project through its id.
		second.setProjectId(project.getId());
		assertEquals(versions.addProjectVersion(second, null, null).getEntityId(), second.getId());

		List<String> listed = new ArrayList<String>();
		for (Project p : new ProjectClient(core, admin(), null).getProjects()) {
			listed.add(p.getId() + " " + p.getName());
		}
		for (ProjectVersionLite v : versions.getProjectVersions()) {
			listed.add(v.getId() + " " + v.getProjectId() + " " + v.getName());
		}
		// "1 Bank" and "1 1 1.0" are seeded on the server before the test adds anything;
		// containsAll ignores order and extra entries.
		assertTrue(listed.containsAll(asList("1 Bank", project.getId() + " Shop", "1 1 1.0",
			first.getId() + " " + project.getId() + " 1.0", second.getId() + " " + project.getId() + " 2.0")));

		versions.assignToProjectVersion(second, asList("jdoe"), asList("cn=jdoe,dc=example"));
		// Reads the server's held state directly instead of going through a client call.
		ProjectService.HeldVersion held = standIn.projects.versions.get(second.getId());
		assertEquals("[jdoe] [cn=jdoe,dc=example]", held.users + " " + held.ldapDNs);
		String tags = "";
		for (TagDefinition tag : versions.getCustomTagsForProjectVersion(second.getId())) {
			tags += tag.getId() + "=" + tag.getName() + " ";
		}
		assertEquals("tag-analysis=Analysis tag-priority=Priority ", tags);

		transfer.uploadFPR(file("scan"), second.getId());
		// A cutoff of Date(0) is earlier than the upload, so nothing is purged; a cutoff one
		// millisecond past now covers the scan and purges it.
		assertEquals("0 scan(s) purged", versions.purgeProjectVersion(second.getId(), new Date(0)).getMsg());
		assertEquals("scan", download(second.getId()));
		assertEquals("1 scan(s) purged", versions.purgeProjectVersion(second.getId(), new Date(System.currentTimeMillis() + 1)).getMsg());
		// The purged version has no FPR left, so download returns null.
		assertNull(download(second.getId()));

		versions.deleteProjectVersions(asList(second.getId()));
		assertFalse(standIn.projects.versions.containsKey(second.getId()));
		// After deletion, both reads and writes on the version are refused.
		assertFails("No project version " + second.getId(), () -> versions.getCustomTagsForProjectVersion(second.getId()));
		assertFails("No project version " + second.getId(), () -> versions.assignToProjectVersion(second, asList("jdoe"), null));
	}

	@Test
	public void fprTransfer() throws Exception {
		long id = addProject("Web").getId();
		Status status = transfer.uploadFPR(file("one"), id);
		assertEquals(0, status.getCode());
		// "one" is 3 bytes and becomes the first scan of the new version.
		assertEquals("Stored 3 bytes as scan 1 of version " + id, status.getMsg());
		assertEquals("one", download(id));
		// A nested identifier with only the id set resolves the same way as the direct id.
		transfer.uploadFPR(file("two"), byName(id, null, null));
		assertEquals("two", download(id));
		// With no id set, the project and version names resolve the version.
		transfer.uploadFPR(file("three"), byName(null, "Web", "1.0"));
		assertEquals("three", download(id));
		transfer.uploadSourceArchive(file("sources"), byName(null, "Web", "1.0"));
		List<ProjectService.Scan> scans = standIn.projects.versions.get(id).scans;
		assertEquals("sources", new String(scans.get(scans.size() - 1).bytes));
		// The source archive is stored as the newest scan but marked as not an FPR, so the
		// download below still returns the last FPR, "three".
		assertFalse(scans.get(scans.size() - 1).fpr);
		assertEquals("three", download(id));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The static copy moves the whole input into the output; the third argument is false here.
		FPRTransferClient.copy(new ByteArrayInputStream("bytes".getBytes()), out, false);
		assertEquals("bytes", out.toString());
	}

	@Test
	public void identifierPrecedenceAndUnresolvedNames() throws Exception {
		long a = addProject("First").getId();
		long b = addProject("Second").getId();
		ProjectIdentifier both = byName(b, "Second", "1.0");
		// Both a direct id (a) and a nested id (b) are set, and the upload lands on a, so the
		// direct id wins.
		both.setProjectVersionId(a);
		transfer.uploadFPR(file("direct"), both);
		// The nested id b wins over the names, which point at First.
		transfer.uploadFPR(file("nested"), byName(b, "First", "1.0"));
		assertEquals("direct", download(a));
		assertEquals("nested", download(b));

		// This version is created and then deleted, so its names no longer resolve.
		versions.deleteProjectVersions(asList(addProject("Emptied").getId()));
		addProject("Twice");
		// Twice is added two times, the second time with version 2.0, yet the pair Twice/2.0 is
		// still refused below.
		addProject("Twice", "2.0");
		for (ProjectIdentifier identifier : asList(byName(null, "Nowhere", "1.0"), byName(null, "First", "9.9"),
			byName(null, "Emptied", "1.0"), byName(null, "Twice", "2.0"), new ProjectIdentifier())) {
			// Unresolved identifiers come back as a status with a code, not as an exception.
			Status status = transfer.uploadFPR(file("x"), identifier);
			assertEquals(-10700, status.getCode());
			assertEquals("The specified project version does not exist.", status.getMsg());
		}
	}

	@Test
	public void localChecksPrecedeAnyRequest() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			// The port is freed at once, so any request reaching it would fail with a connection
			// error instead of the messages checked below.
			port = socket.getLocalPort();
		}
		FPRTransferClient offline = new FPRTransferClient(core, admin(), "http://localhost:" + port + "/ssc/fm-ws/services");
		File missing = new File(tmp.getRoot(), "missing.fpr");
		String notFound = "IOException: class java.io.FileNotFoundException";
		// The missing file is reported before the null identifier, so the file is checked first.
		assertFails(notFound, () -> offline.uploadFPR(missing, null));
		assertFails(notFound, () -> offline.uploadSourceArchive(missing, null));
		// An existing file with a null identifier fails on the identifier, and download checks its
		// identifier the same way, all without contacting the server.
		assertFails("A project identifier must be specified.", () -> offline.uploadFPR(file("x"), null));
		assertFails("A project identifier must be specified.", () -> offline.downloadFPR(missing, null));
	}

	@Test
	public void pageStatusesAndDownloadWithoutFpr() throws Exception {
		long id = addProject("Empty").getId();
		File destination = new File(tmp.getRoot(), "none.fpr");
		Status status = transfer.downloadFPR(destination, ProjectUtil.generateProjectIdentifier(id));
		assertEquals(-10003, status.getCode());
		assertEquals("No FPR uploaded to version " + id, status.getMsg());
		// No attachment came back, so the destination file was never created.
		assertFalse(destination.exists());
		// An unknown id is reported in the status with its own code rather than thrown.
		status = transfer.uploadFPR(file("x"), 999999L);
		assertEquals(-10002, status.getCode());
		assertEquals("No project version 999999", status.getMsg());
	}

	@Test
	public void templateAssignmentRules() throws Exception {
		// true replaces the whole rule set with A and B.
		rules.batchUpdateTemplateAssignmentRules(rulesFile("A=t1", "B=t2"), true);
		String saved = tmp.newFile().getPath();
		// Saves the current rules, A=t1 and B=t2, so they can be restored later.
		rules.downloadTemplateAssignmentRulesToFile(saved);
		// false merges by name: A is updated to t9, B is kept and C is added.
		rules.batchUpdateTemplateAssignmentRules(rulesFile("A=t9", "C=t3"), false);
		assertEquals("A=t9 B=t2 C=t3", rulesText());
		// Replacing from the saved file brings back exactly A and B and drops C.
		rules.batchUpdateTemplateAssignmentRules(saved, true);
		assertEquals("A=t1 B=t2", rulesText());
	}

	@Test
	public void batchUpdateFromAnotherDocument() throws Exception {
		rules.batchUpdateTemplateAssignmentRules(rulesFile("K=t1"), true);
		// A document with a different root element, which the rule update cannot use.
		String other = file("<GenericError xmlns=\"www.renriza.com/schema\"><code>1</code></GenericError>").getPath();
		try {
			rules.batchUpdateTemplateAssignmentRules(other, true);
			fail("no exception");
		} catch (FortifyWebServiceException e) {
			// The mismatch surfaces as a ClassCastException wrapped in the generic internal-error
			// message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("An internal error has occurred.\n(java.lang.ClassCastException: "));
		}
		// The failed update left the earlier rules in place.
		assertEquals("K=t1", rulesText());
	}
}
