/*
 * When the player's box overlaps this sprite's region box, the player gets the zone's kind,
 * facing, position and bounds. The left, right and top bounds are stored in fixed point.
 */
package unnamed;

public final class FollowAi extends Enemy
{
	public final void update()
	{
		markPlayerInZone();
	}

	private void markPlayerInZone() {
		if (hasFlag(1074266112)) {
			// Action 3 snaps the sprite one pixel above its region's top.
			if (actionId == 3) {
				Sprite.readBox(actorId, Sprite.sharedBoxA);
				posY = (Sprite.sharedBoxA[1] - 1 << 8);
			}
			clearFlag(1074266112);
		}
		Player2 player = Game.player;

		Sprite.readBox(actorId, Sprite.sharedBoxA);

		if (actionId == 3) {
			Sprite.sharedBoxA[1] -= 2;
		}
		player.fillBox(1, Sprite.sharedBoxB);
		// Continues only for action 4 while the player is in mode 20, or for another action while
		// the player is not yet inZone.
		if (((player.inZone) || (actionId == 4)) && (
				(actionId != 4) || (player.mode != 20))) {
			return;
		}
		if (!Indicator.rectsOverlap(Sprite.sharedBoxA, Sprite.sharedBoxB)) {
			return;
		}
		// With the player in mode 5 or 6, action 3 needs the box tops within 20 pixels.
		if ((actionId == 3) && ((player.mode == 5) || (player.mode == 6)) && (
				Math.abs(Sprite.sharedBoxA[1] - Sprite.sharedBoxB[1]) > 20)) {
			return;
		}

		player.inZone = true;
		player.zoneKind = actionId;
		player.zoneFacing = facing();
		player.zoneX = posX;
		player.zoneY = posY;
		player.limitLeft = (Sprite.sharedBoxA[0] << 8);
		player.minY = (Sprite.sharedBoxA[1] << 8);
		player.limitRight = (Sprite.sharedBoxA[2] << 8);
	}
}
