package com.alnolix.jllt.ui.common;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Icons taken from the workbench shared images. They belong to the workbench and must not be
 * disposed. The class needs a running workbench when it is loaded.
 */
public class SharedIconProvider {

	private static final ISharedImages SHARED_IMAGES = PlatformUI.getWorkbench().getSharedImages();

	/**
	 * The error message icon
	 */
	public static final Image ERROR_MESSAGE = SHARED_IMAGES.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);

	/**
	 * The information message icon
	 */
	public static final Image INFO_MESSAGE = SHARED_IMAGES.getImage(ISharedImages.IMG_OBJS_INFO_TSK);

	/**
	 * The warning message icon
	 */
	public static final Image WARN_MESSAGE = SHARED_IMAGES.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
}
