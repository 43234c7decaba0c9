/*
 * Stand-in for the host application's metadata node implementation, on EMF's dynamic objects.
 */
package com.stambia.md.impl;

import com.stambia.md.Level;
import com.stambia.md.MdNode;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class MdNodeImpl extends DynamicEObjectImpl implements MdNode, IAdaptable {

	private static final String PRODUCT_CODE = "INTERN_PRODUCT_CODE_GUI"; //$NON-NLS-1$
	private static final String CONTAINER_NODE = "INTERNAL_MD_CONTAINER_NODE_"; //$NON-NLS-1$

	public MdNodeImpl() {
		super(MdSchema.NODE);
	}

	@Override
	public String getName() {
		return (String) eGet(MdSchema.NODE_NAME);
	}

	@Override
	public Level getLevel() {
		return new Level((String) eGet(MdSchema.NODE_LEVEL));
	}

	@Override
	public String getFullPath(boolean quoted) {
		String name = quoted ? '"' + getName() + '"' : getName();
		return eContainer() instanceof MdNode ? ((MdNode) eContainer()).getFullPath(quoted) + '.' + name : name;
	}

	@Override
	public Object evaluateXpathExpressionCached(String expression, Object context) {
		if (!PRODUCT_CODE.equals(expression)) {
			throw new IllegalArgumentException(expression);
		}
		for (EObject o = this; o instanceof MdNodeImpl; o = o.eContainer()) {
			Object product = o.eGet(MdSchema.NODE_PRODUCT);
			if (product != null) {
				return product;
			}
		}
		return null;
	}

	@Override
	public MdNode evaluateXpathExpressionMdNode(String expression) {
		if (!expression.startsWith(CONTAINER_NODE)) {
			throw new IllegalArgumentException(expression);
		}
		String level = expression.substring(CONTAINER_NODE.length());
		for (EObject o = this; o instanceof MdNodeImpl; o = o.eContainer()) {
			if (level.equals(o.eGet(MdSchema.NODE_LEVEL))) {
				return (MdNode) o;
			}
		}
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
