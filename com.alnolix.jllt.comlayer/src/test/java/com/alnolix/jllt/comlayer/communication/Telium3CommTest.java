/*
 * Starts a StandInTerminal described by a tetra properties file and connects Telium3Comm to its
 * device name. It checks the identification reply, and that disconnecting leaves no active marker
 * in HOME.
 */
package com.alnolix.jllt.comlayer.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alnolix.jllt.stubs.terminal.StandInTerminal;
import com.alnolix.ntpt3.identification.IdentificationResult;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Telium3Comm against a stand-in Tetra terminal, through the NGIP stand-in library.
 */
class Telium3CommTest
{
	private static final File HOME = new File(System.getenv("JLLT_STUB_HOME"));

	@Test
	void connectsIdentifiesAndDisconnects(@TempDir File dir) throws Exception
	{
		// Binding to port 0 lets the OS pick a free port. The socket closes when the block ends,
		// so the port written into the portmap for 6000 is free again.
		try (ServerSocket control = new ServerSocket(0))
		{
			new File(HOME, "devices").mkdirs();
			Files.writeString(new File(HOME, "ngip.properties").toPath(), "portmap=6000:" + control.getLocalPort() + "\n");
		}
		new File(dir, "folder").mkdirs();
		File props = new File(dir, "tetra.properties");
		Files.writeString(props.toPath(), "persona=tetra\nname=/dev/ttyTETRA0\ndescription=Tetra terminal\nfolder=folder\n"
			+ "productCode=M71\nprotocolVersion=1.0.0\ncallingApplicationVersion=1.0.0\n");
		StandInTerminal terminal = new StandInTerminal(props);
		terminal.start();
		Telium3Comm comm = new Telium3Comm("/dev/ttyTETRA0");
		try
		{
			NTPT3SessionInformation info = comm.connect();
			assertEquals(IdentificationResult.ACCEPTED, info.getIdentificationResult());
			// The product code comes back as M71, the productCode written into the properties
			// above.
			assertEquals("M71", info.getProductCode());
		}
		finally
		{
			comm.disconnect(false);
			terminal.stop();
		}
		assertFalse(new File(HOME, "active").exists());
	}
}
