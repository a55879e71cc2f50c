// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private boolean op;

	public Player (Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName () {
		return name;
	}

	public void setOp (boolean op) {
		this.op = op;
	}

	// An operator has every permission, any other player none
	public boolean hasPermission (String permission) {
		return op;
	}

	public void sendMessage (String message) {
		server.print("[" + name + "] " + message);
	}

	// Runs a line beginning with / as a command, else says it in chat, as if typed
	public void chat (String text) {
		server.chat(this, text);
	}
}
