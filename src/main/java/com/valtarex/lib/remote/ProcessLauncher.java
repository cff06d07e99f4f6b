package com.valtarex.lib.remote;

import com.valtarex.kvm.client.config.ConfigHolder;
import com.valtarex.lib.errors.FileStateException;
import com.valtarex.lib.errors.GenericException;
import com.valtarex.lib.errors.InvalidFileException;
import com.valtarex.lib.errors.MissingFileException;
import com.valtarex.lib.process.PlatformInfo;
import com.valtarex.lib.state.Log;
import com.valtarex.lib.win32.Win32Library;

import java.io.File;

public class ProcessLauncher {
	static final PlatformInfo environment = PlatformInfo.forName(System.getProperties().getProperty(xorToString(toXorChars("")),xorToString(toXorChars(""))));
	private static String osName = System.getProperties().getProperty(xorToString(toXorChars("")), "");
	private static final String[] primaryCommands = { 
		xorToString(toXorChars("")),
		xorToString(toXorChars("")) 
	};

	private static final String[] secondaryCommands = { 
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")) 
	};
	
	private static final String[] defaultCommands = {xorToString(toXorChars(""))};
	
	public static boolean suppressed = false;

	private static String wrapCommand(String command)
	{
		String preC = environment.getValue(strings[10]);
		String postC = environment.getValue(strings[11]);
			
		return preC + command + postC;
	}
	

	public static void launch(String command) throws GenericException, InvalidFileException, FileStateException, MissingFileException
	{
		runCommand(command, wrapCommand(command));
	}
	
	//! launches through the configured application if set, otherwise by platform
	public static void runCommand(String command, String otherCommand) throws GenericException, InvalidFileException, FileStateException, MissingFileException{
		
		boolean suppress = suppressed;
		if ((command == null) || (command.length() == 0)) {
			throw new GenericException(strings[9]);
		}

		String otherLaunchApp = System.getProperties().getProperty(strings[7]);
		dispatch: {
			if (otherLaunchApp != null && otherLaunchApp.length() > 0) {
			
				launchSingle(command, otherLaunchApp);
				
				if(!suppress){
					break dispatch;
				}
			}
			
			if (osName.startsWith(strings[8])) {
				
				launchViaWin32(command, otherCommand);
				
				if(suppress){
					launchDefault(command, otherCommand);
				}
			} else {
				launchDefault(command, otherCommand);
			}
		}
		
		if (ConfigHolder.debugMode) {
			suppressed = !suppress;
		}
		
		return;
	}

	private static void launchViaWin32(String command, String otherCommand)
			throws GenericException, InvalidFileException, FileStateException, MissingFileException {
		String win32LauncherPath = "";
		
		try {
			win32LauncherPath = new Win32Library().getLauncherPath();
		} catch (GenericException e1) {
			Log.error(strings[6], strings[2] + e1.getMessage());
		}
		
		String controlString = "";
		if ((win32LauncherPath.length() != 0)) {
			String tmpCmd = command;
			if (tmpCmd.charAt(0) != '\"')
				tmpCmd = '\"' + tmpCmd + '\"';

			controlString = (suppressed) ? strings[3] : win32LauncherPath;

			command = tmpCmd;
		} else {
			controlString = strings[3];
		}

		Log.info(strings[6], strings[5] + controlString + strings[4]
				+ command + "");
		
		launchWithCommand(command, controlString, otherCommand);
	}

	private static void launchDefault(String command, String otherCommand)
			throws GenericException, InvalidFileException, FileStateException, MissingFileException {
		String[] commandList = null;

		if (osName.startsWith(strings[13])) {
			commandList = primaryCommands;
		} else if (osName.startsWith(strings[12])) {
			commandList = secondaryCommands;
		} else {
			commandList = defaultCommands;
		}
		Log.info(strings[1], command);
		command = command.replaceAll(" ", strings[14]);
		Log.info(strings[1], command);
		
		startThread(command, commandList, otherCommand);
	}
	
	public static void launchSingle(String command, String appName) throws GenericException, InvalidFileException, FileStateException, MissingFileException{
		
		startThread(command, new String[]{appName}, wrapCommand(command));
	}
	
	public static void launchWithCommand(String command, String appName, String otherCommand) throws GenericException, InvalidFileException, FileStateException, MissingFileException{
		
		startThread(command, new String[]{appName}, otherCommand);
	}

	private static void startThread(String command, String[] commandList, String otherCommand) throws GenericException, InvalidFileException, FileStateException, MissingFileException{
		
		if (commandList == null || commandList.length <= 0) {
			throw new InvalidFileException(strings[0],
					new java.io.File(""));
		}
		
		Thread cThread = new Thread(new LaunchTask(commandList,command, otherCommand), strings[1]);
		cThread.start();
		
		return;
	}
	
	private static final String[] strings = {
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
	};
	
	// single-character strings get their first character pre-xored
	private static char[] toXorChars(String s){
		final char[] x = s.toCharArray();
		if (x.length == 1) {
			x[0] ^= 0x42;
		}
		return x;
	}

	// xor-decodes the characters with a five-value key
	private static String xorToString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 127; break;
				case 1: key = 112; break;
				case 2: key = 59; break;
				case 3: key = 40; break;
				default: key = 66; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
