/*
 * Stand-in for the host application's URI helpers.
 */
package com.semarchy.xdi.designer.core.utils;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;

public class URIUtils {

	/**
	 * @return the workspace path of a platform:/resource URI, or null for any other URI
	 */
	public static IPath toPath(URI uri) {
		if (uri == null || !uri.isPlatformResource()) {
			return null;
		}
		return new Path(uri.trimFragment().toPlatformString(true));
	}

	private URIUtils() {
	}
}
