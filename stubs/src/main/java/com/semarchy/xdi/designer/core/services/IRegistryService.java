/*
 * Stand-in for the host application's registry service: one registry per kind of item, filled by
 * the sources that contribute to it.
 */
package com.semarchy.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

public interface IRegistryService {

	/**
	 * Selects registry items.
	 */
	interface IMatcher<T> {
		boolean matches(T item);
	}

	interface IRegistry<T> {
		/**
		 * @return the items the matcher accepts
		 */
		List<T> find(IMatcher<T> matcher);

		List<T> getAll();

		/**
		 * Replaces what the source with that id registered before by what it contributes now.
		 */
		void registerFrom(String sourceId, IRegistrationContribution contribution);
	}

	/**
	 * A loaded source that contributes items to registries.
	 */
	interface IRegistrationContribution {
		/**
		 * @return the item types of the registries this source contributes to
		 */
		Collection<Class<?>> getContributedRegistries();

		/**
		 * @return the items this source contributes to the registry of the given type
		 */
		<T> Collection<T> contribute(Class<T> type);
	}

	<T> IRegistry<T> getRegistry(Class<T> type);
}
