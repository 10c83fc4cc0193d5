/*
 * Installs the signedcomponent file types, then reads .CP3 files through the descriptor found by
 * their extension. There is one file per kind of section: a platform with a scheme and
 * certificate, a trusted component with an estate, and an other file entry. Each yields a tree
 * whose top node is keyed by a name from its content.
 */
package com.alnolix.jllt.file.signedcomponent.core;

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

class TetraComponentFileTypeTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void fileTypes() throws Exception {
		FileTypesRegistry.install("com.alnolix.jllt", "com.alnolix.jllt.file.signedcomponent.core");
	}

	/** Reads a component written in the tetrapackager stand-in format (stubs/tetrapackager, TetraPackager). */
	private ContentProperty read(String name, String content) throws Exception {
		// Each content gets the header line prepended, so the test texts start directly at their
		// first section.
		final AbstractFile file = FileProvider.createLocalFile(Files.writeString(dir.resolve(name), "TETRA-STANDIN 1\n" + content).toFile());
		return FileTypeManager.getFileTypeDescriptorByExtension(file.getExtension()).executeReader(file, file.getBinaryFileContent());
	}

	@Test
	void eachKindOfComponentIntoThePropertyTree() throws Exception {
		final ContentProperty platform = read("PAY.CP3", """
				[platform PAY]
				varId=0A0B
				cardSerialNumber=1234
				schemesCount=1
				componentType=APPLICATION
				componentName=PAYMENT
				applicationType=0041
				applicationFamily=PAY
				zippedFlag=false
				crcFlag=true
				crc=C2FF
				unzippedCodeSize=4096
				zippedCodeSize=0
				cipheredCodeFlag=false
				cipheredAlgo=0
				cipheredKeyIndex=0
				comment=payment
				applicationHash=A1B2
				[scheme PAY.SCH]
				schemeName=PAYSCH
				schemeSize=2048
				componentId=0042
				componentType=3
				version=0201
				zippedFlag=false
				unzippedCodeSize=2048
				zippedCodeSize=0
				dataSize=256
				codeAddress=0x80000000
				dataAddress=0x20000000
				friendlyName=Payment scheme
				[certificate firstEe]
				subject=CN=Scheme
				crlDistributionUrl=xxhttp://crl.test/ca.crl http://ocsp.test
				""").getValue("PAYMENT");
		// unzippedCodeSize 4096 is shown as 8 hex digits, 00001000. The platform node is keyed by
		// componentName PAYMENT, not by the PAY of its section tag.
		assertEquals("00001000", platform.getValueStr("Unzipped Code Size"));
		// The scheme nests under its platform, keyed by the name in its section header, and
		// codeAddress is shown without its 0x prefix.
		final ContentProperty scheme = platform.getValue("PAY.SCH");
		assertEquals("80000000", scheme.getValueStr("Code Address"));
		final ContentProperty schemeEe = scheme.getValue("Trusted Component Certificates").getValue("EE Certificate");
		// The OCSP Responder URL is the second space-separated item of crlDistributionUrl.
		assertEquals("http://ocsp.test", schemeEe.getValueStr("OCSP Responder URL"));

		final ContentProperty trusted = read("ESSP.CP3", """
				[trusted SECURE]
				[sub ESTATE]
				friendlyName=Estate
				componentName=ESTATE
				componentId=0002
				componentHash=0304
				trustedComponentType=ESSP
				version=0100
				zippedFlag=false
				unzippedCodeSize=100
				zippedCodeSize=0
				[essp 0105]
				name=MY ESTATE
				country=250
				owner=Owner
				estateLabel=Label
				estateOwnerID=0007
				corporateID=0008
				comment=estate
				applicationProviderIDs=0001,0002
				""").getValue("SECURE");
		// The path runs from SECURE to the sub's friendlyName Estate, then to the essp name MY
		// ESTATE.
		assertEquals("0007", trusted.getValue("Estate").getValue("MY ESTATE").getValueStr("Estate Owner ID"));

		final ContentProperty other = read("FILE.CP3", """
				[other]
				filename=readme.txt
				directoryFlag=false
				lastModified=1700000000000
				size=12
				userName=root
				""").getValue("readme.txt");
		// An [other] entry is keyed by its filename, with userName shown as User.
		assertEquals("root", other.getValueStr("User"));
	}
}
