/*
 * Holds the plug-in's user-visible text as public static String fields. Eclipse NLS fills them
 * once, when the class is first initialized, from the properties bundle named by BUNDLE_NAME. Each
 * field name is looked up as a key, so a field and its properties entry must be spelled the same,
 * case included. Other classes read the fields directly; the details content provider, for
 * example, uses them as UIJob names. The values are shared by the whole plug-in.
 */
package com.alnolix.jllt.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages assign these fields by reflection. For that to work, every
 * field must stay public, static and non-final: a final field could not be assigned that way.
 */
public final class Messages extends NLS {

	/**
	 * Derived from the package name, giving "com.alnolix.jllt.ui.messages", so the messages
	 * properties files must sit beside this class. Moving the class to another package changes the
	 * bundle it loads.
	 */
	public static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

	/**
	 * The first access to any field here triggers class initialization, which runs the static
	 * block below. Callers therefore never see these fields before the bundle has been loaded.
	 */
	public static String Application_Title;

	/**
	 * Each key also belongs in every locale variant of the messages file. NLS looks first in the
	 * most specific variant for the default locale and falls back to the base messages properties
	 * file for keys a variant lacks.
	 */
	public static String PluggedTerminalsView_Header_ConnectedStatus;

	/**
	 * Fields are matched to keys by name only. Their order and blank-line grouping in this class
	 * have no effect on lookup; the groups only gather keys that share a prefix.
	 */
	public static String PluggedTerminalsView_Header_Device;
	public static String PluggedTerminalsView_Header_TeliumRange;
	public static String PluggedTerminalsView_Header_Description;
	public static String PluggedTerminalsView_Header_Identifier;

	/**
	 * A key missing from every messages file does not leave its field null. NLS stores a
	 * placeholder text naming the missing key instead, so a typo shows up on screen rather than as
	 * a NullPointerException.
	 */
	public static String PluggedTerminalsView_RefreshLabel;
	public static String PluggedTerminalsView_RefreshToolTip;

	/**
	 * Renaming one of these fields means renaming the matching key in all messages files at the
	 * same time. Otherwise the renamed field gets the placeholder text in place of its wording.
	 */
	public static String FileBrowser_FilterBar_Label;
	public static String FileBrowser_FilterBar_ClearToolTip;
	public static String FileBrowser_FilterBar_TextToolTip;
	public static String FileBrowser_FilterBar_AutoToolTip;

	public static String FileBrowser_DetailsHeader_Filename;
	public static String FileBrowser_DetailsHeader_Extension;
	public static String FileBrowser_DetailsHeader_Size;
	public static String FileBrowser_DetailsHeader_Type;
	public static String FileBrowser_DetailsHeader_Modified;

	/**
	 * Labels and tool tips are separate keys, each with its own properties entry. Removing one
	 * field does not remove or affect its partner.
	 */
	public static String FileBrowser_ActionsHistoryLabel;
	public static String FileBrowser_ActionsHistoryToolTip;

	public static String FileBrowser_RefreshLabel;
	public static String FileBrowser_RefreshToolTip;

	public static String FileBrowser_ToggleDetailsLabel;
	public static String FileBrowser_ToggleDetailsToolTip;

	public static String FileBrowser_ToggleUppercaseLabel;
	/**
	 * This key and the next spell Tooltip with a lower-case t, while nearby keys use ToolTip. Keys
	 * are case-sensitive, so each properties entry must use exactly the spelling of its own field.
	 */
	public static String FileBrowser_ToggleUppercaseTooltip;
	public static String FileBrowser_ToggleUppercaseExtensionTooltip;

	public static String FileBrowser_DisplayHelpLabel;
	public static String FileBrowser_DisplayHelpTooltip;

	public static String FileBrowser_DisplayAboutLabel;
	public static String FileBrowser_DisplayAboutTooltip;

	public static String FileBrowser_DownloadLabel;
	public static String FileBrowser_DownloadToolTip;
	public static String FileBrowser_BrowseParentDirectoryToolTip;

	/**
	 * Values are loaded as plain strings. Any placeholders or markup they contain are interpreted
	 * by the code that reads them, not by NLS at load time.
	 */
	public static String FileBrowser_StatusBar_Browser_Available;
	public static String FileBrowser_StatusBar_Browser_AvailableTooltip;
	public static String FileBrowser_StatusBar_Browser_CurrentDir;
	public static String FileBrowser_StatusBar_Browser_Selection;

