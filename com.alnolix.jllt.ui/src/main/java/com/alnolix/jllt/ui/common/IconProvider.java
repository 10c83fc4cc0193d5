package com.alnolix.jllt.ui.common;

import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.ui.Activator;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("deprecation")
public class IconProvider {
	private static Logger logger = LogManager.getLogger(IconProvider.class);

	// Icons built only once for all use by IconProvider 
	public static Map<String, Image> standardIconCache = new HashMap<>();
	/**
	 * Number of register() calls not yet matched by dispose(); the cache is cleared only when it
	 * drops back to zero.
	 */
	public static int useCounter = 0;
	
	/**
	 * Static initialisers below need a running workbench and its display, so this class must not
	 * be loaded before the workbench starts.
	 */
	public static final ISharedImages SHARED_IMAGES = PlatformUI.getWorkbench().getSharedImages();
	
	/**
	 * The clear icon
	 */
	public static final Image CLEAR_ICON = Activator
			.getImageDescriptor("icons/clear_co.gif").createImage();
	/**
	 * The disabled clear icon
	 */
	public static final Image DISABLED_CLEAR_ICON = Activator
			.getImageDescriptor("icons/clear_dco.gif").createImage();
	
	/**
	 * The pressed clear icon
	 */
	public static final Image PRESSED_CLEAR_ICON = new Image(Activator
			.getDefault().getWorkbench().getDisplay(), CLEAR_ICON,
			SWT.IMAGE_GRAY);


	/**
	 * The sync icon
	 */
	public static final Image SYNC_ICON = SHARED_IMAGES.getImage(
			ISharedImages.IMG_ELCL_SYNCED);

	/**
	 * The refresh icon
	 */
	public static final ImageDescriptor REFRESH_ICON = Activator
			.getImageDescriptor("icons/refresh.png");

	/**
	 * The bring on transfer icon
	 */
	public static final ImageDescriptor BRING_ON_TRANSFER_ICON = 
			Activator.getImageDescriptor("icons/bring-on-transfer.png");;

	/**
	 * The one panel icon
	 */
	public static final Image ONE_PANEL_ICON = SHARED_IMAGES
			.getImage(ISharedImages.IMG_DEF_VIEW);

	/**
	 * The uppercase icon
	 */
	public static final ImageDescriptor UPPERCASE_ICON = Activator
			.getImageDescriptor("icons/uppercase.png");

	/**
	 * The star icon
	 */
	public static final Image STAR_ICON = Activator
			.getImageDescriptor("icons/star.png").createImage();

	/**
	 * The starred icon
	 */
	public static final Image STARRED_ICON = Activator
			.getImageDescriptor("icons/starred.png").createImage();

	/**
	 * The unstarred icon
	 */
	public static final Image UNSTARRED_ICON = Activator
			.getImageDescriptor("icons/unstarred.png").createImage();

	/**
	 * The filtered icon
	 */
	public static final Image FILTERED_ICON = Activator
			.getImageDescriptor("icons/filtered.png").createImage();

	/**
	 * The unfiltered icon
	 */
	public static final Image UNFILTERED_ICON = Activator
			.getImageDescriptor("icons/unfiltered.png").createImage();

	/**
	 * The help icon
	 */
	public static final Image HELP_ICON = SHARED_IMAGES
			.getImage(ISharedImages.IMG_LCL_LINKTO_HELP);

	/**
	 * The about icon
	 */
	public static final Image ABOUT_ICON = SHARED_IMAGES
			.getImage(ISharedImages.IMG_OBJS_INFO_TSK);

	/**
	 * The expand icon
	 */
	public static final ImageDescriptor EXPAND_ICON = Activator
			.getImageDescriptor("icons/IMG_ELCL_EXPANDALL.gif");

	/**
	 * The collapse icon
	 */
	public static final ImageDescriptor COLLAPSE_ICON = Activator
			.getImageDescriptor("icons/IMG_ELCL_COLLAPSEALL.png");

