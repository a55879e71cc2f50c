// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Holds the message and cancel flag itself; Bukkit's PlayerEvent has neither.
 */
public abstract class PlayerEvent {
	private final Player player;
	private final String message;
	private boolean cancelled;

	protected PlayerEvent (Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public Player getPlayer () {
		return player;
	}

	public String getMessage () {
		return message;
	}

	public boolean isCancelled () {
		return cancelled;
	}

	public void setCancelled (boolean cancelled) {
		this.cancelled = cancelled;
	}
}
