/*
 * Stand-in for the host application's cache service, computed from the workspace: a file id is the
 * workspace path of the file, the sources with cross references are the .map and .proc files of
 * the open projects, and a source uses a file when one of its links names a node of that file.
 */
package com.semarchy.xdi.designer.core.services.cache;

import com.semarchy.xdi.designer.core.services.ICacheService;
import com.stambia.md.impl.MapResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class WorkspaceCacheService implements ICacheService, ICacheService.IDependencyHelper {

	/**
	 * Files named by the links of a source, kept until the source's modification stamp changes.
	 */
	private final Map<URI, Long> stamps = new HashMap<>();
	private final Map<URI, Set<URI>> linkedFiles = new HashMap<>();

	@Override
	public URI findResourceURIByFileId(String fileId) {
		if (fileId == null || new Path(fileId).segmentCount() < 2) {
			return null;
		}
		IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(fileId));
		return f.exists() ? URI.createPlatformResourceURI(f.getFullPath().toString(), true) : null;
	}

	@Override
	public URI getResourceURIByFileId(String fileId) {
		return findResourceURIByFileId(fileId);
	}

	@Override
	public String getSourceId(URI source) {
		return CacheHelper.fileIdOf(source);
	}

	@Override
	public List<URI> getSourceWithCrossReferences() {
		List<URI> res = new ArrayList<>();
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(r -> {
				if (r.getType() == IResource.FILE && ("map".equals(r.getFileExtension()) //$NON-NLS-1$
						|| "proc".equals(r.getFileExtension()))) { //$NON-NLS-1$
					res.add(URI.createPlatformResourceURI(r.getFullPath().toString(), true));
				}
				return true;
			});
		} catch (CoreException e) {
			// a closed or vanished project simply has no sources
		}
		return res;
	}

	@Override
	public IDependencyHelper getDependencyHelper() {
		return this;
	}

	@Override
	public Collection<URI> getUsage(URI file) {
		List<URI> res = new ArrayList<>();
		if (file == null) {
			return res;
		}
		for (URI source : getSourceWithCrossReferences()) {
			if (getLinkedFiles(source).contains(file.trimFragment())) {
				res.add(source);
			}
		}
		return res;
	}

	@Override
	public Collection<URI> getUsageFiles4UDF(String udfId) {
		// no source of the stand-in calls a user-defined function
		return Collections.emptyList();
	}

	private synchronized Set<URI> getLinkedFiles(URI source) {
		IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(source.toPlatformString(true)));
		Long stamp = f.getModificationStamp();
		if (!stamp.equals(stamps.get(source))) {
			Set<URI> files;
			try {
				files = ((MapResource) new ResourceSetImpl().getResource(source, true)).getLinkedFiles();
			} catch (RuntimeException e) {
				// an unreadable source links to nothing
				files = Collections.emptySet();
			}
			stamps.put(source, stamp);
			linkedFiles.put(source, files);
		}
		return linkedFiles.get(source);
	}
}
