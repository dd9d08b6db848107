/*
 * Lists the manager's projects through the send path that every client inherits from its base
 * class.
 */
package com.renriza.ws.client;

import com.renriza.manager.schema.Project;
import com.renriza.manager.schema.ProjectListResponse;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Client for listing the manager's projects.
 */
public class ProjectClient extends AbstractWSClient {

	public ProjectClient(WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri) {
		super(templateProvider, auth, uri);
	}

	/**
	 * This method will list all projects.
	 * @return The list of projects.
	 * @throws FortifyWebServiceException In the event of a web-service error.
	 */
	public List<Project> getProjects() throws FortifyWebServiceException {
		// The list request is built with no content, and the raw JAXBElement is handed to the
		// inherited sendRequest.
		final JAXBElement request = getFactory().createProjectListRequest(null);
		// The cast expects the reply to unmarshal to a ProjectListResponse; any other reply type
		// fails here with a ClassCastException.
		ProjectListResponse response = (ProjectListResponse) sendRequest(request);
		return response.getProject();
	}
}
