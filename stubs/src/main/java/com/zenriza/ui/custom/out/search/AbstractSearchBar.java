/*
 * Stand-in for the host application's search bar: a text field over a navigator viewer made from
 * the viewer id and content extensions it is given. The viewer filter that the subclass creates
 * runs again on each change of the text.
 */
package com.zenriza.ui.custom.out.search;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.navigator.CommonViewer;

public abstract class AbstractSearchBar {

	private final ViewerComparator comparator;
	private final String viewerId;
	private final String[] contentExtensionIds;
	private Composite control;
	private Text text;
	private CommonViewer viewer;

	/**
	 * @param comparator sorts the viewer's elements, or null to keep their order
	 */
	protected AbstractSearchBar(ViewerComparator comparator, String viewerId, String[] contentExtensionIds) {
		this.comparator = comparator;
		this.viewerId = viewerId;
		this.contentExtensionIds = contentExtensionIds;
	}

	public Control createControl(Composite parent) {
		control = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		control.setLayout(gl);
		text = new Text(control, SWT.BORDER | SWT.SEARCH);
		text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		createSearchModeComposite(control);
		viewer = new CommonViewer(viewerId, control, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getNavigatorContentService().bindExtensions(contentExtensionIds, true);
		viewer.getNavigatorContentService().getActivationService().activateExtensions(contentExtensionIds, false);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.addFilter(createViewerFilter());
		customizeViewer();
		text.addModifyListener(e -> viewer.refresh());
		return control;
	}

	protected abstract ViewerFilter createViewerFilter();

	protected abstract void createSearchModeComposite(Composite parent);

	/**
	 * Sorts the viewer and hands its selection changes to handleSelectionChanged.
	 */
	protected void customizeViewer() {
		if (comparator != null) {
			viewer.setComparator(comparator);
		}
		viewer.addSelectionChangedListener(this::handleSelectionChanged);
	}

	protected void handleSelectionChanged(SelectionChangedEvent event) {
	}

	/**
	 * Sets the elements to search.
	 */
	public abstract void init(Object input);

	public CommonViewer getViewer() {
		return viewer;
	}

	public String getFilterText() {
		return text.getText();
	}

	public Control getControl() {
		return control;
	}
}
