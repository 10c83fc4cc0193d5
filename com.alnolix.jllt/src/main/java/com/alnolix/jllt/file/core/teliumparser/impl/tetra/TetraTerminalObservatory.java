/*
 * Builds a property tree describing one payment terminal for display. The read method fills a root
 * node with the terminal's identification properties, then adds a "Hardware" child parsed from the
 * hardware INI bytes and a "Software" child parsed from the software INI bytes. Under the hardware
 * MEMORY section it adds used/total space figures queried live from the terminal's protocol
 * handler. The device name is the shared key for the TerminalManager and
 * TerminalInformationProvider lookups.
 */
package com.alnolix.jllt.file.core.teliumparser.impl.tetra;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ICustomParser;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.teliumparser.impl.AbstractTerminalObservatory;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;

import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TetraTerminalObservatory extends AbstractTerminalObservatory {
	private static Logger logger = LogManager.getLogger(TetraTerminalObservatory.class);

	/**
	 * Key for the per-device TerminalManager and TerminalInformationProvider instances, so it must
	 * name a terminal they know.
	 */
	private final String deviceName;
	private final String deviceLabel;
	/**
	 * Raw INI bytes for the "Hardware" and "Software" subtrees; the constructor stores the array
	 * references as given.
	 */
	private final byte[] contentHardware;
	private final byte[] contentSoftware;

	public TetraTerminalObservatory(final String deviceName, final String deviceLabel, final byte[] contentHardware, final byte[] contentSoftware) {
		this.deviceName = deviceName;
		this.deviceLabel = deviceLabel;
		this.contentHardware = contentHardware;
		this.contentSoftware = contentSoftware;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContentProperty read() {
		// The root has no name and no parent; terminal properties go directly on it, and the two
		// INI sections become its children.
		final ContentProperty root = new ContentProperty(null, null);

		fetchTerminalInformation(root);

		final ContentProperty hterminalIni = new ContentProperty("Hardware", root);

		final ICustomParser parser = new ICustomParser() {
			@Override
			public PropertyValueCouple getPropertyValueCoupleForIni(final ContentProperty parent, final String key, final String property, final String value) {
				PropertyValueCouple propertyValueCouple = null;

				// Only the MEMORY section's TOTAL_FLASH and TOTAL_RAM entries are converted from
				// megabytes to bytes, for example "16" gives 16 * 1024 * 1024 = 16777216, and the
				// original text is kept as the second value; every other entry gets null from this
				// parser.
				if ("MEMORY".equals(key) && ("TOTAL_FLASH".equals(property) || "TOTAL_RAM".equals(property))) {
					final long size = Long.parseLong(value) * 1024 * 1024;
					propertyValueCouple = new PropertyValueCouple(property, size, value, parent);
				}

				return propertyValueCouple;
			}
		};

		fetchIniContent(hterminalIni, contentHardware, parser);

		// On ajout l'utilisation de la flash
		final ContentProperty memory = hterminalIni.getValue("MEMORY");
		if (memory != null) {
			final Deque<PropertyValueCouple> values = memory.getValuesStr();

			final TerminalManager terminalManager = TerminalManager.getInstance(deviceName);
			// The last couple in MEMORY is taken out and put back after "Flash Usage", so the live
			// flash figure is inserted ahead of it.
			PropertyValueCouple ram = values.pollLast();
			AbstractFile terminalFile = terminalManager.getTransferManager().getTerminalDestination();

			long available = terminalManager.getProtocolHandler().getAvailableSpace(terminalFile);
			long total = terminalManager.getProtocolHandler().getTotalSpace(terminalFile);
			
			// Used space is total minus available, for example total 8000000 and available 3000000
			// give 5000000 used; both figures are cast to int.
			PropertyValueCouple flashSpace = new PropertyValueCouple("Flash Usage", (int) (total - available), (int) total, memory);
			memory.putValue(flashSpace);
			memory.putValue(ram);
			
			
			
			// The same two queries with a null file give the figures stored as "RAM Usage".
			available = terminalManager.getProtocolHandler().getAvailableSpace(null);
			total = terminalManager.getProtocolHandler().getTotalSpace(null);
			
			PropertyValueCouple ramSpace = new PropertyValueCouple("RAM Usage", (int) (total - available), (int) total, memory);
			memory.putValue(ramSpace);
		}

		// On affiche les informations logiciels.
		final ContentProperty sterminalIni = new ContentProperty("Software", root);
		// Software entries are parsed without a custom parser.
		fetchIniContent(sterminalIni, contentSoftware);

		return root;
	}

	/**
	 * Récupérer les Informations Logiciels/Matérielles du terminal
	 */
	private void fetchTerminalInformation(final ContentProperty root) {
		final TerminalInformationProvider informationProvider = TerminalInformationProvider.getInstance(deviceName);
		final AbstractTerminalInformation terminalInformation = informationProvider.getTerminalIdentifier();

		// GESTION ET AFFICHAGE DES INFORMATIOINS SUR LE TERMINAL
		final Map<String, String> terminalProperties = terminalInformation.getAllProperties();
		for(final Iterator<String> itTerminalProperty = terminalProperties.keySet().iterator(); itTerminalProperty.hasNext(); ) {
			final String terminalProperty = itTerminalProperty.next();
			final String value = terminalProperties.get(terminalProperty);

			// Known property names pick how the value is shown: name and range as display strings,
			// the four capability flags as booleans, and the terminal date as a date from a long
			// with seconds. Any other name is stored with the default type.
			if ("Product Name".equals(terminalProperty) || "Product Range".equals(terminalProperty)) {
				root.putValue(terminalProperty, value, ValueType.STRING_TO_DISPLAY);
			} else if ("Download".equals(terminalProperty) || "Diagnostic".equals(terminalProperty) 
					|| "Parameter".equals(terminalProperty) || "Remote Key Injection".equals(terminalProperty) ) {
				root.putValue(terminalProperty, value, ValueType.BOOLEAN);
			} else if("Terminal Date".equals(terminalProperty)) {
				root.putValue(terminalProperty, value, ValueType.DATE_FROM_LONG_WITH_SECONDS);
			} else {
				root.putValue(terminalProperty, value);
			}
		}
	}
}
