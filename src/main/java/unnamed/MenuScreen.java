/*
 * Shows a scripted prompt when the player touches this sprite's trigger box. It can draw a
 * message, pin itself to another actor, set Player2.paused until a chosen key is pressed, and play
 * enter, wait and exit actions chosen by params[1]. States run 0 (waiting for overlap), 2
 * (entering), 1 (waiting for the key or timer) and 3 (exiting), after which the sprite kills
 * itself.
 */
package unnamed;

public final class MenuScreen extends ScriptedSprite {

    @Override
    public final void update() {
        runState();
    }

    private void runState() {
        // This tick reads the four parameters and forces state 0. A params[3] of -1 skips the
        // message, and a negative params[0] or params[2] skips the actor or key step.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = readData(16399); // target actor
            params[1] = readData(16398); // state enter action
            params[2] = readData(16400); // next key
            params[3] = readData(16401); // dialogue id
            state = 0;
            return;
        }
        switch (state) {
            case 0: // Idle
                // The trigger box is read by actorId and compared with the player's box 1.
                Sprite.readBox(this.actorId, Sprite.sharedBoxA);
                Game.player.fillBox(1, Sprite.sharedBoxB);
                if (Indicator.rectsOverlap(Sprite.sharedBoxA, Sprite.sharedBoxB)) {
                    if (params[3] != -1) {
                        // The message is wrapped at 120 and drawn with the fixed arguments 55, 140
                        // and 130, and a last argument of lines times lineHeight. Example: three
                        // lines at lineHeight 12 give 36.
                        String currentLine = Layout.messages[params[3]];
                        Game.wrappedLines = Game.wrapText(
                            currentLine, Layout.font, 120
                        );
                        Game.drawTextBlock(
                            Game.wrappedLines,
                            55, 140, 130, Game.wrappedLines.length * Layout.lineHeight
                        );
                    }
                    Sprite actor = null;
                    if (params[0] >= 0) {
                        // actorSlots maps the actor index to a pool slot. A negative slot leaves
                        // actor null, so the sprite keeps its own position; otherwise it sits at
                        // the actor's position offset by box[10] and box[11].
                        if (Game.actorSlots[params[0]] >= 0) {
                            actor = Game.pool[Game.actorSlots[params[0]]];
                        }
                        if (actor != null) {
                            posX = actor.posX + (actor.box[10] << 8);
                            posY = actor.posY + (actor.box[11] << 8);
                        }
                    }
                    if (params[2] >= 0) {
                        Player2.paused = true;
                    }
                    // Each params[1] value picks the actions for entering, waiting and exiting: 0
                    // uses 0, 1, 2; 1 uses 6, 7, 8; 2 uses 3, 1, 5. Any other value leaves state 0
                    // unchanged.
                    if (params[1] == 0) {
                        setMode(2);
                        playAction(0);
                    } else if (params[1] == 1) {
                        setMode(2);
                        playAction(6);
                    } else if (params[1] == 2) {
                        setMode(2);
                        playAction(3);
                    }
                }
                break;
            case 1: // Waiting for key
                // While paused, tickCount is held at 0 until the key at bit params[2] is pressed.
                // The press unpauses, calls updatePlay and sets tickCount to 36, the value passed
                // to tickCounter below.
                if (params[2] >= 0 && Player2.paused) {
                    if (InputState.isPressed(1 << params[2])) {
                        Player2.paused = false;
                        Game.player.updatePlay();
                        tickCount = 36;
                    } else {
                        tickCount = 0;
                    }
                }
                if (tickCounter(36)) {
                    setMode(3);
                    if (params[1] == 0) {
                        playAction(2);
                    } else if (params[1] == 1) {
                        playAction(8);
                    } else if (params[1] == 2) {
                        playAction(5);
                    }
                }
                break;
            case 2: // Entering
            case 3: // Exiting
                 // Both transition states wait for flag 1140850688. Entering moves to state 1 with
                 // its wait action, and exiting kills the sprite.
                 if (hasFlag(1140850688)) {
                     if (state == 2) {
                         setMode(1);
                         if (params[1] == 0 || params[1] == 2) {
                             playAction(1);
                         } else if (params[1] == 1) {
                             playAction(7);
                         }
                     } else {
                         kill(false);
                     }
                 }
                 break;
        }
    }
}
