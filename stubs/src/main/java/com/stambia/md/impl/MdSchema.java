/*
 * Stand-in for the host application's metadata model package, built at run time. A .md file holds
 * a tree of Node elements (id, name, level, product; child nodes under "nodes"); a .map or .proc
 * file holds a Mapping whose "links" each name a source and a target node as
 * "{file path relative to the source}#{node id}".
 */
package com.stambia.md.impl;

import com.stambia.md.MdFactory;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class MdSchema {

	public static final String NS_URI = "http://host.standin/md"; //$NON-NLS-1$

	public static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();
	public static final EClass NODE = EcoreFactory.eINSTANCE.createEClass();
	public static final EAttribute NODE_ID = attribute(NODE, "id"); //$NON-NLS-1$
	public static final EAttribute NODE_NAME = attribute(NODE, "name"); //$NON-NLS-1$
	public static final EAttribute NODE_LEVEL = attribute(NODE, "level"); //$NON-NLS-1$
	public static final EAttribute NODE_PRODUCT = attribute(NODE, "product"); //$NON-NLS-1$
	public static final EReference NODE_NODES = children(NODE, "nodes", NODE); //$NON-NLS-1$
	public static final EClass LINK = EcoreFactory.eINSTANCE.createEClass();
	public static final EAttribute LINK_SOURCE = attribute(LINK, "source"); //$NON-NLS-1$
	public static final EAttribute LINK_TARGET = attribute(LINK, "target"); //$NON-NLS-1$
	public static final EClass MAPPING = EcoreFactory.eINSTANCE.createEClass();
	public static final EReference MAPPING_LINKS = children(MAPPING, "links", LINK); //$NON-NLS-1$

	static {
		PACKAGE.setName("md"); //$NON-NLS-1$
		PACKAGE.setNsPrefix("md"); //$NON-NLS-1$
		PACKAGE.setNsURI(NS_URI);
		NODE.setName("Node"); //$NON-NLS-1$
		NODE_ID.setID(true);
		LINK.setName("Link"); //$NON-NLS-1$
		MAPPING.setName("Mapping"); //$NON-NLS-1$
		PACKAGE.getEClassifiers().add(NODE);
		PACKAGE.getEClassifiers().add(LINK);
		PACKAGE.getEClassifiers().add(MAPPING);
		PACKAGE.setEFactoryInstance(MdFactory.eINSTANCE);
		EPackage.Registry.INSTANCE.put(NS_URI, PACKAGE);
	}

	private static EAttribute attribute(EClass c, String name) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(EcorePackage.Literals.ESTRING);
		c.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference children(EClass c, String name, EClass type) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(true);
		r.setUpperBound(-1);
		c.getEStructuralFeatures().add(r);
		return r;
	}

	private MdSchema() {
	}
}