	/**
	 * These fields are not final, so code could reassign one at run time. Such an assignment would
	 * change the text for every reader in the plug-in, not just one view.
	 */
	public static String FileBrowser_Event_FileRenamed;
	public static String FileBrowser_Event_FileRefreshed;
	public static String FileBrowser_Event_FileDeleted;
	public static String FileBrowser_Event_FileAdded;
	public static String FileBrowser_Event_ActivityChanged;

	public static String FileBrowser_WaitDialogBox_Disconnecting;
	public static String FileBrowser_WaitDialogBox_ActivityChanging;
	public static String FileBrowser_WaitDialogBox_ForceDisconnectionBtn;

	public static String FileBrowser_NotificationTooltip_Error;

	public static String FileBrowser_StatusBar_InputtedAddressInvalid;

	public static String FileBrowser_DragDrop_Error_UnablePerformCopy;

	public static String FileBrowser_AutomaticDestination_DefinedInTheCatalogue;

	public static String FileBrowser_AutomaticDestination_AutomaticDestinationEnabled;
	public static String FileBrowser_AutomaticDestination_ManualLabel;
	public static String FileBrowser_AutomaticDestination_AutomaticLabel;

	public static String FileBrowser_Favorite_BtnTooltip;
	public static String FileBrowser_Favorite_UserHome;
	public static String FileBrowser_Favorite_PathsLabel;
	public static String FileBrowser_Favorite_AddRemoveCurrentPathTooltip;
	public static String FileBrowser_Favorite_SearchPathTooltip;
	public static String FileBrowser_Favorite_ForTheSelectionLabel;
	public static String FileBrowser_Favorite_RemoveBtn;
	public static String FileBrowser_Favorite_GoToBtn;
	public static String FileBrowser_Favorite_AddedToFavorites;

	public static String Toolbar_ShowOnTransferLabel;
	public static String Toolbar_ShowOnTransferToolTip;

	public static String Toolbar_CleanDoneTransferTasksLabel;
	public static String Toolbar_CleanDoneTransferTasksToolTip;

	public static String Toolbar_UploadLabel;
	public static String Toolbar_UploadToolTip;

	public static String Toolbar_ShowTerminalObservatoryLabel;
	public static String Toolbar_ShowTerminalObservatoryToolTip;

	public static String Toolbar_ShowInstalledPackagesLabel;
	public static String Toolbar_ShowInstalledPackagesToolTip;

	public static String Toolbar_ActivitySwitchLabel;
	public static String Toolbar_ActivitySwitchToolTip;

	/**
	 * DetailsContentProvider passes the Job_ values Job_RenameAction, Job_DeleteAction,
	 * Job_AddAction and Job_DirectoryToRefreshAction to its UIJob constructors. Those strings
	 * become the names of the jobs it schedules.
	 */
	public static String Job_ChangeAvailableToolTip;

	public static String Job_RenameAction;
	public static String Job_DeleteAction;
	public static String Job_AddAction;
	public static String Job_OpenAction;
	public static String Job_DirectoryToRefreshAction;

	public static String Job_ClearBrowserStatus;
	public static String Job_SelectionChanged;
	public static String Job_CommentToStatusBar;
	public static String Job_ChangeBrowserStatus;
	public static String Job_RefreshFilter;
	public static String Job_ToggleDetails;
	public static String Job_OpeningSelectedFile;
	public static String Job_RevealTransferTasks;
	public static String Job_AddEvent;
	public static String Job_DeviceAdded;
	public static String Job_RemoveDevice;
	/**
	 * This key follows the Job_ group with no blank line, but grouping is cosmetic: lookup uses
	 * only the field name.
	 */
	public static String TerminalObservatoryEditor_PartName;

	public static String TerminalObservatoryEditor_ReportGeneratedAt;

	public static String TerminalObservatoryEditor_RefreshLabel;
	public static String TerminalObservatoryEditor_RefreshToolTip;
	public static String TerminalObservatoryEditor_CopyLabel;
	public static String TerminalObservatoryEditor_CopyToolTip;

	public static String TerminalObservatoryEditor_StatusBar_CopyInformationEmpty;
	public static String TerminalObservatoryEditor_StatusBar_CopyInformationDone;

