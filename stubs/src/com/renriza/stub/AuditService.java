package com.renriza.stub;

import com.renriza.manager.schema.AuditAction;
import com.renriza.manager.schema.AuditView;
import com.renriza.manager.schema.AuditViewRequest;
import com.renriza.manager.schema.AuditViewResponse;
import com.renriza.manager.schema.CreateAuditSessionRequest;
import com.renriza.manager.schema.CreateAuditSessionResponse;
import com.renriza.manager.schema.DescriptionAndRecommendationRequest;
import com.renriza.manager.schema.DescriptionAndRecommendationResponse;
import com.renriza.manager.schema.FilterSet;
import com.renriza.manager.schema.Folder;
import com.renriza.manager.schema.GroupingValue;
import com.renriza.manager.schema.GroupingValuesRequest;
import com.renriza.manager.schema.GroupingValuesResponse;
import com.renriza.manager.schema.InvalidateAuditSessionRequest;
import com.renriza.manager.schema.IssueInstance;
import com.renriza.manager.schema.IssueListDescription;
import com.renriza.manager.schema.IssueListRequest;
import com.renriza.manager.schema.IssueListResponse;
import com.renriza.manager.schema.IssueListing;
import com.renriza.manager.schema.PerformAuditActionRequest;
import com.renriza.manager.schema.StringMap;
import com.renriza.manager.schema.SubmitBugRequest;
import com.renriza.manager.schema.SubmitBugResponse;
import com.renriza.manager.schema.TagAssignment;
import com.renriza.manager.schema.TraceNode;
import com.renriza.manager.schema.TraceNodeList;
import com.renriza.manager.schema.TraceNodesRequest;
import com.renriza.manager.schema.TraceNodesResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in manager (stubs/): audit sessions, issue listings and audit actions. It
 * keeps its own copy of the seed's issues, which audit actions change, and the bugs submitted.
 */
public class AuditService {

	private final ManagerStandIn standIn;

	/** session id -> project version id */
	private final Map<String, Long> sessions = new HashMap<String, Long>();

	/** issue id -> the issue, its project version and its trace */
	private final Map<String, IssueInstance> issues = new LinkedHashMap<String, IssueInstance>();

	private final Map<String, Long> versions = new HashMap<String, Long>();

	private final Map<String, TraceNodeList> traces = new HashMap<String, TraceNodeList>();

	private final List<SubmitBugRequest> bugs = new ArrayList<SubmitBugRequest>();

