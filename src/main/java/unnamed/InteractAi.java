/*
 * Acts on actionId when the player becomes visible. Action 10 marks the exit reached. Action 9
 * records this position into the player's data and saves progress. Any other action sets or clears
 * a flag to follow visibility.
 */
package unnamed;

public final class InteractAi extends Enemy
{
	public final void update()
	{
		decideInteraction();
	}

	private void decideInteraction() {
		boolean near = canSee(Game.player);

		if (actionId == 10) {
			if (near)
			{
				kill(false);
				Game.exitReached = true;
			}
			return;
		}
		if ((near) && (actionId == 9)) {
			if (near) {
				// Player data slots 8 and 9 get this sprite's pixel position, and slot 2 gets a
				// masked copy of stateBits, before saving.
				Game.player.writeDataAt((short)8, posX >> 8);
				Game.player.writeDataAt((short)9, posY >> 8);
				Game.player.writeDataAt((short)2, Game.player.stateBits & 0x300000FF);
				kill(false);
				Game.saveProgress();
			}
		} else {
			if ((hasFlag(1140850688)) && (hasFlag(-2147483640))) {
				delay += getSpeedScale();
				clearFlag(1140850688);
			}
			if (near) {
				setFlag(-2147483640);
			} else
				clearFlag(-2147483640);
		}
	}
}
