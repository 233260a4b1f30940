/*
 * Maintains a Lucene index of document elements on the server instance and answers structured
 * search requests against it. A search turns each request criterion into BooleanQuery clauses and
 * adds report-status, search-period and per-user access restrictions. It then runs a search sorted
 * by date and returns document ids with their last modification dates, plus the ids that have a
 * recipient whose access count is zero. A whole-study mode then searches again for every document
 * of each study it matched. Change notifications for documents, statuses, notes, labels and
 * patients mostly resolve the affected element numbers and queue them on the shared buffered
 * updater, while deletions and message rewrites go to the index writer directly.
 * performLoadingOperations must succeed first, because the public search and notification methods
 * check the index manager's readiness and return early otherwise.
 */
package lorratec.db.search.lucene;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortField.Type;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;

import lorratec.db.AbstractSearchEngineExtension;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElMM.StudyIdentifier;
import lorratec.db.ElUserAccess;
import lorratec.db.IModality;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.ServerLabelDAO;
import lorratec.db.StudyIdentifierDAO;
import lorratec.db.StudyIdentifierDAO.InvalidParameterException;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecDatabaseStoreInterface;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.TmRequest;
import lorratec.db.TmRequestCriteria;
import lorratec.db.UserIdentification;
import lorratec.db.Users;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.search.lucene.analyzers.AccentRemover;
import lorratec.db.search.lucene.analyzers.TMCharAnalyzer;
import lorratec.db.search.lucene.gui.LuceneOnlineInfo;
import lorratec.db.search.lucene.update.BackgroundIndexUpdater;
import lorratec.db.search.lucene.update.BufferedIndexUpdater;
import lorratec.db.util_2;
import lorratec.entity.tms.dailyactions.DailyAction;
import lorratec.entity.tms.dailyactions.DailyActionsList;
import lorratec.generic.SearchModel;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.notes.tms.NoteDAO;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.util.CalendarUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;

/**
 * This class implements an optimized version of the Lucene-based search engine
 * extension. It creates and maintains an index that optimizes the queries on
 * the medical images and results. EL (and eveything related to it, i.e.
 * labels,notes, notemessages ...) changes are buffered and processed by a
 * background thread (see {@link BufferedIndexUpdater}).
 *
 *
 */
public class BufferedLuceneSearchEngine extends AbstractSearchEngineExtension {

