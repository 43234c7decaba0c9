/*
 * Checks that choosing a container level in the lineage editor changes both the visible node
 * figures and the nodes filter tree. The test builds the example project, runs impact analysis on
 * the CUSTOMER table and the SALES schema, then switches the level combo from its default to
 * SCHEMA; each check compares the labels read from the Draw2D figures with the second check-box
 * tree.
 */
package com.zenriza.cross.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenriza.cross.ContainerLevel;
import com.zenriza.cross.ui.editor.CrossRefEditor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;

/**
 * The container level selector filters the graph and the nodes tree.
 */
public class ContainerLevelTest {

	@Test
	public void levelSelectorShowsTheNodesOfTheChosenLevel() throws Exception {
		Fixture.createProject();
		IEditorPart sales = Fixture.open("sales.md"); //$NON-NLS-1$
		CrossRefEditor editor = Fixture.analyse(sales, Fixture.node(sales, "SALES", "CUSTOMER"), Fixture.node(sales, "SALES")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LineageUI ui = Fixture.ui(editor);
		assertEquals(new HashSet<>(Arrays.asList(ContainerLevel.values())), new HashSet<>(ui.getSynchronizer().getAvailableLevels()));
		// the innermost level comes first
		assertEquals(ContainerLevel.TABLE, ui.getContainerLevel());
		// At TABLE level, only the analysed table and the DIM_CUSTOMER table it feeds through
		// load.map remain.
		assertEquals(new HashSet<>(Arrays.asList("CUSTOMER", "DIM_CUSTOMER")), visible(ui)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(visible(ui), Fixture.items(Fixture.trees(ui, true).get(1)));

		CCombo levels = null;
		// The last visible combo that lists SCHEMA is taken as the level selector.
		for (CCombo c : Fixture.find(editor.getSite().getShell(), CCombo.class)) {
			if (c.isVisible() && c.indexOf("SCHEMA") >= 0) { //$NON-NLS-1$
				levels = c;
			}
		}
		levels.select(levels.indexOf("SCHEMA")); //$NON-NLS-1$
		// A programmatic select sends no event in SWT, so the Selection event is sent by hand to
		// run the listener.
		levels.notifyListeners(SWT.Selection, new Event());
		assertEquals(new HashSet<>(Arrays.asList("SALES")), visible(ui)); //$NON-NLS-1$
		assertEquals(visible(ui), Fixture.items(Fixture.trees(ui, true).get(1)));
		assertTrue(ui.getContainerLevel() == ContainerLevel.SCHEMA);
	}

	/**
	 * @return the labels of the visible node figures
	 */
	private static Set<String> visible(LineageUI ui) {
		Set<String> res = new HashSet<>();
		// Walks layers, then node figures, then their children; only a Label inside a visible
		// figure counts, so arrows and connections add nothing.
		for (Object layer : ui.getDraw2DHelper().getRootFigure().getChildren()) {
			for (Object f : ((org.eclipse.draw2d.IFigure) layer).getChildren()) {
				for (Object c : ((org.eclipse.draw2d.IFigure) f).getChildren()) {
					if (c instanceof org.eclipse.draw2d.Label && ((org.eclipse.draw2d.IFigure) f).isVisible()) {
						res.add(((org.eclipse.draw2d.Label) c).getText());
					}
				}
			}
		}
		return res;
	}
}
