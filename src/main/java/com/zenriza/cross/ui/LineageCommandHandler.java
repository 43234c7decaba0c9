/*
 * Turns the current workbench selection into a CrossRefEditorInput and opens it in the active page
 * under the CrossRefEditor id. Any other kind of selection leaves the command doing nothing.
 */
package com.zenriza.cross.ui;

import com.zenriza.cross.ui.editor.CrossRefEditorInput;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class LineageCommandHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		ISelection s = HandlerUtil.getCurrentSelection(event);
		// A null or non-structured selection fails this check, so nothing opens and the command
		// returns null.
		if (s instanceof IStructuredSelection){
			CrossRefEditorInput input = new CrossRefEditorInput( (IStructuredSelection)s);
			try {
				// The editor is opened by id, and that editor's init accepts only a
				// CrossRefEditorInput.
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, "com.zenriza.cross.ui.editor.CrossRefEditor");
			} catch (PartInitException e) {				
				// A failed open is shown to the user and fails the command.
				StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
				throw new ExecutionException(e.getMessage(), e);
			}

		}
		return null;
	}

}
