/*
 * Stand-in for the host application's mapping and process resources: a source whose links each go
 * from one metadata node to another. It contributes one cross-reference item per linked node.
 */
package com.stambia.md.impl;

import com.semarchy.xdi.designer.core.models.IndyResourceUtil;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.semarchy.xdi.designer.core.services.registry.ICrossReference;
import com.stambia.md.MdNode;
import com.zenriza.cross.ContainerLevel;
import com.zenriza.cross.CrossItem;
import com.zenriza.cross.CrossObjectType;
import com.zenriza.cross.registry.RegistryCrossItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class MapResource extends MdResource implements IndyResourceUtil.IndyResource, IRegistryService.IRegistrationContribution {

	public MapResource(URI uri) {
		super(uri);
	}

	@Override
	public String getId() {
		return CacheHelper.fileIdOf(getURI());
	}

	/**
	 * @return each link as its source and target node URIs, resolved against this file
	 */
	private List<URI[]> getLinks() {
		List<URI[]> res = new ArrayList<>();
		for (EObject m : getContents()) {
			for (Object l : (List<?>) m.eGet(MdSchema.MAPPING_LINKS)) {
				EObject link = (EObject) l;
				res.add(new URI[] { resolve((String) link.eGet(MdSchema.LINK_SOURCE)),
						resolve((String) link.eGet(MdSchema.LINK_TARGET)) });
			}
		}
		return res;
	}

	private URI resolve(String ref) {
		return URI.createURI(ref).resolve(getURI());
	}

	/**
	 * @return the model files whose nodes the links name
	 */
	public Set<URI> getLinkedFiles() {
		Set<URI> res = new HashSet<>();
		for (URI[] link : getLinks()) {
			res.add(link[0].trimFragment());
			res.add(link[1].trimFragment());
		}
		return res;
	}

	@Override
	public Collection<Class<?>> getContributedRegistries() {
		return Collections.singleton(ICrossReference.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Collection<T> contribute(Class<T> type) {
		if (type != ICrossReference.class) {
			return Collections.emptyList();
		}
		Map<URI, CrossItem> items = new LinkedHashMap<>();
		for (URI[] link : getLinks()) {
			CrossItem source = crossItem(link[0], items);
			CrossItem target = crossItem(link[1], items);
			// a link naming a node that can't be found is left out
			if (source != null && target != null && !source.getTarget().contains(target)) {
				source.getTarget().add(target);
				target.getSource().add(source);
			}
		}
		List<T> res = new ArrayList<>();
		for (CrossItem i : items.values()) {
			if (i != null) {
				res.add((T) new RegistryCrossItem(getId(), i));
			}
		}
		return res;
	}

	private CrossItem crossItem(URI nodeURI, Map<URI, CrossItem> items) {
		if (!items.containsKey(nodeURI)) {
			EObject o = null;
			try {
				o = getResourceSet().getEObject(nodeURI, true);
			} catch (RuntimeException e) {
				// the model file is missing or unreadable
			}
			items.put(nodeURI, o instanceof MdNode ? crossItem((MdNode) o) : null);
		}
		return items.get(nodeURI);
	}

	private static CrossItem crossItem(MdNode node) {
		CrossItem item = new CrossItem(CacheHelper.extractEltID(node) + "?fileId=" + CacheHelper.extractFileID(node) + "?", //$NON-NLS-1$ //$NON-NLS-2$
				node.getFullPath(false), CrossObjectType.METADATA);
		item.getProperty().put("name", node.getName()); //$NON-NLS-1$
		item.getProperty().put("level", node.getLevel().getCode()); //$NON-NLS-1$
		item.getProperty().put("productCode", node.evaluateXpathExpressionCached("INTERN_PRODUCT_CODE_GUI", null)); //$NON-NLS-1$ //$NON-NLS-2$
		// the levels at which the node is its own container
		List<String> levels = new ArrayList<>();
		for (ContainerLevel l : ContainerLevel.values()) {
			if (node.evaluateXpathExpressionMdNode("INTERNAL_MD_CONTAINER_NODE_" + l.name()) == node) { //$NON-NLS-1$
				levels.add(l.getName());
			}
		}
		if (!levels.isEmpty()) {
			item.getProperty().put("containerLevel", String.join(",", levels)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return item;
	}
}
