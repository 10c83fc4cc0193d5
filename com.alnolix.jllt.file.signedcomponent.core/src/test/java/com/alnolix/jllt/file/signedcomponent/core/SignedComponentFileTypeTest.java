/*
 * Reads signed component files and their .ADF descriptor with SignedComponentFileType. It checks
 * fields taken from the descriptor line, from a component's name and from its size.
 */
package com.alnolix.jllt.file.signedcomponent.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.util.FileProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignedComponentFileTypeTest {

	@TempDir
	Path dir;

	private ContentProperty read(String name, byte[] content) throws Exception {
		final AbstractFile file = FileProvider.createLocalFile(Files.write(dir.resolve(name), content).toFile());
		return new SignedComponentFileType().read(file, file.getBinaryFileContent());
	}

	@Test
	void descriptorLinksItsComponent() throws Exception {
		// This read is only for its side effect of writing the .AGN file beside the descriptor, so
		// Component Name can link to it.
		read("APP1234560102.AGN", new byte[10]);
		final ContentProperty descriptor = read("APP.ADF", "1,APP1234560102.AGN,41,FAMILY,1,0,ABCD,100,80,10,0,0,first".getBytes());
		assertEquals("FAMILY", descriptor.getValueStr("Application Family"));
		final PropertyValueCouple link = descriptor.getValuesStr().stream().filter(c -> "Component Name".equals(c.getProperty())).findFirst().get();
		// The second field of the descriptor line names that existing file, so its value is a
		// FILE_LINK rather than plain text.
		assertEquals(ValueType.FILE_LINK, link.getType(), "the component beside the descriptor is linked");
		assertEquals("first", descriptor.getValueStr("Comment"));
	}

	@Test
	void signedComponentFromItsNameAndSize() throws Exception {
		final ContentProperty component = read("APP1234560102.AGN", new byte[300]);
		// Traced from APP1234560102: 123456 is the component number, 01 the version and 02 the
		// release, shown without leading zeros. Size is the 300-byte length.
		assertEquals("123456", component.getValueStr("Component Number"));
		assertEquals("1", component.getValueStr("Version"));
		assertEquals("2", component.getValueStr("Release"));
		assertEquals("300", component.getValueStr("Size"));
	}
}
