package com.valtarex.lib.state;

//! Stores enabled and visible flags together with a title and a path
public class ConfigState {


	private boolean enabled = false;
	private boolean visible = false;
	String title = "";
	String path = "";
	
	public ConfigState(){}
	
	//! sets the enabled and visible flags
	public void setFlags(boolean enabled, boolean visible)
	{
		this.enabled = enabled;
		this.visible = visible;
	}
	
	//! returns the enabled flag
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	//! returns the visible flag
	public boolean isVisible()
	{
		return this.visible;
	}
	
	public void setTitle(String t)
	{
		title = t;
	}	
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setPath(String p)
	{
		path = p;
	}
	
	public String getPath()
	{ 
		return this.path;
	}
}
