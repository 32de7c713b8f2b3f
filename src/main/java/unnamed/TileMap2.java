/*
 * Loads one level's tile map from a packed resource and draws it through a wrap-around off-screen
 * buffer, with a minimap and debug overlays. loadLevel fills three per-tile byte layers (base
 * graphics, overlay graphics, attributes) and the sheet tables that turn a tile byte into an
 * ImageSheet frame; unloadLevel drops them again. createBuffer must run before updateView, which
 * draws into the 256×352 buffer only the tile columns or rows that came into view. paint(g, x, y)
 * then copies the 240×320 screen window out of that buffer in up to four pieces. getTileAttr and
 * fillTiles read and rewrite the attribute layer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2 {
	/**
	 * Size of the wrap-around tile buffer, set by createBuffer; drawTiles and paint take pixel
	 * positions modulo these.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int mapCols;
	public static int mapRows;
	public static int layerCount = 3;
	/**
	 * Each layer holds one byte per tile in row-major order, at index mapCols * row + col.
	 */
	public static byte[] baseLayer;
	public static byte[] overlayLayer;
	public static byte[] attrLayer;
	/**
	 * Inclusive tile window that the buffer currently holds; updateView compares each new window
	 * with it so that it draws only the difference.
	 */
	public static int viewStartCol;
	public static int viewEndCol;
	public static int viewStartRow;
	public static int viewEndRow;
	private static byte baseSheetCount;
	private static ImageSheet[] baseSheets;
	/**
	 * Pairs of (sheet index, frame), reached through the first byte of a baseTileDefs pair.
	 */
	private static byte[] baseImageRefs;
	/**
	 * Pairs of (image ref index, transform), indexed by tile number times two.
	 */
	private static byte[] baseTileDefs;
	private static byte overlaySheetCount;
	private static ImageSheet[] overlaySheets;
	private static byte[] overlayImageRefs;
	private static byte[] overlayTileDefs;
	public static byte tileWidth;
	public static byte tileHeight;
	public static Font font;
	public static byte BASE_LAYER = 0;
	public static byte OVERLAY_LAYER = 1;
	public static byte ATTR_LAYER = 2;
	public static int thumbHeight;
	public static int thumbTop;
	public static int thumbLeft;
	public static int scaledHeight;
	/**
	 * When false, paint draws base tiles straight to the screen instead of copying from the
	 * buffer.
	 */
	public static boolean wrapBuffer = true;
	/**
	 * Top four bits of the attribute byte read by the last in-range getTileAttr call.
	 */
	public static int lastAttr;
	
	static {
		// Small plain system font for the debug numbers drawn into the buffer.
		TileMap2.font = Font.getFont(0, 0, 8);
	}
	
	public static void loadLevel(final int level) {
		InputStream map = null;
		try {
			// The resource holds a level offset table, a block offset table, the level blocks,
			// then a base set table and sets, then an overlay set table and sets. Each table is a
			// count byte followed by count + 1 ints, and each skip uses those ints as byte
			// distances from the end of the table.
			map = "".getClass().getResourceAsStream("/bin/map.bin");
			final DataInputStream mapDis = new DataInputStream(map);
			final int[] levelOffsets = new int[mapDis.readByte() + 1];
			for (int i = 0; i < levelOffsets.length; ++i) {
				levelOffsets[i] = mapDis.readInt();
			}
			final int[] blockOffsets = new int[mapDis.readByte() + 1];
			for (int i = 0; i < blockOffsets.length; ++i) {
				blockOffsets[i] = mapDis.readInt();
			}
			// The stream sits just after the block table, so skipping blockOffsets[level] bytes
			// lands on this level's block.
			mapDis.skip(blockOffsets[level]);
			TileMap2.mapCols = mapDis.readByte() & 0xFF;
			TileMap2.mapRows = mapDis.readByte() & 0xFF;
			TileMap2.tileWidth = mapDis.readByte();
			TileMap2.tileHeight = mapDis.readByte();
			TileMap2.mapPixelWidth = TileMap2.mapCols * TileMap2.tileWidth;
			TileMap2.mapPixelHeight = TileMap2.mapRows * TileMap2.tileHeight;
			// These indexes choose which base and overlay tile set is read further on.
			final byte baseSetIndex = mapDis.readByte();
			final byte overlaySetIndex = mapDis.readByte();
			TileMap2.baseLayer = new byte[TileMap2.mapCols * TileMap2.mapRows];
			mapDis.readFully(TileMap2.baseLayer);
			TileMap2.overlayLayer = new byte[TileMap2.mapCols * TileMap2.mapRows];
			mapDis.readFully(TileMap2.overlayLayer);
			TileMap2.attrLayer = new byte[TileMap2.mapCols * TileMap2.mapRows];
			mapDis.readFully(TileMap2.attrLayer);
			// Rewrites raw attribute codes into the form getTileAttr splits: low 7 bits are the
			// attribute and bit 7 is a flag. For example raw 20 becomes ~0x79 = -122 = 0x86, read
			// back as attribute 6 with lastAttr 0x80; 21 and 22 give flagged 5 and 4.
			for (int i = 0; i < TileMap2.attrLayer.length; ++i) {
				if (TileMap2.attrLayer[i] == 6) {
					TileMap2.attrLayer[i] = 6;
				}
				else if (TileMap2.attrLayer[i] == 5) {
					TileMap2.attrLayer[i] = 5;
				}
				else if (TileMap2.attrLayer[i] == 4) {
					TileMap2.attrLayer[i] = 4;
				}
				else if (TileMap2.attrLayer[i] == 20) {
					TileMap2.attrLayer[i] = ~0x79;
				}
				else if (TileMap2.attrLayer[i] == 21) {
					TileMap2.attrLayer[i] = ~0x7A;
				}
				else if (TileMap2.attrLayer[i] == 22) {
					TileMap2.attrLayer[i] = ~0x7B;
				}
				// This chain sees the value the first chain left, but none of those results match
				// here. It turns 17, 18 and 19 into flagged 9, 8 and 12, swaps 10 and 12, and maps
				// 15 to 1 and 14 to 17. Codes found in neither chain stay as read.
				if (TileMap2.attrLayer[i] == 9) {
					TileMap2.attrLayer[i] = 9;
				}
				else if (TileMap2.attrLayer[i] == 8) {
					TileMap2.attrLayer[i] = 8;
				}
				else if (TileMap2.attrLayer[i] == 17) {
					TileMap2.attrLayer[i] = -119;
				}
				else if (TileMap2.attrLayer[i] == 18) {
					TileMap2.attrLayer[i] = -120;
				}
				else if (TileMap2.attrLayer[i] == 10) {
					TileMap2.attrLayer[i] = 12;
				}
				else if (TileMap2.attrLayer[i] == 19) {
					TileMap2.attrLayer[i] = -116;
				}
				else if (TileMap2.attrLayer[i] == 0) {
					TileMap2.attrLayer[i] = 0;
				}
				else if (TileMap2.attrLayer[i] == 12) {
					TileMap2.attrLayer[i] = 10;
				}
				else if (TileMap2.attrLayer[i] == 15) {
					TileMap2.attrLayer[i] = 1;
				}
				else if (TileMap2.attrLayer[i] == 7) {
					TileMap2.attrLayer[i] = 7;
				}
				else if (TileMap2.attrLayer[i] == 14) {
					TileMap2.attrLayer[i] = 17;
				}
			}
			// Skips from the end of this level's block to the end of the last block, which leaves
			// the stream at the base set table.
			mapDis.skip(blockOffsets[blockOffsets.length - 1] - blockOffsets[level + 1]);
			int offsetCount = mapDis.readByte() & 0xFF;
			final int[] baseSetOffsets = new int[offsetCount + 1];
			for (int j = 0; j < baseSetOffsets.length; ++j) {
				baseSetOffsets[j] = mapDis.readInt();
			}
			// The base set index read from the level block picks the set to load.
			mapDis.skip(baseSetOffsets[baseSetIndex]);
			TileMap2.baseSheetCount = mapDis.readByte();
			TileMap2.baseSheets = new ImageSheet[TileMap2.baseSheetCount];
			for (int j = 0; j < TileMap2.baseSheetCount; ++j) {
				TileMap2.baseSheets[j] = ImageSheet.read(mapDis);
				// Optional cache built per sheet right after reading it.
				if (Game.cacheGroupImages) {
					TileMap2.baseSheets[j].buildGroupImages(true);
				}
			}
			offsetCount = (mapDis.readByte() & 0xFF);
			// The count byte gives the number of two-byte entries, hence the shift by one.
			TileMap2.baseImageRefs = new byte[offsetCount << 1];
			mapDis.readFully(TileMap2.baseImageRefs);
			offsetCount = (mapDis.readByte() & 0xFF);
			TileMap2.baseTileDefs = new byte[offsetCount << 1];
			mapDis.readFully(TileMap2.baseTileDefs);
			// Moves past the remaining base sets to the overlay set table.
			mapDis.skip(baseSetOffsets[baseSetOffsets.length - 1] - baseSetOffsets[baseSetIndex + 1]);
			offsetCount = (mapDis.readByte() & 0xFF);
			final int[] overlaySetOffsets = new int[offsetCount + 1];
			for (int k = 0; k < overlaySetOffsets.length; ++k) {
				overlaySetOffsets[k] = mapDis.readInt();
			}
			mapDis.skip(overlaySetOffsets[overlaySetIndex]);
			TileMap2.overlaySheetCount = mapDis.readByte();
			TileMap2.overlaySheets = new ImageSheet[TileMap2.overlaySheetCount];
			for (int k = 0; k < TileMap2.overlaySheetCount; ++k) {
				TileMap2.overlaySheets[k] = ImageSheet.read(mapDis);
				if (Game.cacheGroupImages) {
					TileMap2.overlaySheets[k].buildGroupImages(true);
				}
			}
			offsetCount = (mapDis.readByte() & 0xFF);
			TileMap2.overlayImageRefs = new byte[offsetCount << 1];
			mapDis.readFully(TileMap2.overlayImageRefs);
			offsetCount = (mapDis.readByte() & 0xFF);
			TileMap2.overlayTileDefs = new byte[offsetCount << 1];
			mapDis.readFully(TileMap2.overlayTileDefs);
			// Moves to the end of the overlay sets, which is the end of the data this method
			// reads.
			mapDis.skip(overlaySetOffsets[overlaySetOffsets.length - 1] - overlaySetOffsets[overlaySetIndex + 1]);
			mapDis.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops every level array and sheet so they can be collected. With mapCols at 0 and attrLayer
	 * null, getTileAttr then returns 0 for any position.
	 */
	public static void unloadLevel() {
		TileMap2.mapCols = 0;
		TileMap2.mapRows = 0;
		TileMap2.baseLayer = null;
		TileMap2.overlayLayer = null;
		TileMap2.attrLayer = null;
		for (int i = 0; i < TileMap2.baseSheetCount; ++i) {
			TileMap2.baseSheets[i] = null;
		}
		TileMap2.baseSheets = null;
		TileMap2.baseImageRefs = null;
		TileMap2.baseTileDefs = null;
		TileMap2.baseSheetCount = 0;
		for (int i = 0; i < TileMap2.overlaySheetCount; ++i) {
			TileMap2.overlaySheets[i] = null;
		}
		TileMap2.overlaySheets = null;
		TileMap2.overlayImageRefs = null;
		TileMap2.overlayTileDefs = null;
		TileMap2.overlaySheetCount = 0;
		System.gc();
	}
	
	/**
	 * Holds 16 × 22 tiles of 16 pixels, the same 16-column, 22-row window that updateView keeps.
	 * That covers the 240×320 screen plus the partial tiles at its edges.
	 */
	public static void createBuffer() {
		TileMap2.bufferWidth = 256;
		TileMap2.bufferHeight = 352;
		TileMap2.bufferImage = Image.createImage(TileMap2.bufferWidth, TileMap2.bufferHeight);
		TileMap2.bufferGraphics = TileMap2.bufferImage.getGraphics();
	}
	
	/**
	 * Takes the view's top-left corner in map pixels and does nothing in debug draw mode. With
	 * fullRedraw the whole window is drawn and recorded, so the checks below find no change.
	 * Otherwise only columns or rows that are new to the view are drawn, into the slots the
	 * departed ones held. Example: viewX going from 160 to 176 moves columns 10..25 to 11..26, so
	 * only column 26 is drawn, at buffer x 26*16 % 256 = 160, the slot column 10 used.
	 */
	public static void updateView(final int viewX, final int viewY, final boolean fullRedraw) {
		if (Debug.debugDraw) {
			return;
		}
		final int viewStartCol = viewX / 16;
		final int viewEndCol = viewStartCol + 15;
		final int viewStartRow = viewY / 16;
		final int viewEndRow = viewStartRow + 20 + 1;
		if (fullRedraw) {
			drawTiles(viewStartCol, viewStartRow, viewEndCol, viewEndRow);
			TileMap2.viewStartCol = viewStartCol;
			TileMap2.viewStartRow = viewStartRow;
			TileMap2.viewEndCol = viewEndCol;
			TileMap2.viewEndRow = viewEndRow;
		}
		if (TileMap2.viewStartCol != viewStartCol || TileMap2.viewEndCol != viewEndCol) {
			if (TileMap2.viewStartCol < viewStartCol) {
				drawTiles(TileMap2.viewEndCol + 1, viewStartRow, viewEndCol, viewEndRow);
			}
			else {
				drawTiles(viewStartCol, viewStartRow, TileMap2.viewStartCol - 1, viewEndRow);
			}
			TileMap2.viewStartCol = viewStartCol;
			TileMap2.viewEndCol = viewEndCol;
		}
		if (TileMap2.viewStartRow != viewStartRow || TileMap2.viewEndRow != viewEndRow) {
			if (TileMap2.viewStartRow < viewStartRow) {
				drawTiles(viewStartCol, TileMap2.viewEndRow + 1, viewEndCol, viewEndRow);
			}
			else {
				drawTiles(viewStartCol, viewStartRow, viewEndCol, TileMap2.viewStartRow - 1);
			}
			TileMap2.viewStartRow = viewStartRow;
			TileMap2.viewEndRow = viewEndRow;
		}
	}
	
	/**
	 * Clamps the range to the map, then draws each tile's base, overlay and, in debug mode,
	 * attribute marker at its wrapped buffer slot. The layers go in that order, so the overlay
	 * lands on top.
	 */
	private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		int tileId = 0;
		int y = 0;
		if (startCol < 0) {
			startCol = 0;
		}
		if (startRow < 0) {
			startRow = 0;
		}
		if (endCol >= TileMap2.mapCols) {
			endCol = TileMap2.mapCols - 1;
		}
		if (endRow >= TileMap2.mapRows) {
			endRow = TileMap2.mapRows - 1;
		}
		y = startRow * 16 % TileMap2.bufferHeight;
		for (int j = startRow; j <= endRow; ++j) {
			int x = startCol * 16 % TileMap2.bufferWidth;
			for (int i = startCol; i <= endCol; ++i) {
				for (int l = 0; l < TileMap2.layerCount; ++l) {
					final int tileIndex = TileMap2.mapCols * j + i;
					if (l == TileMap2.BASE_LAYER) {
						// Bytes below -1 are read as unsigned tile numbers 128 to 254, while -1
						// stays negative to mark an empty cell, which the check below skips.
						if ((tileId = TileMap2.baseLayer[tileIndex]) < -1) {
							tileId &= 0xFF;
						}
					}
					else if (l == TileMap2.OVERLAY_LAYER) {
						if ((tileId = TileMap2.overlayLayer[tileIndex]) < -1) {
							tileId &= 0xFF;
						}
					}
					else if (l == TileMap2.ATTR_LAYER) {
						tileId = getTileAttr(i, j);
					}
					if (tileId < 0) {
						continue;
					}
					if (l == TileMap2.BASE_LAYER) {
						try {
							// Two lookups: the tile's def pair gives an image ref and the
							// transform passed to draw, and that ref's pair gives the sheet and
							// frame. Anchor 20 is Graphics.TOP | Graphics.LEFT.
							final int sourceIndex = (TileMap2.baseTileDefs[tileId << 1] & 0xFF);
							final byte transform = TileMap2.baseTileDefs[(tileId << 1) + 1];
							tileId = sourceIndex << 1;
							final byte sheetIndex = TileMap2.baseImageRefs[tileId++];
							final int sheetFrame = TileMap2.baseImageRefs[tileId] & 0xFF;
							TileMap2.baseSheets[sheetIndex].draw(TileMap2.bufferGraphics, sheetFrame, x, y, 20, transform);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if (l == TileMap2.OVERLAY_LAYER) {
						final int sourceIndex = (TileMap2.overlayTileDefs[tileId << 1] & 0xFF);
						final byte transform = TileMap2.overlayTileDefs[(tileId << 1) + 1];
						tileId = sourceIndex << 1;
						final byte sheetIndex = TileMap2.overlayImageRefs[tileId++];
						final int sheetFrame = TileMap2.overlayImageRefs[tileId] & 0xFF;
						TileMap2.overlaySheets[sheetIndex].draw(TileMap2.bufferGraphics, sheetFrame, x, y, 20, transform);
					}
					else if (l == TileMap2.ATTR_LAYER && Debug.infiniteLife) {
						drawTileMarker(tileId, x, y, j);
					}
				}
				// Wraps x back into the buffer so tiles past its right edge reuse the left
				// columns.
				x += 16;
				if (x >= TileMap2.bufferWidth) {
					x -= TileMap2.bufferWidth;
				}
			}
			y += 16;
			if (y >= TileMap2.bufferHeight) {
				y -= TileMap2.bufferHeight;
			}
		}
	}
	
	/**
	 * Draws a minimap 320 pixels wide: one rectangle per tile, coloured by whether its attribute
	 * is nonzero, then a player marker with an animated circle.
	 */
	public static void paint(final Graphics g) {
		final int thumbWidth = 320;
		Game.drawBackground(g, 0, 0, thumbWidth);
		// Keeps the map's aspect ratio through an 8-bit fixed-point ratio. A 480×960 pixel map
		// gives (960 << 8) / 480 = 512 and 320 * 512 >> 8 = 640. The shift binds looser than the
		// minus, so thumbTop is (320 - thumbHeight) / 2, here -160.
		thumbHeight = thumbWidth * ((TileMap2.mapPixelHeight << 8) / TileMap2.mapPixelWidth) >> 8;
		thumbTop = thumbWidth - thumbHeight >> 1;
		for (int j = 0; j < TileMap2.mapRows; ++j) {
			for (int i = 0; i < TileMap2.mapCols; ++i) {
				if (getTileAttr(i, j) > 0) {
					g.setColor(16711680);
				}
				else {
					g.setColor(255);
				}
				// The cell width 5120 / mapPixelWidth is 16 * 320 / mapPixelWidth. The +1 on each
				// size covers the gaps that integer division leaves between cells.
				g.fillRect(i * 16 * thumbWidth / TileMap2.mapPixelWidth - thumbLeft, scaledHeight + j * 16 * thumbHeight / TileMap2.mapPixelHeight + thumbTop, 5120 / TileMap2.mapPixelWidth + 1, 16 * thumbHeight / TileMap2.mapPixelHeight + 1);
			}
		}
		// player position is fixed-point with 8 fractional bits
		final int mx = Game.player.posX * thumbWidth / TileMap2.mapPixelWidth >> 8;
		// Y uses the X scale as well, which equals thumbHeight / mapPixelHeight up to rounding
		// because thumbHeight keeps the aspect ratio.
		final int my = Game.player.posY * thumbWidth / TileMap2.mapPixelWidth >> 8;
		final int pcX = mx - thumbLeft;
		final int pcY = my + thumbTop - 4;
		g.setColor(1044720);
		g.fillRect(mx - thumbLeft, my + thumbTop - 8, 2, 4);
		// Moves the origin to the marker point so the circle call draws relative to it, then
		// restores the origin for later drawing.
		g.translate(pcX, pcY);
		Indicator.drawCircle(g, Game.frameCounter % 8, 16776960);
		g.translate(-pcX, -pcY);
	}
	
	/**
	 * Most cases fill the tile in a colour, cases 3 and 10 also print the row number, and values
	 * without a case draw nothing. Fills are 15 pixels wide, so a one-pixel gap shows the tile
	 * grid.
	 */
	private static void drawTileMarker(final int attr, final int x, final int y, final int row) {
		TileMap2.bufferGraphics.setFont(TileMap2.font);
		switch (attr) {
			case 1: {
				TileMap2.bufferGraphics.setColor(1193046);
				break;
			}
			case 3: {
				TileMap2.bufferGraphics.setColor(255);
				TileMap2.bufferGraphics.fillRect(x, y, 15, 15);
				TileMap2.bufferGraphics.setColor(0);
				TileMap2.bufferGraphics.drawString(String.valueOf(row), x, y, 20);
				return;
			}
			case 4:
			case 5:
			case 6: {
				TileMap2.bufferGraphics.setColor(291);
				break;
			}
			case 8:
			case 9: {
				TileMap2.bufferGraphics.setColor(16715270);
				break;
			}
			case 10: {
				TileMap2.bufferGraphics.setColor(65280);
				TileMap2.bufferGraphics.fillRect(x, y, 15, 15);
				TileMap2.bufferGraphics.setColor(0);
				TileMap2.bufferGraphics.drawString(String.valueOf(row), x, y, 20);
				return;
			}
			case 12: {
				TileMap2.bufferGraphics.setColor(16776966);
				break;
			}
			case 13: {
				TileMap2.bufferGraphics.setColor(255);
				break;
			}
			default: {
				return;
			}
		}
		TileMap2.bufferGraphics.fillRect(x, y, 15, 15);
	}
	
	/**
	 * Draws base tiles directly to g without the buffer, shifted up and left by the sub-tile
	 * offsets dX and dY. Only non-negative bytes are drawn, so tile numbers 0 to 127, and the
	 * loops stop at the map edge.
	 */
	private static void drawBaseTiles(final Graphics g, final int startCol, final int startRow, final int dX, final int dY) {
		final int endCol = startCol + TileMap2.mapCols - 1;
		final int endRow = startRow + TileMap2.mapRows - 1;
		for (int j = startRow; j < endRow; ++j) {
			if (j < 0) {
			}
			else {
				if (j >= TileMap2.mapRows) {
					break;
				}
				for (int i = startCol; i < endCol; ++i) {
					if (i < 0) {
					}
					else {
						if (i >= TileMap2.mapCols) {
							break;
						}
						final int px = (i - startCol) * 16 - dX;
						final int py = (j - startRow) * 16 - dY;
						byte tileId = 0;
						if ((tileId = TileMap2.baseLayer[j * TileMap2.mapCols + i]) > -1) {
							final byte frameIndex = TileMap2.baseTileDefs[tileId << 1];
							final byte transform = TileMap2.baseTileDefs[(tileId << 1) + 1];
							int idIndex = frameIndex << 1;
							final byte sheetIndex = TileMap2.baseImageRefs[idIndex++];
							final byte sheetFrame = TileMap2.baseImageRefs[idIndex];
							TileMap2.baseSheets[sheetIndex].draw(g, sheetFrame, px, py, 20, transform);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the view's top-left corner in map pixels and copies the 240×320 window out of the
	 * wrap-around buffer. The copy is split in two or four pieces when the window crosses the
	 * buffer's right or bottom edge. Example: x = 200 gives left 200 and right 440 % 256 = 184, so
	 * 56 columns come from buffer x 200..255 and 184 from x 0, placed at screen x 56.
	 */
	public static void paint(final Graphics g, final int x, final int y) {
		if (Debug.debugDraw) {
			g.setClip(0, 0, 240, 320);
			g.setColor(10461087);
			g.fillRect(0, 0, 240, 320);
			drawTileLabels(x, y, g);
			return;
		}
		if (!Game.mapVisible) {
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		int bufferLeft = x % TileMap2.bufferWidth;
		int bufferTop = y % TileMap2.bufferHeight;
		int bufferRight = (x + 240) % TileMap2.bufferWidth;
		int bufferBottom = (y + 320) % TileMap2.bufferHeight;
		// Only the unbuffered path below uses these tile and sub-tile values.
		final short row = (short)(y / 16);
		final short col = (short)(x / 16);
		final byte dY = (byte)(y % 16);
		final byte dX = (byte)(x % 16);
		if (!TileMap2.wrapBuffer) {
			drawBaseTiles(g, col, row, dX, dY);
			return;
		}
		if (bufferRight > bufferLeft) {
			if (bufferBottom > bufferTop) {
				drawImageRegion(g, bufferLeft, bufferTop, 240, 320, 0, 0);
			}
			else {
				drawImageRegion(g, bufferLeft, bufferTop, 240, 320 - bufferBottom, 0, 0);
				drawImageRegion(g, bufferLeft, 0, 240, bufferBottom, 0, 320 - bufferBottom);
			}
		}
		else if (bufferBottom > bufferTop) {
			drawImageRegion(g, bufferLeft, bufferTop, 240 - bufferRight, 320, 0, 0);
			drawImageRegion(g, 0, bufferTop, bufferRight, 320, 240 - bufferRight, 0);
		}
		else {
			drawImageRegion(g, bufferLeft, bufferTop, 240 - bufferRight, 320 - bufferBottom, 0, 0);
			drawImageRegion(g, bufferLeft, 0, 240 - bufferRight, bufferBottom, 0, 320 - bufferBottom);
			drawImageRegion(g, 0, bufferTop, bufferRight, 320 - bufferBottom, 240 - bufferRight, 0);
			drawImageRegion(g, 0, 0, bufferRight, bufferBottom, 240 - bufferRight, 320 - bufferBottom);
		}
	}
	
	/**
	 * Debug view that draws a coloured, labelled square straight to the screen for each attribute
	 * in the visible range, with ends inclusive so partial edge tiles are covered.
	 */
	private static void drawTileLabels(final int x, final int y, final Graphics g) {
		final int startCol = x / 16;
		final int endCol = (x + 240) / 16;
		final int startRow = y / 16;
		final int endRow = (y + 320) / 16;
		for (int j = startRow; j <= endRow; ++j) {
			for (int i = startCol; i <= endCol; ++i) {
				final int sx = i * 16;
				final int sy = j * 16;
				// Resets the clip for each tile so that every square is drawn within the full
				// screen area.
				g.setClip(0, 0, 240, 320);
				switch (getTileAttr(i, j)) {
					case 4: {
						g.setColor(16777184);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						g.drawString(String.valueOf(4), sx - x, sy - y, 20);
						break;
					}
					case 5: {
						g.setColor(16773120);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						g.drawString(String.valueOf(5), sx - x, sy - y, 20);
						break;
					}
					case 6: {
						g.setColor(1044704);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						g.drawString(String.valueOf(6), sx - x, sy - y, 20);
						break;
					}
					case 7: {
						g.setColor(61632);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						g.drawString(String.valueOf(7), sx - x, sy - y, 20);
						break;
					}
					case 8: {
						g.setColor(65504);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						g.drawString(String.valueOf(8), sx - x, sy - y, 20);
						break;
					}
					case 9: {
						g.setColor(65472);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						g.drawString(String.valueOf(9), sx - x, sy - y, 20);
						break;
					}
					case 10: {
						g.setColor(((getTileAttr(i, j) & 0x40) == 0x40) ? 11141290 : 11141120);
						g.fillRect(sx - x, sy - y, 15, 15);
						g.setColor(0);
						// This case is labelled with the column index, while the others show the
						// attribute value.
						g.drawString(String.valueOf(i), sx - x, sy - y, 20);
						break;
					}
					case 17: {
						g.setColor(65262);
						g.fillRect(sx - x, sy - y, 15, 15);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the low 7 bits of the tile's attribute byte and stores its top four bits in
	 * lastAttr. Out-of-range positions return 15 while a map is loaded and 0 otherwise, and leave
	 * lastAttr unchanged. Example: a cell cleared to -1 by fillTiles returns 127 with lastAttr
	 * 0xF0.
	 */
	public static int getTileAttr(final int x, final int y) {
		if (x >= 0 && x < TileMap2.mapCols && y >= 0 && y < TileMap2.mapRows) {
			final byte attr = TileMap2.attrLayer[TileMap2.mapCols * y + x];
			TileMap2.lastAttr = (attr & 0xF0);
			return attr & 0x7F;
		}
		return (TileMap2.attrLayer == null) ? 0 : 15;
	}
	
	/**
	 * Converts box from pixels to tiles in place, so the caller's array is changed. It then sets
	 * attributes on rows box[1]..box[3] inclusive and columns box[0] up to but not including
	 * box[2], to tile or to -1. Example: {32, 48, 80, 64} becomes {2, 3, 5, 4} and covers rows
	 * 3..4, columns 2..4. The box must lie inside the map, since indexes go straight into
	 * attrLayer.
	 */
	public static void fillTiles(final short[] box, final int tile, final boolean fill) {
		box[0] /= 16;
		box[2] /= 16;
		box[1] /= 16;
		box[3] /= 16;
		int index = TileMap2.mapCols * box[1] + box[0];
		for (int row = box[1]; row <= box[3]; ++row) {
			int i = index;
			for (int col = box[0]; col < box[2]; ++col) {
				TileMap2.attrLayer[i] = (byte)(fill ? tile : -1);
				++i;
			}
			index += TileMap2.mapCols;
		}
	}
	
	/**
	 * Clips to the destination rectangle and offsets the whole buffer image so that buffer point
	 * (srcX, srcY) lands on (tx, ty).
	 */
	private static void drawImageRegion(final Graphics targetGraphics, final int srcX, final int srcY, final int clipW, final int clipH, final int tx, final int ty) {
		targetGraphics.setClip(tx, ty, clipW, clipH);
		targetGraphics.drawImage(TileMap2.bufferImage, tx - srcX, ty - srcY, Graphics.TOP | Graphics.LEFT);
	}
}
