/*
 * Keeps the browser's documents in three caches, local, remote and mobile, each indexing a DocMM
 * under its own id and its first element's id. The local and mobile caches are filled from
 * directory paths: changing the paths only flags a rebuild, and the next getDocs or getDocFromId
 * off the event dispatch thread starts it on a background thread while readers watch the map fill.
 * The mobile cache takes its path from the connected mobile device. The outer lookups ask each
 * cache in turn.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.SwingWorker;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmr.mobile.MobileDevice;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.om.dm;
import lorratec.util.Condition;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class BrowserCache {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static enum CacheType { LOCAL_CACHE, REMOTE_CACHE, MOBILE_CACHE };
	
	public static abstract class BrowserCacheMapEntry {
		private CacheType key;
		/**
		 * Each document sits under two keys, so values() holds it twice and getDocs returns it
		 * twice; callers needing each document once must filter, as getAllDocsCorrespondingToExam
		 * does.
		 */
		protected Map<String,DocMM> docs = new HashMap<String,DocMM>();
		
		public BrowserCacheMapEntry(CacheType key) {
			this.key = key;
		}
		
		public Vector<DocMM> getDocs() {
			return new Vector<DocMM>(docs.values());
		}
		
		public CacheType getKey() {
			return key;
		}
		
		public DocMM getDocFromId(String id) {
			return docs.get(id);
		}
		
		public void remove(DocMM existingDoc) {
			docs.remove(existingDoc.getId());
			docs.remove(existingDoc.getFirstElement().getId());
		}

		/**
		 * Null documents and documents without a first element are ignored, since the second key
		 * cannot be formed.
		 */
		public void add(DocMM existingDoc) {
			if (existingDoc == null) {
				return;
			}
			if (existingDoc.getFirstElement() == null) {
				return;
			}
			docs.put(existingDoc.getId(), existingDoc);
			docs.put(existingDoc.getFirstElement().getId(), existingDoc);
		}
		
		public void clear() {
			docs.clear();
		}
		
		public boolean isEmpty() {
			return docs.isEmpty();
		}
		
		public String dump() {
			StringBuilder result = new StringBuilder();
			for (DocMM doc : getDocs()) {
				if (result.length() != 0) {
					result.append(",");
				}
				result.append(doc != null ? doc.getId() : "NULL");
			}
			return result.toString();
		}
		
		/**
		 * Null for a null identifier; otherwise the documents whose study matches, each listed
		 * once.
		 */
		public Vector<DocMM> getAllDocsCorrespondingToExam(ElMM.StudyIdentifier studyIdentifier) {
			if (studyIdentifier == null) {
				return null;
			}
			Vector<DocMM> listOfDocs = new Vector<DocMM>();
			Vector<DocMM> docs = getDocs();
			for (DocMM doc : docs) {
				if (studyIdentifier.isSameStudy(new ElMM.StudyIdentifier(doc))) {
					if (!listOfDocs.contains(doc)) {
						listOfDocs.add(doc);
					}
				}
			}
			return listOfDocs;
		}
	}
	
	public static class BrowserRemoteCache extends BrowserCacheMapEntry{
		public BrowserRemoteCache(CacheType key) {
			super(key);
		}
	}
	
	/**
	 * Non-static, so it can read the enclosing browser in rebuildIfNecessary; callers read the
	 * concurrent map while the rebuild thread fills it.
	 */
	public class BrowserLocalCache extends BrowserCacheMapEntry {
		private List<String> paths = new ArrayList<String>();
		private boolean isRebuiltNeeded = false;
		private boolean isRebuildProcessing = false;
		
		public BrowserLocalCache(CacheType key) {
			super(key);
			this.docs = new ConcurrentHashMap<String, DocMM>();
		}

		public List<String> getPaths() {
			return paths;
		}

		/**
		 * A rebuild is flagged only when the path set changes; the rebuild itself waits for the
		 * next read.
		 */
		public void setPaths(List<String> paths) {
			if (!VectorUtilities.equalsSet(this.paths,paths)) {
				this.paths = paths;
				isRebuiltNeeded = true;
			}
		}

		/**
		 * On the event dispatch thread it does nothing. Otherwise it skips while another rebuild
		 * is running; asynchronously it starts a new thread, while synchronously it calls run()
		 * directly, so the work happens on the calling thread.
		 */
		public synchronized void rebuild(final ProgressModel model, final ICancelMonitor cancelMonitor, boolean rebuildAsynchronously) {
			if (!SwingUtilities.isEventDispatchThread()) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// The paths are captured at the start so the finally block can tell
						// whether setPaths replaced them during the rebuild, and leave the flag
						// set in that case.
						final List<String> rebuiltPaths = paths;
						try {
							if (model != null) {
								model.setCanceled(false);
							}
							isRebuildProcessing = true;
							// Old entries are dropped first, so readers during a rebuild see only
							// the documents parsed so far.
							clear();
							String msg = Language.translate("Parse local files");
							if (rebuiltPaths != null) {
								for (String path : rebuiltPaths) {
									if (model != null) {
										// The message gains a dot per path: the first path shows
										// the translated "Parse local files", the second that text
										// with one dot, the third with two.
										model.setMessage(msg);
										msg+=".";
									}
									rebuild(path, model, cancelMonitor);
								}
							}
						} finally {
							// Cleared even on failure, so a failed rebuild is not repeated
							// automatically, unless the paths changed meanwhile.
							if (paths == rebuiltPaths) {
								isRebuiltNeeded = false;
							}
							isRebuildProcessing = false;
						}
					}
				};
				if (!isRebuildProcessing) {
					if (rebuildAsynchronously) {
						new Thread(r, "Rebuild local list").start();
					} else {
						new Thread(r, "Rebuild local list").run();
					}
				}
			}
		}

		/**
		 * Null or missing paths are skipped. Found documents are added, then the linked documents
		 * among them are dispatched against the elements of all documents from this path.
		 */
		private void rebuild(String path, ProgressModel progressModel, ICancelMonitor cancelMonitor) {
			if (path == null) {
				return;
			}
			File f = new File(path);
			if (!f.exists()) {
				return;
			}

			LOGGER.info("("+path+")");

			List temp = dm.makeLocalList(path , progressModel, cancelMonitor );
			if (temp != null) {
				for (Object tempItem : temp) {
					DocMM doc = (DocMM)tempItem;
					/*
					 * manage hash of local docs
					 */
					add(doc);
				}
				List linked=BorneGUI.extractLinkedDocs(temp);
				List fathers = new Vector();
				for (Object item : temp) {
					fathers.addAll(((DocMM)item).getElementsVector());
				}
				BorneGUI.dispatchLinkedDocs(linked,fathers,true);
			}
		}
		
		public void addLocalDocument(DocMM newDoc) {
			if (isRebuiltNeeded) {
				// we will rebuild whole cache later
				return;
			}
			// Added only when its URL starts with one of the cache's paths: with paths {"/data"}
			// the URL "/data/a.doc" is added, and a document with no URL never is.
			final String url = newDoc.getUrl();
			if (url != null && VectorUtilities.atLeastOne(getPaths(), new Condition<String>() {
				@Override
				public boolean test(String path) {
					return url.startsWith(path) ;
				}
				
			})) {
				add(newDoc);
			}
		}
		
		private void rebuildIfNecessary() {
			if (isRebuiltNeeded()){
				// The browser's controller progress model serves as both progress display and
				// cancel monitor, and the rebuild runs on its own thread.
				ProgressModel controlerProgressModel = browser.getControlerProgressModel();
				rebuild(controlerProgressModel, controlerProgressModel, true); // rebuild can be in progress
			}
		}
		
		public boolean isRebuiltNeeded() {
			return isRebuiltNeeded;
		}
		@Override
		public DocMM getDocFromId(String id) {
			rebuildIfNecessary();
			return super.getDocFromId(id);
		}
		@Override
		public synchronized Vector<DocMM> getDocs() {
			rebuildIfNecessary();
			return super.getDocs();
		}
		
		public boolean isProcessing() {
			return isRebuildProcessing;
		}
	} 
	
	/**
	 * Its paths come from the mobile device. Each connection event, when mobile devices are
	 * allowed, replaces them with the device's document directory. At construction a background
	 * worker waits a few seconds, takes the directory of the currently connected device, if any,
	 * and applies it in finished().
	 */
	public class BrowserMobileCache extends BrowserLocalCache {
		public BrowserMobileCache(CacheType key) {
			super(key);
			MobileDeviceManager.getInstance().getEventProducer().addEventListener(new IEventListener() {
				
				@Override
				public void eventReceived(Event event) {
					if (MobileDeviceManager.getInstance().areMobileDevicesAllowed()) {
						if (event instanceof MobileDeviceManager.MobileDeviceConnectedEvent) {
							MobileDevice newConnectedDevice = ((MobileDeviceManager.MobileDeviceConnectedEvent)event).getNewConnectedDevice();
							if (newConnectedDevice != null) {
								List<String> paths = new ArrayList<String>();
								paths.add(newConnectedDevice.getDocumentDirectory().getAbsolutePath());
								setPaths(paths);
							}
						}
					}
				}
			});
			try {
				if (MobileDeviceManager.getInstance().areMobileDevicesAllowed()) {
					new SwingWorker<List<String>>() {

						@Override
						public List<String> construct() {
							try {
								Thread.sleep(6000);
							} catch (InterruptedException e) {
								LOGGER.error("", e);
							}
							MobileDevice currentlyConnectedMobileDevice = MobileDeviceManager.getInstance().getCurrentlyConnectedMobileDevice();
							if (currentlyConnectedMobileDevice != null) {
								List<String> paths = new ArrayList<String>();
								paths.add(currentlyConnectedMobileDevice.getDocumentDirectory().getAbsolutePath());
								return paths;
							}
							return null;
						}

						@Override
						public void finished() {
							if (getValue() != null) {
								setPaths(getValue());
							}
						}
					}.start();
				}
			} catch (RuntimeException e) {
				LOGGER .error("", e);
			}
		}
	} 
	
	/**
	 * Filled once in the constructor with one cache per type.
	 */
	private Map<CacheType,BrowserCacheMapEntry> map = new HashMap<CacheType,BrowserCacheMapEntry>();
	private final BorneGUI browser;
	
	public BrowserCache(BorneGUI browser) {
		this.browser = browser;
		map.put(CacheType.LOCAL_CACHE, new BrowserLocalCache(CacheType.LOCAL_CACHE));
		map.put(CacheType.REMOTE_CACHE, new BrowserRemoteCache(CacheType.REMOTE_CACHE));
		map.put(CacheType.MOBILE_CACHE, new BrowserMobileCache(CacheType.MOBILE_CACHE));
	}
	
	/**
	 * The first non-null hit wins. HashMap iteration order is unspecified, so a document held by
	 * several caches may come from any of them, and a local or mobile cache may start a pending
	 * rebuild here.
	 */
	public DocMM getDocFromId(String id) {
		for (BrowserCacheMapEntry entry : map.values()) {
			DocMM doc = entry.getDocFromId(id);
			if (doc != null) {
				return doc;
			}
		}
		return null;
	}
	
	public Collection<BrowserCacheMapEntry> getCachesOfDocument(final DocMM doc) {
		return VectorUtilities.collect(new ArrayList<BrowserCacheMapEntry>(map.values()), new Condition<BrowserCacheMapEntry>() {
			@Override
			public boolean test(BrowserCacheMapEntry object) {
				return object.getDocs().contains(doc);
			}
		});
	}
	
	public BrowserCacheMapEntry getCache(CacheType type) {
		return map.get(type);
	}
	
	/**
	 * Reaches both the local and the mobile cache, since the mobile one extends BrowserLocalCache;
	 * each keeps the document only if it matches its own paths.
	 */
	public void addLocalDocument(DocMM newDoc) {
		Collection<BrowserCacheMapEntry> caches = map.values();
		for (BrowserCacheMapEntry cacheMapEntry : caches) {
			if (cacheMapEntry instanceof BrowserLocalCache) {
				BrowserLocalCache localCache = (BrowserLocalCache) cacheMapEntry;
				localCache.addLocalDocument(newDoc);
			}
		}
	}
}
