/*
 * Builds an in-memory lineage graph of Node objects from metadata nodes by querying the
 * cross-reference registry for every map, proc or md file that uses a node, walking targets
 * forward at positive ranks and sources backward at negative ranks. buildTree seeds rank 0 roots
 * and expands both directions to a depth limit, and readNext later expands a single node by one
 * more hop. The maps nodeMap and idsPerRank deduplicate nodes by id and by rank, so an id already
 * known when met at another rank becomes a GhostNode, which is never expanded. filesPerLink
 * records which usage files justify each link, and container level names gathered during the walk
 * decide the available and active ContainerLevel.
 */
package com.zenriza.cross.ui;

import com.zenriza.cross.ContainerLevel;
import com.zenriza.cross.CrossItem;
import com.zenriza.cross.CrossObjectType;
import com.zenriza.cross.registry.RegistryCrossItem;
import com.zenriza.ui.custom.out.Util;
import com.semarchy.xdi.designer.core.services.ICacheService;
import com.semarchy.xdi.designer.core.services.IRegistryService;
import com.semarchy.xdi.designer.core.services.cache.CacheHelper;
import com.semarchy.xdi.designer.core.services.registry.ICrossReference;
import com.semarchy.xdi.designer.core.services.registry.UDF;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.Configuration;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl;

public class LineageTreeBuilder {

	/**
	 * Orders nodes by their decoded label; labels are never null because the Node constructor
	 * replaces a null label with "".
	 */
	public static final Comparator<LineageTreeBuilder.Node> NODE_COMPARATOR = new Comparator<LineageTreeBuilder.Node>() {

		@Override
		public int compare(Node o1, Node o2) {
			return o1.label.compareTo(o2.label);
		}
	};

	// used to retrieve all files impacted by a dependency
	protected HashMap<LineageDraw2DHelper.ConnectionWrapper, Collection<URI>> filesPerLink = new HashMap<LineageDraw2DHelper.ConnectionWrapper, Collection<URI>>();

	/**
	 * Orientation values are compared with ==: FORWARD marks nodes reached through targets,
	 * BACKWARD through sources, and FULL_DEPTH marks root nodes built from metadata inputs.
	 */
	public static final int FORWARD = 1;
	public static final int BACKWARD = 10;
	public static final int FULL_DEPTH = -1;

	/**
	 * node wrapper
	 */
	public class Node implements IAdaptable {
		/**
		 * Both link collections start as sets, so repeated adds are ignored until sort() replaces
		 * them with lists; the synchronize methods still check contains before adding, so lists
		 * stay duplicate free.
		 */
		private Collection<Node> targets = new HashSet<Node>();
		private Collection<Node> sources = new HashSet<Node>();
		private boolean startingPoint = false;
		private Collection<Node> children = new HashSet<Node>();
		private Node parent;
		private String objectId;
		private String label;
		private String lvlCode;
		private String product;
		private String fullPath;
		/**
		 * Decides what readNext does: BACKWARD expands sources, FORWARD expands targets, and any
		 * other value, such as a root's FULL_DEPTH, does nothing.
		 */
		protected int ORIENTATION = FULL_DEPTH;
		/**
		 * Set once sources (syncSrc) or targets (syncTrg) were fetched, or were found to be empty,
		 * so readNext does not query the registry again for them.
		 */
		protected boolean syncSrc = false;
		protected boolean syncTrg = false;
		protected boolean isMdLink = false;
		/**
		 * Hop distance from the root: 0 for roots, +1 per forward hop, -1 per backward hop.
		 */
		private int rank;
		/**
		 * Names merged from every cross item that mentions this node, so the set can grow each
		 * time the node is met again.
		 */
		protected Set<String> containerLevel = new HashSet<String>();
		private IFile fileModel;
		private URI fileURI;

		/**
		 * Constructor
		 * @param objectId id of the mdNode. If of type {elName}?{fileId};
		 */
		public Node(String objectId, String label, String lvlCode, String product, String fullPath, int ORIENTATION,
				int rank, boolean isMdLink, String containerLevel) {
			// A comma list such as "A,B" becomes the set {A, B}; a null list leaves the set empty.
			this.objectId = objectId;
			this.isMdLink = isMdLink;
			if (label == null) {
				this.label = "";
			} else {
				this.label = URI.decode(label);
			}
			this.lvlCode = lvlCode;
			if (containerLevel != null) {
				for (String s : containerLevel.split(",")) {
					this.containerLevel.add(s);
				}
			}
			this.ORIENTATION = ORIENTATION;
			this.rank = rank;
			this.product = product;
			this.fullPath = fullPath;
		}

