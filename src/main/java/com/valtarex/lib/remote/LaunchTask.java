/*
 * The programs are tried in list order, and each exec that throws is logged at debug level before
 * the next one is tried. The other command runs only when every program has failed, and its own
 * failure is logged as an error.
 */
package com.valtarex.lib.remote;

import com.valtarex.lib.state.Log;

//! Runs each program of its list with the command until one starts, else the other command
class LaunchTask implements Runnable
{
	private final String[] programs;
	private final String command;
	private final String otherCommand;

	LaunchTask(String[] programs, String command, String otherCommand)
	{
		this.programs = programs;
		this.command = command;
		this.otherCommand = otherCommand;
	}

	public void run()
	{
		for (int i = 0; i < programs.length; i++)
		{
			try
			{
				// Started means that exec returned without throwing; the process is not waited for
				// and its output is not read.
				Runtime.getRuntime().exec(new String[] { programs[i], command });
				return;
			}
			catch (Exception e)
			{
				Log.debug(LaunchTask.class.getName(), programs[i], e);
			}
		}
		try
		{
			Runtime.getRuntime().exec(otherCommand);
		}
		catch (Exception e)
		{
			Log.error(LaunchTask.class.getName(), otherCommand + " " + e);
		}
	}
}
