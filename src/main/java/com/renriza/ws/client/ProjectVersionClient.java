package com.renriza.ws.client;

import com.renriza.manager.schema.ActiveProjectVersionListResponse;
import com.renriza.manager.schema.AddProjectAndVersionRequest;
import com.renriza.manager.schema.AddProjectAndVersionResponse;
import com.renriza.manager.schema.AddProjectVersionRequest;
import com.renriza.manager.schema.AddStatus;
import com.renriza.manager.schema.AssignToProjectVersionRequest;
import com.renriza.manager.schema.CustomTagListForProjectVersionRequest;
import com.renriza.manager.schema.CustomTagListResponse;
import com.renriza.manager.schema.DeleteProjectVersionRequest;
import com.renriza.manager.schema.MetaDataSelectedValue;
import com.renriza.manager.schema.Project;
import com.renriza.manager.schema.ProjectIdentifier;
import com.renriza.manager.schema.ProjectVersionLite;
import com.renriza.manager.schema.PurgeProjectVersionRequest;
import com.renriza.manager.schema.Status;
import com.renriza.manager.schema.TagDefinition;
import com.renriza.system.Version;
import com.renriza.util.DateUtil15;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;
import com.renriza.ws.factory.ProjectUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Client for adding, assigning, listing, purging and deleting project versions, and for reading
 * their custom tags.
 */
public class ProjectVersionClient extends AbstractWSClient
{
  public static final String MODE_FULL = "FULL";

  public static final String MODE_ASSESSMENT = "ASSESSMENT";

  public static final String MODE_BASIC = "BASIC";

  /**
   * This constructor will prepare (as much as possible) the client for
   * execution.
   * 
   * @param templateProvider
   *          The template provider instance.
   * @param auth
   *          The authentication provider instance.
   * @param uri
   *          The URI provider instance.
   */
  public ProjectVersionClient(final WSTemplateProvider templateProvider, final WSAuthenticationProvider auth,
      final String uri)
  {
    super(templateProvider, auth, uri);
  }

  /**
   * This method will purge the specified project version.
   * 
   * @param projectVersionId
   *          The project version id.
   * @param scansBeforeDate
   *          The date on which to purge scans before.
   * @return The status of the web-service.
   * @throws FortifyWebServiceException
   *           In the event of a web-service error.
   */
  public Status purgeProjectVersion(final Long projectVersionId, final Date scansBeforeDate)
      throws FortifyWebServiceException
  {
    // scansBeforeDate must not be null. Its millisecond value is carried into a calendar before
    // conversion to an XML date.
    final PurgeProjectVersionRequest request = this.getFactory().createPurgeProjectVersionRequest();
    request.setProjectVersionId(projectVersionId);

    final Calendar cal = new GregorianCalendar();
    cal.setTimeInMillis(scansBeforeDate.getTime());

    request.setScanDate(DateUtil15.convertDateToXMLGregorianCalender(cal.getTime()));

    return this.sendRequest(request);
  }

  /**
   * This method will add a new project version.
   * 
   * @param projectVersion
   *          The project version metadata.
   * @param projectMetaDataSelectedValues
   *          The meta data values to associate with the project version.
   * @param requirementTemplateId
   *          The requirement template ID.
   * @return The add status.
   * @throws FortifyWebServiceException
   *           In the event of a web-service error.
   */
  public AddStatus addProjectVersion(final ProjectVersionLite projectVersion,
      final List<MetaDataSelectedValue> projectMetaDataSelectedValues, final String requirementTemplateId)
      throws FortifyWebServiceException
  {
    final AddProjectVersionRequest request = this.getFactory().createAddProjectVersionRequest();
    request.setProjectVersion(projectVersion);
    // A null metadata list counts as none. Otherwise the values are appended to the request's own
    // list.
    if (projectMetaDataSelectedValues != null)
    {
      request.getProjectMetaDataSelectedValues().addAll(projectMetaDataSelectedValues);
    }

    // requirementTemplateId is passed exactly as given.
    request.setRequirementTemplateId(requirementTemplateId);

    final AddStatus addStatus = (AddStatus) this.sendRequest(request);
    // The server-assigned id is written back into the caller's projectVersion, so this call
    // changes its argument.
    projectVersion.setId(addStatus.getEntityId());
    return addStatus;
  }

