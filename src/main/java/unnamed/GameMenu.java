/*
 * Runs the menu screens, pushed onto a stack of state ids: the main menu, scrolling help and
 * credits text, and a list of reward items. Class loading reads sprite tables and images from two
 * binary resources and builds a table of hit boxes keyed by packed frame ids. update() runs the
 * input logic of the state on top of the stack, while renderStack draws every stacked state from
 * the bottom up. Cursors are plain byte arrays moved by InputState presses, and pushState resets
 * the data of the state it enters.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
    /**
     * Sub image records read from the data resource; index 0 holds an image index into images, and
     * a negative value there marks the record as a hit box rather than a drawable piece.
     */
    public static short[][] subImages;
    /**
     * Indexed [id][state][frame]; each frame is a run of short triples (sub image index, x offset,
     * y offset) measured from a centre point.
     */
    public static short[][][][] frameSets;

    // hit boxes keyed by String.valueOf(id << 16 | state << 8 | frame)
    private static Hashtable hitBoxMap;

    /**
     * Rect layout shared by the drawing helpers: [1] x, [2] y, [3] width, [4] height; this one
     * covers the full 240x320 screen.
     */
    private static final int[] screenRect = { 0, 0, 0, 240, 320 };

    /**
     * Filled by readPicInfo at the slot index stored in the resource, so unlisted slots stay null.
     */
    public static Image[] images = new Image[15];

    public static final int STATE_MAIN_MENU = 0,
            STATE_CONTROLS_HELP = 1,
            STATE_CREDITS = 3,
            STATE_ITEMS = 103;

    /**
     * -1 when the stack is empty.
     */
    public static int currentState;

    /**
     * Slots at or below stackTop are live; stackTop is -1 when no state is pushed.
     */
    private static int[] stateStack = new int[15];
    private static int stackTop = -1;

    private static final String[] tabNames = { "xx", "yy" };
    private static byte[] tabCursor;

    private static final String[] mainMenuLabels = { "新游戏", "继续", "帮助", "关于", "退出" };
    public static byte[] mainCursor;
    private static boolean exitConfirm;

    /**
     * Rect in the screenRect layout in which the help and credits text is clipped and scrolled.
     */
    public static int[] textPanel = { -1, 20, 20, 200, 280 };

    /**
     * Vertical offset added to the scrolling text; it starts at the panel height and drops by 3 on
     * each draw.
     */
    private static int scrollY;

    /**
     * One String array per reward item, copied in updateScreen when STATE_ITEMS is entered.
     */
    private static String[][] items;

    private static byte[] itemCursor;

    /**
     * Order matters: buildHitBoxes walks subImages and frameSets, so both resources must be read
     * first.
     */
    static
    {
        currentState = -1;

        // initialize the state stack
        for (int i = stateStack.length - 1; i >= 0; --i) stateStack[i] = -1;

        readDataInfo();
        readPicInfo();
        buildHitBoxes();

        tabCursor = new byte[3];
        initCursor(tabCursor, tabNames.length, 0);
        mainCursor = new byte[3];
        initCursor(mainCursor, mainMenuLabels.length, 0);

        // With a count of 0 the grid has zero rows, so moveCursor ignores directions until
        // updateScreen rebuilds it for the real item count.
        itemCursor = new byte[7];
        initGrid(itemCursor, 0, 4, (byte) -1, (byte) 3);
    }

    /**
     * Grid cursor layout: [0] column, [1] row, [2] row count, [3] columns per row,
     * [4] columns in the last row, [5] and [6] extra data.
     */
    private static void initGrid(byte[] cursor, int count, int columns, byte data0, byte data1) {
        cursor[0] = 0;
        cursor[1] = 0;
        // Rounds rows up: with count 10 and 4 columns, 10/4 = 2, the remainder 2 adds a row,
        // giving 3 rows with 2 cells in the last.
        byte rows = (byte) (count / columns);
        if ((count % columns) != 0) rows++;
        cursor[2] = rows;
        cursor[3] = (byte) columns;

        byte lastRow = (byte) (count % columns);
        // A full last row gets the whole column count, so count 8 gives rows 2 and lastRow 4;
        // count 0 leaves rows 0 and lastRow 0.
        if ((count != 0) && ((count % columns) == 0)) lastRow = cursor[3];
        cursor[4] = lastRow;

        cursor[5] = data0;
        cursor[6] = data1;
    }

    /**
     * Direction 2 steps forward and direction 1 back through the grid, wrapping across rows and
     * from the end to the start. Returns -1 or -2 for the 20480 or 8192 masks, which are only
     * checked when no direction was pressed, otherwise 0.
     */
    private static int moveCursor(byte[] cursor) {
        if (InputState.isPressed(2)) {
            // With no rows there is nothing to select.
            if (cursor[2] <= 0) return 0;
            cursor[0]++;
            // The last row may be shorter, so the wrap point comes from rowLength.
            if (cursor[0] > rowLength(cursor) - 1) {
                cursor[0] = 0;
                cursor[1]++;
                if (cursor[1] > cursor[2] - 1) {
                    cursor[1] = 0;
                }
            }
        } else if (InputState.isPressed(1)) {
            if (cursor[2] <= 0) return 0;
            cursor[0]--;
            if (cursor[0] < 0) {
                cursor[1]--;
                if (cursor[1] < 0) {
                    // Stepping back from the first cell jumps to the last cell of the last row,
                    // using the last row's own length.
                    cursor[1] = (byte) (cursor[2] - 1);
                    cursor[0] = (byte) (cursor[4] - 1);
                } else {
                    cursor[0] = (byte) (cursor[3] - 1);
                }
            }
        } else {
            if (InputState.isPressed(20480)) return -1;
            if (InputState.isPressed(8192)) return -2;
        }
        return 0;
    }

    /**
     * Only the last row uses the stored last row length, for example 2 cells in a 10-item,
     * 4-column grid.
     */
    private static byte rowLength(byte[] cursor) {
        if (cursor[1] != cursor[2] - 1) {
            return cursor[3];
        } else return cursor[4];
    }

    private static byte cursorIndex(byte[] cursor) {
        // Row-major index: row 2, column 1 with 4 columns gives 2*4+1 = 9.
        return (byte) (cursor[1] * cursor[3] + cursor[0]);
    }

    /**
     * Linear cursor layout: [0] index, [1] item count, [2] key layout.
     */
    private static void initCursor(byte[] cursor, int count, int keyLayout) {
        cursor[0] = 0;
        cursor[1] = (byte) count;
        cursor[2] = (byte) keyLayout;
    }

    /**
     * Key layout 0 moves with masks 4 and 8, layout 1 with masks 1 and 2; the index wraps both
     * ways, so with 5 items moving back from 0 gives 4. The confirm and back masks are checked
     * after movement, and -1 wins when both are pressed.
     */
    private static int moveLinearCursor(byte[] cursor) {
        int ret = 0;

        if ((cursor[2] == 0 && InputState.isPressed(4))
                || (cursor[2] == 1 && InputState.isPressed(1))) {
            cursor[0] = (--cursor[0] < 0) ? (byte) (cursor[1] - 1) : cursor[0];
        }

        if ((cursor[2] == 0 && InputState.isPressed(8))
                || (cursor[2] == 1 && InputState.isPressed(2))) {
            cursor[0] = (++cursor[0] > cursor[1] - 1) ? 0 : cursor[0];
        }

        if (InputState.isPressed(20480)) {
            ret = -1;
        } else if (InputState.isPressed(8192)) {
            ret = -2;
        }
        return ret;
    }

    /**
     * Looks up the hit boxes of a packed frame id.
     */
    private static int[][] lookupRegions(int frameKey) {
        return (int[][]) hitBoxMap.get(String.valueOf(frameKey));
    }

    /**
     * Builds the hit box table from the sub images marked with a negative image index.
     */
    private static void buildHitBoxes() {
        hitBoxMap = new Hashtable();

        // a table < sub image index, sub image data >
        Hashtable hitBoxImages = new Hashtable();

        // Records are keyed by their index as a string, matching how frame triples refer to sub
        // images.
        for (int i = 0; i < subImages.length; i++) {
            if (subImages[i][0] < 0)
                hitBoxImages.put(String.valueOf(i), subImages[i]);
        }

        // Without hit box records no frame can produce boxes, so the table stays empty.
        if (hitBoxImages.size() == 0) return;

        for (int id = 0; id < frameSets.length; id++) {
            for (int state = 0; state < frameSets[id].length; state++) {
                for (int frame = 0; frame < frameSets[id][state].length; frame++) {
                    Vector boxes = new Vector();
                    int frameLen = frameSets[id][state][frame].length / 3;
                    // A frame shorter than three shorts still has its first entry checked once.
                    int cnt = (frameLen == 0) ? 1 : frameLen;
                    for (int i = 0; i < cnt; ++i) {
                        String key = String.valueOf(frameSets[id][state][frame][(i * 3) + 0]);
                        if (hitBoxImages.containsKey(key)) {
                            short[] boxImage = (short[]) hitBoxImages.get(key);

                            short boxId = boxImage[0];
                            short boxW = boxImage[4];
                            short boxH = boxImage[5];
                            short centerX = frameSets[id][state][frame][(i * 3) + 1];
                            short centerY = frameSets[id][state][frame][(i * 3) + 2];

                            // Frame offsets are relative to the screen centre, so 120 and 160 turn
                            // them into top-left screen coordinates; for example centerX 10 with
                            // width 40 gives 10 - 20 + 120 = 110. Width and height come from
                            // record slots 4 and 5.
                            boxes.addElement(new int[] { boxId,
                                    centerX - (boxW >> 1) + 120,
                                    centerY - (boxH >> 1) + 160, boxW, boxH });
                        }
                    }
                    // Frames with no hit boxes get no entry, so lookups for them return null.
                    if (boxes.size() != 0) {
                        int[][] boxArray = new int[boxes.size()][5];

                        for (int i = 0; i < boxArray.length; ++i) {
                            boxArray[i] = (int[]) boxes.elementAt(i);
                        }

                        // Packs into one int, e.g. id 2, state 1, frame 3 gives 131072 + 256 + 3 =
                        // 131331; drawSprites unpacks each field with 0xFF, so each must stay
                        // below 256.
                        int mapID = ((id << 16) | (state << 8) | (frame));

                        hitBoxMap.put(String.valueOf(mapID), boxArray);
                    }
                }
            }
        }
    }

    /**
     * Draws the pieces of the packed frame id (id << 16 | state << 8 | frame),
     * centred on the given rectangle.
     */
    private static void drawSprites(Graphics g, int frameKey, int[] rect) {
        final int id = (frameKey >> 16) & 0xFF;
        final int state = (frameKey >> 8) & 0xFF;
        final int frame = frameKey & 0xFF;

        // Pieces are laid out around the rectangle's centre, (120, 160) for screenRect.
        int dstX = rect[1] + (rect[3] >> 1);
        int dstY = rect[2] + (rect[4] >> 1);
        short[] pieces = frameSets[id][state][frame];
        int ii = 0;

        while (ii < pieces.length) {
            short sid = pieces[ii++];
            short[] slice;

            // hit box entries are skipped
            if ((slice = subImages[sid])[0] < 0) {
                // Skips the two offset shorts so the next read lands on the following triple.
                ii++;
                ii++;
                continue;
            }

            // A sixth record value, when present, is passed as the drawRegion transform; otherwise
            // 0.
            short transform = (slice.length > 5) ? slice[5] : 0;
            short offX = pieces[ii++];
            short offY = pieces[ii++];

            if (images[slice[0]] == null) {
                System.out.println("UI image=null! subImgID=" + sid);
                System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
            }

            // Each piece is centred on centre plus offset: offX -10 and width 30 on screenRect
            // gives x = 120 - 10 - 15 = 95.
            MainCanvas.drawRegion(g, images[slice[0]], slice[1], slice[2], slice[3], slice[4],
                    dstX + offX - (slice[3] >> 1),
                    dstY + offY - (slice[4] >> 1),
                    Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    private static void drawFrame(Graphics g, int frameKey) {
        drawSprites(g, frameKey, screenRect);
    }

    /**
     * Returns the anchor point inside frameRect for the given Graphics anchor.
     */
    private static int[] layoutFrame(int[] frameRect, int anchor) {
        // Any anchor not listed below leaves the point at (0, 0).
        final int[] pt = new int[2];

        switch (anchor) {
        case Graphics.VCENTER | Graphics.HCENTER:
            pt[0] = frameRect[1] + (frameRect[3] >> 1);
            pt[1] = frameRect[2] + (frameRect[4] >> 1);
            break;
        case Graphics.VCENTER | Graphics.LEFT:
            pt[0] = frameRect[1];
            pt[1] = frameRect[2] + (frameRect[4] >> 1);
            break;
        case Graphics.VCENTER | Graphics.RIGHT:
            pt[0] = frameRect[1] + frameRect[3];
            pt[1] = frameRect[2] + (frameRect[4] >> 1);
            break;
        case Graphics.TOP | Graphics.HCENTER:
            pt[0] = frameRect[1] + (frameRect[3] >> 1);
            pt[1] = frameRect[2];
            break;
        case Graphics.TOP | Graphics.LEFT:
            pt[0] = frameRect[1];
            pt[1] = frameRect[2];
            break;
        case Graphics.TOP | Graphics.RIGHT:
            pt[0] = frameRect[1] + frameRect[3];
            pt[1] = frameRect[2];
            break;
        case Graphics.BOTTOM | Graphics.HCENTER:
            pt[0] = frameRect[1] + (frameRect[3] >> 1);
            pt[1] = frameRect[2] + frameRect[4];
            break;
        case Graphics.BOTTOM | Graphics.LEFT:
            pt[0] = frameRect[1];
            pt[1] = frameRect[2] + frameRect[4];
            break;
        case Graphics.BOTTOM | Graphics.RIGHT:
            pt[0] = frameRect[1] + frameRect[3];
            pt[1] = frameRect[2] + frameRect[4];
            break;
        case Graphics.BASELINE | Graphics.HCENTER:
            pt[0] = frameRect[1] + (frameRect[3] >> 1);
            // Baseline anchoring uses the vertical centre shifted by Language.CJK_BASELINE_OFFSET.
            pt[1] = frameRect[2] + (frameRect[4] >> 1) + Language.CJK_BASELINE_OFFSET;
            break;
        default:
            break;
        }

        return pt;
    }

    /**
     * Draws text wrapped to the width of boxRect; '&' starts a new line.
     * Returns the y below the last drawn line, or 0 when nothing was drawn.
     */
    private static int drawWrappedText(Graphics g, String text, int offsetY, int[] boxRect, int align) {
        String line = null;
        int lineWidth = 0;
        int x = boxRect[1];
        int y = boxRect[2];
        int maxWidth = boxRect[3];
        int bottom = 0;
        int lineStart = 0;
        final char lineBreak = '&';

        for (int i = 0; i < text.length(); ++i) {
            // Width is summed one character at a time with the current font, so a line is cut at
            // the first character that overflows maxWidth.
            lineWidth += g.getFont().charWidth(text.charAt(i));

            if (text.charAt(i) == lineBreak) {
                line = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                // Stepping back excludes the overflowing character from this line; the loop's ++i
                // brings it back as the first character measured for the next line.
                --i;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                // Emits whatever remains after the last break or cut; a trailing '&' was already
                // handled by the first branch, so no empty line follows it.
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null) {
                g.setClip(boxRect[1], boxRect[2], boxRect[3], boxRect[4]);
                // Each line gets its own row rectangle of Layout.lineHeight, so the anchor places
                // it within that row.
                int[] pt = layoutFrame(new int[] { -1, x, y, boxRect[3], Layout.lineHeight }, align);
                g.drawString(line, pt[0], pt[1] + offsetY, align);
                // bottom ignores offsetY, so the return value is boxRect[2] plus the line count
                // times lineHeight.
                bottom = y += Layout.lineHeight;
                line = null;
                // Restores the full 240x320 clip after each line.
                g.setClip(0, 0, 240, 320);
            }
        }
        return bottom;
    }

    public static void update() {
        updateState(currentState);
    }

    public static void renderStack(Graphics g) {
        // Bottom to top, so later states paint over earlier ones.
        for (int i = 0; i <= stackTop; ++i) {
            drawState(g, stateStack[i]);
        }
    }

    public static void pushState(int state) {
        boolean exist = false;

        // A state already on the stack is not pushed twice: the stack is cut back to it, dropping
        // every state above. With stack [0, 1], pushing 0 leaves [0].
        for (int i = 0; i <= stackTop; ++i) {
            // looking for the state in the stack and move it back to the top
            if (stateStack[i] == state) {
                exist = true;
                stackTop = i;
                currentState = stateStack[stackTop];
                break;
            }
        }

        if (!exist) {
            currentState = state;
            stateStack[++stackTop] = currentState;
        }
        // Runs in both cases, so re-entering a state resets its scroll or item list too.
        updateScreen(currentState);
    }

    private static void popState() {
        stackTop--;
        if (stackTop >= 0) {
            currentState = stateStack[stackTop];
            return;
        }
        currentState = -1;
        // Popping an empty stack keeps stackTop at -1.
        if (stackTop < -1) {
            stackTop = -1;
        }
    }

    private static final void updateMainMenu() {
        // While the exit question is shown, only the 20480 and 8192 masks are read and the cursor
        // does not move.
        if (exitConfirm) {
            if (InputState.isPressed(20480)) {
                popState();
                MainCanvas.exitGame();
                return;
            }
            if (InputState.isPressed(8192)) {
                exitConfirm = false;
            }
            return;
        }

        // Only the -1 result is acted on; the 8192 result does nothing on this screen.
        final int action = moveLinearCursor(mainCursor);

        switch (action) {
        case -1:
            switch (mainCursor[0]) {
            case 0:
            case 1:
                // Choices 0 and 1 both just leave the menu, handing control back to whatever
                // follows an empty stack.
                popState();
                break;
            case 2:
                // Popping first frees the menu's slot, so the help screen replaces it instead of
                // stacking above it.
                popState();
                pushState(STATE_CONTROLS_HELP);
                break;
            case 3:
                popState();
                pushState(STATE_CREDITS);
                break;
            case 4:
                exitConfirm = true;
                break;
            default:
            }
            break;
        default:
        }
    }

    private static final void drawMainMenu(Graphics g) {
        // Only the selected label is drawn, over the background image in slot 9.
        g.drawImage(images[9], 120, 160, Graphics.VCENTER | Graphics.HCENTER);

        g.setColor(0x00FFFFFF);
        g.drawString(mainMenuLabels[mainCursor[0]], 120, 307,
                Graphics.BOTTOM | Graphics.HCENTER);

        if (exitConfirm) {
            g.setColor(0x00FFFFFF);
            g.drawString("退出游戏吗？", 120, 160,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    private static final void resetHelpScroll() {
        // Starting at the panel height puts the first line at the panel's bottom edge (20 + 280 =
        // 300), so the text scrolls up into view.
        scrollY = textPanel[4];
    }

    private static final void handleHelpBack() {
        if (InputState.isPressed(8192) || InputState.isPressed(32768)) {
            // Replaces the help state with the main menu.
            popState();
            pushState(STATE_MAIN_MENU);
        }
    }

    private static final void drawControlsHelp(Graphics g) {
        g.setColor(0x00FFFFFF);
        // The pre-decrement moves the text up 3 pixels per draw before it is drawn.
        final int rangeY = drawWrappedText(g,
                "　　　主菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　　战斗菜单操作&方向键：移动选项&左软键：确定&右软键：返回&0键查看怪物血和名称&#键关闭打开快捷面板与小地图&　　　游戏操作&2,4,6,8键及方向键：&四方向移动&5键及中间键：攻击和对话&1、3、7、9、*键快捷补药及施放技能&左软键：游戏菜单&右软键：游戏帮助&",
                scrollY -= 3, textPanel, Graphics.TOP | Graphics.LEFT);

        // restart the scroll once all text has passed
        if (-scrollY > rangeY) scrollY = textPanel[4];
    }

    private static final void resetCreditsScroll() {
        scrollY = textPanel[4];
    }

    private static final void handleCreditsBack() {
        if (InputState.isPressed(8192) || InputState.isPressed(32768)) {
            // Replaces the credits state with the main menu.
            popState();
            pushState(STATE_MAIN_MENU);
        }
    }

    private static final void drawCredits(Graphics g) {
        g.setColor(0x00FFFFFF);
        // Same scrolling as the help text, but each line is centred on its row's baseline.
        final int rangeY = drawWrappedText(g,
                "示例游戏公司&www.studio.example&010-00000000&help@studio.example&制作人员&策划：张三&程序：李四　王五　赵六&美术：孙七&测试：周八",
                scrollY -= 3, textPanel, Graphics.BASELINE | Graphics.HCENTER);

        // restart the scroll once all text has passed
        if (-scrollY > rangeY) scrollY = textPanel[4];
    }

    public static final void drawScreen(Graphics g, int frameKey) {
        // The frame must have at least two hit boxes; the second one's rect is filled and shaded
        // as the background before the frame's pieces are drawn on top.
        int[][] hitbox = getHitBoxes(frameKey);
        int[] rect = hitbox[1];

        g.setColor(0x001D4D5B);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);

        Indicator.drawGradientBar(g, rect,
                0x00000922,
                0x00184262,
                true);

        drawFrame(g, frameKey);
    }

    /**
     * Get the hit boxes of one packed frame id; each entry is
     * { sub image id, x, y, width, height }.
     */
    public static final int[][] getHitBoxes(int frameKey) {
        return lookupRegions(frameKey);
    }

    private static void updateScreen(int state) {
        switch (state) {
        case STATE_MAIN_MENU:
            break;
        case STATE_CONTROLS_HELP:
            resetHelpScroll();
            break;
        case STATE_CREDITS:
            resetCreditsScroll();
            break;
        case STATE_ITEMS:
            // Copies each Vector row from ItemMenu.rewardItems into a String array, then rebuilds
            // the grid for the new count with 4 columns.
            items = new String[ItemMenu.rewardItems.size()][];
            for (int i = 0; i < items.length; i++) {
                Vector entry = (Vector) ItemMenu.rewardItems.elementAt(i);
                items[i] = new String[entry.size()];
                entry.copyInto(items[i]);
            }
            initGrid(itemCursor, items.length, 4, (byte) -1, (byte) 3);
            break;
        default:
        }
    }

    private static void updateState(int state) {
        switch (state) {
        case STATE_MAIN_MENU:
            updateMainMenu();
            break;
        case STATE_CONTROLS_HELP:
            handleHelpBack();
            break;
        case STATE_CREDITS:
            handleCreditsBack();
            break;
        case STATE_ITEMS:
            handleItemUse();
            break;
        default:
        }
    }

    private static void drawState(Graphics g, int state) {
        switch (state) {
        case STATE_MAIN_MENU:
            drawMainMenu(g);
            break;
        case STATE_CONTROLS_HELP:
            drawControlsHelp(g);
            break;
        case STATE_CREDITS:
            drawCredits(g);
            break;
        case STATE_ITEMS:
            drawItemList(g);
            break;
        default:
        }
    }

    private static void readDataInfo() {
        try {
            // A resource path with a leading slash is resolved from the root of the class path.
            DataInputStream d = new DataInputStream("".getClass().getResourceAsStream("/bin/uidata_n73.bin"));

            // Each level starts with a short count, and each sub image is prefixed by its own
            // length.
            subImages = new short[d.readShort()][];
            for (int i = 0; i < subImages.length; ++i) {
                subImages[i] = new short[d.readShort()];
                for (int j = 0; j < subImages[i].length; ++j) {
                    subImages[i][j] = d.readShort();
                }
            }

            frameSets = new short[d.readShort()][][][];
            for (int id = 0; id < frameSets.length; ++id) {
                frameSets[id] = new short[d.readShort()][][];
                for (int state = 0; state < frameSets[id].length; ++state) {
                    frameSets[id][state] = new short[d.readShort()][];
                    for (int frame = 0; frame < frameSets[id][state].length; ++frame) {
                        frameSets[id][state][frame] = new short[d.readShort()];
                        for (int i = 0; i < frameSets[id][state][frame].length; ++i) {
                            frameSets[id][state][frame][i] = d.readShort();
                        }
                    }
                }
            }

            d.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }
    }

    private static void readPicInfo() {
        try {
            DataInputStream d = new DataInputStream("".getClass().getResourceAsStream("/bin/uires.bin"));

            // The first short sizes the table, the second gives how many (index, length, bytes)
            // entries follow.
            byte[][] pics = new byte[d.readShort()][];
            short count = d.readShort();
            for (int i = 0; i < count; i++) {
                short index = d.readShort();
                int newLen = d.readInt();
                byte[] newImageData = new byte[newLen];
                d.readFully(newImageData);
                pics[index] = newImageData;
                // A failed decode is logged and leaves that slot null, while later images still
                // load.
                try {
                    images[index] = Image.createImage(pics[index], 0, pics[index].length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            d.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    private static final void handleItemUse() {
        final int action = moveCursor(itemCursor);
        switch (action) {
        // Closes the list and returns the canvas to Game.STATE_PLAY.
        case -2:
            popState();
            MainCanvas.setState(Game.STATE_PLAY);
            break;
        case -1:
            // With no items, confirming only closes the list; otherwise fields 3 and 1 of the
            // selected row are parsed as ints and passed to ItemMenu.addItem.
            if (items.length > 0) {
                byte i = cursorIndex(itemCursor);

                ItemMenu.addItem(
                        Integer.parseInt(items[i][3]),
                        Integer.parseInt(items[i][1]));
            }
            popState();
            break;
        default:
        }
    }

    private static final void drawItemList(Graphics g) {
        // One item per text row; the selected item is drawn in red, with fields 0, 1 and 2 placed
        // left, centre and right.
        for (int i = 0; i < items.length; ++i) {
            g.setColor(i == cursorIndex(itemCursor) ? 0x00FF0000 : 0x00FFFFFF);
            g.drawString(items[i][0], 0, i * Language.CJK_HEIGHT, Graphics.TOP | Graphics.LEFT);
            g.drawString(items[i][2], 240, i * Language.CJK_HEIGHT, Graphics.TOP | Graphics.RIGHT);
            g.drawString(items[i][1], 120, i * Language.CJK_HEIGHT, Graphics.TOP | Graphics.HCENTER);
        }

        if (items.length == 0) {
            g.setColor(0x00FFFFFF);
            g.drawString("没有药品可使用！", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