	public static String TerminalObservatoryEditor_HeaderProperty;
	public static String TerminalObservatoryEditor_HeaderValue;

	public static String FileViewerEditor_UnableToOpenTheFile;

	/**
	 * Singular and plural wordings are separate keys. Choosing between them by count is left to
	 * the code that reads them.
	 */
	public static String Dialog_Text_TheFollowingFilesWillBeDeleted;

	public static String Dialog_Text_TheFollowingFileWillBeDeleted;

	public static String Dialog_Message_DoYouWantToDeleteThem;

	public static String Dialog_Message_DoYouWantToDeleteIt;

	public static String Report_DeleteFilesCount;

	public static String ErrorReport_DeleteErrorsCount;

	public static String Error_UnableToDelete;

	public static String Dialog_Text_ThisTerminalWillBeCleaned;

	public static String Dialog_Message_AreYouSureToRemoveAllItsDeletableContent;

	public static String Dialog_Message_SelectAllThesePackages;

	public static String Dialog_Message_PleaseInputTheNewFileName;

	public static String Dialog_Error_InvalidCountOfFileToRename;

	public static String Dialog_Error_InvalidFilename;

	public static String Dialog_Title_Rename;

	public static String Error_UnableToRename;

	public static String Dialog_Error_InvalidCountOfFileToCreateFolder;

	public static String Dialog_Error_InvalidFileTypeToCreateFolder;

	public static String Dialog_Title_CreateFolder;

	public static String Dialog_Message_PleaseInputTheNewFolderName;

	public static String Dialog_DefaultValue_NewFolder;

	public static String Error_UnableToCreateFolder;
	/**
	 * TerminalBrowserView_Activity1 to 3 are three independent keys. Adding a fourth needs both a
	 * new field and a new properties entry, since NLS only fills fields that already exist.
	 */
	public static String TerminalBrowserView_Activity1;
	public static String TerminalBrowserView_Activity2;
	public static String TerminalBrowserView_Activity3;
	public static String TransferTasksView_Header_Device;
	public static String TransferTasksView_Header_LocalFile;
	public static String TransferTasksView_Header_Direction;
	public static String TransferTasksView_Header_TerminalFile;
	public static String TransferTasksView_Header_Progress;

	public static String TransferTasks_ProgressLabel_TransferCancelledAt;

	public static String TransferTasks_ProgressLabel_Percent;

	public static String ActionsHistoryView_LocalActionsChoiceLabel;

	public static String ActionsHistoryView_DeviceNameLabel;
	public static String ActionsHistoryView_DeviceNameToolTip;

	public static String ActionsHistoryView_Header_Date;
	public static String ActionsHistoryView_Header_Event;

	public static String ActionsHistoryView_ClearHistoryLabel;
	public static String ActionsHistoryView_ClearHistoryToolTip;

	public static String ActionsHistoryView_CopyHistoryLabel;
	public static String ActionsHistoryView_CopyHistoryToolTip;
	/**
	 * This field and CopyHistoyDone below must be matched letter for letter by their properties
	 * keys, exactly as the field names are written.
	 */
	public static String ActionsHistoryView_StatusBar_CopyHistoyEmpty;

	public static String ActionsHistoryView_StatusBar_CopyHistoyDone;

	public static String ActionsHistoryView_Log_TerminalIdentification;

	public static String Job_RefreshDeviceNameCombo;

	public static String InstalledPackagesEditor_PartName;

	public static String InstalledPackages_Header_PackageType;

	public static String InstalledPackages_Header_FriendlyName;

	public static String InstalledPackages_Header_Version;

	public static String InstalledPackages_Header_Domain;

	public static String InstalledPackages_Header_PackageRange;
	public static String InstalledPackages_Header_PackageIdentifier;
	public static String InstalledPackages_Header_Crc;
	public static String InstalledPackages_Header_Filename;

	public static String InstalledPackages_VersionFormat;
	public static String InstalledPackages_VersionShortFormat;

	public static String InstalledPackages_SelectPackagesToUninstall;

	public static String InstalledPackages_CancelUninstallation;

	public static String InstalledPackages_UninstallThisComponent;

	public static String InstalledPackages_UninstallTheseComponents;

	public static String InstalledPackages_UninstallTooltip;

	public static String InstalledPackages_UninstallConfirm;

