package com.valtarex.lib.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteService extends Remote {

	public boolean isAlive() throws RemoteException;
	public void show() throws RemoteException;
	public String getProperty(String key) throws RemoteException;
}
