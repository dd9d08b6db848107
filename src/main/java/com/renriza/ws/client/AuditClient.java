package com.renriza.ws.client;

import com.renriza.manager.schema.AuditAction;
import com.renriza.manager.schema.AuditView;
import com.renriza.manager.schema.AuditViewRequest;
import com.renriza.manager.schema.AuditViewResponse;
import com.renriza.manager.schema.CreateAuditSessionRequest;
import com.renriza.manager.schema.CreateAuditSessionResponse;
import com.renriza.manager.schema.DescriptionAndRecommendationRequest;
import com.renriza.manager.schema.DescriptionAndRecommendationResponse;
import com.renriza.manager.schema.GroupingValue;
import com.renriza.manager.schema.GroupingValuesRequest;
import com.renriza.manager.schema.GroupingValuesResponse;
import com.renriza.manager.schema.InvalidateAuditSessionRequest;
import com.renriza.manager.schema.IssueInstance;
import com.renriza.manager.schema.IssueListDescription;
import com.renriza.manager.schema.IssueListRequest;
import com.renriza.manager.schema.IssueListResponse;
import com.renriza.manager.schema.IssueListing;
import com.renriza.manager.schema.ManagedSessionRequest;
import com.renriza.manager.schema.PerformAuditActionRequest;
import com.renriza.manager.schema.ProjectIdentifier;
import com.renriza.manager.schema.StringMap;
import com.renriza.manager.schema.SubmitBugRequest;
import com.renriza.manager.schema.SubmitBugResponse;
import com.renriza.manager.schema.TagAssignment;
import com.renriza.manager.schema.TraceNodeList;
import com.renriza.manager.schema.TraceNodesRequest;
import com.renriza.manager.schema.TraceNodesResponse;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Audit Client
 * 
 */
public class AuditClient extends AbstractWSClient {

	/**
	 * The sessionId as a result of the startSession call
	 */
	private String sessionId = null;

	/**
	 * Built by startSession and sent with list, grouping, audit action and description requests.
	 * It is null before startSession and after endSession.
	 */
	private ProjectIdentifier projectVersionIdentifier = null;

    /**
     * Constructor for the <code>AuditClient</code>.
     *
     * @param templateProvider A provider that provides an instance of a WebServiceTemplate
     * @param auth             optional authentication provider; defaults to the one of the template provider
     * @param uri              optional URL of the Fortify Manager Web Service
     */
    public AuditClient(WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri) {
        super(templateProvider, auth, uri);
    }

	/** starts an audit session for the project version
	 * @param projectVersionId The ID of the project version you want to perform most actions against.
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void startSession(long projectVersionId) throws JAXBException,
			FortifyWebServiceException {

		// Calling startSession again replaces sessionId and projectVersionIdentifier without
		// invalidating the earlier session.
		CreateAuditSessionRequest request = getFactory()
				.createCreateAuditSessionRequest();
		request.setProjectVersionId(projectVersionId);

		CreateAuditSessionResponse response = (CreateAuditSessionResponse) sendRequest(request);

		// Both fields are assigned only after the request succeeded, so a failed start keeps the
		// previous session state.
		sessionId = response.getSessionId();
		// create the project version identifier for use in other calls
		projectVersionIdentifier = getFactory()
				.createProjectIdentifier();
		projectVersionIdentifier.setProjectVersionId(projectVersionId);
		log.debug("startSession(" + projectVersionId + ") : " + sessionId);

	}

	/** ends the current session
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void endSession() throws JAXBException, FortifyWebServiceException {
		// The finally block clears both ids even when invalidation fails, so the client never
		// keeps a session it tried to end. Without an active session, a null session id is sent.
		try {
			InvalidateAuditSessionRequest request = getFactory()
				.createInvalidateAuditSessionRequest();
			request.setSessionId(sessionId);
			sendRequest(request);
			log.debug("endSession(" + sessionId + ")");
		} finally {
			// clear session id and project version id
			sessionId = null;
			projectVersionIdentifier = null;
		}

	}

    /** returns the collection of issues that match the given user name
     * @param username the user name to search for
     * @return the collection of issues that match the user name specified
     * @throws JAXBException
     * @throws com.renriza.ws.client.FortifyWebServiceException
     */
    public IssueListing listIssuesForUser(String username) throws JAXBException,
			FortifyWebServiceException {
        // username becomes the assigned-user restriction, not the search string.
        return searchForIssues(null, username);
    }

