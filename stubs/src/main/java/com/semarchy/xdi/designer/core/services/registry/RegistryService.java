/*
 * Stand-in for the host application's registry service. Each item type gets one registry kept in
 * memory; the cross-reference registry is also the batched listener the refresh job hands events
 * to.
 */
package com.semarchy.xdi.designer.core.services.registry;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistryService implements IRegistryService {

	/**
	 * Items kept per contributing source, so that a new registration of a source replaces its
	 * former items.
	 */
	static class Registry<T> implements IRegistry<T>, ICacheService.IBatchedListener {
		private final Class<T> type;
		private final Map<String, Collection<T>> itemsBySource = new LinkedHashMap<>();

		Registry(Class<T> type) {
			this.type = type;
		}

		@Override
		public synchronized List<T> find(IMatcher<T> matcher) {
			List<T> res = new ArrayList<>();
			for (Collection<T> items : itemsBySource.values()) {
				for (T item : items) {
					if (matcher.matches(item)) {
						res.add(item);
					}
				}
			}
			return res;
		}

		@Override
		public synchronized List<T> getAll() {
			List<T> res = new ArrayList<>();
			for (Collection<T> items : itemsBySource.values()) {
				res.addAll(items);
			}
			return res;
		}

		@Override
		public synchronized void registerFrom(String sourceId, IRegistrationContribution contribution) {
			itemsBySource.remove(sourceId);
			if (contribution.getContributedRegistries().contains(type)) {
				itemsBySource.put(sourceId, new ArrayList<>(contribution.contribute(type)));
			}
		}

		@Override
		public void handBatchedEvents() {
			// registrations apply at once, so no event is ever kept back
		}
	}

	private final Map<Class<?>, Registry<?>> registries = new HashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> IRegistry<T> getRegistry(Class<T> type) {
		Registry<T> r = (Registry<T>) registries.get(type);
		if (r == null) {
			registries.put(type, r = new Registry<>(type));
		}
		return r;
	}
}
