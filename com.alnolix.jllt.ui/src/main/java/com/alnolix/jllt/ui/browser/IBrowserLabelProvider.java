package com.alnolix.jllt.ui.browser;

import org.eclipse.jface.viewers.IBaseLabelProvider;

/**
 * Label provider of a browser tree.
 */
public interface IBrowserLabelProvider extends IBaseLabelProvider {
}
