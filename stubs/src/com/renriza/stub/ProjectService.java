package com.renriza.stub;

import com.renriza.manager.schema.ActiveProjectVersionListResponse;
import com.renriza.manager.schema.AddProjectAndVersionRequest;
import com.renriza.manager.schema.AddProjectAndVersionResponse;
import com.renriza.manager.schema.AddProjectVersionRequest;
import com.renriza.manager.schema.AddStatus;
import com.renriza.manager.schema.AssignToProjectVersionRequest;
import com.renriza.manager.schema.CustomTagListForProjectVersionRequest;
import com.renriza.manager.schema.CustomTagListResponse;
import com.renriza.manager.schema.DeleteProjectVersionRequest;
import com.renriza.manager.schema.Project;
import com.renriza.manager.schema.ProjectIdentifier;
import com.renriza.manager.schema.ProjectListResponse;
import com.renriza.manager.schema.ProjectVersionLite;
import com.renriza.manager.schema.PurgeProjectVersionRequest;
import com.renriza.manager.schema.SDLAssignmentRuleList;
import com.renriza.manager.schema.TagDefinition;
import com.renriza.manager.schema.TemplateAssignmentRule;
import com.renriza.manager.schema.TemplateAssignmentRuleBatchUpdateRequest;
import com.renriza.manager.schema.TemplateAssignmentRuleListResponse;
import com.renriza.manager.schema.UploadResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the stand-in manager (stubs/): projects and versions, FPR transfer pages and template assignment rules.
 * It starts from the seed's projects and versions; the upload pages answer code -10000, the
 * pages' success code.
 */
public class ProjectService {

	/** Code of the answer about a project or version that is not held. */
	static final long NOT_HELD = -10002;

	/** Code of the download page's answer for a version without an FPR. */
	static final long NO_FPR = -10003;

	/** A version held: its listing, the users and LDAP DNs assigned to it, and its uploads in order. */
	public static class HeldVersion {
		final ProjectVersionLite lite;

		public final Set<String> users = new LinkedHashSet<String>();

		public final Set<String> ldapDNs = new LinkedHashSet<String>();

		public final List<Scan> scans = new ArrayList<Scan>();

		HeldVersion(ProjectVersionLite lite) {
			this.lite = lite;
		}
	}

	/** A file uploaded to a version: an FPR or a source archive, with its upload time. */
	public static class Scan {
		public final boolean fpr;

		public final byte[] bytes;

		public final long time = System.currentTimeMillis();

		Scan(boolean fpr, byte[] bytes) {
			this.fpr = fpr;
			this.bytes = bytes;
		}
	}

	private final Map<Long, Project> projects = new LinkedHashMap<Long, Project>();

	/** The versions held, by id. */
	public final Map<Long, HeldVersion> versions = new LinkedHashMap<Long, HeldVersion>();

	private final List<TemplateAssignmentRule> rules = new ArrayList<TemplateAssignmentRule>();

	private long nextProjectId = 1;

	private long nextVersionId = 1;

