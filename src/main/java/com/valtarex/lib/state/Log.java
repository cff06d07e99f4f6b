/*
 * Each method hands a level, the context, the message and an optional throwable to write. write
 * then logs through the java.util.logging logger named by the context, and a null context uses the
 * root logger. trace and traceException log at FINEST, debug at FINE, log and info at INFO, and
 * warn at WARNING. error, logError and traceError all log at SEVERE.
 */
package com.valtarex.lib.state;

import java.util.logging.Level;
import java.util.logging.Logger;

//! The static log of every package: a thin facade over java.util.logging, one logger per context
public class Log
{
	/**
	 * There are no instances; every method is static.
	 */
	private Log()
	{
	}

	private static void write(Level level, String context, String msg, Throwable t)
	{
		Logger.getLogger(context == null ? "" : context).log(level, msg, t);
	}

	public static void trace(String context, String msg)
	{
		write(Level.FINEST, context, msg, null);
	}

	public static void traceException(String context, String msg, Throwable t)
	{
		write(Level.FINEST, context, msg, t);
	}

	public static void traceError(String context, String msg, Throwable t)
	{
		write(Level.SEVERE, context, msg, t);
	}

	public static void debug(String context, String msg)
	{
		write(Level.FINE, context, msg, null);
	}

	public static void debug(String context, String msg, Throwable t)
	{
		write(Level.FINE, context, msg, t);
	}

	public static void log(String context, String msg)
	{
		write(Level.INFO, context, msg, null);
	}

	public static void log(String context, String msg, Throwable t)
	{
		write(Level.INFO, context, msg, t);
	}

	public static void info(String context, String msg)
	{
		write(Level.INFO, context, msg, null);
	}

	public static void warn(String context, String msg)
	{
		write(Level.WARNING, context, msg, null);
	}

	public static void error(String context, String msg)
	{
		write(Level.SEVERE, context, msg, null);
	}

	public static void logError(String context, String msg)
	{
		write(Level.SEVERE, context, msg, null);
	}
}