  /**
   * This method will add a new project and version.
   * 
   * @param project
   *          The project metadata.
   * @param projectVersion
   *          The project version metadata.
   * @param projectMetaDataSelectedValues
   *          The meta data values to associate with the project and its version.
   * @param requirementTemplateId
   *          The requirement template ID.
   * @return The add status.
   * @throws FortifyWebServiceException
   *           In the event of a web-service error.
   */
  public AddProjectAndVersionResponse addProjectAndVersion(final Project project, final ProjectVersionLite projectVersion,
      final List<MetaDataSelectedValue> projectMetaDataSelectedValues, final String requirementTemplateId)
      throws FortifyWebServiceException
  {
    final AddProjectAndVersionRequest request = this.getFactory().createAddProjectAndVersionRequest();
    request.setProject(project);
    request.setProjectVersion(projectVersion);
    if (projectMetaDataSelectedValues != null)
    {
      request.getProjectMetaDataSelectedValues().addAll(projectMetaDataSelectedValues);
    }
    request.setRequirementTemplateId(requirementTemplateId);

    final AddProjectAndVersionResponse response = (AddProjectAndVersionResponse) this.sendRequest(request);
    // Both caller objects receive their new ids from the response: the version gets the entity id
    // and the project gets the project id.
    projectVersion.setId(response.getEntityId());
    project.setId(response.getProjectId());
    return response;
  }

  /**
   * This method will delete project versions.
   * 
   * @param projectVersionIds
   *          The project version ids.
   * @throws FortifyWebServiceException
   *           In the event of a web-service error.
   */
  public void deleteProjectVersions(final List<Long> projectVersionIds)
      throws FortifyWebServiceException
  {
    // projectVersionIds must not be null. Each id is wrapped in its own identifier and all of them
    // go in one request, so an empty list still sends a request.
    final DeleteProjectVersionRequest request = this.getFactory().createDeleteProjectVersionRequest();
    for (final Long pvId : projectVersionIds)
    {
      final ProjectIdentifier id = new ProjectIdentifier();
      id.setProjectVersionId(pvId);
      
      request.getProjectVersionId().add(id);
    }

    // The response is discarded, so failures reach the caller only as exceptions.
    this.sendRequest(request);
  }

  /**
   * This method will assign the project version to the specified users or ldap
   * users.
   * 
   * @param projectVersion
   *          The project version metadata.
   * @param usernames
   *          The list of users.
   * @param ldapDNs
   *          The list of ldap users.
   * @throws FortifyWebServiceException
   *           In the event of a web-service error.
   */
  public void assignToProjectVersion(final ProjectVersionLite projectVersion, final List<String> usernames,
      final List<String> ldapDNs)
      throws FortifyWebServiceException
  {
    final AssignToProjectVersionRequest request = this.getFactory().createAssignToProjectVersionRequest();
    // projectVersion must already carry its id, for example as set by addProjectVersion.
    request.setProjectIdentifier(ProjectUtil.generateProjectIdentifier(projectVersion.getId()));
    // Null user or LDAP lists count as empty.
    if (usernames != null)
    {
      request.getUsername().addAll(usernames);
    }
    if (ldapDNs != null)
    {
      request.getLdapDN().addAll(ldapDNs);
    }

    this.sendRequest(request);
  }

  /**
   * This method will list all project versions.
   * @return The list of project versions.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public List<ProjectVersionLite> getProjectVersions() throws FortifyWebServiceException
  {
    // Lists only active project versions. The returned list is the response's own list.
    final JAXBElement request = getFactory().createActiveProjectVersionListRequest(null);
    ActiveProjectVersionListResponse response = (ActiveProjectVersionListResponse) sendRequest(request);
    
    return response.getProjectVersion();
  }

  /**
   * This method will retrieve the custom tags for the specified project version id.
   * @param projectVersionId The project version id for which to lookup custom tags.
   * @return The list of custom tag definitions.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public List<TagDefinition> getCustomTagsForProjectVersion(final long projectVersionId) throws FortifyWebServiceException
  {
    // Sends the server product version as the client version.
    return getCustomTagsForProjectVersion(projectVersionId, Version.getVersion(Version.Product.SERVER));
  }
  
  /**
   * This method will retrieve the custom tags for the specified project version id.
   * @param projectVersionId The project version id for which to lookup custom tags.
   * @param clientVersion The client version to use.
   * @return The list of custom tag definitions.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  protected List<TagDefinition> getCustomTagsForProjectVersion(final long projectVersionId, final String clientVersion) throws FortifyWebServiceException
  {
    // The request is constructed directly rather than through the factory. The client version is
    // chosen per call.
    final CustomTagListForProjectVersionRequest request = new CustomTagListForProjectVersionRequest();
    request.setProjectVersionId(projectVersionId);
    
    CustomTagListResponse response = (CustomTagListResponse)sendRequest(request, clientVersion);
    return response.getTagDefinition();
  }
}
