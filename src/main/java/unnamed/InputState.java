/*
 * Tracks key state as bitmasks. enqueue buffers masks in a small ring, and each advance call takes
 * one buffered mask, or currentKeys when the ring is empty, to derive held keys, newly pressed
 * keys and double taps. The query methods only read what advance computed, and keyCodeToMask turns
 * key codes into those bits.
 */
package unnamed;

public final class InputState {

    public static int heldKeys;
    public static int pressedKeys;
    public static int tappedKeys;
    public static int firstTapKeys;
    public static int ticksSinceTap;
    public static int currentKeys;

    /**
     * The ring has six slots; one always stays empty so that full can be told from empty, so it
     * holds at most five masks.
     */
    private static int[] keyQueue = new int[6];
    private static int queueHead;
    private static int queueTail;

    public static void reset() {
        heldKeys = 0;
        pressedKeys = 0;
        tappedKeys = 0;
        firstTapKeys = 0;
        ticksSinceTap = 0;
        currentKeys = 0;
        for (int index = 0; index < keyQueue.length; index++) {
            keyQueue[index] = 0;
        }
        queueTail = 0;
        queueHead = 0;
    }

    public static boolean enqueue(int key) {
        // The ring is full when the advanced head would meet the tail; the mask is then dropped
        // and false returned.
        if ((queueHead + 1) % keyQueue.length == queueTail) {
            return false;
        }
        keyQueue[queueHead] = key;
        queueHead = (queueHead + 1) % keyQueue.length;
        return true;
    }

    private static int dequeue() {
        if (queueHead == queueTail) {
            return currentKeys;
        }
        int key = keyQueue[queueTail];
        queueTail = (queueTail + 1) % keyQueue.length;
        return key;
    }

    public static void advance() {
        int next = dequeue();
        // Pressed bits are the bits of the new mask that were not held before. Example: held
        // 0b0101 and next 0b0110 give pressed 0b0010.
        pressedKeys = (~heldKeys) & next;
        heldKeys = next;
        ticksSinceTap++;
        if (pressedKeys != 0) {
            // A press becomes a double tap only when the same pressed mask repeats within 3
            // advances of the first press; otherwise it starts a new first tap. tappedKeys is
            // cleared by the next advance.
            if (firstTapKeys == 0 || ticksSinceTap >= 4 || firstTapKeys != pressedKeys) {
                firstTapKeys = pressedKeys;
                tappedKeys = 0;
                ticksSinceTap = 0;
            } else {
                tappedKeys = pressedKeys;
                firstTapKeys = 0;
            }
        } else if (tappedKeys != 0) {
            tappedKeys = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static boolean anyPressed() {
        return pressedKeys != 0;
    }

    public static boolean isTapped(int mask) {
        return (tappedKeys & mask) != 0;
    }

    public static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    // Negative key codes map like their positive counterparts
    public static int keyCodeToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Unlisted codes return 0 and so set no bit.
        switch (keyCode) {
            case 1:  case 50:    return 1;
            case 2:  case 56:    return 2;
            case 3:  case 52:    return 4;
            case 4:  case 54:    return 8;
            case 5:  case 53:    return 16384;
            case 6:              return 4096;
            case 7:              return 8192;
            case 11:             return 32768;
            case 35:             return 2048;
            case 42:             return 1024;
            case 48:             return 16;
            case 49:             return 32;
            case 51:             return 64;
            case 55:             return 256;
            case 57:             return 512;
            default:             return 0;
        }
    }
}
