// Stand-in for Xuggler (com.xuggle.xuggler.IMetaData): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * The key/value metadata of a container (title, encoder, creation time...), copied from FFmpeg.
 */
public class IMetaData {

	private final Map<String, String> values = new LinkedHashMap<>();

	IMetaData(AVDictionary dictionary) {
		if (dictionary != null && !dictionary.isNull()) {
			AVDictionaryEntry entry = null;
			while ((entry = avutil.av_dict_iterate(dictionary, entry)) != null && !entry.isNull()) {
				values.put(entry.key().getString(), entry.value().getString());
			}
		}
	}

	public Collection<String> getKeys() {
		return Collections.unmodifiableCollection(values.keySet());
	}

	/**
	 * The value of a key, or null when the key is not there.
	 */
	public String getValue(String key) {
		return values.get(key);
	}
}
