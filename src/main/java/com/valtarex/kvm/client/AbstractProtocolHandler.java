/*
 * Base for protocol handlers that keep a Connection, ConnectionOptions and the Screen they draw
 * on, and register themselves as listeners of that screen. setScreen moves that listener
 * registration from the old screen to the new one. reset clears the screen and sets its depth to
 * 0, so a screen must be set before reset is called. resetCounters only touches counters and the
 * pause flag. Subclasses supply readCode.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.ConnectionOptions;

import java.io.IOException;

public abstract class AbstractProtocolHandler implements Frame2, EventSink
{
	private final boolean ready = true;
	protected Connection connection;
	protected Buffer currentBuffer;
	protected boolean connected = false;
	protected ConnectionOptions options;
	protected boolean paused = false;
	protected boolean closing = false;
	protected int updateCount = 0;
	protected int width = 0, height = 0;
	protected int eventCount = 0;
	protected long timestamp = 0;
	protected String host;

	protected Screen screen;
	protected int port;
	protected byte[] buffer;

	public void setReady(boolean ready)
	{
		// Stores the flag in connected, which is the field subclasses read.
		connected = ready;
	}

	public void setOptions(ConnectionOptions options)
	{
		this.options = options;
	}

	public Screen getScreen()
	{
		return screen;
	}

	public void onStart() { }

	/**
	 * Starts a new round: updateCount grows by one while eventCount goes back to 0 and any pause
	 * ends.
	 */
	public void resetCounters()
	{
		updateCount++;
		paused = false;
		eventCount = 0;
	}

	public void reset()
	{
		paused = false;
		screen.clear();
		screen.setDepth(0);
	}

	public void onResize(int width, int height) { }

	public void onRegionUpdate(int x, int y, int width, int height) { }

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public abstract int readCode() throws IOException;

	public void setScreen(Screen screen)
	{
		// Detaches from the old screen first so a frame is attached to one screen at a time; screen
		// must be non-null.
		if(this.screen != null)
			this.screen.removeListener(this);

		this.screen = screen;
		this.screen.addListener(this);
	}
}
