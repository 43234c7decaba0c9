/*
 * Provides a search bar over a navigator viewer that shows elements whose label text matches a
 * case-insensitive wildcard pattern. It relays every viewer selection to the owning LineageUI. The
 * viewer must already exist before customizeViewer or init runs, because both call getViewer.
 */
package com.zenriza.cross.ui.editor;

import com.zenriza.cross.ui.LineageUI;
import com.zenriza.ui.custom.out.search.AbstractSearchBar;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;

public class SearchBar extends AbstractSearchBar {
 private LineageUI ui;
 
 private ViewerFilter filter=new ViewerFilter() {
  
  private boolean check4Name(Object element) {
   // Both label and filter text are lowercased, which makes the match case-insensitive.
   String s=((ILabelProvider)getViewer().getLabelProvider()).getText(element).toLowerCase();
   String t=getFilterText().toLowerCase();
   // Only '*' is treated as a wildcard, and the text may match anywhere, so "a*b" matches
   // "xaybz". Every other character, such as '(' or '.', stands for itself.
   t="(?s).*"+Pattern.quote(t).replace("*", "\\E.*\\Q")+".*";
   try {
    if (s.matches(t)) return true;
    return false;
   } catch (PatternSyntaxException e) {
    return false;
   }
  }

  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
   return check4Name(element) ;
  }
 };
 
 
 public SearchBar(LineageUI ui) {
  super(null, "com.zenriza.cross.ui.viewerContentBinding2", new String[]{"com.zenriza.cross.ui.navigator.searchCrossRefContent"});
  this.ui=ui;
 }

 @Override
 protected ViewerFilter createViewerFilter() {
  // The same filter instance is returned on every call.
  return filter;
 }

 @Override
 protected void createSearchModeComposite(Composite parent) {
 }

 @Override
 protected void customizeViewer() {
  super.customizeViewer();
  
  // Selection changes go to the LineageUI both through this listener and through
  // handleSelectionChanged below.
  getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
   
   public void selectionChanged(SelectionChangedEvent event) {
    ui.setSelection(event.getSelection());
   }
  });
  
 }
 
 @Override
 protected void handleSelectionChanged(SelectionChangedEvent event) {
   ui.setSelection(event.getSelection());
 }

 @Override
 public void init(Object input) {
  // Takes the input as given and sets it on the viewer without any conversion.
  getViewer().setInput(input);
 }


}
