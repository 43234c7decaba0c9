/*
 * Stand-in for the host application's cross-reference registry item.
 */
package com.semarchy.xdi.designer.core.services.registry;

public interface ICrossReference {

	/**
	 * @return this item seen as the given type, or null
	 */
	Object adapt(Class<?> type);
}
