/*
 * Stand-in for the host application's resource factories: .map and .proc files load as sources,
 * any other model file as metadata.
 */
package com.stambia.md.impl;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

public class MdResourceFactory extends ResourceFactoryImpl {

	static {
		// registers the model package before the first load
		MdSchema.PACKAGE.getNsURI();
	}

	@Override
	public Resource createResource(URI uri) {
		if ("map".equals(uri.fileExtension()) || "proc".equals(uri.fileExtension())) { //$NON-NLS-1$ //$NON-NLS-2$
			return new MapResource(uri);
		}
		return new MdResource(uri);
	}
}
