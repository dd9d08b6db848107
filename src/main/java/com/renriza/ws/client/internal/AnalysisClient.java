package com.renriza.ws.client.internal;

import com.renriza.manager.schema.AnalysisCompleteRequest;
import com.renriza.manager.schema.AnalysisPayloadDispatchRequest;
import com.renriza.manager.schema.AnalysisPayloadDownloadRequest;
import com.renriza.manager.schema.AnalysisPayloadDownloadResponse;
import com.renriza.manager.schema.AnalysisPayloadRedispatchRequest;
import com.renriza.manager.schema.AnalysisPayloadUploadRequest;
import com.renriza.manager.schema.AnalysisPayloadUploadResponse;
import com.renriza.manager.schema.AnalysisStatusUpdateRequest;
import com.renriza.manager.schema.AnalysisUploadDeleteRequest;
import com.renriza.manager.schema.AnalysisUploadReleaseRequest;
import com.renriza.manager.schema.ArtifactStatus;
import com.renriza.manager.schema.InvalidateTokenRequest;
import com.renriza.manager.schema.ProjectIdentifier;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;
import com.renriza.ws.core.util.FileTransferUtil;
import com.renriza.ws.factory.ProjectUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Client for the analysis payload lifecycle. Most calls identify the project version by passing
 * the numeric ID through ProjectUtil.generateProjectIdentifier.
 */
public class AnalysisClient extends AssessmentWSClient {

    public AnalysisClient(
            WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri) {

        super(templateProvider, auth, uri);
    }

