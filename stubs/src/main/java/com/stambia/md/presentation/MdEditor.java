/*
 * Stand-in for the host application's model editor: shows a .md, .map or .proc file as a read-only
 * tree, offers the tree's selection to the workbench and registers its context menu, so that other
 * plug-ins add their actions to it.
 */
package com.stambia.md.presentation;

import com.stambia.md.provider.MdItemProviderAdapterFactory;
import com.zenriza.ui.custom.out.CustomResourceItemProviderAdapterFactory;
import com.zenriza.ui.custom.out.Util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class MdEditor extends EditorPart {

	public static final String ID = "com.stambia.md.presentation.MdEditorID"; //$NON-NLS-1$

	private URI uri;
	private TreeViewer viewer;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		IFile file = input.getAdapter(IFile.class);
		if (input instanceof URIEditorInput) {
			uri = ((URIEditorInput) input).getURI();
		} else if (file != null) {
			uri = Util.convertIFileToEMFURI(file);
		} else {
			throw new PartInitException(input.getName());
		}
		setSite(site);
		setInput(input);
		setPartName(URI.decode(uri.trimFragment().lastSegment()));
	}

	@Override
	public void createPartControl(Composite parent) {
		Resource resource = new ResourceSetImpl().getResource(uri.trimFragment(), true);
		AdapterFactory factory = new ComposedAdapterFactory(new AdapterFactory[] {
				new CustomResourceItemProviderAdapterFactory(), new MdItemProviderAdapterFactory() });
		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new AdapterFactoryContentProvider(factory));
		viewer.setLabelProvider(new AdapterFactoryLabelProvider(factory));
		viewer.setInput(resource);
		viewer.expandAll();

		MenuManager menu = new MenuManager();
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
		getSite().setSelectionProvider(viewer);
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