		public boolean isMdLink() {
			return isMdLink;
		}

		public int getRank() {
			return rank;
		}

		public boolean isSrcSynchronized() {
			return syncSrc;
		}

		public boolean isTrgSynchronized() {
			return syncTrg;
		}

		public int getOrientation() {
			return ORIENTATION;
		}

		/**
		 * @return the parent
		 */
		public Node getParent() {
			return parent;
		}

		public Collection<Node> getChildren() {
			return children;
		}

		/**
		 * Follows parent links upward until a node without a parent, which may be this node
		 * itself.
		 */
		public Node getRoot() {
			Node n = this;
			while (n.getParent() != null) {
				n = n.getParent();
			}
			return n;
		}

		/**
		 * @return all descendant
		 */
		public Collection<Node> getDescendants() {
			// Recursive union of each child and its descendants; the child hierarchy must be
			// acyclic or the recursion never ends.
			Set<Node> res = new HashSet<Node>();
			for (Node n : getChildren()) {
				res.add(n);
				res.addAll(n.getDescendants());
			}
			return res;
		}

		/**
		 * @return container level of the nodes
		 */
		public Collection<String> getContainerLevelNames() {
			return containerLevel;
		}

		public Collection<Node> getTargets() {
			return targets;
		}

		public Collection<Node> getSources() {
			return sources;
		}

		/**
		 * Replaces the sets with lists sorted by label; after this, adds no longer reject
		 * duplicates, so callers must check contains themselves.
		 */
		public void sort() {
			sources = new ArrayList<Node>(sources);
			targets = new ArrayList<Node>(targets);
			Collections.sort((List<Node>) sources, NODE_COMPARATOR);
			Collections.sort((List<Node>) targets, NODE_COMPARATOR);
		}

		public boolean isStartingPoint() {
			// Root nodes count as starting points through their FULL_DEPTH orientation, whatever
			// the startingPoint flag holds.
			if (startingPoint || getOrientation() == FULL_DEPTH) {
				return true;
			}
			return false;
		}

		/**
		 * Splices out one source: its own sources become sources of this node and gain this node
		 * as a target, so A -> B -> C after C.removeSource(B) reads A -> C; links held by B itself
		 * are left as they are.
		 */
		public void removeSource(Node source) {
			if (sources.remove(source)) {
				sources.addAll(source.getSources());
				for (Node n : source.getSources()) {
					if (n != source) {
						n.getTargets().add(this);
					}
				}
			}
		}

		/**
		 * Mirror of removeSource: with A -> B -> C, A.removeTarget(B) makes C a target of A and A
		 * a source of C.
		 */
		public void removeTarget(Node target) {
			if (targets.remove(target)) {
				targets.addAll(target.getTargets());
				for (Node n : target.getTargets()) {
					if (n != target) {
						n.getSources().add(this);
					}
				}
			}
		}

		/**
		 * @return the fileURI
		 */
		public URI getFileURI() {
			// Resolved from the file id embedded in objectId and cached; a null result is not
			// cached, so the lookup is retried on the next call.
			if (fileURI == null) {
				fileURI = E4InjectorHelper.getService(ICacheService.class)
						.findResourceURIByFileId(CacheHelper.extractFileID(objectId));
			}
			return fileURI;
		}

		/**
		 * @return location of model as string
		 */
		public String getWrappedObjectFileLocation() {
			// Resolves the workspace file lazily on first use and reuses it afterwards.
			if (fileModel == null) {
				refreshFileModel();
			}
			return fileModel.getFullPath().toOSString();
		}

