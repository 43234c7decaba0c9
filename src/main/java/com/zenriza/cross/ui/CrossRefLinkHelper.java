/*
 * Maps the selection inside a cross-reference editor back to a navigator selection for
 * editor-to-navigator linking. findSelection asks the open editor for its current selection and
 * resolves the first lineage node's object id to the file that holds it, through the cache
 * service. Objects in metadata files become a selection adapted from a proxy node. Objects in any
 * other file become a selection of the workspace file itself. Linking from the navigator to the
 * editor is not implemented.
 */
package com.zenriza.cross.ui;

import com.zenriza.cross.ui.editor.CrossRefEditorInput;
import com.zenriza.ui.custom.out.Util;
import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdFactory;
import com.stambia.md.MdNode;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.ILinkHelper;

public class CrossRefLinkHelper implements ILinkHelper {

 @Override
 public IStructuredSelection findSelection(IEditorInput anInput) {
  if (anInput instanceof CrossRefEditorInput) {
   IWorkbenchPage page=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
   // Reads the live selection of the editor that is already open for this input, not anything
   // stored on the input.
   ISelection selection=page.findEditor(anInput).getEditorSite().getSelectionProvider().getSelection();
   if (selection instanceof IStructuredSelection) {
    // Returns on the first lineage node whose id yields a file id; nodes without one are skipped.
    for (Object o:((IStructuredSelection)selection).toList()) {
     if (o instanceof LineageTreeBuilder.Node) {
      String id=CacheHelper.extractFileID(((LineageTreeBuilder.Node)o).getObjectId());
      if (id!=null) {
       URI fileURI = E4InjectorHelper.getService(ICacheService.class).findResourceURIByFileId(id);
       
       if ("md".equals(fileURI.fileExtension())) {
        // resolve the metadata item through a proxy node adapted to a selection
        MdNode n = MdFactory.eINSTANCE.createMdNode();
        ((InternalEObject)n).eSetProxyURI(URI.createURI("foo#"+((LineageTreeBuilder.Node)o).getObjectId()));
        // The adapter manager returns null when no adapter is registered, and that null is passed
        // straight back.
        return Platform.getAdapterManager().getAdapter(n, StructuredSelection.class);
       }
       
       
       // Any non-metadata file selects the whole workspace file, not the object inside it;
       // a file outside the workspace selects nothing.
       IFile f=Util.convertEMFURIToFile(fileURI);
       return f == null ? null : new StructuredSelection(f);
      }
     }
    }
   }
  }
  // Reached when the input is another editor type or no selected node resolves to a file id.
  return null;
 }

 @Override
 public void activateEditor(IWorkbenchPage aPage, IStructuredSelection aSelection) {
  // Left empty, so selecting in the navigator never activates or changes an editor.
 }

}
