/*
 * Eclipse view that hosts a FileBrowser configured for local files. The anonymous FileBrowser
 * subclass supplies the columns, the local content and label providers, the view's site and action
 * bars, local system information and the preference node, and keeps its selection-lock flag in the
 * view. createPartControl registers icons, then builds, populates and wires the browser. saveState
 * writes the last path, favorites, download mode and auto-filter flag to configuration-scope
 * preferences and flushes them; dispose stops the file spy worker and releases the browser and
 * icons.
 */
package com.alnolix.jllt.ui.view.localbrowser;

import com.alnolix.jllt.core.util.formatter.DateFormat;
import com.alnolix.jllt.core.util.formatter.FileSizeFormat;
import com.alnolix.jllt.core.util.formatter.StringFormat;
import com.alnolix.jllt.file.core.event.FileOpenedEvent;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.systeminfo.core.IInformationProvider;
import com.alnolix.jllt.systeminfo.core.local.LocalInformationProvider;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.DetailsContentProvider;
import com.alnolix.jllt.ui.browser.FileBrowser;
import com.alnolix.jllt.ui.browser.IBrowserContentProvider;
import com.alnolix.jllt.ui.browser.IBrowserLabelProvider;
import com.alnolix.jllt.ui.common.ColumnParameters;
import com.alnolix.jllt.ui.common.FileSpyWorker;
import com.alnolix.jllt.ui.common.IconProvider;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class LocalBrowserView extends ViewPart {

    private static Logger logger = LogManager.getLogger(LocalBrowserView.class);
    public static final String ID = LocalBrowserView.class.getName();

    /**
     * One entry per FileBrowser.COLUMNS_PROPERTY index 0 to 4 (filename, extension, size, type,
     * modified), each with its formatter, initial width and alignment; entry order must match
     * those indices.
     */
    private static final ColumnParameters[] PARAMETERS = new ColumnParameters[] {
            new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[0], Messages.FileBrowser_DetailsHeader_Filename, new StringFormat(),
                    170, SWT.LEFT, true, true),
            new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[1], Messages.FileBrowser_DetailsHeader_Extension, new StringFormat(),
                    40, SWT.CENTER, true, true),
            new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[2], Messages.FileBrowser_DetailsHeader_Size, new FileSizeFormat(), 60,
                    SWT.RIGHT, true, true),
            new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[3], Messages.FileBrowser_DetailsHeader_Type, new StringFormat(), 65,
                    SWT.LEFT, true, true),
            new ColumnParameters(FileBrowser.COLUMNS_PROPERTY[4], Messages.FileBrowser_DetailsHeader_Modified, new DateFormat(
                    DateFormat.Style.SMART, DateFormat.Style.SMART), 75, SWT.LEFT, true, true) };

    /**
     * Held by the view and read and written by the browser through the overrides below.
     */
    private boolean fileSelectionLock = false;
    /**
     * Static, so every instance of this view shares one node in configuration scope.
     */
    private static final Preferences preferences = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.browser.local");

    private final FileBrowser fileBrowser = new FileBrowser(FileProvider.FileBrowserType.TYPE_LOCAL) {

        @Override
        protected boolean isFileSelectionLock() {
            return fileSelectionLock;
        }

        @Override
        protected void setFileSelectionLock(final boolean isLocked) {
            fileSelectionLock = isLocked;
        }

        @Override
        protected ColumnParameters[] getParameters() {
            return PARAMETERS;
        }

        @Override
        protected IActionBars getActionBars() {
            return getViewSite().getActionBars();
        }

        @Override
        protected DetailsContentProvider createDetailsContentProvider() {
            // Relies on this factory being called after the fileBrowser field initializer has
            // finished; before that the outer field is still null.
            return new DetailsContentProvider(tvFileDetails, LocalBrowserView.this.fileBrowser);
        }

        @Override
        protected IBrowserLabelProvider createBrowserLabelProvider() {
            return new LocalBrowserLabelProvider();
        }

        @Override
        protected IBrowserContentProvider createBrowserContentProvider() {
            // The new provider registers itself as a file listener as soon as it is created.
            return new LocalBrowserContentProvider(tvFileBrowser);
        }

        @Override
        protected void registerContextMenu(final MenuManager menuManager, final ISelectionProvider selectionProvider) {
            getSite().registerContextMenu(menuManager, selectionProvider);
        }

        @Override
        protected IWorkbenchPartSite getPartSite() {
            return LocalBrowserView.this.getSite();
        }

        @Override
        protected IInformationProvider getInformationProvider() {
            return LocalInformationProvider.INSTANCE;
        }

        @Override
        protected Preferences getPreferences() {
            return preferences;
        }

        @Override
        public void fileOpened(final FileOpenedEvent event) { // not used here
        }
    };

    @Override
    public void createPartControl(final Composite parent) {
        // Icons are registered before the browser is built, since the labels drawn during
        // population fetch them from IconProvider.
        IconProvider.register();

        GridLayout layout = new GridLayout();
        parent.setLayout(layout);

        fileBrowser.createPartControl(parent);
        // The controls must exist before they are populated; action bar contributions and
        // auto-filter follow.
        fileBrowser.populateBrowser();
        fileBrowser.contributeToActionBar();
        fileBrowser.enableFilterAuto();
    }

    @Override
    public void setFocus() {
        fileBrowser.setFocus();
    }

    /**
     * Adds the given path to the browser favorites.
     *
     * @param path the path to add
     */
    public void addToFavorite(final String path) {
        fileBrowser.addToFavorites(path);
    }

    @Override
    public void saveState(final IMemento memento) {
        super.saveState(memento);

        // Download mode and auto-filter are read from FileBrowser statics, so they are not
        // specific to this view instance.
        preferences.put("last-path", fileBrowser.getPathBarValue());
        fileBrowser.saveFavorites(preferences);

        preferences.putInt("download-mode", FileBrowser.getCurrentDownloadMode());
        preferences.putBoolean("auto-filter", FileBrowser.isFilterAutoEnabled());

        try {
            // A failed flush is only logged, and the rest of the state is still saved to the
            // memento.
            preferences.flush();
        } catch (BackingStoreException e) {
            logger.error("Unable to save preferences", e);
        }
    }

    @Override
    public void dispose() {
        // The browser is disposed before IconProvider, so its labels stop using the icons before
        // they are released.
        FileSpyWorker.stopSpyWorker();
        fileBrowser.dispose();
        IconProvider.dispose();
        super.dispose();
    }
}