		/**
		 * Looks the file up by the id's file part first; when that gives no file and the element
		 * id holds "!", the element id is split into three parts, the first two joined with "::"
		 * and the third read as an integer, to find a UDF whose metadata source gives the file.
		 */
		private void refreshFileModel() {
			fileModel = Util.convertEMFURIToFile(E4InjectorHelper.getService(ICacheService.class)
					.findResourceURIByFileId(CacheHelper.extractFileID(objectId)));
			if (fileModel == null && objectId.contains("!")) {
				String[] p = CacheHelper.extractEltID(objectId).split("!");
				// Requires at least three parts, a numeric third part and at least one UDF match;
				// otherwise this line throws.
				URI u = E4InjectorHelper.getService(IRegistryService.class)
						.getRegistry(UDF.class).find(new UDF.UDFMatcher(p[0] + "::" + p[1], Integer.valueOf(p[2]))).get(0)
								.getMdNodeSourceURI();
				fileModel = Util.convertEMFURIToFile(u);
			}
		}

		public String getLevelCode() {
			return lvlCode;
		}

		public String getLabel() {
			return label;
		}

		public String getObjectId() {
			return objectId;
		}

		/**
		 * Empty string instead of null, so label rendering and sorting need no null checks.
		 */
		public String getProduct() {
			return product == null ? "" : product;
		}

		public String getFullPath() {
			return fullPath == null ? "" : fullPath;
		}

		@Override
		public Object getAdapter(Class adapter) {
			// getFileURI resolves the URI on the first request, so a node just built adapts too.
			// Objects load into the builder's shared resource set.
			if (adapter == EObject.class && objectId != null && getFileURI() != null) {
				// fileURI is non-null here because getFileURI just filled it; objectId serves as
				// the fragment that locates the object inside that resource.
				URI uri = fileURI.appendFragment(objectId);
				try {
					return resourceSet.getEObject(uri, true);
				} catch (Exception e) {
					// impossible to load the object
					return null;
				}
			}
			return null;
		}

	}

	/**
	 * used to represent a already existing node
	 * 
	 */
	class GhostNode extends Node {
		/**
		 * The real node first created for this id; the ghost stands for it at another rank and is
		 * never expanded itself.
		 */
		private Node baseNode;

		/**
		 * Copies the base node's identity but passes no container levels, because
		 * getContainerLevelNames reads them from the base node, so levels merged later into the
		 * base node show up here too.
		 */
		public GhostNode(Node baseNode, int ORIENTATION, int rank) {
			super(baseNode.getObjectId(), baseNode.getLabel(), baseNode.getLevelCode(), baseNode.getProduct(),
					baseNode.getFullPath(), ORIENTATION, rank, baseNode.isMdLink(), null);
			this.baseNode = baseNode;
		}

		/**
		 * @return container level of the nodes
		 */
		@Override
		public Collection<String> getContainerLevelNames() {
			return baseNode.getContainerLevelNames();
		}

		public Node getBaseNode() {
			return baseNode;
		}
	}

	/**
	 * Maps each id to the first real Node created for it; only non-ghost nodes are stored, and
	 * createNode relies on that when it builds ghosts.
	 */
	private HashMap<String, Node> nodeMap = new HashMap<String, Node>();
	/**
	 * Per rank, maps an id to the node, real or ghost, that represents it at that rank, so the
	 * same id met twice at one rank reuses one node.
	 */
	private HashMap<Integer, HashMap<String, Node>> idsPerRank = new HashMap<Integer, HashMap<String, Node>>();
	/**
	 * Collects nodes created from cross items, ghosts included; root nodes are not added.
	 */
	private Collection<Node> allNodes = new HashSet<Node>();
	/**
	 * Not cleared between buildTree calls, so container levels of roots from earlier builds still
	 * count toward the available levels.
	 */
	private Collection<Node> rootNodes = new ArrayList<Node>();
	/**
	 * Shared by every registry match and getAdapter call, so an object loads once and is reused.
	 */
	private ResourceSet resourceSet;
	private Set<ContainerLevel> availableContainerLevels = new HashSet<ContainerLevel>();
	private ContainerLevel activeLevel = null;

	/**
	 * Constructor
	 */
	public LineageTreeBuilder() {
		// EMF XML load options: extended metadata, deferred attachment and IDREF resolution, a
		// reusable parser pool and a shared name-to-feature cache map for repeated loads.
		resourceSet = new ResourceSetImpl();
		Map loadOptions = resourceSet.getLoadOptions();
		loadOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		loadOptions.put(XMLResource.OPTION_DEFER_ATTACHMENT, Boolean.TRUE);
		loadOptions.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
		loadOptions.put(XMLResource.OPTION_USE_DEPRECATED_METHODS, Boolean.FALSE);
		loadOptions.put(XMLResource.OPTION_USE_PARSER_POOL, new XMLParserPoolImpl());
		loadOptions.put(XMLResource.OPTION_USE_XML_NAME_TO_FEATURE_MAP, new HashMap<>());
	}

