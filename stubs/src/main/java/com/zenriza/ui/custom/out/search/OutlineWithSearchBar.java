/*
 * Stand-in for the host application's outline page with a search bar: the search bar on top and,
 * below it, the outline page set as current.
 */
package com.zenriza.ui.custom.out.search;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class OutlineWithSearchBar extends Page implements IContentOutlinePage {

	private final AbstractSearchBar searchBar;
	private SashForm control;
	private Composite outlineArea;
	private IContentOutlinePage currentOutline;

	public OutlineWithSearchBar(AbstractSearchBar searchBar) {
		this.searchBar = searchBar;
	}

	@Override
	public void createControl(Composite parent) {
		control = new SashForm(parent, SWT.VERTICAL);
		searchBar.createControl(control);
		outlineArea = new Composite(control, SWT.NONE);
		outlineArea.setLayout(new FillLayout());
		searchBar.init(getViewerInput());
	}

	/**
	 * @return the elements the search bar starts with
	 */
	public Object getViewerInput() {
		return null;
	}

	/**
	 * Shows the page under the search bar, in place of the former one.
	 */
	public void setCurrentOutline(IContentOutlinePage page) {
		if (currentOutline != null) {
			currentOutline.dispose();
		}
		currentOutline = page;
		if (page instanceof Page) {
			((Page) page).init(getSite());
		}
		page.createControl(outlineArea);
		outlineArea.layout();
	}

	public AbstractSearchBar getSearchBar() {
		return searchBar;
	}

	@Override
	public Control getControl() {
		return control;
	}

	@Override
	public void setFocus() {
		searchBar.getViewer().getControl().setFocus();
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		searchBar.getViewer().addSelectionChangedListener(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		searchBar.getViewer().removeSelectionChangedListener(listener);
	}

	@Override
	public ISelection getSelection() {
		return searchBar.getViewer().getSelection();
	}

	@Override
	public void setSelection(ISelection selection) {
		searchBar.getViewer().setSelection(selection);
	}

	@Override
	public void dispose() {
		if (currentOutline != null) {
			currentOutline.dispose();
		}
		super.dispose();
	}
}
