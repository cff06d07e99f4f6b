package com.valtarex.lib.errors;

//! Exception carrying the file it refers to
public class MissingFileException extends Exception{


	private java.io.File file = null;
	public MissingFileException(String msg, java.io.File fw)
	{
		super(msg); 
		file = fw;
	}
}
