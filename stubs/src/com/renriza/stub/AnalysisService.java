/*
 * Handles analysis calls by name. Each payload upload replaces the version's payload under a new
 * job id. The download page returns only its first attachment, and only when the job id matches.
 * Status, dispatch and redispatch calls change the state object that a payload download returns. A
 * result upload locks its version, and a second upload while locked is recorded as refused.
 * AnalysisCompleteRequest consumes the recorded answer, and only a release request frees the lock;
 * delete and complete do not.
 */
package com.renriza.stub;

import com.renriza.manager.schema.AnalysisPayloadDispatchRequest;
import com.renriza.manager.schema.AnalysisPayloadDownloadResponse;
import com.renriza.manager.schema.AnalysisPayloadUploadResponse;
import com.renriza.manager.schema.AnalysisRequest;
import com.renriza.manager.schema.AnalysisStatusUpdateRequest;
import com.renriza.manager.schema.GenericError;
import com.renriza.manager.schema.Status;
import com.renriza.manager.schema.UploadResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in manager (stubs/): analysis payloads, their uploads and their pages.
 * Payloads and results are kept per project version; a result upload holds its version's
 * upload lock until the lock is released.
 */
public class AnalysisService {

	/** An uploaded payload: its job, its files by content id, and what was set on it since. */
	private static class Payload {
		final long jobId;
		final Map<String, byte[]> files;
		final AnalysisPayloadDownloadResponse state = new AnalysisPayloadDownloadResponse();

		Payload(long jobId, Map<String, byte[]> files) {
			this.jobId = jobId;
			this.files = files;
		}
	}

	private final Map<Long, Payload> payloads = new HashMap<Long, Payload>();

	private final Map<Long, byte[]> results = new HashMap<Long, byte[]>();

	private final Set<Long> locked = new HashSet<Long>();

	/** The upload page's answer to a version's last result upload, until that upload is completed. */
	private final Map<Long, Status> received = new HashMap<Long, Status>();

	private long nextJobId = 1;

	AnalysisService(ManagerStandIn standIn) {
		standIn.on("AnalysisPayloadUploadRequest", call -> {
			long version = version(call);
			Payload payload = new Payload(nextJobId++, new LinkedHashMap<String, byte[]>(call.attachments));
			payloads.put(version, payload);
			String msg = "Job " + payload.jobId + " for version " + version + ":";
			for (Map.Entry<String, byte[]> file : payload.files.entrySet()) {
				msg += " " + file.getKey() + " (" + file.getValue().length + " bytes)";
			}
			AnalysisPayloadUploadResponse response = new AnalysisPayloadUploadResponse();
			response.setJobId(payload.jobId);
			response.setMsg(msg);
			return response;
		});
		standIn.page("/download/analysisPayloadDownload.html", (params, file) -> {
			Payload payload = payloads.get(Long.valueOf(params.get("projectId")));
			if (payload == null || !String.valueOf(payload.jobId).equals(params.get("jobId"))) {
				throw new ManagerStandIn.Refusal(-1, "No payload of job " + params.get("jobId") + " for version " + params.get("projectId"));
			}
			return payload.files.values().iterator().next();
		});
		standIn.on("AnalysisPayloadDownloadRequest", call -> payload(call).state);
		standIn.on("AnalysisStatusUpdateRequest", call -> {
			AnalysisStatusUpdateRequest request = (AnalysisStatusUpdateRequest) call.request;
			AnalysisPayloadDownloadResponse state = payload(call).state;
			state.setArtifactStatus(request.getNewStatus());
			state.setMessage(request.getMessage());
			return standIn.ok("Payload of version " + version(call) + " is " + request.getNewStatus());
		});
		standIn.on("AnalysisPayloadDispatchRequest", call -> {
			AnalysisPayloadDownloadResponse state = payload(call).state;
			state.getConfirmedAnalysisFiles().clear();
			state.getConfirmedAnalysisFiles().addAll(((AnalysisPayloadDispatchRequest) call.request).getConfirmedAnalysisFiles());
			return standIn.ok(dispatch(state));
		});
		standIn.on("AnalysisPayloadRedispatchRequest", call -> standIn.ok(dispatch(payload(call).state)));
		standIn.page("/upload/farmResultFileUpload.html", (params, file) -> {
			long version = Long.parseLong(params.get("projectId"));
			Status answer;
			if (locked.add(version)) {
				results.put(version, file);
				answer = new UploadResponse();
				answer.setMsg("Received " + file.length + " bytes for version " + version);
			} else {
				answer = new GenericError();
				answer.setCode(-1);
				answer.setMsg("Version " + version + " is locked by an earlier upload");
			}
			received.put(version, answer);
			return answer;
		});
		standIn.on("AnalysisCompleteRequest", call -> {
			Status answer = received.remove(version(call));
			if (answer == null || answer.getCode() != 0) {
				throw new ManagerStandIn.Refusal(-1, answer == null ? "No upload of version " + version(call) + " to complete" : answer.getMsg());
			}
			return standIn.ok("Upload complete: " + answer.getMsg());
		});
		standIn.on("AnalysisUploadDeleteRequest", call -> {
			byte[] result = results.remove(version(call));
			if (result == null) {
				throw new ManagerStandIn.Refusal(-1, "No result stored for version " + version(call));
			}
			return standIn.ok("Deleted the " + result.length + "-byte result of version " + version(call));
		});
		standIn.on("AnalysisUploadReleaseRequest", call -> standIn.ok(locked.remove(version(call))
			? "Released the upload lock of version " + version(call) : "Version " + version(call) + " held no upload lock"));
	}

	private static long version(ManagerStandIn.Call call) {
		return ((AnalysisRequest) call.request).getProjectVersionId().getProjectVersionId();
	}

	/** Counts one more dispatch of the payload. @return the message that says so */
	private static String dispatch(AnalysisPayloadDownloadResponse state) {
		state.setDispatchCount(state.getDispatchCount() + 1);
		return "Dispatch " + state.getDispatchCount() + " of " + state.getConfirmedAnalysisFiles();
	}

	/** @return the payload of the call's version; refuses when it has none */
	private Payload payload(ManagerStandIn.Call call) {
		Payload payload = payloads.get(version(call));
		if (payload == null) {
			throw new ManagerStandIn.Refusal(-1, "No analysis payload for version " + version(call));
		}
		return payload;
	}
}
