/*
 * RemoteScreen variant that keeps a device-dependent VolatileImage copy of the image and paints
 * from that copy. updatePixels marks a region of the pixel source as new and copies just that
 * rectangle into the volatile image. paintComponent draws the clipped area from the volatile
 * image. Volatile contents can be lost, so both paths validate against the current
 * GraphicsConfiguration. They rebuild the image when it is incompatible and copy the whole display
 * size again after a restore.
 */
package com.valtarex.kvm.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.image.VolatileImage;

public class VolatileBackBuffer extends RemoteScreen
{
	VolatileImage backBuffer;

	public VolatileBackBuffer(String name)
	{
		super(name);
		createBuffer();
	}

	/**
	 * Returns 0 after copying. It returns IMAGE_INCOMPATIBLE when no graphics configuration exists
	 * yet or a rebuilt buffer still fails validation.
	 */
	private int copyToBuffer(int x, int y, int width, int height)
	{
		GraphicsConfiguration gc = getGraphicsConfiguration();
		if(backBuffer == null)
			createBuffer();
		if(backBuffer == null || gc == null)
			return VolatileImage.IMAGE_INCOMPATIBLE;

		int valid = backBuffer.validate(gc);
		if(valid == VolatileImage.IMAGE_INCOMPATIBLE)
		{
			createBuffer();
			valid = backBuffer.validate(gc);
			if(valid == VolatileImage.IMAGE_INCOMPATIBLE)
				return valid;
		}
		// Restored contents are lost, so the whole image is copied again.
		if(valid == VolatileImage.IMAGE_RESTORED)
		{
			x = 0;
			y = 0;
			width = display.getWidth();
			height = display.getHeight();
		}
		Graphics2D graphics = (Graphics2D)backBuffer.getGraphics();
		// Source and destination rectangles are equal, so the copy is 1:1; (10,20,30,40) copies
		// (10,20)-(40,60).
		graphics.drawImage(image, x, y, x+width, y+height, x, y, x+width, y+height, this);
		graphics.dispose();
		return 0;
	}

	public void paintComponent(Graphics graphics)
	{
		int updating = AbstractSession.updating;

		Rectangle clip = graphics.getClipBounds();

		// With no image yet, the clip area is filled white, and painting stops there unless an
		// update is in progress.
		if(image == null)
		{
			Color old = graphics.getColor();
			graphics.setColor(Color.white);
			graphics.fillRect(clip.x, clip.y, clip.width, clip.height);
			graphics.setColor(old);
			if(updating == 0)
				return;
		}
		if(backBuffer == null)
			copyToBuffer(0, 0, display.getWidth(), display.getHeight());
		// Repeats until the buffer keeps its contents through the draw, because a VolatileImage
		// can lose them at any time.
		do
		{
			GraphicsConfiguration gc = getGraphicsConfiguration();
			int valid = backBuffer.validate(gc);
			if(valid == VolatileImage.IMAGE_INCOMPATIBLE)
			{
				// Nulling the buffer makes copyToBuffer create a new one before copying.
				backBuffer = null;
				if(copyToBuffer(0, 0, display.getWidth(), display.getHeight()) == VolatileImage.IMAGE_INCOMPATIBLE)
					return;
			}
			// Restored contents are lost: the image is copied into the buffer again.
			else if(valid == VolatileImage.IMAGE_RESTORED)
				copyToBuffer(0, 0, display.getWidth(), display.getHeight());
			graphics.drawImage(backBuffer,
				clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,
				clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,
				this);
		}while(backBuffer.contentsLost());
	}

	void updatePixels(int x, int y, int width, int height)
	{
		// Pixel source updates must precede the copy so the image holds the new pixels.
		pixelSource.newPixels(x, y, width, height);
		copyToBuffer(x, y, width, height);
	}

	// Back store is device-dependent.
	void createBuffer()
	{
		GraphicsConfiguration gc = getGraphicsConfiguration();
		if(gc != null)
			backBuffer = gc.createCompatibleVolatileImage(display.getWidth(), display.getHeight());
	}
}
