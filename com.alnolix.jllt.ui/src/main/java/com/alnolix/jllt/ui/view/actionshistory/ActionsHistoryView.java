/*
 * Shows the action history of one chosen device, or of local actions, as a two-column table with
 * the newest entry at the top, inside an Eclipse view. The read-only combo lists identifiers from
 * ActionsHistoryManager. Choosing one goes through injectParameter, which stores currentDeviceName
 * (an empty string for local), fetches that device's manager and rebuilds the table from its
 * deque. New events reach addEventInActionHistory, are filtered by currentDeviceName and are added
 * on the UI thread through a UIJob, and refreshHistorySelector rebuilds the combo the same way.
 * Two toolbar actions copy the history to the clipboard as tab-separated text or clear it.
 * createPartControl registers the view as an event listener at its end, and dispose removes it
 * once a manager has been fetched.
 */
package com.alnolix.jllt.ui.view.actionshistory;

import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.core.util.formatter.DateFormat;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.actionshistory.IActionHistoryEvent;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.common.IParameterView;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;

import java.util.ArrayDeque;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * Log about Device events received or executed.
 */
public class ActionsHistoryView extends ViewPart
        implements IActionHistoryEvent, IParameterView
{
  /**
   * Formats the date column of the table; the copy action builds its own SMART formatter, so
   * clipboard dates can differ from what the table shows.
   */
  private static final DateFormat DATE_FORMAT = new DateFormat(null,
                                                               DateFormat.Style.MEDIUM);

  /**
   * Label used to define local actions set in the device name combo.
   */
  private static final String LOCAL_CHOICE_LABEL = 
    Messages.ActionsHistoryView_LocalActionsChoiceLabel;

  /**
   * These colors come from Display.getCurrent() when the class loads, which returns null off a UI
   * thread, so the class must first be loaded on the UI thread.
   */
  private static final Color COLOR_DATE = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
  private static final Color COLOR_NORMAL = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
  /**
   * Unlike the system colors around it, this one is allocated here from RGB 255, 128, 64 and is
   * used for WARNING severity.
   */
  private static final Color COLOR_WARNING = new Color(Display.getCurrent(), 0xFF, 0x80, 0x40);
  private static final Color COLOR_ERROR = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
  
  public static final String ID = 
    ActionsHistoryView.class.getName();

// UI Components
  private Label deviceNameLabel;
  private Combo deviceNameCombo;

  private Table tActionsHistory;

  /**
   * Stays null until injectParameter first runs; after that an empty string stands for local
   * actions, and any other value is a device identifier compared against each incoming event.
   */
  private String currentDeviceName;

  private Action clearHistoyAction;

  private Action copyHistoyAction;

  /**
   * Null until a device or local actions are chosen; addEventInActionHistory, the clear and copy
   * actions, and dispose all check it before use.
   */
  private ActionsHistoryManager actionsHistoryManager;

  private IStatusLineManager statusLineManager;

  /**
   * Create contents of the view part.
   *
   * @param parent
   */
  @Override
  public void createPartControl(Composite parent)
  {
    // Two grid columns: the label and combo share the first row, and the table spans both columns
    // below them.
    parent.setLayout(new GridLayout(2, false));

    deviceNameLabel = new Label(parent, SWT.NONE);
    deviceNameLabel.setText(Messages.ActionsHistoryView_DeviceNameLabel);
    deviceNameLabel.setToolTipText(Messages.ActionsHistoryView_DeviceNameToolTip);

    deviceNameCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
    deviceNameCombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
    deviceNameCombo.addSelectionListener(new SelectionListener()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // The combo text is the display label, so choosing the local entry passes
        // LOCAL_CHOICE_LABEL, which injectParameter maps back to the empty identifier.
        injectParameter(deviceNameCombo.getText());
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        // Nothing to do
      }
    });

    tActionsHistory = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER);
    GridData gdActionsHistory = new GridData(SWT.FILL, SWT.FILL, true, true);
    gdActionsHistory.horizontalSpan = 2;
    tActionsHistory.setLayoutData(gdActionsHistory);

    tActionsHistory.setHeaderVisible(true);
    // Column indexes 0 and 1 must match the setText and setForeground indexes used in
    // addActionEntry.
    TableColumn dateColumn = new TableColumn(tActionsHistory, SWT.NONE, 0);
    dateColumn.setText(Messages.ActionsHistoryView_Header_Date);
    dateColumn.setWidth(70);
    TableColumn actionColumn = new TableColumn(tActionsHistory, SWT.NONE, 1);
    actionColumn.setText(Messages.ActionsHistoryView_Header_Event);
    actionColumn.setWidth(600);

    // Only the items are filled here; the table stays empty until injectParameter selects a
    // history.
    populateDeviceNameCombo();

    // Both actions must exist before contributeToActionBar adds them to the toolbar.
    createActionCopyHistory();
    createActionClearHistory();
    contributeToActionBar();

    // Kept for the status messages that the copy action writes.
    statusLineManager = getViewSite().getActionBars().getStatusLineManager();
    
