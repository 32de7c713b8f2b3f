package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    private static short[] paletteBufferB;
    private static short[] paletteBufferA;
    private short[] cachedStates;
    public short layerCount;
    private ImageSheet[] layers;
    private short indexCount;
    private short[] indices;
    private short cellCount;
    private byte[] cellAttrs;
    private byte[] cellSizes;
    private short[] cellOffsets;
    private short entryCount;
    private int[] entries;
    public short tileCount;
    public byte[] tileFlags;
    public byte[] tileIds;
    public short[] tileOffsets;
    private short frameCount;
    public short[] cellTiles;
    private short paletteACount;
    private short paletteBCount;
    private short[] paletteA;
    private short[] paletteB;
    private short extraCount;
    public byte[] extraData;

    static {
        TileMap.paletteBufferB = new short[4];
        TileMap.paletteBufferA = new short[4];
    }

    public final void paintWithStates(final Graphics graphics, final int tile, final int part, final int x, final int y, final boolean mirrored, final short[] states) {
        final short[] activeStates = (states == null) ? this.cachedStates : states;
        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].select(activeStates[i] >> 8 & 0xFF, activeStates[i] & 0xFF);
        }
        this.paintCell(graphics, tile, part, x, y, mirrored);
    }

    public final void paint(final Graphics graphics, final int tile, final int part, final int x, final int y, final boolean mirrored) {
        this.paintWithStates(graphics, tile, part, x, y, mirrored, this.cachedStates);
    }

    private void paintCell(final Graphics graphics, final int tile, final int part, final int x, final int y, final boolean mirrored) {
        final int cell = this.cellTiles[this.tileOffsets[tile] + (part << 1)] >> 0 & 0x3FF;
        for (int i = 0; i < this.cellSizes[cell]; ++i) {
            final int entryIndex = this.cellOffsets[cell] + i;
            final int ref = this.entries[entryIndex] >> 18 & 0x3FF;
            final int rawX = this.entries[entryIndex] >> 9 & 0x1FF;
            int offsetY = this.entries[entryIndex] & 0x1FF;
            int transform = this.entries[entryIndex] >> 28 & 0x7;
            int offsetX = rawX;
            // sign-extend the 9-bit offsets
            if ((rawX & 0x100) != 0x0) {
                offsetX = (rawX | 0xFFFFFE00);
            }
            if ((offsetY & 0x100) != 0x0) {
                offsetY |= 0xFFFFFE00;
            }
            // references from 700 on point into the shared map
            TileMap owner;
            int indexSlot;
            if (ref < 700) {
                owner = this;
                indexSlot = ref;
            }
            else {
                owner = Game.animations[0];
                indexSlot = ref - 700;
            }
            final int layer = owner.indices[indexSlot] >> 13 & 0x7;
            final int frame = owner.indices[indexSlot] & 0x1FFF;
            int negatedX;
            if (mirrored) {
                int mirroredTransform;
                if (transform == 0) {
                    mirroredTransform = 4;
                }
                else if (transform == 4) {
                    mirroredTransform = 0;
                }
                else if (transform == 2) {
                    mirroredTransform = 5;
                }
                else if (transform == 5) {
                    mirroredTransform = 2;
                }
                else if (transform == 1) {
                    mirroredTransform = 6;
                }
                else if (transform == 3) {
                    mirroredTransform = 7;
                }
                else if (transform == 6) {
                    mirroredTransform = 1;
                }
                else if (transform == 7) {
                    mirroredTransform = 3;
                }
                else {
                    mirroredTransform = transform;
                }
                transform = mirroredTransform;
                if (mirroredTransform == 6 || mirroredTransform == 7 || mirroredTransform == 1 || mirroredTransform == 3) {
                    negatedX = -offsetX;
                    offsetX = owner.layers[layer].getFrameHeight(frame);
                }
                else {
                    negatedX = -offsetX;
                    offsetX = owner.layers[layer].getFrameWidth(frame);
                }
                offsetX = negatedX - offsetX;
            }
            if (x + offsetX + owner.layers[layer].getFrameWidth(frame) >= 0 && x + offsetX - owner.layers[layer].getFrameWidth(frame) <= 240 && y + offsetY + owner.layers[layer].getFrameHeight(frame) >= 0 && y + offsetY - owner.layers[layer].getFrameHeight(frame) <= 320) {
                owner.layers[layer].draw(graphics, frame, x + offsetX, y + offsetY, 20, transform);
            }
        }
    }

    private short[] getStates() {
        if (this.cachedStates == null) {
            this.cachedStates = new short[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) {
                this.cachedStates[i] = this.layers[i].getState();
            }
        }
        final short[] copy = new short[this.cachedStates.length];
        System.arraycopy(this.cachedStates, 0, copy, 0, this.cachedStates.length);
        return copy;
    }

    public final short[] getPalette(final byte kind, final int tile, final int part) {
        final int cell = this.cellTiles[this.tileOffsets[tile] + (part << 1)] >> 0 & 0x3FF;
        int offset = 0;
        switch (kind) {
            case 1: {
                offset = (this.cellAttrs[cell << 1] & 0xFF) << 2;
                System.arraycopy(this.paletteA, offset, TileMap.paletteBufferA, 0, 4);
                return TileMap.paletteBufferA;
            }
            case 2: {
                offset = (this.cellAttrs[(cell << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.paletteB, offset, TileMap.paletteBufferB, 0, 4);
                return TileMap.paletteBufferB;
            }
            default: {
                return null;
            }
        }
    }

    public final boolean isFlagSet(final int tile, final int part) {
        return (this.cellTiles[this.tileOffsets[tile] + ((part << 1) + 1)] & 0xFFFFFFFF) != 0x0;
    }

    public final int getNibble0(final int tile, final int part) {
        return (this.cellTiles[this.tileOffsets[tile] + ((part << 1) + 1)] & 0xF) >> 0;
    }

    public final int getNibble1(final int tile, final int part) {
        return (this.cellTiles[this.tileOffsets[tile] + ((part << 1) + 1)] & 0xF0) >> 4;
    }

    public final int getNibble2(final int tile, final int part) {
        return (this.cellTiles[this.tileOffsets[tile] + ((part << 1) + 1)] & 0xF00) >> 8;
    }

    public final int getNibble3(final int tile, final int part) {
        return (this.cellTiles[this.tileOffsets[tile] + ((part << 1) + 1)] & 0xF000) >> 12;
    }

    public static TileMap readFrom(final DataInputStream dataInputStream) throws Exception {
        final TileMap tileMap = new TileMap();
        tileMap.layerCount = (short)dataInputStream.readByte();
        tileMap.layers = new ImageSheet[tileMap.layerCount];
        for (int i = 0; i < tileMap.layerCount; ++i) {
            tileMap.layers[i] = ImageSheet.read(dataInputStream);
            if (Game.prerender) {
                tileMap.layers[i].buildGroupImages(true);
            }
        }
        tileMap.indexCount = dataInputStream.readShort();
        tileMap.indices = new short[tileMap.indexCount];
        for (int j = 0; j < tileMap.indexCount; ++j) {
            tileMap.indices[j] = dataInputStream.readShort();
        }
        tileMap.cellCount = dataInputStream.readShort();
        dataInputStream.readFully(tileMap.cellAttrs = new byte[tileMap.cellCount << 1]);
        dataInputStream.readFully(tileMap.cellSizes = new byte[tileMap.cellCount]);
        tileMap.cellOffsets = new short[tileMap.cellCount + 1];
        for (int i = 0; i < tileMap.cellOffsets.length; ++i) {
            tileMap.cellOffsets[i] = dataInputStream.readShort();
        }
        tileMap.entryCount = dataInputStream.readShort();
        tileMap.entries = new int[tileMap.entryCount];
        for (int k = 0; k < tileMap.entryCount; ++k) {
            tileMap.entries[k] = dataInputStream.readInt();
        }
        tileMap.tileCount = dataInputStream.readShort();
        dataInputStream.readFully(tileMap.tileFlags = new byte[tileMap.tileCount]);
        dataInputStream.readFully(tileMap.tileIds = new byte[tileMap.tileCount]);
        tileMap.tileOffsets = new short[tileMap.tileCount + 1];
        for (int i = 0; i < tileMap.tileOffsets.length; ++i) {
            tileMap.tileOffsets[i] = dataInputStream.readShort();
        }
        tileMap.frameCount = dataInputStream.readShort();
        tileMap.cellTiles = new short[tileMap.frameCount << 1];
        for (int l = 0; l < tileMap.cellTiles.length; ++l) {
            tileMap.cellTiles[l] = dataInputStream.readShort();
        }
        tileMap.paletteACount = dataInputStream.readShort();
        tileMap.paletteBCount = dataInputStream.readShort();
        tileMap.paletteA = new short[tileMap.paletteACount << 2];
        tileMap.paletteB = new short[tileMap.paletteBCount << 2];
        for (int i = 0; i < tileMap.paletteA.length; ++i) {
            tileMap.paletteA[i] = dataInputStream.readShort();
        }
        for (int i = 0; i < tileMap.paletteB.length; ++i) {
            tileMap.paletteB[i] = dataInputStream.readShort();
        }
        tileMap.extraCount = dataInputStream.readShort();
        dataInputStream.readFully(tileMap.extraData = new byte[tileMap.extraCount * 5]);
        tileMap.getStates();
        return tileMap;
    }

    public final void release() {
        if (this.layers != null) {
            for (int i = 0; i < this.layers.length; ++i) {
                this.layers[i].release();
            }
            this.layers = null;
        }
        this.indices = null;
        this.cellAttrs = null;
        this.cellSizes = null;
        this.entries = null;
        this.tileFlags = null;
        this.tileIds = null;
        this.cellTiles = null;
        this.paletteA = null;
        this.paletteB = null;
        this.extraData = null;
    }
}