	/**
	 * Builds the key in (source, target) order, as getSources recorded it; returns null when no
	 * usage file was stored for that pair.
	 */
	public Collection<URI> getModelsPath4Source(Node from, Node source) {
		LineageDraw2DHelper.ConnectionWrapper w = new LineageDraw2DHelper.ConnectionWrapper(source, from);
		return filesPerLink.get(w);
	}

	/**
	 * Key order (from, target) matches what getTargets recorded.
	 */
	public Collection<URI> getModelsPath4Target(Node from, Node trg) {
		LineageDraw2DHelper.ConnectionWrapper w = new LineageDraw2DHelper.ConnectionWrapper(from, trg);
		return filesPerLink.get(w);
	}

	/**
	 * Expands one hop with depth 1: a FORWARD node at rank 2 queries rank 3, where |3| + 1 = 4 >
	 * 1, so the new nodes are only checked with hasTarget and not expanded further.
	 */
	public void readNext(Node startNode, IProgressMonitor monitor) throws InterruptedException {
		if (startNode.getOrientation() == BACKWARD) {
			if (!startNode.isSrcSynchronized()) {
				synchronizeSource(startNode, startNode.getRank() - 1, monitor, 1);
			}
		} else if (startNode.getOrientation() == FORWARD) {
			if (!startNode.isTrgSynchronized()) {
				synchronizeTarget(startNode, startNode.getRank() + 1, monitor, 1);
			}
		}
	}

