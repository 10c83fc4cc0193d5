/*
 * Holds the program's user-facing text as public static String fields that Eclipse NLS fills from
 * a properties bundle when the class is initialized. Callers read a field such as
 * DeviceState_Connected directly, and each field name is the key looked up in the bundle.
 * BUNDLE_NAME resolves to the package name plus ".messages", so the text comes from
 * messages.properties in this package, with locale variants chosen by NLS. The static initializer
 * performs the loading once, and the private constructor keeps the class from being instantiated.
 */
package com.alnolix.jllt.core;

import org.eclipse.osgi.util.NLS;

/**
 * NLS assigns the fields by reflection, so they must stay public, static and non-final.
 */
public final class Messages extends NLS {
	/** qualified bundle name */
	public static final String BUNDLE_NAME = Messages.class.getPackage().getName().concat(".messages"); //$NON-NLS-1$

	// CompliantTerminalRange

	public static String LoadingTool_CompliantTerminalRange;

	// DeviceState

	public static String DeviceState_Disconnected;
	/**
	 * The field name is the exact, case-sensitive key, so renaming a field here also requires
	 * renaming its key in every properties file.
	 */
	public static String DeviceState_Connecting;
	public static String DeviceState_Connected;
	public static String DeviceState_Disconnecting;
	public static String DeviceState_Unavailable;

	// TeliumRange

	public static String TeliumRange_LANDI;
	public static String TeliumRange_T1;
	public static String TeliumRange_T2;
	public static String TeliumRange_T3;

	/**
	 * These fields hold only the text read from the bundle; any formatting placeholders in them
	 * are defined in the properties files, and the code that uses them must supply matching
	 * arguments.
	 */
	public static String Format_SmartDate;
	public static String Format_SmartDateLongTime;
	public static String Format_FileSize;
	public static String FileSize_B;
	public static String FileSize_KB;
	public static String FileSize_MB;
	public static String FileSize_GB;
	public static String FileSize_TB;
	public static String FileSize_EB;
	
	// CommandProcessor
	
	public static String CommandProcessor_JobName;
	/**
	 * Key case follows the field name exactly, so CommandName_CONNECT and CommandName_Download
	 * keep their differing capitalization in the properties files.
	 */
	public static String CommandName_CONNECT;
	public static String CommandName_DISCONNECT;
	public static String CommandName_LIST;
	public static String CommandName_CURRENT_DIR;
	public static String CommandName_CREATE_FOLDER;
	public static String CommandName_TRANSFER_COMPLETED;
	public static String CommandName_Download;
	public static String CommandName_Upload;
	public static String CommandName_Delete;
	public static String CommandName_Clean;
	
	// Errors - messages
	
	public static String Operation_Error_StartingJob;
	/**
	 * Each numbered ActivityError field is a separate key and needs its own entry; a number with
	 * no field here has no message.
	 */
	public static String Operation_Error_ConnectionTimeout;
	public static String Operation_Error_UnableToRetrieveTerminalInformation;
	public static String Operation_Error_UnableToRetrieveInstalledPackages;
	public static String Operation_Error_ActivityError;
	public static String Operation_Error_ActivityError1;
	public static String Operation_Error_ActivityError2;
	public static String Operation_Error_ActivityError3;
	public static String Operation_Error_ActivityError4;
	public static String Operation_Error_ActivityError5;
	public static String Operation_Error_ActivityError8;
	public static String Operation_Error_Something_goes_wrong_when;
	public static String Operation_Error_Listing_directory_content;
	public static String Operation_Error_Changing_current_directory;
	public static String Operation_Error_Copying_the_file;
	public static String Operation_Error_Moving_the_file;
	public static String Operation_Error_Copying_the_folder;
	public static String Operation_Error_Moving_the_folder;
	public static String Operation_Error_Deleting_the_file;
	public static String Operation_Error_Retrieving_the_internal_file;
	public static String Operation_Error_Creating_a_new_directory;
	public static String Operation_Error_Retrieving_available_space;
	public static String Operation_Error_Starting_the_job;
	public static String Operation_Error_Commiting_the_job;
	public static String Operation_Error_CannotUninstall;
	/**
	 * This success text is grouped with the operation errors; the grouping is only a source layout
	 * and has no effect on loading.
	 */
	public static String Operation_Success_MarkedForUninstallation;
	public static String Operation_Error_IncorrectModifiedDate;
	public static String Operation_Error_MissingInnerFile;
	public static String Operation_Report_Clean_FilesDeletedIn;
	public static String Operation_Report_Clean_And;
	
