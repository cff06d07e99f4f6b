package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.ConnectionOptions;

import java.io.IOException;

/**
 * Shared state and defaults for protocol handlers; most callbacks are no-ops.
 */
public abstract class AbstractProtocolHandler implements Frame2, EventSink
{
	private final boolean ready = true;
	protected Connection listener;
	protected Buffer connection;
	protected boolean connected = false;
	protected ConnectionOptions handler;
	protected boolean paused = false;
	protected boolean closing = false;
	protected int updateCount = 0;
	protected int width = 0, height = 0;
	protected int eventCount = 0;
	protected long timestamp = 0;
	protected String host;

	protected Screen currentState;
	protected int port;
	protected byte[] buffer;

	/**
	 * Only sets connected; the final ready field is never changed.
	 */
	public void setReady(boolean ready)
	{
		connected = ready;
	}

	public void setOptions(ConnectionOptions handler)
	{
		this.handler = handler;
	}

	public Screen getScreen()
	{
		return currentState;
	}

	public void onStart() { }

	public void resetCounters()
	{
		// Counts resets, while the event count starts again from zero.
		updateCount++;
		paused = false;
		eventCount = 0;
	}

	public void reset()
	{
		paused = false;
		// Requires a screen to have been set.
		currentState.clear();
		currentState.setDepth(0);
	}

	public void onResize(int width, int height) { }

	public void onRegionUpdate(int x, int y, int width, int height) { }

	public void setConnection(Connection listener)
	{
		this.listener = listener;
	}

	public abstract int readCode() throws IOException;

	public void setScreen(Screen state)
	{
		// Detaches from the old screen first so a frame is attached to one screen at a time; state
		// must be non-null.
		if(this.currentState != null)
			this.currentState.removeListener(this);

		this.currentState = state;
		this.currentState.addListener(this);
	}
}
