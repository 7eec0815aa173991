package foodie.mock.foodie4mock;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Files kept under the app's cache folder, one subfolder per namespace, one file per key. A file
 * counts as expired once it is older than the maximum age the reader gives.
 */
public class FileCache {
	private File dir;

	public FileCache(Context context, String namespace) {
		dir = new File(root(context), namespace);
		dir.mkdirs();
	}

	/**
	 * The folder that holds every namespace.
	 */
	static File root(Context context) {
		return new File(context.getCacheDir(), "objects");
	}

	/**
	 * The file for key, whether or not it exists yet. Keys may hold any characters, so the name is
	 * their hash.
	 */
	public File resolveCacheFile(String key) {
		return new File(dir, Util.md5(key));
	}

	public File getFile(String key) {
		return resolveCacheFile(key);
	}

	/**
	 * The file for key if it exists and is at most maxAge seconds old, else null.
	 */
	public File getCachedFile(String key, int maxAge) {
		File f = resolveCacheFile(key);
		if (!f.exists() || System.currentTimeMillis() - f.lastModified() > maxAge * 1000L)
			return null;
		return f;
	}

	/**
	 * The text of getCachedFile(key, maxAge), or null when there is none.
	 */
	public String getCachedFileContent(String key, int maxAge) throws IOException {
		File f = getCachedFile(key, maxAge);
		if (f == null)
			return null;
		byte[] bytes = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		try {
			int n = 0;
			while (n < bytes.length) {
				int r = in.read(bytes, n, bytes.length - n);
				if (r < 0)
					break;
				n += r;
			}
		} finally {
			in.close();
		}
		return new String(bytes, "UTF-8");
	}

	public void writeJSONToCache(JSONObject json, String key) throws IOException {
		FileOutputStream out = new FileOutputStream(resolveCacheFile(key));
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes every file of this namespace.
	 */
	public void clear() {
		Util.deleteTree(dir);
		dir.mkdirs();
	}
}
