/*
 * Builds an SWT view of a lineage graph: a tuning bar on top and, below it, a sash holding two
 * checkbox filter trees, a Draw2D canvas, and a tree of the model files behind the selected graph
 * element. setInput copies the input and calls performAnalyze. performAnalyze rebuilds the
 * LineageTreeBuilder inside a progress dialog, hands the nodes to LineageDraw2DHelper, refills the
 * filter trees through refreshFiltersContent and then calls filterGraph. filterGraph reads the
 * shared nodesByURI and ghosts maps, collects checked files, checked nodes with their ghosts, and
 * nodes outside the current container level, and passes them to the helper. The object is also the
 * graph's selection provider, reading the selection from the helper; its listeners update the file
 * tree decorations and the toolbar buttons. createContent must run before setInput, because the
 * analysis writes into the viewers it creates.
 */
package com.zenriza.cross.ui;

import com.zenriza.cross.ContainerLevel;
import com.zenriza.cross.ui.LineageDraw2DHelper.ConnectionWrapper;
import com.zenriza.cross.ui.LineageTreeBuilder.GhostNode;
import com.zenriza.cross.ui.LineageTreeBuilder.Node;
import com.zenriza.cross.ui.editor.CrossRefEditorInput;
import com.zenriza.cross.ui.editor.CrossRefLabelProvider;
import com.zenriza.ui.custom.out.Util;
import com.zenriza.ui.custom.out.patch.FileDialogPatch;
import com.semarchy.xdi.designer.core.utils.URIUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Selection reads and writes are delegated to draw2DHelper, and registered listeners hear of a
 * change only when notifyListeners runs.
 */
public class LineageUI  implements ISelectionProvider{

	//[s] RotatedButton helper class
	
	/* 
	 * A button that is draw vertically (rotated 90 degrees if you prefer)
	 * This just make it easy/nicer to define "hidden" boxes at the edge of a composite/sashForm.
	 * 
	 * The label is drawn and the widget sizes itself according to its text 
	 * 
	 */
	public class RotatedButton extends Canvas {

		private String text;
		/**
		 * Preferred size cached by computeSize on its first call; width and height are swapped
		 * from the text extent because the label is drawn vertically.
		 */
		private Point sz = null;
		/**
		 * True while the mouse is over the button; it picks the border colour in the paint
		 * listener and is toggled by the MouseEnter and MouseExit listeners, each of which
		 * redraws.
		 */
		private boolean hovered = false;
		
		/**
		 * Creates a new button
		 * @param parent - parent composite of the constructed button
		 * @param style - SWT style passed to super class
		 * @param txt - text to draw in the button, rotated from left bottom-corner to top right corner
		 */
		public RotatedButton(Composite parent, int style,String txt) {
			// DOUBLE_BUFFERED is OR-ed into whatever style the caller passes, so the redraws on
			// every hover change do not flicker.
			super(parent, style | SWT.DOUBLE_BUFFERED);
			
			this.text = txt;
			
			setCursor(Cursors.HAND);
			
			// Each paint draws a border inset by one pixel, then draws the text under a transform
			// rotated by 270 degrees so that it reads from bottom to top.
			addPaintListener(e->{
				
				e.gc.setFont(e.display.getSystemFont());
				
				Rectangle r = getClientArea();
			    e.gc.setAdvanced(true);
				if (hovered){
					e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
				}else{
					e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_GRAY));
				}
				e.gc.setAntialias(SWT.ON);
				e.gc.drawRectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
				
				e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
			    Transform tr = new Transform(e.display);
			    Point p = e.gc.stringExtent(text);
			    // Swapped so that p.x is the text height and p.y its width, matching the rotated
			    // drawing.
			    p = new Point(p.y,p.x);
			    tr.translate(5,5);
			    // After this rotation the x axis points up the button, so drawing at x = -3 -
			    // width starts the string 3 + width pixels below the translated origin and runs it
			    // upward to 3 pixels below it.
			    tr.rotate(270f);
			    e.gc.setAdvanced(true);
			    e.gc.setTransform(tr);
			    e.gc.drawString(text, -3 -p.y,-3);
			    // Transform holds an operating system resource, so it is disposed after every
			    // paint.
			    tr.dispose();
			});
			
