package com.valtarex.lib.errors;

public class GenericException extends Exception
{
	public static boolean reportErrors = false;
	public GenericException(String msg)
	{
		super(msg);
	}

	public GenericException()
	{
		super("");
	}

	public GenericException(Throwable s)
	{
		super(s.getMessage(), s);
	}			
}
