package com.alnolix.jllt.ui.editor.propertiesviewer;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class content provider displays a table in tree form.
 * 
 * 
 */
public class PropertiesViewerContentProvider implements ITreeContentProvider {

	/** tree viewer */
	private TreeViewer treeViewer;

	/** root property */
	private ContentProperty rootProperty;

	/**
	 * Create the content provider for the given tree viewer.
	 * 
	 * @param treeViewer
	 */
	public PropertiesViewerContentProvider(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	/**
	 * Indicates the root property.
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// A null input is ignored and the previous root is kept. A non-null input that is not a
		// ContentProperty throws ClassCastException.
		if (newInput != null) {
			this.rootProperty = (ContentProperty) newInput;
		}
	}

	/**
	 * Get the parent for the given element.
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	@Override
	public Object getParent(Object element) {
		if (element instanceof ContentProperty) {
			ContentProperty tmp = (ContentProperty) element;
			return tmp.getParent();
		} else {
			// Any element that is not a ContentProperty is cast to PropertyValueCouple.
			PropertyValueCouple tmp = (PropertyValueCouple) element;
			return tmp.getParent();
		}
	}

	/**
	 * Check if property passed as a parameter has children, in our case it is true when the property has values.
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(Object element) {
		// Only a ContentProperty that has values reports children. Value couples always report
		// none.
		if (element instanceof ContentProperty) {
			ContentProperty tmp = (ContentProperty) element;
			if (tmp.hasValues() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get all children for the passed in object.
	 * <p>
	 * If the given object is a {@link ContentProperty} then it returns all of its values.
	 * </p>
	 * <p>
	 * If the parameter is a {@link PropertyValueCouple} then it returns value (string) object.
	 * </p>
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		// test if element is a ContentProperty
		if (parentElement instanceof ContentProperty) {
			ContentProperty text = (ContentProperty) parentElement;
			// The children of a property are all of its values.
			return text.getAllValues();
		} else {
			// if is a PropertyValueCouple
			if (parentElement instanceof PropertyValueCouple) {
				PropertyValueCouple property = (PropertyValueCouple) parentElement;
				String value = property.getValue();
				if (value != null) {
					// A couple's single child is its value string, wrapped in a one-element array.
					// A null value, or any other element type, returns null.
					return new Object[] { value };
				}
			}
			return null;
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// return children of root property
		return getChildren(this.rootProperty);
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	@Override
	public void dispose() {
		// After dispose, getElements calls getChildren(null) and returns null until a new
		// ContentProperty input is set.
		this.rootProperty = null;
		this.treeViewer = null;
	}
}
