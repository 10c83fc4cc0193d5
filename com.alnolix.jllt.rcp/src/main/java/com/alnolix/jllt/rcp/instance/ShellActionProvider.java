package com.alnolix.jllt.rcp.instance;

import com.alnolix.jllt.common.LLTConfiguration;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;

public class ShellActionProvider {
	
	public static enum Argument {
		DOWNLOAD("-download"),
		PORT("-port"),
		OPEN("-open"),
		MULTI_INSTANCE("-multiInstance"),
		SAFE_MODE("-safeMode"),
		VERBOSE("-verbose"),
		COM_LOG_LEVEL("-comLog"),
		TRANSFER_PROGRESS("-progress");
		private String argumentStr;
		
		Argument(String argumentStr) {
			this.argumentStr = argumentStr;
		}

		public String getArgumentStr() {
			return argumentStr;
		}
	}	
			
	private static Logger logger = LogManager.getLogger(ShellActionProvider.class);	
	
	
	public static ShellAction parseArguments(String[] args) {
		ShellAction shellAction = new ShellAction();

		boolean success = false;
		boolean canAddFile = false;
		for (int i = 0; i < args.length; ++i) {
			String argument = args[i];
			boolean hasMoreArg = ((i+1) < args.length);
			
			// check -download argument
			if ((Argument.DOWNLOAD.getArgumentStr().equals(argument))
					&& hasMoreArg) {
				// already open with -open?
				Assert.isTrue(!shellAction.isOpen(), "-open argument is already received");
				// Needs a following argument, otherwise it counts as an unknown option. Asserts
				// fail if both -open and -download are given.
				shellAction.setType(ShellAction.ActionType.DOWNLOAD);
				
				// next arguments will be files
				canAddFile = true;
			}
			// specific port
			else if (Argument.PORT.getArgumentStr().equals(argument) && hasMoreArg) {
				// Consumes the value. A trailing "-port" with no value falls through to the
				// generic "-" branch instead.
				i++;
				shellAction.setPort(args[i]);
			}
			// check -open argument
			else if (Argument.OPEN.getArgumentStr().equals(argument)
					&& hasMoreArg) {
				// already download with -download?
				Assert.isTrue(!shellAction.isDownload(), "-download argument is already received");
				shellAction.setType(ShellAction.ActionType.OPEN);
				
				// next arguments will be files
				canAddFile = true;
			}
			// multi instance
			else if (Argument.MULTI_INSTANCE.getArgumentStr().equals(argument)) {
				shellAction.setAllowMultiInstance(true);
				
				// next arguments will be misc arguments
				canAddFile = false;
			}
			else if (Argument.TRANSFER_PROGRESS.getArgumentStr().equals(argument)) {
				// Unlike the other flags, this leaves canAddFile as it is, so files after it are
				// still collected.
				LLTConfiguration.consoleProgress = true;
			}
			else if (Argument.SAFE_MODE.getArgumentStr().equals(argument)) {
				LLTConfiguration.safeMode = true;
				
				// next arguments will be misc arguments
				canAddFile = false;
			}
			else if (Argument.VERBOSE.getArgumentStr().equals(argument)) {
				LLTConfiguration.verbose = true;
				
				// next arguments will be misc arguments
				canAddFile = false;
			}
			else if (Argument.COM_LOG_LEVEL.getArgumentStr().equals(argument) && hasMoreArg) {
				i++;
				// Throws NumberFormatException for a non-numeric value or one outside -128..127.
				LLTConfiguration.comLogLevel = Byte.parseByte(args[i]);
			}
			else if (argument.startsWith("-")) {
				// next arguments will be misc arguments
				canAddFile = false;
			}
			// or add file to download or open to list
			else if (shellAction.getType() != null && canAddFile) {
				shellAction.getFiles().add(argument);
			}
		}
		
		// check that file list is not empty
		success = (shellAction.getFiles().size() > 0);
		
		// Mac
		String os = System.getProperty("os.name").toLowerCase();
		boolean isMac = (os.indexOf( "mac" ) >= 0);
		// This runs whether or not parsing succeeded, and it also replaces an explicit "-comLog
		// 0".
		if(isMac && (LLTConfiguration.comLogLevel == 0)) {
			LLTConfiguration.comLogLevel = 3;
		}

		if (success) {
			return shellAction;
		} else {
			// Returns null whenever no file was collected, but LLTConfiguration flags set above
			// stay changed.
			return null;
		}
	}
	
	public static ShellAction parseArguments(String argsInLine) {
		// split files
		String[] args = LocalFileUtils.getFilesArrayFromInlineString(argsInLine);
	
		return parseArguments(args);

	}
	
}
