package com.alnolix.jllt.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the translated UI strings. Each public static String field is filled by Eclipse NLS from
 * the bundle whose key matches the field name exactly, so renaming a field means renaming its key
 * in every locale file as well.
 */
public final class Messages extends NLS {

	/**
	 * Derived from the package name, giving "com.alnolix.jllt.ui.messages", so the messages
	 * properties files must sit beside this class. Moving the class to another package changes the
	 * bundle it loads.
	 */
	public static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

	/**
	 * Fields must stay public, static, non-final and without initializers. A field with no
	 * matching key is set by NLS to a "missing message" placeholder rather than left null.
	 */
	public static String Application_Title;

	public static String PluggedTerminalsView_Header_ConnectedStatus;

	public static String PluggedTerminalsView_Header_Device;
	public static String PluggedTerminalsView_Header_TeliumRange;
	public static String PluggedTerminalsView_Header_Description;
	public static String PluggedTerminalsView_Header_Identifier;

	public static String PluggedTerminalsView_RefreshLabel;
	public static String PluggedTerminalsView_RefreshToolTip;

	public static String FileBrowser_FilterBar_Label;
	public static String FileBrowser_FilterBar_ClearToolTip;
	public static String FileBrowser_FilterBar_TextToolTip;
	public static String FileBrowser_FilterBar_AutoToolTip;

	public static String FileBrowser_DetailsHeader_Filename;
	public static String FileBrowser_DetailsHeader_Extension;
	public static String FileBrowser_DetailsHeader_Size;
	public static String FileBrowser_DetailsHeader_Type;
	public static String FileBrowser_DetailsHeader_Modified;

	public static String FileBrowser_ActionsHistoryLabel;
	public static String FileBrowser_ActionsHistoryToolTip;

	public static String FileBrowser_RefreshLabel;
	public static String FileBrowser_RefreshToolTip;

	public static String FileBrowser_ToggleDetailsLabel;
	public static String FileBrowser_ToggleDetailsToolTip;

	public static String FileBrowser_ToggleUppercaseLabel;
	public static String FileBrowser_ToggleUppercaseTooltip;
	public static String FileBrowser_ToggleUppercaseExtensionTooltip;

	public static String FileBrowser_DisplayHelpLabel;
	public static String FileBrowser_DisplayHelpTooltip;

	public static String FileBrowser_DisplayAboutLabel;
	public static String FileBrowser_DisplayAboutTooltip;

	public static String FileBrowser_DownloadLabel;
	public static String FileBrowser_DownloadToolTip;
	public static String FileBrowser_BrowseParentDirectoryToolTip;

	public static String FileBrowser_StatusBar_Browser_Available;
	public static String FileBrowser_StatusBar_Browser_AvailableTooltip;
	public static String FileBrowser_StatusBar_Browser_CurrentDir;
	public static String FileBrowser_StatusBar_Browser_Selection;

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
	 * Key names here, including their spelling, must be matched exactly by the properties files.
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

	static {
		// Static initializers run in textual order, so BUNDLE_NAME is already set here. An
		// initializer placed on a message field below this block would overwrite the loaded value.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Never instantiated; the strings exist only as static fields.
	 */
	private Messages() {
	}
}