	AuditService(ManagerStandIn standIn) {
		this.standIn = standIn;
		for (Element seeded : standIn.seed("issue")) {
			IssueInstance issue = new IssueInstance();
			issue.setInstanceId(seeded.getAttribute("id"));
			issue.setRevision(Long.parseLong(seeded.getAttribute("revision")));
			issue.setCategory(seeded.getAttribute("category"));
			issue.setFileName(seeded.getAttribute("file"));
			issue.setAssignedUser(seeded.hasAttribute("user") ? seeded.getAttribute("user") : null);
			issue.setFolderId(seeded.getAttribute("folder"));
			issues.put(issue.getInstanceId(), issue);
			versions.put(issue.getInstanceId(), Long.valueOf(seeded.getAttribute("version")));
			TraceNodeList trace = new TraceNodeList();
			NodeList nodes = seeded.getElementsByTagName("trace");
			for (int i = 0; i < nodes.getLength(); i++) {
				TraceNode node = new TraceNode();
				node.setFile(((Element) nodes.item(i)).getAttribute("file"));
				node.setLine(Integer.parseInt(((Element) nodes.item(i)).getAttribute("line")));
				trace.getNode().add(node);
			}
			traces.put(issue.getInstanceId(), trace);
		}
		standIn.on("CreateAuditSessionRequest", call -> {
			CreateAuditSessionResponse response = new CreateAuditSessionResponse();
			response.setSessionId(UUID.randomUUID().toString());
			sessions.put(response.getSessionId(), ((CreateAuditSessionRequest) call.request).getProjectVersionId());
			return response;
		});
		standIn.on("InvalidateAuditSessionRequest", call -> {
			String id = ((InvalidateAuditSessionRequest) call.request).getSessionId();
			version(id);
			sessions.remove(id);
			return standIn.ok("Audit session " + id + " invalidated");
		});
		standIn.on("IssueListRequest", call -> {
			IssueListRequest request = (IssueListRequest) call.request;
			IssueListing listing = new IssueListing();
			listing.setIssues(new IssueListing.Issues());
			listing.getIssues().getIssue().addAll(matching(request.getSessionId(), request.getIssueListDescription()));
			IssueListResponse response = new IssueListResponse();
			response.setIssueList(listing);
			return response;
		});
		standIn.on("GroupingValuesRequest", call -> {
			GroupingValuesRequest request = (GroupingValuesRequest) call.request;
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (IssueInstance issue : matching(request.getSessionId(), request.getIssueListDescription())) {
				counts.merge(field(issue, request.getIssueListDescription().getGroupingType()), 1, Integer::sum);
			}
			GroupingValuesResponse response = new GroupingValuesResponse();
			for (Map.Entry<String, Integer> count : counts.entrySet()) {
				GroupingValue value = new GroupingValue();
				value.setName(count.getKey());
				value.setCount(count.getValue());
				response.getGroupingValues().add(value);
			}
			return response;
		});
		standIn.on("TraceNodesRequest", call -> {
			TraceNodesRequest request = (TraceNodesRequest) call.request;
			version(request.getSessionId());
			TraceNodesResponse response = new TraceNodesResponse();
			response.getTraceNodeLists().add(traces.get(issue(request.getProjectVersionId(), request.getIssueId()).getInstanceId()));
			return response;
		});
		standIn.on("AuditViewRequest", call -> {
			version(((AuditViewRequest) call.request).getSessionId());
			AuditView view = new AuditView();
			for (Element seeded : standIn.seed("folder")) {
				Folder folder = new Folder();
				folder.setId(seeded.getAttribute("id"));
				folder.setName(seeded.getAttribute("name"));
				view.getFolder().add(folder);
			}
			for (Element seeded : standIn.seed("filterSet")) {
				FilterSet set = new FilterSet();
				set.setId(seeded.getAttribute("id"));
				set.setName(seeded.getAttribute("name"));
				set.getFolderId().addAll(folderIds(seeded));
				view.getFilterSet().add(set);
			}
			AuditViewResponse response = new AuditViewResponse();
			response.setAuditView(view);
			return response;
		});
		standIn.on("DescriptionAndRecommendationRequest", call -> {
			DescriptionAndRecommendationRequest request = (DescriptionAndRecommendationRequest) call.request;
			IssueInstance issue = issue(version(request.getSessionId()), request.getIssueId());
			DescriptionAndRecommendationResponse response = new DescriptionAndRecommendationResponse();
			for (Element category : standIn.seed("category")) {
				if (category.getAttribute("name").equals(issue.getCategory())) {
					response.setAbstract(category.getAttribute("abstract"));
					response.setDescription(category.getAttribute("description"));
					response.setRecommendation(category.getAttribute("recommendation"));
				}
			}
			return response;
		});
		standIn.on("PerformAuditActionRequest", call -> {
			PerformAuditActionRequest request = (PerformAuditActionRequest) call.request;
			long version = version(request.getSessionId());
			AuditAction.Action action = request.getAuditAction().getAction();
			List<AuditAction.Issues.UpdateInstance> updates = request.getAuditAction().getIssues().getUpdateInstance();
			for (AuditAction.Issues.UpdateInstance update : updates) {
				IssueInstance issue = issue(version, update.getInstanceId());
				if (update.getRevision() != issue.getRevision()) {
					throw new ManagerStandIn.Refusal(-1, "Issue " + issue.getInstanceId() + " is at revision "
						+ issue.getRevision() + ", not " + update.getRevision());
				}
				if (action.getAssignToUser() != null) {
					issue.setAssignedUser(action.getAssignToUser().isEmpty() ? null : action.getAssignToUser());
				}
				if (action.getAddComment() != null) {
					issue.getComment().add(action.getAddComment());
				}
				TagAssignment tag = action.getAssignTagValue();
				if (tag != null) {
					issue.getTagValue().removeIf(old -> old.getTagId().equals(tag.getTagId()));
					issue.getTagValue().add(tag);
				}
				issue.setRevision(issue.getRevision() + 1);
			}
			return standIn.ok(updates.size() + " issue(s) updated");
		});
		standIn.on("SubmitBugRequest", call -> {
			SubmitBugRequest request = (SubmitBugRequest) call.request;
			issue(request.getProjectVersionId(), request.getIssueInstanceId());
			bugs.add(request);
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			for (StringMap.Entries entry : request.getParameters().getEntries()) {
				parameters.put(entry.getKey(), entry.getValue());
			}
			SubmitBugResponse response = new SubmitBugResponse();
			response.setBugId(request.getIssueInstanceId() + "-" + bugs.size());
			response.setMsg("Bug filed by " + request.getBugtrackerUsername() + " with " + parameters);
			return response;
		});
	}

