/*
 * Swing test window that drives an FTPClient by hand. Each button's listener reads the text
 * fields, calls one client method on the event thread, shows an error dialog if that call throws,
 * and then clears the shared result display. The window registers itself as the client's callback
 * when connecting. ftpEvent then copies the client's latest result code, result text, working
 * directory and listing into the display on the event thread. Because results arrive through that
 * callback rather than as return values, the display shows the client's state at the moment the
 * posted update runs.
 */
package com.alnolix.jllt.comlayer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class FtpWindow extends JFrame implements FTPClientCallback
{
	private static final long serialVersionUID = 1804989430880266117L;
	/**
	 * The single client shared by every listener and by ftpEvent; all button calls reach it on the
	 * event dispatch thread.
	 */
	private final FTPClient ftp;
	private final JButton bConnect, bQuit, bClose;
	private final JTextField tServer, tUser, tPassword, tCmdResult;
	private final JLabel lCmdResult;
	private final JButton bGetCwd;
	private final JTextField tGetCwdResult;
	private final JButton bChDir, bMkDir, bUnlink, bRmDir;
	private final JTextField tFileName;
	private final JButton bRename;
	private final JTextField tOldName, tNewName;
	private final JButton bList;
	private final JTextArea tListResult;
	private final JButton bTypeA, bTypeI, bNoop;
	private final JButton bGetFile, bPutFile;
	private final JTextField tLocalFile, tRemoteFile;
	/**
	 * Called by the client with new results, possibly from a non-Swing thread.
	 */
	@Override
	public void ftpEvent(FTPClient ftpc)
	{
		// The callback may come from any thread, so the component updates are queued onto the
		// event dispatch thread. Swing components must only be touched there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				// Values are read from the window's own client field; the ftpc argument is not
				// used.
				lCmdResult.setText(String.valueOf(ftp.getResultCode()));
				tCmdResult.setText(ftp.getResultString());
				tGetCwdResult.setText(ftp.getCurrentDirectoryResult());
				FTPListEntry[] l;
				// A null list means there is no listing to show. Entries are appended, which is
				// why listListener empties the area first.
				if ((l = ftp.getListResult()) != null)
					{
						for (FTPListEntry e : l)
							tListResult.append(e.name + (e.type == FTPListEntry.FTPFileType.TYPE_DIRECTORY ? "/" : "") + " Date='" + e.modifiedDate + "' Size=" + e.size + "\n");
					}
			}	
		});
	}
	/**
	 * With a null parent the modal dialog is centred on the screen rather than over this window.
	 */
	private void alert(Exception e)
	{
		JOptionPane.showMessageDialog(null, e.getMessage(), "FTP Error", JOptionPane.ERROR_MESSAGE);
	}
	/**
	 * Restores the result label and text to the same state they have when the window opens.
	 */
	private void clearResult()
	{
		lCmdResult.setText("-");
		tCmdResult.setText(null);
	}
	class connectListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				// The port is fixed at 21, the standard FTP control port. Passing this window as
				// the callback is what makes ftpEvent fire.
				ftp.connect(tServer.getText(), 21, tUser.getText(), tPassword.getText(), FtpWindow.this);
			} catch (Exception e)
			{
				alert(e);
			}
			// On success the event thread is still inside this listener, so an update posted by
			// ftpEvent can only run after this clearing and is not wiped by it.
			clearResult();
		}
	}
	class quitListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				// Quit and Close differ only in the flag handed to disconnect.
				ftp.disconnect(true);
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class closeListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.disconnect(false);
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class getCwdListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.getCurrentDirectory();
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
			// Cleared here so the directory shown afterwards comes only from the posted ftpEvent
			// update.
			tGetCwdResult.setText(null);
		}
	}
	class typeAListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.setType('A');
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class typeIListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.setType('I');
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class noopListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.noop();
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class chDirListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				// ChDir, MkDir, Unlink and RmDir all take their argument from the same tFileName
				// field.
				ftp.changeDirectory(tFileName.getText());
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class mkDirListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.createDirectory(tFileName.getText());
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class unlinkListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.deleteFile(tFileName.getText());
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class rmDirListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.deleteDirectory(tFileName.getText());
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class renameListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.rename(tOldName.getText(), tNewName.getText());
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class getFileListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				// getFile takes the remote name first and the local file second; putFile below
				// uses the opposite order.
				ftp.getFile(tRemoteFile.getText(), new File(tLocalFile.getText()));
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class putFileListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.putFile(new File(tLocalFile.getText()), tRemoteFile.getText());
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
		}
	}
	class listListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			try
			{
				ftp.list();
			} catch (Exception e)
			{
				alert(e);
			}
			clearResult();
			// Emptied before the listing arrives, because ftpEvent appends rather than replaces.
			tListResult.setText(null);
		}
	}
	/**
	 * Builds the form as a vertical stack of horizontal rows, creates the client, wires one
	 * listener per button and then shows the window.
	 */
	public FtpWindow() throws IOException
	{
		setTitle("JLLT FTP Client");
		Container content = getContentPane();
		Box bVert, bHor;
		bVert = Box.createVerticalBox();
		content.add(bVert);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bHor.add(new JLabel("Server: "));
		tServer = new JTextField("192.168.1.4", 10);
		// Giving an unlimited maximum width but the preferred height lets BoxLayout stretch the
		// field horizontally without growing it vertically; every text field repeats this pattern.
		tServer.setMaximumSize(new Dimension(Integer.MAX_VALUE, tServer.getPreferredSize().height));
		bHor.add(tServer);
		bConnect = new JButton("Connect");
		bHor.add(bConnect);
		bQuit = new JButton("Quit");
		bHor.add(bQuit);
		bClose = new JButton("Close");
		bHor.add(bClose);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bHor.add(new JLabel("User: "));
		tUser = new JTextField("ftpuser", 10);
		tUser.setMaximumSize(new Dimension(Integer.MAX_VALUE, tUser.getPreferredSize().height));
		bHor.add(tUser);
		bHor.add(new JLabel("Password:"));
		tPassword = new JTextField("123456", 10);
		tPassword.setMaximumSize(new Dimension(Integer.MAX_VALUE, tPassword.getPreferredSize().height));		
		bHor.add(tPassword);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bHor.add(new JLabel("Command result:"));
		lCmdResult = new JLabel("-");
		bHor.add(lCmdResult);
		tCmdResult = new JTextField("", 10);
		tCmdResult.setMaximumSize(new Dimension(Integer.MAX_VALUE, tCmdResult.getPreferredSize().height));
		// Output only; it is filled by clearResult and ftpEvent, not by the user.
		tCmdResult.setEditable(false);
		bHor.add(tCmdResult);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bGetCwd = new JButton("GetCwd");
		bHor.add(bGetCwd);
		tGetCwdResult = new JTextField("", 10);
		tGetCwdResult.setMaximumSize(new Dimension(Integer.MAX_VALUE, tGetCwdResult.getPreferredSize().height));
		tGetCwdResult.setEditable(false);
		bHor.add(tGetCwdResult);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bChDir = new JButton("ChDir");
		bHor.add(bChDir);
		bMkDir = new JButton("MkDir");
		bHor.add(bMkDir);
		bUnlink = new JButton("Unlink");
		bHor.add(bUnlink);
		bRmDir = new JButton("RmDir");
		bHor.add(bRmDir);
		tFileName = new JTextField("", 10);
		tFileName.setMaximumSize(new Dimension(Integer.MAX_VALUE, tFileName.getPreferredSize().height));
		bHor.add(tFileName);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bRename = new JButton("Rename");
		bHor.add(bRename);
		bHor.add(new JLabel("Old:"));
		tOldName = new JTextField("", 10);
		tOldName.setMaximumSize(new Dimension(Integer.MAX_VALUE, tOldName.getPreferredSize().height));
		bHor.add(tOldName);
		bHor.add(new JLabel("New:"));
		tNewName = new JTextField("", 10);
		tNewName.setMaximumSize(new Dimension(Integer.MAX_VALUE, tNewName.getPreferredSize().height));
		bHor.add(tNewName);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bTypeA = new JButton("Type A");
		bHor.add(bTypeA);
		bTypeI = new JButton("Type I");
		bHor.add(bTypeI);
		bNoop = new JButton("Noop");
		bHor.add(bNoop);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bGetFile = new JButton("GetFile");
		bHor.add(bGetFile);
		bPutFile = new JButton("PutFile");
		bHor.add(bPutFile);
		bHor.add(new JLabel("Local:"));
		tLocalFile = new JTextField("", 10);
		tLocalFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, tLocalFile.getPreferredSize().height));
		bHor.add(tLocalFile);
		bHor.add(new JLabel("Remote:"));
		tRemoteFile = new JTextField("", 10);
		tRemoteFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, tRemoteFile.getPreferredSize().height));
		bHor.add(tRemoteFile);
		bHor = Box.createHorizontalBox();
		bVert.add(bHor);
		bList = new JButton("List");
		bHor.add(bList);
		tListResult = new JTextArea(5, 20);
		// Wrapping the area in a scroll pane keeps long listings reachable within its five visible
		// rows.
		JScrollPane scrollPane = new JScrollPane(tListResult);
		tListResult.setEditable(false);
		bHor.add(scrollPane);
		// Sizes the frame to the preferred sizes of the rows built above.
		pack();
		// The client must exist before the listeners below can be triggered, since every listener
		// dereferences ftp.
		ftp = new FTPClient();
		bConnect.addActionListener(new connectListener());
		bQuit.addActionListener(new quitListener());
		bClose.addActionListener(new closeListener());
		bGetCwd.addActionListener(new getCwdListener());
		bTypeA.addActionListener(new typeAListener());
		bTypeI.addActionListener(new typeIListener());
		bNoop.addActionListener(new noopListener());
		bChDir.addActionListener(new chDirListener());
		bMkDir.addActionListener(new mkDirListener());
		bUnlink.addActionListener(new unlinkListener());
		bRmDir.addActionListener(new rmDirListener());
		bRename.addActionListener(new renameListener());
		bGetFile.addActionListener(new getFileListener());
		bPutFile.addActionListener(new putFileListener());
		bList.addActionListener(new listListener());
		// Shown only after every listener is attached, so no button can be pressed while still
		// unwired.
		setVisible(true);
	}
}
