package com.valtarex.lib.process;

import com.valtarex.lib.errors.ResourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

//! Reads a started process's output while it runs and prints it when asked
public class ProcessWatcher extends Thread
{
	private final BufferedReader reader;
	private final boolean display;

	public ProcessWatcher(Process process, boolean displayOutput) throws ResourceException
	{
		if (process == null)
		{
			throw new ResourceException();
		}
		// Decodes with the platform's default charset.
		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		display = displayOutput;
		// A daemon thread, so it never keeps the JVM alive.
		setDaemon(true);
	}

	public void run()
	{
		try
		{
			String line;
			// Lines are read even when they are not shown, so the process's output pipe keeps
			// draining.
			while ((line = reader.readLine()) != null)
			{
				if (display)
				{
					System.out.println(line);
				}
			}
		}
		catch (IOException e)
		{
			// the stream was closed
		}
	}

	//! waits until the output read so far is handled, then stops reading
	public void stopWatching()
	{
		try
		{
			// Waits at most one second for the reader to end, then closes it.
			join(1000);
			reader.close();
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt; the reader is then left open.
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
