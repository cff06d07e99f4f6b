/*
 * Repaints the canvas, then clears its queued flag under the repaint lock so another repaint can
 * be queued.
 */
package com.valtarex.kvm.client;

class RepaintTask implements Runnable
{
	final VolatileCanvas owner;

	RepaintTask(VolatileCanvas owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		synchronized(owner.repaintLock)
		{
			owner.repaint();
			owner.repaintQueued = false;
		}
	}
}
