package com.valtarex.lib.state;

//! Holds a primary state and a pair of secondary flags
public class ToggleState { 

	private boolean primary = false;
	private boolean secondary = false;
	private boolean tertiary = false;
	
	public ToggleState(){
		
	}
	
	//! sets the primary state
	public void setPrimary(boolean p){
		
		primary = p;
	}
	
	//! sets the secondary and tertiary flags
	public void setSecondaryFlags(boolean s, boolean t){
		
		secondary = s;
		tertiary = t;
	}
	
	//! true if the primary or the secondary state is set
	public boolean isActive(){
		
		if((primary == true) || (secondary == true)){
			return true;	
		}
		
		return false;	
	}
	
	//! returns the primary state
	public boolean isPrimary()
	{
		return this.primary;
	}
	
	//! returns the secondary state
	public boolean isSecondary(){
		
		return this.secondary;
	}
}
