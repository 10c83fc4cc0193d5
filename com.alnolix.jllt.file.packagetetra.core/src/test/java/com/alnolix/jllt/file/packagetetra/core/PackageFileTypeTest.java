/*
 * Installs the packagetetra file types in FileTypesRegistry, writes a package text as a .P3A file
 * and reads it through the descriptor found by its extension. It checks the property tree that
 * results and that damaged input is rejected.
 */
package com.alnolix.jllt.file.packagetetra.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.filetype.FileTypesRegistry;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.util.FileProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageFileTypeTest {

	/** A package in the tetrapackager stand-in format (stubs/tetrapackager, TetraPackager). */
	private static final String PACKAGE = """
			TETRA-STANDIN 1
			[package]
			packageCountryCode=250
			packageRange=T3
			packageIdentifier=0000010102
			version=0102
			packageFamily=PAY
			packageType=APPLICATION
			crc=C2FF
			packageHash=A1B2
			pkgHashesHash=C3D4
			pkginfoHashesHash=E5F6
			[certificate firstEe]
			subject=CN=Provider
			validityStart=2024-01-01T00:00:00Z
			validityEnd=2026-01-01T00:00:00Z
			[trusted SECURE]
			[sub OS]
			friendlyName=Secure OS
			componentName=SECOS
			componentId=0001
			componentHash=0102
			trustedComponentType=SECURE_OS
			version=0100
			zippedFlag=false
			unzippedCodeSize=100
			zippedCodeSize=0
			[other]
			filename=/AlgoWheels/
			directoryFlag=true
			lastModified=0
			userName=root
			[other]
			filename=/AlgoWheels/6EFF261
			directoryFlag=false
			lastModified=1700000000000
			size=12
			userName=root
			""";

	@TempDir
	Path dir;

	@BeforeAll
	static void fileTypes() throws Exception {
		// This must run before any read, since the reader is looked up by extension among the
		// types registered here.
		FileTypesRegistry.install("com.alnolix.jllt", "com.alnolix.jllt.file.packagetetra.core");
	}

	private ContentProperty read(String content) throws Exception {
		// The file name repeats the packageIdentifier and family of PACKAGE, and the P3A extension
		// selects the reader.
		final AbstractFile file = FileProvider.createLocalFile(Files.writeString(dir.resolve("0000010102PAY.P3A"), content).toFile());
		return FileTypeManager.getFileTypeDescriptorByExtension(file.getExtension()).executeReader(file, file.getBinaryFileContent());
	}

	@Test
	void packageIntoThePropertyTree() throws Exception {
		final ContentProperty root = read(PACKAGE);
		final ContentProperty descriptor = root.getValue("DESCRIPTOR");
		assertEquals("0000010102", descriptor.getValueStr("Identifier"));
		assertEquals("APPLICATION", descriptor.getValueStr("Type"));
		final ContentProperty provider = descriptor.getValue("Application Provider Certificates").getValue("EE Certificate");
		assertEquals("CN=Provider", provider.getValueStr("Subject"));
		// 24 is derived from the validityStart and validityEnd of the firstEe certificate, which
		// lie two years apart.
		assertEquals("24", provider.getValueStr("Duration of Validity"));
		// The [trusted SECURE] section becomes node SECURE, with its [sub OS] child keyed by
		// friendlyName.
		assertEquals("SECURE_OS", root.getValue("SECURE").getValue("Secure OS").getValueStr("Component Type"));
		// The [other] entry /AlgoWheels/6EFF261 hangs under the node of the /AlgoWheels/ directory
		// entry, named by its last segment.
		assertEquals("12", root.getValue("/AlgoWheels/").getValue("6EFF261").getValueStr("Size"), "a file under its folder");
		assertTrue(root.getContentPropertyString(-1, false, true).toString().contains("6EFF261"), "the whole tree is shown");
	}

	@Test
	void damagedPackageFails() throws Exception {
		// The first 10 characters cut the header line short, and [packge] is no known section.
		// Both must raise IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> read(PACKAGE.substring(0, 10)));
		assertThrows(IllegalArgumentException.class, () -> read(PACKAGE.replace("[package]", "[packge]")));
	}
}
