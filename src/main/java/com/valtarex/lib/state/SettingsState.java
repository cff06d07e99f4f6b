package com.valtarex.lib.state;

public class SettingsState {

	private boolean running = true;
	private boolean ready = true;
	private boolean failed = false;
	private boolean enabled = true;
	private int retryCount = 0;
	public SettingsState(){
		
	}
	
	public void setRunning(boolean runFlag){
		
		running = runFlag;
	}
	
	public boolean isRunning(){
		
		return running;
	}
	
	public void setReady(boolean ready){
		
		this.ready = ready;
	}
	
	public boolean isReady(){
		
		return ready;
	}
	
	public void setFailed(boolean fail){
		
		failed = fail;
	}
	
	public boolean isFailed(){
		
		return failed;
	}
	
	public void setEnabled(boolean enabled){
		
		this.enabled = enabled;
	}
	
	public boolean isEnabled(){
		
		return enabled;
	}
	
	public int getRetryCount(){
		
		return retryCount;
	}
	
	public void setRetryCount(int count){
		
		retryCount = count;
	}
}
