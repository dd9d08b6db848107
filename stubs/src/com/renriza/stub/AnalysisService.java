package com.renriza.stub;

/**
 * Part of the stand-in manager (stubs/): analysis payloads, their uploads and their pages.
 */
public class AnalysisService {

	AnalysisService(ManagerStandIn standIn) {
	}
}
