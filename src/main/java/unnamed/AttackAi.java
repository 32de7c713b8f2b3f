/*
 * Runs this actor through the four action ids in one row of attackTable, and hitHistory[0] picks
 * the row. In the first action it waits until it can see the player, the player is grounded and in
 * mode 0, and input 16384 is pressed. The second action waits for its animation to finish. The
 * third moves each tick until a wall or an overlapping enemy stops it, and the fourth kills the
 * actor when its animation ends.
 */
package unnamed;

public final class AttackAi extends Enemy
{
	/**
	 * Each row lists four action ids in play order; hitHistory[0] is the row index, so it must be
	 * 0, 1 or 2.
	 */
	public static byte[][] attackTable = {{0, 3, 6, 9}, {1, 4, 7, 10}, {2, 5, 8, 11}};

	public final void update()
	{
		decideAttackPhase();
	}

	private void decideAttackPhase() {
		if (hasFlag(1074266112)) {
			clearFlag(1074266112);
			hitHistory[0] = readData(16398);
			hitHistory[1] = readData(16399);
			return;
		}
		Player2 player = Game.player;

		if (actionId == attackTable[hitHistory[0]][0]) {
			if (canSee(player))
			{
				if ((player.onGround) && (player.mode == 0) && (InputState.isPressed(16384)))
				{
					player.setMode(50);
					player.playAction(ActionTables.actionTable[50][0]);
					player.updatePlay();
					if (player.facing() == -1) {
						mirror();
					}
					playAction(attackTable[hitHistory[0]][1]);
				}
			}
		} else {
			if (actionId == attackTable[hitHistory[0]][1])
			{
				if (hasFlag(1140850688)) {
					playAction(attackTable[hitHistory[0]][2]);
				}
				return;
			}
			if (actionId == attackTable[hitHistory[0]][2])
			{
				setFlag(-2147483392);
				move();

				if ((wallAhead) || (hitEnemy())) {
					playAction(attackTable[hitHistory[0]][3]);
				}
				return;
			}
			if (actionId == attackTable[hitHistory[0]][3])
			{
				setFlag(-2147483392);
				if (hasFlag(1140850688)) {
					kill(false);
				}
			}
		}
	}

	/**
	 * Returns after the first overlapping target, so each call damages at most one sprite, by the
	 * amount in hitHistory[1].
	 */
	private boolean hitEnemy() {
		fillBox(1, Sprite.sharedBoxA);
		for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
			Sprite actor;
			if (((actor = Game.pool[i]).matchesType(1)) && (actor != this))
			{
				if ((actor.hasFlag(-2147483640)) && (actor.stats[0] > 0))
				{
					actor.fillBox(1, Sprite.sharedBoxB);
					if (Indicator.rectsOverlap(Sprite.sharedBoxA, Sprite.sharedBoxB))
					{
						if (actor.takeDamage(hitHistory[1])) {
							actor.playAction(0);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

}
