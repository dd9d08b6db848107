package com.renriza.stub;

/**
 * Part of the stand-in manager (stubs/): audit sessions, issue listings and audit actions.
 */
public class AuditService {

	AuditService(ManagerStandIn standIn) {
	}
}
