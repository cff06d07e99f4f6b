package com.valtarex.kvm.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.image.VolatileImage;

import javax.swing.SwingUtilities;

/**
 * Screen that renders the whole image into a VolatileImage and scales it when painting.
 */
public class VolatileCanvas extends RemoteScreen
{
	VolatileImage backBuffer;
	RepaintTask repaintTask = new RepaintTask(this);

	public VolatileCanvas(String name)
	{
		super(name);
	}

	public void paintComponent(Graphics graphics)
	{
		// At this point, we may not have pixel data,
		// but the canvas should clear the background anyway
		if(backBuffer == null)
		{
			Rectangle clip = graphics.getClipBounds();
			Color old = graphics.getColor();
			graphics.setColor(Color.white);
			graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
			graphics.setColor(old);
			// Pixels that came before the component was displayed are rendered now.
			if(display != null)
				renderToBuffer();

			if (AbstractSession.updating == 0) {
				return;
			}
		}

		GraphicsConfiguration gc = getGraphicsConfiguration();
		
		int valid = backBuffer.validate(gc);

		switch(valid)
		{
			case VolatileImage.IMAGE_INCOMPATIBLE:
			case VolatileImage.IMAGE_RESTORED:
				// A restored or incompatible buffer holds no valid pixels, so painting is skipped
				// until the next render.
				return;
		}

		// Draw pixels onto screen at specified size
		graphics.drawImage(backBuffer, 0, 0, (int)(display.getWidth() * scale), (int)(display.getHeight() * scale), this);
	}

	void createBuffer()
	{
		GraphicsConfiguration gc = getGraphicsConfiguration();
		if(gc != null)
			backBuffer = gc.createCompatibleVolatileImage(display.getWidth(), display.getHeight());
	}

	// Copies image to offscreen buffer so drawImage can scale the image or blit it to screen.
	public void renderToBuffer()
	{
		if(backBuffer == null)
			createBuffer();
		// Not displayed yet: there is no buffer to render into until the first paint.
		if(backBuffer == null)
			return;

		// Redraws while contents were lost, since a volatile image can lose them at any time.
		do
		{
			GraphicsConfiguration gc = getGraphicsConfiguration();

			int valid = backBuffer.validate(gc);
			
			if(valid == VolatileImage.IMAGE_INCOMPATIBLE)
				createBuffer();

			Graphics2D g = (Graphics2D)backBuffer.getGraphics();
			pixelSource.newPixels();
			g.drawImage(image, 0, 0, this);
			g.dispose();
		}while(backBuffer.contentsLost());

		// A repaint still pending shows this render too, so repeated calls queue only one.
		synchronized(repaintLock)
		{
			if(!repaintQueued)
			{
				repaintQueued = true;
				SwingUtilities.invokeLater(repaintTask);
			}
		}
	}
}
