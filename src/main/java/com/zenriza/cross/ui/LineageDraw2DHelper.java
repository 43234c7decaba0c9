/*
 * Draws a lineage graph with Draw2D. The root figure is a scalable freeform layered pane with two
 * layers: connections at the bottom and node figures on top, so a link passing behind a node is
 * hidden by it. refreshGraph makes one figure per node and one connection per source->target link
 * between drawn nodes, then places the nodes by rank: sources (negative ranks) on the left, the
 * starting points (rank 0) in the middle, targets (positive ranks) on the right, stacked from top
 * to bottom within a rank. hideFigure applies the filters of LineageUI, and layout or layout2
 * place the nodes again. A click on a node or a link selects it and notifies LineageUI, a click on
 * the background clears the selection. A frontier node that still has unread sources or targets
 * shows an arrow; clicking it reads the next level through the builder and redraws the graph.
 */
package com.zenriza.cross.ui;

import com.zenriza.cross.ui.LineageTreeBuilder.GhostNode;
import com.zenriza.cross.ui.LineageTreeBuilder.Node;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Triangle;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Holds the figures of one LineageUI. Every method runs on the UI thread. The selection is a single
 * Node or ConnectionWrapper, and LineageUI reads it through getSelection.
 */
public class LineageDraw2DHelper {

	/**
	 * A source->target link. Two wrappers are equal when both ends are the same nodes, so a new
	 * wrapper finds the files that LineageTreeBuilder recorded for the link in filesPerLink. It is
	 * also the element selected when the user clicks a connection.
	 */
	public static class ConnectionWrapper {
		private final Node source;
		private final Node target;

		public ConnectionWrapper(Node source, Node target) {
			this.source = source;
			this.target = target;
		}

		public Node getSource() {
			return source;
		}

		public Node getTarget() {
			return target;
		}

