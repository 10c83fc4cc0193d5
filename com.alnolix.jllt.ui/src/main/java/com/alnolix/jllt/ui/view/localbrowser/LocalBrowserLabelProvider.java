/*
 * Adapts the shared styled label provider to the delegating cell label provider, so the browser
 * tree draws styled file labels.
 */
package com.alnolix.jllt.ui.view.localbrowser;

import com.alnolix.jllt.ui.browser.IBrowserLabelProvider;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;

/**
 * Label Provider for Local File Browser
 */
class LocalBrowserLabelProvider extends DelegatingStyledCellLabelProvider implements IBrowserLabelProvider {

    /**
     * Static, so every instance delegates to the same provider.
     */
    private static LocalBrowserStyledLabelProvider labelProvider = new LocalBrowserStyledLabelProvider();

    /**
     * Default Constructor
     */
    protected LocalBrowserLabelProvider() {
        super(labelProvider);
    }

    @Override
    public void dispose() {
        // Disposes the shared delegate that all instances use.
        labelProvider.dispose();
    }
}
