/*
 * Guards chosen commands and chat words behind one PIN for the whole server, kept in the plugin
 * config. The /pp handler edits the PIN and the two locked lists and saves each change to config.
 * Two event listeners cancel matching commands or messages from players not yet in the players
 * map, saving the blocked text under the player's name. A correct /pp insert adds the player and
 * replays that text through Player.chat, which now passes the listeners and starts a one-second
 * repeating task. That task clears access after about a minute, and all handlers and the task
 * synchronize on the plugin instance because chat events arrive off the main thread.
 */
package pp;

import java.util.HashMap;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers itself as its own event listener in onEnable, so one instance holds all state for the
 * handlers and the countdown.
 */
public class PPMain extends JavaPlugin implements Listener {
	
	boolean pin = false; 
	boolean puk = false;
	boolean deleting = false;
	/**
	 * Shared by all players rather than kept per player: set when a command is blocked, read by
	 * /pp insert to choose which saved text to replay, and reset by the countdown.
	 */
	boolean command = false;
	boolean word = false;
	/**
	 * True while a countdown task is scheduled, so later unlocked actions do not schedule a second
	 * one.
	 */
	boolean counting = false;
	/**
	 * Seconds left in the countdown, decremented once per task run and set back to 60 when it
	 * reaches zero.
	 */
	int seconds = 60;
	/**
	 * Loaded from config when the instance is created; lock, unlock and list reload it from
	 * config, and the command listener iterates it.
	 */
	List<String> lockedcommands = getConfig().getStringList("lockedcommands");
	List<String> lockedwords = getConfig().getStringList("lockedwords");
	/**
	 * Names of players who entered the correct PIN, stored as both key and value; only keys are
	 * checked, and the whole map is cleared when the countdown ends.
	 */
	HashMap<String, String> players = new HashMap<>();
	
	public String getPrefix () {
		return ChatColor.RED + "[" + ChatColor.GREEN + "PINProtect" + ChatColor.RED + "] ";
	}
	
	public void onEnable () {
		// Without this registration the @EventHandler methods below would receive no events.
		getServer().getPluginManager().registerEvents(this, this);
	}
	
