package com.renriza.ws.client;

import com.renriza.manager.schema.DeleteSavedReportsRequest;
import com.renriza.manager.schema.GenerateReportRequest;
import com.renriza.manager.schema.JobStatusResponse;
import com.renriza.manager.schema.ReportDefinition;
import com.renriza.manager.schema.ReportOutputFormat;
import com.renriza.manager.schema.SavedReport;
import com.renriza.manager.schema.SavedReportByIdRequest;
import com.renriza.manager.schema.SavedReportByIdResponse;
import com.renriza.manager.schema.SavedReportDownloadRequest;
import com.renriza.manager.schema.SavedReportListForProjectVersionRequest;
import com.renriza.manager.schema.SavedReportListForProjectVersionResponse;
import com.renriza.manager.schema.SavedReportListResponse;
import com.renriza.manager.schema.ScheduledReportParameter;
import com.renriza.manager.schema.Status;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Client for saved reports. Each call builds a schema request from the factory and sends it
 * through the base class, which returns the typed response.
 */
public class SavedReportClient extends AbstractWSClient {

    public SavedReportClient(
            WSTemplateProvider templateProvider, WSAuthenticationProvider auth, String uri) {

        super(templateProvider, auth, uri);
    }


	public List<SavedReport> getSavedReports() throws FortifyWebServiceException {

		JAXBElement request = this.getFactory().createSavedReportListRequest(null);
		SavedReportListResponse response =
                (SavedReportListResponse) sendRequest(request);

		// The reports are copied into a new ArrayList, so callers can change the returned list
		// without touching the response object.
		return new ArrayList<SavedReport>(response.getSavedReports());

	}

	public SavedReport getSavedReportById(Long id)
    throws FortifyWebServiceException{

		SavedReportByIdRequest request = this.getFactory().createSavedReportByIdRequest();
		request.setSavedReportId(id);

		SavedReportByIdResponse response = (SavedReportByIdResponse) sendRequest(request);
        return response.getSavedReport();
	}

	/**
	 * Deletes saved reports with the given IDs
	 * @param ids the IDs of the saved reports to be deleted
	 */
	public Status deleteSavedReports(List<Long> ids) throws FortifyWebServiceException {

		DeleteSavedReportsRequest request = this.getFactory().createDeleteSavedReportsRequest();
		// All IDs go into one request, so a single call deletes them all. An empty list still
		// sends a request, and a null list throws NullPointerException before anything is sent.
		request.getSavedReportId().addAll(ids);

		return sendRequest(request);
	}
	/**
	 * Gets a list of all the reports for a given project version
	 *
	 * @param projectVersionId the ID of the project version to get the reports for
	 * @return a list of saved reports
	 * @throws FortifyWebServiceException thrown if a ws error occurs
	 */
	public List<SavedReport> getSavedReportsForProjectVersion(long projectVersionId)
		throws FortifyWebServiceException{

		SavedReportListForProjectVersionRequest req =
			getFactory().createSavedReportListForProjectVersionRequest();

		req.setProjectVersionId(projectVersionId);

		SavedReportListForProjectVersionResponse response =
                (SavedReportListForProjectVersionResponse)sendRequest(req);

		return new ArrayList<SavedReport>(response.getSavedReports());
	}

	/**
	 * Generates a report given the parameters passed to it
     *
	 * @param reportDefinition the report definition object
	 * @param reportName the name of the report to generate
	 * @param reportNote the comments added to the report
	 * @param outputFormat the format of the report to generate
	 * @param reportParameters the parameters of the report
	 * @return the ID of the generated report
	 */
	public Long generateReport(ReportDefinition reportDefinition, String reportName,
                               String reportNote, ReportOutputFormat outputFormat,
                               List<ScheduledReportParameter> reportParameters)
        throws FortifyWebServiceException {

		GenerateReportRequest req = getFactory().createGenerateReportRequest();
		req.setReportDefinition(reportDefinition);
		req.setReportName(reportName);
		req.setReportNote(reportNote);
		req.setOutputFormat(outputFormat);
		// reportParameters must not be null, because addAll throws before the request is sent. An
		// empty list sends no parameters.
		req.getReportParameters().addAll(reportParameters);

		JobStatusResponse response = (JobStatusResponse) sendRequest(req);
		// The server answers with a job status, and its entity ID is what callers receive as the
		// generated report's ID.
		return response.getEntityId();
	}


	/**
	 * Downloads a saved report from the web service
	 *
	 * @param destination the file to save the report to
	 * @param savedReportId the ID of the report to save
	 */
	public Status downloadSavedReport(File destination, long savedReportId)
	throws FortifyWebServiceException {
		SavedReportDownloadRequest req = getFactory().createSavedReportDownloadRequest();
		req.setSavedReportId(savedReportId);
		// The report is written to destination. Only the status comes back to the caller.
		return downloadFile(destination, req);
	}
}
