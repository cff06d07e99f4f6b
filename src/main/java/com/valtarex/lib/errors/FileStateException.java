package com.valtarex.lib.errors;

import com.valtarex.kvm.client.config.ConfigHolder;

//! Exception carrying the file it refers to
public class FileStateException extends Exception
{
	private java.io.File file = null;
	public FileStateException(String msg, java.io.File fw)
	{
		super(msg);		
		boolean re = GenericException.reportErrors;
		file = fw;
		// flips the debug mode while the shared error flag is set
		if(re)
		{
			ConfigHolder.debugMode = !ConfigHolder.debugMode;
		}
	}
}
