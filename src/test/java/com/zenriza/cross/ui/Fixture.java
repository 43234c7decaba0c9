package com.zenriza.cross.ui;

import static org.junit.Assert.assertTrue;

import com.zenriza.cross.ui.LineageTreeBuilder.Node;
import com.zenriza.cross.ui.editor.CrossRefEditor;
import com.stambia.md.MdNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;

/**
 * The example project of the README (two metadata files, two mappings) and the user's steps on
 * it: refreshing the registry, opening a model, running the impact analysis on its nodes.
 */
class Fixture {

	static final String PROJECT = "Demo"; //$NON-NLS-1$
	static final String REFRESH = "com.zenriza.cross.ui.refreshCrossRegistry"; //$NON-NLS-1$
	static final String IMPACT_ANALYSIS = "com.zenriza.cross.ui.impactAnalysis"; //$NON-NLS-1$

	static final String SALES = "<md:Node xmlns:md=\"http://host.standin/md\" id=\"s1\" name=\"SALES\" level=\"SCHEMA\" product=\"ORACLE\">" //$NON-NLS-1$
			+ "<nodes id=\"t1\" name=\"CUSTOMER\" level=\"TABLE\">" //$NON-NLS-1$
			+ "<nodes id=\"c1\" name=\"ID\" level=\"COLUMN\"/><nodes id=\"c2\" name=\"NAME\" level=\"COLUMN\"/>" //$NON-NLS-1$
			+ "</nodes></md:Node>"; //$NON-NLS-1$
	static final String DWH = "<md:Node xmlns:md=\"http://host.standin/md\" id=\"s1\" name=\"DWH\" level=\"SCHEMA\" product=\"POSTGRES\">" //$NON-NLS-1$
			+ "<nodes id=\"t1\" name=\"DIM_CUSTOMER\" level=\"TABLE\">" //$NON-NLS-1$
			+ "<nodes id=\"c1\" name=\"CUST_ID\" level=\"COLUMN\"/><nodes id=\"c2\" name=\"CUST_NAME\" level=\"COLUMN\"/></nodes>" //$NON-NLS-1$
			+ "<nodes id=\"t2\" name=\"FACT_SALES\" level=\"TABLE\"><nodes id=\"c3\" name=\"CUST_REF\" level=\"COLUMN\"/></nodes>" //$NON-NLS-1$
			+ "</md:Node>"; //$NON-NLS-1$
	static final String LOAD = "<md:Mapping xmlns:md=\"http://host.standin/md\">" //$NON-NLS-1$
			+ "<links source=\"sales.md#c1\" target=\"dwh.md#c1\"/><links source=\"sales.md#c2\" target=\"dwh.md#c2\"/>" //$NON-NLS-1$
			+ "<links source=\"sales.md#t1\" target=\"dwh.md#t1\"/></md:Mapping>"; //$NON-NLS-1$
	static final String FACT = "<md:Mapping xmlns:md=\"http://host.standin/md\">" //$NON-NLS-1$
			+ "<links source=\"dwh.md#c1\" target=\"dwh.md#c3\"/></md:Mapping>"; //$NON-NLS-1$

	/**
	 * Closes every editor and creates the example project anew, with the registry refreshed.
	 */
	static IProject createProject() throws Exception {
		page().closeAllEditors(false);
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (p.exists()) {
			p.delete(true, null);
		}
		p.create(null);
		p.open(null);
		write(p.getFile("sales.md"), SALES); //$NON-NLS-1$
		write(p.getFile("dwh.md"), DWH); //$NON-NLS-1$
		write(p.getFile("load.map"), LOAD); //$NON-NLS-1$
		write(p.getFile("fact.map"), FACT); //$NON-NLS-1$
		run(REFRESH);
		return p;
	}

	static void write(IFile f, String content) throws Exception {
		f.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Runs a command on the active part's selection, as the menus do, and waits for its jobs.
	 */
	static void run(String commandId) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		waitUntil(() -> Job.getJobManager().isIdle());
	}

	static void waitUntil(BooleanSupplier condition) {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end); //$NON-NLS-1$
			if (!d.readAndDispatch()) {
				d.timerExec(20, () -> { });
				d.sleep();
			}
		}
		while (d.readAndDispatch()) {
		}
	}

	/**
	 * Opens a model file in its editor.
	 */
	static IEditorPart open(String file) throws Exception {
		return IDE.openEditor(page(), ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT).getFile(file));
	}

	/**
	 * @return the node of the open model named by the path of names from its root
	 */
	static MdNode node(IEditorPart modelEditor, String... names) {
		Resource r = (Resource) ((Viewer) modelEditor.getSite().getSelectionProvider()).getInput();
		List<EObject> level = r.getContents();
		MdNode n = null;
		for (String name : names) {
			n = null;
			for (EObject o : level) {
				if (name.equals(((MdNode) o).getName())) {
					n = (MdNode) o;
				}
			}
			level = n.eContents();
		}
		return n;
	}

	/**
	 * Selects nodes in an open model editor and runs Impact Analysis from it.
	 */
	static CrossRefEditor analyse(IEditorPart modelEditor, MdNode... nodes) throws Exception {
		page().activate(modelEditor);
		modelEditor.getSite().getSelectionProvider().setSelection(new StructuredSelection(nodes));
		run(IMPACT_ANALYSIS);
		return (CrossRefEditor) page().getActiveEditor();
	}

	static CrossRefEditor analyse(String file, String... names) throws Exception {
		IEditorPart e = open(file);
		return analyse(e, node(e, names));
	}

	static LineageUI ui(CrossRefEditor editor) {
		return (LineageUI) editor.getSite().getSelectionProvider();
	}

	static Node node(Collection<Node> nodes, String label) {
		for (Node n : nodes) {
			if (label.equals(n.getLabel())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Clicks the middle of a figure on the graph canvas, as the mouse does.
	 */
	static void click(LineageUI ui, IFigure f) {
		org.eclipse.draw2d.geometry.Rectangle r = f.getBounds().getCopy();
		f.translateToAbsolute(r);
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.button = 1;
			e.x = r.getCenter().x;
			e.y = r.getCenter().y;
			ui.getMainControl().notifyListeners(type, e);
		}
		waitUntil(() -> true);
	}

	/**
	 * @return the trees of the lineage editor: with check boxes the files and nodes filter trees,
	 *         without the detail tree
	 */
	static List<Tree> trees(LineageUI ui, boolean check) {
		List<Tree> res = new ArrayList<>();
		for (Tree t : find(ui.getMainControl().getParent().getParent(), Tree.class)) {
			if (((t.getStyle() & SWT.CHECK) != 0) == check) {
				res.add(t);
			}
		}
		return res;
	}

	/**
	 * @return the texts of the top items of a tree
	 */
	static Set<String> items(Tree tree) {
		Set<String> res = new HashSet<>();
		for (TreeItem i : tree.getItems()) {
			res.add(i.getText());
		}
		return res;
	}

	/**
	 * @return the controls of that type under a control, depth first
	 */
	static <T extends Control> List<T> find(Control c, Class<T> type) {
		List<T> res = new ArrayList<>();
		if (type.isInstance(c)) {
			res.add(type.cast(c));
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				res.addAll(find(child, type));
			}
		}
		return res;
	}
}
