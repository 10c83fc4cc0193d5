/*
 * Builds a property tree describing a terminal from three sources, in this order: identifier
 * properties from the terminal information provider for the device, an optional binary hardware
 * block, and an INI-style activity block. The hardware block is decoded by a chain of private put
 * methods that share one ContentReader field. Each consumes bytes from where the previous one
 * stopped, so their call order fixes the byte layout. In the activity section, filename entries
 * become links under /SWAP/. When both disk size sections exist, used-versus-total couples for
 * exchange and storage are derived from them.
 */
package com.alnolix.jllt.file.core.teliumparser.impl.legacy;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ICustomParser;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.teliumparser.impl.AbstractTerminalObservatory;
import com.alnolix.jllt.file.core.teliumparser.impl.ContentReader;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Legacy terminal observatory parser class
 */
public class LegacyTerminalObservatory extends AbstractTerminalObservatory {

	private static Logger logger = LogManager.getLogger(LegacyTerminalObservatory.class);

	private static final String PROPERTY_FILENAME = "filename";

	private static final String PROPERTY_STORAGE = "storage";

	private static final String PROPERTY_EXCHANGE = "exchange";

	private final String deviceName;

	private final String deviceLabel;

	/**
	 * A null hardware block means there is no hardware section; read() then adds an advisory entry
	 * in its place.
	 */
	private final byte[] contentHardware;

	private final byte[] contentActivity;

	/**
	 * Cursor shared by every hardware put method. It is replaced at the start of
	 * fetchHardwareContent, so those methods are only valid after that assignment.
	 */
	private ContentReader reader;

	/**
	 * Constructor
	 * 
	 * @param deviceName
	 * @param deviceLabel
	 * @param contentHardware
	 * @param contentActivity
	 */
	public LegacyTerminalObservatory(String deviceName, String deviceLabel, byte[] contentHardware, byte[] contentActivity) {
		super();
		this.deviceName = deviceName;
		this.deviceLabel = deviceLabel;
		this.contentHardware = contentHardware;
		this.contentActivity = contentActivity;
	}

	@Override
	public ContentProperty read() {
		ContentProperty root = new ContentProperty(null, null);

		// Fetch the terminal configuration information
		fetchTerminalInformation(root);

		// Fetch the hardware information if available
		if (contentHardware != null) {
			ContentProperty hterminalCnf = new ContentProperty("Hardware", root);
			fetchHardwareContent(hterminalCnf);
		} else {
			root.putValue(Messages.TeliumParser_Legacy_HTerminal_PropertyAdvice, Messages.TeliumParser_Legacy_HTerminal_ValueAdvice, ValueType.INFORMATION);
		}

		// Parse the application activity from the application file
		ContentProperty activityInf = new ContentProperty("Activity", root);
		// Adds a custom parser to convert the file names into links in order to allow the view application to navigate thru the linked files
		ICustomParser fileLinkParser = new ICustomParser() {
			@Override
			public PropertyValueCouple getPropertyValueCoupleForIni(ContentProperty parent, String key, String property, String value) {
				PropertyValueCouple propertyValueCouple = null;
				if (PROPERTY_FILENAME.equals(property)) {
					StringBuilder targetPath = new StringBuilder();
					// For example, value app.bin gets the link target /SWAP/app.bin.
					targetPath.append("/SWAP/").append(value);
					propertyValueCouple = new PropertyValueCouple(property, value, targetPath.toString(), parent);
				} else if (PROPERTY_EXCHANGE.equals(property) || PROPERTY_STORAGE.equals(property)) {
					// A non-numeric size throws NumberFormatException here, and nothing in this
					// method catches it.
					long size = Long.parseLong(value);
					propertyValueCouple = new PropertyValueCouple(property, size, value, parent);
				}
				return propertyValueCouple;
			}
		};
		fetchIniContent(activityInf, contentActivity, fileLinkParser);

		ContentProperty diskTotalSize = activityInf.getValue("Disk total size");
		ContentProperty diskFreeSize = activityInf.getValue("Disk free size");
		// Used size is total minus free for each area. For example, exchange total 1000 and free
		// 250 give Exchange Usage 750 of 1000. Both disk sections must exist, or no usage entries
		// are added.
		if (diskTotalSize != null && diskFreeSize != null) {

			String sizeStr = diskTotalSize.getValueStr(PROPERTY_EXCHANGE);
			// Unlike the long parse above, this parses as int. A missing key or a size beyond the
			// int range throws NumberFormatException out of read().
			int exchangeTotalSize = Integer.parseInt(sizeStr);
			sizeStr = diskFreeSize.getValueStr(PROPERTY_EXCHANGE);
			int exchangeUsedSize = exchangeTotalSize - Integer.parseInt(sizeStr);
			PropertyValueCouple exchangeCouple = new PropertyValueCouple("Exchange Usage", exchangeUsedSize, exchangeTotalSize, activityInf);
			activityInf.putValue(exchangeCouple);

			sizeStr = diskTotalSize.getValueStr(PROPERTY_STORAGE);
			int storageTotalSize = Integer.parseInt(sizeStr);
			sizeStr = diskFreeSize.getValueStr(PROPERTY_STORAGE);
			int storageUsedSize = storageTotalSize - Integer.parseInt(sizeStr);
			PropertyValueCouple storageCouple = new PropertyValueCouple("Storage Usage", storageUsedSize, storageTotalSize, activityInf);
			activityInf.putValue(storageCouple);
		}
		return root;
	}

