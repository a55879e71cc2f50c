// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// Paths are flat keys: "Steve.lockedcommand" is one key
public class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public void load (InputStream in) throws IOException {
		try (in) {
			Map<String, Object> loaded = new Yaml().load(in);
			if (loaded != null) {
				values.putAll(loaded);
			}
		}
	}

	public void save (File file) throws IOException {
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			new Yaml().dump(values, out);
		}
	}

	public String getString (String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	// A new list each call, empty when the path is absent
	public List<String> getStringList (String path) {
		List<String> list = new ArrayList<>();
		if (values.get(path) instanceof List<?> stored) {
			for (Object value : stored) {
				list.add(String.valueOf(value));
			}
		}
		return list;
	}

	public void set (String path, Object value) {
		values.put(path, value);
	}
}
