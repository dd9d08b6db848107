package com.renriza.ws.client;

import com.renriza.manager.schema.ReportDefinition;
import com.renriza.manager.schema.ReportDefinitionByIDRequest;
import com.renriza.manager.schema.ReportDefinitionByNameRequest;
import com.renriza.manager.schema.ReportDefinitionListRequest;
import com.renriza.manager.schema.ReportDefinitionListResponse;
import com.renriza.manager.schema.ReportDefinitionResponse;
import com.renriza.manager.schema.ReportType;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Client for looking up report definitions by report type, by name or by id.
 */
public class ReportDefinitionClient extends AbstractWSClient
{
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
  public ReportDefinitionClient(final WSTemplateProvider templateProvider, final WSAuthenticationProvider auth,
      final String uri)
  {
    super(templateProvider, auth, uri);
  }

  /**
   * This method will retrieve the report definitions for the specified report type.
   * @param reportType The report type.
   * @return The list of report definitions.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public List<ReportDefinition> getReportDefinitions(final ReportType reportType) throws FortifyWebServiceException
  {
    final ReportDefinitionListRequest request = this.getFactory().createReportDefinitionListRequest();
    request.setReportType(reportType);
    
    final ReportDefinitionListResponse response = (ReportDefinitionListResponse) this.sendRequest(request);
    // Returns a copy, so callers can change the list without touching the response.
    return new ArrayList<ReportDefinition>(response.getReportDefinition());
  }
  
  /**
   * This method will retrieve the report definition given the report definition name. 
   * @param reportDefinitionName The report definition name.
   * @return The report definition.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public ReportDefinition getReportDefinition(final String reportDefinitionName) throws FortifyWebServiceException
  {
    // The lookups by name and by id send different request types but read the same response type.
    final ReportDefinitionByNameRequest request = this.getFactory().createReportDefinitionByNameRequest();
    request.setReportDefinitionName(reportDefinitionName);
    
    final ReportDefinitionResponse response = (ReportDefinitionResponse)this.sendRequest(request);
    // No not-found check is made here. The result is whatever definition the response holds.
    return response.getReportDefinition();
  }
  
  /**
   * This method will retrieve the report definition given the report definition id. 
   * @param reportDefinitionId The report definition id.
   * @return The report definition.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public ReportDefinition getReportDefinition(final long reportDefinitionId) throws FortifyWebServiceException
  {
    final ReportDefinitionByIDRequest request = this.getFactory().createReportDefinitionByIDRequest();
    // The id is a primitive long, so a null id can never be sent.
    request.setReportDefinitionId(reportDefinitionId);
    
    final ReportDefinitionResponse response = (ReportDefinitionResponse)this.sendRequest(request);
    return response.getReportDefinition();
  }
}
