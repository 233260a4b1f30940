/*
 * Drives a timed search-preset benchmark through execute notifications: a "SEARCH_FINISHED"
 * command logs one CSV timing row for the previous query and launches the next preset, while
 * "MAILBOX_SUMMARY_FINISHED" records the moment the result list arrived and its size. The fields
 * starting with "last" carry state between these calls. Each cycle runs launchStressTest, then the
 * search GUI, then a mailbox summary notification, then a search-finished notification, which
 * starts the next launch. Loading must succeed first, because it sets the run duration and the
 * preset manager.
 */
package telvetro.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.TmRequest;
import lorratec.db.util_2;
import lorratec.entity.tmr.BorneGUI;
import lorratec.extention.BasicExtension;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchPreset;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.couple;

/**
 * Repeatedly launches search presets for a configured duration
 * and logs the query and header download times.
 *
 * @see SearchPreset
 */
 public class tmrStressTestFromSearchPresets extends BasicExtension 
{
	private static final Logger STRESS_TEST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TEST_STRESS_TEST);
	private static final Logger TEST_LOADING_RESULTS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TEST_LOADING_RESULTS);

	/**
	 * Run length in milliseconds, derived from the durationInMin argument; for example "5" gives
	 * 300000.
	 */
	private long totalExecutionDuration = -1;
	/**
	 * Stays -1 until the first launch, which fixes it to that launch time plus
	 * totalExecutionDuration.
	 */
	private long executionStopTime= -1;
	private long lastQueryStartTime = -1;
	private long lastMailBoxSummaryFinishTime = -1;
	private long lastNumberOfResults = -1;
	private TmRequest lastQueryTmRequest;
	private String lastQueryPreset;
	private StressTestSearchPresetManager searchPresetsMgr;
	private BorneGUI myBorneGui;

    protected boolean performLoadingOperations(Map<String, String> args) 
    {
		if (!super.performLoadingOperations(args))
			return false;

		// Without an argument map, no duration can be read, so loading fails.
		if (args == null){
			STRESS_TEST_LOGGER.info("tmrStressTestFromSearchPresets: missing required 'presetPath' extension argument!"); 
			return false;
		}

		String durationInMin = args.get("durationInMin");
		if (durationInMin == null){
			STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets: missing 'durationInMin' extension argument!"); 
			return false;
		}
		try {
			totalExecutionDuration = 60000 * Integer.parseInt(durationInMin);
		} catch (Throwable t) {
			STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets: 'durationInMin' extension argument [" + durationInMin + "] must be an integer value"); 
			return false;
		}

		searchPresetsMgr = StressTestSearchPresetManager.getInstance();

		// Header row of the results log; its columns follow the order of the fields appended in
		// searchFinished.
		TEST_LOADING_RESULTS_LOGGER.info("Timestamp;Preset name;Query time;number of answers;header download time");
	    

        return true;			
    }

	public Object execute(Object command)
	{
		try {
			if (!(command instanceof couple)){
				STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets.execute: bad command format: class = " + command.getClass()); 
				return null;
			}

			if (!(((couple)command).getSecond() instanceof String[])){
				Object second = ((couple)command).getSecond();
				STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets.execute: bad command format: second argument should be String[] type and is = " + (second == null ? "null" : second.getClass())); 
				return null;
			}
			String[] argument = (String[])( ((couple)command).getSecond() );
			// An empty array throws here, and the outer Throwable catch logs that error instead of
			// returning early.
			if (argument[0] == null){
				STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets.execute: bad command format: second argument contains a null command"); 
				return null;
			}
			if (STRESS_TEST_LOGGER.isDebugEnabled())
				STRESS_TEST_LOGGER.info("(" + Thread.currentThread().getName() + "): tmrStressTestFromSearchPresets.execute(" + argument[0] + ")");

			if (argument[0].equals("SEARCH_FINISHED")){

				// A null first element passes this check and is handed on as null.
				if (((couple)command).getFirst() != null && !(((couple)command).getFirst() instanceof Vector)){
					STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets.execute: 'SEARCH_FINISHED': bad command format: first argument should be Vector<DocMM> type and is = " + ((couple)command).getFirst().getClass()); 
					return null;
				}
				Vector<DocMM> searchResults = (Vector<DocMM>)( ((couple)command).getFirst() );

				searchFinished(searchResults);
				return null;
			}

			if (argument[0].equals("MAILBOX_SUMMARY_FINISHED")){
				if (((couple)command).getFirst() != null && !(((couple)command).getFirst() instanceof Vector)){
					STRESS_TEST_LOGGER.error("tmrStressTestFromSearchPresets.execute: 'MAILBOX_SUMMARY_FINISHED': bad command format: first argument should be Vector<DocMM> type and is = " + ((couple)command).getFirst().getClass()); 
					return null;
				}
				Vector<DocMM> searchResults = (Vector<DocMM>)( ((couple)command).getFirst() );
				mailboxSummaryFinished(searchResults);

			}

		} catch (Throwable e) {
			STRESS_TEST_LOGGER.error("Problem while executing", e); 
		}
		return null;
	}

	/**
	 * Called only after a search-finished notification, so each query starts when the previous one
	 * ends. The first notification, with no query yet timed, starts the chain.
	 */
	private void launchStressTest(){

		thisLorratecApplication.setBooleanProperty("autoRefresh", false);

		// The browser reference is looked up once and cached. If the reference browser is not a
		// BorneGUI, no query is launched.
		if (myBorneGui == null){
			if (!(ViewerManager.getReferenceBrowser() instanceof BorneGUI)){
				STRESS_TEST_LOGGER.info("tmrStressTestFromSearchPresets: impossible to get a pointer to the main TMR browser"); 
				return;
			}
			myBorneGui = (BorneGUI)(ViewerManager.getReferenceBrowser());
		}
		
		try {
			// Waits one second on the calling thread before each launch.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		long now = System.currentTimeMillis();

		STRESS_TEST_LOGGER.info("(" + Thread.currentThread().getName() + "): launchStressTest: now = " + now + ", executionStopTime = " + executionStopTime);
		// Only the first launch sets the stop time; later launches compare against it.
		if (executionStopTime < 0)
			executionStopTime = now + totalExecutionDuration;
		if (executionStopTime < now){
			STRESS_TEST_LOGGER.info("(" + Thread.currentThread().getName() + "): tmrStressTest session finished ------------------------------");
			try {
			Thread.sleep(10000);
			} catch (InterruptedException e) {}
			myBorneGui.closeApplication();
		}


		// pick the next preset
		SearchPreset preset = searchPresetsMgr.getNextPreset();

		// save beginning of query
		lastQueryStartTime = now;
		// Records the search model's request as it stands before the preset is applied, for the
		// log lines only.
		lastQueryTmRequest = myBorneGui.getSearchModel().getTmRequest();
		lastQueryPreset = preset.getName();
		// Resets the per-query values so a query with no mailbox summary logs -1 answers and
		// charges all elapsed time to the query.
		lastMailBoxSummaryFinishTime = -1;
		lastNumberOfResults = -1;

		// launch the query

		preset.setRemoteSearch( false);
		preset.setRemoteSearchServers( "");
		preset.setSearchTarget("s");
		myBorneGui.getSearchModel().setSearchTarget( SearchModel.SearchTarget.TARGET_SERVER);


		final SearchPreset finalPreset = preset;
        STRESS_TEST_LOGGER.info("STRESSTEST (" + Thread.currentThread().getName() + "): launchStressTest: before launching " + preset + ", lastStartTime = " + lastQueryStartTime + ", tmrequest = " + lastQueryTmRequest);

		// The preset is applied later on the Swing event thread, so this method returns before the
		// search starts.
		SwingUtilities.invokeLater(new Runnable()	{
			public void run()	{
				myBorneGui.getSearchGui().applyPreset(finalPreset, null);
			}
		});

	}

	private void searchFinished(Vector searchResults){

		STRESS_TEST_LOGGER.info("STRESSTEST searchFinished(" + lastQueryPreset + "). " + lastQueryTmRequest);
		// Skips timing when no query has been launched yet, since the start time is still -1.
		if (lastQueryStartTime > 0){
			long resultTime = System.currentTimeMillis();
			double sqlTime = -1;
			double headerDownloadTime = -1;

			// Splits the time at the mailbox summary. For example, start 1000, summary 3500 and
			// result 5000 give a query time of 2.5 s and a header download time of 1.5 s. Without
			// a summary, the query time is 4.0 s and the download time is 0.
			if (lastMailBoxSummaryFinishTime > 0) {
				sqlTime = (lastMailBoxSummaryFinishTime - lastQueryStartTime )/1000.0;
				headerDownloadTime = (resultTime - lastMailBoxSummaryFinishTime )/1000.0;
			} else {
				sqlTime = (resultTime - lastQueryStartTime )/1000.0;
				headerDownloadTime = 0;
			}
			TEST_LOADING_RESULTS_LOGGER.info(new StringBuilder(util_2.getStringFromCalendar(Calendar.getInstance(),1)).append(";").append(lastQueryPreset).append(";").append(sqlTime).append(";").append(lastNumberOfResults).append(";").append(headerDownloadTime).append(";").toString());

		}

		launchStressTest();

	}

	/**
	 * Ignores summaries that arrive before the first launch. A null result list leaves the answer
	 * count at -1.
	 */
	private void mailboxSummaryFinished(Vector searchResults){

		STRESS_TEST_LOGGER.info("STRESSTEST mailboxSummaryFinished(" + lastQueryPreset + "). lastQueryTmRequest + \tlastQueryStartTime = " + lastQueryStartTime + ", searchResult size = " + (searchResults==null?"null":searchResults.size()));
		if (lastQueryStartTime > 0){
			lastMailBoxSummaryFinishTime = System.currentTimeMillis();
			if (searchResults != null)
				lastNumberOfResults = searchResults.size();

		}

	}
}
