// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads the jar's config.yml as plain values, so saveConfig writes them to the data folder; Bukkit
 * keeps them as defaults, which are saved only when copyDefaults is on.
 */
public abstract class JavaPlugin {
	// Handed to the constructor by create, so that getConfig works in the subclass's field initializers
	private static Server loadingServer;
	private static File loadingFolder;

	private final Server server = loadingServer;
	private final File configFile = new File(loadingFolder, "config.yml");
	private FileConfiguration config;

	public static JavaPlugin create (Class<?> main, Server server, File dataFolder) throws ReflectiveOperationException {
		loadingServer = server;
		loadingFolder = dataFolder;
		return (JavaPlugin) main.getDeclaredConstructor().newInstance();
	}

	public Server getServer () {
		return server;
	}

	public void onEnable () {
	}

	public boolean onCommand (CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	// The jar's config.yml, overlaid by the data folder's
	public FileConfiguration getConfig () {
		if (config == null) {
			config = new FileConfiguration();
			try {
				InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
				if (defaults != null) {
					config.load(defaults);
				}
				if (configFile.exists()) {
					config.load(new FileInputStream(configFile));
				}
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public void saveConfig () {
		try {
			getConfig().save(configFile);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