	/**
	 * Dispatches /pp subcommands by the first argument, ignoring case, and each branch checks its
	 * own permission and argument count before touching config. Every path ends at the final
	 * return.
	 */
	public synchronized boolean onCommand (CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("pp")) {
			if (args.length == 0) {
				sender.sendMessage(getPrefix() + "Commands:");
				sender.sendMessage(getPrefix() + "/pp create <PIN>: Create the PIN.");
				sender.sendMessage(getPrefix() + "/pp delete <PIN>: Delete the PIN.");
				sender.sendMessage(getPrefix() + "/pp change <oldPIN> <newPIN>: Change the PIN.");
				sender.sendMessage(getPrefix() + "/pp lock /<command>: Lock a command.");
				sender.sendMessage(getPrefix() + "/pp unlock /<command>: Unlock a command.");
				sender.sendMessage(getPrefix() + "/pp lockword <word>: Lock a word.");
				sender.sendMessage(getPrefix() + "/pp unlockword <word>: Unlock a word.");
				sender.sendMessage(getPrefix() + "/pp list: List of all locked commands.");
				sender.sendMessage(getPrefix() + "/pp about: View the version and the author.");
				sender.sendMessage(getPrefix() + "/pp insert <PIN>: Insert the PIN to access to a command.");
				sender.sendMessage(getPrefix() + "/pp insertpuk <PUK>: Insert the PUK if you have forgot the PIN.");
				sender.sendMessage(getPrefix() + "The PUK is created only in the configuration.");
			}
			else if (args[0].equalsIgnoreCase("create")) {
				if (sender.hasPermission("pinprotect.pin.create")) {
					if (args.length == 1) {
						sender.sendMessage(getPrefix() + "/pp create <PIN>: Create the PIN.");
					}
					else {
						// An empty PIN string is the "no PIN" state used throughout, so create
						// only succeeds from that state.
						if (!(getConfig().getString("PIN").equalsIgnoreCase(""))) {
							sender.sendMessage(getPrefix() + "The PIN already exists!");
						}
						else {
							getConfig().set("PIN", args[1]);
							saveConfig();
							sender.sendMessage(getPrefix() + ChatColor.GREEN + "The PIN has been created!");
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to create the PIN.");
				}
			}
			else if (args[0].equalsIgnoreCase("delete")) {
				if (sender.hasPermission("pinprotect.pin.delete")) {
					if (args.length == 1) {
						sender.sendMessage(getPrefix() + "/pp create <PIN>: Delete the PIN.");
					}
					else {
						if (getConfig().getString("PIN").equalsIgnoreCase("")) {
							sender.sendMessage(getPrefix() + "The PIN doesn't exist!");
						}
						else {
							// Deleting writes an empty string instead of removing the key, keeping
							// the later comparisons against "" meaningful.
							getConfig().set("PIN", "");
							saveConfig();
							sender.sendMessage(getPrefix() + "The PIN has been deleted!");
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to delete the PIN.");
				}
			}
			else if (args[0].equalsIgnoreCase("change")) {
				if (sender.hasPermission("pinprotect.pin.change")) {
					if (args.length < 3) {
						sender.sendMessage(getPrefix() + "/pp change <oldPIN> <newPIN>: Change the PIN.");
					}
					else {
						if (getConfig().getString("PIN").equalsIgnoreCase("")) {
							sender.sendMessage(getPrefix() + "The PIN doesn't exist!");
						}
						else {
							// The old PIN is matched ignoring case, so "AbC" is accepted for a
							// stored "abc".
							if (args[1].equalsIgnoreCase(getConfig().getString("PIN"))) {
								getConfig().set("PIN", args[2]);
								saveConfig();
								sender.sendMessage(getPrefix() + ChatColor.GREEN + "The PIN has been changed!");
							}
							else {
								sender.sendMessage(getPrefix() + "Wrong PIN!");
							}
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to delete the PIN.");
				}
			}
			else if (args[0].equalsIgnoreCase("lock")) {
				if (sender.hasPermission("pinprotect.command.lock")) {
					if (args.length == 1) {
						sender.sendMessage(getPrefix() + "/pp lock /<command>");
					}
					else {
						// The duplicate check is case-sensitive List.contains on the field, so
						// "/Fly" and "/fly" count as different entries.
						if (lockedcommands.contains(args[1])) {
							sender.sendMessage(getPrefix() + "The command " + args[1] + " already exists!");
						}
						else {
							// Reloads from config before adding, so the list written back starts
							// from the saved list, and the field the listener iterates ends up
							// holding the new entry.
							lockedcommands = getConfig().getStringList("lockedcommands");
							lockedcommands.add(args[1]);
							getConfig().set("lockedcommands", lockedcommands);
							saveConfig();
							sender.sendMessage(getPrefix() + ChatColor.GREEN + "The command " + args[1] + " has been locked!");
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to lock a command.");
				}
			}
			else if (args[0].equalsIgnoreCase("unlock")) {
				if (sender.hasPermission("pinprotect.command.unlock")) {
					if (args.length == 1) {
						sender.sendMessage(getPrefix() + "/pp unlock /<command>");
					}
					else {
						if (!lockedcommands.contains(args[1])) {
							sender.sendMessage(getPrefix() + "The command " + args[1] + " doesn't exist!");
						}
						else {
							lockedcommands = getConfig().getStringList("lockedcommands");
							lockedcommands.remove(args[1]);
							getConfig().set("lockedcommands", lockedcommands);
							saveConfig();
							sender.sendMessage(getPrefix() + "The command " + args[1] + " has been unlocked!");
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to unlock a command.");
				}
			}
			else if (args[0].equalsIgnoreCase("lockword")) {
				if (sender.hasPermission("pinprotect.word.lock")) {
					if (args.length == 1) {
						sender.sendMessage(getPrefix() + "/pp lockword <word>");
					}
					else {
						if (lockedwords.contains(args[1])) {
							sender.sendMessage(getPrefix() + "The word " + args[1] + " already exists!");
						}
						else {
							lockedwords = getConfig().getStringList("lockedwords");
							lockedwords.add(args[1]);
							getConfig().set("lockedwords", lockedwords);
							saveConfig();
							sender.sendMessage(getPrefix() + ChatColor.GREEN + "The word " + args[1] + " has been locked!");
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to lock a word.");
				}
			}
			else if (args[0].equalsIgnoreCase("unlockword")) {
				if (sender.hasPermission("pinprotect.word.unlock")) {
					if (args.length == 1) {
						sender.sendMessage(getPrefix() + "/pp unlock <words>");
					}
					else {
						if (!lockedwords.contains(args[1])) {
							sender.sendMessage(getPrefix() + "The word " + args[1] + " doesn't exist!");
						}
						else {
							lockedwords = getConfig().getStringList("lockedwords");
							lockedwords.remove(args[1]);
							getConfig().set("lockedwords", lockedwords);
							saveConfig();
							sender.sendMessage(getPrefix() + "The word " + args[1] + " has been unlocked!");
						}
					}
				}
				else {
					sender.sendMessage(getPrefix() + "You don't have permission to unlock a word.");
				}
			}
			else if (args[0].equalsIgnoreCase("list")) {
				// Reloads both fields from config, so the counts shown match the saved lists.
				lockedcommands = getConfig().getStringList("lockedcommands");
				sender.sendMessage(getPrefix() + "" + ChatColor.GOLD + "Locked commands: (" + lockedcommands.size() + "): " + lockedcommands);
				lockedwords = getConfig().getStringList("lockedwords");
				sender.sendMessage(getPrefix() + "" + ChatColor.GOLD + "Locked words: (" + lockedwords.size() + "): " + lockedwords);
			}
			else if (args[0].equalsIgnoreCase("insert")) {
				if (args.length == 1) {
					sender.sendMessage(getPrefix() + "/pp insert <PIN>: Insert the PIN to access to a command.");
				}
				else {
					// An entered PIN is matched ignoring case; the empty-PIN check is made only
					// after a match.
					if (args[1].equalsIgnoreCase(getConfig().getString("PIN"))) {
						if (getConfig().getString("PIN").equalsIgnoreCase("")) {
							sender.sendMessage(getPrefix() + "The PIN doesn't exist!");
						}
						else if (sender instanceof Player) {
							Player p = (Player) sender;
							// Adding the name is what lets the listeners pass this player's next
							// matching command or message.
							players.put(p.getName(), p.getName());
							// Replay the blocked command or message now that the PIN is unlocked
							if (command) {
								p.chat(getConfig().getString(sender.getName() + ".lockedcommand"));
								sender.sendMessage(getPrefix() + "" + ChatColor.GREEN + "Correct PIN! The PIN will be reactived within 1 minute.");
							}
							else if (word) {
								p.chat(getConfig().getString(sender.getName() + ".message"));
								sender.sendMessage(getPrefix() + "" + ChatColor.GREEN + "Correct PIN! The PIN will be reactived within 1 minute.");
							}
						}
					}
					else if (!(args[1].equalsIgnoreCase(getConfig().getString("PIN")))) {
						if (getConfig().getString("PIN").equalsIgnoreCase("")) {
							sender.sendMessage(getPrefix() + "The PIN doesn't exist!");
						}
						else {
							sender.sendMessage(getPrefix() + "Wrong PIN!");
						}
					}
				}
			}
			else if (args[0].equalsIgnoreCase("insertpuk")) {
				if (args.length == 1) {
					sender.sendMessage(getPrefix() + "/pp insertpuk <PUK>: Insert the PUK if you have forgot the PIN.");
				}
				else {
					// The PUK is only read here, never written, so it can only come from the
					// config file.
					if (args[1].equalsIgnoreCase(getConfig().getString("PUK"))) {
						if (getConfig().getString("PUK").equalsIgnoreCase("")) {
							sender.sendMessage(getPrefix() + "The PUK doesn't exist!");
						}
						else {
							// A matching PUK shows the stored PIN to the sender.
							sender.sendMessage(getPrefix() + ChatColor.GOLD + "PIN: " + getConfig().getString("PIN"));
							sender.sendMessage(getPrefix() + "" + ChatColor.GREEN + "Correct PUK!");
						}
					}
					else if (!(args[1].equalsIgnoreCase(getConfig().getString("PUK")))) {
						if (getConfig().getString("PUK").equalsIgnoreCase("")) {
							sender.sendMessage(getPrefix() + "The PUK doesn't exist!");
						}
						else {
							sender.sendMessage(getPrefix() + "Wrong PUK!");
						}
					}
				}
			}
			else if (args[0].equalsIgnoreCase("about")) {
				sender.sendMessage(getPrefix() + ChatColor.GOLD + "Name: PINProtect");
				sender.sendMessage(getPrefix() + ChatColor.GOLD + "Version: 1.1");
				sender.sendMessage(getPrefix() + ChatColor.GOLD + "Author: ExampleAuthor");
			}
		}
		// Bukkit treats a false result as unhandled and sends the sender the usage text registered
		// for the command.
		return false;
	}
	
	@EventHandler
	public synchronized void onPlayerCommandPreprocess (PlayerCommandPreprocessEvent cmd) {
		for (String locked : lockedcommands) {
			// With no PIN set nothing is blocked; the check is repeated for each locked entry.
			if (!(getConfig().getString("PIN").equalsIgnoreCase(""))) {
				if (cmd.getMessage().equalsIgnoreCase(locked) || cmd.getMessage().toLowerCase().startsWith(locked.toLowerCase() + " ")) {
					if (cmd.getMessage().contains("/")) {
						// The full command text is saved under "<name>.lockedcommand" before the
						// access check, so /pp insert can replay it later.
						getConfig().set(cmd.getPlayer().getName() + ".lockedcommand", cmd.getMessage());
						saveConfig();
						if (!players.containsKey(cmd.getPlayer().getName())) {
							cmd.setCancelled(true);
							command = true;
							cmd.getPlayer().sendMessage(getPrefix() + "This command is protected from PIN. Insert it with /pp insert <PIN>. If you have forgot the PIN, insert the PUK with /pp insertpuk <PUK>");
						}
						else {
							cmd.setCancelled(false);
							// Count down once per second, then lock again
							if (!counting) {
								counting = true;
								// Runs on the main thread with no delay and every 20 ticks, which
								// is one second at the normal tick rate. Starting from 60, the
								// 61st run finds zero, so access lapses about a minute after the
								// first unlocked use.
								getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable () {
									public void run () {
										synchronized (PPMain.this) {
											if (!(seconds == 0)) {
												seconds--;
											}
											else {
												seconds = 60;
												command = false;
												word = false;
												counting = false;
												players.clear();
												// Cancels every task on the server scheduler, which
												// also ends this repeating task; the flags are reset
												// first so the next unlocked use can start a fresh
												// countdown.
												getServer().getScheduler().cancelAllTasks();
											}
										}
									}
								}, 0L, 20L);
							}
						}
					}
				}
			}
		}
	}
	
	@EventHandler
	public synchronized void onAsyncPlayerChat (AsyncPlayerChatEvent chat) {
		for (String locked : lockedwords) {
			if (!(getConfig().getString("PIN").equalsIgnoreCase(""))) {
				if (chat.getMessage().toLowerCase().contains(locked.toLowerCase())) {
					// The message is saved under "<name>.message" even for players who already
					// have access.
					getConfig().set(chat.getPlayer().getName() + ".message", chat.getMessage());
					saveConfig();
					if (!players.containsKey(chat.getPlayer().getName())) {
						chat.setCancelled(true);
						word = true;
						chat.getPlayer().sendMessage(getPrefix() + "This word is protected from PIN. Insert it with /pp insert <PIN>. If you have forgot the PIN, insert the PUK with /pp insertpuk <PUK>");
					}
					else {
						chat.setCancelled(false);
						// Count down once per second, then lock again
						if (!counting) {
							counting = true;
							// Uses the same seconds and counting fields as the command listener,
							// so whichever listener fires first drives the single timer for both.
							getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
								public void run () {
									synchronized (PPMain.this) {
										if (!(seconds == 0)) {
											seconds--;
										}
										else {
											seconds = 60;
											word = false;
											command = false;
											counting = false;
											players.clear();
											getServer().getScheduler().cancelAllTasks();
										}
									}
								}
							}, 0L, 20L);
						}
					}
				}
			}
		}
	}
}
