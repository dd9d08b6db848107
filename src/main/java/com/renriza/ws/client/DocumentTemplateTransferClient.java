package com.renriza.ws.client;

import com.renriza.manager.schema.DocumentTemplateDownloadRequest;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.io.File;

/** class to transfer a document template from the manager
 */
public class DocumentTemplateTransferClient extends AbstractWSClient {

	/**
	 * Constructor
	 *
	 * @param templateProvider
	 *            A provider that provides an instance of a WebServiceTemplate
	 * @param auth
	 *            optional authentication provider; defaults to the one of the template provider
	 * @param uri
	 *            optional URL of the Fortify Manager Web Service
	 */
	public DocumentTemplateTransferClient(WSTemplateProvider templateProvider,
			WSAuthenticationProvider auth, String uri) {
		super(templateProvider, auth, uri);
	}

	/**
	 * @param destination where to download the document definition
	 * @param documentDefinitionId the document definition to download
	 * @return true if download was successful, false if otherwise
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public boolean downloadDocumentTemplate(File destination,String documentDefinitionId) throws FortifyWebServiceException {
		// The template is written to destination. downloadFile throws on any non-zero code, so a
		// non-null status that reaches the comparison has code 0.
		DocumentTemplateDownloadRequest req = getFactory().createDocumentTemplateDownloadRequest();
		req.setDocumentId(documentDefinitionId);
		return downloadFile(destination,req).getCode() == 0;
	}

}
