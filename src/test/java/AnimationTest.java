import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Animation jobs
 */
public final class AnimationTest
{
	/**
	 * An animation of one state whose sequence 0 has 3 frames showing parts 0, 1, 2 at x 1, 2, 3;
	 * the parts are 10x20, 11x21 and 12x22, and sequence 1 has no frames
	 */
	private static Animation threeFrames()
	{
		Animation animation = new Animation(1, new byte[] {0, 0, 1, 0, 0, 1, 2, 0, 0, 2, 3, 0},
			new short[] {0, 3, 0, 0});
		animation.frames[0] = new byte[] {0, 0, 10, 20, 0, 0, 11, 21, 0, 0, 12, 22};
		return animation;
	}

	/**
	 * A sequence of 0 frames is refused and the current one stays
	 */
	@Test
	public void startRefusesMissingSequence()
	{
		Animation animation = threeFrames();
		assertTrue(animation.start(0, 1));
		animation.setDuration(0, true);
		animation.advanceFrame();
		assertFalse(animation.hasSequence(1));
		assertFalse(animation.start(1, 1));
		assertEquals(0, animation.sequenceIndex);
		assertEquals(1, animation.frame);
	}

	/**
	 * Loop mode wraps; played once the last frame is held and finishes after its duration
	 */
	@Test
	public void timingLoopsAndHolds()
	{
		Animation animation = threeFrames();
		animation.start(0, 1);
		animation.setDuration(0, true);
		for (int i = 0; i < 3; i++)
		{
			animation.advanceFrame();
		}
		assertEquals(0, animation.frame);

		animation.start(0, 0);
		animation.setDuration(2, true);
		for (int i = 0; i < 6; i++)
		{
			animation.advanceFrame();
		}
		assertEquals(2, animation.frame);
		animation.advanceFrame();
		assertEquals(2, animation.frame);
		assertFalse(animation.isFinished());
		animation.advanceFrame();
		assertTrue(animation.isFinished());
		animation.setDuration(2, true);
		assertFalse(animation.isFinished());
	}

	/**
	 * Mirroring, rotated parts, the given frame's sizes and a restarted sequence
	 */
	@Test
	public void geometry()
	{
		Animation animation = new Animation(1, new byte[] {0, 0, 3, 4, (byte)0x80, 0, 3, 4},
			new short[] {0, 1, 4, 1});
		animation.frames[0] = new byte[] {0, 0, 10, 20};
		animation.start(0, 1);
		animation.flags = 3;
		assertEquals(-12, animation.getX(0));
		assertEquals(-23, animation.getY(0));
		animation.start(1, 1);
		assertEquals(-22, animation.getX(0));
		assertEquals(20, animation.getWidth(0));
		assertEquals(10, animation.getHeight(0));

		animation = threeFrames();
		animation.start(0, 1);
		assertEquals(11, animation.getWidthAt(0, 1));
		assertEquals(21, animation.getHeightAt(0, 1));
		animation.setDuration(0, true);
		animation.advanceFrame();
		animation.advanceFrame();
		assertEquals(3, animation.getX(0));
		animation.start(0, 1);
		assertEquals(1, animation.getX(0));
	}

	/**
	 * Draw part 0 at 8, 5 onto a new 16x16 image, on the display's thread so that no paint of the
	 * canvas takes GameCanvas.graphics meanwhile
	 */
	private static Image drawAt85(Animation animation) throws Exception
	{
		Image screen = Image.createImage(16, 16);
		CountDownLatch drawn = new CountDownLatch(1);
		MainMidlet._display.callSerially(() ->
		{
			GameCanvas.graphics = screen.getGraphics();
			animation.draw(8, 5, 0, true);
			drawn.countDown();
		});
		assertTrue(drawn.await(10, TimeUnit.SECONDS));
		return screen;
	}

	/**
	 * A part drawn with flags 2 lands mirrored at x + getX, y + getY; a part of width 0 draws nothing
	 */
	@Test
	public void drawMirrorsPart() throws Exception
	{
		MainMidletTest.startMidlet();
		int[] pixels = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};
		Animation animation = new Animation(1, new byte[] {0, 0, 1, 2}, new short[] {0, 1});
		animation.frames[0] = new byte[] {0, 0, 3, 2};
		animation.images[0] = Image.createRGBImage(pixels, 3, 2, false);
		animation.start(0, 1);
		animation.flags = 2;
		int[] drawn = new int[6];
		drawAt85(animation).getRGB(drawn, 0, 3, 8 + animation.getX(0), 5 + animation.getY(0), 3, 2);
		for (int i = 0; i < 6; i++)
		{
			assertEquals(0xff000000 | pixels[i / 3 * 3 + 2 - i % 3], drawn[i]);
		}

		animation.frames[0][2] = 0;
		int[] all = new int[256];
		drawAt85(animation).getRGB(all, 0, 16, 0, 0, 16, 16);
		for (int i = 0; i < 256; i++)
		{
			assertEquals(0xffffffff, all[i]);
		}
	}
}
