package com.alnolix.jllt.stubs.terminal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stands in for a payment terminal plugged on a USB port (the real terminal, its USB link and its
 * PPP peer can't be had). Started with the path of its properties file:
 * <pre>java -jar stubs/terminal/target/terminal.jar stubs/terminal/legacy/terminal.properties</pre>
 * While it runs, its device is registered in &lt;settings&gt;/devices/ (plugged); once the NGIP
 * stand-in names the device in &lt;settings&gt;/active (PPP started by the program), it connects as
 * the terminal to 127.0.0.1:&lt;port mapped from 6000&gt;:
 * <ul>
 * <li>persona "legacy": answers the LLT control protocol with the identification values of its
 * properties, and serves its folder with an embedded Apache FtpServer on 127.0.0.1:&lt;port mapped
 * from 21&gt;, keeping the DIRECTORY.SIZ / DIRFREE.SIZ entries of /SWAP and /HOST up to date;</li>
 * <li>persona "tetra": sends the hello line naming its properties file, then echoes every byte
 * (the session side works on its folder).</li>
 * </ul>
 * After each session it waits for the device to be named in "active" again. The settings folder
 * is $JLLT_STUB_HOME, default $HOME/.jllt-stub; ports are mapped by "portmap" in its
 * ngip.properties (default 6000:16000,21:2121).
 */
public class StandInTerminal
{
	private static final String[] SIZED_DIRS = {"SWAP", "HOST"};

	private final Properties props = new Properties();
	private final File propertiesFile;
	private final File home;
	private final File deviceEntry;
	private final File folder;
	private volatile boolean running;
	private volatile Socket socket;
	private Thread thread;
	private FtpServer ftpServer;

	public StandInTerminal(File propertiesFile) throws IOException
	{
		this.propertiesFile = propertiesFile.getAbsoluteFile();
		try (InputStream in = new FileInputStream(this.propertiesFile))
		{
			props.load(in);
		}
		String stubHome = System.getenv("JLLT_STUB_HOME");
		home = stubHome != null && !stubHome.isEmpty() ? new File(stubHome) : new File(System.getProperty("user.home"), ".jllt-stub");
		deviceEntry = new File(home, "devices/" + getName().replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
		folder = this.propertiesFile.getParentFile().toPath().resolve(props.getProperty("folder", "folder")).toFile();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: java -jar terminal.jar <terminal.properties>");
			System.exit(2);
		}
		final StandInTerminal terminal = new StandInTerminal(new File(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(terminal::stop));
		terminal.start();
		System.out.println("Stand-in terminal " + terminal.getName() + " plugged (" + terminal.deviceEntry + ")");
		terminal.thread.join();
	}

	/** @return the device name (the serial port the program shows and opens) */
	public String getName()
	{
		return props.getProperty("name");
	}

	/**
	 * Plugs the terminal: registers its device and starts waiting for its link.
	 */
	public synchronized void start() throws IOException
	{
		Properties entry = new Properties();
		entry.setProperty("name", getName());
		entry.setProperty("hardwareId", props.getProperty("hardwareId", ""));
		entry.setProperty("description", props.getProperty("description", ""));
		entry.setProperty("remoteAddress", isLegacy() ? "127.0.0.1" : "10.0.0.1");
		entry.setProperty("settings", propertiesFile.getPath());
		deviceEntry.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(deviceEntry))
		{
			entry.store(out, "stand-in terminal");
		}
		running = true;
		thread = new Thread(this::run, "StandInTerminal " + getName());
		thread.start();
	}

	/**
	 * Unplugs the terminal: removes its device entry and ends any session.
	 */
	public synchronized void stop()
	{
		running = false;
		deviceEntry.delete();
		closeSocket();
		if (thread != null)
			thread.interrupt();
	}

	private boolean isLegacy()
	{
		return !"tetra".equalsIgnoreCase(props.getProperty("persona", "legacy"));
	}

	private void run()
	{
		FileTime lastSession = null;
		while (running)
		{
			FileTime activeSince = activeSince();
			if (activeSince == null || activeSince.equals(lastSession))
			{
				if (!sleep(100))
					return;
				continue;
			}
			lastSession = activeSince;
			try
			{
				if ((socket = connect(activeSince)) == null)
					continue;
				if (isLegacy())
					legacySession(socket.getInputStream(), socket.getOutputStream());
				else
					tetraSession(socket.getInputStream(), socket.getOutputStream());
			}
			catch (IOException | FtpException e)
			{
				if (running)
					System.err.println("Stand-in terminal " + getName() + ": " + e);
			}
			finally
			{
				closeSocket();
				if (ftpServer != null)
					ftpServer.stop();
				ftpServer = null;
			}
		}
	}

	/**
	 * @return the time the NGIP stand-in opened this device's link, null if it is not open
	 */
	private FileTime activeSince()
	{
		try
		{
			Path active = new File(home, "active").toPath();
			FileTime time = Files.getLastModifiedTime(active);
			return new String(Files.readAllBytes(active), StandardCharsets.UTF_8).trim().equals(getName()) ? time : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Connects to the program's control port, retrying while the link stays open.
	 */
	private Socket connect(FileTime link) throws IOException
	{
		while (running && link.equals(activeSince()))
		{
			try
			{
				return new Socket(InetAddress.getLoopbackAddress(), mappedPort(6000));
			}
			catch (ConnectException e)
			{
				if (!sleep(100))
					break;
			}
		}
		return null;
	}

	private int mappedPort(int port) throws IOException
	{
		Properties ngip = new Properties();
		File file = new File(home, "ngip.properties");
		if (file.exists())
			try (InputStream in = new FileInputStream(file))
			{
				ngip.load(in);
			}
		for (String map : ngip.getProperty("portmap", "6000:16000,21:2121").split("[, ]+"))
		{
			String[] fromTo = map.split(":");
			if (fromTo.length == 2 && Integer.parseInt(fromTo[0]) == port)
				return Integer.parseInt(fromTo[1]);
		}
		return port;
	}

	/**
	 * The terminal side of the LLT control protocol: [id][len][payload] frames.
	 */
	private void legacySession(InputStream in, OutputStream out) throws IOException, FtpException
	{
		startFtpServer();
		byte[] ident = new byte[43];
		ident[0] = 0x10;
		ident[1] = 41;
		ascii(ident, 2, 3, "productCode");
		ascii(ident, 5, 4, "protocolVersion");
		ascii(ident, 9, 8, "manufacturingCode");
		ascii(ident, 17, 4, "bootVersion");
		ascii(ident, 22, 9, "contractNumber");
		bcd(ident, 31, "productIdentifier");
		bcd(ident, 35, "serialNumber");
		int activities = Integer.decode(props.getProperty("activities", "0x07"));
		for (int i = 0; i < 4; i++)
			ident[39 + i] = (byte)(activities >> (8 * i));
		out.write(ident);
		if (readFrame(in) == null)
			return;
		out.write(new byte[] {0x11, 0x01, 0x00});
		byte[] frame;
		while ((frame = readFrame(in)) != null)
		{
			if (frame[0] == 0x20)
			{
				// An activity the identification does not authorise is refused with CR 1
				int activity = frame[2];
				if (activity >= 1 && (activities >> (activity - 1) & 1) != 0)
					out.write(new byte[] {0x21, 0x01, 0x00});
				else
					out.write(reply(0x21, 1, "Activity " + activity + " not authorized"));
			}
			else if (frame[0] == 0x22)
				out.write(new byte[] {0x23, 0x01, 0x00});
			else if (frame[0] == 0x00)
				out.write(new byte[] {0x00, 0x01, 0x00});
		}
	}

	/**
	 * The terminal side of a Tetra link: the hello line, then an echo of every byte.
	 */
	private void tetraSession(InputStream in, OutputStream out) throws IOException
	{
		out.write(("NTPT3STUB " + propertiesFile.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		int b;
		while ((b = in.read()) != -1)
			out.write(b);
	}

	private static byte[] reply(int id, int cr, String text)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		b.write(id);
		b.write(t.length + 2);
		b.write(cr);
		b.write(t, 0, t.length);
		b.write(0);
		return b.toByteArray();
	}

	/** @return the next frame, or null at the end of the stream */
	private static byte[] readFrame(InputStream in) throws IOException
	{
		int id = in.read(), len = in.read();
		if (id < 0 || len < 0)
			return null;
		byte[] frame = new byte[2 + len];
		frame[0] = (byte)id;
		frame[1] = (byte)len;
		for (int n = 2, r; n < frame.length; n += r)
			if ((r = in.read(frame, n, frame.length - n)) < 0)
				return null;
		return frame;
	}

	private void ascii(byte[] buf, int off, int width, String key)
	{
		byte[] v = props.getProperty(key, "").getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < width; i++)
			buf[off + i] = i < v.length ? v[i] : (byte)' ';
	}

	/** Packs 8 decimal digits into 4 BCD bytes */
	private void bcd(byte[] buf, int off, String key)
	{
		String digits = String.format("%8s", props.getProperty(key, "0")).replace(' ', '0');
		for (int i = 0; i < 4; i++)
			buf[off + i] = (byte)(Character.digit(digits.charAt(2 * i), 10) << 4 | Character.digit(digits.charAt(2 * i + 1), 10));
	}

	private void startFtpServer() throws IOException, FtpException
	{
		updateSizeEntries();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(mappedPort(21));
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(props.getProperty("ftp.user", "ftpuser"));
		user.setPassword(props.getProperty("ftp.password", ""));
		user.setHomeDirectory(folder.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		serverFactory.setFtplets(new HashMap<String, Ftplet>(Map.of("sizes", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException
			{
				if ("LIST".equalsIgnoreCase(request.getCommand()))
					updateSizeEntries();
				return super.beforeCommand(session, request);
			}
		})));
		ftpServer = serverFactory.createServer();
		ftpServer.start();
	}

	/**
	 * Writes DIRECTORY.SIZ (size = total space) and DIRFREE.SIZ (size = total space minus the
	 * files) in /SWAP and /HOST, as sparse files: their size field is the figure.
	 */
	private void updateSizeEntries() throws IOException
	{
		for (String dir : SIZED_DIRS)
		{
			File d = new File(folder, dir);
			d.mkdirs();
			long total = Long.parseLong(props.getProperty(dir.toLowerCase() + ".total", "4194304"));
			long used;
			try (Stream<Path> files = Files.walk(d.toPath()))
			{
				used = files.filter(p -> Files.isRegularFile(p) && !p.getFileName().toString().endsWith(".SIZ"))
					.mapToLong(p -> p.toFile().length()).sum();
			}
			setLength(new File(d, "DIRECTORY.SIZ"), total);
			setLength(new File(d, "DIRFREE.SIZ"), Math.max(0, total - used));
		}
	}

	private static void setLength(File file, long length) throws IOException
	{
		try (RandomAccessFile f = new RandomAccessFile(file, "rw"))
		{
			f.setLength(length);
		}
	}

	private void closeSocket()
	{
		Socket s = socket;
		socket = null;
		if (s != null)
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// already closed
			}
	}

	private boolean sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
			return true;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}
}