	/**
	 * Downloads an analysis payload from the server
	 * @param destination the file to save the payload to
	 * @param projectId the ID of the project associated with the payload
	 * @param jobId the ID of the job associated with the payload
	 */
	public AnalysisPayloadDownloadResponse downloadAnalysisPayload(
            File destination, long projectId, Long jobId) throws FortifyWebServiceException {
		
		AnalysisPayloadDownloadRequest req = 
                getFactory().createAnalysisPayloadDownloadRequest();
		req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectId));

        try {
            // The payload bytes travel over a separate HTTP transfer to the download page, keyed
            // by projectId and jobId.
            FileTransferUtil ftu = new FileTransferUtil(this.getTemplateProvider(),
                    this.getAuth(), this.getUri(), destination, 
                    "/download/analysisPayloadDownload.html");
            ftu.addParameter("projectId", "" + projectId);
            // A null jobId is sent as the text "null", because string concatenation converts it.
            ftu.addParameter("jobId", "" + jobId);
            ftu.download();
        } catch (IOException e) {
            this.log.error("Error downloading analysis payload", e);
            // The IOException is logged and then converted, so callers only ever see
            // FortifyWebServiceException.
            throw transformException(e);
        }

        // This is reached only after the file has been written. A failed transfer throws before
        // this request is sent.
        return sendRequest(req);
	}
	/**
	 * Upload the processed payload to the server
	 * @param file the file to upload
	 * @param dependency the dependency zip file
	 * @param src the src archive
	 * @param projectIdentifier the identifier of the project version
	 */
	public AnalysisPayloadUploadResponse uploadAnalysisPayload(File file, File dependency, File src,
                                                               ProjectIdentifier projectIdentifier)
    throws FortifyWebServiceException {

		AnalysisPayloadUploadRequest req =
                getFactory().createAnalysisPayloadUploadRequest();

		req.setProjectVersionId(projectIdentifier);
		// The dependency zip and src archive go up in the same call as the payload, under the
		// given project version.
		return uploadFile(file, dependency, src, req);
	}

	/**
	 * Uploads analysis result for the given project to the server
	 * @param source the file to upload
	 * @param projectId the ID of the project to upload the result for
	 */
	public void uploadAnalysisResult(File source, long projectId)
	throws FortifyWebServiceException{

        AnalysisCompleteRequest req = getFactory().createAnalysisCompleteRequest();
        req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectId));

        try {
            // The result file is sent through the file upload page, with the project ID as its
            // only parameter.
            FileTransferUtil ftu =  new FileTransferUtil(this.getTemplateProvider(),
                    this.getAuth(), this.getUri(), source, "/upload/farmResultFileUpload.html");
            ftu.addParameter("projectId", "" + projectId);
            ftu.upload();
        } catch (IOException e) {
            this.log.error("Error uploading analysis result", e);
            // This uses the same conversion as the download path, so IO failures surface as
            // FortifyWebServiceException.
            throw this.transformException(e);
        }
        sendRequest(req);
	}

	/**
	 * Deletes a previously uploaded analysis result from the server
	 * @param projectId the ID of the project
	 */
	public void deleteAnalysisUploadResult(long projectId)
    throws FortifyWebServiceException {

		AnalysisUploadDeleteRequest req = getFactory().createAnalysisUploadDeleteRequest();
		req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectId));

        sendRequest(req);
	}
	/**
	 * Releases an analysis upload lock for a given project, so the project can be uploaded by
	 * another session. Useful if an upload times out or error occurs
	 * @param projectId the ID of the project that was uploaded
	 * @throws FortifyWebServiceException thrown if a WS exception occurs
	 */
	public void releaseAnalysisUploadResult(long projectId)
    throws FortifyWebServiceException {
		AnalysisUploadReleaseRequest req =
                getFactory().createAnalysisUploadReleaseRequest();
		req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectId));

        sendRequest(req);
	}
	
	/**
	 * Invalidates an authentication token. 
	 * @param token the token to invalidate
	 * @throws FortifyWebServiceException thrown if a WS error occurs
	 */
	public void invalidateAuthenticationToken(String token) 
	throws FortifyWebServiceException {
        InvalidateTokenRequest req = getFactory().createInvalidateTokenRequest();
		req.setTokenToInvalidate(token);

        sendRequest(req);
	}
	
	/**
	 * Updates a payload status. Call this if your request encounters a fatal error.
	 * @param projectId the ID of the project that was uploaded
	 * @param enumString the ArtifactStatus enum string to set 
	 * @param freeFormMessage an optional free form message 
	 * @throws FortifyWebServiceException thrown if a web service error occurs
	 */
	public void updateAnalysisPayloadStatus(long projectId, String enumString,
                                            String freeFormMessage)
    throws FortifyWebServiceException {

	    AnalysisStatusUpdateRequest req = getFactory().createAnalysisStatusUpdateRequest();
	    req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectId));
	    // enumString must exactly match an ArtifactStatus constant name, including case. Otherwise
	    // valueOf throws IllegalArgumentException, or NullPointerException for null, and nothing
	    // is sent.
	    req.setNewStatus(ArtifactStatus.valueOf(enumString));
	    req.setMessage(freeFormMessage);

        sendRequest(req);

	}

	/**
	 * Dispatches an uploaded payload to be processed
	 * @param projectVersionId the ID of the project version to analyze
	 * @param confirmedAnalysisEntries the confirmed analysis files
	 * @throws FortifyWebServiceException thrown if a web service error occurs
	 */
	public void dispatchAnalysisPayload(long projectVersionId, List<String> confirmedAnalysisEntries)
	throws FortifyWebServiceException{
        AnalysisPayloadDispatchRequest req =
                getFactory().createAnalysisPayloadDispatchRequest();
        // The confirmed file names are copied into the request in list order. A null list throws
        // before anything is sent.
        req.getConfirmedAnalysisFiles().addAll(confirmedAnalysisEntries);
		req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectVersionId));

        sendRequest(req);
	}

	/**
	 * Re-dispatches an payload for processing 
	 * @param projectVersionId the ID of the project version to analyze
	 * @throws FortifyWebServiceException thrown if a web service error occurs
	 */
	public void redispatchAnalysisPayload(long projectVersionId)
	throws FortifyWebServiceException{

        AnalysisPayloadRedispatchRequest req =
                getFactory().createAnalysisPayloadRedispatchRequest();
		req.setProjectVersionId(ProjectUtil.generateProjectIdentifier(projectVersionId));

        sendRequest(req);
	}
}
