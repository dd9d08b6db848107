package com.renriza.ws.client;

import com.renriza.manager.schema.ArchiveRuntimeEventRequest;
import com.renriza.manager.schema.ArchiveRuntimeEventResponse;
import com.renriza.manager.schema.ArchiveRuntimeEventsInDateRangeRequest;
import com.renriza.manager.schema.RestoreRuntimeEventRequest;
import com.renriza.manager.schema.RuntimeEventArchive;
import com.renriza.manager.schema.RuntimeEventArchiveDownloadRequest;
import com.renriza.manager.schema.RuntimeEventArchiveListResponse;
import com.renriza.manager.schema.Status;
import com.renriza.util.DateUtil15;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Client for listing, creating, downloading and restoring runtime event archives.
 */
public class RuntimeEventArchiveClient extends AbstractWSClient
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
  public RuntimeEventArchiveClient(final WSTemplateProvider templateProvider, final WSAuthenticationProvider auth,
      final String uri)
  {
    super(templateProvider, auth, uri);
  }

  /**
   * This method will provide a list of all runtime event archives.
   * @return A list of runtime event archives.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public List<RuntimeEventArchive> getRuntimeEventArchiveList() throws FortifyWebServiceException
  {
    final JAXBElement request = getFactory().createRuntimeEventArchiveListRequest(null);
    final RuntimeEventArchiveListResponse response = (RuntimeEventArchiveListResponse) sendRequest(request);
    
    // The returned list is the response's own list, not a copy.
    return response.getRuntimeEventArchive();
  }
  
  /**
   * This method will archive all runtime events for the specified runtime applications in the specified date range. 
   * @param appIds The ids of the runtime applications to archive runtime events for.
   * @param startDate The start date for the range.
   * @param endDate The end date for the range.
   * @return The list of runtime event archives created.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public List<RuntimeEventArchive> archiveRuntimeEvent(final List<Long> appIds, final Date startDate, final Date endDate)
    throws FortifyWebServiceException
  {
    final ArchiveRuntimeEventRequest request = getFactory().createArchiveRuntimeEventRequest();
    // Both dates are converted as given. This client does not check that the start comes before
    // the end.
    request.setStartDate(DateUtil15.convertDateToXMLGregorianCalender(startDate));
    request.setEndDate(DateUtil15.convertDateToXMLGregorianCalender(endDate));
    // appIds must not be null. All ids are sent together in one request.
    request.getRuntimeApplicationId().addAll(appIds);
    
    final ArchiveRuntimeEventResponse response = (ArchiveRuntimeEventResponse)sendRequest(request);
    return response.getRuntimeEventArchive();
  }
  
  /**
   * This method will archive all runtime events for the specified date range. 
   * @param startDate The start date for the range.
   * @param endDate The end date for the range.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public List<RuntimeEventArchive> archiveRuntimeEventsInDateRange(final Date startDate, final Date endDate)
    throws FortifyWebServiceException
  {
    // Unlike archiveRuntimeEvent, no application ids are sent, so the range covers all runtime
    // events.
    final ArchiveRuntimeEventsInDateRangeRequest request = getFactory().createArchiveRuntimeEventsInDateRangeRequest();
    request.setStartDate(DateUtil15.convertDateToXMLGregorianCalender(startDate));
    request.setEndDate(DateUtil15.convertDateToXMLGregorianCalender(endDate));
    
    final ArchiveRuntimeEventResponse response = (ArchiveRuntimeEventResponse)sendRequest(request);
    return response.getRuntimeEventArchive();
  }
  
  /**
   * This method will download the specified runtime event archive to the specified file. 
   * @param destination The destination file.
   * @param runtimeEventArchiveId The runtime event archive id.
   * @return The associated status.
   * @throws FortifyWebServiceException In the event of a web-service error.
   */
  public Status downloadRuntimeEventArchive(final File destination, final Long runtimeEventArchiveId) throws FortifyWebServiceException
  {
    final RuntimeEventArchiveDownloadRequest request = getFactory().createRuntimeEventArchiveDownloadRequest();
    request.setRuntimeEventArchiveId(runtimeEventArchiveId);
    
    // Unlike the FPR transfers, this download goes through a web-service request object, and the
    // status comes from that download.
    return downloadFile(destination, request);
  }
  
  /**
   * This method will restore the specified runtime event archive.
   * @param runtimeEventArchiveId The runtime event archive id to restore.
   * @return The associated status.
   */
  public Status restoreRuntimeEvent(final Long runtimeEventArchiveId) throws FortifyWebServiceException
  {
    final RestoreRuntimeEventRequest request = getFactory().createRestoreRuntimeEventRequest();
    request.setRuntimeEventArchiveId(runtimeEventArchiveId);
    
    // Returns the server's status directly.
    return sendRequest(request);
  }
}
