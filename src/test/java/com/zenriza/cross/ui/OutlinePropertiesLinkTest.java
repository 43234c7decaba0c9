/*
 * Each test analyses column SALES.CUSTOMER.ID and keeps its target node CUST_ID. The Outline test
 * filters and selects through the page the editor adapts to IContentOutlinePage, then checks the
 * page follows a Refresh, even after the view is closed and reopened. The Properties test reads
 * the node section's texts and follows its file hyperlink. The link-helper test maps the selected
 * node to its model file.
 */
package com.zenriza.cross.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenriza.cross.ui.LineageTreeBuilder.Node;
import com.zenriza.cross.ui.editor.CrossRefEditor;
import com.zenriza.ui.custom.out.search.OutlineWithSearchBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.Before;
import org.junit.Test;

/**
 * The Outline's search bar, the Properties node section and the link with the Project
 * Explorer.
 */
public class OutlinePropertiesLinkTest {

	private CrossRefEditor editor;
	private LineageUI ui;
	private Node custId;

	@Before
	public void analyseColumn() throws Exception {
		Fixture.createProject();
		editor = Fixture.analyse("sales.md", "SALES", "CUSTOMER", "ID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ui = Fixture.ui(editor);
		custId = Fixture.node(ui.getDraw2DHelper().getNodes(), "CUST_ID"); //$NON-NLS-1$
	}

	@Test
	public void outlineSearchFiltersSelectsAndFollowsRefresh() throws Exception {
		Fixture.page().showView(IPageLayout.ID_OUTLINE);
		Fixture.page().activate(editor);
		Fixture.waitUntil(() -> true);
		OutlineWithSearchBar outline = (OutlineWithSearchBar) editor.getAdapter(IContentOutlinePage.class);
		Tree tree = outline.getSearchBar().getViewer().getTree();
		// Fixture.items gives the item texts as a set, so order does not count.
		assertEquals(new HashSet<>(Arrays.asList("ID", "CUST_ID")), Fixture.items(tree)); //$NON-NLS-1$ //$NON-NLS-2$

		Text text = Fixture.find(outline.getSearchBar().getControl(), Text.class).get(0);
		// The star is a wildcard and matching ignores case: "cust*id" keeps CUST_ID and drops ID.
		text.setText("cust*id"); //$NON-NLS-1$
		assertEquals(new HashSet<>(Arrays.asList("CUST_ID")), Fixture.items(tree)); //$NON-NLS-1$
		text.setText(""); //$NON-NLS-1$
		assertEquals(2, tree.getItemCount());

		// Selecting in the Outline sets the same selection on the lineage UI.
		outline.getSearchBar().getViewer().setSelection(new StructuredSelection(custId));
		assertEquals(new StructuredSelection(custId), ui.getSelection());

		// the tuning bar's Refresh runs a new analysis, and the list shows its nodes
		ToolBar bar = Fixture.find(ui.getMainControl().getParent().getParent().getParent(), ToolBar.class).get(0);
		bar.getItem(0).notifyListeners(SWT.Selection, new Event());
		// After Refresh the Outline holds the nodes of the new analysis, not the old CUST_ID
		// object.
		assertTrue(ui.getDraw2DHelper().getNodes().contains(tree.getItem(0).getData()));
		assertTrue(tree.getItem(0).getData() != custId && tree.getItem(1).getData() != custId);

		// closed and opened again, the Outline gets a new page that follows the refresh too
		Fixture.page().hideView(Fixture.page().findView(IPageLayout.ID_OUTLINE));
		Fixture.page().showView(IPageLayout.ID_OUTLINE);
		Fixture.page().activate(editor);
		Fixture.waitUntil(() -> true);
		// The reopened view has a new page, so the tree is fetched again rather than reused.
		tree = ((OutlineWithSearchBar) editor.getAdapter(IContentOutlinePage.class)).getSearchBar().getViewer().getTree();
		bar.getItem(0).notifyListeners(SWT.Selection, new Event());
		assertTrue(ui.getDraw2DHelper().getNodes().contains(tree.getItem(0).getData()));
	}

	@Test
	public void propertiesShowTheSelectedNodeAndOpenItsModel() throws Exception {
		PropertySheet view = (PropertySheet) Fixture.page().showView(IPageLayout.ID_PROP_SHEET);
		Fixture.page().activate(editor);
		ui.setSelection(new StructuredSelection(custId));
		// Waits until the first hyperlink shows the node's model file as project/file.
		Fixture.waitUntil(() -> !Fixture.find(view.getCurrentPage().getControl(), Hyperlink.class).isEmpty()
				&& "Demo/dwh.md".equals(Fixture.find(view.getCurrentPage().getControl(), Hyperlink.class).get(0).getText())); //$NON-NLS-1$
		List<Text> texts = Fixture.find(view.getCurrentPage().getControl(), Text.class);
		HashSet<String> values = new HashSet<>();
		for (Text t : texts) {
			values.add(t.getText());
		}
		assertTrue(values.containsAll(Arrays.asList("CUST_ID", Messages.NodeSection_13, "COLUMN", "POSTGRES", "DWH.DIM_CUSTOMER.CUST_ID"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		Hyperlink link = Fixture.find(view.getCurrentPage().getControl(), Hyperlink.class).get(0);
		// A press and release of button 1 at a point inside the link, sent in that order, activate
		// it.
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.button = 1;
			e.x = 1;
			e.y = 1;
			link.notifyListeners(type, e);
		}
		// Following the link opens the model file in an editor.
		assertEquals("dwh.md", Fixture.page().getActiveEditor().getTitle()); //$NON-NLS-1$
	}

	@Test
	public void linkHelperGivesTheSelectedNodesModelFile() {
		ui.setSelection(new StructuredSelection(custId));
		// The helper reads the selection through the editor input and gives back the model file
		// dwh.md of CUST_ID.
		assertEquals(new StructuredSelection(ResourcesPlugin.getWorkspace().getRoot().getProject(Fixture.PROJECT).getFile("dwh.md")), //$NON-NLS-1$
				new CrossRefLinkHelper().findSelection(editor.getEditorInput()));
	}
}