	/**
	 * Copies every identifier property into the root, choosing a value type by key. Product name
	 * and range are display strings, the six capability flags are booleans, and protocol and boot
	 * versions are versions; any other key gets the default type. Entries follow the map's key
	 * iteration order.
	 */
	private void fetchTerminalInformation(ContentProperty root) {
		TerminalInformationProvider informationProvider = TerminalInformationProvider.getInstance(deviceName);
		AbstractTerminalInformation terminalInformation = informationProvider.getTerminalIdentifier();
		Map<String, String> terminalProperties = terminalInformation.getAllProperties();
		for (Iterator<String> itTerminalProperty = terminalProperties.keySet().iterator(); itTerminalProperty.hasNext();) {
			String terminalProperty = itTerminalProperty.next();
			String value = terminalProperties.get(terminalProperty);
			if ("Product Name".equals(terminalProperty) || "Product Range".equals(terminalProperty)) {
				root.putValue(terminalProperty, value, ValueType.STRING_TO_DISPLAY);
			} else if ("Download".equals(terminalProperty) || "Diagnostic".equals(terminalProperty) || "Maintenance".equals(terminalProperty) || "License Request".equals(terminalProperty)
					|| "Remote Control".equals(terminalProperty) || "Key Injection".equals(terminalProperty)) {
				root.putValue(terminalProperty, value, ValueType.BOOLEAN);
			} else if ("Protocol Version".equals(terminalProperty) || "Boot Version".equals(terminalProperty)) {
				root.putValue(terminalProperty, value, ValueType.VERSION);
			} else {
				root.putValue(terminalProperty, value);
			}
		}
	}

