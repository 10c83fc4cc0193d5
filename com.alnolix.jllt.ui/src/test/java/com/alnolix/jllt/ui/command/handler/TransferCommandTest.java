/*
 * Runs TransferCommand the way the workbench does, with a terminal file as the current selection.
 * It then checks the task queued on that terminal's TransferManager: terminal-to-local direction,
 * the local destination folder, and the selected terminal file. The terminal becomes known to
 * DeviceManager through a properties entry in the devices folder under the JLLT_STUB_HOME
 * environment variable.
 */
package com.alnolix.jllt.ui.command.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferDirection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferCommandTest {

	private static final String DEVICE = "/dev/ttyTransferCommand"; //$NON-NLS-1$

	/** A terminal file selected in a terminal browser is queued for the local folder the local browser shows. */
	@Test
	void queuesTheSelectedTerminalFileForTheLocalFolder(@TempDir Path dir) throws Exception {
		// plugged the way a running stand-in terminal does: an entry in the stand-ins' devices folder
		Path entry = Paths.get(System.getenv("JLLT_STUB_HOME"), "devices", "_dev_ttyTransferCommand.properties"); //$NON-NLS-1$ //$NON-NLS-2$
		// The devices folder may not exist yet; createDirectories leaves an existing one
		// untouched.
		Files.createDirectories(entry.getParent());
		// The description contains no "tetra", so DeviceManager.guessTeliumRange gives the device
		// the T2 range.
		Files.writeString(entry, "name=" + DEVICE + "\nhardwareId=USB\ndescription=Telium terminal\n"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// DeviceManager enumerates once per second, so this loop waits up to 100 × 100 ms = 10
			// s for the device. If the device never shows up, the loop simply ends.
			for (int i = 0; i < 100 && DeviceManager.getDevice(DEVICE) == null; i++) {
				Thread.sleep(100);
			}
			AbstractFile localFolder = FileProvider.createLocalFile(dir.toFile());
			// The task's local file is expected to be this folder, set as the destination before
			// the command runs.
			TransferManager.setLocalDestination(localFolder);
			AbstractFile terminalFile = FileProvider.createTerminalFile("/HOST/A.TXT", DEVICE, true); //$NON-NLS-1$
			// Handlers read the selection from the current-selection variable of the evaluation
			// context, so only that variable is filled.
			EvaluationContext context = new EvaluationContext(null, new Object());
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(terminalFile));

			new TransferCommand().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));

			// The task is expected at the head of this terminal's task list.
			TransferTask task = TransferManager.getInstance(DEVICE).getTasks().getFirst();
			assertEquals(TransferDirection.TERMINAL_TO_LOCAL, task.getDirection());
			assertEquals(localFolder, task.getLocalFile());
			assertEquals(terminalFile, task.getTerminalFile());
		} finally {
			// Removing the entry in finally, whatever the outcome, lets the next enumeration pass
			// drop the device for later tests.
			Files.deleteIfExists(entry);
		}
	}
}
