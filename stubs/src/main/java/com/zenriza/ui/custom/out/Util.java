/*
 * Stand-in for the host application's workspace and URI helpers.
 */
package com.zenriza.ui.custom.out;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;

public class Util {

	/**
	 * @return the workspace file of a platform:/resource URI, or null for any other URI
	 */
	public static IFile convertEMFURIToFile(URI uri) {
		if (uri == null || !uri.isPlatformResource()) {
			return null;
		}
		Path p = new Path(uri.trimFragment().toPlatformString(true));
		return p.segmentCount() < 2 ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(p);
	}

	public static URI convertIFileToEMFURI(IFile file) {
		return URI.createPlatformResourceURI(file.getFullPath().toString(), true);
	}

	/**
	 * @return the lineage file kept for a source: none, as the stand-in keeps the cross references
	 *         in memory only
	 */
	public static URI getResourceLineageURI(URI source) {
		return null;
	}

	private Util() {
	}
}