    /**
     * Cap on hits for a search when the request sets no positive limit, and for the default
     * internal lookups by study UID or by field value.
     */
    private static final int MAX_NUMBER_OF_ANSWERS = 10000;
    private static final Logger LUCENE_LOGGER =
        LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LUCENE);

    /** Manager for the Lucene index splitter and for the writers and readers */
    private IndexManager indexManager;

    /** The index updater of the buffered algorithm. */
    private BufferedIndexUpdater indexUpdater;

    /**
     * Fields whose stored values identify a study, filled once in performLoadingOperations and
     * left unset if that lookup fails. The whole-study search and convertSeriesToStudies both walk
     * this list in order, and they throw InvalidParameterException for any field they do not
     * handle.
     */
    private List<TMField> listOfFieldsForStudyIdentification;

    /** Set to true if the exact search option is on */
    private boolean useExactSearch;

    /**
     * This method is of no use (loading operations are performed in the
     * {@link #performLoadingOperations(java.util.Map)} method).
     */
    @Override
    public boolean performFinishingOperations() {
        // Only logs an error and then reports success, so callers see no failure from this step.
        LUCENE_LOGGER.error("NOT IMPLEMENTED");
        return true;
    }

    /**
     * Open and initialize all the readers, writers and resources needed by the
     * searchEngine.
     */
    @Override
    public boolean performLoadingOperations(Map<String, String> dbInformations) {
        // Only the server instance hosts the index. On any other instance loading reports failure
        // and indexManager stays null, so checkIfReady returns false from then on.
        if (thisLorratecApplication.isCurrentInstanceTMServer() == false) {
            return false;
        }
        try {
            // If the shared index manager cannot be obtained, the failure goes to the watchdog
            // when it is enabled and otherwise to the emergency display, and loading stops.
            indexManager = IndexManager.getInstance();
        } catch (IOException e) {
        	String error = "The Lucene Search Engine Extension has not been initialized";
        	if(WatchdogManager.getInstance().isEnabled()){
        		LUCENE_LOGGER.error(error,e);
        		WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "lucene_indexing",null, error, e);
        	}else {
        		System_Out_Display.addEmergency(e, error);
        	}
			return false;
		}
        // A manager that exists but is not initialized is reported the same way, and the method
        // returns false before any updater is created.
        if (indexManager.isNotInitialized()) {
        	String error="The Lucene Search Engine Extension has not been initialized";
        	if(WatchdogManager.getInstance().isEnabled()){
        		LUCENE_LOGGER.error(error);
        		WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "lucene_indexing",null, error);
        	}else {
        		System_Out_Display.addEmergency(error);
        	}
            return false;
        }
        try {
			// A failure here is only logged, so loading goes on with the study identification list
			// unset; only whole-study searches read that list.
			listOfFieldsForStudyIdentification = StudyIdentifierLuceneDAO.getListOfLuceneFields();
		} catch (InvalidParameterException e) {
			LUCENE_LOGGER.error("Impossible to get the list of Lucene fields",e);
		}
        
        // The updater created here is not kept. indexUpdater is then taken from
        // BufferedIndexUpdater.getInstance(), and every queued change below goes to the instance
        // that call returns.
        new BackgroundIndexUpdater();
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new LuceneOnlineInfo());

        indexUpdater = BufferedIndexUpdater.getInstance();
        // Reads the lucene.exactSearch property, which is false when absent. When it is true,
        // addShouldQuery matches against each field's _ES index name.
        useExactSearch = thisLorratecApplication.getBooleanProperty("lucene.exactSearch", false);

        return true;
    }

    @Override
    public String toString() {
        return ("LUCENE BUFFERED (see Root\\telemis\\Database\\Lucene for details)");
    }

    @Override
    public Object execute(Object command) {
        // Accepts only a couple whose second element is a String[] naming the command. The only
        // command acted on is DAILY_ACTIONS_LOADED, whose first element must be a Vector holding
        // exactly one DailyActionsList. Every path returns null, and any Throwable is logged
        // rather than thrown.
        try {
            if (command instanceof couple == false) {
                LUCENE_LOGGER.error("Bad command format: class = " + command.getClass());
                return null;
            }
            if (((couple)command).getSecond() instanceof String[] == false) {
                LUCENE_LOGGER.error("Bad command format: second argument should be String[] type and is = " + ((couple)command).getFirst().getClass());
                return null;
            }
            String[] argument = (String[])((couple)command).getSecond();
            if (argument[0] == null) {
                LUCENE_LOGGER.error("Bad command format: second argument contains a null command");
                return null;
            }
            if("DAILY_ACTIONS_LOADED".equals(argument[0])){
                if (((couple)command).getFirst() instanceof Vector == false){
                    LUCENE_LOGGER.error("SearchEngineExtension.execute: 'DAILY_ACTIONS_LOADED': bad command format: first argument should be Vector type and is = " + ((couple)command).getFirst().getClass());
                    return null;
                }
                Vector params = (Vector)((couple)command).getFirst();
                if(params.size() != 1){
                    LUCENE_LOGGER.error("SearchEngineExtension.execute: 'DAILY_ACTIONS_LOADED': bad command format: 1 argument must be provided");
                    return null;
                }
                if (!(params.get(0) instanceof DailyActionsList)) {
                    LUCENE_LOGGER.error("SearchEngineExtension.execute: 'DAILY_ACTIONS_LOADED': bad command format: arguments must be DailyActionsList");
                    return null;
                }
                checkIfLuceneDailyActionIsConfigured((DailyActionsList)params.get(0));
                // there is no return message
                return null;
            }
            
        } catch (Throwable e) {
            LUCENE_LOGGER.error("", e);
        }
        return null;
    }
    /**
     * Checks that the loaded daily actions include the index-builder action. If not, the problem
     * is reported and the index manager is marked not ready, after which searches return null and
     * checkIfReady turns every update notification into a no-op.
     */
    private void checkIfLuceneDailyActionIsConfigured(DailyActionsList dailyActionsList) {
        DailyAction da = dailyActionsList.getDailyActionOfType("lorratec.db.search.lucene.IndexBuilderDailyAction");
        if(da == null){
        	String error="The lorratec.db.search.lucene.IndexBuilderDailyAction action MUST be configured if the Lucene extention is activated";
        	if(WatchdogManager.getInstance().isEnabled()){
        		LUCENE_LOGGER.error(error);
        		WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "lucene_indexing",null, error);
        	}else {
        		System_Out_Display.addEmergency(error);
        	}
            try {
                IndexManager.getInstance().setNotReady();
            } catch (IOException e) {
                LUCENE_LOGGER.error("Impossible to set the IndexManager not ready: " + e);
            }
        }
    }
   
    /**
     * Processes an extended Dicom search command and build corresponding TM
     * requestAnswer
     *
     * @param tmRequest
     *            The request that will be handled
     * @param userIdentification
     *            UserIdentity of the person for which search is wanted
     */
    @Override
    public Vector<Vector> getDocIdListAndNews(TmRequest tmRequest,
            UserIdentification userIdentification,
            LorratecDatabaseStoreInterface tsql) {
		// A new formatter is made on each call because SimpleDateFormat holds mutable parse state.
		// It writes the period bounds and the fallback range in the text form that
		// getTimeStampFromDateString parses back.
		SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
        IndexSearcher indexSearcher = null;
        try {
            // When the index is not ready the method returns null rather than an empty two-list
            // result.
            if (indexManager.isReady() == false) {
                return null;
            }
            LUCENE_LOGGER.info("Request = " + tmRequest);

            // The period filter and the sort use the creation date unless
            // searchPeriodUsesCreationDate is set to false; in that case they use the acquisition
            // date.
            TMField officialDateField = thisLorratecApplication.getBooleanProperty("searchPeriodUsesCreationDate", true) ? 
                                            TMField.CREATION_DATE : TMField.ACQUISITION_DATE;

            // Result layout: element 0 collects couple(docId, last modification date) for every
            // accepted hit, and element 1 collects the docIds counted as new.
            // convertLuceneResultToVector fills both lists, and getResultSize counts element 0.
            Vector<Vector> result = new Vector<Vector>();
            result.addElement(new Vector<couple<String,String>>());
            result.addElement(new Vector<String>());

            // The general query -- when completely executed resulted
            // instances will be those that match the request
            List<TmRequestCriteria> criterias = tmRequest.getCriterias();
            // In match-any mode, criteria go as SHOULD clauses into a separate criteriaQuery,
            // which is later attached to query as a single MUST clause. Otherwise they go straight
            // into query as MUST or MUST_NOT clauses. The helpers pick between the two through
            // their isAnd flag, which is the negation of isMatchingAny.
            BooleanQuery query = new BooleanQuery();
            BooleanQuery criteriaQuery;
            if(tmRequest.isMatchingAny()) {
                criteriaQuery = new BooleanQuery();
            }
            else {
                criteriaQuery = query;
            }
            boolean resultWithWholeStudies = false;
            boolean noResult = false;
            // Criteria whose type is listed in SearchModel.TDB_SEARCH_FIELD are skipped and
            // produce no Lucene clause.
            for(TmRequestCriteria criteria : criterias) {
                int type = criteria.getType();
                if(SearchModel.TDB_SEARCH_FIELD.keySet().contains(type)) {
                    continue;
                }
                // Type 38 is searched as type 10 and switches the result to whole-study mode,
                // which is handled after the search.
                if(38 == type) {
                    resultWithWholeStudies = true;
                    type = 10;
                }

                // An unmapped type throws; the outer catch logs it and the method returns null. A
                // type that maps to more than one field adds no clause, since every branch below
                // needs exactly one field.
                List<TMField> fields = TMField.getFieldFromType(type);
                if(fields.isEmpty()) {
                    throw new NullPointerException("Field value is NULL: unknown type "+ type + " in criterion ["+criteria+"]");
                }

                if(fields.size() == 1) {
                    if(54 == type) {
                        // Type 54 matches free text in messages and notes; see addContentSubQuery.
                        addContentSubQuery(criteria, criteriaQuery,!tmRequest.isMatchingAny());
                    }
                    else if(TMField.DOC_ID == fields.get(0)) {
                        // A document id becomes a MUST clause on DOC_ID, or MUST_NOT with a
                        // leading !, in either request mode.
                        addDualSubQuery(fields.get(0),TMField.ORIGINAL_DOC_ID, criteria.getCriteria2(),criteriaQuery);
                    }
                    else if(TMField.LABELS== fields.get(0)) {
                        // addLabelSubQuery returns true when, in all-criteria mode, the label
                        // criterion resolves to no label. The check after this chain then returns
                        // the still empty result without searching.
                        noResult |= addLabelSubQuery(fields.get(0),criteria.getCriteria2(),criteriaQuery, criteria.isReverseTest(), userIdentification, tsql,!tmRequest.isMatchingAny());
                    }
                    else if(TMField.PATIENT_ID == fields.get(0) || TMField.PATIENT_OTHER_ID == fields.get(0)) {
                        addPidSubQuery(fields.get(0),criteria.getCriteria2(),criteriaQuery, criteria.isReverseTest(),!tmRequest.isMatchingAny());
                    }
                    else if(TMField.PATIENT_NAME == fields.get(0)) {
                        // Example: DOE^JOHN becomes DOE?JOHN, so the separator between name
                        // components matches any single character in the indexed name.
                        String name = criteria.getCriteria2().replace('^', ' ').replace(' ', '?');
                        addClassicSubQuery(fields.get(0),name, criteriaQuery, criteria.isReverseTest(),!tmRequest.isMatchingAny());
                    }
                    else {
                        // These types are skipped here and handled after the loop by
                        // addStatusSubQuery.
                        if(55==type||53==type||52==type) {
                            continue;
                        } 
                        // A date criterion comes back as a criteria1/criteria3 range with
                        // criteria2 null, so addClassicSubQuery then does nothing and only the
                        // range applies. For other types, the range helper adds a clause only when
                        // criteria1 or criteria3 is set.
                        criteria = transformDateWildcardIntoRange(criteria);
                        addClassicSubQuery(fields.get(0),criteria.getCriteria2(), criteriaQuery, criteria.isReverseTest(),!tmRequest.isMatchingAny());
                        addDateRangeSubQuery(fields.get(0), criteria.getCriteria1(), criteria.getCriteria3(),criteriaQuery,!tmRequest.isMatchingAny());
                    }
                }
                // Stops as soon as a label criterion rules out every document, and returns two
                // empty lists.
                if(noResult) {
                    return result;
                }
            }

            // Only the first criterion of each of types 55, 53 and 52 is used. addStatusSubQuery
            // adds them as one MUST clause, so that clause is required of every result in either
            // request mode.
            TmRequestCriteria statusCriteria=getCriteria(criterias,55);
            TmRequestCriteria authorCriteria=getCriteria(criterias,53);
            TmRequestCriteria recipientCriteria=getCriteria(criterias,52);
            if(statusCriteria!=null||authorCriteria!=null||recipientCriteria!=null) {
                addStatusSubQuery(statusCriteria,authorCriteria,recipientCriteria,criteriaQuery, !tmRequest.isMatchingAny());
            }

            // In match-any mode the alternatives are attached only when at least one was added,
            // since an empty BooleanQuery prints as an empty string and, if required, would match
            // nothing.
            if(query!=criteriaQuery && !criteriaQuery.toString().isEmpty()) {
                query.add(criteriaQuery,Occur.MUST);
            }
            // Report status filter on REPORT_STATUS, inclusive at both ends: 1 keeps values up to
            // 3 with no lower bound, 4 keeps 4 and 5, any other non-zero value keeps exactly that
            // value, and 0 adds no filter.
            int status = tmRequest.getReportStatus();
            if(status == 1) {
                addIntegerRangeSubQuery(TMField.REPORT_STATUS,null,3,query);
            }
            else if(status == 4) {
                addIntegerRangeSubQuery(TMField.REPORT_STATUS,4,5,query);
            }
            else if(status !=0) {
                addIntegerRangeSubQuery(TMField.REPORT_STATUS,status,status,query);
            }

            SearchPeriod searchPeriod = tmRequest.getSearchPeriod();
            // Outside the all-times period, results must fall in the range [start, end) of the
            // official date. Without an end calendar, the upper bound is roughly the next
            // midnight; if searchPeriodUsesMaxDate is false the range stays open above.
            if(!SearchPeriodFactory.ALL_TIMES.equals(searchPeriod)) {
                String minDate = dateAndTimeFormat.format(searchPeriod.getCorrespondingStartCalendar().getTime());
                String maxDate = null;
                Calendar cal = searchPeriod.getCorrespondingEndCalendar();
                if(cal != null) {
                    maxDate = dateAndTimeFormat.format(cal.getTime());
                }

                if(maxDate == null && thisLorratecApplication.getBooleanProperty("searchPeriodUsesMaxDate", true)) {
                    maxDate = CalendarUtilities.getStringForApproxNextMidnight(Calendar.getInstance());
                }
                addDateRangeSubQuery(officialDateField, minDate, maxDate, query,true);
            }

            // Non-admin users who lack the see-all right are further limited to documents that
            // list them in USER_ACCESS.
            addUserSubQuery(query, userIdentification, tsql);
 
            // A query with no clauses would match nothing, so a range from the fixed start date up
            // to now is added. The range is open-ended when searchPeriodUsesMaxDate is false, and
            // the query then matches every document whose official date lies in it.
            if(query.toString().isEmpty()) {
                String minDate = "1970-01-01 01:00:00";
                String maxDate = null;
                if(thisLorratecApplication.getBooleanProperty("searchPeriodUsesMaxDate", true))
                    maxDate = dateAndTimeFormat.format(Calendar.getInstance().getTime());
                addDateRangeSubQuery(officialDateField, minDate, maxDate, query, true);
            }

            // Executing query
            // Set numberOfHits
            int maxNumberOfAnswers = ((tmRequest.getLimitNumberOfAnswers() && tmRequest.getMaxNumberOfAnswers() > 0) ? tmRequest.getMaxNumberOfAnswers() : MAX_NUMBER_OF_ANSWERS);

            // Newest first: a descending sort on the official date field, read as long values.
            Sort sort = new Sort(new SortField(officialDateField.getIndexName(), Type.LONG, true));
            // The searcher is handed back in the finally block on every path, including failures.
            indexSearcher = indexManager.getCurrentIndexSearcher();
            long t1 = System.nanoTime();
            LUCENE_LOGGER.info("Lucene query = " + query + " (max nb answers = " + maxNumberOfAnswers + ")");
            TopDocs topDocs = indexSearcher.search(query, maxNumberOfAnswers, sort );
            long t2 = System.nanoTime();
            // Whole-study mode: the stored study fields of each hit fill a StudyIdentifier keyed
            // by its discriminator key, so series of the same study collapse to one entry. Every
            // 1000 hits, and at the last hit, convertSeriesToStudies expands the batch into all
            // documents of those studies, with the remaining answer budget as its hit limit.
            if(resultWithWholeStudies) {
                int i = 0;
                Map<String,StudyIdentifier> studyIds = new HashMap<String, StudyIdentifier>();
                for ( ScoreDoc scoreDoc : topDocs.scoreDocs ){
                    Document doc = indexSearcher.doc( scoreDoc.doc );
                    StudyIdentifier studyId = new StudyIdentifier();
                    for (TMField field : listOfFieldsForStudyIdentification) {
                    	if(TMField.PATIENT_NAME == field){
                    		studyId.setPatientName(doc.get(TMField.PATIENT_NAME.getIndexName()));
							continue;
                    	}
                    	// Both patient id choices read the stored PATIENT_ID value.
                    	if(TMField.PATIENT_ID == field || TMField.PATIENT_OTHER_ID == field){
                    		studyId.setPatientId(doc.get(TMField.PATIENT_ID.getIndexName()));
							continue;
                    	}
                    	if(TMField.PATIENT_BIRTHPLACE == field){
                    		studyId.setPatientBirthPlace(doc.get(TMField.PATIENT_BIRTHPLACE.getIndexName()));
							continue;
                    	}
                    	if(TMField.PATIENT_BIRTHDATE == field){
							Date birthdate = TMField.PATIENT_BIRTHDATE.getDateValue(doc);
							if (birthdate != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(birthdate);
								studyId.setPatientBirthDate(cal);
							}
							continue;
                    	}
                    	
                    	if(TMField.ACQUISITION_DATE == field){
    						Date acqDate = TMField.ACQUISITION_DATE.getDateValue(doc);
    						if (acqDate != null) {
    							Calendar cal = Calendar.getInstance();
    							cal.setTime(acqDate);
    							studyId.setAcqDate(cal);
    						}
    						continue;
                    	}
                    	
                    	if(TMField.EXAM_INDEX == field){
                    		studyId.setExamIndex(doc.get(TMField.EXAM_INDEX.getIndexName()));
                    		continue;
                    	}
                    	if(TMField.STUDY_IUID == field){
                    		studyId.setStudyInstanceUid(doc.get(TMField.STUDY_IUID.getIndexName()));
                    		continue;
                    	}
                    	throw new StudyIdentifierDAO.InvalidParameterException(
								"Field [" + field + "] may not be used as a study identification field");
					}
                    studyIds.put(studyId.getStudyDiscriminatorKey(), studyId);
                    i++;
                    // Example: with 2500 hits the batch is expanded after hits 1000, 2000 and
                    // 2500. If the result already holds 150 entries against a limit of 200, the
                    // next expansion asks for at most 50.
                    if(i%1000 == 0 || i == topDocs.scoreDocs.length) {
                        TopDocs convertTopDocs = convertSeriesToStudies(studyIds, userIdentification, tsql, indexSearcher, sort, maxNumberOfAnswers - getResultSize(result));
                        convertLuceneResultToVector(convertTopDocs.scoreDocs, result, indexSearcher);
                        studyIds.clear();
                    }
                    // The result only grows when a batch is expanded, so this break always follows
                    // an expansion and no collected study is left unprocessed.
                    if(getResultSize(result)>=maxNumberOfAnswers) {
                        break;
                    }
                }
            }
            else {
                // Plain mode: every hit of the sorted search goes straight into the result.
                convertLuceneResultToVector(topDocs.scoreDocs, result, indexSearcher);
            }
            long t3 = System.nanoTime();
            LUCENE_LOGGER.info("Lucene total hits : " + topDocs.totalHits+", time spent : search = " + ((t2-t1)/1000000) + "msec / retrieve docIds = " + ((t3-t2)/1000000) + " msec");

            return result;
        } catch (Exception e) {
            // Any failure, including an unknown criterion type, is logged and the method returns
            // null.
            LUCENE_LOGGER.error("Request = " + tmRequest + ", UserId = "+userIdentification, e);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
        }
        return null;
    }

    /**
     * Returns the first criterion of the given type, or null when none has it.
     */
    private TmRequestCriteria getCriteria(List<TmRequestCriteria> criteria,int type) {
        for(TmRequestCriteria crit : criteria) {
            if(crit.getType()==type) {
                return crit;
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void convertLuceneResultToVector(ScoreDoc[] scoreDocs,
            List<Vector> result, IndexSearcher indexSearcher) throws IOException {
        // USER_ACCESS holds comma-separated userI|accessCount entries, written by
        // addDocMMToDocLucene. A document counts as new as soon as any entry has a count of 0.
        // Example: 12|3,15|0 is new because of its second entry.
        List<couple<String, String>> allDocIDs = result.get(0);
        List<String> newDocIDs = result.get(1);
        SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for ( ScoreDoc scoreDoc : scoreDocs ){
            Document doc = indexSearcher.doc( scoreDoc.doc );
            StringTokenizer userAccess = new StringTokenizer(TMField.USER_ACCESS.getStringValue(doc), ",");
            boolean isNewDoc = false;
            while (userAccess.hasMoreTokens() && isNewDoc == false) {
                String token = userAccess.nextToken();
                StringTokenizer subTokenizer = new StringTokenizer(token, "|");
                subTokenizer.nextToken();
                isNewDoc = "0".equals(subTokenizer.nextToken());
            }

            // Documents with no stored last modification date are logged and left out of both
            // lists.
            String docId = TMField.DOC_ID.getStringValue(doc);
            Date lastModifDate = TMField.LAST_MODIF_DATE.getDateValue(doc);
            if(lastModifDate == null) {
                LUCENE_LOGGER.info("Last modif date null in document "+docId);
            }
            else {
                if(isNewDoc) {
                    newDocIDs.add(docId);
                }
                allDocIDs.add(new couple<String, String>(docId, dateAndTimeFormat.format(lastModifDate)));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private TopDocs convertSeriesToStudies(Map<String, StudyIdentifier> studyIds, UserIdentification userIdentification,
            LorratecDatabaseStoreInterface tsql, IndexSearcher indexSearcher, Sort sort, int maxNumberOfAnswers) throws IOException, ParseException, IllegalArgumentException, LorratecDBException, NoDBconnectionException, InvalidParameterException {
    	// Builds one SHOULD clause per study, each requiring all of that study's identifying
    	// values. One search then finds documents that match any of the studies and pass the user
    	// access filter, sorted the same way as the main search.
    	BooleanQuery studiesQuery = new BooleanQuery();
    	// The parsers are built once per batch and reused for every study. Values are escaped so
    	// their punctuation is literal while * and ? stay wildcards; the study UID is parsed
    	// without escaping.
    	QueryParser parserPatientID = newQueryParser(TMField.PATIENT_ID);
    	QueryParser parserPatientOtherID = newQueryParser(TMField.PATIENT_OTHER_ID);
    	QueryParser parserPatientBirthPlace = newQueryParser(TMField.PATIENT_BIRTHPLACE);
    	QueryParser parserAN = newQueryParser(TMField.EXAM_INDEX);
    	QueryParser parserStudyUID = newQueryParser(TMField.STUDY_IUID);
    	
        for(String key : studyIds.keySet()) {
            StudyIdentifier studyId = studyIds.get(key);
            BooleanQuery itemQuery = new BooleanQuery();
            for (TMField field : listOfFieldsForStudyIdentification) {
            	// The name is turned into a wildcard pattern the same way as a name criterion: ^
            	// and spaces become ?.
            	if(TMField.PATIENT_NAME == field){
					addClassicSubQuery(TMField.PATIENT_NAME,
                            studyId.getPatientName().replace('^', ' ').replace(' ', '?'), itemQuery, false, true);
					continue;
            	}
            	if(TMField.PATIENT_ID == field){
					itemQuery.add(
							parserPatientID.parse(escape(studyId.getPatientId())),
							Occur.MUST);
					continue;
            	}
            	if(TMField.PATIENT_OTHER_ID == field){
            		itemQuery.add(
            				parserPatientOtherID.parse(escape(studyId.getPatientGlobalId())),
    						Occur.MUST);
					continue;
            	}
            	if(TMField.PATIENT_BIRTHPLACE == field){
					String pBirthPlace=escape(studyId.getPatientBirthPlace());
					itemQuery.add(
							parserPatientBirthPlace.parse(pBirthPlace),
							Occur.MUST);
					continue;
            	}
            	// The birth day is formatted as yyyy-MM-dd and passed through
            	// transformDateWildcardIntoRange as a type 3 criterion. The resulting lower and
            	// upper bounds become a [min, max) range in seconds. If conversion fails, the
            	// error is logged and only this clause is dropped.
            	if(TMField.PATIENT_BIRTHDATE == field){
					if (studyId.getPatientBirthDate() != null) {
						TmRequestCriteria criteria = new TmRequestCriteria(
								3,false,null,
								(new SimpleDateFormat("yyyy-MM-dd"))
										.format(studyId.getPatientBirthDate().getTime()),null);
						criteria = transformDateWildcardIntoRange(criteria);
						Long minValueDouble = null;
						Long maxValueDouble = null;
						try {
							minValueDouble = getTimeStampFromDateString(criteria
									.getCriteria1());
							maxValueDouble = getTimeStampFromDateString(criteria
									.getCriteria3());

							itemQuery.add(NumericRangeQuery.newLongRange(field.getIndexName(),
									minValueDouble, maxValueDouble, true, false),
									Occur.MUST);
						} catch (Exception e) {
							LUCENE_LOGGER.error(
									"ERROR generation in range sub query for field "
											+ field + " with range [" + minValueDouble
											+ " TO " + maxValueDouble + "]", e);
						}
					}
					continue;
            	}
            	
            	// The acquisition day is expanded the same way, using type 4 for the criterion.
            	if(TMField.ACQUISITION_DATE == field){
					if (studyId.getAcqDate() != null) {
						TmRequestCriteria criteria = new TmRequestCriteria(
								4, false, null,
								(new SimpleDateFormat("yyyy-MM-dd"))
										.format(studyId.getAcqDate().getTime()), null);
						criteria = transformDateWildcardIntoRange(criteria);
						Long minValueDouble = null;
						Long maxValueDouble = null;
						try {
							minValueDouble = getTimeStampFromDateString(criteria
									.getCriteria1());
							maxValueDouble = getTimeStampFromDateString(criteria
									.getCriteria3());

							itemQuery.add(NumericRangeQuery.newLongRange(field.getIndexName(),
									minValueDouble, maxValueDouble, true, false),
									Occur.MUST);
						} catch (Exception e) {
							LUCENE_LOGGER.error(
									"ERROR generation in range sub query for field "
											+ field + " with range [" + minValueDouble
											+ " TO " + maxValueDouble + "]", e);
						}
					}
					continue;
            	}
            	
            	if(TMField.EXAM_INDEX == field){
					itemQuery.add(
							parserAN.parse(escape(studyId.getExamIndexGeneric())),
							Occur.MUST);
					continue;
            	}
            	if(TMField.STUDY_IUID == field){
                	itemQuery.add(
                			parserStudyUID.parse(studyId.getStudyInstanceUid()),
                			Occur.MUST);
					continue;
            	}
            	
            	throw new StudyIdentifierDAO.InvalidParameterException(
						"Field [" + field + "] may not be used as a study identification field");
			}
            
            if(itemQuery != null) {
            	studiesQuery.add(itemQuery,Occur.SHOULD);
            }
        }
        BooleanQuery query = new BooleanQuery();

        // The study clauses are required only when at least one of them is non-empty; otherwise
        // the search carries only the user access filter, if there is one.
        if(studiesQuery.getClauses().length>1 || (studiesQuery.getClauses().length == 1 && !studiesQuery.getClauses()[0].getQuery().toString().isEmpty())) {
    	    query.add(studiesQuery, Occur.MUST);
        }
        addUserSubQuery(query, userIdentification, tsql);

        return indexSearcher.search(query, maxNumberOfAnswers, sort);
    }

    /**
     * Counts the entries in the all-documents list, or returns 0 for an empty result vector.
     */
    private int getResultSize(List<Vector> result) {
        return (!result.isEmpty() ? result.get(0).size() : 0);
    }

    /**
     * The pattern userI|* matches this user's USER_ACCESS entry whatever its access count. It is
     * always a required clause, because it is added with isAnd true and no reverse test. Example:
     * user number 12 gives 12|*.
     */
    private void addUserSubQuery(BooleanQuery query,
            UserIdentification userIdentification,
            LorratecDatabaseStoreInterface tsql)
            throws IllegalArgumentException, LorratecDBException,
            NoDBconnectionException, IOException, ParseException {
        // Query for user access
        if (!userIdentification.isAdmin()
        			&& !LorratecSqlHelper.isUserAllowedToSeeAllImages(tsql, userIdentification)) {
            String userId = userIdentification.getUserId();
            int userI = Users.getUserIFromTmAddress(userId);
            addClassicSubQuery(TMField.USER_ACCESS, userI + "|*", query, false, true);
        }

    }

    /**
     * Puts the message status, recipient and author clause and the note author clause into one
     * required sub-query. The returned flag is true only when both helpers report an unknown user.
     */
    private boolean addStatusSubQuery(TmRequestCriteria statusCriteria, TmRequestCriteria authorCriteria, TmRequestCriteria recipientCriteria, BooleanQuery query, boolean isAnd) throws IOException, ParseException {
        boolean noResult=true;
        BooleanQuery subQuery = new BooleanQuery();
        noResult&=addMessageStatusSubQuery(statusCriteria, authorCriteria, recipientCriteria, subQuery);
        noResult&=addNoteAuthorSubQuery(authorCriteria,subQuery);
        query.add(subQuery, Occur.MUST);
        return noResult;
    }

    /**
     * Builds one space-separated pattern for the MESSAGES field and parses it with AND, so every
     * piece must match. Example: status U with a recipient whose id is a-b gives ' ||R0|ab||', and
     * status R with no recipient gives ' ||R1|*'. An unknown recipient or author login returns
     * true before any clause is added; database errors are logged and return false.
     */
    private boolean addMessageStatusSubQuery(TmRequestCriteria statusCriteria, TmRequestCriteria authorCriteria, TmRequestCriteria recipientCriteria, BooleanQuery query) throws IOException, ParseException {
        QueryParser parser = newQueryParser(TMField.MESSAGES);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        // Passing false means a plain status criterion gives SHOULD and a reversed one gives
        // MUST_NOT.
        Occur occur = getOccur(statusCriteria, false);
        try {
            String recipientUId=null;
            if(recipientCriteria != null) {
                UserInstance ui = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(recipientCriteria.getCriteria2());
                if(ui==null){
                    return true;
                }
                recipientUId = StringUtilities.replace(ui.getId(), "-", "");
            }

            String value="";
            if(statusCriteria==null) {
                if(recipientUId!=null) {
                    value+= " ||R?|"+recipientUId+"||";
                }
            }
            else {
                // U maps to R0, R maps to R1, and anything else maps to R*. The result is matched
                // against the R-prefixed recipient entries that updateMessagesInLuceneDocs writes.
                String readStatus="U".equals(statusCriteria.getCriteria2())?"R0":"R".equals(statusCriteria.getCriteria2())?"R1":"R*";
                value+=recipientUId==null ? " ||"+readStatus+"|*" : " ||"+readStatus+"|"+recipientUId+"||";
            }

            if(authorCriteria!=null) {
                UserInstance author = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(authorCriteria.getCriteria2());
                // An unknown author login returns early and adds no clause.
                if(author==null){
                    return true;
                }
                value += " ||U"+StringUtilities.replace(author.getId(), "-", "")+"||";
            }
            Query subQuery = parser.parse(value);
            query.add(subQuery,occur);
        } catch (SQLException | NoDBconnectionException e) {
            LUCENE_LOGGER.error("",e);
        }
        return false;
    }

    /**
     * Requires the text, wildcarded on both sides, to appear in messages or notes. It rejects
     * documents where the text directly follows the || markers used for status and recipient
     * entries. Example: the criterion urgent requires *urgent* and excludes ||*urgent*.
     */
    private void addContentSubQuery(TmRequestCriteria contentCriteria, BooleanQuery query, boolean isAnd) throws IOException, ParseException {
        QueryParser messageParser = newQueryParser(TMField.MESSAGES);
        messageParser.setDefaultOperator(QueryParser.Operator.AND);
        QueryParser noteParser = newQueryParser(TMField.NOTES);
        noteParser.setDefaultOperator(QueryParser.Operator.AND);
        BooleanQuery subQuery = new BooleanQuery();

        String value="*"+contentCriteria.getCriteria2()+"*";
        BooleanQuery subSubQuery = new BooleanQuery();
        Query messageSubQuery = messageParser.parse(value);
        Query noteSubQuery = noteParser.parse(value);     
        subSubQuery.add(messageSubQuery,Occur.SHOULD);
        subSubQuery.add(noteSubQuery,Occur.SHOULD);
        subQuery.add(subSubQuery,Occur.MUST);

        value="||*"+contentCriteria.getCriteria2()+"*";
        messageSubQuery = messageParser.parse(value);
        noteSubQuery = noteParser.parse(value);
        subQuery.add(messageSubQuery,Occur.MUST_NOT);
        subQuery.add(noteSubQuery,Occur.MUST_NOT);

        // The combined clause becomes MUST, SHOULD or MUST_NOT, chosen by getOccur from the
        // request mode.
        Occur occur = getOccur(contentCriteria, isAnd);
        query.add(subQuery,occur);
    }
    
    /**
     * Requires the author's entry ' ||U' plus the user id without hyphens plus '||' in NOTES.
     * Returns false with no clause when no author is given, and true with no clause when the login
     * is unknown.
     */
    private boolean addNoteAuthorSubQuery(TmRequestCriteria authorCriteria, BooleanQuery query) throws IOException, ParseException {
        if(authorCriteria==null) {
            return false;
        }
        QueryParser parser = newQueryParser(TMField.NOTES);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        Occur occur = getOccur(authorCriteria, false);
        
        try {
        	 UserInstance author = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(authorCriteria.getCriteria2());
        	final String value;
        	 if(author==null){
                 return true;
             }
            value = " ||U"+StringUtilities.replace(author.getId(), "-", "")+"||";
        	 Query subQuery = parser.parse(value);
             query.add(subQuery,occur);
        } catch (SQLException | NoDBconnectionException e) {
            LUCENE_LOGGER.error("",e);
        }
        
        return false;
    }

    /**
     * A reversed criterion is always MUST_NOT; otherwise the clause is MUST in all-criteria mode
     * and SHOULD in match-any mode. Unlike the inline choice in addClassicSubQuery, reversal still
     * applies in match-any mode.
     */
    private Occur getOccur(TmRequestCriteria criteria, boolean isAnd) {
        Occur occur = null;
        if(isAnd) {
            if(criteria.isReverseTest()) {
                occur = Occur.MUST_NOT;
            }
            else {
                occur = Occur.MUST;
            }
        }
        else {
            if(criteria.isReverseTest()) {
                occur =Occur.MUST_NOT;
            }
            else {
                occur = Occur.SHOULD;
            }
        }
        return occur;
    }

    /**
     * Schedule update of index after adding doc to DB (see
     * {@link BufferedIndexUpdater}.
     *
     * @param docAdded
     */
    @Override
    public void addDoc(DocMM docAdded) {
        // Queues the added document's element, then every element already indexed under the same
        // study UID, so the other documents of that study are re-indexed too.
        if (checkIfReady("addDoc") == false) {
            return;
        }
        LUCENE_LOGGER.info("DocMM " + docAdded.getId() + " - elI = "
                + docAdded.getFirstElement().getI());
        try {
        	StudyIdentifier si = getStudyFromDoc(docAdded);

            indexUpdater.addElI(docAdded.getFirstElement().getI());

            updateDocsFromStudy(si, null);
        } catch (Throwable t) {
            LUCENE_LOGGER.error("Impossible to update docMM " + docAdded.getId(), t);
        }
    }

    /**
     * Schedule update of index after updating doc to DB (see
     * {@link BufferedIndexUpdater}.
     *
     * @param docUpdated
     */
    @Override
    public void updateDoc(DocMM docUpdated) {
        if (checkIfReady("updateDoc") == false) {
            return;
        }
        LUCENE_LOGGER.info("LuceneSearchEngine.updateDoc : docMM "
                + docUpdated.getId());
        // An update is handled exactly like an addition.
        addDoc(docUpdated);
    }

    /**
     * Schedule update of index after updating docs to DB (see
     * {@link BufferedIndexUpdater}.
     *
     * @param docs
     */
    @Override
    public void updateDocs(List<DocMM> docs) {
        if (checkIfReady("updateDocs from DocMMs") == false) {
            return;
        }
        LUCENE_LOGGER.info("LuceneSearchEngine.updateDocs for docs " + docs);

        // Each document goes through updateDoc, which checks readiness again.
        for (DocMM doc : docs) {
            updateDoc(doc);
        }
    }

    /**
     * Schedule update of index after updating docs to DB (see
     * {@link BufferedIndexUpdater}.
     *
     * @param elIds
     */
    @Override
    public void updateDocs(List<String> elIds, LorratecSQL tmSQL) {
        if (checkIfReady("updateDocs from elIds") == false) {
            return;
        }
        LUCENE_LOGGER.info("LuceneSearchEngine.updateDocs for elIds " + elIds);

        // Element ids are turned into element numbers through the database before being queued. If
        // that lookup fails, the error is logged and nothing is queued.
        updateDocumentsFromElIds(elIds, tmSQL);
    }

    /**
     * Schedule update of index after deleting doc from DB (see
     * {@link BufferedIndexUpdater}.
     *
     * @param docs
     */
    @Override
    public void deleteDoc(List<DocMM> docs) {
        if (checkIfReady("deleteDoc") == false) {
            return;
        }
        LUCENE_LOGGER.info("LuceneSearchEngine.deleteDoc: listOfDocIds = "
                + docs);
        if (docs == null || docs.isEmpty()) {
            return;
        }
        try {
            // Deletion is not buffered: matching index entries are removed through the writer and
            // committed at once. The remaining documents of each affected study, deduplicated by
            // discriminator key, are then queued. The commit comes before the study lookups that
            // search the index for the remaining elements.
            IndexWriter indexWriter = indexManager.getCurrentIndexWriter();
            Map<String, StudyIdentifier> studies = new HashMap<String, StudyIdentifier>();
            for (DocMM doc : docs) {
                BooleanQuery query = new BooleanQuery();
    			// addDualSubQuery builds the delete query on DOC_ID from the document id.
    			addDualSubQuery(TMField.DOC_ID, TMField.ORIGINAL_DOC_ID,doc.getId(), query);
    			if(LUCENE_LOGGER.isDebugEnabled()) {
    				LUCENE_LOGGER.info("deleting doc " + doc.getId());
    			}
                indexWriter.deleteDocuments(query);

                StudyIdentifier si = getStudyFromDoc(doc);
                studies.put(si.getStudyDiscriminatorKey(), si);
            }
            indexWriter.commit();
            for (StudyIdentifier si : studies.values()) {
            	updateDocsFromStudy(si, null);
            }

        } catch (Throwable t) {
            LUCENE_LOGGER.error("Impossible to delete listOfDocIds = "
                    + docs, t);
        }
    }

    /**
     * Function called when an instancecGenericStatus of an EL inside a DocMM is
     * updated. Schedule update of indexes of concerned elMM.
     *
     */
    @Override
    public void updateStatus(List<Integer> listOfElIs, String elId, String newStatus, LorratecSQL tmSQL) {
        if (checkIfReady("updateStatus") == false) {
            return;
        }
        // A list of element numbers is queued directly; otherwise the single element id is first
        // resolved through the database.
        if(listOfElIs != null) {
            LUCENE_LOGGER.info("LuceneSearchEngine.updateStatus for elMMs " + listOfElIs);
            indexUpdater.addElIs(listOfElIs);
        }
        else {
            LUCENE_LOGGER.info("LuceneSearchEngine.updateStatus for elMMs " + elId);
            updateDocumentFromElId(elId, tmSQL);
        }
    }

  	/**
  	 * Adds a note to an existing docmm.
  	 *
  	 * @param studyIdentifier the studyIdentifier of the docmm
  	 *            that used to hold the note previously
  	 * @param note the new note
  	 */
    @Override
  	public void addNote(StudyIdentifier studyIdentifier, Note note) {
        if(checkIfReady("addNote")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.addNote : study "+studyIdentifier.getStudyInstanceUid());
        // A note change re-queues every indexed document of the study; the note itself is not read
        // here.
        updateDocsFromStudy(studyIdentifier, null);
  	}

  	/**
  	 * Removes a note to an existing docmm
  	 *
  	 * @param studyIdentifier to which the note was associated
  	 * @param note to be removed from docmm
  	 */
    @Override
    public void deleteNote(StudyIdentifier studyIdentifier, Note note) {
  		if(checkIfReady("deleteNote")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.deleteNote : study "+studyIdentifier.getStudyInstanceUid());
        updateDocsFromStudy(studyIdentifier, null);
  	}

  	/**
  	 * Adds a note message which is to be in bound to the docmm which was attached to the note
  	 * inserted before.
  	 *
  	 * @param studyIdentifier  Identifier of the study related to inbound notes.
  	 * @param noteMessage to be processed
  	 */
    @Override
  	public void addNoteMessage(StudyIdentifier studyIdentifier, NoteMessage noteMessage, LorratecDatabaseInterface tmSQL) {
  		if(checkIfReady("addNoteMessage")==false)return;
  	    LUCENE_LOGGER.info("LuceneSearchEngine.addNoteMessage : study "+studyIdentifier.getStudyInstanceUid());
  	    updateDocsFromStudy(studyIdentifier, null);
  	}

  	/**
  	 * Remove a note message related to a study.
  	 *
  	 * @param studyIdentifier The identifier of the study related to deleted notes.
  	 * @param noteMessage to be deleted
  	 */
    @Override
  	public void deleteNoteMessage(StudyIdentifier studyIdentifier,NoteMessage noteMessage, LorratecDatabaseInterface tmSQL) {
  		if(checkIfReady("deleteNoteMessage")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.deleteNoteMessage : study "+studyIdentifier.getStudyInstanceUid());
        updateDocsFromStudy(studyIdentifier, null);
  	}

  	/**
  	 * Update the read status of a note message related to a study.
  	 *
  	 * @param studyIdentifier The identifier of the study related to the note message.
  	 * @param noteMessage to be updated
  	 */
    @Override
  	public void updateReadStatusNoteMessage(StudyIdentifier studyIdentifier,
  			NoteMessage noteMessage,
  			LorratecDatabaseInterface tmSQL) {
        if(checkIfReady("updateReadStatusNoteMessage")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.updateReadStatusNoteMessage  : study "+studyIdentifier.getStudyInstanceUid());
        updateDocsFromStudy(studyIdentifier, null);
  	}

  	/**
  	 * Archive a note message or all notemessages in the same note related to a a study.
  	 *
  	 * @param studyIdentifier The identifier of the study related to the note message.
  	 * @param noteMessage to be archived
  	 */
    @Override
  	public void archiveNoteMessage(StudyIdentifier studyIdentifier,
  			NoteMessage noteMessage,boolean alsoClose, LorratecDatabaseInterface tmSQL) {
  		if(checkIfReady("archiveNoteMessage")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.archiveNoteMessage  : study "+studyIdentifier.getStudyInstanceUid());
        // Archiving is handled the same way whether or not alsoClose is set.
        updateDocsFromStudy(studyIdentifier, null);
  	}

  	/**
  	 * Update the index after a patient has been updated
  	 *
  	 * @param oldPatient before the update
  	 * @param newPatient after the update
  	 */
    @Override
  	public void patientUpdate(Patient oldPatient, Patient newPatient) {
        if(checkIfReady("patientUpdate")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.patientUpdate  : old patient ID "+oldPatient.getPrimaryIdentifierValue());
        // Re-indexing is driven by the old patient's primary id, the value the index holds until
        // those documents are rebuilt; see internalPatientUpdate.
        internalPatientUpdate(oldPatient);
    }

    /**
     * No index work is done for a new patient.
     */
    @Override
  	public void patientCreate(Patient newPatient) {
    }

    @Override
  	public void patientMerge(Patient oldPatient, Patient newPatient) {
    	if(checkIfReady("patientMerge")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.patientMerge  : old patient ID "+oldPatient.getPrimaryIdentifierValue());
        // A merge re-indexes the documents still stored under the old patient's primary id.
        internalPatientUpdate(oldPatient);
  	}

    @Override
  	public void addRemoveLabel(List<Label> labelsToAdd,
    						   List<Label> labelsToRemove,
    						   List<String> documentIds,
    						   LorratecSQL tmSQL) {
        if(checkIfReady("addRemoveLabel")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.addRemoveLabel : add and/or remove labels for docs "+documentIds);
        LUCENE_LOGGER.info("LuceneSearchEngine.addRemoveLabel : labels to add "+labelsToAdd);
        LUCENE_LOGGER.info("LuceneSearchEngine.addRemoveLabel : labels to remove "+labelsToRemove);
        // Only the document ids are used: the label lists are just logged, and the element of each
        // document is queued again.
        updateLabels(documentIds, tmSQL);
  	}

    @Override
  	public void modifyLabel(Label modifiedLabel, LorratecSQL tmSQL) {
        if(checkIfReady("modifyLabel")==false)return;
        LUCENE_LOGGER.info("LuceneSearchEngine.modifyLabel : modify label "+modifiedLabel.getName()+"("+modifiedLabel.getId()+")");
        // Finds the documents that carry the label through the DAO and re-queues them; nothing
        // happens when no document carries it.
        ServerLabelDAO labelDAO = new ServerLabelDAO(tmSQL,null);
        List<String> documentIds = labelDAO.getDocIForLabel(modifiedLabel);
        if(documentIds!=null && !documentIds.isEmpty()) {
        	updateLabels(documentIds, tmSQL);
        }
  	}
  	
  	/**
  	 * Function called when a report status of an EL inside a DocMM is
  	 * updated. Schedule update of indexes of concerned elMM.
  	 *
  	 */
      @Override
      public void updateReportStatus(List<Integer> listOfElIs, int status, String doctor, String comment,String pathology, Calendar reportDate) {
          if (checkIfReady("updateReportStatus") == false) {
              return;
          }
          LUCENE_LOGGER.info("LuceneSearchEngine.updateReportStatus for elMMs " + listOfElIs);
          // A null list is logged, but nothing is queued.
          if(listOfElIs != null) {
              indexUpdater.addElIs(listOfElIs);
          }
      }

    
  	/**
       * Tells if the SearchEngine is able to manage a certain field.
       * @param searchModelField The SearchModel field
       * @return The result
       */
      @Override
  	public boolean isFieldManaged(int searchModelField) {
          // True when the search-model field maps to at least one TMField.
          List<TMField> field = TMField.getFieldFromType(searchModelField);
          return !field.isEmpty();
      }

    /**
     * Turns a date criterion into an explicit range. Types 3, 4, 33, 39 and 19 are converted, and
     * any other criterion is returned unchanged. A single value in criteria2 supplies both bounds
     * through completeDateTimeString, with mode 0 for the lower bound and mode 1 for the upper;
     * otherwise criteria1 gives the lower bound and criteria3 the upper. The new criterion keeps
     * the type, phonetic and reverse flags, leaves criteria2 null, and uses element 1 of each
     * completion as its bound.
     */
    private TmRequestCriteria transformDateWildcardIntoRange(TmRequestCriteria criteria) {
        TmRequestCriteria result = null;
        boolean isCriterionADate = criteria.getType()==3;
        boolean isCriterionADateTime = criteria.getType()==4
                || criteria.getType()==33
                || criteria.getType()==39
                || criteria.getType()==19;
        if(!isCriterionADate && !isCriterionADateTime) {
            return criteria;
        }

        String criteria2 = criteria.getCriteria2();
        if(criteria2!=null) {
            @SuppressWarnings("null")
			List<String> lowerLimit = util_2.completeDateTimeString(criteria2, false, 0);
            @SuppressWarnings("null")
			List<String> upperLimit = util_2.completeDateTimeString(criteria2, false, 1);
            result = new TmRequestCriteria(criteria.getType(), criteria.isPhonetic(), lowerLimit.get(1), null, upperLimit.get(1), criteria.isReverseTest());
            return result;
        }

        @SuppressWarnings("null")
		List<String> lowerLimit = util_2.completeDateTimeString(criteria.getCriteria1(),false, 0);
        @SuppressWarnings("null")
		List<String> upperLimit = util_2.completeDateTimeString(criteria.getCriteria3(),false, 1);
        result = new TmRequestCriteria(criteria.getType(), criteria.isPhonetic(), lowerLimit.get(1), null, upperLimit.get(1), criteria.isReverseTest());
        return result;
    }

    /**
     * Adds one clause on field1. A leading * is dropped, then a leading ! makes the clause
     * MUST_NOT; otherwise it is MUST. Example: *!A12 becomes a MUST_NOT clause on A12. The value
     * is parsed as given, without escaping.
     */
    private void addDualSubQuery(TMField field1, TMField field2, String value, BooleanQuery query) throws IOException, ParseException {
        if(value==null) {
            return;
        }
        QueryParser parser = newQueryParser(field1);
        Occur occur = Occur.MUST;

        if(value.charAt(0)=='*') {
            value = value.substring(1);
        }
        if(value.charAt(0)=='!') {
            value = value.substring(1);
            occur = Occur.MUST_NOT;
        }
        Query subQuery = parser.parse(value);
        query.add(subQuery, occur);
    }

    @SuppressWarnings("deprecation")
	private void addClassicSubQuery(TMField field, String value, BooleanQuery query, boolean reverseTest, boolean isAnd) throws IOException, ParseException {
        if(value==null) {
            return;
        }
        value = value.trim();
        AccentRemover accentRemover = new AccentRemover();
        accentRemover.removeAccents(value.toCharArray(), value.length());
        value = accentRemover.getOutputString();
        // % is accepted as a wildcard and rewritten as Lucene's *.
        value = value.replace('%','*');

        if(TMField.PATHOLOGY == field) {
            value = value.replace(" ", "_");
            value = value.replace(":", "|");
        }

        BooleanQuery OrQuery = new BooleanQuery();
        
        // Example: {[a TO c]} passes [a TO c] to the parser without escaping.
        if(useLuceneSyntax(value)) {
        	addShouldQuery(OrQuery,value.substring(1, value.length()-1),field);
        }
        else {
	    	Analyzer analyzer = IndexManager.getInstance().getAnalyzer().getWrappedAnalyzer(field.getIndexName());
	        // Example: *DUP\MART, with one backslash, gives the alternatives *DUP and *MART,
	        // because the leading * of the whole value is copied to every alternative. A trailing
	        // * is copied the same way.
	        boolean hasPrefixWildcard = value.charAt(0) =='*';
	        boolean hasPostfixWildcard = value.charAt(value.length()-1) =='*';
	
	        StringTokenizer tokens = new StringTokenizer(value,"\\");
	        while(tokens.hasMoreElements()) {
	            String parsedValue = "";
	            String subValue= tokens.nextToken();
	            if(hasPrefixWildcard && subValue.charAt(0)!='*') {
	                subValue='*'+subValue;
	            }
	            if(hasPostfixWildcard && subValue.charAt(subValue.length()-1)!='*') {
	                subValue+='*';
	            }
	            // For fields using TMCharAnalyzer, each alternative is split on the analyzer's
	            // separators and every piece is prefixed with +, so all pieces must match;
	            // wildcards stay attached to their piece. Example: if space is a separator, *ab
	            // cd* becomes +*ab +cd*.
	            if(analyzer instanceof TMCharAnalyzer) {
	                // StringTokenizer cannot handle correctly wildcards:
	                //   "aa^indi" is tokenized into two components "aa" and "indi"
	                StringTokenizer subTokens = new StringTokenizer(subValue,((TMCharAnalyzer)analyzer).getSeparators());
	                while(subTokens.hasMoreElements()) {
	                    parsedValue += '+'+escape(subTokens.nextToken());
	                    if(subTokens.hasMoreElements()) {
	                        parsedValue+=" ";
	                    }
	                }
	            }
	            else {
	                parsedValue+=escape(subValue);
	            }
	            addShouldQuery(OrQuery,parsedValue,field);
	       }
        }
        query.add(OrQuery,isAnd ? (reverseTest ? Occur.MUST_NOT : Occur.MUST) : Occur.SHOULD);
    }

    /**
     * Adds the parsed value as a SHOULD clause under the field's index name, or under its _ES name
     * when exact search is on. With exact search, a second SHOULD clause is also parsed against
     * the _ES name.
     */
    private void addShouldQuery(BooleanQuery query,String value,TMField field) throws IOException, ParseException {
    	QueryParser parser = newQueryParser(field,useExactSearch);
    	Query subQuery = parser.parse(value);
    	query.add(subQuery,Occur.SHOULD);
    	if(useExactSearch) {
    		QueryParser parser2 = newQueryParser(field,true);
    		Query subQuery2 = parser2.parse(value);
    		query.add(subQuery2,Occur.SHOULD);
    	}
    }
    
    /**
     * Tells if the value is in Lucene format:
     * {}between an minimum and a maximum value
     *
     */
    private boolean useLuceneSyntax(String value) {
    	// One leading and one trailing * are ignored. The rest must be longer than two characters,
    	// start with { and end with }. Example: *{x}* is accepted, {} is not.
    	if (value==null || value.isEmpty()) {
    		return false;
    	}
        if(value.charAt(0)=='*') {
            value = value.substring(1);
        }
        if(!value.isEmpty() && value.charAt(value.length()-1)=='*') {
            value = value.substring(0,value.length()-1);
        }
    	return value.length()>2 && value.charAt(0)=='{' && value.charAt(value.length()-1)=='}';
    }
    
    /**
     * Resolves the criterion through the database into label ids visible to this user and ORs them
     * on the LABELS field. Returns true only in all-criteria mode when no label matches, which
     * tells the caller that no document can qualify. In match-any mode an empty list just adds
     * nothing.
     */
    private boolean addLabelSubQuery(TMField field, String value, BooleanQuery query, boolean reverseTest, UserIdentification userIdentification, LorratecDatabaseStoreInterface tsql, boolean isAnd) throws IOException, ParseException, LorratecDBException, NoDBconnectionException {
        if(value==null) {
            return false;
        }
        List<String> labelsList = LorratecSqlHelper.getLabelsListFromCriteria(tsql, userIdentification, value);
        if((labelsList==null || labelsList.isEmpty()) && isAnd) {
            return true;
        }
        if(labelsList!=null && !labelsList.isEmpty()) {
            BooleanQuery subQuery = new BooleanQuery();
            QueryParser parser = newQueryParser(field);
            for(String labelId:labelsList) {
                subQuery.add(parser.parse(labelId),Occur.SHOULD);
            }
            query.add(subQuery,isAnd ? (reverseTest ? Occur.MUST_NOT :Occur.MUST) : Occur.SHOULD);
        }
        return false;
    }

    /**
     * A backslash separates patient ids. Each may be written issuer::value, and it is matched as
     * issuer§§value. Without an issuer, PATIENT_ID uses the local issuer's oid and
     * PATIENT_OTHER_ID uses the global one. All alternatives are ORed together.
     */
    private void addPidSubQuery(TMField field, String value, BooleanQuery query, boolean reverseTest, boolean isAnd) throws IOException, ParseException {
        if(value==null) {
            return;
        }

        Collection<String> pidList = new ArrayList<String>();
        String[] pids = value.split("\\\\");
        Issuer temp = IssuerManager.getInstance().getTemp();
        for(String pid:pids) {
            String[] splittedPid = pid.split("::");
            String issuerData=null;
            String identifierValue="";
            // A segment made only of :: separators splits into an empty array. The method then
            // returns without adding any clause, dropping the segments already collected.
            if(splittedPid.length==0) {
                return;
            }
            else if(splittedPid.length==2) {
            	issuerData=splittedPid[0];
                identifierValue=splittedPid[1];
            }
            else  {
                identifierValue=splittedPid[0];
                if(TMField.PATIENT_ID == field) {
                	issuerData = IssuerManager.getInstance().getLocal().oid;
                }
                else {
                	issuerData = IssuerManager.getInstance().getGlobal().oid;
                }
            }
            // Example: X:: splits to just X, so the pattern becomes X§§* and matches any
            // identifier under issuer X.
            if(splittedPid.length==1 && pid.endsWith("::")) {
                pidList.add(splittedPid[0]+"\u00a7\u00a7*");
            }
            else {
            	pidList.add(issuerData+"\u00a7\u00a7"+identifierValue);

            	// Patient Id MUST be searched with default temporary issuer too
                if(!Issuer.compare(new Issuer(null,issuerData,issuerData), temp)
                	&& StringUtils.startsWith(identifierValue,"TmId-")) {
                	// Example: TmId-7 under issuer A adds both A§§TmId-7 and the temporary
                	// issuer's oid followed by §§TmId-7, unless A is itself the temporary issuer.
                	pidList.add(temp.oid+"\u00a7\u00a7"+identifierValue);
                }
            }
        }

        // Both patient id kinds are searched on the PATIENT_ID index field. Spaces are escaped so
        // they don't split the query text.
        field = TMField.PATIENT_ID;
        if(!pidList.isEmpty()) {
        	BooleanQuery subQuery = new BooleanQuery();
            QueryParser parser = newQueryParser(field);
            for(String pid : pidList) {
                subQuery.add(parser.parse(pid.replace(" ", "\\ ")),Occur.SHOULD);
            }
            query.add(subQuery,isAnd ? (reverseTest ? Occur.MUST_NOT :Occur.MUST) : Occur.SHOULD);
        }
    }

    /**
     * Adds a half-open range [min, max) on a long field holding seconds since the epoch, in the
     * form getTimeStampFromDateString produces. A null bound, or one that fails to convert, leaves
     * that side open, and nothing is added when both inputs are null. A failure while building the
     * range is logged and drops only this clause.
     */
    private void addDateRangeSubQuery(TMField field,String minValue,String maxValue, BooleanQuery query, boolean isAnd) {
        if(minValue==null && maxValue==null) {
            return;
        }
        try {
            Long minValueDouble = getTimeStampFromDateString(minValue);
            Long maxValueDouble = getTimeStampFromDateString(maxValue);
            Query subQuery=NumericRangeQuery.newLongRange(field.getIndexName(), minValueDouble, maxValueDouble, true, false);
            query.add(subQuery,isAnd ? Occur.MUST : Occur.SHOULD);
        }
        catch (Exception e) {
            LUCENE_LOGGER.error("ERROR generation in range sub query for field "+field+" with range ["+minValue+" TO "+maxValue+"]",e);
        }
    }

    /**
     * Both ends are inclusive, and a null bound leaves that side open. The clause is always MUST.
     */
    private void addIntegerRangeSubQuery(TMField field,Integer minValue,Integer maxValue, BooleanQuery query) {
        try {
            Query subQuery=NumericRangeQuery.newIntRange(field.getIndexName(), minValue, maxValue, true, true);
            query.add(subQuery,Occur.MUST);
        }
        catch (Exception e) {
            LUCENE_LOGGER.error("ERROR generation in range sub query for field "+field+" with range ["+minValue+" TO "+maxValue+"]",e);
        }
    }

    /**
     * Completes the text with util_2.completeDateTimeString. A null first element means success,
     * and the second element then holds the full yyyy-MM-dd HH:mm:ss text, which is parsed and
     * returned in whole seconds; a time of 1500 ms, for example, gives 1. Any failure is logged
     * and returns null, which the range builders treat as an open bound.
     */
    Long getTimeStampFromDateString(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        @SuppressWarnings({ "rawtypes" })
		List result = util_2.completeDateTimeString(dateStr, false);
		SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
        if (result.get(0) == null) {
            try {
                Date date = dateAndTimeFormat.parse((String) result.get(1));
                return date.getTime() / 1000;
            } catch (java.text.ParseException e) {
                LUCENE_LOGGER.error("ERROR : failed to convert " + dateStr + " in date",e);
                return null;
            }
        }
        LUCENE_LOGGER.error("ERROR : failed to convert " + dateStr + " in formatted string (" + result.get(0)+")");
        return null;
    }

    /**
     * Fills a Lucene document from the document's first element. Only the element number, document
     * id, last modification date and access list are given Store.YES explicitly; the other fields
     * use the helpers' default storage.
     */
    protected void addDocMMToDocLucene(DocMM doc, Document luceneDoc) {
        ElMM el = (ElMM) doc.getFirstElement();
        // The modality comes only from elements implementing IModality; other elements index a
        // null modality.
        IModality el2 = (el instanceof IModality) ? (IModality) el : null;
        String modality = el2 != null ? el2.getModality() : null;
        String userAcess = "";
        List<ElUserAccess> elUserAcesses = el.getRecipients();
        String sep = "";
        for (ElUserAccess elUserAccess : elUserAcesses) {
            String userId = elUserAccess.getUserTmAddress();
            // Each recipient's address becomes its user number, the same number addUserSubQuery
            // searches with, so the entries read like 12|0,15|3.
            int userI = Users.getUserIFromTmAddress(userId);
            userAcess += sep + userI + "|" + elUserAccess.getNbAccess();
            sep = ",";
        }

        TMField.EL_I.addIntValue(el.getI(), luceneDoc, Store.YES);
        TMField.EL_ID.addStringValue(el.getId(), luceneDoc);
        TMField.DOC_ID.addStringValue(doc.getId(), luceneDoc, Store.YES);
        TMField.ORIGINAL_DOC_ID.addStringValue(doc.getOriginalDocId(), luceneDoc);
        TMField.LAST_MODIF_DATE.addDateValue(doc.getLastModifDate(), luceneDoc, Store.YES);
        TMField.USER_ACCESS.addStringValue(userAcess, luceneDoc, Store.YES);
        TMField.ACQUISITION_DATE.addDateValue(el.getAcquisitionDate(), luceneDoc);
        TMField.CREATION_DATE.addDateValue(el.getCreationDate(), luceneDoc);
        TMField.STATUS.addStringValue(el.getStatus(), luceneDoc);
        TMField.EXAM_INDEX.addStringValue(el.getExamIndex(), luceneDoc);
        TMField.MANUFACTURER_MODEL.addStringValue(el.getManufacturerModelName(), luceneDoc);
        TMField.MODALITY.addStringValue(modality, luceneDoc);
        TMField.PATHOLOGY.addStringValue(el.getPathology() != null ? el.getPathology().getDisplayedName() : null, luceneDoc);
        TMField.SITE.addStringValue(el.getSite(), luceneDoc);
        TMField.REPORT_DOCTOR.addStringValue(el.getReportDoctor() != null ? el.getReportDoctor().getPerformingName() : null, luceneDoc);
        TMField.STUDY_DEMAND_NUMBER.addStringValue(el.getRequestNumber(), luceneDoc);
        TMField.ROOM.addStringValue(el.getRoom(), luceneDoc);
        TMField.STUDY_IUID.addStringValue(el.getStudyInstanceUID(), luceneDoc);
        TMField.DICOM_STUDY_ID.addStringValue(el.getDicomStudyId(), luceneDoc);
        TMField.SERIES_IUID.addStringValue(el.getSeriesInstanceUID(), luceneDoc);
        TMField.TECHNICIAN.addStringValue(el.getTechnician(), luceneDoc);
        TMField.REPORT_STATUS.addIntValue(el.getReportStatus(), luceneDoc);
        TMField.DESCRIPTION.addStringValue(el.getDescription(), luceneDoc);
        TMField.PERFORMING_PHYSICIAN.addStringValue(el.getPerformingPhysician() != null ? el.getPerformingPhysician().getFormattedName() : null, luceneDoc);
        TMField.ORDERING_PHYSICIAN.addStringValue(el.getOrderingPhysician() != null ? el.getOrderingPhysician().getFormattedName() : null, luceneDoc);
        TMField.EXAM_ORIENTATION.addStringValue(el.getExamOrientation(), luceneDoc);
        TMField.EXAM_TYPE.addStringValue(el.getExamType(), luceneDoc);
        TMField.SERIES_DESCRIPTION.addStringValue(el.getSeriesDescription(), luceneDoc);
        TMField.STUDY_DESCRIPTION.addStringValue(el.getStudyDescription(), luceneDoc);
        TMField.REPORT_COMMENT.addStringValue(el.getReportComment(), luceneDoc);
        // Patient fields are written with onlyIfNotNull false, so null values are written too.
        addPatientToLuceneDoc(el.getPatient(),luceneDoc,false);
        updateMessagesInLuceneDocs(el.getNoteMessages(),luceneDoc);
        updateLabelsToDocLucene(el.getLabels(), luceneDoc);
    }

    /**
     * Finds every indexed document under the patient's primary id, queues their element numbers,
     * and then calls flush on the updater.
     */
    void internalPatientUpdate(Patient patient) {
        LUCENE_LOGGER.info("LuceneSearchEngine.patientUpdate  : old patient ID "+patient.getPrimaryIdentifierValue());
        try {
            List<Document> docs = loadDocs(TMField.PATIENT_ID,patient.getPrimaryIdentifierValue());
            List<Integer> elIs = getElIsFromLuceneDocs(docs);
            indexUpdater.addElIs(elIs);
            indexUpdater.flush();
        } catch (Throwable t) {
            LUCENE_LOGGER.error("Impossible to update patient with old ID"+patient.getPrimaryIdentifierValue(), t);
        }
    }

    /**
     * Collects the stored element numbers, skipping documents without one.
     */
    List<Integer> getElIsFromLuceneDocs(List<Document> docs) {
        List<Integer> elIs = new ArrayList<Integer>();
        for(Document doc : docs) {
            Integer elI = TMField.EL_I.getIntValue(doc);
            if(elI != null) {
                elIs.add(elI);
            }
        }
        return elIs;
    }

    /**
     * With onlyIfNotNull, a null patient value leaves that field untouched; without it, every
     * field is rewritten, nulls included. PATIENT_I is always rewritten and stored.
     */
    void addPatientToLuceneDoc(Patient patient, Document luceneDoc, boolean onlyIfNotNull) {
        TMField.PATIENT_I.updateIntValue(patient.getPatientI(), luceneDoc,Store.YES);
        if(patient.getName()!=null || !onlyIfNotNull) {
            TMField.PATIENT_NAME.updateStringValue(patient.getName(), luceneDoc);
        }
        if(patient.getOldOtherPatientIdValue()!=null || !onlyIfNotNull) {
            TMField.PATIENT_OTHER_ID.updateStringValue(patient.getOldOtherPatientIdValue(), luceneDoc);
        }
        if(patient.getBirthDate()!=null  || !onlyIfNotNull) {
            TMField.PATIENT_BIRTHDATE.updateDateValue(patient.getBirthDate(), luceneDoc);
        }
        if(patient.getBirthPlace()!=null  || !onlyIfNotNull) {
            TMField.PATIENT_BIRTHPLACE.updateStringValue(patient.getBirthPlace(), luceneDoc);
        }
        if(patient.getPrimaryIdentifierValue() !=null || !onlyIfNotNull) {
            TMField.PATIENT_ID.updateStringValue(patient.getPrimaryIdentifierValue(), luceneDoc);
        }
        if(patient.getSex()!=null || !onlyIfNotNull) {
            TMField.PATIENT_SEX.updateStringValue(patient.getSex()!=null ? patient.getSex().getDicomEquivalent() : null, luceneDoc);
        }
    }

	/**
	 * For each message the text holds its content, then ||1|| when closed or ||0|| when not. Each
	 * recipient then adds ' ||R' with the read state, '|', its id and '||', plus the same shape
	 * with A and the archived state. addMessageStatusSubQuery and addContentSubQuery search this
	 * format.
	 */
	void updateMessagesInLuceneDocs(Collection<NoteMessage> messages, Document luceneDoc) {
		String messageFieldValue = "";
		for (NoteMessage message : messages) {
			messageFieldValue += message.getContent()+" ||"+(message.isClosedStatus()?"1":"0")+"||";
			for (int i = 0; i < message.getMessageRecipients().size(); i++) {
				UserInstance recipient = message.getMessageRecipients().get(i);
				String recipientId = recipient.getId();
				messageFieldValue += " ||R" + message.isRead(recipientId) + "|"
						+ recipientId + "||";
				messageFieldValue += " ||A" + message.isArchived(recipientId)	+ "|"
						+ recipientId+ "||";
			}

		}
		TMField.MESSAGES.updateStringValue(messageFieldValue, luceneDoc);

	}

    /**
     * Comma-separated label ids, or empty when there are none; addLabelSubQuery matches single ids
     * against this value.
     */
    void updateLabelsToDocLucene(LabelList labels, Document luceneDoc) {
        String labelFieldValue = "";
        String sep = "";
        for (Label label : labels) {
            labelFieldValue+=sep+label.getId();
            sep=",";
        }
        TMField.LABELS.updateStringValue(labelFieldValue, luceneDoc);
    }

    /**
     * Looks up every element indexed under the study UID, drops the excluded numbers and queues
     * the rest. Every caller in this class passes null, so nothing is excluded; failures are only
     * logged.
     */
    void updateDocsFromStudy(StudyIdentifier study, List<Integer> excludedElIs) {
        try {
            List<Integer> elIs = getElIsFromStudyIdentifiers(Arrays.asList(study));
            if (excludedElIs != null && !excludedElIs.isEmpty()) {
                // Walks backwards so a removal doesn't shift elements still to be visited;
                // remove(Object) drops the first equal number.
                for (int i = elIs.size() - 1; i >= 0; i--) {
                    Integer elI = elIs.get(i);
                    for (Integer excludedElI : excludedElIs) {
                        if (elI.equals(excludedElI)) {
                            elIs.remove(elI);
                        }
                    }
                }
            }

            indexUpdater.addElIs(elIs);
        } catch (Throwable t) {
            LUCENE_LOGGER.error("Error for studyIUID " + study.getStudyInstanceUid(), t);
        }
    }

    protected List<Integer> getElIsFromStudyIdentifier(StudyIdentifier studyIdentifier) throws IOException, ParseException {
        return getElIsFromStudyIdentifiers(Arrays.asList(studyIdentifier));
    }

    List<Integer> getElIsFromStudyIdentifiers(List<StudyIdentifier> studyIdentifiers) throws IOException, ParseException {
        // Each study UID is matched through addClassicSubQuery, so wildcards or backslashes in it
        // act as in a search criterion. Up to 10000 documents are read per study, and the searcher
        // is released in the finally block.
        IndexSearcher indexSearcher = indexManager.getCurrentIndexSearcher();
        List<Integer> elIs = new ArrayList<Integer>();
        
        try {
            for (StudyIdentifier study : studyIdentifiers) {
                // Query for study instance UID
                BooleanQuery query = new BooleanQuery();
                addClassicSubQuery(TMField.STUDY_IUID, study.getStudyInstanceUid(),
                        query, false, true);
                TopDocs topDocs = indexSearcher.search(query, MAX_NUMBER_OF_ANSWERS);
                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    Document doc = indexSearcher.doc(scoreDoc.doc);
                    int elI = TMField.EL_I.getIntValue(doc);
                    elIs.add(elI);
                }
            }
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
        }
        return elIs;
    }

    StudyIdentifier getStudyFromDoc(DocMM doc) {
	    ElMM el = (ElMM) doc.getFirstElement();
	    return new StudyIdentifier(el);
	}

    @SuppressWarnings("unchecked")
    protected void updateMessages(String studyIUID, LorratecDatabaseInterface tmSQL) {
        try {
            List<Document> docs = loadDocs(TMField.STUDY_IUID,studyIUID);
            if(docs.isEmpty()) {
                return;
            }
            NoteDAO noteDAO = NoteDAO.getInstance();
            int elI = TMField.EL_I.getIntValue(docs.get(0));
            Collection<NoteMessage> messages = noteDAO.getNoteMessagesFromListOfElI(Arrays.asList(elI), tmSQL);

            IndexWriter indexWriter = indexManager.getCurrentIndexWriter();
            for(Document doc : docs) {
                updateMessagesInLuceneDocs(messages, doc);
                createOrUpdateDocument(doc, indexWriter);
            }
            indexWriter.commit();
        } catch (Throwable t) {
            LUCENE_LOGGER.error("Impossible to update message for study " + studyIUID, t);
        }
    }

    @SuppressWarnings("unchecked")
	void updateLabels(List<String> documentIds, LorratecSQL tmSQL) {
        try {
            List<DocMM> docMMs = tmSQL.getDocHeaders(documentIds,UserIdentification.getAdminUserIdentification(), false, true);
            if(docMMs != null) {
                for(DocMM docMM:docMMs) {
                    Document luceneDoc = loadDocFromDocId(docMM.getId());
                    if (luceneDoc != null){
                        List<Integer> elIs = getElIsFromLuceneDocs(Arrays.asList(luceneDoc));
                        indexUpdater.addElIs(elIs);
                    }
                    else {
                        LUCENE_LOGGER.warn("Unable to find Lucene doc for docMM.Id=" + docMM.getId());
                    }
                }
            }
        } catch (Throwable t) {
            LUCENE_LOGGER.error("Impossible to add and/or remove labels for docs "+documentIds,t);
        }
    }

    /**
     * Joins the set with commas and appends newModality when it isn't already there. Example: CT
     * and MR with US give CT,MR,US in the set's iteration order; with MR they give CT,MR, and with
     * null just the set.
     */
    protected String setToStr(Set<String> set, String newModality) {
        String str = "";
        Iterator<String> it = set.iterator();
        String sep = "";
        boolean newModalityAlreadyInList = false;
        while (it.hasNext()) {
            String modality = it.next();
            str += sep + modality;
            sep = ",";
            if (modality.equals(newModality)) {
                newModalityAlreadyInList = true;
            }
        }
        if (newModality != null && newModalityAlreadyInList == false) {
            str += sep + newModality;
        }
        return str;
    }

    /**
     * Returns the first hit only, or null when nothing matches.
     */
    Document loadDoc(TMField field, String value) throws Throwable {
        List<Document> docs = loadDocs(field,value, 1);
        if (!docs.isEmpty()) {
            return docs.get(0);
        }
        return null;
    }

    List<Document> loadDocs(TMField field, String value) throws Throwable {
        return loadDocs(field,value, MAX_NUMBER_OF_ANSWERS);
    }

    List<Document> loadDocs(TMField field, String value, int maxNbrOfResult) throws Throwable {
        return loadDocs(Arrays.asList(field),Arrays.asList(value), maxNbrOfResult);
    }

    /**
     * Every field/value pair is required (MUST), and each value is parsed with its field's parser
     * without escaping. A null or mismatched list throws before any search.
     */
    List<Document> loadDocs(List<TMField> fields, List<String> values, int maxNbrOfResult) throws Throwable {
        if(fields == null || values == null || fields.size()!=values.size()) {
            throw new Exception("The number of fields must be equal to the numbner of values");
        }
        BooleanQuery query = new BooleanQuery();
        for(int i = 0 ; i<fields.size() ; i++) {
            TMField field = fields.get(i);
            QueryParser queryParser = newQueryParser(field);
            Query fieldQuery = queryParser.parse(values.get(i));
            query.add(fieldQuery, Occur.MUST);
        }
        IndexSearcher indexSearcher = indexManager.getCurrentIndexSearcher();
        List<Document> docs = new ArrayList<Document>();
        try {
            TopDocs topDocs = indexSearcher.search(query, maxNbrOfResult);
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                int id = scoreDoc.doc;
                Document doc = indexSearcher.doc(id);
                docs.add(doc);
            }
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
        }
        return docs;
    }

    /**
     * Does one lookup per value. A value with no match adds a null entry, so each output position
     * matches its input position.
     */
    protected List<Document> loadDocs(TMField field, List<String> values) throws Throwable {
        List<Document> docs = new ArrayList<Document>();
        for (String value : values) {
            Document doc = loadDoc(field, value);
            docs.add(doc);
        }
        return docs;
    }

    protected Document loadDocFromElI(int value) throws Throwable {
        return loadDoc(TMField.EL_I,""+value);
    }

    Document loadDocFromDocId(String value) throws Throwable {
        return loadDoc(TMField.DOC_ID,value);
    }

    /**
     * A document without a stored element number, or with 0, is added as new. Otherwise the
     * indexed document whose EL_I term equals that number is replaced. Errors are logged and
     * rethrown, so in updateMessages the rest of the loop and the commit are skipped.
     */
    void createOrUpdateDocument(Document doc, IndexWriter indexWriter) throws Throwable {
        try {
            String indexName = TMField.EL_I.getIndexName();
            String val = doc.get(indexName);
            if(val == null || "0".equals(val)) {
            	if(LUCENE_LOGGER.isDebugEnabled()) {
            		LUCENE_LOGGER.info("adding doc " + doc.get(TMField.DOC_ID.getIndexName()));
            	}
                indexWriter.addDocument(doc);
            }
            else {
            	if(LUCENE_LOGGER.isDebugEnabled()) {
            		LUCENE_LOGGER.info("updating doc " + doc.get(TMField.DOC_ID.getIndexName()));
            	}
				Term delTerm = new Term(indexName, val);
                indexWriter.updateDocument(delTerm, doc);
            }
        } catch (Throwable t) {
            LUCENE_LOGGER.error("Impossible to update document" + doc.get(TMField.EL_ID.getIndexName()), t);
            throw t;
        }
    }

    /**
     * Any failure while asking the manager counts as not ready, so notifications are dropped
     * instead of throwing.
     */
    private boolean checkIfReady(@SuppressWarnings("unused") String methodName) {
        try {
            if (indexManager == null || indexManager.isReady() == false) {
                return false;
            }
            return true;      
        } catch (Throwable t) {
            LUCENE_LOGGER.info("Impossible to check the status of the IndexManager: " + t);
            return false;
        }
    }
    
    /**
     * A lookup failure is logged and nothing is queued; a null element number is skipped without a
     * message.
     */
    private void updateDocumentFromElId(String elId,LorratecSQL localTmSQL) {
        Integer elI;
		try {
			elI = localTmSQL.getElIFromElId(elId);
		} catch (Exception e) {
			LUCENE_LOGGER.error("Unable to convert elId in elI",e);
			return;
		}
        if (elI != null) {
            indexUpdater.addElI(elI);
        }
    }

    private void updateDocumentsFromElIds(Collection<String> elIds,LorratecSQL localTmSQL) {
        List<Integer> elIs;
        try {
        	elIs = localTmSQL.getElIsFromElIds(elIds);
		} catch (Exception e) {
			LUCENE_LOGGER.error("Unable to convert elIds in an elIs",e);
			return;
		}

        indexUpdater.addElIs(elIs);
    }
    
    private QueryParser newQueryParser(TMField field) throws IOException {
     	return newQueryParser(field,false);
    }
    	
    /**
     * Leading wildcards are allowed so patterns such as *text can be parsed, and expanded wildcard
     * terms are lowercased. With exactSearch, the field name gets the _ES suffix.
     */
    private QueryParser newQueryParser(TMField field,boolean exactSearch) throws IOException {
		IndexManager im = IndexManager.getInstance();
		String indexName = field.getIndexName()+(exactSearch?"_ES":"");
		QueryParser parser = new QueryParser(im.getVersion(), indexName, im.getAnalyzer());
		parser.setDefaultOperator(field.getDefaultOperator());
		parser.setLowercaseExpandedTerms(true);
		parser.setAllowLeadingWildcard(true);
		return parser;
    }

		/*
		 * We escape (with backslash) characters like ( ) : but NOT * and ?
		 */
		private String escape(String s) {
			return IndexManager.escapeAllExceptWildcards(s);
		}
    
}