    /** returns the collection of issues that match the given search string
     * @param searchString the search string to search for
     * @return the collection of issues that match the search string specified
     * @throws JAXBException
     * @throws com.renriza.ws.client.FortifyWebServiceException
     */
    public IssueListing searchForIssues(String searchString) throws JAXBException,
			FortifyWebServiceException {
        return searchForIssues(searchString, null);
    }

    public IssueListing searchForIssues(String searchString, String userNameRestriction)
            throws FortifyWebServiceException {

        IssueListDescription ild = getFactory()
                .createIssueListDescription();
        // Null arguments leave a restriction unset, so searchForIssues(null, null) sends the same
        // description as listIssues().
        if (searchString != null) {
            ild.setSearchRestriction(searchString);
        }

        if (userNameRestriction != null) {
            ild.setAssignedUserRestriction(userNameRestriction);
        }

        return listIssues(ild);
    }

	public IssueListing listIssuesForFolder(String folderIdFromAuditView) throws FortifyWebServiceException {
		return listIssuesForFolderAndFilterSet(folderIdFromAuditView, null);
	}

	public IssueListing listIssuesForFolderAndFilterSet(String folderIdFromAuditView, String filterSetIdFromAuditView)
			throws FortifyWebServiceException {
			IssueListDescription ild = getFactory().createIssueListDescription();
			// Null ids leave the folder or filter set unset, so listIssuesForFolder(null) lists
			// with no folder restriction.
			if (folderIdFromAuditView != null) {
				ild.setFolderId(folderIdFromAuditView);
			}
			if (filterSetIdFromAuditView != null) {
				ild.setFilterSetId(filterSetIdFromAuditView);
			}
		return listIssues(ild);
	}

	/** gets all the issues
	 * @return all the issues in the current audit session
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public IssueListing listIssues() throws JAXBException, FortifyWebServiceException {
		return listIssues(getFactory()
				.createIssueListDescription());
	}


    /** gets the issue for the given issueListDescription
     * @param ild the issue List descripton
     * @return returns a new IssueListing Response based on the ild
     * @throws com.renriza.ws.client.FortifyWebServiceException
     */
    public IssueListing listIssues(IssueListDescription ild)
            throws FortifyWebServiceException {

        // initRequest attaches the session id. projectVersionIdentifier is still null if
        // startSession has not run.
        IssueListRequest issueListRequest = getFactory().createIssueListRequest();
        initRequest(issueListRequest);
        issueListRequest.setProjectIdentifier(projectVersionIdentifier);
        issueListRequest.setIssueListDescription(ild);

        IssueListResponse issueListResponse = (IssueListResponse) sendRequest(issueListRequest);
        IssueListing issueList = issueListResponse.getIssueList();
        // The log line reads the issue count, so the response is expected to carry an issue list
        // with its issues element.
        log.debug("listIssues() : " + issueList.getIssues().getIssue().size());
        return issueList;
    }

