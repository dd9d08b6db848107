package com.renriza.ws.client;

import com.renriza.manager.schema.Project;
import com.renriza.manager.schema.ProjectIdentifier;
import com.renriza.manager.schema.ProjectVersionLite;
import com.renriza.manager.schema.Status;
import com.renriza.util.FileUtil;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;
import com.renriza.ws.core.util.FileTransferUtil;
import com.renriza.ws.factory.ProjectUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Transfers FPR results and source archives between local files and the server's upload and
 * download pages. Every form of project identifier is first resolved to a numeric project version
 * id.
 */
public class FPRTransferClient extends AbstractWSClient {
	/** Handle on the ProjectVersionClient instance. */
	private ProjectVersionClient pvClient;
	
	/** Handle on the ProjectClient instance. */
	private ProjectClient projectClient;
	
	
	/**
	 * This constructor will prepare (as much as possible) the client for execution.
	 * @param templateProvider The template provider instance.
	 * @param auth The authentication provider instance.
	 * @param uri The URI provider instance.
	 */
	public FPRTransferClient(
		final	WSTemplateProvider		templateProvider,
		final	WSAuthenticationProvider	auth,
		final	String				uri)
	{
		super(templateProvider, auth, uri);
		
		// These clients are used only to resolve a project identifier given by project and version
		// name.
		pvClient = new ProjectVersionClient(templateProvider, auth, uri);
		projectClient = new ProjectClient(templateProvider, auth, uri);
		
		final Properties wsClientProperties = new Properties();
		InputStream wsClientStream = null;
		try {
			wsClientStream = this.getClass().getClassLoader().getResourceAsStream("ws.client.properties");
			wsClientProperties.load(wsClientStream);
		} catch (IOException e) {
			log.warn("", e);
		} finally {
			FileUtil.close(wsClientStream);
		}
	}
	
	/**
	 * This method will upload the FPR to the server.
	 * @param file The FPR file.
	 * @param projectVersionId The ID of the project version.
	 * @return The status of the web-service.
	 * @throws FortifyWebServiceException In the event of a web-service error.
	 */
	public Status uploadFPR(
		final 	File		file,
		final 	long		projectVersionId)
		throws
			FortifyWebServiceException
	{
		// Wraps the numeric id in a project identifier, so both overloads go through the same
		// lookup.
		return this.uploadFPR(file, ProjectUtil.generateProjectIdentifier(projectVersionId));
	}
	
	/**
	 * This method will upload the FPR to the server.
	 * @param file The FPR file.
	 * @param projectIdentifier The identifier of the project version.
	 * @return The status of the web-service.
	 * @throws FortifyWebServiceException In the event of a web-service error.
	 */
	public Status uploadFPR(
		final 	File				file,
		final	ProjectIdentifier		projectIdentifier)
		throws
			FortifyWebServiceException
	{
		// A missing local file is raised as a web-service exception before any lookup or network
		// call is made.
		if (!file.exists()) {
			throw this.transformException(new FileNotFoundException());
		}
		
		// A null identifier throws. An identifier that resolves to nothing returns an error status
		// instead of throwing.
		final Long pvId = this.getPvIdFromProjectIdentifier(projectIdentifier);
		if (pvId == null) {
			return this.getInvalidProjectIdentifierErrorStatus();
		}
		
		try {
			// The project version id is sent as the "entityId" form parameter. The FPR download
			// page takes "id" instead.
			FileTransferUtil ftu = new FileTransferUtil(this.getTemplateProvider(), this.getAuth(), this.getUri(), file, "/upload/resultFileUpload.html");
			ftu.addParameter("entityId", pvId.toString());
			
			return this.getStatusFromResponse(ftu.upload());
		} catch (Exception e) {
			// Every failure during the transfer, IO errors included, reaches the caller as a
			// web-service exception.
			throw this.transformException(e);
		}
	}
	
	/**
	 * This method will upload source archive to the server.
	 * @param file The source archive file.
	 * @param projectIdentifier The identifier of the project version.
	 * @return The status of the web-service.
	 * @throws FortifyWebServiceException In the event of a web-service error.
	 */
	public Status uploadSourceArchive(
		final 	File				file,
		final	ProjectIdentifier		projectIdentifier)
		throws
			FortifyWebServiceException
	{
		if (!file.exists()) {
			throw this.transformException(new FileNotFoundException());
		}
		
		final Long pvId = this.getPvIdFromProjectIdentifier(projectIdentifier);
		if (pvId == null) {
			return this.getInvalidProjectIdentifierErrorStatus();
		}
		
		try {
			FileTransferUtil ftu = new FileTransferUtil(this.getTemplateProvider(), this.getAuth(), this.getUri(), file, "/upload/archiveUpload.html");
			ftu.addParameter("entityId", pvId.toString());
			
			return this.getStatusFromResponse(ftu.upload());
		} catch (Exception e) {
			throw this.transformException(e);
		}
	}
	
