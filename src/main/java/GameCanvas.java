import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas
 *
 * Loads the sounds on the game thread, then repaints the screen.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/** Graphics of the current paint, which Animation draws through */
	public static Graphics graphics;

	/** Game state */
	public static int gameState;

	/** Options; entry 0 of row 2 is the sound option (1 = on) */
	public static int[][] options = {{0}, {0}, {1}};

	/** Bytes read last by readResource */
	public static byte[] resourceData;

	/** MIDlet whose jar holds the resources */
	private static MIDlet _midlet;

	/** Open resource */
	private static DataInputStream _resource;

	/** Read position in the open resource */
	private static int _resourcePosition;

	/**
	 * Constructor
	 * @param owner the MIDlet whose jar holds the resources
	 */
	public GameCanvas(MIDlet owner)
	{
		_midlet = owner;
	}

	/**
	 * Game thread: load the sounds, then repaint
	 */
	public final void run()
	{
		openResource("/i");
		MainMidlet.loadSounds();
		closeResource();
		MainMidlet.loadLateSounds();

		while (true)
		{
			repaint();
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Paint the screen
	 * @param g graphics to paint with
	 */
	public final void paint(Graphics g)
	{
		graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Open a resource of the MIDlet's jar for reading
	 * @param name resource name
	 */
	public static final void openResource(String name)
	{
		_resource = new DataInputStream(_midlet.getClass().getResourceAsStream(name));
		_resourcePosition = 0;
	}

	/**
	 * Read bytes of the open resource into resourceData
	 * @param offset offset in the resource, not before the bytes read last
	 * @param length number of bytes
	 */
	public static final void readResource(int offset, int length)
	{
		resourceData = readResourceBytes(offset, length);
	}

	/**
	 * Read bytes of the open resource
	 * @param offset offset in the resource, not before the bytes read last
	 * @param length number of bytes
	 * @return the bytes
	 */
	public static final byte[] readResourceBytes(int offset, int length)
	{
		byte[] bytes = new byte[length];
		try
		{
			_resourcePosition += _resource.skipBytes(offset - _resourcePosition);
			_resource.readFully(bytes);
			_resourcePosition += length;
		}
		catch (IOException e)
		{
			System.err.println("Error while reading resource: " + e.toString());
		}
		return bytes;
	}

	/**
	 * Close the open resource
	 */
	public static final void closeResource()
	{
		try
		{
			_resource.close();
		}
		catch (IOException e) {}
	}

	/**
	 * Draw a region of an image
	 * @param g graphics to draw with
	 * @param image source image
	 * @param sx source x
	 * @param sy source y
	 * @param width region width
	 * @param height region height
	 * @param transform Sprite.TRANS_* transform (2 mirrors across the vertical axis, 1 across the
	 * horizontal, 4 swaps the axes)
	 * @param dx destination x
	 * @param dy destination y
	 * @param anchor destination anchor
	 */
	public static final void drawRegion(Graphics g, Image image, int sx, int sy, int width, int height,
		int transform, int dx, int dy, int anchor)
	{
		g.drawRegion(image, sx, sy, width, height, transform, dx, dy, anchor);
	}

	/**
	 * Draw a whole image once with a transform off screen, so it is ready before it is first drawn
	 * @param image image to prepare
	 * @param transform Sprite.TRANS_* transform
	 * @param unused given no meaning
	 */
	public static final void prepareImage(Image image, int transform, boolean unused)
	{
		Image prepared = Image.createImage(image.getWidth(), image.getHeight());
		drawRegion(prepared.getGraphics(), image, 0, 0, image.getWidth(), image.getHeight(),
			transform, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
