/*
 * Reads the generated R source with regular expressions into a map from type to (name to decimal
 * id), then scans the resource folder for the names each type defines. It writes two files from
 * these. ids.xml declares every id name taken from R. public.xml pins each of those ids, and each
 * defined resource whose name R also holds, to R's value. A defined resource missing from R stays
 * unpinned, and an R entry with no definition is dropped, ids aside.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: pins the id of every resource that src/main/res defines to the value that the given
 * ee/lordalio/eprisma/R.java holds for it, so that aapt's fi.foodie.Foodie.R agrees with it.
 * Writes values/public.xml and values/ids.xml (every R.id name) into the generated res folder.
 * Usage: java PinIds.java R.java resDir outDir
 */
public class PinIds {
	public static void main(String[] args) throws Exception {
		String r = Files.readString(new File(args[0]).toPath());
		Map<String, Map<String, String>> given = new LinkedHashMap<>();
		// A class body ends at a newline, four spaces and "}", so the match relies on R's
		// indentation.
		Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
		while (cls.find()) {
			Map<String, String> names = new TreeMap<>();
			// Only fields with a decimal literal match, so int[] styleable arrays are not
			// collected.
			Matcher m = Pattern.compile("public static final int (\\w+) = (\\d+);").matcher(cls.group(2));
			while (m.find()) names.put(m.group(1), m.group(2));
			given.put(cls.group(1), names);
		}
		// what src/main/res defines: type -> (R name -> name as written)
		Map<String, Map<String, String>> defined = new TreeMap<>();
		Pattern value = Pattern.compile("<(string|color|dimen|integer|bool|plurals|style|attr|array|string-array|integer-array|item)\\b([^>]*?)\\bname=\"([^\"]+)\"");
		Pattern typeAttr = Pattern.compile("\\btype=\"(\\w+)\"");
		for (File dir : new File(args[1]).listFiles()) {
			// The qualifier is dropped: "values-fi" becomes "values" and "drawable-hdpi" becomes
			// "drawable".
			String type = dir.getName().replaceAll("-.*", "");
			File[] files = dir.listFiles();
			// listFiles gives null for a plain file lying directly in the resource folder.
			if (files == null) continue;
			for (File f : files) {
				if (type.equals("values")) {
					String xml = Files.readString(f.toPath());
					// Comments are removed first, so commented-out resources are not counted.
					xml = xml.replaceAll("(?s)<!--.*?-->", "");
					// items inside a style or plurals are not resources of their own
					xml = xml.replaceAll("(?s)(<(style|plurals|string-array|integer-array|array)\\b[^>]*[^/]>).*?(</\\2>)", "$1$3");
					Matcher m = value.matcher(xml);
					while (m.find()) {
						String t = m.group(1);
						// string-array and integer-array share R's type "array".
						if (t.endsWith("array")) t = "array";
						if (t.equals("item")) {
							Matcher ta = typeAttr.matcher(m.group(2));
							// An item with no type attribute is skipped, since its type is
							// unknown.
							if (!ta.find()) continue;
							t = ta.group(1);
						}
						String name = m.group(3);
						// Framework attributes named "android:..." belong to the platform, not to
						// this app.
						if (t.equals("attr") && name.startsWith("android:")) continue;
						// R names turn dots into underscores, so "Theme.App" is looked up as
						// Theme_App while public.xml keeps the name as written.
						defined.computeIfAbsent(t, k -> new TreeMap<>()).put(name.replace('.', '_'), name);
					}
				} else if (f.getName().contains(".")) {
					// The name is cut at the first dot, so "icon.9.png" gives "icon".
					String name = f.getName().substring(0, f.getName().indexOf('.'));
					defined.computeIfAbsent(type, k -> new TreeMap<>()).put(name, name);
				}
			}
		}
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		// Ids come from R, not from the definitions, so ids declared only inside layouts are
		// pinned too.
		for (Map.Entry<String, String> id : given.getOrDefault("id", Map.of()).entrySet()) {
			ids.append("  <item type=\"id\" name=\"").append(id.getKey()).append("\"/>\n");
			pub.append(entry("id", id.getKey(), id.getValue()));
		}
		for (Map.Entry<String, Map<String, String>> type : defined.entrySet()) {
			Map<String, String> values = given.getOrDefault(type.getKey(), Map.of());
			for (Map.Entry<String, String> res : type.getValue().entrySet()) {
				String id = values.get(res.getKey());
				// Ids are skipped here because the loop above has already written them.
				if (id != null && !type.getKey().equals("id")) pub.append(entry(type.getKey(), res.getValue(), id));
			}
		}
		File out = new File(args[2], "values");
		out.mkdirs();
		Files.writeString(new File(out, "public.xml").toPath(), pub.append("</resources>\n").toString(), StandardCharsets.UTF_8);
		Files.writeString(new File(out, "ids.xml").toPath(), ids.append("</resources>\n").toString(), StandardCharsets.UTF_8);
	}

	static String entry(String type, String name, String id) {
		// For example, "2131034112" becomes 0x7f050000; a value above Integer.MAX_VALUE makes
		// parseInt throw.
		return "  <public type=\"" + type + "\" name=\"" + name + "\" id=\"0x" + Integer.toHexString(Integer.parseInt(id)) + "\"/>\n";
	}
}
