/*
 * Checks the audit client against the issue data seeded on the test server: sessions, filtered
 * listings, grouping counts, traces, the audit view, audit actions and bug filing. Most tests
 * first open a session on project version 1, because listing and audit calls are refused without
 * one. Each issue update carries the revision the client last saw, so the tests fetch the issue
 * again before every change. Refusals are matched by message prefix.
 */
package com.renriza.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renriza.manager.schema.AuditView;
import com.renriza.manager.schema.GroupingValue;
import com.renriza.manager.schema.IssueInstance;
import com.renriza.manager.schema.IssueListDescription;
import com.renriza.manager.schema.IssueListing;
import com.renriza.manager.schema.TraceNode;
import com.renriza.manager.schema.TraceNodeList;
import com.renriza.ws.client.AuditClient;
import com.renriza.ws.client.FortifyWebServiceException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AuditTest extends StandInTestBase {

	/**
	 * Opens a session on version 1 and returns the client that holds it; every call gives a
	 * separate session.
	 */
	private static AuditClient session() throws Exception {
		AuditClient client = new AuditClient(core, admin(), null);
		client.startSession(1);
		return client;
	}

	/**
	 * Collects instance ids in listing order, so comparing the strings also checks the order.
	 */
	private static List<String> ids(IssueListing listing) {
		List<String> ids = new ArrayList<String>();
		for (IssueInstance issue : listing.getIssues().getIssue()) {
			ids.add(issue.getInstanceId());
		}
		return ids;
	}

	private static IssueInstance issue(AuditClient client, String id) throws Exception {
		// Finds the issue by searching for its id and takes the first hit; an id with no match
		// throws IndexOutOfBoundsException rather than a refusal.
		return client.searchForIssues(id).getIssues().getIssue().get(0);
	}

	/**
	 * Renders the grouping values as "name=count;" in the order returned, and a null folder
	 * applies no folder restriction.
	 */
	private static String groups(AuditClient client, String grouping, String folder) throws Exception {
		IssueListDescription ild = new IssueListDescription();
		ild.setGroupingType(grouping);
		ild.setFolderId(folder);
		StringBuilder groups = new StringBuilder();
		for (GroupingValue value : client.getGroupingValues(ild)) {
			groups.append(value.getName()).append('=').append(value.getCount()).append(';');
		}
		return groups.toString();
	}

	/**
	 * Passes only if the call throws the client exception with a message that starts with the
	 * prefix. fail throws AssertionError, which is an Error, so the catch below does not swallow
	 * it. Any other exception fails assertTrue with its message shown.
	 */
	private static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("not refused: " + message);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e instanceof FortifyWebServiceException && e.getMessage().startsWith(message));
		}
	}

	/**
	 * Lets lambdas and method references that throw checked exceptions be passed to assertRefused.
	 */
	private interface Call {
		void run() throws Exception;
	}

	@Test
	public void sessionOpensAndEnds() throws Exception {
		AuditClient ended = session();
		AuditClient open = session();
		// Ending one session leaves the other usable, and all three seeded issues still list.
		ended.endSession();
		assertEquals(3, open.listIssues().getIssues().getIssue().size());
		// After endSession, the refusal names the session as null.
		assertRefused("No audit session null", ended::listIssues);
	}

	@Test
	public void listingsApplyEveryRestriction() throws Exception {
		AuditClient client = session();
		assertEquals("[I-1, I-2, I-3]", ids(client.listIssues()).toString());
		// The search ignores case, so "login.JAVA" still finds I-1.
		assertEquals("[I-1]", ids(client.searchForIssues("login.JAVA")).toString());
		assertEquals("[I-1]", ids(client.searchForIssues("sql injection", "jdoe")).toString());
		assertEquals("[I-2]", ids(client.listIssuesForUser("admin")).toString());
		assertEquals("[I-1]", ids(client.listIssuesForFolder("f-critical")).toString());
		assertEquals("[I-3]", ids(client.listIssuesForFolderAndFilterSet("f-low", "fs-all")).toString());
		// A null folder with a filter set lists the issues from all of that set's folders.
		assertEquals("[I-1, I-2]", ids(client.listIssuesForFolderAndFilterSet(null, "fs-quick")).toString());
		// A folder outside the filter set is refused rather than giving an empty list.
		assertRefused("Folder f-low is not in filter set fs-quick",
			() -> client.listIssuesForFolderAndFilterSet("f-low", "fs-quick"));
	}

	@Test
	public void groupingCountsMatchingIssues() throws Exception {
		AuditClient client = session();
		// With no folder the counts cover all three issues (2 + 1); with f-low only I-3 remains,
		// as one SQL Injection.
		assertEquals("SQL Injection=2;Cross-Site Scripting=1;", groups(client, "category", null));
		assertEquals("SQL Injection=1;", groups(client, "category", "f-low"));
		assertEquals("src/View.java=1;", groups(client, "file", "f-high"));
		// A grouping type the server does not know is refused.
		assertRefused("No grouping severity", () -> groups(client, "severity", null));
	}

	@Test
	public void traceViewAndDescriptionComeFromTheSeed() throws Exception {
		AuditClient client = session();
		List<TraceNodeList> traces = client.getTraceNodes("I-1", 1);
		assertEquals(1, traces.size());
		List<String> nodes = new ArrayList<String>();
		for (TraceNode node : traces.get(0).getNode()) {
			nodes.add(node.getFile() + ":" + node.getLine());
		}
		assertEquals("[src/Login.java:42, src/Dao.java:17]", nodes.toString());
		// The same issue id under project version 2 is refused, so trace lookups are scoped by
		// version.
		assertRefused("No issue I-1 in project version 2", () -> client.getTraceNodes("I-1", 2));

		AuditView view = client.getAuditView();
		assertEquals(3, view.getFolder().size());
		assertEquals("Critical", view.getFolder().get(0).getName());
		assertEquals("Quick View", view.getFilterSet().get(0).getName());
		// The Quick View filter set holds f-critical and f-high, which matches the I-1 and I-2
		// listing for fs-quick above.
		assertEquals("[f-critical, f-high]", view.getFilterSet().get(0).getFolderId().toString());

		assertArrayEquals(new String[] {"Input reaches a page unescaped.",
			"Unescaped input lets an attacker run script in the user's browser.", "Escape output for its context."},
			client.getDescriptionAndRecommendation("I-2"));
	}

	@Test
	public void auditActionsChangeTheIssue() throws Exception {
		AuditClient client = session();
		IssueInstance before = issue(client, "I-3");
		// Each action raises the revision by one: the assignment gives +1, and the comment and two
		// tag writes bring the total to +4.
		client.assignUser(before, "auditor");
		IssueInstance assigned = client.listIssuesForUser("auditor").getIssues().getIssue().get(0);
		assertEquals("I-3", assigned.getInstanceId());
		assertEquals(before.getRevision() + 1, assigned.getRevision());
		// assigned was fetched after the assignment, so it carries the current revision; the tag
		// writes fetch the issue again for the same reason (see staleRevisionFails).
		client.addComment(assigned, "reviewed");
		client.setTagValue(issue(client, "I-3"), "tag-analysis", "exploitable");
		client.setTagValue(issue(client, "I-3"), "tag-analysis", "not an issue");
		IssueInstance after = issue(client, "I-3");
		assertEquals(before.getRevision() + 4, after.getRevision());
		assertTrue(after.getComment().contains("reviewed"));
		// Setting the same tag twice keeps a single value, the later one.
		assertEquals(1, after.getTagValue().size());
		assertEquals("not an issue", after.getTagValue().get(0).getValueId());
		// A null user clears the assignment, and the user's listing becomes empty.
		client.assignUser(after, null);
		assertNull(issue(client, "I-3").getAssignedUser());
		assertEquals("[]", ids(client.listIssuesForUser("auditor")).toString());
	}

	@Test
	public void bugIsRecordedForTheInstance() throws Exception {
		// LinkedHashMap keeps insertion order, so the parameters appear in a fixed order in the
		// message checked below.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("summary", "Query built from input");
		parameters.put("severity", "high");
		// No session is started here, because bug filing names the project version explicitly.
		AuditClient client = new AuditClient(core, admin(), null);
		// The ids here are the instance id followed by 1 for the first bug and 2 for the second.
		assertEquals("I-1-1", client.submitBugForIssue(1L, "I-1", "jdoe", "pw", parameters).getBugId());
		assertEquals("I-2-2", client.submitBugForIssue(1L, "I-2", "jdoe", "pw", parameters).getBugId());
		assertEquals("Bug filed by jdoe with {summary=Query built from input, severity=high}",
			client.submitBugForIssue(1L, "I-2", "jdoe", "pw", parameters).getMsg());
		assertRefused("No issue I-9", () -> client.submitBugForIssue(1L, "I-9", "jdoe", "pw", parameters));
	}

	@Test
	public void staleRevisionFails() throws Exception {
		AuditClient client = session();
		// Fetched once and reused, so after the first comment the object's revision is one behind.
		// At revision r, the refusal reads "Issue I-2 is at revision r+1, not r".
		IssueInstance issue = issue(client, "I-2");
		client.addComment(issue, "first look");
		assertRefused("Issue I-2 is at revision " + (issue.getRevision() + 1) + ", not " + issue.getRevision(),
			() -> client.addComment(issue, "second look"));
		// The accepted comment was stored and the refused one was not.
		assertTrue(issue(client, "I-2").getComment().contains("first look"));
		assertTrue(!issue(client, "I-2").getComment().contains("second look"));
	}

	@Test
	public void callsAfterEndSessionFail() throws Exception {
		AuditClient client = session();
		IssueInstance issue = issue(client, "I-1");
		// From here on, calls tied to the session are refused, including a second endSession.
		client.endSession();
		assertRefused("No audit session", client::endSession);
		assertRefused("No audit session", () -> client.getGroupingValues(new IssueListDescription()));
		assertRefused("No audit session", () -> client.getTraceNodes("I-1", 1));
		assertRefused("No audit session", () -> client.getDescriptionAndRecommendation("I-1"));
		assertRefused("No audit session", () -> client.addComment(issue, "late"));
		client.startSession(1);
		// The refused comment left the revision unchanged, as a new session shows.
		assertEquals(issue.getRevision(), issue(client, "I-1").getRevision());
	}

	@Test
	public void searchWithoutRestrictionsListsEverything() throws Exception {
		AuditClient client = session();
		// Null search terms and a null folder apply no restriction.
		assertEquals(ids(client.listIssues()), ids(client.searchForIssues(null, null)));
		assertEquals(ids(client.listIssues()), ids(client.listIssuesForFolder(null)));
	}
}