	ProjectService(ManagerStandIn standIn) {
		for (Element element : standIn.seed("project")) {
			Project project = addProject(Long.valueOf(element.getAttribute("id")), element.getAttribute("name"));
			NodeList children = element.getElementsByTagName("version");
			for (int i = 0; i < children.getLength(); i++) {
				Element child = (Element) children.item(i);
				ProjectVersionLite version = new ProjectVersionLite();
				version.setProjectId(project.getId());
				version.setName(child.getAttribute("name"));
				addVersion(version, Long.valueOf(child.getAttribute("id")));
			}
		}
		standIn.on("ProjectListRequest", call -> {
			ProjectListResponse response = new ProjectListResponse();
			response.getProject().addAll(projects.values());
			return response;
		});
		standIn.on("ActiveProjectVersionListRequest", call -> {
			ActiveProjectVersionListResponse response = new ActiveProjectVersionListResponse();
			for (HeldVersion version : versions.values()) {
				response.getProjectVersion().add(version.lite);
			}
			return response;
		});
		standIn.on("AddProjectVersionRequest", call -> {
			ProjectVersionLite version = ((AddProjectVersionRequest) call.request).getProjectVersion();
			if (!projects.containsKey(version.getProjectId())) {
				throw new ManagerStandIn.Refusal(NOT_HELD, "No project " + version.getProjectId());
			}
			AddStatus status = new AddStatus();
			status.setEntityId(addVersion(version, nextVersionId));
			status.setMsg("Version " + version.getName() + " added");
			return standIn.factory.createAddStatus(status);
		});
		standIn.on("AddProjectAndVersionRequest", call -> {
			AddProjectAndVersionRequest request = (AddProjectAndVersionRequest) call.request;
			ProjectVersionLite version = request.getProjectVersion();
			version.setProjectId(addProject(nextProjectId, request.getProject().getName()).getId());
			AddProjectAndVersionResponse response = new AddProjectAndVersionResponse();
			response.setProjectId(version.getProjectId());
			response.setEntityId(addVersion(version, nextVersionId));
			return response;
		});
		standIn.on("AssignToProjectVersionRequest", call -> {
			AssignToProjectVersionRequest request = (AssignToProjectVersionRequest) call.request;
			HeldVersion version = held(request.getProjectIdentifier().getProjectVersionId());
			version.users.addAll(request.getUsername());
			version.ldapDNs.addAll(request.getLdapDN());
			return standIn.ok(version.users.size() + " user(s) and " + version.ldapDNs.size() + " LDAP DN(s) assigned");
		});
		standIn.on("CustomTagListForProjectVersionRequest", call -> {
			held(((CustomTagListForProjectVersionRequest) call.request).getProjectVersionId());
			CustomTagListResponse response = new CustomTagListResponse();
			for (Element element : standIn.seed("customTag")) {
				TagDefinition tag = new TagDefinition();
				tag.setId(element.getAttribute("id"));
				tag.setName(element.getAttribute("name"));
				response.getTagDefinition().add(tag);
			}
			return response;
		});
		standIn.on("PurgeProjectVersionRequest", call -> {
			PurgeProjectVersionRequest request = (PurgeProjectVersionRequest) call.request;
			List<Scan> scans = held(request.getProjectVersionId()).scans;
			long before = request.getScanDate().toGregorianCalendar().getTimeInMillis();
			int count = scans.size();
			scans.removeIf(scan -> scan.time < before);
			return standIn.ok((count - scans.size()) + " scan(s) purged");
		});
		standIn.on("DeleteProjectVersionRequest", call -> {
			List<ProjectIdentifier> ids = ((DeleteProjectVersionRequest) call.request).getProjectVersionId();
			for (ProjectIdentifier id : ids) {
				versions.remove(held(id.getProjectVersionId()).lite.getId());
			}
			return standIn.ok(ids.size() + " version(s) deleted");
		});
		standIn.page("/upload/resultFileUpload.html", (params, file) -> upload(params, new Scan(true, file)));
		standIn.page("/upload/archiveUpload.html", (params, file) -> upload(params, new Scan(false, file)));
		standIn.page("/download/currentStateFprDownload.html", (params, file) -> {
			List<Scan> scans = held(Long.valueOf(params.get("id"))).scans;
			for (int i = scans.size() - 1; i >= 0; i--) {
				if (scans.get(i).fpr) {
					return scans.get(i).bytes;
				}
			}
			throw new ManagerStandIn.Refusal(NO_FPR, "No FPR uploaded to version " + params.get("id"));
		});
		standIn.on("TemplateAssignmentRuleListRequest", call -> {
			TemplateAssignmentRuleListResponse response = new TemplateAssignmentRuleListResponse();
			response.setSDLAssignmentRuleList(new SDLAssignmentRuleList());
			response.getSDLAssignmentRuleList().getTemplateAssignmentRule().addAll(rules);
			return response;
		});
		standIn.on("TemplateAssignmentRuleBatchUpdateRequest", call -> {
			TemplateAssignmentRuleBatchUpdateRequest request = (TemplateAssignmentRuleBatchUpdateRequest) call.request;
			if (request.isForceReplaceAll()) {
				rules.clear();
			}
			for (TemplateAssignmentRule rule : request.getSDLAssignmentRuleList().getTemplateAssignmentRule()) {
				int i = 0;
				while (i < rules.size() && !rules.get(i).getName().equals(rule.getName())) {
					i++;
				}
				if (i < rules.size()) {
					rules.set(i, rule);
				} else {
					rules.add(rule);
				}
			}
			return standIn.ok(rules.size() + " rule(s) held");
		});
	}

	private Project addProject(long id, String name) {
		Project project = new Project();
		project.setId(id);
		project.setName(name);
		projects.put(id, project);
		nextProjectId = Math.max(nextProjectId, id + 1);
		return project;
	}

	/** Holds the version under the id. @return the id */
	private long addVersion(ProjectVersionLite version, long id) {
		version.setId(id);
		versions.put(id, new HeldVersion(version));
		nextVersionId = Math.max(nextVersionId, id + 1);
		return id;
	}

	private HeldVersion held(Long id) {
		HeldVersion version = versions.get(id);
		if (version == null) {
			throw new ManagerStandIn.Refusal(NOT_HELD, "No project version " + id);
		}
		return version;
	}

	/** Stores the scan on the version named by the entityId parameter. */
	private UploadResponse upload(Map<String, String> params, Scan scan) {
		HeldVersion version = held(Long.valueOf(params.get("entityId")));
		version.scans.add(scan);
		UploadResponse response = new UploadResponse();
		response.setCode(-10000);
		response.setEntityId(version.lite.getId());
		response.setMsg("Stored " + scan.bytes.length + " bytes as scan " + version.scans.size() + " of version " + version.lite.getId());
		return response;
	}
}
