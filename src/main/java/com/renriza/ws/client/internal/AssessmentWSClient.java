/*
 * Base class for the analysis clients, adding a typed download send and a multipart upload.
 * uploadFile hands the request to the template with a WebServiceFileAttacher, so the files travel
 * as attachments. Transport failures and non-zero status codes become the client exception.
 * Download requests use the inherited generic send, and the reply is cast back to its typed
 * response.
 */
package com.renriza.ws.client.internal;

import com.renriza.manager.schema.AnalysisPayloadDownloadRequest;
import com.renriza.manager.schema.AnalysisPayloadDownloadResponse;
import com.renriza.manager.schema.AnalysisPayloadUploadResponse;
import com.renriza.manager.schema.Status;
import com.renriza.ws.client.AbstractWSClient;
import com.renriza.ws.client.FortifyWebServiceException;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;
import com.renriza.ws.core.util.WebServiceFileAttacher;

import java.io.File;

/**
 * Base of the analysis clients: typed sends for the payload requests.
 */
public abstract class AssessmentWSClient extends AbstractWSClient {

	public AssessmentWSClient(WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri) {
		super(templateProvider, auth, uri);
	}

	protected AnalysisPayloadDownloadResponse sendRequest(AnalysisPayloadDownloadRequest request)
			throws FortifyWebServiceException {
		// The (Object) cast selects the inherited sendRequest(Object); without it the call would
		// resolve to this overload and recurse.
		return (AnalysisPayloadDownloadResponse) sendRequest((Object) request);
	}

	/**
	 * Sends request with the payload, dependency and source files attached, in that order.
	 */
	protected AnalysisPayloadUploadResponse uploadFile(File file, File dependency, File src, Object request)
			throws FortifyWebServiceException {
		Status response;
		try {
			response = (Status) getTemplate().marshalSendAndReceive(
				request, new WebServiceFileAttacher(file, dependency, src));
		} catch (Exception ex) {
			// Any failure in marshalling or transport is logged and converted by
			// transformException, which keeps the original as the cause (ErrorsTest checks this).
			log.error("Exception sending request", ex);
			throw transformException(ex);
		}
		// A null reply passes through and is returned as null; only a reply with a non-zero code
		// becomes an exception.
		if (response != null && response.getCode() != 0) {
			throw new FortifyWebServiceException(response);
		}
		// The cast expects an upload response; a zero-code status of any other type fails here.
		return (AnalysisPayloadUploadResponse) response;
	}
}
