/*
 * Stand-in for the host application's service lookup: hands out the stand-in services, one
 * instance of each for the whole workbench.
 */
package com.semarchy.xdi.designer.core.utils;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.cache.WorkspaceCacheService;
import com.semarchy.xdi.designer.core.services.registry.RegistryService;

public class E4InjectorHelper {

	private static final ICacheService CACHE = new WorkspaceCacheService();
	private static final IRegistryService REGISTRY = new RegistryService();

	/**
	 * @return the service of the given type, or null for a type the stand-in does not serve
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == ICacheService.class) {
			return (T) CACHE;
		}
		if (type == IRegistryService.class) {
			return (T) REGISTRY;
		}
		return null;
	}

	private E4InjectorHelper() {
	}
}
