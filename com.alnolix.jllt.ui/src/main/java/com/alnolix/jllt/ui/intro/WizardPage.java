/*
 * Shows an intro page that offers either a new catalogue or a list of plugged terminals, and, once
 * a terminal is picked, three actions on that terminal. Device, connection and shell-action events
 * arrive through the listener interfaces and become UIJobs, so widget updates run on the UI thread
 * and skip themselves once the controls are disposed. Choosing an action stores a follow-up
 * Runnable in toRunAfterConnected and runs RUN_CONNECT. connectSelectedTerminal then either asks a
 * different connected device to disconnect and resumes from disconnected, or connects and reaches
 * connected, which runs the stored follow-up after a one-second delay. init must run before
 * createPartControl because it builds the shared static layouts, and dispose saves the
 * open-at-startup choice and removes the listeners.
 */
package com.alnolix.jllt.ui.intro;

import com.alnolix.jllt.common.ILLTExecutionListener;
import com.alnolix.jllt.common.LLTConfiguration;
import com.alnolix.jllt.common.LLTExecutionManager;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.AbstractCommandManager;
import com.alnolix.jllt.core.teminalcommand.IConnectionCallbackListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.command.handler.CreateCatalogueCommand;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.SharedIconProvider;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditor;
import com.alnolix.jllt.ui.editor.terminalbrowser.TerminalBrowserEditorInput;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Wizard page shown as intro part: lets the user open the catalogue editor or
 * select a plugged terminal and choose an action to perform on it.
 */
