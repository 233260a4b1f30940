package lorratec.service;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps in memory the doc ids given out for new series and not yet stored in the database, so
 * that a second request for the same series (same series UID, number of images, CRC and
 * compression) gets the same doc id. An id is forgotten once its document is stored, or after
 * one day.
 */
public class NewDocIdTemporaryStore {

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day.
	 */
	private static final long MAX_AGE_MILLIS = 24L * 3600 * 1000;

	private static final NewDocIdTemporaryStore INSTANCE = new NewDocIdTemporaryStore();

	/**
	 * What identifies a new series, and the doc id given for it.
	 */
	public static class NewDocIdInfo {
		private final String seriesIUID;
		private final int numberOfImages;
		private final long sopInstanceCRC;
		private final int compressionType;
		private final int compressionVersion;
		private final String docId;

		public NewDocIdInfo(String seriesIUID, int numberOfImages, long sopInstanceCRC, int compressionType, int compressionVersion) {
			this(seriesIUID, numberOfImages, sopInstanceCRC, compressionType, compressionVersion, null);
		}

		public NewDocIdInfo(String seriesIUID, int numberOfImages, long sopInstanceCRC, int compressionType, int compressionVersion, String docId) {
			this.seriesIUID = seriesIUID;
			this.numberOfImages = numberOfImages;
			this.sopInstanceCRC = sopInstanceCRC;
			this.compressionType = compressionType;
			this.compressionVersion = compressionVersion;
			this.docId = docId;
		}

		public String getDocId() {
			return docId;
		}

		/**
		 * Equal when the series is the same; the doc id is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof NewDocIdInfo)) {
				return false;
			}
			NewDocIdInfo other = (NewDocIdInfo) obj;
			// The doc id is left out of equals, so a lookup key built without one finds the stored
			// entry.
			return numberOfImages == other.numberOfImages && sopInstanceCRC == other.sopInstanceCRC
					&& compressionType == other.compressionType && compressionVersion == other.compressionVersion
					&& Objects.equals(seriesIUID, other.seriesIUID);
		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields that equals compares.
			return Objects.hash(seriesIUID, numberOfImages, sopInstanceCRC, compressionType, compressionVersion);
		}
	}

	/** Series to doc id and time of storage, oldest first. */
	private final Map<NewDocIdInfo, Long> storedTimes = new LinkedHashMap<>();

	/**
	 * Holds the same keys as storedTimes. Every change must update both maps together.
	 */
	private final Map<NewDocIdInfo, String> docIds = new LinkedHashMap<>();

	private NewDocIdTemporaryStore() {
	}

	public static NewDocIdTemporaryStore getInstance() {
		return INSTANCE;
	}

	/**
	 * The doc id given for the series, or null.
	 */
	public synchronized String getNewlyGeneratedDocId(NewDocIdInfo info) {
		// Expired entries are dropped on each access; nothing else purges them.
		removeExpired();
		return docIds.get(info);
	}

	public synchronized void storeNewlyGeneratedDocId(NewDocIdInfo info) {
		removeExpired();
		// The entry is removed before the put, because a put on an existing key of a LinkedHashMap
		// keeps its old position. Removing first moves a restored series to the newest end.
		storedTimes.remove(info);
		storedTimes.put(info, System.currentTimeMillis());
		// A second store for an equal series replaces its doc id.
		docIds.put(info, info.getDocId());
	}

	/**
	 * Forgets the doc id, once its document is stored in the database.
	 */
	public synchronized void removeDocId(String docId) {
		Iterator<Map.Entry<NewDocIdInfo, String>> it = docIds.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<NewDocIdInfo, String> entry = it.next();
			// Every series mapped to this doc id is forgotten. Objects.equals lets a null doc id
			// match null values.
			if (Objects.equals(entry.getValue(), docId)) {
				storedTimes.remove(entry.getKey());
				it.remove();
			}
		}
	}

	private void removeExpired() {
		long limit = System.currentTimeMillis() - MAX_AGE_MILLIS;
		Iterator<Map.Entry<NewDocIdInfo, Long>> it = storedTimes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<NewDocIdInfo, Long> entry = it.next();
			// Older entries come first, so the first entry that has not expired ends the scan.
			if (entry.getValue() >= limit) {
				break;
			}
			docIds.remove(entry.getKey());
			it.remove();
		}
	}
}
