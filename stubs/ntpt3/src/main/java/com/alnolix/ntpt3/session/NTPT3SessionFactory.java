/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Opens sessions on a stand-in terminal. The terminal is described by its properties file, whose
 * key <code>folder</code> names the folder acting as its file system (relative to the properties
 * file); the other keys are listed in NTPT3SessionInformation and NTPT3Session.
 */
public class NTPT3SessionFactory {

	/** First word of the line a stand-in terminal sends once connected. */
	private static final String HELLO = "NTPT3STUB "; //$NON-NLS-1$

	/** Time, in milliseconds, the terminal has to send its hello line. */
	private static final int HELLO_TIMEOUT = 10000;

	private NTPT3SessionFactory() {
	}

	/**
	 * Opens a session on the terminal connected to <code>socket</code>: the terminal first sends one
	 * UTF-8 line <code>NTPT3STUB &lt;absolute path of its properties file&gt;</code>.
	 *
	 * @param socket
	 *            the connection the terminal opened; null opens a session with no link, on the
	 *            terminal named by the settings (see {@link #createNTPT3Session(Socket)})
	 * @param logger
	 *            log output, or null
	 * @return the session
	 * @throws NTPT3Exception
	 *             when the terminal does not introduce itself or its settings can't be read
	 */
	public static NTPT3Session createNTPT3Session(Socket socket, NTPT3Logger logger) throws NTPT3Exception {
		final Path settingsFile = Paths.get(socket == null ? findSettings() : readHello(socket));
		final Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
			settings.load(reader);
			final Path folder = settingsFile.toAbsolutePath().resolveSibling(settings.getProperty("folder", "folder")); //$NON-NLS-1$ //$NON-NLS-2$
			if (logger != null) {
				logger.info("NTPT3 session on " + folder); //$NON-NLS-1$
			}
			return new NTPT3Session(socket, settings, folder.toRealPath(), logger);
		} catch (final IOException e) {
			throw new NTPT3Exception("Unable to read the terminal settings " + settingsFile, e); //$NON-NLS-1$
		}
	}

	/**
	 * Opens a session with no link (nothing to keep alive) on the first running stand-in Tetra
	 * terminal of the settings folder (<code>$JLLT_STUB_HOME/devices/</code>, default
	 * <code>~/.jllt-stub/devices/</code>, the entry whose description contains "Tetra").
	 *
	 * @param socket
	 *            the connection the terminal opened, or null
	 * @return the session
	 * @throws NTPT3Exception
	 *             when no terminal is found
	 */
	public static NTPT3Session createNTPT3Session(Socket socket) throws NTPT3Exception {
		return createNTPT3Session(socket, null);
	}

	private static String readHello(Socket socket) throws NTPT3Exception {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			socket.setSoTimeout(HELLO_TIMEOUT);
			final InputStream in = socket.getInputStream();
			for (int b = in.read(); b != '\n'; b = in.read()) {
				if (b < 0) {
					throw new IOException("Connection closed"); //$NON-NLS-1$
				}
				line.write(b);
			}
		} catch (final IOException e) {
			throw new NTPT3Exception("The terminal did not introduce itself", e); //$NON-NLS-1$
		}
		final String hello = line.toString(StandardCharsets.UTF_8).trim();
		if (!hello.startsWith(HELLO)) {
			throw new NTPT3Exception("Unknown terminal greeting: " + hello); //$NON-NLS-1$
		}
		return hello.substring(HELLO.length());
	}

	private static String findSettings() throws NTPT3Exception {
		final String home = System.getenv("JLLT_STUB_HOME"); //$NON-NLS-1$
		final Path devices = (home != null ? Paths.get(home) : Paths.get(System.getProperty("user.home"), ".jllt-stub")).resolve("devices"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(devices, "*.properties")) { //$NON-NLS-1$
			for (final Path entry : entries) {
				final Properties device = new Properties();
				try (Reader reader = Files.newBufferedReader(entry, StandardCharsets.UTF_8)) {
					device.load(reader);
				}
				if (device.getProperty("description", "").toLowerCase().contains("tetra")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return device.getProperty("settings"); //$NON-NLS-1$
				}
			}
		} catch (final IOException e) {
			throw new NTPT3Exception("Unable to read " + devices, e); //$NON-NLS-1$
		}
		throw new NTPT3Exception("No Tetra terminal: start a stand-in Tetra terminal"); //$NON-NLS-1$
	}
}