// Register instance of this view.
    ActionsHistoryManager.addActionsHistoryEventListener(this);
  }

  private void createActionClearHistory()
  {
    clearHistoyAction = new Action(Messages.ActionsHistoryView_ClearHistoryLabel)
    {
      @Override
      public void run()
      {
        clearHistoyAction();
      }
    };
    clearHistoyAction.setToolTipText(Messages.ActionsHistoryView_ClearHistoryToolTip);
    clearHistoyAction.setImageDescriptor(IconProvider.CLEAN_DONE);
    clearHistoyAction.setDisabledImageDescriptor(IconProvider.CLEAN_DONE_DISABLED);
  }

  /**
   * Removes all actions in the list.
   */
  private void clearHistoyAction()
  {
    // Clears the manager's stored deque as well as the table, so a later rebuild or copy of this
    // history finds nothing.
    if (actionsHistoryManager != null)
    {
      actionsHistoryManager.getActionsHistoryList().clear();
    }

    tActionsHistory.removeAll();
  }

  /**
   * Create the action copying the history into the clipboard.
   */
  private void createActionCopyHistory()
  {
    copyHistoyAction = new Action(Messages.ActionsHistoryView_CopyHistoryLabel)
    {
      @Override
      public void run()
      {
        copyHistoyAction();
      }
    };
    copyHistoyAction.setToolTipText(Messages.ActionsHistoryView_CopyHistoryToolTip);
    copyHistoyAction.setImageDescriptor(IconProvider.COPY_COMMAND);
    copyHistoyAction.setDisabledImageDescriptor(IconProvider.COPY_COMMAND_DISABLED);
  }

  /**
   * Copy events stored in history into the clipboard.
   */
  private void copyHistoyAction()
  {
    // Without a manager an empty deque is used, so the copy action falls into the same "empty"
    // warning as a cleared history.
    ArrayDeque<ActionsHistory> actionsHistory = (actionsHistoryManager == null)
        ? new ArrayDeque<ActionsHistory>() : actionsHistoryManager.getActionsHistoryList();

    // The warning is shown and the clipboard is left untouched.
    if (actionsHistory.size() < 1)
    {
      UIUtil.setWorkspaceStatusMessage(statusLineManager,
                                       Messages.ActionsHistoryView_StatusBar_CopyHistoyEmpty,
                                       UIUtil.MessageType.WARN_MESSAGE);

      return;
    }
    
    StringBuilder clipboardData = new StringBuilder();

    DateFormat dateFormat = new DateFormat(DateFormat.Style.SMART,
                                           DateFormat.Style.SMART_LONGTIME);
    // Lines follow deque iteration order, which is the reverse of the table rows because
    // addActionEntry inserts each row at the top.
    for (Iterator<ActionsHistory> itActionsHistory = actionsHistory.iterator(); itActionsHistory.hasNext();)
    {
      ActionsHistory actionEntry = itActionsHistory.next();

      // Each entry becomes one line: formatted date, a tab, the action text, and the platform line
      // separator.
      clipboardData.append(dateFormat.toString(actionEntry.getDate()));
      clipboardData.append("\t"); //$NON-NLS-1$
      clipboardData.append(actionEntry.getAction());
      clipboardData.append(StringUtils.LINE_SEPARATOR);
    }

    // An SWT Clipboard holds native resources, so it is disposed as soon as the text has been
    // placed on it.
    Clipboard clipboard = new Clipboard(Display.getCurrent());
    clipboard.setContents(new Object[] {clipboardData.toString()}, new Transfer[] {TextTransfer.getInstance()});
    clipboard.dispose();

    UIUtil.setWorkspaceStatusMessage(statusLineManager,
                                     Messages.ActionsHistoryView_StatusBar_CopyHistoyDone,
                                     UIUtil.MessageType.INFO_MESSAGE);
  }

  /**
   * Initialize the toolbar.
   */
  private void contributeToActionBar()
  {
    // Copy is added before clear, so it appears first on the toolbar.
    IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
    toolBarManager.add(copyHistoyAction);
    toolBarManager.add(clearHistoyAction);
  }

  @Override
  public void setFocus()
  {
    tActionsHistory.setFocus();
  }

  /**
   * Add a log inside the history.
   *
   * @param actionsHistory <code>ActionsHistory</code> to insert into the history
   */
  @Override
  public void addEventInActionHistory(final ActionsHistory actionsHistory)
  {
    // Disable method, if no device has been selected yet.
    if (actionsHistoryManager == null)
    {
      return;
    }

    // Events whose device name differs from the current selection are dropped; local events match
    // only when both names are the empty string.
    if (!currentDeviceName.equals(actionsHistory.getDeviceName()))
    {
      // This event doesn't occur on the selected device
      return;
    }
    
    // A UIJob runs the table update on the UI thread, so this listener can be called from any
    // thread.
    UIJob addEventJob = new UIJob(Messages.Job_AddEvent)
    {
      @Override
      public IStatus runInUIThread(IProgressMonitor monitor)
      {
        // The view may be closed between scheduling and running, so the job stops once the table
        // is disposed.
        if (tActionsHistory.isDisposed())
        {
          return Status.CANCEL_STATUS;
        }

        addActionEntry(actionsHistory);

        return Status.OK_STATUS;
      }
    };
    // As a system job it is kept out of the progress views.
    addEventJob.setSystem(true);
    addEventJob.schedule();
  }

  /**
   * Update the content of the combo containing device names.
   * <br/>
   * If no device has been selected yet, the local actions are selected.
   * If the displayed text is not one of the combo items, the local
   * actions label is displayed.
   */
  @Override
  public void refreshHistorySelector()
  {
    UIJob refreshDeviceNameComboJob = new UIJob(Messages.Job_RefreshDeviceNameCombo)
    {
      @Override
      public IStatus runInUIThread(IProgressMonitor monitor)
      {
        if (deviceNameCombo.isDisposed())
        {
          return Status.CANCEL_STATUS;
        }

        // The items are replaced first and the current label is then set again; the empty
        // identifier is shown as LOCAL_CHOICE_LABEL.
        if (currentDeviceName != null)
        {
          populateDeviceNameCombo();
          deviceNameCombo.setText("".equals(currentDeviceName) ? LOCAL_CHOICE_LABEL : currentDeviceName); //$NON-NLS-1$
        }
        else
        {
          // Before any selection, local actions are injected, which loads their history, and then
          // the items are filled.
          injectParameter(null);
          populateDeviceNameCombo();
        }

        // An index of -1 means no item is selected, for example when the current device is no
        // longer among the identifiers; the local label is shown instead.
        if (deviceNameCombo.getSelectionIndex() == -1)
        {
          // i.e. text is not within items iterable
          deviceNameCombo.setText(LOCAL_CHOICE_LABEL);
        }

        return Status.OK_STATUS;
      }
    };
    refreshDeviceNameComboJob.schedule();
  }

  /**
   * Here is injected the device name.
   *
   * @param object the device name to inject
   */
  @Override
  public void injectParameter(Object object)
  {
    String deviceNameComboLabel;
    
    // Initialize current Action History list of the new Device
    if (object == null)
    {
      // A null parameter selects the local actions, stored internally under the empty identifier.
      currentDeviceName = ""; //$NON-NLS-1$
      deviceNameComboLabel = LOCAL_CHOICE_LABEL;
    }
    else
    {
      if (!(object instanceof String))
      {
        // Any non-String parameter is rejected with an LLTException.
        throw new LLTException("String parameter was expected"); //$NON-NLS-1$
      }
      
      currentDeviceName = (String) object;
      deviceNameComboLabel = currentDeviceName;
      
      // Selecting the local entry by its label gives deviceNameComboLabel = LOCAL_CHOICE_LABEL and
      // currentDeviceName = "".
      if (LOCAL_CHOICE_LABEL.equals(currentDeviceName))
      {
        currentDeviceName = ""; //$NON-NLS-1$
      }
    }

    deviceNameCombo.setText(deviceNameComboLabel);
    
// Select logs from the selected Device
    actionsHistoryManager = ActionsHistoryManager.getInstance(currentDeviceName);

    initActionsTable();
  }

  /**
   * Fill the device name combo.
   */
  private void populateDeviceNameCombo()
  {
    // The empty identifier becomes the local label, and only its first occurrence is replaced.
    // Example: {"", "devA"} becomes {LOCAL_CHOICE_LABEL, "devA"}.
    String[] items = ActionsHistoryManager.getAvailableIdentifiers();
    
    for (int i=0; i<items.length; i++)
    {
      String item = items[i];
    
      if ("".equals(item)) //$NON-NLS-1$
      {
        items[i] = LOCAL_CHOICE_LABEL;
        break;
      }
    }
    
    deviceNameCombo.setItems(items);
  }

  /**
   * Re-populate action list with actions history logs.
   */
  private void initActionsTable()
  {
    // Each addActionEntry call inserts at the top, so a deque [a, b, c] ends up in rows c, b, a.
    ArrayDeque<ActionsHistory> actionsHistory = actionsHistoryManager.getActionsHistoryList();

    tActionsHistory.removeAll();
    
    for (Iterator<ActionsHistory> itActionsHistory = actionsHistory.iterator(); itActionsHistory.hasNext();)
    {
      ActionsHistory actionEntry = itActionsHistory.next();
     
      addActionEntry(actionEntry);
    }
  }

  /**
   * Method to append a new {@link ActionsHistory} to the view.
   *
   * @param actionEntry {@link ActionsHistory}
   */
  private void addActionEntry(ActionsHistory actionEntry)
  {
    // Index 0 puts the newest entry at the top of the table, both when rebuilding and for live
    // events.
    TableItem item = new TableItem(tActionsHistory, SWT.NONE, 0);

    String dateStr = DATE_FORMAT.toString(actionEntry.getDate());

    item.setText(0, dateStr);
    item.setForeground(0, COLOR_DATE);
    
    item.setText(1, actionEntry.getAction());
    item.setForeground(1, getColorByActionType(actionEntry.getActionEntrySeverity()));
  }

  /**
   * Method to get the color of an action according to the action type.
   *
   * @param actionEntrySeverity action type to get the color
   *
   * @return color
   */
  private Color getColorByActionType(ActionsHistoryManager.ActionEntrySeverity actionEntrySeverity)
  {
    Color color;

    // WARNING and ERROR get their own colors; NORMAL and any other value fall to the default
    // black.
    switch (actionEntrySeverity)
    {
      case WARNING:
        color = COLOR_WARNING;
        break;
      case ERROR:
        color = COLOR_ERROR;
        break;
      default:
        // NORMAL severity
        color = COLOR_NORMAL;
        break;
    }

    return color;
  }

  /**
   * Dispose all UI components.
   */
  @Override
  public void dispose()
  {
    // Unregister instance of this view.
    if (actionsHistoryManager != null)
    {
      // The static listener registration is removed so that later events no longer reach this
      // view.
      ActionsHistoryManager.removeActionsHistoryEventListener(this);
      actionsHistoryManager = null;
    }
    
    // The table is disposed before the view part's own disposal runs.
    tActionsHistory.dispose();

    super.dispose();
  }
}
