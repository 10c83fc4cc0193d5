/*
 * Shows a PropertiesViewerEditorInput as a read-only, two-column tree of properties and values
 * below a filter box. init takes the part name and title icon from the input. createPartControl
 * then builds the widgets, wires the filter and content provider, loads the input's
 * ContentProperty and opens it to the input's default level. Finally it exposes the tree selection
 * and registers its context menu with the site. Text typed in the filter box reaches the tree
 * through an asyncExec on the UI thread. The save methods do nothing, and the editor never reports
 * itself dirty.
 */
package com.alnolix.jllt.ui.editor.propertiesviewer;

import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.DelayedText;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Read-only viewer of parsed properties (a {@link PropertiesViewerEditorInput}): a filter box and
 * a tree of the properties with their values. Its context menu takes the copy commands.
 */
public class PropertiesViewerEditor extends EditorPart {

	/**
	 * The class name serves as the editor id.
	 */
	public static final String ID = PropertiesViewerEditor.class.getName();

	/** Header of the value column */
	public static final String COLUMN_LABEL_VALUE = Messages.TerminalObservatoryEditor_HeaderValue;

	/**
	 * Set only in createPartControl, so setFocus and the filter callback need that method to have
	 * run first.
	 */
	private TreeViewer treeViewer;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		// The cast requires the input to be a PropertiesViewerEditorInput; any other input throws
		// ClassCastException here.
		setTitleImage(((PropertiesViewerEditorInput) input).getEditorIcon());
	}

	@Override
	public void createPartControl(Composite parent) {
		PropertiesViewerEditorInput input = (PropertiesViewerEditorInput) getEditorInput();
		// Two columns: the label and the filter box share the first row, and the tree below spans
		// both.
		parent.setLayout(new GridLayout(2, false));

		Label filterLabel = new Label(parent, SWT.NONE);
		filterLabel.setText(Messages.FileBrowser_FilterBar_Label);
		final PropertiesViewerFilter filter = new PropertiesViewerFilter();
		// A one-element array lets the callback built inside the DelayedText constructor read the
		// box once it exists; a plain local could not be referenced in its own initializer.
		final DelayedText[] filterText = new DelayedText[1];
		filterText[0] = new DelayedText(parent, SWT.BORDER | SWT.SEARCH, () -> parent.getDisplay().asyncExec(() -> {
			// The runnable can run after the editor is closed, so a disposed tree is skipped
			// rather than refreshed.
			if (!treeViewer.getControl().isDisposed()) {
				filter.setSearchString(filterText[0].getText());
				treeViewer.refresh();
			}
		}));
		filterText[0].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.getTree().setLinesVisible(true);
		String[] headers = { Messages.TerminalObservatoryEditor_HeaderProperty, COLUMN_LABEL_VALUE };
		// Each of the two columns gets its own label provider instance and a width of 300 pixels.
		for (String header : headers) {
			TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
			column.getColumn().setText(header);
			column.getColumn().setWidth(300);
			column.setLabelProvider(new PropertiesViewerLabelProvider());
		}
		treeViewer.setContentProvider(new PropertiesViewerContentProvider(treeViewer));
		treeViewer.addFilter(filter);
		ColumnViewerToolTipSupport.enableFor(treeViewer);
		// JFace needs the content provider before setInput. The filter is already added at this
		// point, so the first fill is filtered too.
		treeViewer.setInput(input.getContentProperty());
		// Expanding works only once the input is set and the elements exist.
		treeViewer.expandToLevel(input.getDefaultExpandLevel());

		// the copy commands work on this selection, from this context menu
		getSite().setSelectionProvider(treeViewer);
		// The MB_ADDITIONS marker is where contributions registered for this menu are inserted;
		// with no marker, contributed items would have no place to go.
		MenuManager menuManager = new MenuManager();
		menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		treeViewer.getTree().setMenu(menuManager.createContextMenu(treeViewer.getTree()));
		getSite().registerContextMenu(menuManager, treeViewer);
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// read-only
	}

	@Override
	public void doSaveAs() {
		// read-only
	}

	@Override
	public boolean isDirty() {
		// Always false, so closing never asks to save and doSave is never needed.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Save As is offered nowhere for this read-only view.
		return false;
	}
}