	/**
	 * Get group values.
	 * @param ild the issue list description (including search/filter parameters)
	 * @return returns a new List of GroupingValue objects
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public List<GroupingValue> getGroupingValues(IssueListDescription ild)
			throws FortifyWebServiceException {

		GroupingValuesRequest groupingValuesRequest = getFactory().createGroupingValuesRequest();
		initRequest(groupingValuesRequest);
		groupingValuesRequest.setProjectIdentifier(projectVersionIdentifier);
		groupingValuesRequest.setIssueListDescription(ild);

		GroupingValuesResponse groupingValuesResponse = (GroupingValuesResponse) sendRequest(groupingValuesRequest);
		List<GroupingValue> groupingValues = groupingValuesResponse.getGroupingValues();
		// groupingValues may be null and is returned as is.
		log.debug("getGroupingValues() : " + (groupingValues == null ? null : groupingValues.size()));
		return groupingValues;
	}

	/**
	 * This call takes projectVersionId as an argument instead of using the session's identifier,
	 * but it still sends the session id.
	 */
	public List<TraceNodeList> getTraceNodes(String issueId, long projectVersionId) throws FortifyWebServiceException {
		TraceNodesRequest request = new TraceNodesRequest();
		initRequest(request);
		request.setIssueId(issueId);
		request.setProjectVersionId(projectVersionId);
		TraceNodesResponse response = (TraceNodesResponse) sendRequest(request);
		List<TraceNodeList> traceNodeLists = response.getTraceNodeLists();
		log.debug("getTraceNodes() : " + traceNodeLists.size());
		return traceNodeLists;
	}


