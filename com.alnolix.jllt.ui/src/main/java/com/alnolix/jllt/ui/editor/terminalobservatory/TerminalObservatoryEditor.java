/*
 * Shows a terminal's identification properties, read-only, as a scrollable two-column list grouped
 * under section headers, below a title row that holds the report time and a toolbar. init takes
 * the information provider from the editor input, and createPartControl builds every widget from
 * the provider's current property map. The Refresh action asks the provider to retrieve fresh
 * information, disposes every child of the stored parent composite, and runs createPartControl
 * again. The Copy action writes the whole property map to the clipboard as tab-separated lines.
 * The editor never becomes dirty and has no save behaviour.
 */
package com.alnolix.jllt.ui.editor.terminalobservatory;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Read-only Terminal Observatory Editor.
 */
public class TerminalObservatoryEditor extends EditorPart {
    
    /**
     * ID of the editor (value is the class name).
     */
    public static final String ID = TerminalObservatoryEditor.class.getName();
    
    /**
     * Used as the value of section header rows and in place of null values when copying.
     */
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
    
    /**
     * Provides access to the Terminal static information.
     */
    private TerminalInformationProvider informationProvider;
    
    /**
     * The status line manager.
     */
    private IStatusLineManager statusLineManager;
    
    /**
     * The toolbar.
     */
    private ToolBar toolbar;
    
    /**
     * Action fields are reassigned on every build of the part, because createPartControl calls
     * createToolbar each time.
     */
    private Action refreshAction;
    
    private Action copyInformationAction;
    
    /**
     * The parent composite holding the editor content.
     */
    private Composite partParent;
    
    /** {@inheritDoc} */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Any input that is not a TerminalObservatoryEditorInput throws ClassCastException, so the
        // editor cannot open on another input type.
        TerminalObservatoryEditorInput editorInput = (TerminalObservatoryEditorInput) input;
        informationProvider = editorInput.getInformationProvider();

        setSite(site);
        setInput(input);
        