			addListener(SWT.MouseEnter, event->{
				hovered = true;
				redraw();
			});
			addListener(SWT.MouseExit, event->{
					hovered = false;
					redraw();
			});
		}
		
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			// Hints are ignored. The size comes from the text padded by a space on each side plus
			// 5 pixels, swapped for vertical drawing. Example: an extent of 60x15 becomes 65x20,
			// and the button reports 20 wide by 65 high.
			if (sz == null){
				GC gc = new GC(getDisplay());
				Point pt = gc.stringExtent(" "+text+" ");
				pt.x +=5;
				pt.y +=5;
				sz = new Point(pt.y,pt.x);
				// The temporary GC exists only for measuring, so it is disposed as soon as the
				// extent is known.
				gc.dispose();
			}
			return sz;
		}
	}
	
	//[e] RotatedButton helper class
	
	
	//[s] Helpers for Graphical Viewers
	
	private class ResourceContentProvider implements ITreeContentProvider {
		
		/**
		 * Files from the last getElements call; getChildren keeps only members lying on the path
		 * to one of them, and inputChanged empties the list.
		 */
		List<IFile> files = new ArrayList<>();
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput,Object newInput) {
			files.clear();
		}
		
		@Override
		public void dispose() { }
		
		@Override
		public boolean hasChildren(Object element) {
			// Any container with at least one member reports children, even if getChildren would
			// filter all of them out; a CoreException counts as no children.
			if (element instanceof IContainer){
				try {
					if (((IContainer)element).members().length > 0){ 
						return true;
					 }else{
						 return false;
					 }
				} catch (CoreException e) {
					logger.debug("Error getting members",e);
					return false;
				}
			}
			return false;
		}
		
		@Override
		public Object getParent(Object element) {
			// Projects are the roots of this tree, so they have no parent.
			if (element instanceof IProject){
				return null;
			}else if (element instanceof IResource){
				return ((IResource)element).getParent();
			}
			return null;
		}
		
		@Override
		public Object[] getElements(Object inputElement) {
			// The input is a collection mixing IFile and EMF URI entries. URIs are converted to
			// files and other types are ignored, and only the distinct projects of those files
			// become roots.
			files.clear();
			Set<IResource> roots = new HashSet<>();
			for (Object p : (Collection<Object>)inputElement) {
				IFile f = null;
				if (p instanceof IFile){
					files.add(f = (IFile)p);
				}else if (p instanceof URI){
					// A null conversion result is still stored in files, but it adds no root and
					// getChildren skips it.
					files.add(f = Util.convertEMFURIToFile((URI)p));
				}
				if (f != null){
					roots.add(f.getProject());
				}
			}
			return roots.toArray(new Object[roots.size()]);
		}
				
		@Override
		public Object[] getChildren(Object parentElement) {
			if (!(parentElement instanceof IContainer)) return null;
			
			List<IResource> l = new ArrayList<>();
			try {
				// A member is kept if, for some listed file in the same project, the member's
				// project-relative path is a prefix of that file's. Example: with only a/b/x.xml
				// listed, folder a is kept and folder c is dropped, and expanding a keeps b.
				for (IResource r : ((IContainer)parentElement).members()) {
					for (IFile f : files) {
						if (f == null) continue;
						if (f.getProject() == ((IResource)parentElement).getProject() 
								&& r.getProjectRelativePath().isPrefixOf(f.getProjectRelativePath())){
							l.add(r);
							// break stops at the first matching file, so each member is added only
							// once.
							break;
						}
					}
				}
			} catch (CoreException ex) {
				logger.debug("Unexpected",ex);
			}
			return l.toArray(new Object[l.size()]);
		}
	}
	
	/**
	 * Case-insensitive wildcard filter driven by a Text. It is also that Text's modify listener,
	 * so typing refreshes the viewer it last filtered.
	 */
	private class ResourceViewerFilter extends ViewerFilter implements ModifyListener {

		private Text filterWidget;
		/**
		 * Captured in select, so modifyText can refresh only after the viewer has filtered at
		 * least once.
		 */
		private Viewer viewer;

		public ResourceViewerFilter(Text filterWidget) {
			this.filterWidget = filterWidget;
		}
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, 	Object element) {
			this.viewer = viewer;
			// Both the pattern and the label are upper-cased, '*' becomes '.*' and every other
			// character stands for itself. A blank filter accepts every element.
			String pattern = filterWidget.getText().toUpperCase();
			if (pattern == null || pattern.trim().isEmpty()){
				return true;
			}
			// Wrapping the pattern makes it match anywhere in the label. Example: 'cust*id'
			// matches 'MyCustomerId', and 'id(' only a label that holds 'ID('.
			pattern = ".*"+Pattern.quote(pattern).replace("*","\\E.*\\Q") + ".*";
			String elt = labelProvider.getText(element).toUpperCase();
			if (elt.matches(pattern)){
				return true;
			}else if (element instanceof IContainer){
				for (Object o :((ITreeContentProvider)((ContentViewer)viewer).getContentProvider()).getChildren(element)) {
					if (select(viewer,element,o)){
						return true;
					}
				}
				return false;
			}
			return false;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			if (viewer != null){
				viewer.refresh();
			}				
		}
	}
	
	/**
	 * Tree content of lineage nodes: the input is a collection of Nodes, and children come from
	 * Node.getChildren. Shared by the nodes filter tree and the outline search bar's navigator
	 * content.
	 */
	public static class NodeContentProvider implements ITreeContentProvider {
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
		
		@Override
		public void dispose() { }
		
		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof Node){
				return !((Node)element).getChildren().isEmpty();
			}
			return false;
		}
		
		@Override
		public Object getParent(Object element) {
			if (element instanceof Node){
				return ((Node)element).getParent();
			}
			return null;
		}
		
		@Override
		public Object[] getElements(Object inputElement) {
			Collection c = (Collection)inputElement;
			return c.toArray(new Object[c.size()]);
		}
		
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Node){
				Collection c = ((Node)parentElement).getChildren();
				return c.toArray(new Object[c.size()]);
			}
			return null;
		}
	}
	
	//[e] Helpers for Graphical Viewers
	private ILabelProvider labelProvider = null;
	/**
	 * Owned copy of the list passed to setInput; performAnalyze passes it to buildTree.
	 */
	private List<Object> input;
	
	/**
	 * Returns the builder from the latest performAnalyze, or null before the first one.
	 */
	public LineageTreeBuilder getSynchronizer() {
		return synchronizer;
	}
	
	/**
	 * One CrossRefLabelProvider is shared by every viewer here and by the Draw2D helper, which
	 * also receives this object.
	 */
	public LineageUI() {
		labelProvider = new CrossRefLabelProvider();
		draw2DHelper =  new LineageDraw2DHelper(labelProvider, this);
	}
	
	/**
	 * Sash children are created in the order filter trees, graph, detail. The weights 20/100/20
	 * apply in that order, and the rotated buttons index the weights the same way.
	 */
	public Composite createContent(Composite parent) {
		
		Composite main = new Composite(parent,SWT.NONE);
		main.setLayout(new GridLayout());
		
		Composite tuning =  createTuningComposite(main);
		tuning.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true, false));
		
		SashForm sash = new SashForm(main, SWT.HORIZONTAL);
		sash.setLayout(new GridLayout(3, false));
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createFilterViewer(sash).setLayoutData(new GridData(SWT.BEGINNING,SWT.FILL,false, true));
		
		// The graph composite has three columns: the filter toggle button, the canvas and the
		// detail toggle button.
		Composite c = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(3,false);
		c.setLayout(gl);
		gl.horizontalSpacing = 1;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		c.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true, true));
		createGraphViewer(c);
		
		createDetail(sash).setLayoutData(new GridData(GridData.END,SWT.FILL,false, true));
		
		sash.setWeights(new int[] {20,100,20});
		return main;
	}
	
	/**
	 * Builds the tree of model files touched by the selected graph element. Its input is reset by
	 * a selection listener on this provider, and a double-click opens the chosen file in an
	 * editor.
	 */
	private Control createDetail(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		
		// A StackLayout with a single child, which is always the top control.
		StackLayout layout = new StackLayout();
		c.setLayout(layout);
		
		final Composite nodeComposite = new Composite(c,SWT.NONE);
		layout.topControl = nodeComposite;
		
		GridLayout gl = new GridLayout();
		nodeComposite.setLayout(gl);
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 1;
		
		Text modelFilter = new Text(nodeComposite, SWT.BORDER);
		modelFilter.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true, false));

		final TreeViewer modelViewer = new TreeViewer (nodeComposite, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL  | SWT.BORDER );
		modelViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Every level is expanded whenever the input is set.
		modelViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		modelViewer.setContentProvider(new ResourceContentProvider());		
		modelViewer.setLabelProvider(labelProvider);
		// Sorts by resource name ignoring case; every element is an IResource because the content
		// provider only returns resources.
		modelViewer.setSorter(new ViewerSorter(){
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return ((IResource)e1).getName().toLowerCase().compareTo(((IResource)e2).getName().toLowerCase());
			}
		});
		ResourceViewerFilter resourceFilter = null;
		// The same filter object is registered both as the viewer filter and as the Text's modify
		// listener.
		modelViewer.addFilter( resourceFilter = new  ResourceViewerFilter(modelFilter));
		modelFilter.addModifyListener(resourceFilter);
		
		
		// Custom drawing of items, so that the incoming and outgoing markers from decorator can
		// precede the normal icon and label.
		Listener  decorationListener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
	            case SWT.MeasureItem: {
	            	measureItem(event);
	                break;
	            }
	            case SWT.PaintItem: {
	            	paintItem(event);
	                break;
	            }
	            case SWT.EraseItem: {
	            	eraseItem(event);
	                break;
	            }
	            }
			}

			private void eraseItem(Event event) {
				// Clearing these detail bits stops the tree from drawing the item's own foreground
				// and background, leaving paintItem to draw the icon and text.
				event.detail &= ~SWT.FOREGROUND;
				event.detail &= ~SWT.BACKGROUND;
            }

			private void paintItem(Event event) {
				TreeItem item = (TreeItem) event.item;
				List<Image> decorationImages = decorator.getDecorationImage(item.getData());
				Image itemImage = ((ILabelProvider)modelViewer.getLabelProvider()).getImage(item.getData());
				// offset ends up as the width of the widest decoration. Every decoration is drawn
				// at the same left position, and the label image and text start after that offset.
				int offset = 0;
				if (decorationImages != null){
					for (Image i : decorationImages) {
						event.gc.drawImage(i, event.x + 1, event.y + 1);
						offset = Math.max(offset,i.getImageData().width);						
					}
				}
				if (itemImage != null){
					event.gc.drawImage(itemImage, event.x + 1 + offset, event.y + 1 );
					offset += itemImage.getImageData().width;
				}
				event.gc.drawText(((ILabelProvider)modelViewer.getLabelProvider()).getText(item.getData()), event.x + offset , event.y + 2);
            }

			// Widens the item only by the first decoration's width, which fits paintItem because
			// all decorations share one position.
			private void measureItem(Event event) {
				TreeItem item = (TreeItem) event.item;
	            List<Image> im = decorator.getDecorationImage(item.getData());
	            if (im != null && !im.isEmpty()){
	            	event.width += im.get(0).getImageData().width;
	            }
            }
		};
		
		modelViewer.getTree().addListener(SWT.MeasureItem,decorationListener);
		modelViewer.getTree().addListener(SWT.PaintItem,decorationListener);
		modelViewer.getTree().addListener(SWT.EraseItem, decorationListener);
		
		
		// On every graph selection change, clears the decorations and rebuilds the file tree
		// input. For a Node, it uses the model URIs on the paths to each source and each target,
		// keeping incoming and outgoing separate for the icons. For a ConnectionWrapper, it uses
		// the files recorded for that link.
		addSelectionChangedListener(event->{
			Set l = new HashSet<>();
			decorator.outgoing.clear();
			decorator.incoming.clear();
			if (!event.getSelection().isEmpty()) {
				Object o =  ((IStructuredSelection)event.getSelection()).getFirstElement();
				if (o instanceof Node){
					Node node = (Node)o;
					Set<URI> incoming = new HashSet<>();
					Set<URI> outgoing = new HashSet<>();
					for (Node src : node.getSources()){
						incoming.addAll(synchronizer.getModelsPath4Source(node, src));
					}
					for (Node trg : node.getTargets()){
						outgoing.addAll(synchronizer.getModelsPath4Target(node,trg));
					}
					// Decorator sets hold workspace paths, because DecoratorHelper compares them
					// with IResource.getFullPath of the tree elements; the viewer input keeps the
					// URIs.
					decorator.incoming.addAll(incoming.stream().map(this::adaptUriToWkspPath).collect(Collectors.toSet()));
					decorator.outgoing.addAll(outgoing.stream().map(this::adaptUriToWkspPath).collect(Collectors.toSet()));
					l.addAll(incoming);
					l.addAll(outgoing);
				}else if (o instanceof ConnectionWrapper){
					l.addAll(synchronizer.filesPerLink.get(o));
				}
			}
			// An empty selection, or any other element type, yields an empty set and clears the
			// tree.
			modelViewer.setInput(l);
			c.layout(true);
		});
		
		// Each selected IFile is converted to an EMF URI and opened with the editor registered for
		// its file name. A failure on one file is logged and the loop moves on to the next.
		IDoubleClickListener openModelListener = event -> {
			if (event.getSelection().isEmpty()) return;
			
			for (Object o :((IStructuredSelection)event.getSelection()).toList()) {
				if (o instanceof IFile){
					try {
						URI uri = Util.convertIFileToEMFURI((IFile)o);
						IEditorDescriptor d = IDE.getEditorDescriptor(uri.lastSegment());
						IEditorInput editorInput = new URIEditorInput(uri); 
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(editorInput, d.getId());
					} catch (Exception ex) {
						logger.warn("unexpected",ex);
					}
				}
			}
		};
		
		modelViewer.addDoubleClickListener(openModelListener);
		return c;
	}
	
	/**
	 * Converts a model URI into the IPath form that the decorator compares with
	 * IResource.getFullPath.
	 */
	private IPath adaptUriToWkspPath(URI uri) {
		return URIUtils.toPath(uri);
	}

	/**
	 * Holds the workspace paths of the models on the incoming and outgoing side of the selected
	 * node, as filled by the createDetail selection listener.
	 */
	private class DecoratorHelper {
		Set incoming = new HashSet<>();
		Set outgoing = new HashSet<>();
		
		public void dispose() {
			incoming.clear();
			outgoing.clear();
		}
		
		private Object adaptToWorkspacePath(Object element){
			if (element instanceof IResource){
				IResource resource = (IResource) element;
				return resource.getFullPath();
			}
			return element;
		}
		
		public List<Image> getDecorationImage(Object element){
			// mode adds 1 for incoming and 10 for outgoing, so 0, 1, 10 and 11 cover every
			// combination. The value 11 yields both icons, incoming first.
			int mode = 0;
			Object adapter = adaptToWorkspacePath(element);
			if (incoming.contains(adapter)) mode++;
			if (outgoing.contains(adapter))  mode +=10;
			List<Image> l = new ArrayList<>();
			switch (mode) {
	
			case 1:{
				l.add(imageRegistry.get(INCOMING_ICON));
				break;
			}
			case 10:{
				l.add(imageRegistry.get(OUTGOING_ICON));
				break;
			}
			case 11:{
				l.add(imageRegistry.get(INCOMING_ICON));
				l.add(imageRegistry.get(OUTGOING_ICON));
				break;
			}
			// An element found in neither set gets the shared empty list, so no decoration is
			// drawn.
			default:return Collections.emptyList();
			}			
			return l;
		}
	}
	/**
	 * Shared by the tree paint listener and the selection listener that fills it.
	 */
	private DecoratorHelper decorator = new DecoratorHelper();
	
	/**
	 * Builds two stacked checkbox trees: the upper one lists the workspace resources of the
	 * analysed model files, and the lower one lists the graph nodes. Checking or unchecking in
	 * either tree calls filterGraph.
	 */
	private Control createFilterViewer(Composite parent) {
		
		Composite c = new Composite(parent,SWT.NONE);
		c.setLayout(new FillLayout(SWT.VERTICAL));
		
		ICheckStateListener checkListener = (event->filterGraph());
	
		GridLayout gl = new GridLayout();
		
		Composite cc = new Composite(c,SWT.NONE);
		
		cc.setLayout(gl);
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 1;
		
		Text rfilter = new Text(cc, SWT.BORDER);
		rfilter.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true, false));
		// Typing refreshes the filter and expands everything, so matches deep in the tree become
		// visible.
		rfilter.addModifyListener(e->{
			filesViewer.refresh();
			filesViewer.expandAll();
		});
		
		filesViewer = new  CheckboxTreeViewer(cc,  SWT.H_SCROLL | SWT.V_SCROLL  | SWT.BORDER);
		filesViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		filesViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		filesViewer.setContentProvider(new ResourceContentProvider());
		filesViewer.addCheckStateListener(checkListener);
		filesViewer.setLabelProvider(labelProvider);
		filesViewer.setSorter(new ViewerSorter(){
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return ((IResource)e1).getName().toLowerCase().compareTo(((IResource)e2).getName().toLowerCase());
			}
		});
		// The input is the live key set of nodesByURI. That map is only cleared and refilled,
		// never replaced, so after a refresh the viewer always shows its current URIs.
		filesViewer.setInput(nodesByURI.keySet());
		// Same wildcard rule as ResourceViewerFilter, bound to rfilter and filesViewer.
		filesViewer.addFilter(new ViewerFilter(){

			@Override
			public boolean select(Viewer viewer, Object parentElement,Object element) {
				String pattern = rfilter.getText().toUpperCase();
				if (pattern == null || pattern.trim().isEmpty()){
					return true;
				}
				pattern = ".*"+Pattern.quote(pattern).replace("*","\\E.*\\Q") + ".*";
				String elt = labelProvider.getText(element).toUpperCase();
				if (elt.matches(pattern)){
					return true;
				}else if (element instanceof IContainer){
					for (Object o :((ITreeContentProvider)filesViewer.getContentProvider()).getChildren(element)) {
						if (select(viewer,element,o)){
							return true;
						}
					}
					return false;
				}
				return false;
			}
			
		});
		// gl now points to the second section's layout; the first section keeps its own GridLayout
		// object.
		cc = new Composite(c,SWT.NONE);
		cc.setLayout(gl = new GridLayout());
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginWidth = 0;
		gl.verticalSpacing = 1;
		

		Text filter = new Text(cc, SWT.BORDER);
		filter.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true, false));
		filter.addModifyListener(e->{
			contentFilterViewer.refresh();
			contentFilterViewer.expandAll();
		});
		
		contentFilterViewer = new  CheckboxTreeViewer(cc,  SWT.H_SCROLL | SWT.V_SCROLL  | SWT.BORDER);
		contentFilterViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		contentFilterViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		contentFilterViewer.setLabelProvider(labelProvider);
		contentFilterViewer.addCheckStateListener(checkListener);
		// Selecting a node in this tree reveals it in the graph.
		contentFilterViewer.addSelectionChangedListener(e->{
			draw2DHelper.reveal(e.getSelection());
		});
		
		// The input is a collection of Nodes, and children come from Node.getChildren.
		contentFilterViewer.setContentProvider(new NodeContentProvider());
		
		// GhostNodes never appear in this tree. Other elements are treated as Nodes and are shown
		// only when their container level names include the current level's name, or always when
		// no level is known.
		contentFilterViewer.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement,	Object element) {
				if (element instanceof GhostNode){
					return false;
				}
				ContainerLevel l = getContainerLevel();
				if (l != null){
					return ((Node)element).getContainerLevelNames().contains(l.getName());
				}
				return true;
			}
		});
		// Same wildcard rule as the resource trees, except that any element failing the match is
		// kept when a descendant matches.
		contentFilterViewer.addFilter(new ViewerFilter() {
			
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				String pattern = filter.getText().toUpperCase();
				if (pattern == null || pattern.trim().isEmpty()){
					return true;
				}
				pattern = ".*"+Pattern.quote(pattern).replace("*","\\E.*\\Q") + ".*";
				String elt = labelProvider.getText(element).toUpperCase();
				if (elt.matches(pattern)){
					return true;
				}else { 
					for (Object o : ((ITreeContentProvider)contentFilterViewer.getContentProvider()).getChildren(element)) {
						if (select(viewer,element,o)){
							return true;
						}
					}
					return false;
				}
			}
		});
			
		// Orders nodes by label, case-sensitively, unlike the resource trees.
		contentFilterViewer.setSorter(new ViewerSorter(){
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return ((Node)e1).getLabel().compareTo(((Node)e2).getLabel());
			}
		});
		
		return c;
	}
	
	/**
	 * Collects the list passed to hideFigure: the URIs of model files under each checked resource,
	 * each checked node with its ghosts, and, when a container level is known, each root node
	 * outside that level.
	 */
	public void filterGraph() {
		List<Object> l = new ArrayList<>();
		Map<URI, IFile> fileMap = new HashMap<>();
		// Maps each analysed URI to its workspace file once, so the checked-resource loop can
		// compare full paths. A URI with no workspace file maps to null and no check hides it.
		for (URI u :(Collection<URI>)filesViewer.getInput()) {
			fileMap.put(u,Util.convertEMFURIToFile(u));
		}
		for (Object o : filesViewer.getCheckedElements()) {
			IPath p = ((IResource)o).getFullPath();
			for (URI u : fileMap.keySet()) {
				// A checked folder selects every file below it, and a checked file selects itself.
				// Example: checking /P/models adds the URIs whose files are /P/models/a.xml or
				// /P/models/sub/b.xml.
				if (fileMap.get(u) != null && p.isPrefixOf(fileMap.get(u).getFullPath())){
					l.add(u);
				}
			}
		}
		for (Object o : contentFilterViewer.getCheckedElements()) {
			l.add(o);
			// ghosts maps a base node to its GhostNodes (filled by refreshFiltersContent), so a
			// checked node brings its ghost copies along.
			Collection c = ghosts.get(o);
			if (c != null){
				l.addAll(c);
			}
		}
		
		boolean needLayout = false;
		ContainerLevel lvl = getContainerLevel();
		if (lvl != null){
			for (Object o : (Collection)contentFilterViewer.getInput()) {
				if (o instanceof Node){
					Node node = (Node) o;
					if (!node.getContainerLevelNames().contains(lvl.getName())){
						l.add(o);
						// Adding a node under the level rule is the only case that triggers
						// layout2 afterwards.
						needLayout = true;
					}
				}
			}
		}else{
			// With no container level, a warning is logged and the level rule is skipped.
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING,"com.zenriza.lineage.ui",Messages.LineageUI_43)); //$NON-NLS-1$
		}
		draw2DHelper.hideFigure(l,nodesByURI);
		
		if (needLayout){
			draw2DHelper.layout2();
		}
	}

	/**
	 * Fills the three-column graph composite: a rotated button that folds the filter side of the
	 * sash, the Draw2D canvas, and a rotated button that folds the detail side.
	 */
	private void createGraphViewer(Composite parent) {
	
		RotatedButton filterBt = new  RotatedButton(parent,SWT.PUSH,Messages.LineageUI_44);
		filterBt.setToolTipText(Messages.LineageUI_45);
		filterBt.addListener(SWT.MouseDown, e->{
			// The button's parent is the graph composite and that composite's parent is the sash,
			// so this cast depends on the nesting built in createContent.
			SashForm s = (SashForm)((Control)e.widget).getParent().getParent();
			int[] old = s.getWeights();
			int all = old[0]+old[1]+old[2];
			// Toggles the first pane between 0 and 20% of the total weight, moving the space to or
			// from the graph. Example: from 20/100/20 (total 140) a click gives 0/120/20, and the
			// next click gives 28/92/20.
			if (old[0] == 0){
				s.setWeights(new int[] {20 * all / 100, old[1] -  20 * all / 100 ,old[2]});
			}else{
				s.setWeights(new int[] {0, all - old[2],old[2]});
			}
		});
		filterBt.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false, true));
		
		// Freeform viewport showing the helper's root figure, with scroll bars always visible. Draw2D
		// 3.2 refuses SWT.BORDER on a FigureCanvas.
		FigureCanvas f = new FigureCanvas(parent, SWT.DOUBLE_BUFFERED | SWT.H_SCROLL);
		f.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true, true));
		f.setViewport(new FreeformViewport());
		f.setBackground(ColorConstants.white);
		f.setContents(draw2DHelper.getRootFigure());
		f.setScrollBarVisibility(FigureCanvas.ALWAYS);

		RotatedButton modelsBt = new  RotatedButton(parent,SWT.PUSH,Messages.LineageUI_46);
		modelsBt.setToolTipText(Messages.LineageUI_47);
		modelsBt.addListener(SWT.MouseDown, e->{
			SashForm s = (SashForm)((Control)e.widget).getParent().getParent();
			int[] old = s.getWeights();
			int all = old[0]+old[1]+old[2];
			// Same toggle for the detail pane: from 20/100/20 a click gives 20/120/0, and the next
			// click gives 20/92/28.
			if (old[2] == 0){
				s.setWeights(new int[] {old[0], old[1] - 20 * all / 100 ,20 * all / 100 });
			}else{
				s.setWeights(new int[] {old[0],  all - old[0],0});
			}
		});
		modelsBt.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false, true));

		// Kept so getMainControl can return it; it also receives the zoom listeners.
		canvas = f;
		
		// Ctrl plus the mouse wheel steps the zoom, and the key listener only tracks whether Ctrl
		// is down.
		ZoomHandler zoomHandler = new ZoomHandler();
		canvas.addMouseWheelListener(zoomHandler);
		canvas.addKeyListener(zoomHandler);
	}
	
	/**
	 * Tracks Ctrl through key events on the canvas, because the wheel handler reads that flag
	 * rather than the wheel event's state mask.
	 */
	private class ZoomHandler implements MouseWheelListener, KeyListener{
		private boolean ctrlPressed = false;
		
		@Override
	    public void keyPressed(KeyEvent e) {
	        // Either the Ctrl key itself or any key pressed while Ctrl is held sets the flag.
	        if (((e.stateMask & SWT.CTRL) != 0) || e.keyCode == SWT.CTRL) {
	        	this.ctrlPressed = true;
	        }
	    }

	    @Override
	    public void keyReleased(KeyEvent e) {
	    	 // The same test on release clears the flag.
	    	 if (((e.stateMask & SWT.CTRL) != 0) || e.keyCode == SWT.CTRL) {
	        	this.ctrlPressed = false;
	        }
	    }
	    
	    @Override
		public void mouseScrolled(MouseEvent e) {
	    	if (ctrlPressed) {
		    	// The zoom combo's index is the current step. The wheel moves one step through
		    	// ZOOM_VALUES, and because select does not fire the combo's listener, performZoom
		    	// is called here directly. Example: at index 5 ('100%'), scrolling up selects
		    	// '125%' and zooms to 1.25; the index never goes below 0 or past the last entry.
		    	int i = zoomCbo.getSelectionIndex();
		    	if(e.count > 0) {
		    		if (i+1 < ZOOM_VALUES.length) {
		    		    zoomCbo.select(i + 1);
			            String zoomLabel = ZOOM_VALUES[i+1];
			            float zoomValue = Float.valueOf(zoomLabel.replace("%", "")) / 100;
				    	draw2DHelper.performZoom(zoomValue);
		    		}
		    	}else {
		    		if (i > 0) {
		    			zoomCbo.select(i - 1);
			            String zoomLabel = ZOOM_VALUES[i-1];
			            float zoomValue = Float.valueOf(zoomLabel.replace("%", "")) / 100;
				    	draw2DHelper.performZoom(zoomValue);
		    		}
		    	}
	    	}
	    }
	}
	
	/**
	 * Builds the top bar: the depth combo, the toolbar, the zoom combo and the container level
	 * combo. The level combo stays hidden until an analysis finds more than one level.
	 */
	private Composite createTuningComposite(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout gl = null;
		main.setLayout(gl = new GridLayout(4,false));
		gl.marginHeight = 0;
		
		Composite c = new Composite(main,SWT.NONE);
		c.setLayout(gl = new GridLayout(2,false));
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		
		Label l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.LineageUI_52);
		Combo cbo = new Combo(c, SWT.BORDER);
		cbo.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false, false));
		// Index 0 is a non-numeric item mapped to FULL_DEPTH, and indexes 1 to 3 equal their depth.
		// Selecting index 1 matches the default depth of 1 in OptionsBean.
		cbo.setItems(new String[] { Messages.LineageUI_53,"1","2","3"});
		cbo.select(1);
		cbo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = ((Combo) e.widget).getSelectionIndex();
				if (i == 0){i = LineageTreeBuilder.FULL_DEPTH;}
				options.depth = i;
			}
		});
		
		// Accepts an edit only if the resulting text parses as an int or equals item 0 exactly.
		// Example: typing '4' is allowed, and typing 'a' is refused.
		cbo.addVerifyListener(e->{
			Combo combo =(Combo)  e.getSource();
			String oldS = combo.getText();
		    String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
		    try {
		    	Integer.parseInt(newS);
		    } catch(Exception ex) {
		        e.doit = combo.getItem(0).equals(newS);
		    }
		});
		
		// Typed numbers set depth directly. For item 0's text the parse fails, the failure is
		// logged at debug level, and depth is left unchanged here.
		cbo.addModifyListener(e->{
			try {
				options.depth = Integer.parseInt(((Combo) e.widget).getText());
			} catch (Exception ex) {
				logger.debug("unexpected",ex);
			}
		});
		
		ToolBar tb = new ToolBar(main,SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false, false));
		
		ToolItem b = new ToolItem(tb, SWT.PUSH);
		b.setToolTipText(Messages.LineageUI_57);
		b.setImage(imageRegistry.get(ICON_RESET));
		// Reruns the analysis with the current input and depth, then calls each refresh listener
		// with an empty Event; SafeRunner keeps one failing listener from stopping the rest.
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				performAnalyze();
				for (Listener l : refreshListeners) {
					SafeRunner.run(new ISafeRunnable() {
						
						@Override
						public void handleException(Throwable exception) {
							logger.debug("unexpected",exception);								
						}
						
						@Override
						public void run() throws Exception {
							l.handleEvent(new Event());
						}
					});
				}
			}
		});
		
		b = new ToolItem(tb, SWT.PUSH);
		b.setToolTipText(Messages.LineageUI_58);
		b.setImage(imageRegistry.get(ICON_ARRANGE_ALL));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				draw2DHelper.layout();
			}
		});
		
		ToolItem showBaseNode = new ToolItem(tb, SWT.PUSH);
		showBaseNode.setToolTipText(Messages.LineageUI_59);
		showBaseNode.setImage(imageRegistry.get(ICON_REVEAL));
		// Disabled until the selection listener below sees a GhostNode first in the selection.
		showBaseNode.setEnabled(false);
		showBaseNode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selects and reveals the base node of the first selected GhostNode that has one;
				// the remaining elements are ignored.
				for (Object o : ((IStructuredSelection)getSelection()).toList()) {
					if (o instanceof GhostNode){
						Node obj =  ((GhostNode) o).getBaseNode();
						if (obj != null){
							draw2DHelper.setSelectedNode(obj);
							draw2DHelper.reveal(getSelection());
							break;
						}
					}
				}
			}
		});
		
		ToolItem launch = new ToolItem(tb, SWT.PUSH);
		launch.setToolTipText(Messages.LineageUI_60);
		launch.setImage(imageRegistry.get(ICON_IMPACT_ANALYSIS));
		launch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Gathers the EObjects that the selected elements adapt to; the editor opens only
				// if there is at least one.
				List l  = new ArrayList<>();
				
				for (Object o : ((IStructuredSelection)getSelection()).toList()) {
					if(o instanceof IAdaptable){
						EObject obj = ((IAdaptable) o).getAdapter(EObject.class);
						if (obj != null){
							l.add(obj);
						}
					}
				}
				
				if (!l.isEmpty()){
					CrossRefEditorInput ceInput = new CrossRefEditorInput(new StructuredSelection(l));
					try {
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(ceInput, "com.zenriza.cross.ui.editor.CrossRefEditor"); //$NON-NLS-1$
					} catch (PartInitException ex) {
						StatusManager.getManager().handle(ex.getStatus(), StatusManager.SHOW | StatusManager.LOG);
					}
				}
			}
		});
		launch.setEnabled(false);
		// Keeps both buttons in step with the graph selection. Reveal needs a GhostNode first, and
		// impact analysis needs at least one element adapting to an EObject, the same test the
		// launch handler applies.
		addSelectionChangedListener(event->{
			if (event.getSelection() == null || event.getSelection().isEmpty()) {
				launch.setEnabled(false);
				showBaseNode.setEnabled(false);
				return;
			}
			showBaseNode.setEnabled(!event.getSelection().isEmpty() && (((IStructuredSelection)event.getSelection()).getFirstElement()) instanceof GhostNode);
			
			for (Object o : ((IStructuredSelection)event.getSelection()).toList()) {
				if(o instanceof IAdaptable){
					EObject obj = ((IAdaptable) o).getAdapter(EObject.class);
					if (obj != null){
						launch.setEnabled(true);
						return;
					}
				}
			}
			launch.setEnabled(false);
		});
		
		ToolItem exportPNG = new ToolItem(tb, SWT.PUSH);
		exportPNG.setToolTipText(Messages.LineageUI_62);
		exportPNG.setImage(imageRegistry.get(EXPORT_PNG));
		exportPNG.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    FileDialog dialog = new FileDialog(getMainControl().getShell(), SWT.SAVE);
			    dialog.setFilterExtensions(new String[] { "*.png" }); //$NON-NLS-1$
			    // open returns null when the dialog is cancelled. The result passes through
			    // FileDialogPatch before the null check, and the export runs only for a non-null
			    // path.
			    String path = dialog.open();
			    path = FileDialogPatch.addFileExtensionIfRequired(path, dialog);
			    if (path != null) {
			    	draw2DHelper.exportAsImage(path);
			    }
			}
		});
		
		// Read-only, starting at ZOOM_100, which is the index of '100%'.
		zoomCbo = new CCombo(main, SWT.BORDER | SWT.FLAT | SWT.READ_ONLY);
		zoomCbo.setToolTipText(""); //$NON-NLS-1$
		zoomCbo.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false, false));
		zoomCbo.setItems(ZOOM_VALUES);
		zoomCbo.select(ZOOM_100);
		zoomCbo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selectedIndex = ((CCombo) e.widget).getSelectionIndex();
	            String zoomLabel = ZOOM_VALUES[selectedIndex];
	            // A label is parsed by dropping '%' and dividing by 100, so '75%' gives 0.75.
	            float zoomValue = Float.valueOf(zoomLabel.replace("%", "")) / 100; //$NON-NLS-1$ //$NON-NLS-2$
	            draw2DHelper.performZoom(zoomValue);
			}
		});

		levelSelectorViewer = new ComboViewer(new CCombo(main, SWT.BORDER | SWT.FLAT | SWT.READ_ONLY));
		levelSelectorViewer.getCCombo().setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false, false));
		// Hidden until performAnalyze finds more than one level.
		levelSelectorViewer.getControl().setVisible(false);
		levelSelectorViewer.setContentProvider(new ArrayContentProvider());
		levelSelectorViewer.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				return ((ContainerLevel)element).getName();
			}
		});
		// Choosing a level stores it as the override returned by getContainerLevel, reapplies the
		// graph filter and refreshes both trees so the level filter runs again. An empty selection
		// clears the override.
		levelSelectorViewer.addSelectionChangedListener(event->{
			currentContainerLevel = event.getSelection().isEmpty() ? null:(ContainerLevel) ((IStructuredSelection)event.getSelection()).getFirstElement();
			filterGraph();
			filesViewer.refresh();
			contentFilterViewer.refresh();
		});

		return main;
	}
	
	/**
	 * Base node to its GhostNodes; rebuilt by refreshFiltersContent and read by filterGraph.
	 */
	private HashMap<Node,Collection<GhostNode>> ghosts = new HashMap<>();
	/**
	 * Replaced by each performAnalyze. The selection listeners and getContainerLevel read it, so
	 * they need at least one analysis to have run.
	 */
	private LineageTreeBuilder synchronizer;
	
	public LineageDraw2DHelper getDraw2DHelper() {
		return draw2DHelper;
	}
	
	private FigureCanvas canvas;
	
	/**
	 * Nodes grouped by the URI of their file. Its key set is the files tree input, and the whole
	 * map is also passed to hideFigure.
	 */
	private HashMap<URI,Set<Node>> nodesByURI = new HashMap<>();
	
	/**
	 * Rebuilds nodesByURI and ghosts from the given nodes and resets both tree inputs, keeping
	 * their checked elements.
	 */
	void refreshFiltersContent(Collection<Node> treeNodes) {
		// Checked items are read before the maps are cleared, so they can be restored afterwards.
		Object[] fChecked = filesViewer.getCheckedElements();
		nodesByURI.clear();
		filesViewer.refresh();
		ghosts.clear();
		Set<Object> rootNodes = new HashSet<>();
		for (Node n : treeNodes) {
			// Nodes whose file location ends with 'map' are left out of both filters.
			if (n.getWrappedObjectFileLocation().endsWith("map")) continue;
			// add returns false for a node already seen, so duplicates are grouped only once.
			if (rootNodes.add(n)){
				URI uri = n.getFileURI();
				Set<Node> s = null;
				if ((s= nodesByURI.get(uri)) == null){
					nodesByURI.put(uri, s=new HashSet<>());
				}
				s.add(n);
				
				if (n instanceof GhostNode){
					Collection<GhostNode> c = ghosts.get(((GhostNode)n).getBaseNode());
					if (c == null){
						ghosts.put(((GhostNode)n).getBaseNode(), c = new HashSet<>());
					}
					c.add((GhostNode)n);
				}
			}
		}
		Object[] checked = contentFilterViewer.getCheckedElements();
		contentFilterViewer.setInput(rootNodes);
		// Checks are restored on elements still present in the new input; elements no longer
		// present stay unchecked.
		contentFilterViewer.setCheckedElements(checked);
		
		// Expanding first creates all tree items, so the restored checks can reach nested
		// resources.
		filesViewer.expandAll();
		filesViewer.setCheckedElements(fChecked);
		filesViewer.refresh();
	}
	
	/**
	 * Copies the caller's list into the owned input list, reusing that list after the first call,
	 * and runs a new analysis, which needs createContent to have built the viewers.
	 */
	public void setInput(List<Object> input) {
		if (this.input == null) 
			this.input = new ArrayList<>();
		else
			this.input.clear();
		this.input.addAll(input);
		performAnalyze();
	}
	
	/* Analysis options edited from the tuning bar */
	private class OptionsBean {
		/**
		 * Depth passed to buildTree, set by the depth combo; its first item gives FULL_DEPTH.
		 */
		int depth = 1;
	}
	
	private OptionsBean options = new OptionsBean();
	
	/**
	 * Index of '100%' in ZOOM_VALUES, the zoom combo's initial selection.
	 */
	private static final int ZOOM_100 = 5;
	/**
	 * Zoom steps in ascending order; the wheel handler moves through them one index at a time.
	 */
	private static final String[] ZOOM_VALUES = new String[]{ "5%","10%","25%","50%","75%","100%","125%","150%","175%","200%","400%" }; //$NON-NLS-1$

	/**
	 * Runs buildTree in a forked, cancelable progress dialog, then updates the graph, the filter
	 * trees and the level selector on the UI thread and applies filterGraph. Returns the sorted
	 * nodes, or an empty list when the run fails.
	 */
	private List<Node> performAnalyze() {
		List<Node> treeNodes =  new ArrayList<>();
		try {
           
			// run blocks until the worker finishes, so treeNodes is complete when control reaches
			// refreshGraph.
			new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true,
			new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
				{
					try {
						// A new builder is created each time, so getSynchronizer and the selection
						// listeners see the latest analysis.
						synchronizer = new LineageTreeBuilder();
							
						treeNodes.addAll(synchronizer.buildTree(monitor,input,options.depth));
						// Top-level nodes are sorted with the builder's comparator and each node
						// sorts itself, giving the graph and the trees a stable order.
						Collections.sort(treeNodes,LineageTreeBuilder.NODE_COMPARATOR);

						for (Node n : treeNodes) {
							n.sort();
						}
					} catch (Exception ex) {
						// An exception after a cancel is dropped and the method goes on with
						// whatever treeNodes holds. Other failures are wrapped so that run
						// rethrows them.
						if (monitor.isCanceled()) return;
						throw new InvocationTargetException(ex);
					}
				}
			});
		
			draw2DHelper.refreshGraph(treeNodes);
			
		    nodesByURI.clear();
			filesViewer.refresh();

			refreshFiltersContent(treeNodes);
			
			// The selector appears only when there is more than one level. Setting its selection
			// fires its listener, which also runs filterGraph.
			Collection l = synchronizer.getAvailableLevels();
			levelSelectorViewer.setInput(l);
			if (l.size()>1){
				levelSelectorViewer.getControl().setVisible(true);
				levelSelectorViewer.getControl().getParent().layout();
				levelSelectorViewer.setSelection(new StructuredSelection(synchronizer.getActiveContainerLevel()));
			}else{
				levelSelectorViewer.getControl().setVisible(false);
			}
			
			filterGraph();
			return treeNodes;
		} catch (Exception e) {
			// Restores the interrupt flag after an interrupted wait. The status reports the
			// exception thrown in the worker for a wrapped worker failure, else the exception itself.
			if (e instanceof InterruptedException){
				Thread.currentThread().interrupt();
			}
			StatusManager.getManager().handle(new Status(IStatus.ERROR,"com.zenriza.lineage.ui",Messages.LineageUI_68,e instanceof InvocationTargetException ? e.getCause() : e)); //$NON-NLS-1$
		}
		return Collections.emptyList();
	}
	
	/**
	 * Keys into the shared imageRegistry; the static block registers an image for each key.
	 */
	static final String INCOMING_ICON = "in"; //$NON-NLS-1$
	static final String OUTGOING_ICON = "out"; //$NON-NLS-1$
	static final String SRC_ARROW_ICON = "srcArrow"; //$NON-NLS-1$
	static final String TRG_ARROW_ICON = "trgArrow"; //$NON-NLS-1$
	static final String EXPORT_PNG = "exportPNG"; //$NON-NLS-1$

	/**
	 * A HashSet, so a listener added twice is notified once and is removed by a single call.
	 */
	protected Collection<ISelectionChangedListener> selectionChangedListeners = new HashSet<>();

	private ComboViewer levelSelectorViewer;
	private CCombo zoomCbo;
	private ContainerLevel currentContainerLevel;
	
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	@Override
	public ISelection getSelection() {
		// The selection always comes from the Draw2D helper; no copy is kept here.
		return draw2DHelper.getSelection();
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}
	

	/**
	 * Each listener gets its own event, built from the helper's current selection.
	 */
	protected void notifyListeners() {
		for (ISelectionChangedListener l : selectionChangedListeners) {
			l.selectionChanged(new SelectionChangedEvent(this, getSelection()));
		}
	}
	
	@Override
	public void setSelection(ISelection selection) {
		// Only the first element is used, and it must be a Node. A non-empty selection is also
		// scrolled into view.
		if (selection.isEmpty()){
			draw2DHelper.setSelectedNode(null);
		}else{
			draw2DHelper.setSelectedNode((Node)((IStructuredSelection)selection).getFirstElement());
			draw2DHelper.reveal(selection);
		}
	}
	
	

	/**
	 * Static, so all instances share the same images.
	 */
	static ImageRegistry imageRegistry = new ImageRegistry();
	static final String ICON_ARRANGE_ALL = "arrangeAll";  //$NON-NLS-1$
	static final String ICON_IMPACT_ANALYSIS = "impatcAnalysis";  //$NON-NLS-1$
	static final String ICON_REVEAL = "reveal";  //$NON-NLS-1$
	static final String ICON_RESET = "reset";  //$NON-NLS-1$
	/**
	 * Used for debug and warning output from the viewers and listeners.
	 */
	private final Logger logger = LogManager.getLogger(getClass());

	
	static {

		// Each icon is registered in its own try block, so a malformed URL only prints a stack
		// trace and leaves that one key unregistered.
		try {imageRegistry.put(ICON_ARRANGE_ALL,ImageDescriptor.createFromURL(
				new URL("platform:/plugin/org.eclipse.gmf.runtime.diagram.ui.actions/icons/elcl16/arrangeall.gif"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}
		
		try {imageRegistry.put(ICON_IMPACT_ANALYSIS,ImageDescriptor.createFromURL(
				new URL("platform:/plugin/com.zenriza.cross.ui/icons/16x16/impact-analysis_16x16.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}
		
		try {imageRegistry.put(ICON_REVEAL,ImageDescriptor.createFromURL(
				new URL("platform:/plugin/com.zenriza.cross.ui/icons/16x16/reveal_16x16.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}
		
		try {imageRegistry.put(ICON_RESET,ImageDescriptor.createFromURL(
				new URL("platform:/plugin/org.eclipse.ui/icons/full/elcl16/progress_remall.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}		
		
		try {imageRegistry.put(INCOMING_ICON,ImageDescriptor.createFromURL(new URL("platform:plugin/com.zenriza.gmf.map.edit/icons/full/obj16x16/SrcMapped16x16 _2.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}

		try {imageRegistry.put(OUTGOING_ICON,ImageDescriptor.createFromURL(new URL("platform:plugin/com.zenriza.gmf.map.edit/icons/full/obj16x16/TrgMapped16x16_2.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}
		
		try {imageRegistry.put(SRC_ARROW_ICON,ImageDescriptor.createFromURL(new URL("platform:plugin/com.zenriza.cross.ui/icons/16x16/right-arrow-src-16x16.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}
		
		try {imageRegistry.put(TRG_ARROW_ICON,ImageDescriptor.createFromURL(new URL("platform:plugin/com.zenriza.cross.ui/icons/16x16/right-arrow-trg-16x16.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}
		
		
		try {imageRegistry.put(EXPORT_PNG,ImageDescriptor.createFromURL(
				new URL("platform:plugin/com.zenriza.cross.ui/icons/16x16/png_export_16x16.png"))); //$NON-NLS-1$
		} catch (MalformedURLException e) { e.printStackTrace();}

	}
	
	/**
	 * Created in createFilterViewer, then read by filterGraph and refreshFiltersContent, so those
	 * need createContent to have run.
	 */
	private CheckboxTreeViewer filesViewer;
	private CheckboxTreeViewer contentFilterViewer;
	private LineageDraw2DHelper draw2DHelper;
	/**
	 * Called after each reset-button analysis; setInput does not call them.
	 */
	private List<Listener> refreshListeners = new ArrayList<>();
	
	public void addRefreshListener(Listener l) {
		refreshListeners.add(l);
	}
	
	public void removeRefreshListener(Listener l) {
		refreshListeners.remove(l);
	}

	/**
	 * Returns the graph canvas, which is null until createContent runs; the export dialog uses its
	 * shell as parent.
	 */
	public Composite getMainControl() {
		return canvas;
	}

	public ContainerLevel getContainerLevel() {
		// The level picked in the selector wins; otherwise the builder's active level is used.
		// This needs performAnalyze to have set synchronizer.
		return currentContainerLevel == null ?  synchronizer.getActiveContainerLevel() : currentContainerLevel;
	}
}
