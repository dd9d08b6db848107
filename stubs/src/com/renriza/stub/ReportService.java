package com.renriza.stub;

/**
 * Part of the stand-in manager (stubs/): report definitions, saved reports, document templates, runtime event archives and the CloudCtrl URL.
 */
public class ReportService {

	ReportService(ManagerStandIn standIn) {
	}
}
