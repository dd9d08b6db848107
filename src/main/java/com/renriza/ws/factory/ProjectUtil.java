/*
 * Builds identifiers that name a project version by its numeric id.
 */
package com.renriza.ws.factory;

import com.renriza.manager.schema.ProjectIdentifier;

/**
 * Builds project identifiers for the requests.
 */
public class ProjectUtil {

	/**
	 * @param projectVersionId the project version id
	 * @return an identifier that names the project version by its id
	 */
	public static ProjectIdentifier generateProjectIdentifier(long projectVersionId) {
		ProjectIdentifier identifier = new ProjectIdentifier();
		// The id goes in the identifier's direct field rather than a nested version identifier.
		// ProjectTest shows that the direct id takes precedence over nested values.
		identifier.setProjectVersionId(projectVersionId);
		return identifier;
	}
}