	/**
	 * This method will download the FPR from the server.
	 * @param destination The destination for the FPR.
	 * @param projectIdentifier The identifier of the project version.
	 * @return The status of the web-service.
	 * @throws FortifyWebServiceException In the event of a web-service error.
	 */
	public Status downloadFPR(
		final	File				destination,
		final	ProjectIdentifier		projectIdentifier)
		throws
			FortifyWebServiceException
	{
		// There is no existence check here, because the destination is written rather than read.
		final Long pvId = this.getPvIdFromProjectIdentifier(projectIdentifier);
		if (pvId == null) {
			return this.getInvalidProjectIdentifierErrorStatus();
		}
		
		try {
			FileTransferUtil ftu = new FileTransferUtil(this.getTemplateProvider(), this.getAuth(), this.getUri(), destination, "/download/currentStateFprDownload.html");
			ftu.addParameter("id", pvId.toString());
			
			return this.getStatusFromResponse(ftu.download());
		} catch (Exception e) {
			throw this.transformException(e);
		}
	}
	
	/**
	 * This method will copy the contents from the input stream to the output stream.
	 * @param src The input stream.
	 * @param dest The output stream.
	 * @param closeStreams Whether to close the streams after copy.
	 * @throws IOException In the event of an IO error.
	 */
	public static void copy(
		final	InputStream		src,
		final	OutputStream		dest,
		final	boolean			closeStreams)
		throws
			IOException
	{
		// Both streams stay null until they are wrapped, so the finally block can tell what needs
		// handling.
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			in = new BufferedInputStream(src);
			out = new BufferedOutputStream(dest);
			int numRead;
			byte[] buf = new byte[8192];
			
			while ((numRead = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, numRead);
			}
		} finally {
			// When closeStreams is false, the caller keeps ownership of both streams and must
			// close them.
			if (in != null && closeStreams) {
				in.close();
			}
			
			if (out != null) {
				// The output is flushed even when the streams stay open, so buffered bytes reach
				// the caller's stream.
				out.flush();
				
				if (closeStreams) {
					out.close();
				}
			}
		}
	}
	
	/**
	 * This method will get the InvalidProjectIdentifier generated error status. 
	 * @return The status.
	 */
	private Status getInvalidProjectIdentifierErrorStatus() {
		final Status status = new Status();
		// This code is kept apart from the -1 used for a null identifier, so callers can tell the
		// two cases apart.
		status.setCode(-10700l);
		status.setMsg("The specified project version does not exist.");
		return status;
	}
	
	/**
	 * This method will extract the project version id from the specified project identifier instance.
	 * @param projectIdentifier The project identifier.
	 * @return The project version id.
	 * @throws FortifyWebServiceException In the event of a Web-Service error. 
	 */
	private Long getPvIdFromProjectIdentifier(
		final	ProjectIdentifier	projectIdentifier)
		throws
			FortifyWebServiceException
	{
		// A null identifier is a caller error and throws, unlike an identifier that merely fails
		// to resolve.
		if (projectIdentifier == null) {
			final Status status = new Status();
			status.setCode(-1l);
			status.setMsg("A project identifier must be specified.");
			throw new FortifyWebServiceException(status);
		}
		
		// Precedence is: the direct project version id, then the id inside the nested version
		// identifier, then a lookup by project and version name. Returns null when neither part is
		// set.
		if (projectIdentifier.getProjectVersionId() != null) {
			return projectIdentifier.getProjectVersionId();
		} else if (projectIdentifier.getProjectVersionIdentifier() != null) {
			if (projectIdentifier.getProjectVersionIdentifier().getProjectVersionId() != null) {
				return projectIdentifier.getProjectVersionIdentifier().getProjectVersionId();
			}
			return this.getProjectVersionId(projectIdentifier.getProjectVersionIdentifier().getProjectName(), projectIdentifier.getProjectVersionIdentifier().getProjectVersionName());
		}
		
		return null;
	}
	
	/**
	 * This method will retrieve the project version id because of the specified identifiers.
	 * @param projectName The project name.
	 * @param versionName The project version name.
	 * @return The project version id.
	 * @throws FortifyWebServiceException In the event of a Web-Service error. 
	 */
	private Long getProjectVersionId(
		final	String			projectName,
		final	String			versionName)
		throws
			FortifyWebServiceException
	{
		// Each name lookup fetches every project and every active project version, which costs two
		// full list requests.
		final List<Project> projects = projectClient.getProjects();
		final List<ProjectVersionLite> pvs = pvClient.getProjectVersions();
		
		// Groups the versions by project id, so only the matched project's versions are scanned.
		final Map<Long, List<ProjectVersionLite>> projIdToPvMap = new HashMap<Long, List<ProjectVersionLite>>();
		for (final ProjectVersionLite pv : pvs) {
			List<ProjectVersionLite> sameProjPvs = projIdToPvMap.get(pv.getProjectId());
			
			if (sameProjPvs == null) {
				sameProjPvs = new ArrayList<ProjectVersionLite>();
				projIdToPvMap.put(pv.getProjectId(), sameProjPvs);
			}
			sameProjPvs.add(pv);
		}
		
		for (final Project project : projects) {
			// Names match exactly and case-sensitively. The first project with a matching name
			// decides the result, even if a later project of the same name holds the version.
			if (project.getName() != null && project.getName().equals(projectName)) {
				final List<ProjectVersionLite> sameProjPvs = projIdToPvMap.get(project.getId());
				// A matched project that has no versions yields null, the same as an unknown name.
				if (sameProjPvs == null) {
					return null;
				}
				
				for (final ProjectVersionLite pv : sameProjPvs) {
					if (pv.getName() != null && pv.getName().equals(versionName)) {
						return pv.getId();
					}
				}
				
				return null;
			}
		}
		
		return null;
	}
}
