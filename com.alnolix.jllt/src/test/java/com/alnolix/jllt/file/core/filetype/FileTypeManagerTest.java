/*
 * Checks that FileTypeManager answers lookups by extension from the contributions installed by
 * FileTypesRegistry. It covers the type, editor, declaring bundle, container and package flags,
 * default destination and expected ranges, and what it returns for unknown, empty or null
 * extensions.
 */
package com.alnolix.jllt.file.core.filetype;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.core.device.TeliumRange;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileTypeManagerTest {

	@BeforeAll
	static void registry() throws Exception {
		FileTypesRegistry.installAll();
	}

	@Test
	void answersByExtensionFromTheContributions() {
		// Lookups accept lower and upper case: "dia", "DIA", "mxx" and "p3t" are all found.
		final FileTypeDescriptor diagnostic = FileTypeManager.getFileTypeDescriptorByExtension("dia");
		assertEquals("diagnostic", diagnostic.getType());
		assertTrue(diagnostic.isUseStructuredEditor());
		// The descriptor keeps the id of the bundle whose plugin.xml declared it.
		assertEquals("com.alnolix.jllt.file.diagnostic.core", diagnostic.getDeclaringExtensionIdentifier());
		assertEquals("catalogue", FileTypeManager.getFileTypeDescriptorByExtension("M82").getType());
		assertTrue(FileTypeManager.isContainer("mxx"));
		assertTrue(FileTypeManager.isPackageTetraFile("P3A"));
		assertFalse(FileTypeManager.isPackageTetraFile("AGN"));
		assertTrue(FileTypeManager.isSignedOrDescriptorLegacyFile("ldf"));
		assertEquals("/SWAP/", FileTypeManager.getDefaultDestinationByExtension("AGN"));
		assertEquals(EnumSet.of(TeliumRange.TETRA), FileTypeManager.getExpectedTeliumRangesByExtension("p3t"));
		assertNull(FileTypeManager.getExpectedTeliumRangesByExtension("DIA"), "null means any range");
	}

	@Test
	void unknownExtensions() {
		assertNull(FileTypeManager.getFileTypeDescriptorByExtension("TXT"));
		// A null extension gives null rather than an exception.
		assertNull(FileTypeManager.getFileTypeDescriptorByExtension(null));
		assertFalse(FileTypeManager.isContainer(""));
		assertNull(FileTypeManager.getDefaultDestinationByExtension("TXT"));
		assertNull(FileTypeManager.getExpectedTeliumRangesByExtension("TXT"));
	}
}