	/**
	 * Reads the fixed-layout hardware block field by field through the shared reader. Any
	 * exception, such as running out of bytes or an out-of-range product type index, is logged and
	 * recorded as one error entry. Entries added before the failure stay in the tree.
	 */
	private void fetchHardwareContent(ContentProperty root) {
		try {
			reader = new ContentReader(contentHardware);

			root.putValue("Product Identification", reader.readHexa(4));
			root.putValue("Serial Number", reader.readHexa(4));
			putProductCode(root);
			root.putValue("Constructor Code", reader.readString(8));
			// Total RAM / Flash
			putMemory("Total RAM", root);
			putMemory("Total Flash", root);
			// General Options
			putGeneralOptions(root);
			// Reader Options
			putReadersOptions(root);
			// Modem Options
			putModemOptions(root);
			// Display Options
			putDisplayOptions(root);
			// Interface Version
			root.putValue("Interface Version", reader.readString(4), ValueType.VERSION);
			// Hardware Options - Extension Options
			putExtensionOptions(root);
			// Hardware Options - New Types Options
			putNewTypeOptions(root);

			// The lengths requested below sum to 56 (12+4+4+8+4+4 and 20 for the TID zone), so
			// this section is read only when it fits entirely.
			if (reader.hasNextLength(56)) {
				// Product Reference
				root.putValue("Product Reference", reader.readString(12));
				// Thunder version
				root.putValue("Thunder Version", reader.readString(4), ValueType.VERSION);
				// Booster version
				root.putValue("Booster Version", reader.readString(4), ValueType.VERSION);
				// Manufacturing Date
				root.putValue("Manufacturing Date", reader.readString(8), ValueType.DATE_JJMMAAAA);
				// Hardware Personalisation
				root.putValue("Hardware Personalisation", reader.readString(4));
				// Software Personalisation
				root.putValue("Software Personalisation", reader.readString(4));
				// TID Zone
				putTIDZone(root);
			}
		} catch (Exception e) {
			logger.error("Unable to parse the hardware information of the terminal", e);
			// Something went wrong while parsing this kind of file; return a standard message
			root.putValue(Messages.File_ErrorMessage_ParsingThisFile, e.getLocalizedMessage(), ValueType.ERROR);
		}
	}

	/**
	 * Reads a three-character code and, when ProductCodeUtils recognises it, adds its name and
	 * range. These land under the Hardware node, separate from the same-named keys that
	 * fetchTerminalInformation adds to the outer root.
	 */
	private void putProductCode(ContentProperty root) {
		String productCode = reader.readString(3);
		root.putValue("Product Code", productCode);
		ProductCodeUtils.TeliumProduct product = ProductCodeUtils.getProductFromCode(productCode);
		if (product != null) {
			root.putValue("Product Name", product.getName(), ValueType.STRING_TO_DISPLAY);
			root.putValue("Product Range", product.getRange().getTeliumRange(), ValueType.STRING_TO_DISPLAY);
		}
	}

	private void putGeneralOptions(ContentProperty root) {
		ContentProperty generalOptions = new ContentProperty("General Options", root);
		byte[] values = reader.readBytes(2);
		// Combines the two bytes little-endian. For example, bytes {0x05, 0x01} give 0x0105, so
		// Portable (0x0001), Radio (0x0004) and USB Host (0x0100) read as 1.
		long longValue = ((values[1] & 0xFF) * 256 + (values[0] & 0xFF));
		generalOptions.putValue("Portable", getBooleanStr(longValue & 0x0001), ValueType.BOOLEAN);
		generalOptions.putValue("Printer", getBooleanStr(longValue & 0x0002), ValueType.BOOLEAN);
		generalOptions.putValue("Radio", getBooleanStr(longValue & 0x0004), ValueType.BOOLEAN);
		generalOptions.putValue("Buzzer", getBooleanStr(longValue & 0x0008), ValueType.BOOLEAN);
		generalOptions.putValue("COM0", getBooleanStr(longValue & 0x0010), ValueType.BOOLEAN);
		generalOptions.putValue("COM1", getBooleanStr(longValue & 0x0020), ValueType.BOOLEAN);
		generalOptions.putValue("COM2", getBooleanStr(longValue & 0x0040), ValueType.BOOLEAN);
		generalOptions.putValue("COM3", getBooleanStr(longValue & 0x0080), ValueType.BOOLEAN);
		generalOptions.putValue("USB Host", getBooleanStr(longValue & 0x0100), ValueType.BOOLEAN);
		generalOptions.putValue("USB Slave", getBooleanStr(longValue & 0x0200), ValueType.BOOLEAN);
		generalOptions.putValue("Ethernet", getBooleanStr(longValue & 0x0400), ValueType.BOOLEAN);
		generalOptions.putValue("Imp lent / det pap", getBooleanStr(longValue & 0x0800), ValueType.BOOLEAN);
		generalOptions.putValue("Duart / Mdb iup", getBooleanStr(longValue & 0x1000), ValueType.BOOLEAN);
		generalOptions.putValue("MDBS COM3", getBooleanStr(longValue & 0x2000), ValueType.BOOLEAN);
		generalOptions.putValue("New Options iCT / Abs extgrid", getBooleanStr(longValue & 0x4000), ValueType.BOOLEAN);
		generalOptions.putValue("IRDA COM0", getBooleanStr(longValue & 0x8000), ValueType.BOOLEAN);
	}

