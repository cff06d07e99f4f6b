package com.valtarex.lib.state;

public class Flags
{
	protected static boolean active = false;
	public Flags(){
	}
	
	//! sets the static active flag
	public static void setActive(boolean active)
	{
		Flags.active = active;
	}
}
