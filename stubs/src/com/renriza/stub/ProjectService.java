package com.renriza.stub;

/**
 * Part of the stand-in manager (stubs/): projects and versions, FPR transfer pages and template assignment rules.
 */
public class ProjectService {

	ProjectService(ManagerStandIn standIn) {
	}
}