	private void putReadersOptions(ContentProperty root) {
		ContentProperty readersOptions = new ContentProperty("Readers Options", root);
		byte[] values = reader.readBytes(2);
		// Same little-endian decoding as the general options. Bits 0 to 11 are single flags, and
		// bits 12 to 15 together encode the product type.
		long longValue = ((values[1] & 0xFF) * 256 + (values[0] & 0xFF));
		readersOptions.putValue("ISO1", getBooleanStr(longValue & 0x0001), ValueType.BOOLEAN);
		readersOptions.putValue("ISO2", getBooleanStr(longValue & 0x0002), ValueType.BOOLEAN);
		readersOptions.putValue("ISO3", getBooleanStr(longValue & 0x0004), ValueType.BOOLEAN);
		readersOptions.putValue("CAM1", getBooleanStr(longValue & 0x0008), ValueType.BOOLEAN);
		readersOptions.putValue("CAM2", getBooleanStr(longValue & 0x0010), ValueType.BOOLEAN);
		readersOptions.putValue("SAM1", getBooleanStr(longValue & 0x0020), ValueType.BOOLEAN);
		readersOptions.putValue("SAM2", getBooleanStr(longValue & 0x0040), ValueType.BOOLEAN);
		readersOptions.putValue("SAM3", getBooleanStr(longValue & 0x0080), ValueType.BOOLEAN);
		readersOptions.putValue("SAM4", getBooleanStr(longValue & 0x0100), ValueType.BOOLEAN);
		readersOptions.putValue("Booster / Magteck", getBooleanStr(longValue & 0x0200), ValueType.BOOLEAN);
		readersOptions.putValue("Cless", getBooleanStr(longValue & 0x0400), ValueType.BOOLEAN);
		readersOptions.putValue("CAM3 / Dual SIM", getBooleanStr(longValue & 0x0800), ValueType.BOOLEAN);

		byte productTypeByte;
		StringBuilder productType = new StringBuilder();
		// Bit 0x1000 is appended first, so it becomes the most significant binary digit. Only
		// 0x1000 set gives "1000" = 8, and only 0x8000 set gives "0001" = 1.
		productType.append(getBooleanStr(longValue & 0x1000));
		productType.append(getBooleanStr(longValue & 0x2000));
		productType.append(getBooleanStr(longValue & 0x4000));
		productType.append(getBooleanStr(longValue & 0x8000));
		productTypeByte = Byte.parseByte(productType.toString(), 2);
		// Maps the 4-bit code to a table index. 9 and 11 are remapped to 8 and 9, and other values
		// are halved with integer division, then one is subtracted. For example, 8 → 4 → index 3
		// (ML30/...), 9 → index 7, 11 → index 8, and 10 → 5 → index 4. Codes 0 and 1 end at -1 and
		// throw, which fetchHardwareContent catches.
		if (productTypeByte == 9) {
			productTypeByte = 8;
		} else if (productTypeByte == 11) { // skip case 10
			productTypeByte = 9;
		} else {
			productTypeByte = (byte) (productTypeByte / 2);
		}
		productTypeByte--;
		String[] productTypes = new String[] { "EFT30+", "iCT2xx/iPA280/iSC", "930/iWL/iDE/iWE/iWB/iPP4", "ML30/iPP3xx/iCMP/iSMP", "TWIN30/iHC9xx", "EFT30", "UCM/iUI120/iPP31x",
				"MR40/iUP", "iST1xx/iUCxxx" };
		readersOptions.putValue("Product type", String.valueOf(productType), productTypes[productTypeByte]);
	}

