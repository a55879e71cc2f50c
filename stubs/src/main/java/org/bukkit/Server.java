// Stand-in for a Bukkit server, which no reachable registry serves: it loads one plug-in
// and takes players' typed lines from standard input, as "op NAME" or "NAME TEXT".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PrintStream out;
	private final File folder;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new HashMap<>();
	private JavaPlugin plugin;
	private Set<String> commands;

	// Prints all to out; plug-in data goes to plugins/<name>/ under folder
	public Server (PrintStream out, File folder) {
		this.out = out;
		this.folder = folder;
	}

	public PluginManager getPluginManager () {
		return pluginManager;
	}

	public BukkitScheduler getScheduler () {
		return scheduler;
	}

	public void print (String line) {
		out.println(line);
	}

	// Loads the plug-in from a jar or a classes folder, as its plugin.yml names it, and enables it
	public void load (File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		commands = ((Map<String, Object>) description.get("commands")).keySet();
		File dataFolder = new File(folder, "plugins/" + description.get("name"));
		plugin = JavaPlugin.create(loader.loadClass((String) description.get("main")), this, dataFolder);
		plugin.onEnable();
	}

	// One typed line: "op NAME", or "NAME TEXT" for player NAME typing TEXT
	public void handle (String line) {
		String[] words = line.trim().split(" ", 2);
		if (words.length < 2) {
			return;
		}
		if (words[0].equals("op")) {
			player(words[1]).setOp(true);
		}
		else {
			player(words[0]).chat(words[1]);
		}
	}

	private Player player (String name) {
		return players.computeIfAbsent(name, n -> new Player(this, n));
	}

	public void chat (Player player, String text) {
		if (text.startsWith("/")) {
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				print(player.getName() + " issued server command: " + text);
				String[] words = text.substring(1).split(" ");
				String name = words[0].toLowerCase();
				if (commands.contains(name)) {
					plugin.onCommand(player, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
				}
			}
		}
		else {
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
			pluginManager.callEvent(event);
			if (!event.isCancelled()) {
				print("<" + player.getName() + "> " + text);
			}
		}
	}

	// Usage: java -jar server.jar <plug-in jar>. Lines and ticks (20 a second) run on this thread.
	public static void main (String[] args) throws Exception {
		Server server = new Server(System.out, new File("."));
		server.load(new File(args[0]));
		String end = new String(); // marks the end of input, by identity
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					lines.put(line);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			lines.add(end);
		}).start();
		long nextTick = System.nanoTime();
		while (true) {
			String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
			if (line != null) {
				if (line == end) {
					return;
				}
				server.handle(line);
			}
			if (System.nanoTime() >= nextTick) {
				server.getScheduler().tick();
				nextTick += 50_000_000L;
			}
		}
	}
}
