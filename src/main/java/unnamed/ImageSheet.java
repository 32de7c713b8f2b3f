/*
 * Loads a sprite sheet in which each group is one PNG with several palettes, and draws frames from
 * the group and palette that select last chose. Without preloading, select copies the chosen
 * palette into the PNG's PLTE chunk, recomputes that chunk's CRC, then decodes and caches the
 * image. It drops a group's raw bytes once every palette of the group is cached. buildGroupImages
 * instead cuts each frame into its own Image and can free the source data, after which draw
 * indexes those images directly. read builds the sheet, resets the selection and calls select(0,
 * 0).
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSheet
{
	/**
	 * frameSizes holds width/height pairs and frameOrigins x/y pairs, with frame n at indices 2n
	 * and 2n + 1.
	 */
	private short frameCount;
	private short[] frameSizes;
	private short[] frameOrigins;
	private byte groupCount;
	private byte[] paletteCounts;
	private short[] paletteSizes;
	private byte[][] paletteData;
	private byte[][] imageData;
	private Image[][] imageCache;
	private Image[][] groupImages;
	private int currentGroup;
	private int currentPalette;
	private byte paletteCount;
	private short paletteSize;
	private byte[] currentPaletteData;
	private byte[] currentImageData;
	private Image currentImage;
	private Image[] currentImages;
	private boolean preloaded;
	/**
	 * Lazily built CRC-32 lookup, shared by all sheets.
	 */
	private static int[] crcTable;

	public final void select(int group, int palette) {
		// Selecting the same pair is a no-op, which is why read and buildGroupImages set both to
		// -1 before calling select(0, 0).
		if (group == currentGroup && palette == currentPalette) {
			return;
		}

		if (group < 0 || group >= groupCount) {
			throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
		}
		boolean groupChanged = false;

		if (group != currentGroup) {
			groupChanged = true;
			currentGroup = group;
			paletteCount = paletteCounts[currentGroup];

			// In preloaded mode the raw arrays may be gone, so only paletteCount is refreshed.
			if (!preloaded) {
				paletteSize = paletteSizes[currentGroup];
				currentPaletteData = paletteData[currentGroup];
				currentImageData = imageData[currentGroup];
			}
		}

		if (palette < 0 || palette >= paletteCount) {
			throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
		}

		if (palette != currentPalette || groupChanged) {
			currentPalette = palette;
			currentImage = null;

			if (preloaded) {
				currentImages = groupImages[currentGroup];
				return;
			}
			if (imageCache[currentGroup][currentPalette] != null) {
				currentImage = imageCache[currentGroup][currentPalette];
				return;
			}
			// The palette is patched into the PNG bytes in place; currentImageData and
			// imageData[currentGroup] are the same array here.
			patchPalette(currentImageData, currentPaletteData, currentPalette,
					paletteSize);
			imageCache[currentGroup][currentPalette] = Image.createImage(
					imageData[currentGroup], 0, imageData[currentGroup].length);
			currentImage = imageCache[currentGroup][currentPalette];

			// Raw data is dropped once every palette of the group has been built
			for (int i = 0; i < paletteCount; i++) {
				if (imageCache[currentGroup][i] == null) {
					return;
				}
			}
			paletteData[currentGroup] = null;
			imageData[currentGroup] = null;
		}
	}

	// Finds the PLTE chunk of the PNG data, copies the chosen palette into it and rewrites its CRC
	private static void patchPalette(byte[] data, byte[] palettes, int index, int stride) {
		// Starts after the 8-byte PNG signature. A chunk is 4 length bytes, 4 type bytes, the data
		// and a 4-byte CRC, so the next chunk starts 12 + size bytes on. Precondition: the data
		// holds a PLTE chunk.
		int offset = 8;
		int size = 0;

		for (;;)
		{
			size = (((data[offset] & 0xFF) << 24) + ((data[(offset + 1)] & 0xFF) << 16) + ((data[(offset + 2)] & 0xFF) << 8) + (data[(offset + 3)] & 0xFF));

			if ((data[(offset + 4)] == 80) && (data[(offset + 5)] == 76) && (data[(offset + 6)] == 84) && (data[(offset + 7)] == 69)) {
				break;
			}
			offset += 8 + size + 4;
		}

		// The palette index selects a stride-sized slice: palette 2 with stride 48 reads from byte
		// 96, copying size bytes over the PLTE data.
		System.arraycopy(palettes, index * stride, data, offset + 4 + 4, size);

		// The CRC covers the type and data bytes, starting at the type field.
		writeCrc(data, offset + 4, 4 + size);
	}

	private static void buildCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// Builds the reflected CRC-32 table that PNG uses: eight shift steps per byte,
				// XORing in the polynomial when the low bit is set.
				c = ((c & 0x1) == 1) ? -306674912 ^ c >>> 1 : c >>> 1;
			}
			crcTable[n] = c;
		}
	}

	private static void writeCrc(byte[] data, int offset, int length) {
		int crc = -1;
		int end = length + offset;

		if (crcTable == null) {
			buildCrcTable();
		}
		for (int n = offset; n < end; n++) {
			crc = crcTable[(crc ^ data[n]) & 0xFF] ^ crc >>> 8;
		}

		crc = crc ^ 0xFFFFFFFF;

		// The final CRC is stored big-endian directly after the covered bytes.
		data[end] = ((byte)((crc & 0xFF000000) >> 24));
		data[(end + 1)] = ((byte)((crc & 0xFF0000) >> 16));
		data[(end + 2)] = ((byte)((crc & 0xFF00) >> 8));
		data[(end + 3)] = ((byte)(crc & 0xFF));
	}

	public final short getState() {
		// Puts the group in the high byte and the palette in the low byte: group 1, palette 3
		// gives 259.
		return (short)((currentGroup & 0xFF) << 8 | currentPalette & 0xFF);
	}

	public final void draw(Graphics graphics, int frame, int x, int y, int anchor, int transform) {
		short width = frameSizes[(frame << 1)];
		short height = frameSizes[((frame << 1) + 1)];
		short srcX;
		short srcY;
		Image img = null;

		// currentImage is null in preloaded mode, where each frame is its own image at index frame
		// + frameCount * palette; for example, 5 frames, palette 2, frame 3 gives 13.
		if (currentImage == null) {
			srcX = srcY = 0;
			img = currentImages[(frame + frameCount * currentPalette)];
		} else {
			srcX = frameOrigins[(frame << 1)];
			srcY = frameOrigins[((frame << 1) + 1)];
			img = currentImage;
		}
		MainCanvas.drawRegion(graphics, img, srcX, srcY, width, height, x, y, anchor, transform);
	}

	public final Image[][] buildGroupImages(boolean preload) {
		for (int g = 0; g < groupCount; g++) {
			int imageIndex = 0;
			// Crops from currentImage, which select sets only when not preloaded; imageIndex runs
			// p * frameCount + i, matching draw's index.
			for (int p = 0; p < paletteCount; p++) {
				select(g, p);
				for (int i = 0; i < frameCount; i++) {
					int srcX = frameOrigins[(i << 1)];
					int srcY = frameOrigins[((i << 1) + 1)];
					int width = frameSizes[(i << 1)];
					int height = frameSizes[((i << 1) + 1)];

					groupImages[g][(imageIndex++)] = Image.createImage(currentImage, srcX, srcY, width, height, 0);
				}
			}
		}
		// With preload, frameOrigins and the raw data are freed, leaving only frame sizes and the
		// per-frame images.
		preloaded = preload;
		if (preload) {
			frameOrigins = null;
			paletteData = null;
			paletteSizes = null;
			imageData = null;
			imageCache = null;
			currentPaletteData = null;
			currentImageData = null;
			currentImage = null;
		}

		currentPalette = -1;
		currentGroup = -1;
		select(0, 0);
		return groupImages;
	}

	public final int getFrameWidth(int frame) {
		return frameSizes[(frame << 1)];
	}

	public final int getFrameHeight(int frame) {
		return frameSizes[((frame << 1) + 1)];
	}

	public static ImageSheet read(DataInputStream stream) throws Exception {
		ImageSheet sheet = new ImageSheet();

		// Stream order is: frame count, sizes, origins, group count, then for each group its
		// palette count, palette size, palette bytes, an int length and the PNG bytes.
		sheet.frameCount = stream.readShort();
		sheet.frameSizes = new short[sheet.frameCount << 1];
		for (int i = 0; i < sheet.frameCount; i++) {
			sheet.frameSizes[(i << 1)] = stream.readShort();
			sheet.frameSizes[((i << 1) + 1)] = stream.readShort();
		}

		sheet.frameOrigins = new short[sheet.frameCount << 1];
		for (int i = 0; i < sheet.frameCount; i++) {
			sheet.frameOrigins[(i << 1)] = stream.readShort();
			sheet.frameOrigins[((i << 1) + 1)] = stream.readShort();
		}

		sheet.groupCount = stream.readByte();
		sheet.paletteCounts = new byte[sheet.groupCount];
		sheet.paletteSizes = new short[sheet.groupCount];
		sheet.paletteData = new byte[sheet.groupCount][];
		sheet.imageData = new byte[sheet.groupCount][];
		sheet.imageCache = new Image[sheet.groupCount][];
		sheet.groupImages = new Image[sheet.groupCount][];

		for (int i = 0; i < sheet.groupCount; i++) {
			sheet.paletteCounts[i] = stream.readByte();
			sheet.imageCache[i] = new Image[sheet.paletteCounts[i]];
			sheet.paletteSizes[i] = stream.readShort();
			sheet.paletteData[i] = new byte[sheet.paletteCounts[i] * sheet.paletteSizes[i]];
			stream.readFully(sheet.paletteData[i]);

			int imageLen = stream.readInt();
			sheet.imageData[i] = new byte[imageLen];
			stream.readFully(sheet.imageData[i]);
			sheet.groupImages[i] = new Image[sheet.frameCount * sheet.paletteCounts[i]];
		}

		sheet.currentPalette = -1;
		sheet.currentGroup = -1;
		sheet.select(0, 0);
		return sheet;
	}

	public final void release() {
		frameSizes = null;
		frameOrigins = null;
		paletteCounts = null;
		paletteSizes = null;
		paletteData = null;
		imageData = null;
		imageCache = null;
		groupImages = null;
		currentPaletteData = null;
		currentImageData = null;
		currentImage = null;
		currentImages = null;
	}
}