        setPartName(Messages.TerminalObservatoryEditor_PartName);
        setTitleToolTip(Messages.TerminalObservatoryEditor_PartName);
        setTitleImage(IconProvider.CONNECTED_STATUS);
    }

    /** {@inheritDoc} */
    @Override
    public void createPartControl(Composite parent) {
        // Stored so that Refresh can dispose its children and rebuild into the same composite.
        partParent = parent;
        final AbstractTerminalInformation terminalInformation = informationProvider.getTerminalIdentifier();
        
        // Build display area.
        
        GridLayout layout = new GridLayout(1, false);
        parent.setLayout(layout);
        
        // The report date and toolbar.
        Composite cpTitleToolbar = new Composite(parent, SWT.BORDER);
        
        // Two columns hold the report label and the toolbar on one line; the zero spacing and
        // margins keep this row flush with the border.
        GridLayout titleToolbarLayout = new GridLayout(2, false);
        titleToolbarLayout.horizontalSpacing = 0;
        titleToolbarLayout.verticalSpacing = 0;
        titleToolbarLayout.marginHeight = 0;
        titleToolbarLayout.marginWidth = 0;
        cpTitleToolbar.setLayout(titleToolbarLayout);
        
        GridData titleToolbarData = new GridData(SWT.FILL, SWT.NONE, true, false);
        cpTitleToolbar.setLayoutData(titleToolbarData);   
        
        // The date and time are read from the same information object as the rows below, so the
        // header and the rows always come from one retrieval.
        Label reportDateTimeLabel = new Label(cpTitleToolbar, SWT.READ_ONLY);
        // The report date is read when the editor content is built; Refresh rebuilds this
        // label.
        reportDateTimeLabel.setText(MessageFormat.format(Messages.TerminalObservatoryEditor_ReportGeneratedAt, terminalInformation.getReportDate()));
        reportDateTimeLabel.setAlignment(SWT.CENTER);
        UIUtil.changeFontAndStyle(reportDateTimeLabel, 2, SWT.BOLD);
        
        GridData gdReportDateTime = new GridData(SWT.FILL, SWT.NONE, true, false);
        reportDateTimeLabel.setLayoutData(gdReportDateTime);
        
        createToolbar(cpTitleToolbar);
        
        // The Terminal Identifier informations.
        ScrolledComposite cpTerminalInfoScroller = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
        Composite cpTerminalInfo = new Composite(cpTerminalInfoScroller, SWT.NONE);
        
        GridLayout terminalInfoLayout = new GridLayout(2, false);
        terminalInfoLayout.horizontalSpacing = 1;
        terminalInfoLayout.verticalSpacing = 2;
        cpTerminalInfo.setLayout(terminalInfoLayout);
        
        GridData scrollerLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
        cpTerminalInfoScroller.setLayoutData(scrollerLayout);
        
        GridData gdFields = new GridData(SWT.FILL, SWT.TOP, true, false);
        
        // Tracks the last section that got a header; it resets on each build, and keys without a
        // section leave it unchanged.
        String propertyPreviousSection = null;

        for (String property : terminalInformation.getAllProperties().keySet()) {
            // The value is looked up with the full key before any section prefix is stripped from
            // the label.
            String value = terminalInformation.getProperty(property);
            
            // Section Header management.
            final int sectionSeparatorPosition = property.indexOf('/');
            // Only a slash after at least one character starts a section: for "CPU/Model" the
            // section is "CPU" and the label "Model", while "/x" (position 0) or a key without a
            // slash is shown whole with no header.
            if (sectionSeparatorPosition > 0) {
                String propertySection = property.substring(0, sectionSeparatorPosition);
                // A header is added only when the section differs from the previous one, so
                // grouping follows the map's iteration order. For "CPU/A", "Plain", "CPU/B" a
                // single CPU header appears, because "Plain" does not reset the tracker; for
                // "CPU/A", "Mem/B", "CPU/C" the CPU header appears twice.
                if (!propertySection.equals(propertyPreviousSection)) {
                    // The extra true argument marks this as a header row; its value column is left
                    // empty.
                    Control[] row = UIUtil.buildPropertyValueRow(cpTerminalInfo, gdFields, propertySection, EMPTY_STRING, false, true);
                    UIUtil.changeFontAndStyle(row[0], 2, SWT.BOLD);
                    UIUtil.changeFontAndStyle(row[1], 1, SWT.NORMAL);
                    propertyPreviousSection = propertySection;
                }
                property = property.substring(sectionSeparatorPosition+1);
            }
            
            Control[] row = UIUtil.buildPropertyValueRow(cpTerminalInfo, gdFields, property, value, false);
            UIUtil.changeFontAndStyle(row[0], 1, SWT.NORMAL);
            UIUtil.changeFontAndStyle(row[1], 1, SWT.NORMAL);
        }
        
        cpTerminalInfoScroller.setContent(cpTerminalInfo);
        
        // -1 is SWT.DEFAULT, so the content takes its preferred size. Using it as the minimum size
        // makes the scroller show scrollbars only when the visible area is smaller than the list.
        Point point = cpTerminalInfo.computeSize(-1, -1);
        cpTerminalInfo.setSize(point);
        cpTerminalInfoScroller.setMinSize(point);
        // Expanding lets the content fill the scroller when the visible area is larger than its
        // preferred size.
        cpTerminalInfoScroller.setExpandVertical(true);
        cpTerminalInfoScroller.setExpandHorizontal(true);

        // Retrieve the current Status Line Manager.
        statusLineManager = getEditorSite().getActionBars().getStatusLineManager();
    }
    
    private void createToolbar(Composite parent) {
        ToolBarManager toolBarManager = new ToolBarManager();
        
        createActionRefresh();
        toolBarManager.add(refreshAction);
        
        createActionCopyInformation();
        toolBarManager.add(copyInformationAction);
        
        // The toolbar field is passed to the helper but is not assigned in this class.
        UIUtil.createToolbarFromToolbarmgr(parent, toolBarManager, toolbar, false);
    }
    
    private void createActionRefresh() {
        // Each build creates new action objects, so the old toolbar is disposed together with the
        // actions it holds.
        refreshAction = new Action(Messages.TerminalObservatoryEditor_RefreshLabel) {
            @Override
            public void run() {
                // Fetches fresh information from the terminal, then rebuilds the shown rows.
                informationProvider.retrieveTerminalInformation(true);
                rebuildPartControl();
            }
        };
        refreshAction.setToolTipText(Messages.TerminalObservatoryEditor_RefreshToolTip);
        refreshAction.setImageDescriptor(IconProvider.REFRESH_ICON);
    }
    
    private void rebuildPartControl() {
        // All old widgets go before rebuilding; otherwise createPartControl would add a second
        // title row and list below the first.
        for (Control child : partParent.getChildren()) {
            child.dispose();
        }
        createPartControl(partParent);
        // Lays out the whole subtree again, because the new children would otherwise keep no size
        // inside an already laid-out parent.
        partParent.layout(true, true);
    }
    
    private void createActionCopyInformation() {
        copyInformationAction = new Action(Messages.TerminalObservatoryEditor_CopyLabel) {
            @Override
            public void run() {
                copyInformationAction();
            }
        };
        copyInformationAction.setToolTipText(Messages.TerminalObservatoryEditor_CopyToolTip);
        copyInformationAction.setImageDescriptor(IconProvider.COPY_COMMAND);
        copyInformationAction.setDisabledImageDescriptor(IconProvider.COPY_COMMAND_DISABLED);
    }
    
    /**
     * When the copy informations button is selected, this method as to be called.<br />
     * It takes all the informations from the memory and place them in the clipboard.
     */
    private void copyInformationAction() {
        Map<String, String> informations = informationProvider.getTerminalIdentifier().getAllProperties();
        // An empty map leaves the clipboard untouched and shows a warning in the status line.
        if (informations.size() < 1) {
            UIUtil.setWorkspaceStatusMessage(statusLineManager,
                    Messages.TerminalObservatoryEditor_StatusBar_CopyInformationEmpty, UIUtil.MessageType.WARN_MESSAGE);
            return;
        }
        
        StringBuilder clipboardData = new StringBuilder();
        for (String property : informations.keySet()) {
            // Each non-null key gives one line such as "CPU/Model", a tab, the value, and a line
            // separator. Keys keep their section prefix, unlike the labels shown, and a null value
            // becomes an empty string.
            if (property != null) {
                String propertyValue = informations.get(property);
                if (propertyValue == null) {
                    propertyValue = EMPTY_STRING;
                }
                clipboardData.append(property).append('\t').append(propertyValue).append(StringUtils.LINE_SEPARATOR);
            }
        }
        
        // The clipboard is bound to the current display, so this must run on the UI thread; it is
        // disposed right after the contents are set.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        clipboard.setContents(new Object[] { clipboardData.toString() }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
        
        UIUtil.setWorkspaceStatusMessage(statusLineManager,
                Messages.TerminalObservatoryEditor_StatusBar_CopyInformationDone, UIUtil.MessageType.INFO_MESSAGE);
    }

    /** {@inheritDoc} */
    @Override
    public void setFocus() {
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDirty() {
        // The view never allows editing, so it never asks to be saved and the save methods do
        // nothing.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    /** {@inheritDoc} */
    @Override
    public void doSaveAs() {
    }
}
