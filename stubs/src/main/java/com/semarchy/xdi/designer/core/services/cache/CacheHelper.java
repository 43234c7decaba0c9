/*
 * Stand-in for the host application's cache helper. An object id has the form
 * "{eltId}?fileId={fileId}?", where the file id is the workspace path of the model file and the
 * element id is the node's id in that file.
 */
package com.semarchy.xdi.designer.core.services.cache;

import com.stambia.md.MdNode;

import org.eclipse.emf.common.util.URI;

public class CacheHelper {

	private static final String FILE_ID = "?fileId="; //$NON-NLS-1$

	/**
	 * @return the file id part of an object id, or null when it has none
	 */
	public static String extractFileID(String id) {
		int i = id == null ? -1 : id.indexOf(FILE_ID);
		if (i < 0) {
			return null;
		}
		String s = id.substring(i + FILE_ID.length());
		return s.endsWith("?") ? s.substring(0, s.length() - 1) : s; //$NON-NLS-1$
	}

	/**
	 * @return the element id part of an object id; an id without a file part is an element id
	 */
	public static String extractEltID(String id) {
		int i = id.indexOf(FILE_ID);
		return i < 0 ? id : id.substring(0, i);
	}

	public static String extractFileID(MdNode node) {
		return fileIdOf(node.eResource().getURI());
	}

	public static String extractEltID(MdNode node) {
		return node.eResource().getURIFragment(node);
	}

	/**
	 * @return the file id of a model file: its workspace path
	 */
	public static String fileIdOf(URI uri) {
		URI u = uri.trimFragment();
		return u.isPlatformResource() ? u.toPlatformString(true) : u.toString();
	}

	private CacheHelper() {
	}
}