	private void putModemOptions(ContentProperty root) {
		ContentProperty modemOptions = new ContentProperty("Modem Options", root);
		// A negative byte is sign-extended when promoted to int, but masking with one bit below
		// 0x100 still yields either 0 or that bit, so the flags stay correct.
		byte byteValue = reader.readByte();
		modemOptions.putValue("V22", getBooleanStr(byteValue & 0x0001), ValueType.BOOLEAN);
		modemOptions.putValue("V22 bis", getBooleanStr(byteValue & 0x0002), ValueType.BOOLEAN);
		modemOptions.putValue("Sync", getBooleanStr(byteValue & 0x0004), ValueType.BOOLEAN);
		modemOptions.putValue("Inc", getBooleanStr(byteValue & 0x0008), ValueType.BOOLEAN);
		modemOptions.putValue("V32 bis", getBooleanStr(byteValue & 0x0010), ValueType.BOOLEAN);
		modemOptions.putValue("V34", getBooleanStr(byteValue & 0x0020), ValueType.BOOLEAN);
		modemOptions.putValue("V90", getBooleanStr(byteValue & 0x0040), ValueType.BOOLEAN);
		modemOptions.putValue("Call ID", getBooleanStr(byteValue & 0x0080), ValueType.BOOLEAN);

		// The two-byte code is stored low byte first, and getReverseString swaps the two-character
		// groups. For example, "3101" becomes "0131", which parses to 305.
		String countryCodeStr = getReverseString(reader.readHexa(2));
		int intValue = Integer.parseInt(countryCodeStr, 16);
		modemOptions.putValue("Modem country code", String.valueOf(intValue));
	}

	private void putDisplayOptions(ContentProperty root) {
		ContentProperty displayOptions = new ContentProperty("Display Options", root);
		byte byteValue = reader.readByte();
		displayOptions.putValue("2 lines / 320x480", getBooleanStr(byteValue & 0x0001), ValueType.BOOLEAN);
		displayOptions.putValue("VGA", getBooleanStr(byteValue & 0x0002), ValueType.BOOLEAN);
		displayOptions.putValue("240x320 Color", getBooleanStr(byteValue & 0x0004), ValueType.BOOLEAN);
		displayOptions.putValue("320x240 Color", getBooleanStr(byteValue & 0x0008), ValueType.BOOLEAN);
		displayOptions.putValue("128x64", getBooleanStr(byteValue & 0x0010), ValueType.BOOLEAN);
		displayOptions.putValue("128x128", getBooleanStr(byteValue & 0x0020), ValueType.BOOLEAN);
		displayOptions.putValue("COM0 Main", getBooleanStr(byteValue & 0x0040), ValueType.BOOLEAN);
		displayOptions.putValue("COM0 & COM1 separated", getBooleanStr(byteValue & 0x0080), ValueType.BOOLEAN);

	}

	private void putExtensionOptions(ContentProperty root) {
		ContentProperty extensionOptions = new ContentProperty("Extension Options", root);
		byte byteValue = reader.readByte();
		extensionOptions.putValue("Abs MMC", getBooleanStr(byteValue & 0x0001), ValueType.BOOLEAN);

		ContentProperty radio = new ContentProperty("Radio", extensionOptions);
		radio.putValue("NO NCM", getBooleanStr(byteValue & 0x0002), ValueType.BOOLEAN);
		byte radioTypeByte;
		StringBuilder radioType = new StringBuilder();
		radioType.append(getBooleanStr(byteValue & 0x0004));
		radioType.append(getBooleanStr(byteValue & 0x0008));
		// Bit 0x04 becomes the high binary digit and 0x08 the low one. For example, only 0x08 set
		// gives "01" = 1, which is Bluetooth; every 2-bit value is a valid index into the
		// four-entry table.
		radioTypeByte = Byte.parseByte(radioType.toString(), 2);
		String[] radioTypes = new String[] { "GPRS", "Bluetooth", "Wifi", "CDMA" };
		radio.putValue("Radio type", String.valueOf(radioType), radioTypes[radioTypeByte]);

		extensionOptions.putValue("b4", getBooleanStr(byteValue & 0x0010), ValueType.BOOLEAN);
		extensionOptions.putValue("Use TID Zone", getBooleanStr(byteValue & 0x0020), ValueType.BOOLEAN);
		extensionOptions.putValue("Morpho", getBooleanStr(byteValue & 0x0040), ValueType.BOOLEAN);
		extensionOptions.putValue("Tilto", getBooleanStr(byteValue & 0x0080), ValueType.BOOLEAN);
	}

