/*
 * Stand-in for the host application's adapter from a metadata node to a navigator selection: the
 * workspace file of the node, found from the object id of a proxy node or from the resource of a
 * loaded one.
 */
package com.stambia.md.presentation;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.zenriza.ui.custom.out.Util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.jface.viewers.StructuredSelection;

public class MdNodeSelectionAdapterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (!(adaptableObject instanceof MdNode) || adapterType != StructuredSelection.class) {
			return null;
		}
		MdNode node = (MdNode) adaptableObject;
		URI fileURI = null;
		if (node.eIsProxy()) {
			String fileId = CacheHelper.extractFileID(((InternalEObject) node).eProxyURI().fragment());
			fileURI = E4InjectorHelper.getService(ICacheService.class).findResourceURIByFileId(fileId);
		} else if (node.eResource() != null) {
			fileURI = node.eResource().getURI();
		}
		IFile file = Util.convertEMFURIToFile(fileURI);
		return file == null ? null : adapterType.cast(new StructuredSelection(file));
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { StructuredSelection.class };
	}
}
