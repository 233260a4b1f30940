/*
 * Checks that the storage files referenced by documents in the database still exist with the
 * expected size, and can open a sample of them to confirm they still decode. The constructor reads
 * which MMel URL columns to check and the sampling interval. perform walks the document IDs
 * supplied by retrieveDocumentIds and fetches each document's blob size and URLs through
 * getUrlsOfDocument. It then checks each local URL, using a private checkFile temp directory for
 * sampled decompressions. Problems are collected as tab-separated lines and reported once at the
 * end, through the watchdog or an emergency message.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.NoDBconnectionException;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.FileUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.XmlUtilities;

public class CheckStoragePathsAgainstUrlsDailyAction extends DailyActionOnDocument {
	
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private final static Logger CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION);
	
	/**
	 * Cleanup triggers when the counter exceeds this value, that is after the 21st decompression
	 * since the last cleanup.
	 */
	private final static int CLEAN_UP_TEMP_DIRECTORY_EVERY_X_DOCS_DECOMPRESSED = 20;
	
	/**
	 * Inserted verbatim into the SELECT column list of getUrlsOfDocument, so a comma-separated
	 * value fetches several URL columns at once.
	 */
	private String urlType = "url";
	/**
	 * Sampling interval for decompression checks; zero or below, including this default and an
	 * unparsable attribute, disables sampling.
	 */
	private int checkOneFileEveryX = -1;
	
	/**
	 * Blob size and distinct URLs of one document, as read from the first row of its MMel query.
	 */
	public static class Urls {
		private long blobSize = -1;
		private List<String> urls = new ArrayList<String>();
		
		public Urls(long blobSize) {
			this.blobSize = blobSize;
		}
		
		/**
		 * Duplicates are dropped, so when url and urlbackup hold the same path it is checked once;
		 * a null column value can be stored and is skipped by perform.
		 */
		public void addUrl(String url) {
			if (!urls.contains(url)) {
				urls.add(url);
			}
		}
		
		public long getBlobSize() {
			return blobSize;
		}
		
		public List<String> getUrls() {
			return urls;
		}
		
		@Override
		public String toString() {
			return "BlobSize = " + blobSize + " - urls = " + urls;
		}
	}
	
	public CheckStoragePathsAgainstUrlsDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException {
		super(xml);
		
		Node actionNode = findActionNode(xml);
		
		try {
			String urlToCheck = ((Element)actionNode).getAttribute("url_to_check"); // Possible values : "url" or "urlbackup" or "url,urlbackup" or "iconurl", default is "url"
			if (urlToCheck != null && !urlToCheck.isEmpty()) {
				urlType = urlToCheck;
			}
		} catch (Throwable t) {
			CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.error("Impossible to extract field <url_to_check> from action [" + getName() + "]. Using [url] instead: ", t);
		}
		
		// Validation only logs; an unrecognised name is still kept in urlType and used as a column
		// in the query.
		StringTokenizer st = new StringTokenizer(urlType, ",");
		while (st.hasMoreElements()) {
			String url = st.nextToken().trim().toLowerCase();
			if (!"url".equals(url) && !"urlbackup".equals(url) && !"iconurl".equals(url)) {
				CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info("Impossible to extract field <url_to_check> from action [" + getName() + "]. Value must be comma-separated list of 'url', 'urlbackup' or 'iconurl'");
				
			}
		}
		
		try {
			// A non-numeric value throws NumberFormatException, is caught below and leaves the
			// interval at -1.
			String checkOneFileEveryString = ((Element)actionNode).getAttribute("check_one_file_every"); // This field value must be integer and represents on how many files we 'test the decompression of the header'.
			if (checkOneFileEveryString!= null && !checkOneFileEveryString.isEmpty()) {
				checkOneFileEveryX = Integer.parseInt(checkOneFileEveryString);
			}
		} catch (Throwable t) {
			CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.error("Impossible to extract field <check_one_file_every> from action [" + getName() + "]. This check is deactivated : ", t);
		}

	}

	@Override
	protected boolean perform() throws Exception {

		final File localPath = new File(thisLorratecApplication.getProperties("localTempPath"));
		// Any checkFile* entry directly under localTempPath is deleted before this run creates its
		// own temp directory.
		final String[] checkFileList = localPath.list( new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (dir.equals(localPath) && name.startsWith("checkFile")) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		for (String checkFileDir : checkFileList) {
			FileUtilities.deleteDir(new File(localPath, checkFileDir).getPath(), true, false);
		}
		
		
		Vector<String> docIds = retrieveDocumentIds();
		Vector<String> missingFiles = new Vector<String>();
		boolean someFilesAreMissing = false;
		int nbUrlsTested = 0;
		
		// The em subdirectory receives copies of sampled files, so instantiation reads a copy and
		// not the stored file.
		File tempDirectory = FileUtilities.getTempFileName(localPath, "checkFile", "");
		int nbDocsDecompressedBeforeCleanUp = 0;
		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
			new File(tempDirectory, "em").mkdir();
		}
		

		try {
			for (String docId : docIds) {
				// nbUrlsTested only advances in the sampling branch below, so with sampling off it
				// stays at zero and this line is logged for every document.
				if (nbUrlsTested % 2000 == 0) {
					CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info("checking document "+nbUrlsTested+"/"+docIds.size());
				}
				
				Urls urls = getUrlsOfDocument(docId, urlType);
				// getUrlsOfDocument returns null for an unknown document or a query error; such
				// documents are skipped.
				if (urls == null) {
					continue;
				}
				for (String url : urls.getUrls()) {
					// Only URLs with the DB:, LIB: or FILE: prefixes are resolved to local files;
					// any other value is not checked.
					if (url != null && (url.startsWith("DB:") || url.startsWith("LIB:") || url.startsWith("FILE:"))) {
						File f = StorageUtilities.getFileFromUrl(url);
						if (f != null && f.exists()) {
							long length = f.length();
							// A size differing from MMel's blobSize is reported as Bad length, and
							// such a file is never sampled for decompression.
							if (length != urls.getBlobSize()) {
								missingFiles.addElement(docId + "\t[" + url + "]\tBad length " + length + " (expected " + urls.getBlobSize() + ")");
								someFilesAreMissing = true;
								if (LOGGER.isDebugEnabled()) {
									CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.debug("Bad length file [" + url + "]: " + length + " bytes while "	+ urls.getBlobSize() + " expected");
								}
							} else if (checkOneFileEveryX > 0 && nbUrlsTested++ % checkOneFileEveryX == 0) {
								// The counter is compared before it advances. With an interval of
								// 10, the counted URLs 0, 10 and 20 are sampled, starting with the
								// first eligible one, and the && leaves it untouched when sampling
								// is off.
								boolean documentOK = false;
								DocMM docmm = null;
								try {
									// Check the document can still be opened.
									docmm = DailyActionManager.getLorratecSQL().getDocHeaders(docId, UserIdentification.getAdminUserIdentification(), false, true);
									// Only documents whose first element is El2D are opened; any
									// other document counts as OK without decompression.
									if (docmm.getNumberElements() > 0 && docmm.getFirstElement() instanceof El2D) {
										nbDocsDecompressedBeforeCleanUp += 1;
										dm document = new dm(docmm);

										document.saveHeaderOnlyToDisk(tempDirectory.getPath());
										basicElHeader bel = document.getFirstElement();
										// The stored file is copied into em and the element's URL
										// is pointed at that copy before instantiate runs.
										FileUtilities.copyFile(StorageUtilities.getFileFromUrl(url).getPath(), new File(new File(tempDirectory, "em"), new File(url).getName()).getPath());
										bel.setUrl(new File(new File(tempDirectory, "em"), new File(url).getName()).getPath());

										document.instantiate(null, true, false);
										if (decompressionIsSuccesful(bel)) {
											documentOK = true;
											CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info("document [" + docmm.getId() + "] path [" + url + "] correctly instantiated.");
										} else {
											CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.error("Impossible to instantiate the document:" + docmm + ". Check log file");
										}
										document.finish();
									} else {
										documentOK = true;
									}
								} catch (Throwable t) {
									// Any Throwable from loading, copying or instantiating leaves
									// documentOK false, so the URL is reported as corrupted.
									CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.error("document corrupted:" + docmm + " : ", t);
								}

								// Clearing the temp directory every few decompressions bounds the
								// disk space used by copies and saved headers.
								if (nbDocsDecompressedBeforeCleanUp > CLEAN_UP_TEMP_DIRECTORY_EVERY_X_DOCS_DECOMPRESSED && tempDirectory != null	&& tempDirectory.exists()) {
									CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info(nbDocsDecompressedBeforeCleanUp + " docs decompressed ==> cleaning temp directory");
									// Regularly clean up the temp directory to save disk space.
									FileUtilities.deleteDirectory(tempDirectory, null, false);
									nbDocsDecompressedBeforeCleanUp = 0;
								}
								if (!documentOK) {
									missingFiles.addElement(docId + "\t[" + url + "]\tcorrupted");
									someFilesAreMissing = true;
								}
							}
						} else {
							missingFiles.addElement(docId + "\t[" + url + "]\tMissing");
							someFilesAreMissing = true;
							if (LOGGER.isDebugEnabled()) {
								CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.debug("Missing file [" + url + "] for docId [" + docId + "]");
							}
						}
					}
				}
			}
		} finally {
			// Runs even if the loop throws, so the temp directory is removed on every exit path.
			if (tempDirectory != null && tempDirectory.exists()) {
				FileUtilities.deleteDirectory(tempDirectory, null, false);
			}			
		}

		
		// perform returns true in both branches; problems surface only through the watchdog or the
		// emergency message.
		if (!someFilesAreMissing) {
			CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info("terminated.\n\t" + docIds.size() + " documents tested.\n\tAll files referenced by the DB seem correct in the file system for criterion [" + getSearchRequest() + "]");
			if (WatchdogManager.getInstance().isEnabled()) {
				WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "daily_action", "da-"+getName(), "Check storage path DA done");
			}
		} else {
			TmRequest searchRequest = getSearchRequest();
			CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info("terminated.\n\t" + docIds.size() + " documents tested.\n\tThere are files referenced by the DB that are missing or incorrect in the file system for criterion [" + searchRequest + "]\n\t" + missingFiles);
			String error = "CheckStoragePathsAgainstUrlsDailyAction terminated.\n\t" + docIds.size() + " documents tested.\n\tThere are files referenced by the DB that are missing or incorrect in the file system for criterion [" + searchRequest + "]\n\t" + missingFiles;
			// With the watchdog enabled the report goes to the default logger and
			// notifyTaskFailed; otherwise it is raised through System_Out_Display.addEmergency.
			if (WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-"+getName(), error);
			} else {
				System_Out_Display.addEmergency(error);
			}
			CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.info("terminated.\n\t" + docIds.size() + " documents tested.\n\tThere are files referenced by the DB that are missing or incorrect in the file system for criterion [" + searchRequest + "]\n\t" + missingFiles);
		}
		
		return true;
	}
	
	/**
	 * Returns true if the given basicElHeader has been correctly instantiated, false otherwise.
	 * 
	 * @param bel the basicElHeader to be checked.
	 * @return true if the given basicElHeader has been correctly instantiated, false otherwise.
	 */
	private boolean decompressionIsSuccesful(basicElHeader bel) {
		boolean success = bel.isInstantiated();
		// For a study, every image must also have state 0, and a study with no images fails;
		// states 0, 0 and 2 give false.
		if (success && bel instanceof dicomStudy) {
			dicomStudy ds = (dicomStudy) bel;
			if (ds.getData() != null && !ds.getData().isEmpty()) {
				for (dicomImage img : ds.getData()) {
					success &= (img.getState() == 0);
				}
			} else {
				success = false;
			}
		}
		return success;
	}


	/**
	 * Get the list of URL in the table MMel for the given document id docId.
	 * Return null in case of problem or if the document doesn't exist.
	 * 
	 * @param docId				the document id we want to retrieve the urls for. Returns null if null.
	 * @param whichUrl			the column name of the urls we want to retrieve. If more than one then this must be a comma-separated list of column names.
	 * 
	 * @return the blob size and urls of the document, or null
	 * @throws LorratecDBException
	 * @throws NoDBconnectionException
	 */
	private Urls getUrlsOfDocument(String docId, String whichUrl) throws LorratecDBException, NoDBconnectionException {
		Urls result = null;
		
		if (docId == null) {
			return null;
		}

		try {
			ResultSet resultSet = DailyActionManager.getLorratecSQL().executeQuery("SELECT blobSize, " + whichUrl + " FROM MMel, JoinDocEl, MMdoc WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI=MMel.elI AND docID=" + util_2.Quote(docId) + ";", "GetUrlsOfDocument", null);
			// Only the first row returned is read. Columns from the second onward are the URL
			// columns in the order given in whichUrl, so "url,urlbackup" yields columns 2 and 3.
			if (resultSet.next()) {
				result = new Urls(resultSet.getLong(1));
				for (int i = 2; i <= resultSet.getMetaData().getColumnCount(); i++) {
					result.addUrl(resultSet.getString(i));
				}
			}
		} catch (NoDBconnectionException e) {
			// A lost connection is rethrown and ends perform. Any other error is logged and
			// returns null, so the document is skipped.
			throw new NoDBconnectionException("LorratecSQL.getUrlsOfDocument : " + e.toString());
		} catch (Exception e) {
			CHECK_STORAGE_PATH_AGAINST_URL_DAILY_ACTION_LOGGER.error("CheckStoragePathsAgainstUrlsDailyAction.getUrlsOfDocument: impossible to get the " + whichUrl + " from the MMel table", e);
			return null;
		}

		return result;
	}
}