	public static String InstalledPackages_CopyLabel;
	public static String InstalledPackages_CopyToolTip;

	public static String InstalledPackages_StatusBar_CopyInformationEmpty;

	public static String InstalledPackages_StatusBar_CopyInformationDone;

	public static String InstalledPackages_CleanLabel;
	public static String InstalledPackages_CleanToolTip;

	public static String InstalledPackages_StatusBar_CleanInformationDone;

	public static String InstalledPackages_StatusBar_CleanError;

	public static String InstalledPackages_FilterBar_Label;
	public static String InstalledPackages_FilterBar_TextToolTip;

	public static String InstalledPackages_InvertSelectionTextToolTip;
	public static String PropertiesViewer_StatusBar_CopyInformationEmpty;
	public static String PropertiesViewer_StatusBar_CopyInformationDone;

	/**
	 * The CatalogueEditor keys are kept in alphabetical order. A new key can go anywhere in the
	 * list, because lookup is by name and not by position.
	 */
	public static String CatalogueEditor_AutomaticDirective_CommentAccordingToPreviousDestination;
	public static String CatalogueEditor_CataloguePack_ChooseADestination;
	public static String CatalogueEditor_CataloguePack_ChooseAnUsbDestination;
	public static String CatalogueEditor_CataloguePack_DirectoryNotEmpty;
	public static String CatalogueEditor_CataloguePack_ReportCataloguePack_Prefix;
	public static String CatalogueEditor_CataloguePack_ReportMissing;
	public static String CatalogueEditor_CataloguePack_ReportMltNfs_Prefix;
	public static String CatalogueEditor_CataloguePack_ReportOpenCataloguePack;
	public static String CatalogueEditor_CataloguePack_ReportSuccess;
	public static String CatalogueEditor_CataloguePack_ReportUsbKey_Prefix;
	public static String CatalogueEditor_Dialog_AllFiles;
	public static String CatalogueEditor_Dialog_LocationOfNewCatalogueFile;
	public static String CatalogueEditor_Dialog_Rename_AlreadyExists;
	public static String CatalogueEditor_Dialog_SelectFilesToAdd;
	public static String CatalogueEditor_Dialog_SelectReplacementFile;
	public static String CatalogueEditor_Dialog_SuitableFilter;
	public static String CatalogueEditor_Error_InvalidFileReference;
	public static String CatalogueEditor_Error_RecursiveFileReference;
	public static String CatalogueEditor_Error_UsbMlt_ConfigurationNameMandatory;
	public static String CatalogueEditor_Error_UsbMlt_InvalidConfigurationName;
	public static String CatalogueEditor_Error_Usb_InvalidIpAddress;
	public static String CatalogueEditor_Error_Usb_InvalidPortNumber;
	public static String CatalogueEditor_Form_AddComment_ToolTip;
	public static String CatalogueEditor_Form_AddFiles;
	public static String CatalogueEditor_Form_AddFiles_ToolTip;
	public static String CatalogueEditor_Form_AutomaticDestination_ToolTip;
	public static String CatalogueEditor_Form_AutomaticPrefixOff;
	public static String CatalogueEditor_Form_AutomaticPrefix_ToolTip;
	public static String CatalogueEditor_Form_Comment;
	public static String CatalogueEditor_Form_Destination;
	public static String CatalogueEditor_Form_DestinationCustom;
	public static String CatalogueEditor_Form_DuplicatesFiles;
	public static String CatalogueEditor_Form_DuplicatesTable_Filename;
	public static String CatalogueEditor_Form_DuplicatesTable_Version;
	public static String CatalogueEditor_Form_Duplicates_RemoveSelection;
	public static String CatalogueEditor_Form_Duplicates_RemoveSelection_Tooltip;
	public static String CatalogueEditor_Form_Expand;
	public static String CatalogueEditor_Form_Expand_ToolTip;
	public static String CatalogueEditor_Form_FilePath;
	public static String CatalogueEditor_Form_FilePathSelect;
	public static String CatalogueEditor_Form_ItemDetails;
	public static String CatalogueEditor_Form_ItemsDetails;
	public static String CatalogueEditor_Form_Location;
	public static String CatalogueEditor_Form_LocationAbsolute;
	public static String CatalogueEditor_Form_LocationRelative;
	public static String CatalogueEditor_Form_MltNfsOptions;
	public static String CatalogueEditor_Form_Mlt_File_Update;
	public static String CatalogueEditor_Form_RemoveItem;
	public static String CatalogueEditor_Form_RemoveItem_ToolTip;
	public static String CatalogueEditor_Form_RemoveItems;
	public static String CatalogueEditor_Form_SelectedItems;
	public static String CatalogueEditor_Form_UsbKeyOptions;
	public static String CatalogueEditor_Form_UsbMlt_Cancel;
	public static String CatalogueEditor_Form_UsbMlt_ConfigurationName;
	public static String CatalogueEditor_Form_UsbMlt_Export;
	public static String CatalogueEditor_Form_UsbMlt_File_ConfigurationSummary;
	public static String CatalogueEditor_Form_Usb_File_AutoPersistent;
	public static String CatalogueEditor_Form_Usb_File_AutoProd;
	public static String CatalogueEditor_Form_Usb_File_AutoReset;
	public static String CatalogueEditor_Form_Usb_File_Console;
	public static String CatalogueEditor_Form_Usb_File_Copy;
	public static String CatalogueEditor_Form_Usb_File_DebugIni;
	public static String CatalogueEditor_Form_Usb_File_TracesIpTxt;
	public static String CatalogueEditor_Form_Usb_IpAddress_ToolTip;
	public static String CatalogueEditor_Form_Usb_Port_ToolTip;
	public static String CatalogueEditor_ToolbarTab_All;
	public static String CatalogueEditor_ToolbarTab_Duplicates;
	public static String CatalogueEditor_ToolbarTab_Missing;
	public static String CatalogueEditor_Toolbar_Export;
	public static String CatalogueEditor_Toolbar_ExportAsCataloguePack;
	public static String CatalogueEditor_Toolbar_ExportForMltNfs;
	public static String CatalogueEditor_Toolbar_ExportForUsbKey;
	public static String CatalogueEditor_Toolbar_Save;
	public static String CatalogueEditor_Toolbar_SaveAs;
	public static String CatalogueEditor_Toolbar_SaveAutomatically;