	/**
	 * The error icon
	 */
	public static final Image ERROR_MESSAGE = SHARED_IMAGES
			.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);

	/**
	 * The info icon
	 */
	public static final Image INFO_MESSAGE = ABOUT_ICON;

	/**
	 * The warn icon
	 */
	public static final Image WARN_MESSAGE = SHARED_IMAGES
			.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
	

	/**
	 * The file icon
	 */
	public static final Image FILE_NODE = Activator
			.getImageDescriptor("icons/file.png").createImage();

	/**
	 * The file read only icon
	 */
	public static final Image FILE_READ_ONLY = Activator
			.getImageDescriptor("icons/file-read.png").createImage();

	/**
	 * The file missing icon
	 */
	public static final Image FILE_MISSING = Activator
			.getImageDescriptor("icons/file-missing.png").createImage();

	/**
	 * The folder icon
	 */
	public static final Image FOLDER_NODE = Activator
			.getImageDescriptor("icons/folder.gif").createImage();

	/**
	 * The folder read only icon
	 */
	public static final Image FOLDER_READ_ONLY = Activator
			.getImageDescriptor("icons/folder-read.gif").createImage();

	/**
	 * The drive icon
	 */
	public static final Image DRIVE_NODE = Activator
			.getImageDescriptor("icons/drive.png").createImage();

	/**
	 * The drive empty icon
	 */
	public static final Image DRIVE_EMPTY_NODE = Activator
			.getImageDescriptor("icons/drive-empty.png").createImage();

	/**
	 * The comment icon
	 */
	public static final Image COMMENT_NODE = Activator
			.getImageDescriptor("icons/comment.png").createImage();

	/**
	 * The observatory icon
	 */
	public static final Image OBSERVATORY = Activator
			.getImageDescriptor("icons/observatory.png").createImage();
	
	/**
	 * The package icon
	 */
	public static final Image PACKAGE = Activator
			.getImageDescriptor("icons/package.png").createImage();
	
	/**
	 * The activities icon
	 */
	public static final Image ACTIVITIES = Activator
			.getImageDescriptor("icons/activities.png").createImage();

	/**
	 * The parent folder icon
	 */
	public static final Image PARENT_FOLDER = Activator
			.getImageDescriptor("icons/folder-parent.gif").createImage();

	/**
	 * The connected icon
	 */
	public static final Image CONNECTED = Activator
			.getImageDescriptor("icons/connected.png").createImage();

	/**
	 * The connected status icon
	 */
	public static final Image CONNECTED_STATUS = Activator
			.getImageDescriptor("icons/status-connected.png").createImage();

	/**
	 * The connecting icon
	 */
	public static final Image CONNECTING = Activator
			.getImageDescriptor("icons/connecting.png").createImage();

	/**
	 * The disconnected icon
	 */
	public static final Image DISCONNECTED = Activator
			.getImageDescriptor("icons/disconnected.png").createImage();

	/**
	 * The disconnected status icon
	 */
	public static final Image DISCONNECTED_STATUS = Activator
			.getImageDescriptor("icons/status-disconnected.png").createImage();

	/**
	 * The disconnecting icon
	 */
	public static final Image DISCONNECTING = Activator
			.getImageDescriptor("icons/disconnecting.png").createImage();
	
	/**
	 * The unavailable icon
	 */
	public static final Image UNAVAILABLE = Activator
			.getImageDescriptor("icons/status-unavailable.png").createImage();

	/**
	 * The plugged icon.
	 */
	public static final Image PLUGGED_ICON = Activator
			.getImageDescriptor("icons/editor-plugged.png").createImage();

	/**
	 * The unplugged icon.
	 */
	public static final Image UNPLUGGED_ICON = Activator
			.getImageDescriptor("icons/editor-unplugged.png").createImage();


	/**
	 * The drop icon
	 */
	public static final Image DROP_ICON = Activator
			.getImageDescriptor("icons/drop.png").createImage();

	/**
	 * The drop icon error
	 */
	public static final Image DROP_ICON_ERROR = Activator
			.getImageDescriptor("icons/drop_error.png").createImage();

	/**
	 * The download icon
	 */
	public static final Image DOWNLOAD = Activator
			.getImageDescriptor("icons/download.png").createImage();

	/**
	 * The automatic download icon
	 */
	public static final Image DOWNLOAD_AUTOMATIC = Activator
			.getImageDescriptor("icons/download-automatic.png").createImage();

	/**
	 * The pending download icon
	 */
	public static final Image DOWNLOAD_PENDING = Activator
			.getImageDescriptor("icons/download-pending.png").createImage();

	/**
	 * The retry download icon
	 */
	public static final Image DOWNLOAD_RETRY = Activator
			.getImageDescriptor("icons/download-retry.png").createImage();

	/**
	 * The upload icon
	 */
	public static final Image UPLOAD = Activator
			.getImageDescriptor("icons/upload.png").createImage();

	/**
	 * The pending upload icon
	 */
	public static final Image UPLOAD_PENDING = Activator
			.getImageDescriptor("icons/upload-pending.png").createImage();

	/**
	 * The retry upload icon
	 */
	public static final Image UPLOAD_RETRY = Activator
			.getImageDescriptor("icons/upload-retry.png").createImage();

	/**
	 * The remove all  icon
	 */
	public static final ImageDescriptor CLEAN_DONE = SHARED_IMAGES
			.getImageDescriptor(ISharedImages.IMG_ELCL_REMOVEALL);
	
	/**
	 * The disabled remove all  icon
	 */
	public static final ImageDescriptor CLEAN_DONE_DISABLED = SHARED_IMAGES
			.getImageDescriptor(ISharedImages.IMG_ELCL_REMOVEALL_DISABLED);

	/**
	 * The copy command icon.
	 */
	public static final ImageDescriptor COPY_COMMAND = SHARED_IMAGES
			.getImageDescriptor(ISharedImages.IMG_TOOL_COPY);

	/**
	 * The disabled copy command icon.
	 */
	public static final ImageDescriptor COPY_COMMAND_DISABLED = SHARED_IMAGES
			.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED);

	/**
	 * The checked icon.
	 */
	public static final Image CHECKED = Activator
			.getImageDescriptor("icons/checked.png").createImage();

	/**
	 * The unchecked icon.
	 */
	public static final Image UNCHECKED = Activator
			.getImageDescriptor("icons/unchecked.png").createImage();

	/**
	 * The link icon.
	 */
	public static final Image LINK = Activator
			.getImageDescriptor("icons/link.png").createImage();

	/**
	 * The toggle checkbox icon.
	 */
	public static final Image TOGGLE_CHECKBOX = Activator
			.getImageDescriptor("icons/toggle-checkbox.png").createImage();
	
	/**
	 * The clean-all icon.
	 */
	public static final ImageDescriptor CLEAN = Activator
			.getImageDescriptor("icons/clean.png");

	/**
	 * The browse to this file icon
	 */
	public static final Image BROWSE_THIS = Activator
			.getImageDescriptor("icons/browse-this.png").createImage();

	/**
	 * The add entry icon
	 */
	public static final Image ENTRY_ADD = Activator
			.getImageDescriptor("icons/entry-add.png").createImage();

	/**
	 * The add comment icon
	 */
	public static final Image COMMENT_ADD = Activator
			.getImageDescriptor("icons/comment-add.png").createImage();

	/**
	 * The remove entry icon
	 */
	public static final Image ENTRY_REMOVE = Activator
			.getImageDescriptor("icons/entry-remove.png").createImage();

	/**
	 * The expand entry icon
	 */
	public static final Image ENTRY_EXPAND = Activator
			.getImageDescriptor("icons/entry-expand.png").createImage();

	/**
	 * The drop directive icon
	 */
	public static final Image DROP_DIRECTIVE = Activator
			.getImageDescriptor("icons/drop-directive.png").createImage();

	/**
	 * The automatic directive on icon
	 */
	public static final Image DIRECTIVE_AUTO_ON = Activator
			.getImageDescriptor("icons/directive-auto-on.png").createImage();

	/**
	 * The automatic directive off icon
	 */
	public static final Image DIRECTIVE_AUTO_OFF = Activator
			.getImageDescriptor("icons/directive-auto-off.png").createImage();

	/**
	 * The save as icon
	 */
	public static final Image SAVE_AS = Activator
			.getImageDescriptor("icons/save-as.png").createImage();

	/**
	 * The 16 pixels application icon
	 */
	public static final Image ICON_LLT_16 = Activator
			.getImageDescriptor("icons/llt16.png").createImage();

	/**
	 * The wizard icon
	 */
	public static final Image WIZARD = Activator
			.getImageDescriptor("icons/wizard.png").createImage();

	/**
	 * The switch to advanced mode icon
	 */
	public static final Image SWITCH_ADVANCED = Activator
			.getImageDescriptor("icons/switch-advanced.png").createImage();

	/**
	 * The catalogue editor icon
	 */
	public static final Image CATALOGUE_EDITOR = Activator
			.getImageDescriptor("icons/catalogue-editor.png").createImage();

	/**
	 * The terminal information icon
	 */
	public static final Image TERMINAL_INFORMATION = Activator
			.getImageDescriptor("icons/terminal-information.png").createImage();

	/**
	 * The installed components icon
	 */
	public static final Image INSTALLED_COMPONENTS = Activator
			.getImageDescriptor("icons/installed-components.png").createImage();

	/**
	 * The Telium legacy terminal picture
	 */
	public static final Image TERMINAL_LEGACY = Activator
			.getImageDescriptor("icons/terminal-legacy.png").createImage();

	/**
	 * The Telium Tetra terminal picture
	 */
	public static final Image TERMINAL_TETRA = Activator
			.getImageDescriptor("icons/terminal-tetra.png").createImage();

	/**
	 * The Axium terminal picture
	 */
	public static final Image TERMINAL_AXIUM = Activator
			.getImageDescriptor("icons/terminal-axium.png").createImage();

	/**
	 * The Telium 1 range badge
	 */
	public static final Image RANGE_T1 = Activator
			.getImageDescriptor("icons/range-t1.png").createImage();

	/**
	 * The Telium 2 range badge
	 */
	public static final Image RANGE_T2 = Activator
			.getImageDescriptor("icons/range-t2.png").createImage();

	/**
	 * The Telium Tetra range badge
	 */
	public static final Image RANGE_TETRA = Activator
			.getImageDescriptor("icons/range-tetra.png").createImage();

	/**
	 * The Axium range badge
	 */
	public static final Image RANGE_AXIUM = Activator
			.getImageDescriptor("icons/range-axium.png").createImage();

	/**
	 * The save icon
	 */
	public static final ImageDescriptor SAVE = Activator
			.getImageDescriptor("icons/save.png");

	/**
	 * The automatic save icon
	 */
	public static final ImageDescriptor SAVE_AUTO = Activator
			.getImageDescriptor("icons/save-auto.png");

	/**
	 * The export icon
	 */
	public static final ImageDescriptor EXPORT = Activator
			.getImageDescriptor("icons/export.png");


	/**
	 * Gets the icon depending on the file.
	 * 
	 * @param file
	 *            The file
	 * @return The icon
	 */
	public static final Image getIconByFile(AbstractFile file) {
		Image icon = null;

		// Calculates the icon to apply for this file
		if (file.isCommentOnly()) {
			return IconProvider.COMMENT_NODE;
		} else if (!file.exists()) {
			if (file.getParent() == null) {
				icon = IconProvider.DRIVE_EMPTY_NODE;
			} else {
				icon = IconProvider.FILE_MISSING;
			}
		} else if (!file.getReadable()) {
			if (file.getParent() == null) {
				icon = IconProvider.DRIVE_EMPTY_NODE;
			} else if (file.isDirectory()) {
				icon = IconProvider.FOLDER_READ_ONLY;
			} else {
				icon = IconProvider.FILE_READ_ONLY;
			}
		} else if (file.isDirectory()) {
			if (file.getParent() == null) {
				icon = IconProvider.DRIVE_NODE;
			} else {
				icon = IconProvider.FOLDER_NODE;
			}
		} else {

			// Always true here, since missing files were handled above. Passing null as the
			// default icon lets the lookup by name choose the icon.
			if (file.exists()) {
				icon = getIconByFilename(file.getName(), icon);
			}
		}

		return icon;
	}

	/**
	 * Get an icon depending on the filename.
	 * @param fileName The filename
	 * @param icon The default icon
	 * @return The icon
	 */
	public static Image getIconByFilename(String fileName, Image icon) {
		ImageData imageData = null;
		// Get the icon associated to extension
		String extension = null;
		Program program = null;
		try {
			// Any exception while reading the extension or querying the system is logged and
			// swallowed, so the method still falls back to FILE_NODE. If it is thrown before
			// extension is assigned, extension stays null and the non-empty check below lets a
			// lookup with a null extension through.
			extension = LocalFileUtils.INSTANCE.getExtension(fileName);
			if (!("").equals(extension)) {
				// Lowercasing makes "TXT" and "txt" share one cache entry and one created image.
				extension = extension.toLowerCase();
				if (standardIconCache.containsKey(extension)) {
					icon = standardIconCache.get(extension);
				} else {
					// System independent fast access search to icon
					program = Program.findProgram(extension);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		// A cached icon or a non-null default icon passed in skips both lookups, so the caller's
		// icon wins over a plugin or system icon.
		if (icon == null && !("").equals(extension)) {
			FileTypeDescriptor fileTypeDescriptor = FileTypeManager
					.getFileTypeDescriptorByExtension(extension);
			// Icons declared by a plugin file type take precedence over the one the operating
			// system associates with the extension.
			if (fileTypeDescriptor != null && fileTypeDescriptor.getIcon() != null) {
				ImageDescriptor imageDescriptor = Activator
						.imageDescriptorFromPlugin(
								fileTypeDescriptor.getDeclaringExtensionIdentifier(),
								fileTypeDescriptor.getIcon());

				icon = imageDescriptor.createImage();
				// Images created here are owned by the cache and are disposed in dispose();
				// callers must not dispose them.
				standardIconCache.put(extension, icon);
			} else {
				if (program != null) {
					imageData = program.getImageData();
					if (imageData != null) {
						// Display.getCurrent() is only non-null on a UI thread, so this branch
						// expects to run there.
						icon = new Image(Display.getCurrent(), imageData);
						standardIconCache.put(extension, icon);
					}
				}
			}
		}

		// Files with no extension, or with one nobody supplies an icon for, get the generic file
		// icon; the result is never null.
		if (icon == null) {
			icon = IconProvider.FILE_NODE;
		}
		return icon;
	}

	/**
	 * Gets the icon depending on the device state.
	 * 
	 * @param state
	 *            The device state
	 * @param isForAction
	 *            Returns icon regarding usage, must icon be used as action or
	 *            status item contribution
	 * @return The icon
	 */
	public static Image getIconByDeviceState(DeviceState state,
			boolean isForAction) {
		Image iconDeviceState = null;

		// States not listed here yield null. CONNECTING, DISCONNECTING and UNAVAILABLE use the
		// same icon for actions and status items.
		if (state == DeviceState.DISCONNECTED) {
			if (isForAction) {
				iconDeviceState = IconProvider.DISCONNECTED;
			} else {
				iconDeviceState = IconProvider.DISCONNECTED_STATUS;
			}
		} else if (state == DeviceState.CONNECTING) {
			iconDeviceState = IconProvider.CONNECTING;
		} else if (state == DeviceState.CONNECTED) {
			if (isForAction) {
				iconDeviceState = IconProvider.CONNECTED;
			} else {
				iconDeviceState = IconProvider.CONNECTED_STATUS;
			}
		} else if (state == DeviceState.DISCONNECTING) {
			iconDeviceState = IconProvider.DISCONNECTING;
		} else if (state == DeviceState.UNAVAILABLE) {
			iconDeviceState = IconProvider.UNAVAILABLE;
		}
		return iconDeviceState;
	}

	/**
	 * Get state icon by transfer task
	 * 
	 * @param transferTask
	 *            The transfer task
	 * @return The icon, or null if the task is neither a download nor an upload
	 */
	public static Image getIconByTransferTask(TransferTask transferTask) {
		Image iconTransferTask = null;
		Byte progressValue = transferTask.getProgression();
		if (transferTask.isDownload()) {
			// A download counts as active only when it reports a progression and is PROCESSING.
			// Otherwise a retry count above zero shows the retry icon, else the pending icon.
			if (progressValue != null
					&& transferTask.getState() == TransferTask.TransferState.PROCESSING) {
				iconTransferTask = IconProvider.DOWNLOAD;
			} else {
				if (transferTask.getRetryCount() > 0) {
					iconTransferTask = IconProvider.DOWNLOAD_RETRY;
				} else {
					iconTransferTask = IconProvider.DOWNLOAD_PENDING;
				}
			}

		} else {
			// A task that is neither a download nor an upload yields null.
			if (transferTask.isUpload()) {
				if (progressValue != null
						&& transferTask.getState() == TransferTask.TransferState.PROCESSING) {
					iconTransferTask = IconProvider.UPLOAD;
				} else {
					if (transferTask.getRetryCount() > 0) {
						iconTransferTask = IconProvider.UPLOAD_RETRY;
					} else {
						iconTransferTask = IconProvider.UPLOAD_PENDING;
					}
				}
			}
		}
		return iconTransferTask;
	}

	/**
	 * Usage counter to avoid image being disposed when multiple plugins share them 
	 * and others use them.  
	 */
	public static void register() {
		// Each caller that shares the cached icons must pair this with one dispose(); the cache is
		// only freed when the count returns to zero.
		IconProvider.useCounter++;
	}
	
	/**
	 * Dispose method frees SWT resources.
	 */
	public static void dispose() {
		// Calls without a matching register() are ignored once the counter is zero, so the counter
		// never goes negative and a surplus dispose cannot free images twice.
		if (useCounter > 0) {
			useCounter--;

			if (useCounter == 0) {
				// When the last registered user releases, every cached extension icon is disposed
				// and the map is cleared, so later lookups rebuild them. Only cached images are
				// freed here; the static constants are never disposed by this method.
				for (Image icon : standardIconCache.values()) {
					icon.dispose();
					icon = null;
				}

				standardIconCache.clear();
			}
		}
	}

}
