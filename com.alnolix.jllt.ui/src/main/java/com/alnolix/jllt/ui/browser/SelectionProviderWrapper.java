package com.alnolix.jllt.ui.browser;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Selection provider of a browser part: it hands out the selection of the viewer used last (the
 * tree or the details table), so commands and menus see that selection.
 */
public class SelectionProviderWrapper implements IPostSelectionProvider {

	/**
	 * The listeners are kept in two lists; one event goes to the plain listeners first, then to
	 * the post listeners.
	 */
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();

	private final ListenerList<ISelectionChangedListener> postListeners = new ListenerList<>();

	private StructuredViewer delegate;

	/**
	 * Forward to another viewer
	 * 
	 * @param viewer the viewer whose selection is now the part's selection
	 * @param fireSelectionChanged true to tell the listeners now
	 */
	public void setSelectionProviderDelegate(StructuredViewer viewer, boolean fireSelectionChanged) {
		// Nothing here listens to the viewer, so listeners hear of a change only through this
		// method with fireSelectionChanged true.
		this.delegate = viewer;
		if (fireSelectionChanged) {
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			for (ISelectionChangedListener listener : listeners) {
				listener.selectionChanged(event);
			}
			for (ISelectionChangedListener listener : postListeners) {
				listener.selectionChanged(event);
			}
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		postListeners.add(listener);
	}

	@Override
	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		postListeners.remove(listener);
	}

	@Override
	public ISelection getSelection() {
		// A missing or disposed viewer gives an empty selection instead of querying a dead
		// control.
		if (delegate == null || delegate.getControl().isDisposed()) {
			return StructuredSelection.EMPTY;
		}
		return delegate.getSelection();
	}

	@Override
	public void setSelection(ISelection selection) {
		// Without a viewer the new selection is ignored.
		if (delegate != null) {
			delegate.setSelection(selection);
		}
	}
}
