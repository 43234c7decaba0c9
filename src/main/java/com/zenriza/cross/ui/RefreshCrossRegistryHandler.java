/*
 * Rebuilds the cross-reference registry in a user-visible workspace job. The command handler
 * schedules an ExtractJob, which asks the cache service for every source URI that has cross
 * references. The job loads each source into its own editing domain, deletes the source's existing
 * lineage file and registers the resource again. When memory runs low, it drops all loaded
 * resources and calls handBatchedEvents on the registry. The editing domain is disposed when the
 * run ends.
 */
package com.zenriza.cross.ui;

import com.zenriza.ui.custom.out.Util;
import com.semarchy.xdi.designer.core.models.EMFResourceOptions;
import com.semarchy.xdi.designer.core.models.IndyResourceUtil;
import com.semarchy.xdi.designer.core.models.InternalResourceURIConverter;
import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.registry.ICrossReference;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.semarchy.xdi.designer.core.utils.MemoryMonitor;

import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class RefreshCrossRegistryHandler extends AbstractHandler {

	class ExtractJob extends WorkspaceJob{
		TransactionalEditingDomain editingDomain = null;
		/**
		 * The registry of ICrossReference entries that registerFrom updates; it is resolved when
		 * the job is constructed, inside execute.
		 */
		IRegistryService.IRegistry<ICrossReference> registry = E4InjectorHelper.getService(IRegistryService.class).getRegistry(ICrossReference.class);
		ExtractJob() {
			super(Messages.RefreshCrossRegistryHandler_0);
			// A fresh editing domain, whose resource set can be emptied at will by freeMemory and
			// is disposed at the end of the run.
			editingDomain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
			ResourceSet rs = editingDomain.getResourceSet();
			((ResourceSetImpl)rs).setURIResourceMap(new WeakHashMap<URI, Resource>());
			rs.setURIConverter(new InternalResourceURIConverter(false));
			// These options limit loading to what registration needs. EMF's RECORD_UNKNOWN_FEATURE
			// and PROCESS_DANGLING_HREF=RECORD record unknown features and dangling references
			// instead of failing the load.
			rs.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_BATCH_VALIDATION, Boolean.TRUE);
			rs.getLoadOptions().put("com.zenriza.gmf.map.LOAD_OPTION_NO_MAP_REF_SYNC", Boolean.TRUE); //$NON-NLS-1$
			rs.getLoadOptions().put("com.zenriza.gmf.map.LOAD_OPTION_NO_MAP_UPDATE", Boolean.TRUE); //$NON-NLS-1$
			rs.getLoadOptions().put(EMFResourceOptions.LOAD_OPTION_NO_EXTERNAIZATION_LOADING, Boolean.TRUE);
			rs.getLoadOptions().put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE); //$NON-NLS-1$
			rs.getLoadOptions().put("PROCESS_DANGLING_HREF", "RECORD"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			try{
				List<URI> sources = null;
				IStatus result = Status.OK_STATUS;
				ICacheService service = E4InjectorHelper.getService(ICacheService.class);
				synchronized (service) {
					 // The list is fetched under the service's lock, but the loop below iterates
					 // it without holding that lock.
					 sources =service.getSourceWithCrossReferences();
				}
				
				// One tick per source; for example, 50 sources give 50 ticks, each taken by
				// newChild(1) and finished by cur.done().
				SubMonitor sub = SubMonitor.convert(monitor, sources.size());
				for (URI s: sources){
					SubMonitor cur =sub.newChild(1);
					cur.setTaskName(s.toString());
					// Cancellation is checked before each source. A cancel returns CANCEL_STATUS
					// at once, skips the remaining sources and drops any error status gathered so
					// far.
					if (sub.isCanceled()){
						return Status.CANCEL_STATUS;
					}

					// Once resources have been dropped, handBatchedEvents is called on the
					// registry viewed as an ICacheService.IBatchedListener.
					if (freeMemory()){
						((ICacheService.IBatchedListener)registry).handBatchedEvents();
					}

					// A failure loading or registering one source does not stop the remaining
					// sources, and its tick still counts; the job ends with that failure.
					try{
						// Loads on demand, and reuses the resource if it is still held in the
						// resource set.
						Resource r = editingDomain.getResourceSet().getResource(s, true);
						if (r instanceof IRegistryService.IRegistrationContribution){
							// delete the existing lineage file before registering
							URI lineageURI = Util.getResourceLineageURI(s);
							// When there is no lineage URI, or no existing workspace file for it,
							// there is nothing to delete.
							if (lineageURI != null){
								IFile f = Util.convertEMFURIToFile(lineageURI);
								if (f != null && f.exists()){
									f.delete(true, new NullProgressMonitor());
								}

							}
							// Registers under the resource's id. The cast treats each registration
							// contribution as an IndyResource; any exception here goes to the
							// catch below.
							registry.registerFrom( ((IndyResourceUtil.IndyResource)r).getId(), (IRegistryService.IRegistrationContribution)r);
						}
					}
					catch(Exception ex){
						// Only the last failing source is reported, because each new error
						// replaces the earlier status.
						result = new Status(IStatus.ERROR, "com.zenriza.cross.ui", s.toString(), ex); //$NON-NLS-1$
					}
					cur.done();
				}
				return result;
			}
			finally{
				// This runs in finally, so a cancel or an exception also releases the loaded
				// resources.
				editingDomain.dispose();
				editingDomain = null;
			}
		}

		/**
		 * @return true if memory has been freed.
		 */
		private boolean freeMemory() {
			// Acts only when MemoryMonitor reports low memory for the argument 40. It flushes the
			// command stack, clears the URI cache, unloads every resource while ignoring unload
			// errors and empties the set, so later sources are loaded afresh.
			if (MemoryMonitor.isMemoryLow(40)){
				editingDomain.getCommandStack().flush();

				((ResourceSetImpl)editingDomain.getResourceSet()).getURIResourceMap().clear();

				for (Resource r : editingDomain.getResourceSet().getResources()){
					try{
						r.unload();
					}
					catch(Exception ex){
					}
				}
				editingDomain.getResourceSet().getResources().clear();
				return true;
			}
			return false;
		}

	}

	public RefreshCrossRegistryHandler() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Each run of the command schedules a new job. The workspace-root rule keeps it from
		// running alongside other jobs that hold workspace rules while it deletes lineage files.
		ExtractJob job = new ExtractJob();
		job.setUser(true);
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
		return null;
	}
}
