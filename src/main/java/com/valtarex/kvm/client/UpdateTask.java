/*
 * Pushes the screen's changed region to the RemoteScreen and repaints it. Under the screen's lock,
 * it captures the changed region and copies the screen at the owner's origin. updatePixels then
 * runs for that region. When region or crosshair display is on, it draws red marks into the
 * owner's buffer and repaints the whole component. Otherwise, or while AbstractSession.updating is
 * nonzero, only the scaled region is repainted. setCursorPosition sets the crosshair centre used
 * by later runs.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.PixelFormat;

import java.awt.Color;
import java.awt.Graphics2D;

class UpdateTask implements Runnable
{
	final RemoteScreen owner;
	protected PixelFormat canvasRegion;
	protected int cursorX, cursorY;

	UpdateTask(RemoteScreen owner)
	{
		this.owner = owner;
		this.canvasRegion = new PixelFormat();
	}

	public void run()
	{
		try
		{
			// Cleared before painting so a new request during this run is not lost.
			boolean forceRepaint = owner.forceRepaint;
			owner.forceRepaint = false;
			owner.repaintQueued = false;
			owner.paintCount++;
			synchronized(owner.screen)
			{
				canvasRegion.capture(owner.screen);
				owner.screen.copyRegion(owner.originX, owner.originY, 0, 0);
			}
			// abs keeps the size positive whichever corner is larger.
			int width = Math.abs(canvasRegion.x2 - canvasRegion.x1);
			int height = Math.abs(canvasRegion.y2 - canvasRegion.y1);
			if(!canvasRegion.isEmpty())
			{
				owner.updatePixels(canvasRegion.x1, canvasRegion.y1, width, height);
			}
			overlay:
			{
				if((owner.showRegion || owner.showCrosshair) && width > 0 && height > 0)
				{
					if(owner.buffer != null)
					{
						Graphics2D graphics = (Graphics2D)owner.buffer.getGraphics();
						int imageWidth = owner.image.getWidth(owner);
						int imageHeight = owner.image.getHeight(owner);
						// The image is drawn offset by one pixel; the crosshair's translate(1, 1)
						// matches this offset.
						graphics.drawImage(owner.image,1,1,imageWidth,imageHeight,null);
						if(owner.showRegion && width > 0 && height > 0)
						{
							graphics.setColor(Color.red);
							int w, h, x1, y1;
							PixelFormat region = owner.display.getCursorBounds();
							x1 = region.x1;
							y1 = region.y1;
							// drawRect covers w+1 pixels, so a 10-pixel-wide bound gives w=9.
							w = region.width() - 1;
							h = region.height() - 1;

							graphics.drawRect(x1, y1, w, h);
						}
						if(owner.showCrosshair)
						{
							graphics.translate(1, 1);
							graphics.setColor(Color.red);
							// The four diagonals start 10 pixels out and stop one pixel short of
							// the centre, leaving it clear; at (50,50) one diagonal runs from
							// (40,40) to (49,49).
							int left = cursorX - 10;
							int right = cursorX + 10;
							int top = cursorY - 10;
							int bottom = cursorY + 10;
							graphics.drawLine(left, top, cursorX - 1, cursorY - 1);
							graphics.drawLine(left, bottom, cursorX - 1, cursorY + 1);
							graphics.drawLine(right, top, cursorX + 1, cursorY - 1);
							graphics.drawLine(right, bottom, cursorX + 1, cursorY + 1);
						}
						graphics.dispose();
						owner.repaint();
						// The full repaint already covers the changed region.
						if (AbstractSession.updating == 0) {
							break overlay;
						}
					}
				}
				if(forceRepaint || !canvasRegion.isEmpty())
				{
					// Image coordinates are scaled to component pixels: with x1=100 and scale 0.5,
					// the repaint starts at x=50.
					owner.repaint((int)(canvasRegion.x1*owner.scale), (int)(canvasRegion.y1*owner.scale), (int)(width*owner.scale), (int)(height*owner.scale));
				}
			}
		}
		catch(Throwable t)
		{
			// Errors are printed and swallowed, so a failed update never leaves this task.
			t.printStackTrace();
		}
	}
	
	public void setCursorPosition(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}
}
