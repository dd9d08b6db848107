/*
 * Runs the report definition, saved report, document template, runtime event archive and
 * CloudCtrlClient clients against the one server that StandInTestBase starts for the whole class,
 * so reports, archives and deletions made by one test stay visible to the others. Each test that
 * lists reports by project version uses its own version id (71, 72, 73), and every test that
 * archives runtime events restores them before it ends.
 */
package com.renriza.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renriza.manager.schema.ReportDefinition;
import com.renriza.manager.schema.ReportOutputFormat;
import com.renriza.manager.schema.ReportType;
import com.renriza.manager.schema.RuntimeEventArchive;
import com.renriza.manager.schema.SavedReport;
import com.renriza.manager.schema.ScheduledReportParameter;
import com.renriza.ws.client.CloudCtrlClient;
import com.renriza.ws.client.DocumentTemplateTransferClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.client.ReportDefinitionClient;
import com.renriza.ws.client.RuntimeEventArchiveClient;
import com.renriza.ws.client.SavedReportClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportTest extends StandInTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses an ISO-8601 UTC instant such as "2026-03-01T00:00:00Z" into the Date that the archive
	 * range calls take.
	 */
	private static Date at(String time) {
		return Date.from(Instant.parse(time));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * A null version leaves the parameter tied to no project version; a non-null one ties it, and
	 * with it the saved report, to that version.
	 */
	private static ScheduledReportParameter parameter(String name, String value, Long version) {
		ScheduledReportParameter parameter = new ScheduledReportParameter();
		parameter.setName(name);
		parameter.setValue(value);
		parameter.setProjectVersionId(version);
		return parameter;
	}

	/**
	 * Generates a PDF from report definition 1 with the note "note of " plus the name; for
	 * "Weekly" and 71 the parameters are since=2026-01-01 (no version) and version=v71 (version
	 * 71). Returns the new saved report's id.
	 */
	private static long generate(SavedReportClient client, String name, long version) throws Exception {
		ReportDefinition definition = new ReportDefinitionClient(core, admin(), null).getReportDefinition(1L);
		return client.generateReport(definition, name, "note of " + name, ReportOutputFormat.PDF,
			Arrays.asList(parameter("since", "2026-01-01", null), parameter("version", "v" + version, version)));
	}

	@Test
	public void reportDefinitionsByTypeNameAndId() throws Exception {
		ReportDefinitionClient client = new ReportDefinitionClient(core, admin(), null);
		List<ReportDefinition> portfolio = client.getReportDefinitions(ReportType.PORTFOLIO);
		assertEquals(1, portfolio.size());
		assertEquals("Portfolio Summary", portfolio.get(0).getName());
		assertEquals(3, client.getReportDefinition("Issue Detail").getId());
		assertEquals(ReportType.PROJECT, client.getReportDefinition(1L).getType());
	}

	@Test
	public void generatedReportIsListedAndDownloaded() throws Exception {
		SavedReportClient client = new SavedReportClient(core, admin(), null);
		long id = generate(client, "Weekly", 71);
		SavedReport report = client.getSavedReportById(id);
		assertEquals("Weekly", report.getName());
		assertEquals("note of Weekly", report.getNote());
		assertEquals(ReportOutputFormat.PDF, report.getFormat());
		assertEquals(Long.valueOf(1), report.getReportDefinitionId());
		// Only the "version" parameter carried a project version, so the report's version list is
		// just [71].
		assertEquals(Arrays.asList(71L), report.getProjectVersionId());
		// Exactly one match, because no other test generates a report for version 71.
		List<SavedReport> forVersion = client.getSavedReportsForProjectVersion(71);
		assertEquals(1, forVersion.size());
		assertEquals(id, forVersion.get(0).getId());
		assertTrue(client.getSavedReports().stream().anyMatch(r -> r.getId() == id));
		File file = tmp.newFile();
		assertEquals(0, client.downloadSavedReport(file, id).getCode());
		String content = read(file);
		// The rendered file holds the name, the note, a section of the definition and each
		// parameter as "name = value"; the content is the assertion message, so a failure shows
		// the file.
		for (String part : new String[] {"Weekly", "note of Weekly", "Top Ten Risks", "since = 2026-01-01", "version = v71"}) {
			assertTrue(content, content.contains(part));
		}
	}

	@Test
	public void deletedSavedReportCannotBeHad() throws Exception {
		SavedReportClient client = new SavedReportClient(core, admin(), null);
		long id = generate(client, "Gone", 72);
		long kept = generate(client, "Kept", 72);
		client.deleteSavedReports(Arrays.asList(id));
		try {
			client.getSavedReportById(id);
			fail("deleted report still found");
		} catch (FortifyWebServiceException e) {
			assertEquals("No saved report " + id, e.getMessage());
		}
		assertFalse(client.getSavedReports().stream().anyMatch(r -> r.getId() == id));
		List<SavedReport> forVersion = client.getSavedReportsForProjectVersion(72);
		assertEquals(1, forVersion.size());
		assertEquals(kept, forVersion.get(0).getId());
	}

	@Test
	public void documentTemplateIsDownloaded() throws Exception {
		File file = tmp.newFile();
		assertTrue(new DocumentTemplateTransferClient(core, admin(), null).downloadDocumentTemplate(file, "doc-1"));
		assertEquals("Project report template: name, version, issue counts.", read(file));
	}

	@Test
	public void failedDownloadThrowsAndWritesNothing() throws Exception {
		SavedReportClient reports = new SavedReportClient(core, admin(), null);
		// Generating and then deleting gives an id that did exist, so the refusal below is caused
		// by the deletion.
		long deleted = generate(reports, "Deleted", 73);
		reports.deleteSavedReports(Arrays.asList(deleted));
		// Not made through newFile, so the file does not exist yet; the last assertion shows that
		// none of the three refused downloads created it.
		File file = new File(tmp.getRoot(), "none");
		try {
			new DocumentTemplateTransferClient(core, admin(), null).downloadDocumentTemplate(file, "doc-x");
			fail("unknown template downloaded");
		} catch (FortifyWebServiceException e) {
			assertEquals("No document template doc-x", e.getMessage());
		}
		try {
			reports.downloadSavedReport(file, deleted);
			fail("deleted report downloaded");
		} catch (FortifyWebServiceException e) {
			assertEquals("No saved report " + deleted, e.getMessage());
		}
		try {
			new RuntimeEventArchiveClient(core, admin(), null).downloadRuntimeEventArchive(file, -5L);
			fail("unknown archive downloaded");
		} catch (FortifyWebServiceException e) {
			assertEquals("No runtime event archive -5", e.getMessage());
		}
		assertFalse(file.exists());
	}

	@Test
	public void eventsAreArchivedDownloadedAndRestored() throws Exception {
		RuntimeEventArchiveClient client = new RuntimeEventArchiveClient(core, admin(), null);
		Date start = at("2026-03-01T00:00:00Z");
		Date end = at("2026-03-31T00:00:00Z");
		// Archives application 10 from 1 to 31 March; the downloaded text below shows its two
		// events, on 1 and 5 March.
		RuntimeEventArchive archive = client.archiveRuntimeEvent(Arrays.asList(10L), start, end).get(0);
		assertEquals(2, archive.getEventCount());
		assertEquals(start, archive.getStartDate().toGregorianCalendar().getTime());
		assertTrue(client.getRuntimeEventArchiveList().stream().anyMatch(a -> a.getId() == archive.getId()));
		File file = tmp.newFile();
		client.downloadRuntimeEventArchive(file, archive.getId());
		assertEquals("application=10 time=2026-03-01T10:00:00Z\napplication=10 time=2026-03-05T10:00:00Z\n", read(file));
		// Restoring drops the archive from the list and returns its events, which the second
		// archive over the same range finds again. The last restore leaves them unarchived for
		// other tests.
		client.restoreRuntimeEvent(archive.getId());
		assertFalse(client.getRuntimeEventArchiveList().stream().anyMatch(a -> a.getId() == archive.getId()));
		RuntimeEventArchive again = client.archiveRuntimeEvent(Arrays.asList(10L), start, end).get(0);
		assertEquals(2, again.getEventCount());
		client.restoreRuntimeEvent(again.getId());
	}

	@Test
	public void eventsOutsideTheRangeStayUnarchived() throws Exception {
		RuntimeEventArchiveClient client = new RuntimeEventArchiveClient(core, admin(), null);
		// This range covers every application; the events at exactly 10:00 on 1 and 2 March both
		// land in it, so both bounds are inclusive.
		RuntimeEventArchive march = client.archiveRuntimeEventsInDateRange(at("2026-03-01T10:00:00Z"), at("2026-03-02T10:00:00Z")).get(0);
		File file = tmp.newFile();
		client.downloadRuntimeEventArchive(file, march.getId());
		assertEquals("application=10 time=2026-03-01T10:00:00Z\napplication=20 time=2026-03-02T10:00:00Z\n", read(file));
		// Events already held by the March archive are not taken again, so the whole-year archive
		// counts only the 2 left.
		RuntimeEventArchive rest = client.archiveRuntimeEventsInDateRange(at("2026-01-01T00:00:00Z"), at("2026-12-31T00:00:00Z")).get(0);
		assertEquals(2, rest.getEventCount());
		client.restoreRuntimeEvent(march.getId());
		client.restoreRuntimeEvent(rest.getId());
	}

	@Test
	public void cloudCtrlUrlComesFromTheManager() throws Exception {
		// The URL names port 8280 while the server runs on a free port, so it comes from the
		// manager's answer, not from uri.
		assertEquals("http://localhost:8280/cloudctrl", new CloudCtrlClient(core, admin(), null).getCloudCtrlUrl());
	}
}
