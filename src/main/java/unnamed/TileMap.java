/*
 * Holds an animation set read from a binary stream and draws or queries it by action and frame.
 * Each action is a run of frames in frameData, two shorts per frame: a cell index and a packed hit
 * word. A cell is a run of packed entries, each placing one image frame from one of the image
 * sheets at a signed offset with a transform. Painting first selects a state on every sheet, then
 * draws the cell's entries, mirroring and culling them; box and hit queries read the same frame
 * record. Instances are built by readFrom, and release drops their data.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    /**
     * Shared return buffers for getBox; each call overwrites the previous result of the same kind,
     * so callers must copy a box they need to keep.
     */
    private static short[] hitBoxBuffer;
    private static short[] bodyBoxBuffer;
    /**
     * One packed state per sheet, with the high byte and low byte passed to ImageSheet.select;
     * filled by getStates during readFrom and used when paintWithStates gets null.
     */
    private short[] cachedStates;
    public short sheetCount;
    private ImageSheet[] sheets;
    private short imageRefCount;
    private short[] imageRefs;
    private short cellCount;
    private byte[] cellBoxes;
    private byte[] cellSizes;
    private short[] cellOffsets;
    private short entryCount;
    private int[] entries;
    public short actionCount;
    public byte[] actionMotion;
    public byte[] actionFrameCounts;
    public short[] actionOffsets;
    private short frameCount;
    public short[] frameData;
    private short bodyBoxCount;
    private short hitBoxCount;
    private short[] bodyBoxes;
    private short[] hitBoxes;
    private short motionCount;
    public byte[] motionData;

    static {
        TileMap.hitBoxBuffer = new short[4];
        TileMap.bodyBoxBuffer = new short[4];
    }

    public final void paintWithStates(final Graphics graphics, final int action, final int frameIndex, final int x, final int y, final boolean mirrored, final short[] states) {
        final short[] activeStates = (states == null) ? this.cachedStates : states;
        for (int i = 0; i < this.sheetCount; ++i) {
            this.sheets[i].select(activeStates[i] >> 8 & 0xFF, activeStates[i] & 0xFF);
        }
        this.paintCell(graphics, action, frameIndex, x, y, mirrored);
    }

    public final void paint(final Graphics graphics, final int action, final int frameIndex, final int x, final int y, final boolean mirrored) {
        this.paintWithStates(graphics, action, frameIndex, x, y, mirrored, this.cachedStates);
    }

    private void paintCell(final Graphics graphics, final int action, final int frameIndex, final int x, final int y, final boolean mirrored) {
        // actionOffsets gives the action's start in frameData in shorts, and each frame takes two,
        // so frame 3 of an action starting at 40 reads frameData[46]; the low 10 bits are the cell
        // index.
        final int cell = this.frameData[this.actionOffsets[action] + (frameIndex << 1)] & 0x3FF;
        // The cell's entries run from cellOffsets[cell] for cellSizes[cell] entries.
        for (int i = 0; i < this.cellSizes[cell]; ++i) {
            final int entryIndex = this.cellOffsets[cell] + i;
            // Entry layout: bits 28-30 transform, 18-27 image reference, 9-17 x offset, 0-8 y
            // offset.
            final int ref = this.entries[entryIndex] >> 18 & 0x3FF;
            int offsetX = this.entries[entryIndex] >> 9 & 0x1FF;
            int offsetY = this.entries[entryIndex] & 0x1FF;
            int transform = this.entries[entryIndex] >> 28 & 0x7;
            // sign-extend the 9-bit offsets
            if ((offsetX & 0x100) != 0x0) {
                // For example 0x1FE becomes -2, giving offsets in -256..255.
                offsetX |= 0xFFFFFE00;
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
                // Reference 705 reads imageRefs[5] and the sheets of Game.animations[0], so that
                // map must be loaded before any map using such references is painted.
                owner = Game.animations[0];
                indexSlot = ref - 700;
            }
            // Image reference layout: bits 13-15 pick the sheet, bits 0-12 the frame within it.
            final int sheet = owner.imageRefs[indexSlot] >> 13 & 0x7;
            final int frame = owner.imageRefs[indexSlot] & 0x1FFF;
            if (mirrored) {
                // Each transform is swapped with a fixed partner: 0 with 4, 2 with 5, 1 with 6, 3
                // with 7; any other value is kept.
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
                // For these four values the frame's height is used as its drawn width. Either way
                // the entry is reflected around the anchor x: offsetX 10 with width 16 becomes
                // -26, so it spans -26..-10 instead of 10..26.
                if (mirroredTransform == 6 || mirroredTransform == 7 || mirroredTransform == 1 || mirroredTransform == 3) {
                    offsetX = -offsetX - owner.sheets[sheet].getFrameHeight(frame);
                }
                else {
                    offsetX = -offsetX - owner.sheets[sheet].getFrameWidth(frame);
                }
            }
            // Draws only if the entry, padded by its own width and height, can overlap the 240 by
            // 320 area.
            if (x + offsetX + owner.sheets[sheet].getFrameWidth(frame) >= 0 && x + offsetX - owner.sheets[sheet].getFrameWidth(frame) <= 240 && y + offsetY + owner.sheets[sheet].getFrameHeight(frame) >= 0 && y + offsetY - owner.sheets[sheet].getFrameHeight(frame) <= 320) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the position is the frame's
                // top-left corner.
                owner.sheets[sheet].draw(graphics, frame, x + offsetX, y + offsetY, 20, transform);
            }
        }
    }

    /**
     * Reads each sheet's state once and caches it, then returns a fresh copy, so callers can
     * change it and pass it to paintWithStates without altering the cached states.
     */
    private short[] getStates() {
        if (this.cachedStates == null) {
            this.cachedStates = new short[this.sheetCount];
            for (int i = 0; i < this.sheetCount; ++i) {
                this.cachedStates[i] = this.sheets[i].getState();
            }
        }
        final short[] copy = new short[this.cachedStates.length];
        System.arraycopy(this.cachedStates, 0, copy, 0, this.cachedStates.length);
        return copy;
    }

    /**
     * kind 1 gives the cell's body box and kind 2 its hit box, each as four shorts; other kinds
     * give null. cellBoxes holds two bytes per cell, and the byte times four is the start in the
     * box array, e.g. byte 3 reads bodyBoxes[12..15].
     */
    public final short[] getBox(final byte kind, final int action, final int frameIndex) {
        final int cell = this.frameData[this.actionOffsets[action] + (frameIndex << 1)] & 0x3FF;
        int offset = 0;
        switch (kind) {
            case 1: {
                offset = (this.cellBoxes[cell << 1] & 0xFF) << 2;
                System.arraycopy(this.bodyBoxes, offset, TileMap.bodyBoxBuffer, 0, 4);
                return TileMap.bodyBoxBuffer;
            }
            case 2: {
                offset = (this.cellBoxes[(cell << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.hitBoxes, offset, TileMap.hitBoxBuffer, 0, 4);
                return TileMap.hitBoxBuffer;
            }
            default: {
                return null;
            }
        }
    }

    public final boolean hasHitEvent(final int action, final int frameIndex) {
        // Reads the second short of the frame record; any nonzero value counts as a hit event, and
        // the getters below split it into four 4-bit fields.
        return this.frameData[this.actionOffsets[action] + ((frameIndex << 1) + 1)] != 0x0;
    }

    public final int getHitReaction(final int action, final int frameIndex) {
        return this.frameData[this.actionOffsets[action] + ((frameIndex << 1) + 1)] & 0xF;
    }

    public final int getHitHold(final int action, final int frameIndex) {
        return (this.frameData[this.actionOffsets[action] + ((frameIndex << 1) + 1)] & 0xF0) >> 4;
    }

    public final int getHitPush(final int action, final int frameIndex) {
        return (this.frameData[this.actionOffsets[action] + ((frameIndex << 1) + 1)] & 0xF00) >> 8;
    }

    public final int getHitDamage(final int action, final int frameIndex) {
        // The short is sign-extended to int, but the mask keeps only bits 12-15, so the result is
        // 0..15 even when the short is negative.
        return (this.frameData[this.actionOffsets[action] + ((frameIndex << 1) + 1)] & 0xF000) >> 12;
    }

    /**
     * Fields are read in a fixed order that must match the stream: sheets, image references, cell
     * boxes, sizes and offsets, entries, actions, frame records, boxes, then motion data.
     */
    public static TileMap readFrom(final DataInputStream dataInputStream) throws Exception {
        final TileMap tileMap = new TileMap();
        tileMap.sheetCount = dataInputStream.readByte();
        tileMap.sheets = new ImageSheet[tileMap.sheetCount];
        for (int i = 0; i < tileMap.sheetCount; ++i) {
            tileMap.sheets[i] = ImageSheet.read(dataInputStream);
            if (Game.prerender) {
                tileMap.sheets[i].buildGroupImages(true);
            }
        }
        tileMap.imageRefCount = dataInputStream.readShort();
        tileMap.imageRefs = new short[tileMap.imageRefCount];
        for (int j = 0; j < tileMap.imageRefCount; ++j) {
            tileMap.imageRefs[j] = dataInputStream.readShort();
        }
        tileMap.cellCount = dataInputStream.readShort();
        dataInputStream.readFully(tileMap.cellBoxes = new byte[tileMap.cellCount << 1]);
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
        tileMap.actionCount = dataInputStream.readShort();
        dataInputStream.readFully(tileMap.actionMotion = new byte[tileMap.actionCount]);
        dataInputStream.readFully(tileMap.actionFrameCounts = new byte[tileMap.actionCount]);
        tileMap.actionOffsets = new short[tileMap.actionCount + 1];
        for (int i = 0; i < tileMap.actionOffsets.length; ++i) {
            tileMap.actionOffsets[i] = dataInputStream.readShort();
        }
        tileMap.frameCount = dataInputStream.readShort();
        // Two shorts per frame: the cell index and the hit word.
        tileMap.frameData = new short[tileMap.frameCount << 1];
        for (int l = 0; l < tileMap.frameData.length; ++l) {
            tileMap.frameData[l] = dataInputStream.readShort();
        }
        tileMap.bodyBoxCount = dataInputStream.readShort();
        tileMap.hitBoxCount = dataInputStream.readShort();
        tileMap.bodyBoxes = new short[tileMap.bodyBoxCount << 2];
        tileMap.hitBoxes = new short[tileMap.hitBoxCount << 2];
        for (int i = 0; i < tileMap.bodyBoxes.length; ++i) {
            tileMap.bodyBoxes[i] = dataInputStream.readShort();
        }
        for (int i = 0; i < tileMap.hitBoxes.length; ++i) {
            tileMap.hitBoxes[i] = dataInputStream.readShort();
        }
        tileMap.motionCount = dataInputStream.readShort();
        // Five bytes per motion record.
        dataInputStream.readFully(tileMap.motionData = new byte[tileMap.motionCount * 5]);
        // Fills cachedStates from the freshly read sheets before any paint.
        tileMap.getStates();
        return tileMap;
    }

    /**
     * Releases every sheet and drops most arrays; paint and the box and hit queries read those
     * arrays, so they can't be used afterwards.
     */
    public final void release() {
        if (this.sheets != null) {
            for (int i = 0; i < this.sheets.length; ++i) {
                this.sheets[i].release();
            }
            this.sheets = null;
        }
        this.imageRefs = null;
        this.cellBoxes = null;
        this.cellSizes = null;
        this.entries = null;
        this.actionMotion = null;
        this.actionFrameCounts = null;
        this.frameData = null;
        this.bodyBoxes = null;
        this.hitBoxes = null;
        this.motionData = null;
    }
}
