package com.renriza.stub;

import com.renriza.manager.schema.ArchiveRuntimeEventRequest;
import com.renriza.manager.schema.ArchiveRuntimeEventResponse;
import com.renriza.manager.schema.ArchiveRuntimeEventsInDateRangeRequest;
import com.renriza.manager.schema.CloudCtrlUrlResponse;
import com.renriza.manager.schema.DeleteSavedReportsRequest;
import com.renriza.manager.schema.DocumentTemplateDownloadRequest;
import com.renriza.manager.schema.GenerateReportRequest;
import com.renriza.manager.schema.JobStatusResponse;
import com.renriza.manager.schema.ReportDefinition;
import com.renriza.manager.schema.ReportDefinitionByIDRequest;
import com.renriza.manager.schema.ReportDefinitionByNameRequest;
import com.renriza.manager.schema.ReportDefinitionListRequest;
import com.renriza.manager.schema.ReportDefinitionListResponse;
import com.renriza.manager.schema.ReportDefinitionResponse;
import com.renriza.manager.schema.ReportType;
import com.renriza.manager.schema.RestoreRuntimeEventRequest;
import com.renriza.manager.schema.RuntimeEventArchive;
import com.renriza.manager.schema.RuntimeEventArchiveDownloadRequest;
import com.renriza.manager.schema.RuntimeEventArchiveListResponse;
import com.renriza.manager.schema.SavedReport;
import com.renriza.manager.schema.SavedReportByIdRequest;
import com.renriza.manager.schema.SavedReportByIdResponse;
import com.renriza.manager.schema.SavedReportDownloadRequest;
import com.renriza.manager.schema.SavedReportListForProjectVersionRequest;
import com.renriza.manager.schema.SavedReportListForProjectVersionResponse;
import com.renriza.manager.schema.SavedReportListResponse;
import com.renriza.manager.schema.ScheduledReportParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

/**
 * Part of the stand-in manager (stubs/): report definitions, saved reports, document templates, runtime event archives and the CloudCtrl URL.
 * Report definitions, document templates, runtime events and the CloudCtrl URL come from the seed;
 * saved reports and archives are made from what clients send.
 */
public class ReportService {

	private final Map<Long, SavedReport> reports = new LinkedHashMap<Long, SavedReport>();

	private final Map<Long, byte[]> contents = new LinkedHashMap<Long, byte[]>();

	private final List<Element> events;

	private final Map<Long, RuntimeEventArchive> archives = new LinkedHashMap<Long, RuntimeEventArchive>();

	/** the archive id of each archived event; the events not in it are live */
	private final Map<Element, Long> archiveOf = new HashMap<Element, Long>();

	private long nextId = 1;

