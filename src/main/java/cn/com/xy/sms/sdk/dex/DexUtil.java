/*
 * Loads classes by name with this class's loader and caches them in a static map. It also copies
 * the parse folder's name.* files into one of its subfolders.
 */
package cn.com.xy.sms.sdk.dex;

import cn.com.xy.sms.sdk.constant.Constant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class DexUtil {
	private static final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();

	/**
	 * Loads the class and keeps it in the class map. Throws when there is no such class.
	 */
	public static Class<?> loadClassWithName(String className) throws ClassNotFoundException {
		Class<?> clazz = Class.forName(className, true, DexUtil.class.getClassLoader());
		// Loading the same name again replaces the cached entry.
		classMap.put(className, clazz);
		return clazz;
	}

	/**
	 * The class kept under that name in the given map, or in the class map when the map is null.
	 */
	public static Class<?> getClassBymap(Map<String, Class<?>> map, String className) {
		return (map != null ? map : classMap).get(className);
	}

	/**
	 * Copies each "name.*" file of the parse folder into its folder dir when it is newer than the
	 * copy there, or there is none. Returns whether anything was copied.
	 */
	public static boolean checkUpdate(String name, String dir) throws IOException {
		File parseDir = new File(Constant.getPARSE_PATH());
		File targetDir = new File(parseDir, dir);
		// listFiles gives null when the parse folder is missing or is not a folder, so false comes
		// back.
		File[] files = parseDir.listFiles();
		boolean updated = false;
		if (files == null) {
			return updated;
		}
		for (File file : files) {
			// The dot is part of the prefix: for name lsvrdata, lsvrdata.idx matches and
			// lsvrdata2.idx does not.
			if (!file.isFile() || !file.getName().startsWith(name + ".")) {
				continue;
			}
			File copy = new File(targetDir, file.getName());
			// An equal or later modification time counts as current, so a newer copy in dir is
			// kept.
			if (copy.exists() && copy.lastModified() >= file.lastModified()) {
				continue;
			}
			// If dir exists as a plain file, mkdirs fails and the IOException ends the loop,
			// keeping the copies already made.
			if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
				throw new IOException("cannot create " + targetDir);
			}
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			updated = true;
		}
		return updated;
	}
}