	/** gets the Audit View of the current project version
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public AuditView getAuditView() throws JAXBException, FortifyWebServiceException {
		return getAuditView(null);
	}

	/** gets an audit view based on the issueListDescription being passed
	 * @param issueListDescription optional issue list description
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public AuditView getAuditView(IssueListDescription issueListDescription) throws JAXBException, FortifyWebServiceException {
		AuditViewRequest auditViewRequest = getFactory().createAuditViewRequest();
		initRequest(auditViewRequest);
		if (issueListDescription != null) {
			auditViewRequest.setIssueListDescription(issueListDescription);
		}
		// projectVersionIdentifier is dereferenced here, so startSession must have run first.
		auditViewRequest.setProjectVersionId(projectVersionIdentifier.getProjectVersionId());
		AuditViewResponse response = (AuditViewResponse) sendRequest(auditViewRequest);
		return response.getAuditView();

	}

	/** assigns a user to the given instance id
	 * @param issue the issue to assign the user to
	 * @param username the username to assign to the issue
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void assignUser(IssueInstance issue,String username) throws JAXBException, FortifyWebServiceException {
		log.info("Setting user assignment for " + issue.getInstanceId() + " to " + username);
		AuditAction.Action actionType = getFactory().createAuditActionAction();
		// A null username is sent as an empty string rather than left unset.
		actionType.setAssignToUser(username == null ? "" : username);
		performAuditAction(issue,actionType);
	}

	/** adds the comment to the given issue
	 * @param issue the issue to add the comment too
	 * @param comment the comment to add to the issue
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void addComment(IssueInstance issue, String comment) throws JAXBException, FortifyWebServiceException {
		log.info("Adding comment for " + issue.getInstanceId());
		AuditAction.Action actionType = getFactory().createAuditActionAction();
		// The comment text is passed through as given, including null.
		actionType.setAddComment(comment);
		performAuditAction(issue, actionType);
	}

	/** assigns a tag value to the given issue
	 * @param issue the issue to assign the value too
	 * @param tagId the tag identifier
	 * @param valueId the value to assign to the tag id
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void setTagValue(IssueInstance issue,String tagId, String valueId)
			throws JAXBException, FortifyWebServiceException {
		log.info("Setting tag " + tagId + " for " + issue.getInstanceId());
		AuditAction.Action actionType = getFactory().createAuditActionAction();
		TagAssignment tagAssignment = getFactory().createTagAssignment();
		tagAssignment.setTagId(tagId);
		tagAssignment.setValueId(valueId);
		actionType.setAssignTagValue(tagAssignment);
		performAuditAction(issue,actionType);
	}



	/** method that calls the backend service to perform the audit action being passed
	 * @param issue the issue to apply the action to
	 * @param actionType the audit action to perform
	 * @throws JAXBException
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public void performAuditAction(IssueInstance issue,AuditAction.Action actionType) throws JAXBException, FortifyWebServiceException {
		// One request updates a single issue instance. The caller's revision for that instance is
		// sent together with its id.
		PerformAuditActionRequest request = getFactory().createPerformAuditActionRequest();
		initRequest(request);

		AuditAction action = getFactory().createAuditAction();

		AuditAction.Issues issuesType = getFactory().createAuditActionIssues();
		AuditAction.Issues.UpdateInstance ui = getFactory().createAuditActionIssuesUpdateInstance();
		ui.setInstanceId(issue.getInstanceId());
		ui.setRevision(issue.getRevision());
		// The update list is obtained with getUpdateInstance() and added to; this call creates it,
		// so it holds only this one instance.
		issuesType.getUpdateInstance().add(ui);

		action.setAction(actionType);
		action.setIssues(issuesType);
		action.setProjectIdentifier(projectVersionIdentifier);

		request.setAuditAction(action);
		sendRequest(request);
	}

	/** submits a bug for the given issue instance
	 * @param projectVersionId the project version ID to submit the bug for
	 * @param issueInstanceId  the issue instance ID to submit the bug for
	 * @param bugtrackerUsername  the username that will be used to connect to the bug tracker
	 * @param bugtrackerPassword  the password of the user that will be used to connect to the bug tracker
	 * @param parameters  the parameters the bugtracker require
	 * @return SubmitBug response
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public SubmitBugResponse submitBugForIssue(Long projectVersionId, String issueInstanceId, String bugtrackerUsername,
			String bugtrackerPassword, Map<String, String> parameters) throws FortifyWebServiceException {
		// No initRequest call is made, so no session id is sent. projectVersionId is used as
		// given, not taken from the session.
		SubmitBugRequest request = getFactory().createSubmitBugRequest();

		request.setProjectVersionId(projectVersionId);
		request.setIssueInstanceId(issueInstanceId);
		request.setBugtrackerPassword(bugtrackerPassword);
		request.setBugtrackerUsername(bugtrackerUsername);

		StringMap stringMap = new StringMap();
		// parameters must not be null. Every entry is copied into the StringMap in the map's
		// iteration order.
		for (String pkey : parameters.keySet()) {
			StringMap.Entries entry = new StringMap.Entries();
			entry.setKey(pkey);
			entry.setValue(parameters.get(pkey));
			stringMap.getEntries().add(entry);
		}
		request.setParameters(stringMap);

		return (SubmitBugResponse) sendRequest(request);
	}

	/** gets the description and recommendation for the given issueId
	 * @param issueId The issue ID needed to return of the description and recommendation data
	 * @return an array of strings containing the abstract, the description and the recommendation
	 * @throws com.renriza.ws.client.FortifyWebServiceException
	 */
	public String[] getDescriptionAndRecommendation(String issueId) throws FortifyWebServiceException {
		DescriptionAndRecommendationRequest request = new DescriptionAndRecommendationRequest();
		initRequest(request);
		request.setProjectIdentifier(projectVersionIdentifier);
		request.setIssueId(issueId);

		DescriptionAndRecommendationResponse response = (DescriptionAndRecommendationResponse) sendRequest(request);
		// Fixed order: index 0 is the abstract, 1 the description, 2 the recommendation. Any of
		// them may be null if the response leaves it out.
		String[] strings = new String[3];
		strings[0] = response.getAbstract();
		strings[1] = response.getDescription();
		strings[2] = response.getRecommendation();
		return strings;
	}


	/** inits the request object with the active session id
	 * @param request the request object to set the session id for
	 */
	private void initRequest(ManagedSessionRequest request) {
		// sessionId is null when no session is active, and it is then sent as null.
		request.setSessionId(sessionId);
	}

}
