/*
 * Stand-in for the host application's metadata model factory.
 */
package com.stambia.md;

import com.stambia.md.impl.MdNodeImpl;
import com.stambia.md.impl.MdSchema;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class MdFactory extends EFactoryImpl {

	public static final MdFactory eINSTANCE = new MdFactory();

	public MdNode createMdNode() {
		return new MdNodeImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		return eClass == MdSchema.NODE ? createMdNode() : super.create(eClass);
	}
}