	/** @return the project version of a live session */
	private long version(String sessionId) {
		Long version = sessions.get(sessionId);
		if (version == null) {
			throw new ManagerStandIn.Refusal(-1, "No audit session " + sessionId);
		}
		return version;
	}

	/** @return the issue of this project version */
	private IssueInstance issue(Long version, String id) {
		if (!issues.containsKey(id) || !Objects.equals(versions.get(id), version)) {
			throw new ManagerStandIn.Refusal(-1, "No issue " + id + " in project version " + version);
		}
		return issues.get(id);
	}

	/** @return the issues of the session's version that match every restriction of the description */
	private List<IssueInstance> matching(String sessionId, IssueListDescription description) {
		long version = version(sessionId);
		String search = description.getSearchRestriction();
		String folder = description.getFolderId();
		List<String> folders = null;
		if (description.getFilterSetId() != null) {
			folders = folderIds(filterSet(description.getFilterSetId()));
			if (folder != null && !folders.contains(folder)) {
				throw new ManagerStandIn.Refusal(-1, "Folder " + folder + " is not in filter set " + description.getFilterSetId());
			}
		}
		List<IssueInstance> found = new ArrayList<IssueInstance>();
		for (IssueInstance issue : issues.values()) {
			List<String> fields = new ArrayList<String>(Arrays.asList(issue.getInstanceId(), issue.getCategory(),
				issue.getFileName(), issue.getAssignedUser(), issue.getFolderId()));
			fields.addAll(issue.getComment());
			if (versions.get(issue.getInstanceId()) == version
				&& (search == null || fields.stream().anyMatch(f -> f != null && f.toLowerCase().contains(search.toLowerCase())))
				&& (description.getAssignedUserRestriction() == null
					|| description.getAssignedUserRestriction().equals(issue.getAssignedUser()))
				&& (folder == null || folder.equals(issue.getFolderId()))
				&& (folders == null || folders.contains(issue.getFolderId()))) {
				found.add(issue);
			}
		}
		return found;
	}

	/** @return the issue's value of the field that a grouping type names */
	private static String field(IssueInstance issue, String grouping) {
		switch (String.valueOf(grouping)) {
			case "category":
				return issue.getCategory();
			case "file":
				return issue.getFileName();
			case "user":
				return issue.getAssignedUser();
			case "folder":
				return issue.getFolderId();
			default:
				throw new ManagerStandIn.Refusal(-1, "No grouping " + grouping);
		}
	}

	private Element filterSet(String id) {
		for (Element set : standIn.seed("filterSet")) {
			if (set.getAttribute("id").equals(id)) {
				return set;
			}
		}
		throw new ManagerStandIn.Refusal(-1, "No filter set " + id);
	}

	private static List<String> folderIds(Element filterSet) {
		return Arrays.asList(filterSet.getAttribute("folders").split(" "));
	}
}
