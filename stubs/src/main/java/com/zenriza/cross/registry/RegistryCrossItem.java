/*
 * Stand-in for the host application's cross-reference registry item: one linked node of one
 * source.
 */
package com.zenriza.cross.registry;

import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.semarchy.xdi.designer.core.services.registry.ICrossReference;
import com.zenriza.cross.CrossItem;

import org.eclipse.emf.ecore.resource.ResourceSet;

public class RegistryCrossItem implements ICrossReference {

	/**
	 * Selects the item of one node (file id and element id) registered by one source.
	 */
	public static class Matcher implements IRegistryService.IMatcher<ICrossReference> {
		private final String mapFileId;
		private final String fileId;
		private final String eltId;

		public Matcher(String mapFileId, String fileId, String eltId, ResourceSet resourceSet) {
			this.mapFileId = mapFileId;
			this.fileId = fileId;
			this.eltId = eltId;
		}

		@Override
		public boolean matches(ICrossReference item) {
			if (!(item instanceof RegistryCrossItem) || !((RegistryCrossItem) item).sourceId.equals(mapFileId)) {
				return false;
			}
			String id = ((RegistryCrossItem) item).item.getId();
			return eltId.equals(CacheHelper.extractEltID(id)) && fileId.equals(CacheHelper.extractFileID(id));
		}
	}

	private final String sourceId;
	private final CrossItem item;

	public RegistryCrossItem(String sourceId, CrossItem item) {
		this.sourceId = sourceId;
		this.item = item;
	}

	@Override
	public Object adapt(Class<?> type) {
		return type == CrossItem.class ? item : null;
	}
}
