package com.valtarex.kvm.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.RenderedImage;

import javax.swing.JComponent;

/**
 * The Swing component that shows a session's screen, and the Display that input attaches to. It
 * keeps a copy of the screen's pixels, fed with the regions the screen reports, and an image made
 * by a MemoryImageSource over that copy; its worker runs UpdateTask for each reported region.
 */
public abstract class RemoteScreen extends JComponent implements Display, EventSink
{
	protected Viewer viewer;
	/** the session's screen */
	protected Screen display;
	/** the copy of its pixels that is shown */
	protected RegionPixelBuffer screen = new RegionPixelBuffer();
	protected MemoryImageSource pixelSource;
	protected Image image;
	/** an image to draw the overlays on, when they are shown */
	protected Image buffer;
	protected double scale = 1.0;
	protected int originX, originY;
	protected boolean forceRepaint, repaintQueued, showRegion, showCrosshair;
	protected final Object repaintLock = new Object();
	protected int paintCount;
	protected String title;
	/**
	 * Holds one UpdateTask that the worker reruns for every batch of reported regions.
	 */
	private final UpdateTask updateTask = new UpdateTask(this);
	private final Object workLock = new Object();
	private boolean workPending;
	private Thread worker;

	public RemoteScreen(String name)
	{
		setName(name);
		setFocusable(true);
	}

	/** Shows the viewer's screen. */
	public void setView(Viewer viewer)
	{
		// Detaches from the previous screen so that it stops feeding this component.
		if(display != null)
			display.removeListener(this);
		this.viewer = viewer;
		display = viewer.getScreen();
		display.addListener(this);
		// Builds the pixel copy for the new size and queues a full-screen update before any region
		// events arrive.
		onResize(display.getWidth(), display.getHeight());
		// Only the first setView starts a worker; later views reuse it.
		if(worker == null)
		{
			worker = new Thread(new WorkerRunnable(this), getName());
			worker.setDaemon(true);
			worker.start();
		}
	}

	public Component getComponent()
	{
		return this;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/** The pixels shown. */
	public RenderedImage getImage()
	{
		// Locks the copy so that a region copy in progress is never read half done.
		synchronized(screen)
		{
			BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
			copy.setRGB(0, 0, screen.getWidth(), screen.getHeight(), (int[])screen.getPixels(), 0, screen.getWidth());
			return copy;
		}
	}

	public void onStart() { }

	public void onFrameDone() { }

	public void onResize(int width, int height)
	{
		// The new buffer is built outside the lock, so repaintLock is held only for the swap.
		RegionPixelBuffer copy = new RegionPixelBuffer();
		copy.setSize(width, height);
		synchronized(repaintLock)
		{
			// The copy, its source and its image are replaced together, so their sizes always
			// match.
			screen = copy;
			pixelSource = new MemoryImageSource(width, height, ColorModel.getRGBdefault(), (int[])copy.getPixels(), 0, width);
			// An animated source sends the pixels to the image on each newPixels().
			pixelSource.setAnimated(true);
			image = createImage(pixelSource);
		}
		setPreferredSize(new Dimension((int)(width * scale), (int)(height * scale)));
		forceRepaint = true;
		// Copies and shows the whole new screen.
		onRegionUpdated(0, 0, width, height);
	}

	/** Copies the region from the session's screen and has the worker show it. */
	public void onRegionUpdated(int x1, int y1, int x2, int y2)
	{
		// Keeps a local reference because onResize may swap screen; the region is written to the
		// buffer that was locked.
		RegionPixelBuffer copy = screen;
		synchronized(copy)
		{
			// Clamps the region to the copy. For example, (-5, 0, 900, 10) on an 800-wide copy
			// becomes (0, 0, 800, 10).
			x1 = Math.max(0, x1);
			y1 = Math.max(0, y1);
			x2 = Math.min(copy.getWidth(), x2);
			y2 = Math.min(copy.getHeight(), y2);
			// An empty region copies nothing, but the worker is still woken.
			if(x2 > x1 && y2 > y1)
				copy.updateRegion(x1, y1, x2 - x1, y2 - y1, (int[])display.getPixels());
		}
		synchronized(workLock)
		{
			// This is a flag, not a count, so several regions reported before the worker wakes
			// cause a single run of updateTask.
			workPending = true;
			workLock.notifyAll();
		}
	}

	void runWorker()
	{
		while(true)
		{
			synchronized(workLock)
			{
				while(!workPending)
				{
					try
					{
						workLock.wait();
					}
					catch(InterruptedException e)
					{
						// An interrupt ends the worker.
						return;
					}
				}
				// Cleared before the run, so a region reported during the run causes another run.
				workPending = false;
			}
			updateTask.run();
		}
	}

	void updatePixels(int x, int y, int width, int height)
	{
		// The arguments are not used; the whole source is sent again.
		renderToBuffer();
	}

	public void renderToBuffer()
	{
		pixelSource.newPixels();
		repaint();
	}
}
