/*
 * Runs the analysis client against the test server: payload upload and download, status and
 * dispatch updates, result upload with its per-version lock, and token invalidation. Each test
 * works on its own version number, which keeps server-side state apart between tests. Files are
 * written to a temporary folder that is separate for each test.
 */
package com.renriza.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renriza.manager.schema.AnalysisPayloadDownloadResponse;
import com.renriza.manager.schema.AnalysisPayloadUploadResponse;
import com.renriza.manager.schema.ArtifactStatus;
import com.renriza.ws.client.AuthenticationTokenClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.client.internal.AnalysisClient;
import com.renriza.ws.core.util.TokenAuthenticationProvider;
import com.renriza.ws.factory.ProjectUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class AnalysisTest extends StandInTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built from the test base's core and admin credentials, with a null URI like the other
	 * clients here.
	 */
	private final AnalysisClient client = new AnalysisClient(core, admin(), null);

	/**
	 * The text becomes the file's whole content, so for these ASCII strings the byte count equals
	 * the text length.
	 */
	private File file(String name, String text) throws Exception {
		return Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes()).toFile();
	}

	private AnalysisPayloadUploadResponse upload(long version) throws Exception {
		// The payload text embeds the version: version 11 gives "payload of 11", which is 13
		// bytes. The dependency and source files hold 4 and 7 bytes.
		return client.uploadAnalysisPayload(file("payload.zip", "payload of " + version), file("dep.zip", "deps"),
			file("src.zip", "sources"), ProjectUtil.generateProjectIdentifier(version));
	}

	private static String refusal(ThrowingRunnable call) {
		// Fails the test unless the call throws the client exception, and returns that exception's
		// message for comparison.
		return assertThrows(FortifyWebServiceException.class, call).getMessage();
	}

	@Test
	public void payloadUploadAndDownload() throws Exception {
		AnalysisPayloadUploadResponse up = upload(11);
		// The reply names the three files in upload order with their sizes, matching the byte
		// counts worked out in upload.
		assertEquals("Job " + up.getJobId() + " for version 11: payload.zip (13 bytes) dep.zip (4 bytes) src.zip (7 bytes)",
			up.getMsg());
		File destination = new File(tmp.getRoot(), "down.zip");
		AnalysisPayloadDownloadResponse held = client.downloadAnalysisPayload(destination, 11, up.getJobId());
		assertEquals("payload of 11", new String(Files.readAllBytes(destination.toPath())));
		// A payload that was just uploaded has no status and has never been dispatched.
		assertNull(held.getArtifactStatus());
		assertEquals(0, held.getDispatchCount());
	}

	@Test
	public void statusAndDispatch() throws Exception {
		long job = upload(12).getJobId();
		// The status is passed by name and comes back as the matching ArtifactStatus constant.
		client.updateAnalysisPayloadStatus(12, "PROCESSING", "started");
		client.dispatchAnalysisPayload(12, Arrays.asList("a.java", "b.java"));
		// Dispatch and redispatch each count once, which gives the dispatch count of 2 checked
		// below.
		client.redispatchAnalysisPayload(12);
		AnalysisPayloadDownloadResponse held = client.downloadAnalysisPayload(new File(tmp.getRoot(), "p"), 12, job);
		assertEquals(ArtifactStatus.PROCESSING, held.getArtifactStatus());
		assertEquals("started", held.getMessage());
		assertEquals(Arrays.asList("a.java", "b.java"), held.getConfirmedAnalysisFiles());
		assertEquals(2, held.getDispatchCount());

		// Version 13 never received a payload, so all three updates are refused with the same
		// message.
		String none = "No analysis payload for version 13";
		assertEquals(none, refusal(() -> client.updateAnalysisPayloadStatus(13, "PROCESSING", null)));
		assertEquals(none, refusal(() -> client.dispatchAnalysisPayload(13, Arrays.asList("a.java"))));
		assertEquals(none, refusal(() -> client.redispatchAnalysisPayload(13)));
	}

	@Test
	public void resultUploadDeleteAndRelease() throws Exception {
		File result = file("result.fpr", "result");
		client.uploadAnalysisResult(result, 21);
		client.deleteAnalysisUploadResult(21);
		// The second delete is refused because the first one already removed the stored result.
		assertEquals("No result stored for version 21", refusal(() -> client.deleteAnalysisUploadResult(21)));
		// The release comes before the second upload because an upload is refused while an earlier
		// one holds the version's lock (see uploadWhileLockHeldFails).
		client.releaseAnalysisUploadResult(21);
		client.uploadAnalysisResult(result, 21);
		client.deleteAnalysisUploadResult(21);
	}

	@Test
	public void uploadWhileLockHeldFails() throws Exception {
		client.uploadAnalysisResult(file("first.fpr", "first"), 22);
		File second = file("second.fpr", "second");
		assertEquals("Version 22 is locked by an earlier upload", refusal(() -> client.uploadAnalysisResult(second, 22)));
	}

	@Test
	public void unknownStatusNameThrowsBeforeSending() throws Exception {
		long job = upload(31).getJobId();
		// The status name must match a constant exactly, case included, and both bad names fail in
		// the client.
		assertThrows(IllegalArgumentException.class, () -> client.updateAnalysisPayloadStatus(31, "processing", "lower"));
		assertThrows(NullPointerException.class, () -> client.updateAnalysisPayloadStatus(31, null, "none"));
		// The payload still shows no status and no message, so neither rejected call reached the
		// server.
		AnalysisPayloadDownloadResponse held = client.downloadAnalysisPayload(new File(tmp.getRoot(), "p"), 31, job);
		assertNull(held.getArtifactStatus());
		assertNull(held.getMessage());
	}

	@Test
	public void invalidatedTokenNoLongerAuthenticates() throws Exception {
		String token = new AuthenticationTokenClient(core, admin(), null).getAuthenticationToken("WSClient");
		AnalysisClient withToken = new AnalysisClient(core, new TokenAuthenticationProvider(token), null);
		// This succeeds before invalidation, which shows the token authenticates on its own;
		// version 41 needs no stored result for the release.
		withToken.releaseAnalysisUploadResult(41);
		client.invalidateAuthenticationToken(token);
		// After invalidation, the same call with the same token is denied.
		assertTrue(refusal(() -> withToken.releaseAnalysisUploadResult(41)).startsWith("Access Denied"));
	}
}
