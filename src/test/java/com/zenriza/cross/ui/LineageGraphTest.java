/*
 * Each test starts from a new analysis of column SALES.CUSTOMER.ID in sales.md and keeps the
 * editor's LineageUI and its Draw2D helper, whose root figure holds the drawn graph. The two
 * helpers walk that root to find node figures, connections, or the node figure showing a given
 * label. Tests then drive the SWT widgets by sending events to their listeners, and check the
 * figures, the trees, the UI selection and the active editor.
 */
package com.zenriza.cross.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenriza.cross.ui.LineageTreeBuilder.Node;
import com.zenriza.cross.ui.editor.CrossRefEditor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

/**
 * The graph of the lineage editor, its tuning bar, filter panes and detail pane.
 */
public class LineageGraphTest {

	private LineageUI ui;
	private LineageDraw2DHelper graph;

	@Before
	public void analyseColumn() throws Exception {
		Fixture.createProject();
		CrossRefEditor editor = Fixture.analyse("sales.md", "SALES", "CUSTOMER", "ID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ui = Fixture.ui(editor);
		graph = ui.getDraw2DHelper();
		// Lays out the figures at once, so bounds and visibility read by the tests are already set
		// when a test starts.
		graph.getRootFigure().getUpdateManager().performValidation();
	}

	/**
	 * @return the figures drawn under the root: node figures, or connections
	 */
	private List<IFigure> figures(boolean connections) {
		List<IFigure> res = new ArrayList<>();
		// Searches two levels only: the root's layers and their direct children, so figures nested
		// deeper are never returned.
		for (Object layer : graph.getRootFigure().getChildren()) {
			for (Object f : ((IFigure) layer).getChildren()) {
				// Reads as (f instanceof Connection) == connections, since instanceof binds
				// tighter than ==; false keeps node figures and true keeps connections.
				if (f instanceof Connection == connections) {
					res.add((IFigure) f);
				}
			}
		}
		return res;
	}

	/**
	 * Returns the first node figure with a direct Label child whose text equals the label, or null
	 * when none has it.
	 */
	private IFigure figure(String label) {
		for (IFigure f : figures(false)) {
			for (Object c : f.getChildren()) {
				if (c instanceof Label && label.equals(((Label) c).getText())) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void drawsAFigurePerNodeAndAConnectionPerLink() {
		// Two nodes, ID and its target CUST_ID, joined by a single link.
		assertEquals(2, figures(false).size());
		assertEquals(1, figures(true).size());
		IFigure id = figure("ID"); //$NON-NLS-1$
		IFigure custId = figure("CUST_ID"); //$NON-NLS-1$
		// The start point at rank 0 lies left of the rank-1 target.
		assertTrue(id.getBounds().x < custId.getBounds().x);
		// the starting point looks apart from the others
		assertFalse(id.getBackgroundColor().equals(custId.getBackgroundColor()));
	}

	@Test
	public void arrowOfAFrontierNodeReadsTheNextLevel() {
		IFigure custId = figure("CUST_ID"); //$NON-NLS-1$
		IFigure arrow = null;
		// The arrow is taken to be the last child of the frontier figure that isn't a Label.
		for (Object c : custId.getChildren()) {
			if (!(c instanceof Label)) {
				arrow = (IFigure) c;
			}
		}
		Fixture.click(ui, arrow);
		// The next level is not asserted right after the click; the test waits until a third node
		// shows up.
		Fixture.waitUntil(() -> graph.getNodes().size() == 3);
		// Links are now ID to CUST_ID and CUST_ID to CUST_REF.
		assertEquals(2, figures(true).size());
		assertTrue(Fixture.node(graph.getNodes(), "CUST_REF").isTrgSynchronized()); //$NON-NLS-1$
		// the nodes tree follows
		assertEquals(3, Fixture.trees(ui, true).get(1).getItemCount());
	}

	@Test
	public void clickedNodeFeedsTheDetailPane() throws Exception {
		Fixture.click(ui, figure("CUST_ID")); //$NON-NLS-1$
		Node custId = Fixture.node(graph.getNodes(), "CUST_ID"); //$NON-NLS-1$
		assertEquals(new StructuredSelection(custId), ui.getSelection());
		Tree detail = Fixture.trees(ui, false).get(0);
		// Item 0 is the project; below it, the mapping file linking CUST_ID.
		assertEquals("Demo", detail.getItem(0).getText()); //$NON-NLS-1$
		TreeItem load = detail.getItem(0).getItem(0);
		assertEquals("load.map", load.getText()); //$NON-NLS-1$

		// a double-click opens the model file
		detail.setSelection(load);
		Event e = new Event();
		e.item = load;
		// DefaultSelection is the event SWT sends on a double-click; e.item tells the listener
		// which item was hit.
		detail.notifyListeners(SWT.DefaultSelection, e);
		assertEquals("load.map", Fixture.page().getActiveEditor().getTitle()); //$NON-NLS-1$
	}

	@Test
	public void filterTextsTakeABracketAsItself() {
		Fixture.click(ui, figure("CUST_ID")); //$NON-NLS-1$
		// Climbs three parents from the graph control to reach the composite holding the filter
		// texts, trees and tuning bar.
		Composite top = ui.getMainControl().getParent().getParent().getParent();
		// the files, nodes and detail filters, each above its tree
		List<Text> texts = Fixture.find(top, Text.class);
		List<Tree> trees = Fixture.find(top, Tree.class);
		// Texts and trees are paired by their order in the widget tree; "id(" matches no node name
		// when read as plain text, so each tree must empty.
		for (int i = 0; i < 3; i++) {
			assertTrue(trees.get(i).getItemCount() > 0);
			texts.get(i).setText("id("); //$NON-NLS-1$
			assertEquals(0, trees.get(i).getItemCount());
		}
	}

	@Test
	public void checkedFileHidesItsNodesAndTheirLinks() {
		// Tree 0 is the files tree; its first item is the project, whose children are the model
		// files.
		Tree files = Fixture.trees(ui, true).get(0);
		TreeItem dwh = null;
		for (TreeItem i : files.getItem(0).getItems()) {
			if ("dwh.md".equals(i.getText())) { //$NON-NLS-1$
				dwh = i;
			}
		}
		// Checks, then unchecks, so both hiding and showing again are proven.
		for (boolean checked : new boolean[] { true, false }) {
			dwh.setChecked(checked);
			Event e = new Event();
			e.item = dwh;
			// SWT.CHECK in the detail marks the event as a check-box toggle, not a plain
			// selection.
			e.detail = SWT.CHECK;
			files.notifyListeners(SWT.Selection, e);
			assertEquals(!checked, figure("CUST_ID").isVisible()); //$NON-NLS-1$
			assertEquals(!checked, figures(true).get(0).isVisible());
			// ID comes from sales.md, so checking dwh.md never hides it.
			assertTrue(figure("ID").isVisible()); //$NON-NLS-1$
		}
	}

	@Test
	public void ghostOfADeeperAnalysisShowsItsBaseNode() throws Exception {
		// fact.map links the column on directly too, so at depth 2 CUST_REF stands at ranks 1 and 2
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(Fixture.PROJECT);
		// Adds a link from c1 to c3 before the closing tag, so fact.map links the column on
		// directly.
		p.getFile("fact.map").setContents(new ByteArrayInputStream(Fixture.FACT.replace("</md:Mapping>", //$NON-NLS-1$ //$NON-NLS-2$
				"<links source=\"sales.md#c1\" target=\"dwh.md#c3\"/></md:Mapping>").getBytes(StandardCharsets.UTF_8)), true, false, null); //$NON-NLS-1$
		Fixture.run(Fixture.REFRESH);
		Composite top = ui.getMainControl().getParent().getParent().getParent();
		Combo depth = Fixture.find(top, Combo.class).get(0);
		depth.select(depth.indexOf("2")); //$NON-NLS-1$
		depth.notifyListeners(SWT.Selection, new Event());
		ToolBar bar = Fixture.find(top, ToolBar.class).get(0);
		// Item 0 of the tuning bar runs the analysis again at the depth just chosen.
		bar.getItem(0).notifyListeners(SWT.Selection, new Event());

		// CUST_REF is reached twice; the rank-2 occurrence is kept as a GhostNode pointing at the
		// rank-1 node.
		Node ghost = null;
		for (Node n : graph.getNodes()) {
			if (n instanceof LineageTreeBuilder.GhostNode) {
				ghost = n;
			}
		}
		assertEquals(2, ghost.getRank());
		ui.setSelection(new StructuredSelection(ghost));
		// Item 2 is enabled for a ghost and moves the selection to its base node.
		assertTrue(bar.getItem(2).getEnabled());
		bar.getItem(2).notifyListeners(SWT.Selection, new Event());
		Node base = ((LineageTreeBuilder.GhostNode) ghost).getBaseNode();
		assertEquals(1, base.getRank());
		assertEquals(new StructuredSelection(base), ui.getSelection());
		// the base node adapts to its metadata node, so it can start a new analysis
		assertTrue(bar.getItem(3).getEnabled());
	}

	@Test
	public void exportWritesThePicture() throws Exception {
		File f = File.createTempFile("lineage", ".png"); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the path is kept; the file is deleted so the export writes it anew.
		f.delete();
		graph.exportAsImage(f.getPath());
		// The first image read back must have a positive width.
		assertTrue(new ImageLoader().load(f.getPath())[0].width > 0);
	}
}