public class WizardPage implements IIntroPart, IDeviceListener,
		IConnectionCallbackListener, ILLTExecutionListener {

	/**
	 * Class-wide log4j logger, used for editor-open failures, preference-save failures and verbose
	 * refresh tracing.
	 */
	private static Logger logger = LogManager.getLogger(WizardPage.class);
	/* Main controls */
	private Composite mainCp;
	private CLabel welcomeLbl;
	/**
	 * Layout of the parent composite, not of mainCp; centerControls rewrites its margins on every
	 * resize, refresh, select and unselect to keep the content centred.
	 */
	private GridLayout mainLayout;
	private Composite terminalSelectionCp;
	private Composite catalogueEditorCp;
	private Composite selectedTerminalGroup;
	/**
	 * Device chosen with a terminal button, read back from the button's data. It is null while the
	 * selection list is shown, and connectSelectedTerminal and showHideProcessing(true) both need
	 * it set.
	 */
	private Device selectedTerminal;
	private Composite terminalActionsCp;
	private Label questionActionsLbl;
	private Link reminderLLTModeLnk;
	/**
	 * Red warning shown after selection when a different device is already connected;
	 * selectTerminal fills and shows it, and unselectTerminal hides it.
	 */
	private CLabel conflictedTerminalLbl;
	/* used lists of components */
	private int devicesCount;
	/**
	 * Pool of terminal groups reused across refreshes: entry i shows the i-th device, and extra
	 * entries are hidden rather than disposed, so the list only grows.
	 */
	private List<Composite> terminalsInfoList;
	/* Shared layouts and layout data */
	private static GridLayout composite3ColumnsLayout;
	/**
	 * These layouts and layout data are static, so they are shared by every instance and every
	 * control that uses them; init recreates them each time it runs.
	 */
	private static GridLayout composite2ColumnsLayout;
	private static GridData labelData;
	/**
	 * Shared by the action buttons, the terminal buttons and the selected-terminal label; init
	 * gives it a 64-pixel height hint.
	 */
	private static GridData buttonData;
	/* Terminal group */
	private Label questionTerminalsLbl;
	private Link noPluggedTerminalLnk;
	/**
	 * Balloon explaining LLT mode, opened by either green link at that link's display position.
	 * Because auto-hide is off, it stays up until refresh, select or unselect calls
	 * setVisible(false).
	 */
	private ToolTip actionStatusBalloon;
	private Button openStartupChk;
	/* Catalogue editor button */
	private Button catalogueEditorBtn;
	/* Processing controls */
	private Composite processingCp;
	/**
	 * Holds the "processing" text while an action runs, or the error text when the connect attempt
	 * fails.
	 */
	private Label processingLbl;
	/* Connection state */
	private boolean recallConnectionWhenDisconnected;
	/**
	 * Follow-up set by the doX methods and run by connected() once the terminal is reachable; null
	 * makes connected() only hide the processing row. The flag above marks that a foreign device
	 * is being disconnected, so disconnected() must retry the connection.
	 */
	private Runnable toRunAfterConnected;
	/* Right actions to perform when connected */
	private final Runnable RUN_CONNECT = new Runnable() {
		// Shows the progress row and disables the action controls before connecting, so no second
		// action can be clicked while this one is pending.
		public void run() {
			showHideProcessing(true);
			connectSelectedTerminal();
		}
	};
	/**
	 * Follow-up that calls retrieveTerminalInformation(true) on the provider that TerminalManager
	 * holds for selectedTerminal, then closes the wizard. It reads selectedTerminal when it runs,
	 * not when the button is clicked.
	 */
	private final Runnable RUN_SHOW_CHARACTERISTICS = new Runnable() {

		public void run() {
			TerminalInformationProvider informationProvider = TerminalManager
					.getInstance(selectedTerminal)
					.getTerminalInformationProvider();
			informationProvider.retrieveTerminalInformation(true);
			closeWizard();
		}
	};
	/**
	 * Same pattern as above, but calls retrieveInstalledPackages(true, true) before closing.
	 */
	private final Runnable RUN_SHOW_INSTALLED = new Runnable() {

		public void run() {
			TerminalInformationProvider informationProvider = TerminalManager
					.getInstance(selectedTerminal)
					.getTerminalInformationProvider();
			informationProvider.retrieveInstalledPackages(true, true);
			closeWizard();
		}
	};
	/**
	 * Only closes the wizard; by the time it runs, connectSelectedTerminal has already opened the
	 * terminal browser editor for the selected terminal.
	 */
	private final Runnable RUN_TRANSFER_CONTENT = new Runnable() {

		public void run() {
			closeWizard();
		}
	};
	/* Open at startup property value */
	private boolean openStartupValue;

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public <T> T getAdapter(Class<T> adapter) {
		// No adapters are offered; every request gets null.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#getIntroSite()
	 */
	public IIntroSite getIntroSite() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#getTitle()
	 */
	public String getTitle() {
		return Messages.WizardPage_Title;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#getTitleImage()
	 */
	public Image getTitleImage() {
		return IconProvider.WIZARD;
	}

	/**
	 * Initialize the page
	 * 
	 * @param site
	 *            the site
	 * @param memento
	 *            the memento
	 * @throws PartInitException
	 *             if any
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#init(org.eclipse.ui.intro.IIntroSite,
	 *      org.eclipse.ui.IMemento)
	 */
	public void init(IIntroSite site, IMemento memento)
			throws PartInitException {
		// Reads the stored open-at-startup choice and mirrors it into the workbench "showIntro"
		// preference, so both agree from the start; dispose writes the final value back to both.
		openStartupValue = LLTExecutionManager.getWizardOpenStatup();
		PlatformUI.getPreferenceStore().setValue("showIntro", openStartupValue);
		/* Initialize layouts and layout data */
		composite3ColumnsLayout = new GridLayout(3, false);
		// Zero margins and spacing keep nested composites from adding gaps inside the bordered
		// groups. This three-column, unequal-width grid hosts the selected-terminal group: label,
		// info label, back button.
		composite3ColumnsLayout.marginWidth = 0;
		composite3ColumnsLayout.marginHeight = 0;
		composite3ColumnsLayout.horizontalSpacing = 0;
		composite3ColumnsLayout.verticalSpacing = 0;
		// Two equal columns used by the catalogue, selection and action areas and by each
		// selectable terminal group.
		composite2ColumnsLayout = new GridLayout(2, true);
		composite2ColumnsLayout.marginWidth = 0;
		composite2ColumnsLayout.marginHeight = 0;
		composite2ColumnsLayout.horizontalSpacing = 0;
		composite2ColumnsLayout.verticalSpacing = 0;
		// labelData spans both columns of a two-column grid; buttonData fills a single cell.
		labelData = new GridData(SWT.FILL,
				SWT.FILL, true, false, 2, 1);
		buttonData = new GridData(SWT.FILL,
				SWT.FILL, true, false);
		buttonData.heightHint = 64;
	}

	/**
	 * Builds the wizard controls, or closes the wizard when started from a
	 * shell action
	 * 
	 * @param parent
	 *            the parent composite
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		// A launch from a shell action builds no controls and registers no listeners. The flag is
		// consumed so a later opening builds normally, and the close runs in a UIJob after this
		// method returns. Fields such as terminalActionsCp stay null, which is why
		// showHideProcessing checks for null.
		if (LLTExecutionManager.isStartedFromShellAction) {
			LLTExecutionManager.isStartedFromShellAction = false;
			scheduleCloseWizardJob();
		}
		else {
			// The mainLayout declared further down is a local that belongs to mainCp; it shadows
			// this field only inside this block.
			this.mainLayout = new GridLayout(1, false);
			parent.setLayout(mainLayout);
			Composite backCp = new Composite(parent, SWT.NONE);
			backCp.setLayout(new GridLayout(2, false));
			backCp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			// The checkbox only updates openStartupValue; the value is persisted in dispose.
			openStartupChk = new Button(backCp, SWT.CHECK);
			openStartupChk.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false));
			openStartupChk.setText(Messages.Wizard_OpenThisWizardWhenStarting);
			openStartupChk.setSelection(openStartupValue);
			openStartupChk.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					openStartupValue = openStartupChk.getSelection();
				}
			});
			Button backToPerspectiveBtn = new Button(backCp, SWT.PUSH);
			backToPerspectiveBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
			backToPerspectiveBtn.setText(Messages.Wizard_AdvancedMode);
			backToPerspectiveBtn.setImage(IconProvider.SWITCH_ADVANCED);
			backToPerspectiveBtn.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					closeWizard();
				}
			});
			mainCp = new Composite(parent, SWT.BORDER);
			GridLayout mainLayout = new GridLayout(1, false);
			mainLayout.marginWidth = 30;
			mainLayout.marginHeight = 30;
			mainLayout.verticalSpacing = 30;
			mainCp.setLayout(mainLayout);
			mainCp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			mainCp.setBackground(UIUtil.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
			// Every resize of the parent recomputes the margins of its layout from the shell size.
			parent.addControlListener(new ControlAdapter() {

				public void controlResized(ControlEvent e) {
					centerControls();
				}
			});
			welcomeLbl = new CLabel(mainCp, SWT.NONE);
			welcomeLbl.setLayoutData(WizardPage.labelData);
			welcomeLbl.setText(Messages.Wizard_WelcomeToWizardPage);
			UIUtil.changeFontAndStyle(welcomeLbl, 4, SWT.NORMAL);
			welcomeLbl.setImage(IconProvider.WIZARD);
			// Clicking the welcome label resets the page to the selection view.
			welcomeLbl.addMouseListener(new MouseAdapter() {

				public void mouseUp(MouseEvent e) {
					unselectTerminal();
				}
			});
			// Creation order fixes the top-to-bottom order in mainCp's single-column grid.
			// refreshTerminalsList, called from buildTerminalSelectionIcons, already needs mainCp
			// and the layouts. buildProcessingLabel needs terminalActionsCp to exist. Listeners
			// are added last, so events only trigger refreshes once every widget they touch
			// exists.
			buildToolsIcons(mainCp);
			buildTerminalSelectionIcons(mainCp);
			buildTerminalActionIcons(mainCp);
			buildProcessingLabel(mainCp);
			registerListeners();
		}
	}

	/**
	 * Closing goes through a UIJob, so it runs on the UI thread whatever thread scheduled it.
	 */
	private void scheduleCloseWizardJob() {
		UIJob closeWizardJob = new UIJob("Close wizard") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				closeWizard();
				return Status.OK_STATUS;
			}
		};
		closeWizardJob.schedule();
	}

	/**
	 * Hides the progress row first, which does nothing when the controls were never built, then
	 * closes whichever intro part the workbench currently holds.
	 */
	protected void closeWizard() {
		showHideProcessing(false);
		IIntroPart introPart = PlatformUI.getWorkbench().getIntroManager().getIntro();
		PlatformUI.getWorkbench().getIntroManager().closeIntro(introPart);
	}

	/**
	 * Called only after the controls are built, because every callback ends up touching widgets.
	 */
	private void registerListeners() {
		DeviceManager.addDeviceListener(this);
		AbstractCommandManager.addConnectionCallbackListener(this);
		LLTExecutionManager.addLLTExecutionListener(this);
	}

	private void unregisterListeners() {
		AbstractCommandManager.removeConnectionCallbackListener(this);
		DeviceManager.removeDeviceListener(this);
		LLTExecutionManager.removeLLTExecutionListener(this);
	}

	/**
	 * Builds a bold heading across both columns, then the new-catalogue button in the first cell.
	 */
	private void buildToolsIcons(Composite parent) {
		catalogueEditorCp = new Composite(parent, SWT.NONE);
		catalogueEditorCp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		catalogueEditorCp.setLayout(composite2ColumnsLayout);
		Label catalogueEditorLbl = new Label(catalogueEditorCp, SWT.NONE);
		catalogueEditorLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		catalogueEditorLbl.setText(Messages.Wizard_OpenCatalogueEditor);
		UIUtil.changeFontAndStyle(catalogueEditorLbl, 2, SWT.BOLD);
		/* New catalogue button */
		catalogueEditorBtn = new Button(catalogueEditorCp, SWT.PUSH);
		catalogueEditorBtn.setLayoutData(WizardPage.buttonData);
		catalogueEditorBtn.setText(Messages.Wizard_NewCatalogue);
		UIUtil.changeFontAndStyle(catalogueEditorBtn, 3, SWT.BOLD);
		catalogueEditorBtn.setImage(IconProvider.CATALOGUE_EDITOR);
		catalogueEditorBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doOpenCatalogueEditor();
			}
		});
	}

	/**
	 * Runs the catalogue command with an empty ExecutionEvent. A failure is rethrown as
	 * LLTException, which skips closeWizard, so the wizard stays open.
	 */
	protected void doOpenCatalogueEditor() {
		CreateCatalogueCommand catalogueCommand = new CreateCatalogueCommand();
		try {
			catalogueCommand.execute(new ExecutionEvent());
		} catch (ExecutionException e) {
			throw new LLTException(Messages.Wizard_UnableOpenCatalogueEditor, e);
		}
		closeWizard();
	}

	/**
	 * Centers the controls
	 */
	private void centerControls() {
		// The margins depend on the shell size, not on the parent size. Example: a 1000x800 shell
		// with 2 devices gives width margin 1000/4-50=200 and height margin
		// 800/(1+2*3)-50=114-50=64; 64 is under the cap 800/5=160, so it stays.
		Shell shell = mainCp.getShell();
		int width = shell.getSize().x;
		int height = shell.getSize().y;
		mainLayout.marginWidth = (width / 4) - 50;
		// With no devices the divisor is 1, so 800-50=750 exceeds the cap and becomes 160. More
		// devices shrink the margin, leaving room for their groups.
		mainLayout.marginHeight = (height / (1 + devicesCount * 3)) - 50;
		if (mainLayout.marginHeight > height / 5) {
			mainLayout.marginHeight = height / 5;
		}
		// A deep layout of mainCp's parent applies the new margins to everything below it.
		mainCp.getParent().layout(true, true);
	}

	/**
	 * Builds the heading, the green link shown only when nothing is plugged, and the explanation
	 * balloon. The group list must exist before refreshTerminalsList fills it.
	 */
	private void buildTerminalSelectionIcons(Composite parent) {
		terminalSelectionCp = new Composite(parent, SWT.NONE);
		GridData terminalCpData = new GridData(SWT.FILL, SWT.FILL, true, true);
		terminalSelectionCp.setLayoutData(terminalCpData);
		terminalSelectionCp.setLayout(composite2ColumnsLayout);
		questionTerminalsLbl = new Label(terminalSelectionCp, SWT.NONE);
		questionTerminalsLbl.setLayoutData(WizardPage.labelData);
		questionTerminalsLbl.setText(Messages.Wizard_SelectTargetTerminal);
		UIUtil.changeFontAndStyle(questionTerminalsLbl, 2, SWT.BOLD);
		noPluggedTerminalLnk = new Link(terminalSelectionCp, SWT.NONE);
		noPluggedTerminalLnk.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		noPluggedTerminalLnk.setText(Messages.Wizard_PlugTerminalInLLTMode);
		noPluggedTerminalLnk.setForeground(UIUtil.getSystemColor(SWT.COLOR_DARK_GREEN));
		UIUtil.hideShowWidget(noPluggedTerminalLnk, true);
		// The balloon is created on the shell, so the reminder link in the action area can reuse
		// it.
		actionStatusBalloon = new ToolTip(noPluggedTerminalLnk.getShell(), SWT.ICON_INFORMATION);
		actionStatusBalloon.setText(Messages.Wizard_TerminalInLLTModeExplanationsTitle);
		actionStatusBalloon.setMessage(Messages.Wizard_TerminalInLLTModeExplanations);
		actionStatusBalloon.setAutoHide(false);
		noPluggedTerminalLnk.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				Point location = noPluggedTerminalLnk.toDisplay(noPluggedTerminalLnk.getLocation());
				actionStatusBalloon.setLocation(location);
				actionStatusBalloon.setVisible(true);
			}
		});
		/* Initialize terminal info list */
		terminalsInfoList = new ArrayList<>();
		refreshTerminalsList();
	}

	/**
	 * After the selected-terminal group, the question, the reminder link and the conflict warning
	 * each span both columns. The four cells that follow form two rows: transfer and a filler,
	 * then characteristics and installed components. The filler keeps the transfer button alone on
	 * its row.
	 */
	private void buildTerminalActionIcons(Composite parent) {
		terminalActionsCp = new Composite(parent, SWT.NONE);
		GridData terminalCpData = new GridData(SWT.FILL, SWT.FILL, true, true);
		terminalActionsCp.setLayoutData(terminalCpData);
		terminalActionsCp.setLayout(composite2ColumnsLayout);
		selectedTerminalGroup = new Composite(terminalActionsCp, SWT.BORDER);
		selectedTerminalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		selectedTerminalGroup.setLayout(composite3ColumnsLayout);
		buildTerminalGroup(selectedTerminalGroup, false);
		questionActionsLbl = new Label(terminalActionsCp, SWT.NONE);
		GridData questionActionData = new GridData(SWT.FILL, SWT.END, true, false, 2, 1);
		questionActionData.verticalIndent = 50;
		questionActionsLbl.setLayoutData(questionActionData);
		questionActionsLbl.setText(Messages.Wizard_WhatDoYouWantToDo);
		UIUtil.changeFontAndStyle(questionActionsLbl, 2, SWT.BOLD);
		reminderLLTModeLnk = new Link(terminalActionsCp, SWT.CENTER);
		reminderLLTModeLnk.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		reminderLLTModeLnk.setText(Messages.Wizard_ThinkToSwitchYourTerminalInLLTMode);
		reminderLLTModeLnk.setForeground(UIUtil.getSystemColor(SWT.COLOR_DARK_GREEN));
		reminderLLTModeLnk.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				Point location = reminderLLTModeLnk.toDisplay(reminderLLTModeLnk.getLocation());
				actionStatusBalloon.setLocation(location);
				actionStatusBalloon.setVisible(true);
			}
		});
		conflictedTerminalLbl = new CLabel(terminalActionsCp, SWT.CENTER);
		conflictedTerminalLbl.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		conflictedTerminalLbl.setImage(SharedIconProvider.WARN_MESSAGE);
		conflictedTerminalLbl.setForeground(UIUtil.getSystemColor(SWT.COLOR_RED));
		/* Transfer contents button */
		Button browseTerminalBtn = new Button(terminalActionsCp, SWT.PUSH);
		browseTerminalBtn.setLayoutData(WizardPage.buttonData);
		browseTerminalBtn.setText(Messages.Wizard_TransferContents);
		UIUtil.changeFontAndStyle(browseTerminalBtn, 3, SWT.BOLD);
		browseTerminalBtn.setImage(IconProvider.DROP_ICON);
		browseTerminalBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doTransferContent();
			}
		});
		/* Filler cell */
		new Label(terminalActionsCp, SWT.NONE);
		/* show characteristics button */
		Button showInformationBtn = new Button(terminalActionsCp, SWT.PUSH);
		showInformationBtn.setLayoutData(buttonData);
		showInformationBtn.setText(Messages.Wizard_ShowTerminalCharacteristics);
		UIUtil.changeFontAndStyle(showInformationBtn, 3, SWT.BOLD);
		showInformationBtn.setImage(IconProvider.TERMINAL_INFORMATION);
		showInformationBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doShowCharacteristics();
			}
		});
		/* show installed components button */
		Button showInstalledBtn = new Button(terminalActionsCp, SWT.PUSH);
		showInstalledBtn.setLayoutData(buttonData);
		showInstalledBtn.setText(Messages.Wizard_ShowInstalledComponents);
		UIUtil.changeFontAndStyle(showInstalledBtn, 3, SWT.BOLD);
		showInstalledBtn.setImage(IconProvider.INSTALLED_COMPONENTS);
		showInstalledBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				doShowInstalled();
			}
		});

		// The whole action area starts hidden; selectTerminal reveals it and hides the selection
		// area.
		UIUtil.hideShowWidget(selectedTerminalGroup, true);
		UIUtil.hideShowWidget(conflictedTerminalLbl, true);
		UIUtil.hideShowWidget(terminalActionsCp, true);
	}

	/**
	 * Indeterminate progress bar plus text, right-aligned at the bottom; it starts hidden through
	 * showHideProcessing(false).
	 */
	private void buildProcessingLabel(Composite parent) {
		processingCp = new Composite(parent, SWT.NONE);
		GridData processingCpData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		processingCp.setLayoutData(processingCpData);
		processingCp.setLayout(new GridLayout(2, false));
		ProgressBar progressBar = new ProgressBar(processingCp, SWT.INDETERMINATE | SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		processingLbl = new Label(processingCp, SWT.RIGHT);
		processingLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		showHideProcessing(false);
	}

	/**
	 * Returns early when the action area was never built or is already disposed. Otherwise it
	 * toggles the action area and each direct child together, and shows or hides the progress row,
	 * true meaning busy.
	 */
	private void showHideProcessing(boolean show) {
		if (terminalActionsCp == null || terminalActionsCp.isDisposed()) {
			return;
		}
		terminalActionsCp.setEnabled(!show);
		for (Control control : terminalActionsCp.getChildren()) {
			control.setEnabled(!show);
		}
		UIUtil.hideShowWidget(processingCp, !show);
		if (show) {
			// The busy text names selectedTerminal, so this branch is only reached after a
			// terminal has been selected.
			String processingStr = Messages.bind(
					Messages.Wizard_Processing,
					selectedTerminal.getLastDeviceDescription(),
					selectedTerminal.getDeviceLabel());
			processingLbl.setText(processingStr);
			processingLbl.pack(true);
			processingCp.layout(true);
		}
	}

	/**
	 * Stores the follow-up, then runs RUN_CONNECT synchronously under the busy cursor. The
	 * follow-up itself runs later from connected().
	 */
	protected void doShowCharacteristics() {
		toRunAfterConnected = RUN_SHOW_CHARACTERISTICS;
		BusyIndicator.showWhile(terminalSelectionCp.getDisplay(), RUN_CONNECT);
	}

	protected void doShowInstalled() {
		toRunAfterConnected = RUN_SHOW_INSTALLED;
		BusyIndicator.showWhile(terminalSelectionCp.getDisplay(), RUN_CONNECT);
	}

	protected void doTransferContent() {
		toRunAfterConnected = RUN_TRANSFER_CONTENT;
		BusyIndicator.showWhile(terminalSelectionCp.getDisplay(), RUN_CONNECT);
	}

	/**
	 * Has three outcomes: hand over to disconnected() when another device holds the connection;
	 * continue straight to connected() when the selected terminal is already connected; or connect
	 * now, calling connected() itself only when the connect fails.
	 */
	private void connectSelectedTerminal() {
		Assert.isNotNull(selectedTerminal, Messages.Wizard_TerminalMustBeSelected);
		Device connectedDevice = DeviceManager.getConnectedDevice();
		// A different device is connected, so it is told to disconnect and this method returns.
		// The flag makes disconnected() schedule this method again.
		if (connectedDevice != null && !selectedTerminal.equals(connectedDevice)) {
			TerminalManager.getInstance(connectedDevice).getProtocolHandler().disconnect(false);
			recallConnectionWhenDisconnected = true;
			return;
		}
		/* Open the terminal browser editor */
		TerminalBrowserEditorInput input = new TerminalBrowserEditorInput(
				selectedTerminal);
		try {
			IWorkbenchWindow[] workbenchWindows = PlatformUI
					.getWorkbench().getWorkbenchWindows();
			// Opens the browser editor in the active page of every workbench window. A
			// PartInitException is only logged, and the connect still goes ahead.
			for (IWorkbenchWindow window : workbenchWindows) {
				window.getActivePage().openEditor(input,
						TerminalBrowserEditor.ID);
			}
		} catch (PartInitException e) {
			logger.error(e);
		}
		/* Connect terminal */
		ProtocolCommandHandler protocolHandler = TerminalManager.getInstance(
				selectedTerminal).getProtocolHandler();
		if (!protocolHandler.isConnected()) {
			// On failure the error replaces the busy text and the follow-up is dropped.
			// connected() then hides the whole row after its one-second delay, so the error is
			// visible for about that long.
			if (!protocolHandler.connect()) {
				/* Something goes wrong */
				String processingStr = Messages.bind(
						Messages.Wizard_ErrorOccured,
						selectedTerminal.getLastDeviceDescription(),
						selectedTerminal.getDeviceLabel());
				processingLbl.setText(processingStr);
				processingLbl.pack(true);
				processingCp.layout(true);
				toRunAfterConnected = null;
				connected();
			}
		} else {
			connected();
		}
	}

	/**
	 * Syncs the pooled groups with DeviceManager's current set. It shows the "no terminal" link
	 * when the set is empty, reuses or creates one group per device, hides the surplus, and
	 * finally recenters.
	 */
	private void refreshTerminalsList() {
		try {
			if (LLTConfiguration.verbose) {
				logger.debug("refreshTerminalsList");
			}
			Set<Device> devices = DeviceManager.getList();
			// devicesCount also drives the height margin in centerControls.
			devicesCount = devices.size();
			int index = 0;
			if (devicesCount > 0) {
				questionTerminalsLbl
						.setText(Messages.Wizard_SelectTargetTerminal);
				UIUtil.hideShowWidget(noPluggedTerminalLnk, true);
				actionStatusBalloon.setVisible(false);
				Iterator<Device> itDevice = devices.iterator();
				while (itDevice.hasNext()) {
					Device terminal = itDevice.next();
					Composite group;
					// More devices than pooled groups: build a new selectable group and add it to
					// the pool. Otherwise reuse the group at this index and make it visible again.
					if (index >= terminalsInfoList.size()) {
						group = new Composite(terminalSelectionCp, SWT.BORDER);
						group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
						group.setLayout(composite2ColumnsLayout);
						buildTerminalGroup(group, true);
						terminalsInfoList.add(group);
					} else {
						group = terminalsInfoList.get(index);
						UIUtil.hideShowWidget(group, false);
					}
					loadTerminalInformation(terminal, group);
					index++;
				}
			} else {
				questionTerminalsLbl
						.setText(Messages.Wizard_NoTerminalCurrentlyPlugged);
				UIUtil.hideShowWidget(noPluggedTerminalLnk, false);
			}
			// Hide non used groups
			for (; index < terminalsInfoList.size(); index++) {
				Composite group = terminalsInfoList.get(index);
				UIUtil.hideShowWidget(group, true);
			}
			centerControls();
		} catch (ConcurrentModificationException cme) {
			RefreshTerminalsInfoJob terminalsInfoJob = new RefreshTerminalsInfoJob();
			terminalsInfoJob.schedule(500);
		}
	}

	/**
	 * Relies on the child order from buildTerminalGroup: child 0 is the terminal button or label,
	 * and child 1 is the info label. The Device is stored as child 0's data, which selectTerminal
	 * reads back. A connected terminal gets a white background.
	 */
	private void loadTerminalInformation(Device terminal, Composite group) {
		Control[] children = group.getChildren();
		if (terminal.isConnected()) {
			group.setBackground(UIUtil.getSystemColor(SWT.COLOR_WHITE));
		} else {
			group.setBackground(UIUtil.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		Control terminalCtrl = children[0];
		CLabel terminalLbl = (CLabel) children[1];
		terminalCtrl.setData(terminal);
		/* Guess terminal range type */
		TeliumRange teliumRange = terminal.getTeliumRange();
		Image image;
		// The legacy flag wins over the range. Otherwise only TETRA gets its own picture, and
		// every other range, T1 and T2 included, uses the AXIUM picture.
		if (terminal.isTeliumLegacy()) {
			image = IconProvider.TERMINAL_LEGACY;
		} else if (teliumRange == TeliumRange.TETRA) {
			image = IconProvider.TERMINAL_TETRA;
		} else {
			image = IconProvider.TERMINAL_AXIUM;
		}
		String lastDeviceDescription = StringUtils.padRightSpace(
				terminal.getLastDeviceDescription(), 21);
		if (terminalCtrl instanceof Button) {
			Button terminalBtn = (Button) terminalCtrl;
			terminalBtn.setText(lastDeviceDescription);
			terminalBtn.setImage(image);
		} else if (terminalCtrl instanceof CLabel) {
			CLabel selectedTerminalLbl = (CLabel) terminalCtrl;
			selectedTerminalLbl.setText(lastDeviceDescription);
			selectedTerminalLbl.setImage(image);
		}
		// The info text has three lines: device label, state label, and the last identifier padded
		// with width argument 30.
		StringBuilder labelTxt = new StringBuilder();
		labelTxt.append(terminal.getDeviceLabel()).append(
				StringUtils.LINE_SEPARATOR);
		labelTxt.append(terminal.getStateLabel()).append(
				StringUtils.LINE_SEPARATOR);
		labelTxt.append(StringUtils.padRightSpace(
				terminal.getLastDeviceIdentifier(), 30));
		terminalLbl.setText(labelTxt.toString());
		// The small range icon covers T1, T2, TETRA and AXIUM; any other range falls back to the
		// TETRA icon.
		switch (teliumRange) {
		case T1:
			terminalLbl.setImage(IconProvider.RANGE_T1);
			break;
		case T2:
			terminalLbl.setImage(IconProvider.RANGE_T2);
			break;
		case TETRA:
			terminalLbl.setImage(IconProvider.RANGE_TETRA);
			break;
		case AXIUM:
			terminalLbl.setImage(IconProvider.RANGE_AXIUM);
			break;
		default:
			terminalLbl.setImage(IconProvider.RANGE_TETRA);
		}
	}

	/**
	 * The selectable variant adds two children, a button and an info label. The selected variant
	 * adds three: a clickable label, an info label and a back button, matching the three-column
	 * layout. loadTerminalInformation indexes this order, so new children must go after these.
	 */
	private void buildTerminalGroup(Composite parentGroup,
			boolean forTerminalSelection) {
		parentGroup.setBackground(UIUtil.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		if (forTerminalSelection) {
			Button terminalBtn = new Button(parentGroup, SWT.PUSH);
			terminalBtn.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					selectTerminal((Button) e.widget);
				}
			});
			terminalBtn.setLayoutData(WizardPage.buttonData);
			UIUtil.changeFontAndStyle(terminalBtn, 3, SWT.BOLD);
		} else {
			CLabel selectedTerminalLbl = new CLabel(parentGroup, SWT.RIGHT);
			selectedTerminalLbl.addMouseListener(new MouseAdapter() {

				public void mouseUp(MouseEvent e) {
					unselectTerminal();
				}
			});
			selectedTerminalLbl.setLayoutData(WizardPage.buttonData);
			UIUtil.changeFontAndStyle(selectedTerminalLbl, 3, SWT.BOLD);
		}
		CLabel terminalInfoLbl = new CLabel(parentGroup, SWT.NONE);
		UIUtil.changeFontAndStyle(terminalInfoLbl, 3, SWT.NORMAL);
		if (!forTerminalSelection) {
			// In the selected variant, the back button, the info label and the main label all
			// return to the selection list.
			Button backBtn = new Button(parentGroup, SWT.PUSH);
			backBtn.setText("<<");
			backBtn.setToolTipText(Messages.Wizard_ChooseAnotherTerminal);
			GridData backLayout = new GridData(SWT.RIGHT, SWT.NONE, false, false);
			backLayout.heightHint = 70;
			backBtn.setLayoutData(backLayout);
			backBtn.addMouseListener(new MouseAdapter() {

				public void mouseUp(MouseEvent e) {
					unselectTerminal();
				}
			});
			terminalInfoLbl.addMouseListener(new MouseAdapter() {

				public void mouseUp(MouseEvent e) {
					unselectTerminal();
				}
			});
		}
	}

	/**
	 * Swaps the view from selection to actions and reloads the chosen Device into the shared
	 * selected-terminal group.
	 */
	protected void selectTerminal(Button terminalBtn) {
		selectedTerminal = (Device) terminalBtn.getData();
		UIUtil.hideShowWidget(welcomeLbl, true);
		UIUtil.hideShowWidget(catalogueEditorCp, true);
		UIUtil.hideShowWidget(terminalSelectionCp, true);
		loadTerminalInformation(selectedTerminal, selectedTerminalGroup);
		UIUtil.hideShowWidget(selectedTerminalGroup, false);
		// The LLT-mode reminder is hidden when the terminal already reports itself connected, and
		// shown otherwise.
		UIUtil.hideShowWidget(reminderLLTModeLnk, selectedTerminal.isConnected());
		actionStatusBalloon.setVisible(false);
		/* Check previous connected terminal */
		Device connectedDevice = DeviceManager.getConnectedDevice();
		// When another device holds the connection, a warning names it. This warning is only
		// hidden again by unselectTerminal.
		if (connectedDevice != null && !selectedTerminal.equals(connectedDevice)) {
			String deviceLabel =  Messages.bind(
					Messages.Wizard_PreviousTerminalWillBeDisconnected,
					connectedDevice.getLastDeviceDescription(),
					connectedDevice.getDeviceLabel());
			conflictedTerminalLbl.setText(deviceLabel);
			UIUtil.hideShowWidget(conflictedTerminalLbl, false);
		}
		UIUtil.hideShowWidget(terminalActionsCp, false);
		centerControls();
	}

	/**
	 * Restores the selection view and clears selectedTerminal, so connection code cannot act on a
	 * terminal that is no longer shown.
	 */
	protected void unselectTerminal() {
		selectedTerminal = null;
		UIUtil.hideShowWidget(welcomeLbl, false);
		UIUtil.hideShowWidget(catalogueEditorCp, false);
		UIUtil.hideShowWidget(terminalSelectionCp, false);
		UIUtil.hideShowWidget(selectedTerminalGroup, true);
		UIUtil.hideShowWidget(conflictedTerminalLbl, true);
		UIUtil.hideShowWidget(terminalActionsCp, true);
		actionStatusBalloon.setVisible(false);
		centerControls();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#addPropertyListener(org.eclipse.ui.IPropertyListener)
	 */
	public void addPropertyListener(IPropertyListener listener) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#removePropertyListener(org.eclipse.ui.IPropertyListener)
	 */
	public void removePropertyListener(IPropertyListener listener) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#setFocus()
	 */
	public void setFocus() {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#standbyStateChanged(boolean)
	 */
	public void standbyStateChanged(boolean standby) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#saveState(org.eclipse.ui.IMemento)
	 */
	public void saveState(IMemento memento) {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.ui.intro.IIntroPart#dispose()
	 */
	public void dispose() {
		// Writes the checkbox value to both the workbench preference and the LLT store. A store
		// failure is only logged, and the listeners are still removed.
		PlatformUI.getPreferenceStore().setValue("showIntro", openStartupValue);
		try {
			LLTExecutionManager.setWizardOpenStartup(openStartupValue);
		} catch (BackingStoreException e) {
			logger.error(Messages.Wizard_UnableToSavePreferences, e);
		}
		unregisterListeners();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.alnolix.jllt.core.device.event.IDeviceListener#deviceAdded(com.alnolix.jllt.core.device.event.DeviceAddedEvent)
	 */
	public void deviceAdded(DeviceAddedEvent event) {
		// Add, state and description events each schedule a fresh refresh job, so the widget work
		// runs on the UI thread.
		RefreshTerminalsInfoJob terminalsInfoJob = new RefreshTerminalsInfoJob();
		terminalsInfoJob.schedule();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.alnolix.jllt.core.device.event.IDeviceListener#deviceStateChanged(com.alnolix.jllt.core.device.event.DeviceStateChangedEvent)
	 */
	public void deviceStateChanged(DeviceStateChangedEvent event) {
		RefreshTerminalsInfoJob terminalsInfoJob = new RefreshTerminalsInfoJob();
		terminalsInfoJob.schedule();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.alnolix.jllt.core.device.event.IDeviceListener#deviceDescriptionChange(com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent)
	 */
	public void deviceDescriptionChange(DeviceDescriptionChangeEvent event) {
		RefreshTerminalsInfoJob terminalsInfoJob = new RefreshTerminalsInfoJob();
		terminalsInfoJob.schedule();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.alnolix.jllt.core.device.event.IDeviceListener#deviceRemoved(com.alnolix.jllt.core.device.event.DeviceRemovedEvent)
	 */
	public void deviceRemoved(DeviceRemovedEvent event) {
		// When the selected terminal is unplugged, the view first returns to selection, then the
		// refresh job rebuilds the list. The disposed check covers a page closed before the job
		// runs.
		if (event.getDevice().equals(selectedTerminal)) {
			UIJob unselectTerminalJob = new UIJob("Unselect terminal") {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					if (welcomeLbl.isDisposed()) {
						return Status.CANCEL_STATUS;
					}
					unselectTerminal();
					return Status.OK_STATUS;
				}
			};
			unselectTerminalJob.schedule();
		}
		RefreshTerminalsInfoJob terminalsInfoJob = new RefreshTerminalsInfoJob();
		terminalsInfoJob.schedule();
	}

	/**
	 * @see com.alnolix.jllt.core.teminalcommand.IConnectionCallbackListener#getDeviceName()
	 */
	@Override
	public String getDeviceName() {
		// Reports the device currently connected according to DeviceManager, not selectedTerminal;
		// null when none is connected.
		Device connectedDevice = DeviceManager.getConnectedDevice();
		if (connectedDevice != null) {
			return connectedDevice.getName();
		}
		return null;
	}

	/**
	 * When connected we can unlock the interface
	 * 
	 * @see com.alnolix.jllt.core.teminalcommand.IConnectionCallbackListener#connected()
	 */
	@Override
	public void connected() {
		// Work is deferred by one second and done in a UIJob. It cancels when the page is gone,
		// runs the stored follow-up under the busy cursor, or, with none stored, only re-enables
		// the action controls.
		UIJob connectedJob = new UIJob("After connected") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (mainCp.isDisposed()) {
					return Status.CANCEL_STATUS;
				}
				// Any pending reconnect request is dropped once a connection is reported.
				recallConnectionWhenDisconnected = false;
				if (toRunAfterConnected != null) {
					BusyIndicator.showWhile(
							terminalSelectionCp.getDisplay(),
							toRunAfterConnected);
				} else {
					showHideProcessing(false);
				}
				return Status.OK_STATUS;
			}
		};
		connectedJob.schedule(1000);
	}

	/**
	 * When the previous terminal has been disconnected, connects the selected
	 * one
	 * 
	 * @see com.alnolix.jllt.core.teminalcommand.IConnectionCallbackListener#disconnected()
	 */
	@Override
	public void disconnected() {
		// Acts only when connectSelectedTerminal asked for this disconnect. Clearing the flag
		// first means a repeated disconnect event does not schedule a second connection.
		if (recallConnectionWhenDisconnected) {
			recallConnectionWhenDisconnected = false;
			UIJob connectSelectedTerminalJob = new UIJob("Connect selected terminal") {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					connectSelectedTerminal();
					return Status.OK_STATUS;
				}
			};
			connectSelectedTerminalJob.schedule();
		}
	}

	/**
	 * Closes the wizard
	 * 
	 * @see com.alnolix.jllt.common.ILLTExecutionListener#shellActionReceived(java.lang.String)
	 */
	@Override
	public void shellActionReceived(String arguments) {
		// Any shell action received while the page is open closes it through the deferred UI job.
		scheduleCloseWizardJob();
	}

	/**
	 * Update job
	 */
	class RefreshTerminalsInfoJob extends UIJob {

		/**
		 * Each device event creates and schedules its own instance.
		 */
		public RefreshTerminalsInfoJob() {
			super("Refresh terminals info");
		}

		/**
		 * Refreshes the terminals list
		 * 
		 * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// The page may have been closed before this job runs; cancelling then avoids touching
			// disposed widgets.
			if (terminalSelectionCp.isDisposed()) {
				return Status.CANCEL_STATUS;
			}
			refreshTerminalsList();
			return Status.OK_STATUS;
		}
	}

}
