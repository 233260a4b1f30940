package lorratec.dicom.qr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorratec.om.image.DicomTlvTags;

/**
 * Keeps at most one key per DICOM tag, keyed by the tag itself. Subclasses seed tags with a null
 * value, which buildKey in QrDcmtkProvider turns into a bare "-k tag" with no value.
 */
public abstract class AbstractDefaultQueryRetrieveKeys {

	protected Map<Integer, QueryRetrieveKey> keys;

	public AbstractDefaultQueryRetrieveKeys() {
		keys = new HashMap<>();
	}

	public List<QueryRetrieveKey> getKeys() {
		// Returns a copy, so callers cannot change the map through it. The order follows the
		// HashMap, not insertion order.
		return new ArrayList<>(keys.values());
	}

	/**
	 * Changes value of a key
	 * 
	 * @param dicomTag
	 *            the dicom tag
	 * @param value
	 *            the new value
	 * @return <code>true</code> if the key has been found
	 */
	public boolean setKeyValue(Integer dicomTag, String value) {
		// Only replaces a tag that is already present. An unknown tag is ignored and reported by
		// the false return; addKeyValue is the way to introduce it.
		if (keys.containsKey(dicomTag)) {
			keys.put(dicomTag, new QueryRetrieveKey(dicomTag, value));
			return true;
		}
		return false;
	}

	/**
	 * Remove a key
	 * 
	 * @param dicomTag
	 *            the dicom tag
	 */
	public void removeKey(Integer dicomTag) {
		keys.remove(dicomTag);
	}

	/**
	 * Add a key
	 * 
	 * @param key
	 *            the key to add
	 */
	public void addKey(QueryRetrieveKey key) {
		// A key with the same tag replaces the earlier one.
		keys.put(key.getDicomTag(), key);
	}

	/**
	 * Add a key
	 * 
	 * @param dicomTag
	 *            the dicom tag
	 * @param value
	 *            the value
	 */
	public void addKeyValue(Integer dicomTag, String value) {
		addKey(new QueryRetrieveKey(dicomTag, value));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int key : keys.keySet()) {
			if (first) {
				first = false;
			} else {
				sb.append(" - ");
			}
			sb.append("[").append(DicomTlvTags.tagToString(key));
			sb.append(" (").append(DicomTlvTags.getName(key)).append(") = ").append(keys.get(key) != null ? keys.get(key).getValue() : null).append("]");
		}
		return sb.toString();
	}

}