	// Extension Commands - Names
	
	public static String Extension_CommandName_PluggedTerminal;
	/**
	 * These strings are display names for extension commands and are separate keys from the
	 * CommandName group above.
	 */
	public static String Extension_CommandName_LoadingToolName;
	public static String Extension_CommandName_LoadingToolVersion;
	public static String Extension_CommandName_CompliantTerminalRange;
	public static String Extension_CommandName_ProductCode;
	public static String Extension_CommandName_TerminalModel;
	public static String Extension_CommandName_IsleroSerialNumber;
	public static String Extension_CommandName_PropertyValue;
	public static String Extension_CommandName_StartJob;
	public static String Extension_CommandName_CommitJob;
	public static String Extension_CommandName_CancelJob;
	public static String Extension_CommandName_SwitchActivity;

	// FileType

	public static String FileType_DRIVE;
	/**
	 * There are seven file-type labels, one per field from DRIVE to DIRECTIVE.
	 */
	public static String FileType_DIRECTORY;
	public static String FileType_CONTAINER;
	public static String FileType_SPECIAL;
	public static String FileType_FILE;
	public static String FileType_COMMENT;
	public static String FileType_DIRECTIVE;

	// TransferDirection

	public static String TransferDirection_LOCAL_TO_TERMINAL;
	public static String TransferDirection_TERMINAL_TO_LOCAL;

	// TransferState

	public static String TransferState_PENDING;
	/**
	 * The five state labels are followed by task and log texts that share the TransferState and
	 * TransferTask prefixes but are independent keys.
	 */
	public static String TransferState_PROCESSING;
	public static String TransferState_DONE;
	public static String TransferState_CANCELED;
	public static String TransferState_ERROR;
	public static String TransferTask_DownloadOfFile;
	public static String TransferTask_UploadOfFile;
	public static String TransferState_LogMessageDownload;
	public static String TransferState_LogMessageUpload;

	// TransferManager

	public static String TransferManager_ProcessingTransferJob;
	/**
	 * Every TransferManager error field is loaded like the others; the prefix only groups the
	 * keys.
	 */
	public static String TransferManager_Error;
	public static String TransferManager_Error_UnableDownloadDiagnostic;
	public static String TransferManager_Error_UnableDownloadSignedOrDescription;
	public static String TransferManager_Error_IntendedForTeliumRangeTerminals;
	public static String TransferManager_Error_NotIntendedForThisTeliumRange;
	public static String TransferManager_Error_CatalogDoesntMatchProductCode;
	/**
	 * Although it is spelled much like the field above, this is a distinct key, and each of the
	 * two needs its own properties entry.
	 */
	public static String TransferManager_Error_CatalogueDoesntMatchProductCode;

	// File

	public static String File_ErrorMessage_UnableCreateDestFile;
	/**
	 * There are two File-prefixed keys and one FileUtil-prefixed key, each looked up under its own
	 * exact name.
	 */
	public static String File_ErrorMessage_ParsingThisFile;
	public static String FileUtil_ExceptionOccuredWhenReading;

	// PackageType

	public static String PackageType_APPLICATION;
	/**
	 * The PackageType group has 18 fields, from APPLICATION through PARAMETER_DESCRIPTOR.
	 */
	public static String PackageType_PARAMETER;
	public static String PackageType_LIBRARY;
	public static String PackageType_TRUSTED;
	public static String PackageType_OS;
	public static String PackageType_FRAMEWORK;
	public static String PackageType_CUSTOM;
	public static String PackageType_WEBAPP;
	public static String PackageType_KERNEL;
	public static String PackageType_DATA;
	public static String PackageType_KEY;
	public static String PackageType_SYSTEM;
	public static String PackageType_T1_COMPONENT;
	public static String PackageType_MULTIMEDIA;
	public static String PackageType_APPLICATION_DESCRIPTOR;
	public static String PackageType_SYSTEM_DESCRIPTOR;
	public static String PackageType_LIBRARY_DESCRIPTOR;
	public static String PackageType_PARAMETER_DESCRIPTOR;

	// TeliumParser