	/**
	 * Same registry search as getSources, but it creates no nodes and stops at the first cross
	 * item with a non-empty source list; ghosts always answer false.
	 */
	private boolean hasSource(Node startNode, IProgressMonitor monitor) throws InterruptedException {
		if (startNode instanceof GhostNode) {
			return false;
		}
		// retrieve registry
		IRegistryService.IRegistry<ICrossReference> registry = E4InjectorHelper
				.getService(IRegistryService.class).getRegistry(ICrossReference.class);
		// extracting id
		String eltID = CacheHelper.extractEltID(startNode.getObjectId());
		String fileID = CacheHelper.extractFileID(startNode.getObjectId());

		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
		List<URI> files = getUsageFiles(fileID, eltID);

		for (URI uri : files) {
			// Only usage files with these three extensions are searched for cross references;
			// other files are skipped.
			if ("map".equals(uri.fileExtension()) || "proc".equals(uri.fileExtension())
					|| "md".equals(uri.fileExtension())) {
				String mapFileID = E4InjectorHelper.getService(ICacheService.class)
						.getSourceId(uri);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				List<ICrossReference> items = registry
						.find(new RegistryCrossItem.Matcher(mapFileID, fileID, eltID, resourceSet));
				if (!items.isEmpty()) {
					for (ICrossReference i : items) {
						CrossItem crossItem = (CrossItem) i.adapt(CrossItem.class);
						if (!crossItem.getSource().isEmpty()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of hasSource for target lists, with one progress unit per usage file.
	 */
	private boolean hasTarget(Node startNode, IProgressMonitor monitor) throws InterruptedException {
		if (startNode instanceof GhostNode) {
			return false;
		}
		// retrieve registry
		IRegistryService.IRegistry<ICrossReference> registry = E4InjectorHelper
				.getService(IRegistryService.class).getRegistry(ICrossReference.class);
		// extracting id
		String eltID = CacheHelper.extractEltID(startNode.getObjectId());
		String fileID = CacheHelper.extractFileID(startNode.getObjectId());

		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
		List<URI> files = getUsageFiles(fileID, eltID);
		SubMonitor sub = SubMonitor.convert(monitor, files.size());
		for (URI uri : files) {

			SubMonitor m = sub.newChild(1);
			m.setTaskName(Messages.LineageTreeBuilder_7 + uri.path());
			if ("map".equals(uri.fileExtension()) || "proc".equals(uri.fileExtension())
					|| "md".equals(uri.fileExtension())) {
				String mapFileID = E4InjectorHelper.getService(ICacheService.class)
						.getSourceId(uri);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				List<ICrossReference> items = registry
						.find(new RegistryCrossItem.Matcher(mapFileID, fileID, eltID, resourceSet));
				if (!items.isEmpty()) {
					for (ICrossReference i : items) {
						CrossItem crossItem = (CrossItem) i.adapt(CrossItem.class);
						if (!crossItem.getTarget().isEmpty()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Finds the files that use the node's file; when the cache has no URI for the id and the id is
	 * the UDF registry marker, usage is looked up per UDF element instead.
	 */
	private List<URI> getUsageFiles(String fileID, String eltID) {
		// get files
		List<URI> files = new ArrayList<URI>();
		try {
			URI f = E4InjectorHelper.getService(ICacheService.class)
					.getResourceURIByFileId(fileID);
			if (f == null && "UUID_REGISTRY_UDF".equals(fileID)) {
				// case of a udf
				files.addAll(E4InjectorHelper.getService(ICacheService.class).getDependencyHelper()
						.getUsageFiles4UDF(eltID));
			} else {
				files.addAll(E4InjectorHelper.getService(ICacheService.class).getDependencyHelper()
						.getUsage(f));
			}
		} catch (Exception e) {
			// not found in cache
		}
		return files;
	}

	/**
	 * Collects the direct sources of startNode as nodes at the given rank, merges each matching
	 * cross item's container levels into startNode, and records for each link the usage file that
	 * produced it; the result list may hold a node more than once when several files show the same
	 * link.
	 */
	private Collection<Node> getSources(Node startNode, Integer rank, IProgressMonitor monitor)
			throws InterruptedException {
		if (startNode instanceof GhostNode) {
			// Ghosts are never expanded, so a node reached twice at different ranks is walked only
			// once.
			return Collections.EMPTY_LIST;
		}
		List<Node> res = new ArrayList<Node>();
		// retrieve registry
		IRegistryService.IRegistry<ICrossReference> registry = E4InjectorHelper
				.getService(IRegistryService.class).getRegistry(ICrossReference.class);
		// extracting id
		String eltID = CacheHelper.extractEltID(startNode.getObjectId());
		String fileID = CacheHelper.extractFileID(startNode.getObjectId());

		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
		List<URI> files = getUsageFiles(fileID, eltID);
		SubMonitor sub = SubMonitor.convert(monitor, files.size());
		sub.setTaskName(Messages.LineageTreeBuilder_11 + startNode.getFullPath());
		for (URI uri : files) {
			if ("map".equals(uri.fileExtension()) || "proc".equals(uri.fileExtension())
					|| "md".equals(uri.fileExtension())) {
				String mapFileID = E4InjectorHelper.getService(ICacheService.class)
						.getSourceId(uri);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				List<ICrossReference> items = registry
						.find(new RegistryCrossItem.Matcher(mapFileID, fileID, eltID, resourceSet));
				if (!items.isEmpty()) {
					for (ICrossReference i : items) {
						CrossItem crossItem = (CrossItem) i.adapt(CrossItem.class);
						// The property is a comma list such as "A,B", split into separate names.
						if (crossItem.getProperty().get("containerLevel") != null) {
							for (String s : ((String) crossItem.getProperty()
									.get("containerLevel")).split(",")) {
								startNode.containerLevel.add(s);
							}
						}
						for (CrossItem it : crossItem.getSource()) {
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}

							// May return an existing node for this rank or a new GhostNode instead
							// of a new Node.
							Node n = createNode(it, BACKWARD, rank);
							LineageDraw2DHelper.ConnectionWrapper w = new LineageDraw2DHelper.ConnectionWrapper(n, startNode);
							Collection<URI> c = filesPerLink.get(w);
							// The first file for a link creates the set; a link also seen in a
							// second mapping then maps to both file URIs.
							if (c == null) {
								filesPerLink.put(w, c = new HashSet<URI>());
							}
							c.add(uri);
							res.add(n);
						}
					}
				}
			}
			// One progress unit per usage file, whether or not it had a searched extension.
			sub.worked(1);
		}

		return res;
	}

	/**
	 * Mirror of getSources for target lists, creating FORWARD nodes and recording links in
	 * (startNode, target) order.
	 */
	private Collection<Node> getTargets(Node startNode, Integer rank, IProgressMonitor monitor)
			throws InterruptedException {
		if (startNode instanceof GhostNode) {
			return Collections.EMPTY_LIST;
		}
		List<Node> res = new ArrayList<Node>();
		// retrieve registry
		IRegistryService.IRegistry<ICrossReference> registry = E4InjectorHelper
				.getService(IRegistryService.class).getRegistry(ICrossReference.class);
		// extracting id
		String eltID = CacheHelper.extractEltID(startNode.getObjectId());
		String fileID = CacheHelper.extractFileID(startNode.getObjectId());

		if (monitor.isCanceled()) {
			throw new InterruptedException();
		}
		List<URI> files = getUsageFiles(fileID, eltID);
		SubMonitor sub = SubMonitor.convert(monitor, files.size());
		sub.setTaskName(Messages.LineageTreeBuilder_16 + startNode.getFullPath());
		for (URI uri : files) {
			if ("map".equals(uri.fileExtension()) || "proc".equals(uri.fileExtension())
					|| "md".equals(uri.fileExtension())) {
				String mapFileID = E4InjectorHelper.getService(ICacheService.class)
						.getSourceId(uri);
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				List<ICrossReference> items = registry
						.find(new RegistryCrossItem.Matcher(mapFileID, fileID, eltID, resourceSet));
				if (!items.isEmpty()) {
					for (ICrossReference i : items) {
						CrossItem crossItem = (CrossItem) i.adapt(CrossItem.class);
						if (crossItem.getProperty().get("containerLevel") != null) {
							for (String s : ((String) crossItem.getProperty()
									.get("containerLevel")).split(",")) {
								startNode.containerLevel.add(s);
							}
						}
						for (CrossItem it : crossItem.getTarget()) {
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}

							Node n = createNode(it, FORWARD, rank);
							LineageDraw2DHelper.ConnectionWrapper w = new LineageDraw2DHelper.ConnectionWrapper(startNode, n);
							Collection<URI> c = filesPerLink.get(w);
							if (c == null) {
								filesPerLink.put(w, c = new HashSet<URI>());
							}
							c.add(uri);
							res.add(n);
						}
					}
				}
			}
			sub.worked(1);
		}
		return res;
	}

	/**
	 * First sighting of an id makes a real node and registers it in all three maps; later
	 * sightings merge container levels into the real node and return the node already held at this
	 * rank, or make a GhostNode there, so X found at rank 1 and again at rank 2 gives a ghost at
	 * rank 2 pointing to the rank 1 node.
	 */
	private Node createNode(CrossItem item, int orientation, Integer rank) {
		Node n = nodeMap.get(item.getId());
		if (n == null) {
			n = new Node(item.getId(), (String) item.getProperty().get("name"),
					(String) item.getProperty().get("level"),
					(String) item.getProperty().get("productCode"), item.getFullPath(), orientation,
					rank, item.getType() == CrossObjectType.METADATALINK,
					(String) item.getProperty().get("containerLevel"));
			nodeMap.put(n.getObjectId(), n);
			HashMap<String, Node> map = idsPerRank.get(rank);
			if (map == null) {
				idsPerRank.put(rank, map = new HashMap<String, Node>());
			}
			map.put(n.getObjectId(), n);
			allNodes.add(n);
		} else {
			// check containerlevels
			String lvls = (String) item.getProperty().get("containerLevel");
			if (lvls != null) {
				for (String s : lvls.split(",")) {
					n.containerLevel.add(s);
				}
			}

			// eventually create ghost
			HashMap<String, Node> map = idsPerRank.get(rank);
			// The rank has no map yet, so it cannot hold this id and a ghost is created directly.
			if (map == null) {
				idsPerRank.put(rank, map = new HashMap<String, Node>());
				map.put(n.getObjectId(), n = new GhostNode(n, orientation, rank));
				allNodes.add(n);
			} else {
				Node nRank = map.get(n.getObjectId());
				if (nRank != null) {
					n = nRank;
				} else {
					map.put(n.getObjectId(), n = new GhostNode(n, orientation, rank));
					allNodes.add(n);
				}
			}
		}
		return n;
	}

	/**
	 * Builds a rank 0 root with id form "elt?fileId=file?"; for a resource contributing UDFs, the
	 * id of the UDF whose source fragment matches this node is used instead, so it matches ids in
	 * the cross-reference registry.
	 */
	private Node createNode(MdNode node) {

		String id = CacheHelper.extractEltID(node) + "?fileId=" + CacheHelper.extractFileID(node) + "?";
		if (node.eResource() instanceof IRegistryService.IRegistrationContribution
				&& ((IRegistryService.IRegistrationContribution) node.eResource()).getContributedRegistries()
						.contains(UDF.class)) {
			for (UDF udf : E4InjectorHelper.getService(IRegistryService.class).getRegistry(UDF.class).getAll()) {
				if (udf.getMdNodeSourceURI().fragment().equals(node.eResource().getURIFragment(node))) {
					 id = CacheHelper.extractEltID(udf.getURI().fragment()) + "?fileId=" + CacheHelper.extractFileID(udf.getURI().fragment()) + "?";
					 break;
				}
			}
		}

		String productCode = null;
		// Product code lookup failures leave null, which getProduct reports as "".
		try {
			productCode = (String) node.evaluateXpathExpressionCached("INTERN_PRODUCT_CODE_GUI", null); //$NON-NLS-1$
		} catch (Exception e) {
		}
		Set<String> levels = new HashSet<String>();
		for (ContainerLevel l : ContainerLevel.values()) {
			try {
				Configuration c = node
						.evaluateXpathExpressionMdNode("INTERNAL_MD_CONTAINER_NODE_" + l.name()); //$NON-NLS-1$
				// A level is recorded only when its container node is this node itself and no
				// earlier root in this build has claimed it.
				if (c instanceof MdNode && c == node && !availableContainerLevels.contains(l)) {
					availableContainerLevels.add(l);
					levels.add(l.getName());
				}
			} catch (Exception e) {
			}
		}
		Node n = new Node(id, node.getName(), node.getLevel().getCode(), productCode, node.getFullPath(false), FULL_DEPTH, 0,
				false, null);
		n.containerLevel.addAll(levels);
		// Overwrites any earlier entry for the id, while the rank 0 map below keeps the first node
		// registered, so a repeated input returns a new node but leaves the earlier one in
		// idsPerRank.
		nodeMap.put(n.getObjectId(), n);
		HashMap<String, Node> map = idsPerRank.get(0);
		if (map == null) {
			idsPerRank.put(0, map = new HashMap<String, LineageTreeBuilder.Node>());
		}
		if (map.get(n.getObjectId()) == null) {
			map.put(n.getObjectId(), n);
		}
		return n;
	}

	/**
	 * For each MdNode input, creates the root and expands targets from rank 1 and sources from
	 * rank -1; other inputs are skipped. A recursiveDepth of 0 or less means no limit; otherwise
	 * nodes are created up to |rank| = recursiveDepth, so depth 2 expands rank 1 nodes and only
	 * checks rank 2 nodes for further links.
	 */
	public Collection<Node> buildTree(IProgressMonitor monitor, Collection inputs, int recursiveDepth)
			throws Exception {
		// Reset per build, so levels and the active level reflect this build, apart from roots
		// kept in rootNodes.
		availableContainerLevels.clear();
		activeLevel = null;
		List<Node> res = new ArrayList<Node>();
		SubMonitor sub = SubMonitor.convert(monitor, 2);
		for (Object o : inputs) {
			if (o instanceof MdNode) {
				Node n = createNode((MdNode) o);
				rootNodes.add(n);
				res.add(n);
				sub.subTask(Messages.LineageTreeBuilder_24);
				res.addAll(synchronizeTarget(n, 1, sub.newChild(1), recursiveDepth));
				sub.worked(1);
				sub.subTask(Messages.LineageTreeBuilder_25);
				res.addAll(synchronizeSource(n, -1, sub.newChild(1), recursiveDepth));
				sub.worked(1);
			}
		}

		// Names that ContainerLevel.getByName does not know are ignored.
		for (Node n : rootNodes) {
			for (String s : n.getContainerLevelNames()) {
				ContainerLevel l = ContainerLevel.getByName(s);
				if (l != null) {
					availableContainerLevels.add(l);
				}
			}
		}

		if (availableContainerLevels.size() > 0) {
			for (ContainerLevel l : availableContainerLevels) {
				// Picks the highest enum ordinal among available levels; with none available,
				// activeLevel stays null.
				if (activeLevel == null || activeLevel.ordinal() < l.ordinal()) {
					activeLevel = l;
				}
			}
		}

		return res;
	}

	public Collection<ContainerLevel> getAvailableLevels() {
		return availableContainerLevels;
	}

	public ContainerLevel getActiveContainerLevel() {
		return activeLevel;
	}

	/**
	 * Links startNode to each target both ways and recurses while depth allows; a node that is not
	 * expanded is marked synchronized only when hasTarget finds nothing, so readNext can still
	 * expand it later. Progress budget is the number of ranks still allowed below depth, or
	 * open-ended when depth is unlimited or already reached.
	 */
	private Collection<Node> synchronizeTarget(Node startNode, Integer rank, IProgressMonitor monitor, int depth)
			throws InterruptedException {
		Set<Node> res = new HashSet<Node>();
		SubMonitor sub = null;
		if (depth <= 0) {
			sub = SubMonitor.convert(monitor);
		} else {
			if (Math.abs(rank) + 1 <= depth) {
				sub = SubMonitor.convert(monitor, depth - (Math.abs(rank) + 1));
			} else {
				sub = SubMonitor.convert(monitor);
			}
		}
		for (Node n : getTargets(startNode, rank, sub.newChild(1))) {
			// Cancellation surfaces as CancellationException here and as InterruptedException in
			// the checks below, so callers must handle both.
			if (monitor != null && monitor.isCanceled()) {
				throw new CancellationException();
			}
			res.add(n);
			if (!startNode.getTargets().contains(n)) {
				startNode.getTargets().add(n);
			}

			if (!n.getSources().contains(startNode)) {
				n.getSources().add(startNode);
			}

			if (!(n instanceof GhostNode)) {
				// Keeps nodeMap pointing at the real node; ghosts must never replace it, since
				// createNode builds ghosts from this entry.
				nodeMap.put(n.getObjectId(), n);
			}

			// recursivity
			if (!(n instanceof GhostNode) && (depth <= 0 || Math.abs(rank) + 1 <= depth)) {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				res.addAll(synchronizeTarget(n, rank + 1, sub.newChild(1), depth));
			} else {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				// Ghosts always report false, so they are marked synchronized and readNext never
				// expands them.
				if (!hasTarget(n, sub.newChild(1))) {
					n.syncTrg = true;
				}
			}
		}
		// Marked even when no target was found, so readNext will not query this node again.
		startNode.syncTrg = true;
		return res;
	}

	/**
	 * Mirror of synchronizeTarget toward sources, with ranks decreasing from -1; the depth test
	 * uses |rank| so both directions stop at the same distance.
	 */
	private Collection<Node> synchronizeSource(Node startNode, Integer rank, IProgressMonitor monitor, int depth)
			throws InterruptedException {
		Set<Node> res = new HashSet<Node>();
		SubMonitor sub = null;
		if (depth <= 0) {
			sub = SubMonitor.convert(monitor);
		} else {
			if (Math.abs(rank) + 1 <= depth) {
				sub = SubMonitor.convert(monitor, depth - (Math.abs(rank) + 1));
			} else {
				sub = SubMonitor.convert(monitor);
			}
		}
		for (Node n : getSources(startNode, rank, sub.newChild(1))) {
			if (monitor != null && monitor.isCanceled()) {
				throw new CancellationException();
			}
			if (!startNode.getSources().contains(n)) {
				startNode.getSources().add(n);
			}
			if (!n.getTargets().contains(startNode)) {
				n.getTargets().add(startNode);
			}
			res.add(n);

			if (!(n instanceof GhostNode)) {
				nodeMap.put(n.getObjectId(), n);
			}

			if (!(n instanceof GhostNode) && (depth <= 0 || Math.abs(rank) + 1 <= depth)) {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				res.addAll(synchronizeSource(n, rank - 1, sub.newChild(1), depth));
			} else {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				// A node whose sources exist but lie past the depth limit stays unsynchronized,
				// which lets readNext fetch them later.
				if (!hasSource(n, sub)) {
					n.syncSrc = true;
				}
			}
		}
		// Set after the loop, so a cancellation thrown mid-loop leaves startNode unsynchronized
		// and it can be read again.
		startNode.syncSrc = true;
		return res;
	}
}