	public static String FileBrowser_WaitDialogBox_ActivitySwitch_PleaseWaitLabel;
	public static String FileBrowser_WaitDialogBox_PleaseWaitLabel;

	public static String PropertiesViewer_StatusBar_CopyLineDone;
	public static String PropertiesViewer_StatusBar_CopyParsedValueDone;
	public static String PropertiesViewer_StatusBar_CopyRawValueDone;

	public static String Toolbar_BrowseToThisFile_ToolTip;

	/**
	 * WizardPage_Title stands apart from the Wizard_ group below; each is still resolved on its
	 * own by exact name.
	 */
	public static String WizardPage_Title;

	public static String Wizard_AdvancedMode;
	public static String Wizard_ChooseAnotherTerminal;
	public static String Wizard_ErrorOccured;
	public static String Wizard_NewCatalogue;
	public static String Wizard_NoTerminalCurrentlyPlugged;
	public static String Wizard_OpenCatalogueEditor;
	public static String Wizard_OpenThisWizardWhenStarting;
	public static String Wizard_PlugTerminalInLLTMode;
	public static String Wizard_PreviousTerminalWillBeDisconnected;
	public static String Wizard_Processing;
	public static String Wizard_SelectTargetTerminal;
	public static String Wizard_ShowInstalledComponents;
	public static String Wizard_ShowTerminalCharacteristics;
	public static String Wizard_TerminalInLLTModeExplanations;
	public static String Wizard_TerminalInLLTModeExplanationsTitle;
	public static String Wizard_TerminalMustBeSelected;
	public static String Wizard_ThinkToSwitchYourTerminalInLLTMode;
	public static String Wizard_TransferContents;
	public static String Wizard_UnableOpenCatalogueEditor;
	public static String Wizard_UnableToSavePreferences;
	public static String Wizard_WelcomeToWizardPage;
	public static String Wizard_WhatDoYouWantToDo;

	static {
		// This runs after BUNDLE_NAME is set, because static initializers execute in textual
		// order. BUNDLE_NAME is computed at run time rather than being a compile-time constant, so
		// moving this block above it would pass null as the bundle name.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is only a holder of static fields and is never instantiated.
	 */
	private Messages() {
	}
}
