// Stand-in (stubs/): Bukkit's YamlConfiguration over SnakeYAML, keeping block comments on load and save.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.bukkit.Bukkit;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.comments.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.*;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends MemorySection {
	private final YamlConfigurationOptions options = new YamlConfigurationOptions();

	private static final class Constructor extends SafeConstructor {
		Constructor(LoaderOptions o) { super(o); }
		Object construct(Node node) { return constructObject(node); }
	}

	public YamlConfigurationOptions options() { return options; }

	@Override protected char pathSeparator() { return options.pathSeparator(); }

	public void load(File file) throws IOException, InvalidConfigurationException {
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { load(r); }
	}

	public void load(Reader reader) throws IOException, InvalidConfigurationException {
		StringWriter w = new StringWriter();
		try (reader) { reader.transferTo(w); }
		loadFromString(w.toString());
	}

	/** Replaces the contents; the top level must be a mapping. */
	public void loadFromString(String contents) throws InvalidConfigurationException {
		LoaderOptions lo = new LoaderOptions();
		// Comments are always parsed; Bukkit parses them only when options().parseComments() is
		// true.
		lo.setProcessComments(true);
		Node node;
		try {
			node = new Yaml(lo).compose(new StringReader(contents));
		} catch (YAMLException e) {
			throw new InvalidConfigurationException(e.getMessage(), e);
		}
		if (node != null && !(node instanceof MappingNode)) throw new InvalidConfigurationException("Top level is not a Map.");
		for (String key : getKeys(false)) set(key, null);
		if (node != null) fill(this, (MappingNode) node, new Constructor(lo));
	}

	private static void fill(ConfigurationSection section, MappingNode node, Constructor c) throws InvalidConfigurationException {
		try {
			for (NodeTuple t : node.getValue()) {
				String key = String.valueOf(c.construct(t.getKeyNode()));
				if (t.getValueNode() instanceof MappingNode m) {
					section.set(key, new LinkedHashMap<>());
					fill(section.getConfigurationSection(key), m, c);
				} else {
					section.set(key, c.construct(t.getValueNode()));
				}
				// Only block comments above a key are kept; Bukkit's YamlConfiguration also keeps
				// inline comments after values.
				List<String> comments = new ArrayList<>();
				if (t.getKeyNode().getBlockComments() != null)
					for (CommentLine l : t.getKeyNode().getBlockComments())
						comments.add(l.getCommentType() == CommentType.BLANK_LINE ? null : l.getValue().startsWith(" ") ? l.getValue().substring(1) : l.getValue());
				section.setComments(key, comments);
			}
		} catch (YAMLException e) {
			throw new InvalidConfigurationException(e.getMessage(), e);
		}
	}

	/** Block style, indent 2, keys in insertion order, block comments above their keys. */
	public String saveToString() {
		DumperOptions o = new DumperOptions();
		o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		o.setIndent(2);
		o.setProcessComments(true);
		o.setWidth(4096);
		Representer r = new Representer(o);
		MappingNode root = toNode(this, r);
		if (root.getValue().isEmpty()) return "";
		StringWriter w = new StringWriter();
		new Yaml(r, o).serialize(root, w);
		return w.toString();
	}

	private static MappingNode toNode(ConfigurationSection section, Representer r) {
		List<NodeTuple> tuples = new ArrayList<>();
		section.getValues(false).forEach((k, v) -> {
			Node key = new ScalarNode(Tag.STR, k, null, null, DumperOptions.ScalarStyle.PLAIN);
			List<CommentLine> comments = new ArrayList<>();
			for (String line : section.getComments(k))
				comments.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
						: new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
			if (!comments.isEmpty()) key.setBlockComments(comments);
			tuples.add(new NodeTuple(key, v instanceof ConfigurationSection s ? toNode(s, r) : r.represent(v)));
		});
		return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
	}

	public void save(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	/** Loads what it can; a missing file gives an empty configuration, other errors are logged. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration c = new YamlConfiguration();
		try {
			c.load(file);
		} catch (FileNotFoundException ignored) {
		} catch (IOException | InvalidConfigurationException e) {
			log("Cannot load " + file, e);
		}
		return c;
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration c = new YamlConfiguration();
		try {
			c.load(reader);
		} catch (IOException | InvalidConfigurationException e) {
			log("Cannot load configuration from stream", e);
		}
		return c;
	}

	private static void log(String message, Exception e) {
		Logger l = Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger("YamlConfiguration");
		l.log(Level.SEVERE, message, e);
	}
}
