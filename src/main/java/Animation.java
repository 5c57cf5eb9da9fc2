import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation class
 *
 * Manages sprite animations with multiple frames and sequences.
 */
public final class Animation
{
	/** Current frame within the sequence */
	int frame;

	/** Data offset for current sequence */
	int dataOffset = -1;

	/** Play mode: 1=loop, 2=finished (held at last frame), otherwise play once */
	private int playMode;

	/** Index of the current sequence entry in the table (sequence * 2) */
	int sequenceIndex;

	/** Frame data */
	private byte[] data;

	/** Frame data byte arrays - one per state in this animation */
	public byte[][] frames;

	/** Short table for frame lookup */
	private short[] table;

	/** Current frame offset in the data */
	public int frameOffset;

	/** Size */
	int size = 20;

	/** Flags for flipping */
	public int flags;

	/** Current tick count */
	private int ticks;

	/** Current duration (ticks per frame) */
	int duration;

	/** Age counter */
	int age;

	/** Number of states, each with a 4-byte entry in every frame */
	int stateCount;

	/** Image textures - one per state */
	Image[] images;

	/**
	 * Constructor
	 * @param stateCount number of states/actions
	 * @param frameData byte array of frame data
	 * @param shortTable lookup table for frame positions
	 */
	Animation(int stateCount, byte[] frameData, short[] shortTable)
	{
		this.stateCount = stateCount;
		this.images = new Image[this.stateCount];
		// The per-state frame arrays start empty; each must be set before any getter or draw reads
		// it.
		this.frames = new byte[this.stateCount][];
		this.data = frameData;
		this.table = shortTable;
	}

	/**
	 * Start a new sequence
	 * @param sequence sequence index
	 * @param mode play mode (1=loop, otherwise play once)
	 * @return true if sequence exists
	 */
	public final boolean start(int sequence, int mode)
	{
		// A frame count of 0 marks a missing sequence, and the current sequence is left untouched.
		if ((this.table[(sequence << 1) + 1] & 0xffff) == 0)
		{
			return false;
		}
		this.sequenceIndex = sequence << 1;
		this.playMode = mode;
		this.frame = 0;
		this.age = 0;
		this.updateOffset(0);
		return true;
	}

	/**
	 * Set animation duration
	 * @param ticks duration in ticks
	 * @param reset reset ticks counter
	 */
	public final void setDuration(int ticks, boolean reset)
	{
		this.duration = ticks;
		// A duration shorter than the elapsed ticks restarts the wait instead of forcing an
		// immediate advance.
		if (this.ticks > this.duration || reset)
		{
			this.ticks = 0;
		}
	}

	/**
	 * Check if sequence exists
	 * @param sequence sequence index
	 * @return true if exists
	 */
	public final boolean hasSequence(int sequence)
	{
		return (this.table[(sequence << 1) + 1] & 0xffff) != 0;
	}

	/**
	 * Check if animation finished (for held actions)
	 * @return true if finished
	 */
	public final boolean isFinished()
	{
		// True only once the held last frame has also waited a full duration.
		return this.playMode == 2 && this.ticks >= this.duration;
	}

	/**
	 * Set frame image
	 * @param index state index
	 * @param frameImage image to set
	 */
	public final void setImage(int index, Image frameImage)
	{
		this.images[index] = frameImage;
		if (GameCanvas.gameState == 6)
		{
			GameCanvas.prepareImage(frameImage, 2, false);
		}
	}

	/**
	 * Update offsets for current frame
	 * @param frameIndex frame index
	 */
	public final void updateOffset(int frameIndex)
	{
		int newOffset;
		if (this.table != null)
		{
			// The table holds a pair per sequence: data offset, then frame count. Each frame
			// stores 4 bytes per state, so with 2 states and 3 frames, frameIndex 1 lands 1 * 3 *
			// 8 = 24 bytes past the base.
			newOffset = (this.table[this.sequenceIndex] & 0xffff) +
				(frameIndex * ((this.table[this.sequenceIndex + 1] & 0xffff) * (this.stateCount << 2)));
		}
		else
		{
			newOffset = 0;
		}

		this.dataOffset = newOffset;
		// frameOffset follows the new base and frame, also when a sequence restarts at the same base.
		this.frameOffset = this.dataOffset + (this.frame * (4 * this.stateCount));
	}

	/**
	 * Advance to next frame
	 */
	public final void advanceFrame()
	{
		// Ticks count up to duration before the frame moves. When held in mode 2, or when there is
		// no data, only ticks advance, which lets isFinished become true.
		if (this.data == null || this.ticks < this.duration || this.playMode == 2)
		{
			this.ticks++;
		}
		else
		{
			this.ticks = 0;
			this.frame++;
			// With 4 frames maxFrame is 3. Loop mode wraps from 3 to 0; any other mode stops on
			// frame 3 and switches to mode 2.
			int maxFrame = (this.table[this.sequenceIndex + 1] & 0xffff) - 1;

			if (this.playMode == 1) // Loop
			{
				if (this.frame > maxFrame)
				{
					this.frame = 0;
				}
			}
			else if (this.frame >= maxFrame) // Hold at last
			{
				this.frame = maxFrame;
				this.playMode = 2;
			}

			this.frameOffset = this.dataOffset + (this.frame * (4 * this.stateCount));
		}
		this.age++;
	}

