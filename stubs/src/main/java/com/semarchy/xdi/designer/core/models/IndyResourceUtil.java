/*
 * Stand-in for the host application's resource helpers.
 */
package com.semarchy.xdi.designer.core.models;

import org.eclipse.emf.ecore.resource.Resource;

public class IndyResourceUtil {

	/**
	 * A loaded model file that knows its file id.
	 */
	public interface IndyResource extends Resource {
		String getId();
	}

	private IndyResourceUtil() {
	}
}
