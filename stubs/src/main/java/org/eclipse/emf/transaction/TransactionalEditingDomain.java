/*
 * Stand-in for EMF Transaction's editing domain, whose only build on Maven Central no longer runs
 * on the current platform. It is a plain EMF editing domain with a basic command stack; only what
 * the plug-in calls is here.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;

public class TransactionalEditingDomain extends AdapterFactoryEditingDomain {

	public static class Factory {
		public static final Factory INSTANCE = new Factory();

		public TransactionalEditingDomain createEditingDomain() {
			return new TransactionalEditingDomain();
		}
	}

	private TransactionalEditingDomain() {
		super(new ComposedAdapterFactory(), new BasicCommandStack());
	}

	/**
	 * Unloads the domain's resources and forgets its command history.
	 */
	public void dispose() {
		getCommandStack().flush();
		for (Resource r : getResourceSet().getResources()) {
			r.unload();
		}
		getResourceSet().getResources().clear();
	}
}
