package com.alnolix.jllt.ui.browser.dragdrop;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Transfer type of the files dragged between the browsers and the catalogue editor. The dragged
 * files themselves stay in the drag device's TransferManager (setDragSources/getDragSources); the
 * transferred data is only the name of that drag device ("-" for the local computer: a transfer holds at least one byte).
 */
public class AbstractFileTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "com.alnolix.jllt.ui.abstractfile"; //$NON-NLS-1$

	/**
	 * The type is registered once, at class load, and its id is shared by every drag and drop that
	 * uses this transfer.
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);

	private static final AbstractFileTransfer INSTANCE = new AbstractFileTransfer();

	private AbstractFileTransfer() {
	}

	/**
	 * Get the single instance
	 * 
	 * @return the transfer type
	 */
	public static AbstractFileTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		if (object instanceof String) {
			// Only a String is written, as UTF-8 bytes. Any other object writes nothing.
			super.javaToNative(((String) object).getBytes(StandardCharsets.UTF_8), transferData);
		}
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		// A null byte array gives null. Otherwise the bytes are decoded as UTF-8, the same charset
		// javaToNative used.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