	public static String TeliumParser_Legacy_HTerminal_PropertyAdvice;
	/**
	 * This key and the one above belong to the TeliumParser group and are loaded like any other
	 * field.
	 */
	public static String TeliumParser_Legacy_HTerminal_ValueAdvice;

	// TerminalManager

	public static String TerminalManager_Error_UniqueConnectionIsAllowed;
	
	// Health Counters

	public static String PropertiesViewer_ValueType_Year;
	/**
	 * These value-type labels sit under the health-counter heading but are ordinary keys.
	 */
	public static String PropertiesViewer_ValueType_Month;

	/**
	 * The LifeCounterLegacy group has 33 fields: keys with four-digit suffixes 0000 to 001F, plus
	 * one extra Duration key.
	 */
	public static String LifeCounterLegacy_0000;
	public static String LifeCounterLegacy_0001;
	public static String LifeCounterLegacy_0002;
	public static String LifeCounterLegacy_0003;
	public static String LifeCounterLegacy_0004;
	public static String LifeCounterLegacy_0005;
	public static String LifeCounterLegacy_0006;
	public static String LifeCounterLegacy_0007;
	/**
	 * This suffixed variant is its own key, separate from LifeCounterLegacy_0007.
	 */
	public static String LifeCounterLegacy_0007_Duration;
	public static String LifeCounterLegacy_0008;
	public static String LifeCounterLegacy_0009;
	public static String LifeCounterLegacy_000A;
	public static String LifeCounterLegacy_000B;
	public static String LifeCounterLegacy_000C;
	public static String LifeCounterLegacy_000D;
	public static String LifeCounterLegacy_000E;
	public static String LifeCounterLegacy_000F;
	public static String LifeCounterLegacy_0010;
	public static String LifeCounterLegacy_0011;
	public static String LifeCounterLegacy_0012;
	public static String LifeCounterLegacy_0013;
	public static String LifeCounterLegacy_0014;
	public static String LifeCounterLegacy_0015;
	public static String LifeCounterLegacy_0016;
	public static String LifeCounterLegacy_0017;
	public static String LifeCounterLegacy_0018;
	public static String LifeCounterLegacy_0019;
	public static String LifeCounterLegacy_001A;
	public static String LifeCounterLegacy_001B;
	public static String LifeCounterLegacy_001C;
	public static String LifeCounterLegacy_001D;
	public static String LifeCounterLegacy_001E;
	public static String LifeCounterLegacy_001F;

	/**
	 * The LifeCounterTetra group has 32 fields with decimal suffixes 0 to 31, unlike the
	 * four-digit suffixes of the legacy group.
	 */
	public static String LifeCounterTetra_0;
	public static String LifeCounterTetra_1;
	public static String LifeCounterTetra_2;
	public static String LifeCounterTetra_3;
	public static String LifeCounterTetra_4;
	public static String LifeCounterTetra_5;
	public static String LifeCounterTetra_6;
	public static String LifeCounterTetra_7;
	public static String LifeCounterTetra_8;
	public static String LifeCounterTetra_9;
	public static String LifeCounterTetra_10;
	public static String LifeCounterTetra_11;
	public static String LifeCounterTetra_12;
	public static String LifeCounterTetra_13;
	public static String LifeCounterTetra_14;
	public static String LifeCounterTetra_15;
	public static String LifeCounterTetra_16;
	public static String LifeCounterTetra_17;
	public static String LifeCounterTetra_18;
	public static String LifeCounterTetra_19;
	public static String LifeCounterTetra_20;
	public static String LifeCounterTetra_21;
	public static String LifeCounterTetra_22;
	public static String LifeCounterTetra_23;
	public static String LifeCounterTetra_24;
	public static String LifeCounterTetra_25;
	public static String LifeCounterTetra_26;
	public static String LifeCounterTetra_27;
	public static String LifeCounterTetra_28;
	public static String LifeCounterTetra_29;
	public static String LifeCounterTetra_30;
	/**
	 * This is the last field. Static initializers run in source order, so BUNDLE_NAME, declared
	 * above, is already set when the static block passes it to NLS.initializeMessages.
	 */
	public static String LifeCounterTetra_31;
	
    /**
     * Static initialization of this class members
     */
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Prevent instances creation
     */
    private Messages() {
      // Do not instantiate
    }
}
