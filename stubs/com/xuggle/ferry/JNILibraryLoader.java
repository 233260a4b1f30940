// Stand-in for Xuggler (com.xuggle.ferry.JNILibraryLoader): the stand-in's native code is FFmpeg from Maven Central (org.bytedeco ffmpeg), loaded by JavaCPP.
package com.xuggle.ferry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the native libraries that are taken as loaded, by name with their major version.
 */
public class JNILibraryLoader {

	private static final JNILibraryLoader INSTANCE = new JNILibraryLoader();

	private final Map<String, Long> loadedLibraries = new ConcurrentHashMap<>();

	private JNILibraryLoader() {
	}

	/** The one loader. */
	static JNILibraryLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Records a library as loaded, so that it is not looked for again; a null version stands for any.
	 */
	void setLoadedLibrary(String libraryName, Long majorVersion) {
		loadedLibraries.put(libraryName, majorVersion == null ? Long.valueOf(-1) : majorVersion);
	}
}
