/*
 * Shows a read-only property tab for a selected lineage tree node: its label, whether it is a
 * link, its level code, product, full path, and a hyperlink to its model file. createControls
 * builds a two-column grid of caption labels and non-editable text fields once. refresh fills
 * these fields from the first selected element and stores the node's file URI in modelURI, which
 * the hyperlink listener opens in the model editor when the link is clicked. refresh depends on
 * createControls having run first, because it writes into the fields that method creates.
 */
package com.zenriza.cross.ui.editor.properties;

import com.zenriza.cross.ui.LineageTreeBuilder;
import com.zenriza.cross.ui.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class NodeSection extends AbstractPropertySection {
    
    /**
     * These fields are assigned only in createControls, and refresh assumes they already exist.
     */
    private Text type;
    private Text name;
    private Text fullPath;
    private Text level;
    private Text product;
    
    private Hyperlink modelLink;
    /**
     * Set by refresh and read by the hyperlink listener when the link is clicked; it is null when
     * the node has no file.
     */
    private URI modelURI;
    
    
    public NodeSection() {
        super();
    }

    @Override
    public void createControls(
            Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        
        Composite main = getWidgetFactory().createComposite(parent);
        // Each caption label is paired with one value widget, so every label must be followed by
        // exactly one widget to keep the rows aligned.
        main.setLayout(new GridLayout(2, false));
        
        getWidgetFactory().createLabel(main, Messages.NodeSection_0);
        
        name = getWidgetFactory().createText(main,""); //$NON-NLS-1$
        name.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        name.setEditable(false);

        
        getWidgetFactory().createLabel(main, Messages.NodeSection_2);
        type = getWidgetFactory().createText(main,""); //$NON-NLS-1$
        type.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        type.setEditable(false);
        
        
        getWidgetFactory().createLabel(main, Messages.NodeSection_4);
        level = getWidgetFactory().createText(main,""); //$NON-NLS-1$
        level.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        level.setEditable(false);
        
        
        getWidgetFactory().createLabel(main, Messages.NodeSection_6);
        product = getWidgetFactory().createText(main,""); //$NON-NLS-1$
        product.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        product.setEditable(false);
        
        
        getWidgetFactory().createLabel(main, Messages.NodeSection_8);
        fullPath = getWidgetFactory().createText(main,""); //$NON-NLS-1$
        fullPath.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        fullPath.setEditable(false);
        
        

        getWidgetFactory().createLabel(main, Messages.NodeSection_10);
        modelLink = getWidgetFactory().createHyperlink(main,"", SWT.WRAP);  //$NON-NLS-1$
        modelLink.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));
        modelLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                try {
                    // Opens modelURI as set by the last refresh; any failure, including the lack
                    // of an active window or page, is shown to the user and logged instead of
                    // being thrown into the UI thread.
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new URIEditorInput(modelURI), "com.stambia.md.presentation.MdEditorID");   //$NON-NLS-1$ 
                }
                catch (Exception e1) {
                    StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.cross.ui", e1.getMessage(), e1), StatusManager.SHOW | StatusManager.LOG); //$NON-NLS-1$
                }        
            }
        });
}

    
    @Override
    public void refresh() {
        super.refresh();
        // The cast assumes that the tabbed property framework passes a structured selection.
        IStructuredSelection ss = (IStructuredSelection) getSelection();
        // If the first element is not a node, every field keeps its previous value.
        if (ss.getFirstElement() instanceof LineageTreeBuilder.Node) {
            LineageTreeBuilder.Node node = ((LineageTreeBuilder.Node) ss.getFirstElement());
            name.setText(node.getLabel());
            type.setText(node.isMdLink() ? Messages.NodeSection_12 : Messages.NodeSection_13);
            // Null values are replaced by empty strings because SWT Text.setText does not accept
            // null.
            level.setText(node.getLevelCode() == null ? "" : node.getLevelCode() ); //$NON-NLS-1$
            product.setText(node.getProduct() == null ? "" : node.getProduct()); //$NON-NLS-1$
            fullPath.setText(node.getFullPath() == null ? "" : node.getFullPath()); //$NON-NLS-1$
            
            modelURI = node.getFileURI();
            if (modelURI == null) {
                modelLink.setText(""); //$NON-NLS-1$
            }
            else {
            
                String path = URI.decode(node.getFileURI().trimFragment().path());
                if (path.startsWith("/resource/")) { //$NON-NLS-1$
                    // 10 is the length of "/resource/", so a platform resource URI such as
                    // platform:/resource/proj/a.md is shown as "proj/a.md"; any other path is
                    // shown in full.
                    path = path.substring(10);
                }
                modelLink.setText(path);
            }
        }
    }

}
