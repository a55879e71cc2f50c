// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

// A typed command, its message with the leading /
public class PlayerCommandPreprocessEvent extends PlayerEvent {
	public PlayerCommandPreprocessEvent (Player player, String message) {
		super(player, message);
	}
}