	ReportService(ManagerStandIn standIn) {
		events = standIn.seed("runtimeEvent");
		standIn.on("ReportDefinitionListRequest", call -> {
			ReportType type = ((ReportDefinitionListRequest) call.request).getReportType();
			ReportDefinitionListResponse response = new ReportDefinitionListResponse();
			for (ReportDefinition definition : definitions(standIn)) {
				if (type == null || type == definition.getType()) {
					response.getReportDefinition().add(definition);
				}
			}
			return response;
		});
		standIn.on("ReportDefinitionByNameRequest", call -> {
			String name = ((ReportDefinitionByNameRequest) call.request).getReportDefinitionName();
			ReportDefinitionResponse response = new ReportDefinitionResponse();
			for (ReportDefinition definition : definitions(standIn)) {
				if (definition.getName().equals(name)) {
					response.setReportDefinition(definition);
				}
			}
			return response;
		});
		standIn.on("ReportDefinitionByIDRequest", call -> {
			long id = ((ReportDefinitionByIDRequest) call.request).getReportDefinitionId();
			ReportDefinitionResponse response = new ReportDefinitionResponse();
			for (ReportDefinition definition : definitions(standIn)) {
				if (definition.getId() == id) {
					response.setReportDefinition(definition);
				}
			}
			return response;
		});

		standIn.on("GenerateReportRequest", call -> {
			GenerateReportRequest request = (GenerateReportRequest) call.request;
			SavedReport report = new SavedReport();
			report.setId(nextId++);
			report.setName(request.getReportName());
			report.setNote(request.getReportNote());
			report.setFormat(request.getOutputFormat());
			report.setReportDefinitionId(request.getReportDefinition().getId());
			// In this stub the saved report's content is a plain UTF-8 text listing of the
			// request's name, note, definition name, output format and parameters, whatever format
			// was asked for, unlike the manager, which renders the report from its definition in
			// the requested output format.
			StringBuilder content = new StringBuilder("Report: " + request.getReportName() + "\nNote: " + request.getReportNote()
				+ "\nDefinition: " + request.getReportDefinition().getName() + "\nFormat: " + request.getOutputFormat() + "\n");
			for (ScheduledReportParameter parameter : request.getReportParameters()) {
				content.append(parameter.getName()).append(" = ").append(parameter.getValue()).append('\n');
				if (parameter.getProjectVersionId() != null && !report.getProjectVersionId().contains(parameter.getProjectVersionId())) {
					report.getProjectVersionId().add(parameter.getProjectVersionId());
				}
			}
			reports.put(report.getId(), report);
			contents.put(report.getId(), content.toString().getBytes(StandardCharsets.UTF_8));
			JobStatusResponse response = new JobStatusResponse();
			response.setEntityId(report.getId());
			return response;
		});
		standIn.on("SavedReportListRequest", call -> {
			SavedReportListResponse response = new SavedReportListResponse();
			response.getSavedReports().addAll(reports.values());
			return response;
		});
		standIn.on("SavedReportListForProjectVersionRequest", call -> {
			long version = ((SavedReportListForProjectVersionRequest) call.request).getProjectVersionId();
			SavedReportListForProjectVersionResponse response = new SavedReportListForProjectVersionResponse();
			for (SavedReport report : reports.values()) {
				if (report.getProjectVersionId().contains(version)) {
					response.getSavedReports().add(report);
				}
			}
			return response;
		});
		standIn.on("SavedReportByIdRequest", call -> {
			SavedReportByIdResponse response = new SavedReportByIdResponse();
			response.setSavedReport(report(((SavedReportByIdRequest) call.request).getSavedReportId()));
			return response;
		});
		standIn.on("DeleteSavedReportsRequest", call -> {
			int count = 0;
			for (Long id : ((DeleteSavedReportsRequest) call.request).getSavedReportId()) {
				if (reports.remove(id) != null) {
					contents.remove(id);
					count++;
				}
			}
			return standIn.ok(count + " saved report(s) deleted");
		});
		standIn.on("SavedReportDownloadRequest", call -> {
			SavedReport report = report(((SavedReportDownloadRequest) call.request).getSavedReportId());
			call.replyAttachment = contents.get(report.getId());
			return standIn.ok("Saved report " + report.getName());
		});

		standIn.on("DocumentTemplateDownloadRequest", call -> {
			String id = ((DocumentTemplateDownloadRequest) call.request).getDocumentId();
			for (Element template : standIn.seed("documentTemplate")) {
				if (template.getAttribute("id").equals(id)) {
					call.replyAttachment = template.getTextContent().getBytes(StandardCharsets.UTF_8);
					return standIn.ok("Document template " + id);
				}
			}
			throw new ManagerStandIn.Refusal(1, "No document template " + id);
		});

		standIn.on("ArchiveRuntimeEventRequest", call -> {
			ArchiveRuntimeEventRequest request = (ArchiveRuntimeEventRequest) call.request;
			return archive(request.getStartDate(), request.getEndDate(), request.getRuntimeApplicationId());
		});
		standIn.on("ArchiveRuntimeEventsInDateRangeRequest", call -> {
			ArchiveRuntimeEventsInDateRangeRequest request = (ArchiveRuntimeEventsInDateRangeRequest) call.request;
			return archive(request.getStartDate(), request.getEndDate(), null);
		});
		standIn.on("RuntimeEventArchiveListRequest", call -> {
			RuntimeEventArchiveListResponse response = new RuntimeEventArchiveListResponse();
			response.getRuntimeEventArchive().addAll(archives.values());
			return response;
		});
		standIn.on("RuntimeEventArchiveDownloadRequest", call -> {
			long id = ((RuntimeEventArchiveDownloadRequest) call.request).getRuntimeEventArchiveId();
			StringBuilder content = new StringBuilder();
			for (Element event : archivedEvents(id)) {
				content.append("application=").append(event.getAttribute("application"))
					.append(" time=").append(event.getAttribute("time")).append('\n');
			}
			call.replyAttachment = content.toString().getBytes(StandardCharsets.UTF_8);
			return standIn.ok("Runtime event archive " + id);
		});
		standIn.on("RestoreRuntimeEventRequest", call -> {
			long id = ((RestoreRuntimeEventRequest) call.request).getRuntimeEventArchiveId();
			List<Element> restored = archivedEvents(id);
			archiveOf.keySet().removeAll(restored);
			archives.remove(id);
			return standIn.ok(restored.size() + " runtime event(s) restored");
		});

		standIn.on("CloudCtrlUrlRequest", call -> {
			CloudCtrlUrlResponse response = new CloudCtrlUrlResponse();
			response.setUrl(standIn.seed("cloudCtrl").get(0).getAttribute("url"));
			return response;
		});
	}

