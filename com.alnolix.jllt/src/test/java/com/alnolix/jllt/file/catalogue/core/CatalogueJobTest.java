/*
 * Tests catalogue files (.MXX) from end to end. Editor entries are written out by the catalogue
 * file type and read back as the inner files of a LocalContainer. They are then expanded into
 * transfer tasks for a plugged device. The class also checks that relative entries are resolved
 * against the catalogue's current folder, and which destinations dropped files get for each range.
 * FileTypesRegistry.installAll must run before any test, because the file type is looked up by
 * extension in the extension registry.
 */
package com.alnolix.jllt.file.catalogue.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.PluggedDevices;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalContainer;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.filetype.FileTypesRegistry;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.transfer.core.manager.ITransferTaskInformation;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.manager.TransferTaskBatchResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The catalogue job: the editor's entries written by the catalogue file type, read back as the
 * inner files of a LocalContainer, expanded into transfer tasks for a terminal.
 */
class CatalogueJobTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void registry() throws Exception {
		// installAll only builds the registry once; later calls from other test classes return at
		// once.
		FileTypesRegistry.installAll();
	}

	@Test
	void writeReadBackAndExpandForATerminal() throws Exception {
		Files.createDirectories(dir.resolve("pack/sub"));
		// APP.BIN sits two levels below dir so its entry can be written relative to the
		// catalogue's folder pack, as sub/APP.BIN.
		final File app = Files.write(dir.resolve("pack/sub/APP.BIN"), new byte[] { 1, 2 }).toFile();
		final File param = Files.write(dir.resolve("PARAM.TXT"), new byte[] { 3 }).toFile();
		final File catalogue = Files.write(dir.resolve("pack/CAT.MXX"), new byte[0]).toFile();
		final LocalFile container = FileProvider.createLocalFile(catalogue);

		// the entries as the editor holds them
		final LocalFile relative = FileProvider.createLocalFile(app);
		relative.setFromRelativePath(true);
		final LocalFile absolute = FileProvider.createLocalFile(param);
		absolute.setComment(";settings");
		// Four entries: a comment, the relative file, a directive, and the absolute file carrying
		// its own comment. The inner files are created with the catalogue as their container.
		final AbstractFile[] entries = { FileProvider.createInnerFile(null, ";my pack", container, FileProvider.FileBrowserType.TYPE_LOCAL, null),
				relative, FileProvider.createInnerFile(null, "-e HOST", container, FileProvider.FileBrowserType.TYPE_LOCAL, null), absolute };
		FileTypeManager.getFileTypeDescriptorByExtension("MXX").executeWriter(entries, catalogue);
		// Comment and directive lines are written as they stand. The relative file is written from
		// the catalogue's folder, and the absolute file as its full path followed by a space and
		// its comment.
		assertEquals(List.of(";my pack", "sub" + File.separator + "APP.BIN", "-e HOST", param.getAbsolutePath() + " ;settings"),
				Files.readAllLines(catalogue.toPath()));

		// Cleared before the second read so the inner files come from the file just written.
		FileTypeManager.clearLastContainersCaches();
		final LocalContainer readBack = (LocalContainer) FileProvider.createLocalFile(catalogue);
		final AbstractFile[] inner = readBack.getInnerFiles();
		assertEquals(4, inner.length);
		assertTrue(inner[1].isFromRelativePath());
		// A relative entry still gives the canonical absolute path, found from the catalogue's
		// folder.
		assertEquals(app.getCanonicalPath(), inner[1].getPathname());
		assertFalse(inner[3].isFromRelativePath());
		// The directive -e HOST gives the terminal folder /HOST/.
		assertEquals("/HOST/", inner[2].getTerminalDestination());

		try (PluggedDevices devices = new PluggedDevices()) {
			final Device device = devices.plug("/dev/catalogueJob", "Tetra terminal");
			// The range is set explicitly; the description given to plug is not relied on to
			// choose it.
			device.setTeliumRange(TeliumRange.TETRA);
			final TransferManager transferManager = TransferManager.getInstance(device.getName());
			// read from the batch, as a -download does: the queue moves on meanwhile (the terminal is not connected);
			// the batch keeps no order
			final TransferTaskBatchResult result = transferManager.addTransferTasks(TransferTask.TransferDirection.LOCAL_TO_TERMINAL, readBack,
					FileProvider.createTerminalFile("/import/", device.getName(), true), readBack.getName(),
					new TransferTaskBatchResult(TransferTask.TransferDirection.LOCAL_TO_TERMINAL));
			// Collected into a set of "local -> destination" strings because the batch keeps no
			// order.
			final Set<String> tasks = new HashSet<String>();
			for (ITransferTaskInformation task : result.getChildren()) {
				tasks.add(((TransferTask) task).getLocalPathname() + " -> " + ((TransferTask) task).getDestPath());
			}
			// The queue is emptied before the assertions, so a failing assertion does not leave
			// tasks behind for other tests.
			transferManager.removeAllTransferTask();
			// Only the two files become tasks; the comment and directive give none. APP.BIN goes
			// to the /import/ folder passed in, while PARAM.TXT comes after -e HOST and goes to
			// /HOST/.
			assertEquals(2, result.getTransferTaskCount());
			assertEquals(Set.of(app.getCanonicalPath() + " -> /import/", param.getCanonicalPath() + " -> /HOST/"), tasks);
		}
	}

	@Test
	void relativeEntriesFollowTheCatalogueWhenItMoves() throws Exception {
		Files.createDirectories(dir.resolve("old/sub"));
		Files.write(dir.resolve("old/sub/A.BIN"), new byte[] { 1 });
		// The catalogue holds one relative entry with CRLF line ends, written by hand rather than
		// by the writer.
		Files.write(dir.resolve("old/CAT.MXX"), ("sub" + File.separator + "A.BIN\r\n").getBytes());
		// The whole folder moves, so only an entry resolved against the catalogue's location can
		// still point at A.BIN.
		Files.move(dir.resolve("old"), dir.resolve("new"));

		FileTypeManager.clearLastContainersCaches();
		final LocalContainer moved = (LocalContainer) FileProvider.createLocalFile(dir.resolve("new/CAT.MXX").toFile());
		final String pathname = moved.getInnerFiles()[0].getPathname();
		assertEquals(dir.resolve("new/sub/A.BIN").toFile().getCanonicalPath(), pathname);
		assertTrue(moved.getInnerFiles()[0].exists());

		final File base = dir.resolve("new").toFile();
		assertEquals("sub" + File.separator + "A.BIN", LocalFileUtils.convertPath(base, pathname, true));
		assertEquals(pathname, LocalFileUtils.convertPath(base, "sub" + File.separator + "A.BIN", false));
		// A path outside base gets a leading "..".
		assertEquals(".." + File.separator + "X.BIN", LocalFileUtils.convertPath(base, dir.resolve("X.BIN").toString(), true));
	}

	@Test
	void droppedFilesGoWhereTheRangeSendsThemAndContainersFollowTheirDirectives() throws Exception {
		final File catalogue = Files.write(dir.resolve("C.MXX"), new byte[0]).toFile();
		final File plain = Files.write(dir.resolve("P.TXT"), new byte[0]).toFile();
		// The manager is taken with no device name, since only destinations are computed.
		final TransferManager transferManager = TransferManager.getInstance(null);
		final Set<AbstractFile> sources = new HashSet<AbstractFile>(List.of(FileProvider.createLocalFile(catalogue), FileProvider.createLocalFile(plain)));

		// For these two sources the set holds null and one folder that depends on the range:
		// /HOST/ for T2 and /import/ for TETRA.
		assertEquals(new HashSet<String>(Arrays.asList(null, "/HOST/")), transferManager.getDestinationsFromSourceFiles(sources, TeliumRange.T2));
		assertEquals(new HashSet<String>(Arrays.asList(null, "/import/")), transferManager.getDestinationsFromSourceFiles(sources, TeliumRange.TETRA));
	}
}