	private void putNewTypeOptions(ContentProperty root) {
		ContentProperty newTypeOptions = new ContentProperty("New Type Options", root);
		byte byteValue = reader.readByte();
		newTypeOptions.putValue("Audio", getBooleanStr(byteValue & 0x0001), ValueType.BOOLEAN);
		newTypeOptions.putValue("Touch Screen", getBooleanStr(byteValue & 0x0002), ValueType.BOOLEAN);
		newTypeOptions.putValue("Abs Video", getBooleanStr(byteValue & 0x0004), ValueType.BOOLEAN);
		newTypeOptions.putValue("Capt Lux", getBooleanStr(byteValue & 0x0008), ValueType.BOOLEAN);
		newTypeOptions.putValue("Companion / Card Lock", getBooleanStr(byteValue & 0x0010), ValueType.BOOLEAN);
		newTypeOptions.putValue("New Touch / iWL280+", getBooleanStr(byteValue & 0x0020), ValueType.BOOLEAN);
		newTypeOptions.putValue("Felica", getBooleanStr(byteValue & 0x0040), ValueType.BOOLEAN);
		newTypeOptions.putValue("b7", getBooleanStr(byteValue & 0x0080), ValueType.BOOLEAN);
	}

	/**
	 * Stores twenty raw bytes keyed "0" to "19". String.valueOf on a byte gives its signed decimal
	 * form, so 0xFF is stored as "-1".
	 */
	private void putTIDZone(ContentProperty root) {
		ContentProperty tIdZone = new ContentProperty("TID Zone", root);
		int zId;
		byte[] bytes = reader.readBytes(20);
		for (zId = 0; zId < bytes.length; zId++) {
			byte b = bytes[zId];
			tIdZone.putValue(String.valueOf(zId), String.valueOf(b), ValueType.HEXA);
		}
	}

	/**
	 * Callers pass a single masked bit, so any non-zero input is positive and yields "1".
	 */
	private String getBooleanStr(long value) {
		String boolValueStr;
		if (value > 0) {
			boolValueStr = "1";
		} else {
			boolValueStr = "0";
		}
		return boolValueStr;
	}

	/**
	 * Needs at least eight hex characters, or substring throws. For example, "00000100" gives 0x01
	 * << 16 = 65536. A top byte of 0x80 or more shifts into the sign bit and makes the result
	 * negative.
	 */
	private void putMemory(String label, ContentProperty root) {
		int intValue;
		String value = reader.readHexa(4);
		intValue = 0;
		// Little-endian: each pair of hex digits is one byte, least significant first
		for (int i = 0; i < 4; i++) {
			int j = i * 2;
			intValue += Integer.valueOf(value.substring(j, j + 2), 16).intValue() << 8 * i;
		}
		PropertyValueCouple size = new PropertyValueCouple(label, intValue, value, root);
		root.putValue(size);
	}

	/**
	 * Walks from the end in steps of two characters, so "AABBCC" becomes "CCBBAA". The input
	 * length must be even; with an odd length the last step calls substring with -1 and throws.
	 */
	private String getReverseString(String normalStr) {
		StringBuilder reverseStr = new StringBuilder();
		for (int i = normalStr.length(); i > 0; i -= 2) {
			String string = normalStr.substring(i - 2, i);
			reverseStr.append(string);
		}
		return reverseStr.toString();
	}
}