	/**
	 * Get the data offset of a state's entry in the current frame (4 bytes per state)
	 */
	private final int getFrameOffset(int index)
	{
		// A negative frameOffset falls back to the start of the data.
		if (this.frameOffset < 0)
		{
			return index << 2;
		}
		return this.frameOffset + (index << 2);
	}

	/**
	 * Get the data offset of a state's entry in the given frame of the current sequence
	 */
	private int computeOffset(int index, int frame)
	{
		int off = this.dataOffset + frame * (4 * this.stateCount);
		return off >= 0 ? off + (index << 2) : index << 2;
	}

	/**
	 * Get the byte index of a frame part in the frames arrays.
	 * Layout: 4 bytes per part (srcX@+0, srcY@+1, width@+2, height@+3).
	 */
	private final int readFrameIndex(int offset)
	{
		// The low 5 bits of the first byte and the whole second byte form a 13-bit part number;
		// the top 3 bits are the transform flags. Bytes 0x21, 0x05 give part 261, byte index 1044.
		return ((this.data[offset] & 0x1f) << 8 | this.data[offset + 1] & 0xff) << 2;
	}

	/**
	 * Get X position offset, mirrored when horizontal flip is set
	 */
	public final int getX(int index)
	{
		int base = getFrameOffset(index);
		byte b = this.data[base + 2];
		if ((flags & 2) == 0)
		{
			return b;
		}

		// Bit 4 swaps width and height, so a rotated part mirrors by its stored height.
		boolean flipped = (getFlags(base, true) & 4) != 0;
		int idx = readFrameIndex(base);

		// Mirroring keeps the part in the same span on the other side: width 10 at x 3 covers
		// 3..12 and becomes 1 - 10 - 3 = -12, covering -12..-3.
		return 1 - (flipped
			? this.frames[index][idx + 3] & 0xff
			: this.frames[index][idx + 2] & 0xff)
			- b;
	}

	/**
	 * Get Y position offset, mirrored when vertical flip is set
	 */
	public final int getY(int index)
	{
		int base = getFrameOffset(index);
		byte b = this.data[base + 3];
		if ((flags & 1) == 0)
		{
			return b;
		}

		boolean flipped = (getFlags(base, true) & 4) != 0;
		int idx = readFrameIndex(base);

		return 1 - (flipped
			? this.frames[index][idx + 2] & 0xff
			: this.frames[index][idx + 3] & 0xff)
			- b;
	}

	/**
	 * Get the drawn width of a part (its height when rotated)
	 */
	public final short getWidth(int index)
	{
		int base = getFrameOffset(index);
		boolean flipped = (getFlags(base, true) & 4) != 0;
		int idx = readFrameIndex(base);

		return (short)(flipped
			? this.frames[index][idx + 3] & 0xff
			: this.frames[index][idx + 2] & 0xff);
	}

	/**
	 * Get the drawn width of the first part in the given frame
	 */
	public final short getWidthAt(int index, int frame)
	{
		int base = computeOffset(0, frame);
		boolean flipped = (getFlags(base, true) & 4) != 0;
		int idx = readFrameIndex(base);

		return (short)(flipped
			? this.frames[0][idx + 3] & 0xff
			: this.frames[0][idx + 2] & 0xff);
	}

	/**
	 * Get the drawn height of a part (its width when rotated)
	 */
	public final short getHeight(int index)
	{
		int base = getFrameOffset(index);
		boolean flipped = (getFlags(base, true) & 4) != 0;
		int idx = readFrameIndex(base);

		return (short)(flipped
			? this.frames[index][idx + 2] & 0xff
			: this.frames[index][idx + 3] & 0xff);
	}

	/**
	 * Get the drawn height of the first part in the given frame
	 */
	public final short getHeightAt(int index, int frame)
	{
		int base = computeOffset(0, frame);
		boolean flipped = (getFlags(base, true) & 4) != 0;
		int idx = readFrameIndex(base);

		return (short)(flipped
			? this.frames[0][idx + 2] & 0xff
			: this.frames[0][idx + 3] & 0xff);
	}

	/**
	 * Get flags for frame
	 */
	private final int getFlags(int offset, boolean sameFlags)
	{
		int flipFlags = sameFlags ? this.flags : 0;
		int partFlags = (this.data[offset] & 0xe0) >> 5;

		// Under horizontal flip, a part with bit 4 set toggles bit 1; any other part toggles bit
		// 2.
		if (flipFlags == 2)
		{
			if ((partFlags & 4) != 0)
			{
				return partFlags ^ 1;
			}
			return partFlags ^ 2;
		}
		return partFlags;
	}

	/**
	 * Draw one part of the current frame; parts with zero width are skipped
	 */
	public final void draw(int x, int y, int index, boolean sameFlags)
	{
		int base = getFrameOffset(index);
		int idx = readFrameIndex(base);

		int width = this.frames[index][idx + 2] & 0xff;
		// A part of width 0 is empty and is not drawn.
		if (width == 0)
		{
			return;
		}
		int sx = this.frames[index][idx + 0] & 0xff;
		int sy = this.frames[index][idx + 1] & 0xff;
		int h   = this.frames[index][idx + 3] & 0xff;
		// index selects both the part entry and its image.
		int dx = x + getX(index);
		int dy = y + getY(index);
		GameCanvas.drawRegion(GameCanvas.graphics, this.images[index],
			sx, sy, width, h,
			getFlags(base, sameFlags),
			dx, dy,
			Graphics.LEFT | Graphics.TOP);
	}
}
