/*
 * Stand-in for the host application's metadata resource: an XMI file of nodes whose fragments are
 * node ids; an object id "{eltId}?fileId={fileId}?" is read as its element id.
 */
package com.stambia.md.impl;

import com.semarchy.xdi.designer.core.services.cache.CacheHelper;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class MdResource extends XMIResourceImpl {

	public MdResource(URI uri) {
		super(uri);
	}

	@Override
	public EObject getEObject(String uriFragment) {
		return super.getEObject(CacheHelper.extractEltID(uriFragment));
	}
}
