package com.zenriza.cross.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenriza.cross.ui.LineageTreeBuilder.Node;
import com.zenriza.cross.ui.editor.CrossRefEditor;
import com.zenriza.cross.ui.editor.CrossRefEditorInput;
import com.stambia.md.MdNode;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;

/**
 * Impact Analysis opens the lineage editor on the selected metadata nodes.
 */
public class ImpactAnalysisTest {

	@Test
	public void analysisOfAColumnFindsItsTargetWithItsProperties() throws Exception {
		Fixture.createProject();
		CrossRefEditor editor = Fixture.analyse("sales.md", "SALES", "CUSTOMER", "ID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Collection<Node> nodes = Fixture.ui(editor).getDraw2DHelper().getNodes();
		assertEquals(2, nodes.size());
		Node id = Fixture.node(nodes, "ID"); //$NON-NLS-1$
		Node custId = Fixture.node(nodes, "CUST_ID"); //$NON-NLS-1$
		assertTrue(id.isStartingPoint());
		assertEquals(1, custId.getRank());
		assertEquals(LineageTreeBuilder.FORWARD, custId.getOrientation());
		assertEquals("COLUMN", custId.getLevelCode()); //$NON-NLS-1$
		assertEquals("POSTGRES", custId.getProduct()); //$NON-NLS-1$
		assertEquals("DWH.DIM_CUSTOMER.CUST_ID", custId.getFullPath()); //$NON-NLS-1$
		assertEquals("ORACLE", id.getProduct()); //$NON-NLS-1$
		// fact.map still links it on, so the frontier node is left to read later
		assertFalse(custId.isTrgSynchronized());
	}

	@Test
	public void depthAndDirectionGiveTheRanks() throws Exception {
		Fixture.createProject();
		IEditorPart sales = Fixture.open("sales.md"); //$NON-NLS-1$
		IEditorPart dwh = Fixture.open("dwh.md"); //$NON-NLS-1$
		Collection<Node> deep = new LineageTreeBuilder().buildTree(new NullProgressMonitor(),
				Arrays.asList(Fixture.node(sales, "SALES", "CUSTOMER", "ID")), 2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(2, Fixture.node(deep, "CUST_REF").getRank()); //$NON-NLS-1$
		assertTrue(Fixture.node(deep, "CUST_ID").isTrgSynchronized()); //$NON-NLS-1$
		// a node just built adapts to its metadata node before anything has asked for its file
		assertEquals("CUST_REF", ((MdNode) Fixture.node(deep, "CUST_REF").getAdapter(EObject.class)).getName()); //$NON-NLS-1$ //$NON-NLS-2$

		Collection<Node> both = new LineageTreeBuilder().buildTree(new NullProgressMonitor(),
				Arrays.asList(Fixture.node(dwh, "DWH", "DIM_CUSTOMER", "CUST_ID")), 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(-1, Fixture.node(both, "ID").getRank()); //$NON-NLS-1$
		assertEquals(LineageTreeBuilder.BACKWARD, Fixture.node(both, "ID").getOrientation()); //$NON-NLS-1$
		assertEquals(1, Fixture.node(both, "CUST_REF").getRank()); //$NON-NLS-1$
	}

	@Test
	public void nodeOfAnUnusedFileStandsAlone() throws Exception {
		IProject p = Fixture.createProject();
		Fixture.write(p.getFile("other.md"), Fixture.SALES); //$NON-NLS-1$
		CrossRefEditor editor = Fixture.analyse("other.md", "SALES", "CUSTOMER"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(1, Fixture.ui(editor).getDraw2DHelper().getNodes().size());
	}

	@Test
	public void projectSelectionGivesItsMappings() throws Exception {
		IProject p = Fixture.createProject();
		CrossRefEditorInput input = new CrossRefEditorInput(new StructuredSelection(p));
		assertEquals(2, input.getInput().size());
		assertTrue(input.getInput().contains(p.getFile("load.map"))); //$NON-NLS-1$
	}
}
