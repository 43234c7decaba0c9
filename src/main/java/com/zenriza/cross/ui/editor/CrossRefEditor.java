/*
 * Shows the lineage graph that a LineageUI helper builds from a CrossRefEditorInput, as an editor
 * that is never dirty and cannot be saved. init accepts only that input type. createPartControl
 * then builds the helper's controls, passes it the input list and makes it the site's selection
 * provider. Through getAdapter the editor supplies an outline page, which pairs a search bar with
 * a scrollable thumbnail of the graph, and a tabbed property sheet tied to the contributor id.
 */
package com.zenriza.cross.ui.editor;

import com.zenriza.cross.ui.LineageUI;
import com.zenriza.cross.ui.Messages;
import com.zenriza.ui.custom.out.search.OutlineWithSearchBar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.draw2d.parts.Thumbnail;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class CrossRefEditor extends EditorPart implements ITabbedPropertySheetPageContributor {

	/**
	 * getContributorId returns this value, so the tabbed property contributions registered under
	 * this id are the ones shown for this editor.
	 */
	public static final String PROPERTY_VIEW_CONTRIBUTOR_ID = "com.zenriza.cross.ui.editor";

	/**
	 * Created in the constructor and shared by the editor and both outline pages, which read its
	 * Draw2D helper and register refresh listeners on it.
	 */
	private LineageUI uiHelper; 

	private class CustomOutlinePage extends OutlineWithSearchBar {

		/**
		 * On each helper refresh, the search bar is re-initialized with the current node
		 * collection, so searches cover the nodes as they are after the refresh.
		 */
		private Listener refreshlistener = new Listener(){

			@Override
			public void handleEvent(Event event) {
				getSearchBar().init(getViewerInput());				
			}

		};


		CustomOutlinePage(){
			super(new SearchBar(uiHelper));			
			// Registered here and removed in dispose, so a disposed page gets no further refresh
			// events.
			uiHelper.addRefreshListener(refreshlistener);
		}

		@Override
		public void dispose(){
			uiHelper.removeRefreshListener(refreshlistener);
			// the next request makes a new page, as this one can't be shown again
			outlinePage = null;
			super.dispose();
		}


		@Override
		public void createControl(Composite parent){
			super.createControl(parent);


			// The thumbnail page is set only after the parent has built its own controls.
			setCurrentOutline(new BaseOutlinePage());

		}

		public Object getViewerInput(){
			return uiHelper.getDraw2DHelper().getNodes();
		}
	}

	/**
	 * An outline page that shows only a thumbnail of the graph. It offers no selection, so its
	 * selection methods do nothing and getSelection returns null.
	 */
	private class BaseOutlinePage extends Page implements IContentOutlinePage {

		private Canvas overview;

		private Thumbnail thumbnail; 

		public BaseOutlinePage() {}

		public void dispose() {
			// Stops the thumbnail from following the source figure before the page goes away.
			thumbnail.deactivate();
			super.dispose();
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			// nothing
		}

		@Override
		public ISelection getSelection() {
			return null;
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			// nothing
		}

		@Override
		public void setSelection(ISelection selection) {
			//  nothing
		}

		@Override
		public void createControl(Composite parent) {

			overview = new Canvas(parent, SWT.NONE);
			
			LightweightSystem lws = new LightweightSystem(overview);
			IFigure f = uiHelper.getDraw2DHelper().getRootFigure();
			IFigure c = f;
			// Walks up from the root figure to the nearest enclosing Viewport, which is what the
			// scrollable thumbnail tracks and moves; if the root figure is itself a Viewport, it
			// is used.
			while (c != null && ! (c instanceof Viewport)){
				c=c.getParent();
			}
			thumbnail = new ScrollableThumbnail( (Viewport) c);

			// The thumbnail draws the whole root figure, scaled down, inside its own lightweight
			// system on the outline canvas.
			thumbnail.setSource(f);
			lws.setContents(thumbnail);
		}

		@Override
		public Control getControl() {
			return overview;
		}

		@Override
		public void setFocus() {
			// nothing
		}

	}

	private CrossRefEditorInput editorInput;

	public CrossRefEditor() {
		super();
		// The helper exists before init and createPartControl run, since both of them, and
		// getAdapter, use it.
		uiHelper = new LineageUI();

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}


	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		if (input instanceof CrossRefEditorInput) {
			// The input is kept both in the part and in editorInput, which createPartControl reads
			// later.
			setInput(this.editorInput = (CrossRefEditorInput)input);
			setSite(site);
		} else {
			// Any other input type makes opening the editor fail with the CrossRefEditor_1
			// message.
			throw new PartInitException(Messages.CrossRefEditor_1);

		}		
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}


	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {

		uiHelper.createContent(parent);
		// The helper's controls must exist before it receives the input list of EObjects and map
		// files.
		uiHelper.setInput(editorInput.getInput());
		// Selections in the graph are published to the workbench, where the tabbed property sheet
		// can pick them up.
		getSite().setSelectionProvider(uiHelper);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
		// Ignores focus requests that arrive before the controls exist or after they are disposed.
		if (uiHelper != null && uiHelper.getMainControl() != null && ! uiHelper.getMainControl().isDisposed()){
			uiHelper.getMainControl().setFocus();
		}
	}

	/**
	 * Set back to null by CustomOutlinePage.dispose, so the next request creates a new page.
	 */
	private CustomOutlinePage outlinePage = null;
	private IPropertySheetPage propertyPage = null;

	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Each page is created on the first request and the same instance is returned afterwards,
		// until the outline page is disposed.
		if (adapter == IContentOutlinePage.class) {
			if (outlinePage == null) {
				outlinePage = new CustomOutlinePage();
			}
			return outlinePage;
		} else if (adapter == IPropertySheetPage.class) {
			if (propertyPage == null) {
				propertyPage = new TabbedPropertySheetPage(this);
			}
			return propertyPage;
		}

		return super.getAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor#getContributorId()
	 */
	@Override
	public String getContributorId() {
		return PROPERTY_VIEW_CONTRIBUTOR_ID;

	}


}
