/*
 * Builds the editor's input from a structured selection. Each element that adapts to an EObject is
 * kept as it is; one that adapts only to a resource is searched for files with the map extension.
 * getInput returns the resulting mixed list. exists returns false and getPersistable returns null,
 * so the input cannot be persisted.
 */
package com.zenriza.cross.ui.editor;

import com.zenriza.cross.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CrossRefEditorInput implements IEditorInput {

	
	/**
	 * Walks into folders and open projects itself and returns false from visit, so the platform
	 * does not descend as well and each resource is visited once. Closed projects are skipped.
	 */
	private class Visitor implements IResourceVisitor{

		List files ;

		Visitor(List files){
			this.files = files;
		}
		


		@Override
		public boolean visit(IResource resource) throws CoreException {
			switch(resource.getType()){
			case IResource.FILE:
				if ("map".equals(resource.getFileExtension())){
					files.add(resource);
				}
				break;
			case IResource.FOLDER:
				for (IResource r : ((IContainer)resource).members()) {
					r.accept(this);
				}
				break;
			case IResource.PROJECT:
				if (resource.getProject().isOpen()){
					for (IResource r : ((IContainer)resource).members()) {
						r.accept(this);
					}
				}
				break;

			}
			return false;
		}

	}

	public CrossRefEditorInput(IStructuredSelection ss) {
		for (Object o : ss.toList()){
			if (o instanceof IAdaptable) {
				// An EObject adapter takes precedence; the resource adapter is tried only when
				// there is none.
				EObject node = ((IAdaptable)o).getAdapter(EObject.class);
				if (node != null){
					input.add(node);
				}
				else{
					IResource f = ((IAdaptable)o).getAdapter(IResource.class);
					if (f != null){
						try {
							f.accept(new Visitor(input));
						} catch (CoreException e) {
							// A failing walk is printed and skipped, and any files it already
							// added stay in the list.
							e.printStackTrace();
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Declared after the constructor, but field initializers run before the constructor body, so
	 * the list exists when the constructor adds to it.
	 */
	private List<Object> input = new ArrayList<Object>();

	/**
	 * @return Returns the input.
	 */
	public List<Object> getInput() {
		return input;
	}

	
	
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IEditorInput.class)
			return this;
		return null;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return Messages.CrossRefEditorInput_1;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return ""; //$NON-NLS-1$
	}

}
