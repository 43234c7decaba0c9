/*
 * Stand-in for the host application's file dialog fix.
 */
package com.zenriza.ui.custom.out.patch;

import org.eclipse.swt.widgets.FileDialog;

public class FileDialogPatch {

	/**
	 * @return the path with the extension of the dialog's chosen filter appended when its file
	 *         name has none, e.g. "/tmp/graph" with filter "*.png" gives "/tmp/graph.png"; null
	 *         stays null
	 */
	public static String addFileExtensionIfRequired(String path, FileDialog dialog) {
		String[] filters = dialog.getFilterExtensions();
		if (path == null || filters == null || filters.length == 0 || new java.io.File(path).getName().contains(".")) { //$NON-NLS-1$
			return path;
		}
		String filter = filters[Math.max(0, dialog.getFilterIndex())];
		int dot = filter.lastIndexOf('.');
		return dot < 0 ? path : path + filter.substring(dot);
	}

	private FileDialogPatch() {
	}
}
