package com.alnolix.jllt.ui.editor.terminalbrowser;

import com.alnolix.jllt.ui.browser.IBrowserLabelProvider;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;

/**
 * Provider which provide contents browser icon and style.
 */
class TerminalBrowserLabelProvider extends DelegatingStyledCellLabelProvider implements IBrowserLabelProvider {
    /**
     * {@link IStyledLabelProvider} used and shared by this label provider.
     */
    private static TerminalBrowserStyledLabelProvider labelProvider = new TerminalBrowserStyledLabelProvider();
    
    /**
     * Constructor.
     */
    protected TerminalBrowserLabelProvider() {
        // Every instance wraps the same static styled provider.
        super(labelProvider);
    }

    /**
     * Frees any resources allocated by this viewer.
     */
    @Override
    public void dispose() {
        // The shared provider's dispose() does nothing, so disposing one viewer does not affect
        // other viewers.
        labelProvider.dispose();
        super.dispose();
    }
}
