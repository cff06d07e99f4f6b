package com.valtarex.lib.state;

//! Holds ready, busy and closed flags
public class FlagHolder {
	public FlagHolder(){
		
	}
	
	boolean ready = false;
	boolean busy = false;
	boolean closed = false;
	
	//! sets the ready flag
	public void setReady(boolean status){
		ready = status;
	}
	
	//! sets the busy flag
	public void setBusy(boolean status){
		busy = status;
	}
	
	//! sets the closed flag
	public void setClosed(boolean status){
		closed = status;
	}
	
	boolean isReady(){
		return ready;
	}
	
	boolean isBusy(){
		return busy;
	}
	
	boolean isClosed(){
		return closed;
	}
}
