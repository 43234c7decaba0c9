/*
 * Stand-in for the host application's model cache service: ids and URIs of the workspace's model
 * files, the sources that hold cross references, and the usage between files.
 */
package com.semarchy.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;

public interface ICacheService {

	/**
	 * Listener that receives registry events in batches.
	 */
	interface IBatchedListener {
		/**
		 * Hands over the events kept so far.
		 */
		void handBatchedEvents();
	}

	/**
	 * Usage between model files.
	 */
	interface IDependencyHelper {
		/**
		 * @return the sources (.map and .proc files) that link to nodes of the given file
		 */
		Collection<URI> getUsage(URI file);

		/**
		 * @return the sources that use the given user-defined function
		 */
		Collection<URI> getUsageFiles4UDF(String udfId);
	}

	/**
	 * @return the URI of the workspace file with that id, or null when there is none
	 */
	URI findResourceURIByFileId(String fileId);

	/**
	 * @return the URI of the workspace file with that id, or null when there is none
	 */
	URI getResourceURIByFileId(String fileId);

	/**
	 * @return the file id of a source
	 */
	String getSourceId(URI source);

	/**
	 * @return every source of the workspace that holds cross references
	 */
	List<URI> getSourceWithCrossReferences();

	IDependencyHelper getDependencyHelper();
}
