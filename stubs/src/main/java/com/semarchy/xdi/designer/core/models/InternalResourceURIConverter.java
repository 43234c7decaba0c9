/*
 * Stand-in for the host application's URI converter: the standard EMF converter, which reads
 * platform:/resource URIs from the workspace.
 */
package com.semarchy.xdi.designer.core.models;

import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

public class InternalResourceURIConverter extends ExtensibleURIConverterImpl {

	public InternalResourceURIConverter(boolean internal) {
		super();
	}
}