		@Override
		public int hashCode() {
			// Nodes keep the identity hash code, so this is stable for the life of the nodes.
			return 31 * (source == null ? 0 : source.hashCode()) + (target == null ? 0 : target.hashCode());
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof ConnectionWrapper)) return false;
			ConnectionWrapper other = (ConnectionWrapper) obj;
			return (source == null ? other.source == null : source.equals(other.source))
					&& (target == null ? other.target == null : target.equals(other.target));
		}
	}

	//[s] Figures

	/**
	 * Rectangle outline painted by hand, because the Draw2D LineBorder has no line style. The
	 * insets do not depend on the line width, so selecting a node never changes its size.
	 */
	private static class NodeBorder extends AbstractBorder {
		private static final Insets INSETS = new Insets(4, 5, 4, 5);
		private Color color = ColorConstants.gray;
		private int width = 1;
		private int style = Graphics.LINE_SOLID;

		@Override
		public Insets getInsets(IFigure figure) {
			return INSETS;
		}

		@Override
		public void paint(IFigure figure, Graphics graphics, Insets insets) {
			Rectangle r = getPaintRectangle(figure, insets).getCopy();
			// Same rule as LineBorder: an odd width loses one pixel so the line stays inside the
			// bounds, then half the width is taken on each side.
			if (width % 2 == 1) {
				r.width--;
				r.height--;
			}
			r.shrink(width / 2, width / 2);
			graphics.setLineWidth(width);
			graphics.setLineStyle(style);
			graphics.setForegroundColor(color);
			graphics.drawRectangle(r);
		}
	}

	/**
	 * One graph node: an optional source arrow, the label provider's image and text, and an
	 * optional target arrow, side by side. Pressing it selects the node.
	 */
	private class NodeFigure extends Figure {
		private final Node node;
		private final NodeBorder border = new NodeBorder();
		private boolean selected = false;

		NodeFigure(Node node) {
			this.node = node;
			ToolbarLayout tl = new ToolbarLayout(true);
			tl.setSpacing(4);
			tl.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
			setLayoutManager(tl);
			setOpaque(true);
			setBorder(border);

			// A BACKWARD node reads sources and a FORWARD node reads targets, so at most one arrow
			// is shown. Starting points have neither orientation, and the builder marks ghosts as
			// synchronized, so neither gets one.
			if (node.getOrientation() == LineageTreeBuilder.BACKWARD && !node.isSrcSynchronized()) {
				add(createArrow(true));
			}
			Label label = new Label(labelProvider.getText(node), labelProvider.getImage(node));
			label.setIconTextGap(4);
			if (node instanceof GhostNode) {
				label.setForegroundColor(ColorConstants.gray);
			}
			add(label);
			if (node.getOrientation() == LineageTreeBuilder.FORWARD && !node.isTrgSynchronized()) {
				add(createArrow(false));
			}
			if (!node.getFullPath().isEmpty()) {
				setToolTip(new Label(node.getFullPath()));
			}
			updateStyle();

			addMouseListener(new MouseListener.Stub() {
				@Override
				public void mousePressed(MouseEvent me) {
					changeSelection(NodeFigure.this.node);
					me.consume();
				}
			});
		}

		/**
		 * An arrow icon that reads the next level of this node. A missing or fully transparent
		 * icon would leave nothing to see, so a small triangle pointing outwards stands in for it.
		 */
		private IFigure createArrow(boolean source) {
			Image image = LineageUI.imageRegistry.get(source ? LineageUI.SRC_ARROW_ICON : LineageUI.TRG_ARROW_ICON);
			IFigure arrow;
			if (image != null && !isBlank(image)) {
				arrow = new ImageFigure(image);
			} else {
				Triangle t = new Triangle();
				t.setDirection(source ? PositionConstants.WEST : PositionConstants.EAST);
				t.setBackgroundColor(ColorConstants.darkGray);
				t.setPreferredSize(new Dimension(10, 10));
				arrow = t;
			}
			arrow.setCursor(Cursors.HAND);
			arrow.setToolTip(new Label(source ? Messages.LineageDraw2DHelper_10 : Messages.LineageDraw2DHelper_11));
			final IFigure f = arrow;
			arrow.addMouseListener(new MouseListener.Stub() {
				@Override
				public void mousePressed(MouseEvent me) {
					// Consumed so the press neither selects nor drags the node.
					me.consume();
				}

				@Override
				public void mouseReleased(MouseEvent me) {
					// The read runs only for a left button released over the arrow. It is posted
					// rather than run here, because it opens a modal dialog and then replaces
					// every figure, this arrow included, while Draw2D is still dispatching.
					if (me.button == 1 && f.containsPoint(me.getLocation())) {
						me.consume();
						Display.getCurrent().asyncExec(() -> readNext(node));
					}
				}
			});
			return arrow;
		}

		void setSelected(boolean selected) {
			this.selected = selected;
			updateStyle();
		}

		/**
		 * Starting points get a thick amber outline on a light amber fill, ghosts a dashed grey
		 * outline on white, other nodes a thin outline on a light blue fill. The selection keeps the
		 * fill and draws the outline in blue, one pixel thicker.
		 */
		private void updateStyle() {
			int width;
			if (node instanceof GhostNode) {
				setBackgroundColor(ColorConstants.white);
				border.color = GHOST_BORDER;
				border.style = Graphics.LINE_DASH;
				width = 1;
			} else if (node.isStartingPoint()) {
				setBackgroundColor(START_BACKGROUND);
				border.color = START_BORDER;
				border.style = Graphics.LINE_SOLID;
				width = 2;
			} else {
				setBackgroundColor(NODE_BACKGROUND);
				border.color = NODE_BORDER;
				border.style = Graphics.LINE_SOLID;
				width = 1;
			}
			if (selected) {
				border.color = SELECTION;
				width++;
			}
			border.width = width;
			repaint();
		}
	}

	/**
	 * The connection of one link. Pressing it selects the link.
	 */
	private class LinkFigure extends PolylineConnection {
		private final ConnectionWrapper link;

		LinkFigure(ConnectionWrapper link, NodeFigure source, NodeFigure target) {
			this.link = link;
			setSourceAnchor(new ChopboxAnchor(source));
			setTargetAnchor(new ChopboxAnchor(target));
			setTargetDecoration(new PolygonDecoration());
			// A wider tolerance makes thin lines easier to hit.
			setTolerance(4);
			// A link from or to a ghost is dashed, like the ghost itself.
			if (link.getSource() instanceof GhostNode || link.getTarget() instanceof GhostNode) {
				setLineStyle(Graphics.LINE_DASH);
			}
			setSelected(false);
			addMouseListener(new MouseListener.Stub() {
				@Override
				public void mousePressed(MouseEvent me) {
					changeSelection(LinkFigure.this.link);
					me.consume();
				}
			});
		}

		void setSelected(boolean selected) {
			// The decoration has no colour of its own and fills with the connection's foreground.
			setForegroundColor(selected ? SELECTION : LINK_COLOR);
			setLineWidth(selected ? 2 : 1);
		}
	}

	//[e] Figures

	/**
	 * Colours are created once and shared, like the Draw2D ColorConstants.
	 */
	private static final Color NODE_BACKGROUND = new Color(null, 235, 242, 252);
	private static final Color NODE_BORDER = new Color(null, 110, 130, 160);
	private static final Color START_BACKGROUND = new Color(null, 255, 243, 205);
	private static final Color START_BORDER = new Color(null, 205, 135, 0);
	private static final Color GHOST_BORDER = new Color(null, 160, 160, 160);
	private static final Color SELECTION = new Color(null, 0, 90, 210);
	private static final Color LINK_COLOR = new Color(null, 100, 100, 100);

	/**
	 * Horizontal space between two rank columns, vertical space between two nodes of a column,
	 * and the blank margin around an exported image.
	 */
	private static final int RANK_GAP = 80;
	private static final int NODE_GAP = 14;
	private static final int EXPORT_MARGIN = 10;

	private static final String PLUGIN_ID = "com.zenriza.cross.ui"; //$NON-NLS-1$
	private static final String CONNECTION_LAYER = "connections"; //$NON-NLS-1$
	private static final String NODE_LAYER = "nodes"; //$NON-NLS-1$

	private final ILabelProvider labelProvider;
	private final LineageUI ui;

	/**
	 * FigureCanvas contents. It is opaque so that it receives the clicks on the empty background,
	 * which the transparent layers let through.
	 */
	private final ScalableFreeformLayeredPane root;
	private final FreeformLayer nodeLayer;
	private final ConnectionLayer connectionLayer;

	/**
	 * Drawn nodes in the order given to refreshGraph; getNodes returns a read-only view of it.
	 */
	private final List<Node> nodes = new ArrayList<>();
	private final Map<Node, NodeFigure> figures = new LinkedHashMap<>();
	private final Map<ConnectionWrapper, LinkFigure> links = new LinkedHashMap<>();
	/**
	 * The selected Node or ConnectionWrapper, or null.
	 */
	private Object selected;
	/**
	 * True after layout2 and until the next layout or refreshGraph. While it is set, nodes shown
	 * again by hideFigure get their place through a new compact arrangement.
	 */
	private boolean compact = false;

	public LineageDraw2DHelper(ILabelProvider labelProvider, LineageUI ui) {
		this.labelProvider = labelProvider;
		this.ui = ui;

		root = new ScalableFreeformLayeredPane();
		root.setOpaque(true);
		root.setBackgroundColor(ColorConstants.white);

		connectionLayer = new ConnectionLayer();
		nodeLayer = new FreeformLayer();
		nodeLayer.setLayoutManager(new FreeformLayout());
		// Layers are painted in the order they are added, so nodes cover the connections.
		root.add(connectionLayer, CONNECTION_LAYER);
		root.add(nodeLayer, NODE_LAYER);

		root.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				changeSelection(null);
			}
		});
	}

	public IFigure getRootFigure() {
		return root;
	}

	public Collection<Node> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/**
	 * Replaces the whole drawing by the given nodes, all visible, placed by rank. A duplicate in
	 * the list is drawn once. The selection survives when its element is still drawn.
	 */
	public void refreshGraph(List<Node> treeNodes) {
		connectionLayer.removeAll();
		nodeLayer.removeAll();
		figures.clear();
		links.clear();
		nodes.clear();

		for (Node n : treeNodes) {
			if (n == null || figures.containsKey(n)) continue;
			NodeFigure f = new NodeFigure(n);
			figures.put(n, f);
			nodes.add(n);
			nodeLayer.add(f, new Rectangle(0, 0, -1, -1));
		}
		// Targets give the links; sources are read too, so a link recorded on one side only is
		// still drawn. The wrapper's equality draws each link once.
		for (Node n : nodes) {
			for (Node t : n.getTargets()) {
				addLink(n, t);
			}
			for (Node s : n.getSources()) {
				addLink(s, n);
			}
		}

		if (selected != null && figureOf(selected) == null) {
			selected = null;
			ui.notifyListeners();
		} else if (selected != null) {
			setHighlight(selected, true);
		}

		compact = false;
		arrange(false);
	}

	private void addLink(Node source, Node target) {
		if (source == target) return;
		NodeFigure sf = figures.get(source);
		NodeFigure tf = figures.get(target);
		if (sf == null || tf == null) return;
		ConnectionWrapper w = new ConnectionWrapper(source, target);
		if (links.containsKey(w)) return;
		LinkFigure c = new LinkFigure(w, sf, tf);
		links.put(w, c);
		connectionLayer.add(c);
	}

	/**
	 * Shows every drawn node except the hidden ones: a Node in the list hides itself, a file URI
	 * hides every node of nodesByURI under it, other elements are ignored. A connection is shown
	 * only when both of its ends are.
	 */
	public void hideFigure(List<Object> hidden, HashMap<URI, Set<Node>> nodesByURI) {
		Set<Node> hiddenNodes = new HashSet<>();
		for (Object o : hidden) {
			if (o instanceof Node) {
				hiddenNodes.add((Node) o);
			} else if (o instanceof URI && nodesByURI != null) {
				Set<Node> s = nodesByURI.get(o);
				if (s != null) {
					hiddenNodes.addAll(s);
				}
			}
		}
		boolean shownAgain = false;
		for (Map.Entry<Node, NodeFigure> e : figures.entrySet()) {
			boolean visible = !hiddenNodes.contains(e.getKey());
			if (visible && !e.getValue().isVisible()) {
				shownAgain = true;
			}
			e.getValue().setVisible(visible);
		}
		for (LinkFigure c : links.values()) {
			c.setVisible(figures.get(c.link.getSource()).isVisible() && figures.get(c.link.getTarget()).isVisible());
		}
		// A node shown again would keep its place from the full arrangement, on top of the compact
		// one, so the compact arrangement is made again.
		if (compact && shownAgain) {
			arrange(true);
		}
	}

	/**
	 * Arrange All: places every drawn node by rank, hidden ones included, as refreshGraph does.
	 */
	public void layout() {
		compact = false;
		arrange(false);
	}

	/**
	 * Places only the visible nodes by rank, leaving out empty ranks and hidden nodes, so the
	 * remaining graph has no gaps. Hidden nodes keep their place.
	 */
	public void layout2() {
		compact = true;
		arrange(true);
	}

	/**
	 * Rank layout. Each rank is a column, columns go left to right by increasing rank and are as
	 * wide as their widest node. A column's nodes are stacked with NODE_GAP between them and the
	 * stack is centred on the highest column. Columns are ordered from the rank nearest 0
	 * outwards: the first keeps the node order, each next one sorts its nodes by the mean centre
	 * of their already placed neighbours (nodes without one go last, in node order), which keeps
	 * most links short and uncrossed.
	 */
	private void arrange(boolean visibleOnly) {
		TreeMap<Integer, List<NodeFigure>> columns = new TreeMap<>();
		for (Node n : nodes) {
			NodeFigure f = figures.get(n);
			if (visibleOnly && !f.isVisible()) continue;
			List<NodeFigure> col = columns.get(n.getRank());
			if (col == null) {
				columns.put(n.getRank(), col = new ArrayList<>());
			}
			col.add(f);
		}
		if (columns.isEmpty()) return;

		Map<Integer, Integer> xByRank = new HashMap<>();
		Map<Integer, Integer> heightByRank = new HashMap<>();
		int x = 0;
		int maxHeight = 0;
		for (Map.Entry<Integer, List<NodeFigure>> e : columns.entrySet()) {
			int width = 0;
			int height = 0;
			for (NodeFigure f : e.getValue()) {
				Dimension d = f.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height;
			}
			height += NODE_GAP * (e.getValue().size() - 1);
			xByRank.put(e.getKey(), x);
			heightByRank.put(e.getKey(), height);
			x += width + RANK_GAP;
			maxHeight = Math.max(maxHeight, height);
		}

		List<Integer> ranks = new ArrayList<>(columns.keySet());
		// Example: ranks -2..2 are placed in the order 0, 1, -1, 2, -2.
		ranks.sort((a, b) -> Math.abs(a) != Math.abs(b) ? Math.abs(a) - Math.abs(b) : b - a);
		Map<Node, Integer> centres = new HashMap<>();
		for (Integer rank : ranks) {
			List<NodeFigure> col = columns.get(rank);
			Map<NodeFigure, Double> keys = new HashMap<>();
			for (NodeFigure f : col) {
				double sum = 0;
				int count = 0;
				for (Node m : neighbours(f.node)) {
					Integer c = centres.get(m);
					if (c != null) {
						sum += c;
						count++;
					}
				}
				keys.put(f, count == 0 ? Double.MAX_VALUE : sum / count);
			}
			// List.sort is stable, so equal keys keep the node order.
			col.sort((a, b) -> Double.compare(keys.get(a), keys.get(b)));

			int y = (maxHeight - heightByRank.get(rank)) / 2;
			for (NodeFigure f : col) {
				Dimension d = f.getPreferredSize();
				nodeLayer.setConstraint(f, new Rectangle(xByRank.get(rank), y, -1, -1));
				centres.put(f.node, y + d.height / 2);
				y += d.height + NODE_GAP;
			}
		}
	}

	/**
	 * True when every pixel of the image is fully transparent.
	 */
	private static boolean isBlank(Image image) {
		ImageData data = image.getImageData();
		if (data.alphaData != null) {
			for (byte b : data.alphaData) {
				if (b != 0) return false;
			}
			return true;
		}
		if (data.transparentPixel != -1) {
			for (int y = 0; y < data.height; y++) {
				for (int x = 0; x < data.width; x++) {
					if (data.getPixel(x, y) != data.transparentPixel) return false;
				}
			}
			return true;
		}
		return false;
	}

	private static Collection<Node> neighbours(Node n) {
		List<Node> l = new ArrayList<>(n.getSources());
		l.addAll(n.getTargets());
		return l;
	}

	/**
	 * Selects the node, or clears the selection for null. Listeners hear of it only when the
	 * selection changes.
	 */
	public void setSelectedNode(Node node) {
		changeSelection(node);
	}

	public ISelection getSelection() {
		if (selected == null) {
			return StructuredSelection.EMPTY;
		}
		return new StructuredSelection(selected);
	}

	/**
	 * The single place where the selection changes: moves the highlight and notifies LineageUI,
	 * unless the element is already the selected one.
	 */
	private void changeSelection(Object element) {
		if (element == null ? selected == null : element.equals(selected)) return;
		if (selected != null) {
			setHighlight(selected, false);
		}
		selected = element;
		if (selected != null) {
			setHighlight(selected, true);
		}
		ui.notifyListeners();
	}

	private void setHighlight(Object element, boolean on) {
		IFigure f = figureOf(element);
		if (f instanceof NodeFigure) {
			((NodeFigure) f).setSelected(on);
		} else if (f instanceof LinkFigure) {
			((LinkFigure) f).setSelected(on);
		}
	}

	private IFigure figureOf(Object element) {
		if (element instanceof Node) {
			return figures.get(element);
		} else if (element instanceof ConnectionWrapper) {
			return links.get(element);
		}
		return null;
	}

	/**
	 * Scrolls the figure of the first selected element to the middle of the canvas, unless it is
	 * already fully in view. Anything else (empty selection, an element not drawn or hidden, no
	 * canvas yet) is ignored.
	 */
	public void reveal(ISelection selection) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) return;
		IFigure f = figureOf(((IStructuredSelection) selection).getFirstElement());
		Viewport viewport = getViewport();
		if (f == null || !f.isVisible() || viewport == null) return;

		// Bounds are only up to date after validation, which Draw2D otherwise runs later.
		root.getUpdateManager().performValidation();
		// Brings the bounds up to the viewport's child coordinates; the scalable pane applies the
		// zoom on the way. The viewport's client area is in the same coordinates.
		Rectangle r = f.getBounds().getCopy();
		for (IFigure p = f.getParent(); p != null && p != viewport; p = p.getParent()) {
			p.translateToParent(r);
		}
		Rectangle visible = viewport.getClientArea();
		if (visible.contains(r)) return;
		Point location = viewport.getViewLocation();
		Point centre = r.getCenter();
		Point visibleCentre = visible.getCenter();
		viewport.setViewLocation(location.x + centre.x - visibleCentre.x, location.y + centre.y - visibleCentre.y);
	}

	/**
	 * The Viewport holding the root figure, found by walking up from it; null before the root is
	 * set as canvas contents.
	 */
	private Viewport getViewport() {
		IFigure c = root.getParent();
		while (c != null && !(c instanceof Viewport)) {
			c = c.getParent();
		}
		return (Viewport) c;
	}

	/**
	 * Scales the whole drawing; 1 is 100%. Values of zero or less are ignored.
	 */
	public void performZoom(float zoom) {
		if (zoom <= 0) return;
		root.setScale(zoom);
	}

	/**
	 * Saves the visible figures as a PNG at 100%, whatever the current zoom, on a white background
	 * with a small margin. A failure (an image too large for the display, a file that cannot be
	 * written) is logged and shown to the user.
	 */
	public void exportAsImage(String path) {
		Image image = null;
		GC gc = null;
		SWTGraphics graphics = null;
		try {
			root.getUpdateManager().performValidation();
			// Layer coordinates are not zoomed, so painting the layers directly gives 100%.
			Rectangle extent = null;
			for (NodeFigure f : figures.values()) {
				if (f.isVisible()) {
					extent = extent == null ? f.getBounds().getCopy() : extent.union(f.getBounds());
				}
			}
			for (LinkFigure c : links.values()) {
				if (c.isVisible()) {
					extent = extent == null ? c.getBounds().getCopy() : extent.union(c.getBounds());
				}
			}
			if (extent == null) {
				extent = new Rectangle(0, 0, 0, 0);
			}
			extent.expand(EXPORT_MARGIN, EXPORT_MARGIN);

			Display display = Display.getCurrent();
			image = new Image(display, extent.width, extent.height);
			gc = new GC(image);
			graphics = new SWTGraphics(gc);
			graphics.setBackgroundColor(ColorConstants.white);
			graphics.fillRectangle(0, 0, extent.width, extent.height);
			graphics.setAntialias(SWT.ON);
			graphics.setTextAntialias(SWT.ON);
			if (nodeLayer.getFont() != null) {
				graphics.setFont(nodeLayer.getFont());
			}
			graphics.translate(-extent.x, -extent.y);
			connectionLayer.paint(graphics);
			nodeLayer.paint(graphics);
			graphics.dispose();
			graphics = null;
			gc.dispose();
			gc = null;

			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(path, SWT.IMAGE_PNG);
		} catch (RuntimeException | SWTError e) {
			StatusManager.getManager().handle(new Status(IStatus.ERROR, PLUGIN_ID, messageOf(e), e),
					StatusManager.LOG | StatusManager.SHOW);
		} finally {
			if (graphics != null) graphics.dispose();
			if (gc != null) gc.dispose();
			if (image != null) image.dispose();
		}
	}

	/**
	 * Reads the next level of a frontier node in a cancelable progress dialog, then draws the
	 * previous nodes plus every node now reachable from them, refreshes the filter trees and
	 * reapplies the filters. A cancelled read still draws what was read before the cancel.
	 */
	private void readNext(final Node node) {
		final LineageTreeBuilder synchronizer = ui.getSynchronizer();
		Control control = ui.getMainControl();
		if (synchronizer == null || control == null || control.isDisposed()) return;
		try {
			new ProgressMonitorDialog(control.getShell()).run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.LineageDraw2DHelper_9, IProgressMonitor.UNKNOWN);
					try {
						synchronizer.readNext(node, monitor);
					} catch (CancellationException ex) {
						// The builder ends a cancelled walk with either exception; both mean the
						// same here.
						throw new InterruptedException();
					} catch (RuntimeException ex) {
						throw new InvocationTargetException(ex);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			StatusManager.getManager().handle(new Status(IStatus.ERROR, PLUGIN_ID, messageOf(cause), cause),
					StatusManager.LOG | StatusManager.SHOW);
		} catch (InterruptedException e) {
			// Cancelled by the user: nothing to report.
		}
		if (control.isDisposed()) return;

		// readNext only links new nodes to the old ones, so they are found by walking the
		// sources and targets from the drawn nodes.
		List<Node> all = new ArrayList<>(nodes);
		Set<Node> seen = new HashSet<>(all);
		Deque<Node> todo = new ArrayDeque<>(all);
		List<Node> added = new ArrayList<>();
		while (!todo.isEmpty()) {
			for (Node m : neighbours(todo.poll())) {
				if (seen.add(m)) {
					added.add(m);
					todo.add(m);
				}
			}
		}
		Collections.sort(added, LineageTreeBuilder.NODE_COMPARATOR);
		all.addAll(added);
		// Same per-node sorting as LineageUI.performAnalyze, for the new nodes and for the old ones
		// that gained links.
		for (Node n : all) {
			n.sort();
		}

		refreshGraph(all);
		ui.refreshFiltersContent(all);
		ui.filterGraph();
		reveal(new StructuredSelection(node));
	}

	private static String messageOf(Throwable t) {
		return t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString();
	}
}