	private static List<ReportDefinition> definitions(ManagerStandIn standIn) {
		List<ReportDefinition> definitions = new ArrayList<ReportDefinition>();
		for (Element element : standIn.seed("reportDefinition")) {
			ReportDefinition definition = new ReportDefinition();
			definition.setId(Long.parseLong(element.getAttribute("id")));
			definition.setName(element.getAttribute("name"));
			definition.setType(ReportType.valueOf(element.getAttribute("type")));
			definitions.add(definition);
		}
		return definitions;
	}

	private SavedReport report(long id) {
		SavedReport report = reports.get(id);
		if (report == null) {
			throw new ManagerStandIn.Refusal(1, "No saved report " + id);
		}
		return report;
	}

	/** @return the events of the archive, in seed order */
	private List<Element> archivedEvents(long id) {
		if (!archives.containsKey(id)) {
			throw new ManagerStandIn.Refusal(1, "No runtime event archive " + id);
		}
		List<Element> list = new ArrayList<Element>();
		for (Element event : events) {
			if (Long.valueOf(id).equals(archiveOf.get(event))) {
				list.add(event);
			}
		}
		return list;
	}

	/**
	 * Archives the live events of the given applications (all of them for null) whose time lies in
	 * [start, end] in a new archive.
	 */
	private ArchiveRuntimeEventResponse archive(XMLGregorianCalendar start, XMLGregorianCalendar end, List<Long> applications) throws Exception {
		long from = start.toGregorianCalendar().getTimeInMillis();
		long to = end.toGregorianCalendar().getTimeInMillis();
		RuntimeEventArchive archive = new RuntimeEventArchive();
		archive.setId(nextId++);
		int count = 0;
		for (Element event : events) {
			long time = DatatypeFactory.newInstance().newXMLGregorianCalendar(event.getAttribute("time"))
				.toGregorianCalendar().getTimeInMillis();
			if (!archiveOf.containsKey(event) && time >= from && time <= to
				&& (applications == null || applications.contains(Long.valueOf(event.getAttribute("application"))))) {
				archiveOf.put(event, archive.getId());
				count++;
			}
		}
		archive.setStartDate(start);
		archive.setEndDate(end);
		archive.setEventCount(count);
		archives.put(archive.getId(), archive);
		ArchiveRuntimeEventResponse response = new ArchiveRuntimeEventResponse();
		response.getRuntimeEventArchive().add(archive);
		return response;
	}
}
