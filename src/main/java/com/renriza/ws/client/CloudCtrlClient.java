/*
 * Asks the manager web service for a URL: getCloudCtrlUrl sends an empty request element through
 * the inherited sendRequest and returns the URL field of the reply.
 */
package com.renriza.ws.client;

import com.renriza.manager.schema.CloudCtrlUrlResponse;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import javax.xml.bind.JAXBElement;

public class CloudCtrlClient extends AbstractWSClient {

	public CloudCtrlClient(WSTemplateProvider templateProvider,
	                       WSAuthenticationProvider auth, String uri) {
		super(templateProvider, auth, uri);
	}

	public String getCloudCtrlUrl() throws FortifyWebServiceException {

		JAXBElement<Object> request = getFactory().createCloudCtrlUrlRequest(null);

		// sendRequest throws FortifyWebServiceException when the reply's status code is nonzero,
		// so a failing reply never reaches this cast.
		CloudCtrlUrlResponse response = (CloudCtrlUrlResponse) sendRequest(request);
		return response.getUrl();
	}
}
