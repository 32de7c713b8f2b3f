/*
 * Runs a mode-driven AI each tick. A one-shot setup loads or defaults its tuning slots. On each
 * tick, a pending hit flag can force mode 8 or mode 9, the sprite moves, and leaving the ground
 * forces mode 8. The switch on mode then steps through modes 0, 3, 5, 4, 6, 7, 8 and 9; delay,
 * which grows by getSpeedScale each tick, serves as the timer. Mode 9 is entered when stats[0] is
 * at most 0 and ends in kill.
 */
package unnamed;

public final class EnemyAi extends Enemy
{
	public final void update()
	{
		decideBehavior();
	}

	private void decideBehavior() {
		// Action 9 at load keeps the loaded values and sets hitHistory[12], so later returns to
		// mode 0 play action 9 rather than 12; any other action gets fixed defaults and starts on
		// action 12. Slot 1 is the retreat and return distance, slot 3 the reach, slots 4 and 5
		// the delay bases, and slot 14 the effect id.
		if (hasFlag(1074266112)) {
			stats[0] = readData(16398);
			hitHistory[1] = readData(16399);
			hitHistory[2] = readData(16400);
			hitHistory[3] = readData(16401);
			hitHistory[4] = readData(16402);
			hitHistory[5] = readData(16403);
			hitHistory[14] = readData(16404);

			if (actionId == 9) {
				hitHistory[12] = 1;
			} else {
				hitHistory[1] = 50;
				hitHistory[2] = 10;
				hitHistory[3] = 30;
				hitHistory[4] = 30;
				hitHistory[5] = 25;
				stats[0] = 30;
				setMode(0);
				playAction(12);
				hitHistory[6] = 1;
			}
			dropToGround();
			setMode(0);
			clearFlag(1074266112);
			return;
		}

		// Without a region (negative actorId), the sprite is removed once it is well off camera.
		if ((actorId < 0) && (isOutsideCam(150, 100))) {
			kill(false);
			return;
		}

		if (!hasFlag(-2147483640)) {
			return;
		}

		Player2 player = Game.player;

		// A non-positive stats[0] picks action 21, 18 or 20 from hitHistory[9] and whether the
		// player is behind. Otherwise mode 8 starts, and action 4 also zeroes stats[0].
		if (hasFlag(1074790400)) {
			clearFlag(1074790400);

			if (stats[0] <= 0) {
				setMode(9);
				if (hitHistory[9] == 1) {
					if (!isBehind(player)) {
						mirror();
					}
					playAction(21);
				} else if (isBehind(player)) {
					playAction(18);
				} else {
					playAction(20);
				}
			} else {
				setMode(8);
				setFlag(1107296256);
				if (actionId == 4) {
					moveFlags &= 0xFEFFFFFF;

					stats[0] = 0;
				}
			}
		}

		move();
		applyPending();

		// Being airborne outside the listed actions forces mode 8, action 5 and a zero stats[0].
		if ((!onGround) && (!turned) && (!ladderBelow) && (actionId != 4) && (actionId != 5) && (actionId != 6) && (actionId != 21) && (actionId != 22)) {
			setMode(8);
			playAction(5);
			moveFlags &= 0xFEFFFFFF;
			stats[0] = 0;
		}

		delay += getSpeedScale();
		boolean inRange = spotsPlayer(facing(), 48);
		boolean overlaps = overlapsWith(player);
		boolean animDone = hasFlag(1140850688);

		// Only a sprite with positive stats[0] competes for the player's side target slot.
		if (stats[0] > 0) {
			claimTarget();
		}
		switch (mode) {
		case 0:
			if ((actionId == 25) && (animDone)) {
				setMode(0);
				playAction(9);
				faceTowards(player);
				hitHistory[6] = 1;
				return;
			}
			if (actionId == 12) {
				// A retreat sets hitHistory[13] and plays 9. Once that animation has finished and
				// delay reaches 90, the sprite mirrors and resumes action 12.
				if (shouldRetreat(hitHistory[1])) {
					playAction(9);
					hitHistory[13] = 1;
					delay = 0;
				}
			} else if (actionId == 9) {
				if ((hitHistory[13] > 0) && (animDone) && (
						delay >= 90)) {
					mirror();
					playAction(12);
					hitHistory[13] = 0;
				}
			}
			if (!animDone) {
				break;
			}
			// Engaging needs a finished animation and either overlap with the player or the player
			// spotted while not on action 10.
			if ((!overlaps) && ((!inRange) || (actionId == 10))) {
				break;
			}
			faceTowards(player);
			setMode(3);
			if (playerInReach(hitHistory[3])) {
				playAction(9);
				// With the default hitHistory[5] of 25, this presets delay to 75, so the mode-3
				// check delay >= hitHistory[5] * 3 already holds.
				delay = (hitHistory[5] * 3);
				hitHistory[6] = 1;
				return;
			}
			if (hitHistory[6] != 0) {
				playAction(9);
				delay = (hitHistory[4] * 3 / 2);
				return;
			}
			playAction(26);
			hitHistory[6] = 1;
			return;
		case 3:
			if (!isBehind(player))
			{
				faceTowards(player);
			}
			if ((actionId == 26) && (animDone)) {
				playAction(11);
				return;
			}
			if ((actionId != 11) && (actionId != 9)) {
				break;
			}
			if (!animDone) {
				break;
			}
			clearFlag(1140850688);
			if (!inRange) {
				setMode(0);
				if (hitHistory[12] > 0) {
					playAction(9);
					return;
				}
				playAction(12);
				return;
			}
			if (playerInReach(hitHistory[3])) {
				if ((actionId == 11) || (delay >= hitHistory[5] * 3)) {
					setMode(6);
					playAction(16);
				}
				return;
			}
			boolean outside = isOutsideArea();
			// hitHistory[11] counts completed mode-7 rounds, and 15360 is 60 pixels in fixed
			// point. The move also needs to stay inside the region with open ground ahead.
			if ((hitHistory[11] >= 2) && (
					Indicator.randomInt(0, 100) > 55) && (
					Math.abs(player.posX - posX) >= 15360) && (
					(!outside) && (
					(!wallAhead) && (groundAhead))))
			{
				setMode(5);
				playAction(13); break;
			}
			// With the default hitHistory[4] of 30, mode 7 waits 90 delay units unless action 11
			// is playing.
			if ((actionId == 11) || (delay >= hitHistory[4] * 3))
			{
				setMode(7);
				if (Indicator.randomInt(0, 100) > 70) {
					playAction(15);
				} else {
					playAction(17);
				}
			}
			break;
		case 5:
		{
			fillBox(2, Sprite.sharedBoxA);

			// Effects spawn only while hitbox 2 has non-zero width and height.
			if ((Sprite.sharedBoxA[0] != Sprite.sharedBoxA[2]) && (Sprite.sharedBoxA[1] != Sprite.sharedBoxA[3])) {
				spawnEffect(hitHistory[14]);
			}
			outside = isOutsideArea();

			// When blocked or outside the region, the sprite re-engages if the player is spotted.
			// Otherwise it enters mode 4 facing resetX, with hurtTimer at 1000 until it arrives.
			if ((outside) || (wallAhead) || (!groundAhead)) {
				if (inRange) {
					setMode(3);
					playAction(9);
				} else {
					setMode(4);
					playAction(12);
					if ((resetX - posX) * facing() < 0) {
						mirror();
					}
					hurtTimer = 1000;
				}
			} else if (!inRange) {
				setMode(0);
				if (hitHistory[12] > 0) {
					playAction(9);
				} else {
					playAction(12);
				}
			} else if (playerInReach(hitHistory[3])) {
				setMode(3);
				playAction(9);
				delay = (hitHistory[5] * 3);
			}
			break;
		}
		case 4:
			// hitHistory[1] is in pixels, so << 8 converts it to fixed point; the default 50 means
			// within 12800 units of resetX.
			if (Math.abs(resetX - posX) <= hitHistory[1] << 8) {
				setMode(0);
				if (hitHistory[12] > 0) {
					playAction(9);
				} else {
					playAction(12);
				}
				hurtTimer = 0;
			}
			break;
		case 6:
			knockBack(player);
			if (animDone) {
				setMode(3);
				playAction(9);
			}
			break;
		case 7:
			fillBox(2, Sprite.sharedBoxA);

			if ((Sprite.sharedBoxA[0] != Sprite.sharedBoxA[2]) && (Sprite.sharedBoxA[1] != Sprite.sharedBoxA[3])) {
				spawnEffect(hitHistory[14]);
			}
			if (animDone) {
				clearFlag(1140850688);
				// hitHistory[10] counts finished animations; every second one ends the round and
				// bumps hitHistory[11].
				hitHistory[10] += 1;
				if (hitHistory[10] >= 2) {
					hitHistory[10] = 0;
					hitHistory[11] += 1;
					setMode(3);
					playAction(9);
				}
			}
			break;
		case 8:
			if (((actionId == 4) || (actionId == 5)) && (isOutsideCam(0, 0))) {
				kill(false);
			}
			if (animDone) {
				hitHistory[6] = 1;
				if (actionId == 2) {
					playAction(8);
				} else if (actionId == 8) {
					playAction(14);
				} else if ((actionId == 4) || (actionId == 5)) {
					if (isOutsideCam(0, 0)) {
						kill(false);
					}
				}
				else if (actionId == 6) {
					kill(false);
				} else if (Indicator.randomInt(0, 100) > 25) {
					setMode(3);
					playAction(9);
				} else {
					faceTowards(player);
					if (playerInReach(hitHistory[3])) {
						setMode(6);
						playAction(16);
						delay = (hitHistory[5] * 3 / 2);
					} else {
						setMode(7);
						if (Indicator.randomInt(0, 100) > 50) {
							playAction(15);
						} else {
							playAction(17);
						}
					}
				}
				clearFlag(1107296256);
			}
			break;
		case 9:
			setFlag(-2147483392);
			if (isOutsideCam(20, 0)) {
				kill(false);
			}
			if (animDone)
			{
				// Action 18 leads to 19 and 20 to 23, and 21 waits for ground before 22; any other
				// finished action removes the sprite.
				if (actionId == 18) {
					playAction(19);
				} else if (actionId == 20) {
					playAction(23);
				} else if (actionId == 21) {
					if (onGround)
					{
						playAction(22);
					}
				} else
					kill(false);
			}
			break;
		default:
			break;
		}
	}

	private boolean isOutsideArea()
	{
		boolean outside = false;

		if (actorId >= 0)
		{
			Sprite.readBox(actorId, Sprite.sharedBoxA);

			// Only sprites with a region can be outside; x at or past either side edge of the
			// region counts.
			if ((this.posX >> 8 <= Sprite.sharedBoxA[0]) || (this.posX >> 8 >= Sprite.sharedBoxA[2])) {
				outside = true;
			}
		}
		return outside;
	}

	private void spawnEffect(int effect) {
		fillBox(2, Sprite.sharedBoxA);
		// The effect spawns at hitbox 2's centre in fixed point, since (x0 + x2) << 7 is half the
		// sum times 256.
		Sprite.spawnAt(91, effect, (Sprite.sharedBoxA[0] + Sprite.sharedBoxA[2] << 7), (Sprite.sharedBoxA[1] + Sprite.sharedBoxA[3] << 7), hasFlag(-2147483647));
	}
}
