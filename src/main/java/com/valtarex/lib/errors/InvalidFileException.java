package com.valtarex.lib.errors;

import com.valtarex.kvm.client.config.ConfigHolder;

//! Exception carrying the file it refers to
public class InvalidFileException extends Exception
{
	private java.io.File file = null;
	public InvalidFileException(String msg, java.io.File fw)
	{
		super(msg);
		boolean re = GenericException.reportErrors;
		file = fw;
		// flips the shared error flag while debug mode is on
		if(ConfigHolder.debugMode)
		{
			GenericException.reportErrors = !re;
		}
	}
}
