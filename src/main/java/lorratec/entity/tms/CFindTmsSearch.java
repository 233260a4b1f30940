/*
 * Runs a search for a TmRequest on the local database and, if asked, on remote search servers in
 * parallel, merging all documents into one list without duplicates. perform runs the local search
 * on the calling thread, then starts one thread per filtered remote server, waits up to a
 * configured timeout and merges each server's documents. The status field ends as FINISHED or
 * ERROR, and the listener callbacks onQueryFinished and onQueryFailed update the same status and
 * result list. getSearchResults returns null until perform has run with a non-null request.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.QueryServer;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.generic.thisLorratecApplication;
import lorratec.service.RemoteMomoWallet;
import lorratec.service.searchinternal.SearchLocalRunnable;
import lorratec.service.searchinternal.SearchRemoteRunnable;

public class CFindTmsSearch implements QueryServer.IQueryServerListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR, PacsLoggerSubCategory.PACS_DICOM_QR);
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    private static final String MAX_QUERY_TIME_PROPERTY = "dicom.qr.remoteSearch.timeout";
    private static final String MAX_QUERY_TIME_IN_MSEC_DEFAULT_VALUE = "30 sec";
    /**
     * perform sets QUERYING while it works, then FINISHED or ERROR; the listener callbacks can
     * also move it to FINISHED or ERROR.
     */
    private enum Status {
        NOT_RUNNING, QUERYING, FINISHED, ERROR;
    }

    private Status status = Status.NOT_RUNNING;
    private TmRequest request;
    private boolean remoteSearch;
    private String remoteServersFilter;
    private RemoteMomoWallet momoWallet;
    private List<DocMM> searchResults;

    public CFindTmsSearch(TmRequest request, boolean remoteSearch, RemoteMomoWallet momoWallet){
        this.request = request;
        this.remoteSearch = remoteSearch;
        this.momoWallet = momoWallet;
    }

    public void setRemoteServersFilter(String filter){
        this.remoteServersFilter = filter;
    }

    public void perform() {
        PERF_LOGGER.info("Start CFindTmsSearch(" + request + ")" );

        // The random number from 0 to 9999 prefixes the ids of this search's runnables so their
        // log lines can be grouped.
        String queryId = "CFindTmsSearch"+((int)(Math.random()*10000.0))+"-";

        if (request != null)
        {
            status = Status.QUERYING;
            boolean allRemoteSearchesCompleted = false;
            boolean errorsOccuredInAtLeastOneSearch = false;

            SearchLocalRunnable localRunnable = new SearchLocalRunnable(UserIdentification.getAdminUserIdentification(), request, queryId+"local", false, LOGGER, QueryRetrieveRspGenerator.getLorratecSQL() );
            // run() is called directly, so the local search completes before any remote work
            // starts; its documents seed searchResults and its doc ids are passed to every remote
            // runnable.
            localRunnable.run();
            searchResults = localRunnable.getDocs();
            LOGGER.info("CFindTmsSearch: local result = " + searchResults.size() + " answers");

            if (remoteSearch) {
                List<RemoteServer> remoteSearchServers = RemoteServersList.getInstance().getRemoteSearchServers();
                remoteSearchServers = filterRemoteSearchServers(remoteSearchServers);
                if (remoteSearchServers.isEmpty()) {
                    LOGGER.warn("No Searchable server defined ==> no CFind remote search possible");
                } else {

                    // One thread per server lets all remote searches run at once; the list is
                    // known to be non-empty here, so the pool size is at least 1.
                    ExecutorService executor = Executors.newFixedThreadPool(remoteSearchServers.size());

                    LOGGER.info("CFindTmsSearch: about to extend the query to " + remoteSearchServers.size() + " servers");
                    List<SearchRemoteRunnable> searchRemoteRunnables = new ArrayList<>();
                    for (RemoteServer server : remoteSearchServers) {
                        SearchRemoteRunnable searchRemoteRunnable = new SearchRemoteRunnable(UserIdentification.getAdminUserIdentification(), request, queryId+"local", LOGGER, localRunnable.getDocIds(), server.getLorratecName(), momoWallet);
                        searchRemoteRunnables.add(searchRemoteRunnable);
                        executor.execute(searchRemoteRunnable);
                    }


                    // shutdown refuses new tasks but lets the running ones finish;
                    // awaitTermination then waits up to the property value in milliseconds
                    // (default "30 sec") and returns false on timeout, while an interrupt leaves
                    // the flag false.
                    executor.shutdown();

                    try {
                        allRemoteSearchesCompleted = executor.awaitTermination(
                            thisLorratecApplication.getDurationProperty(MAX_QUERY_TIME_PROPERTY, MAX_QUERY_TIME_IN_MSEC_DEFAULT_VALUE), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Remote Search thread executor interrupted:" + e);
                    }

                    LOGGER.info("CFindTmsSearch: remote search finished: allRemoteSearchesCompleted = " + allRemoteSearchesCompleted);

                    // Documents are gathered from every runnable even when the wait timed out, so
                    // whatever a server has produced by then is still merged.
                    for (SearchRemoteRunnable searchRemoteRunnable : searchRemoteRunnables) {
                        addInSearchResultsIfNotAlreadyIn(searchRemoteRunnable.getDocs());
                        if (searchRemoteRunnable.isInError()) {
                            errorsOccuredInAtLeastOneSearch = true;
                        }
                    }
                    LOGGER.info("CFindTmsSearch: errorsOccuredInAtLeastOneSearch = " + errorsOccuredInAtLeastOneSearch);
                }
            }


            // A timed-out or interrupted remote wait, any failed remote runnable or a failed local
            // search marks the whole search ERROR; the merged results stay available either way.
            if ((remoteSearch && !allRemoteSearchesCompleted) || errorsOccuredInAtLeastOneSearch || localRunnable.isInError()) {
                status = Status.ERROR;
            } else {
                status = Status.FINISHED;
            }

        }
        else
            status = Status.FINISHED;
    }

    private List<RemoteServer> filterRemoteSearchServers(List<RemoteServer> remoteServers) {
        // A null or empty filter keeps every server. Otherwise the match is a substring test: with
        // filter "srvA,srvB", a server named "srvA" is kept, and so is one named "srv".
        if((remoteServersFilter == null)||((remoteServersFilter!=null)&&(remoteServersFilter.isEmpty())))
            return remoteServers;
        List<RemoteServer> result = new ArrayList<>();
        for (RemoteServer server : remoteServers) {
            if (server != null && remoteServersFilter.contains(server.getLorratecName()))
                result.add(server);
        }
        return result;
    }

    public void onQueryFinished(List<DocMM> docmms, String errorMessage) {
        addInSearchResultsIfNotAlreadyIn(docmms);
        status = Status.FINISHED;
        PERF_LOGGER.info("Successful end CFindTmsSearch(" + request + "): " + (searchResults == null ? "No results" : searchResults.size() + " results") );
    }

    /**
     * Duplicates are detected with List.contains, so each incoming document costs a scan of the
     * current results.
     */
    private void addInSearchResultsIfNotAlreadyIn(List<DocMM> docs) {
        if (docs != null) {
            for (DocMM doc : docs) {
                if(!searchResults.contains(doc))
                    searchResults.add(doc);
            }
        }
    }

    /**
     * Only the first failure is logged, with a stack trace; later calls just keep the status at
     * ERROR.
     */
    public void onQueryFailed(String reason) {
        if (status != Status.ERROR) {
            LOGGER.error("reason = [" + reason + "], docMMs = [" + searchResults + "]", new Exception("CFindTmsSearch failed"));
        }
        status = Status.ERROR;
    }


    public List<DocMM> getSearchResults() {
        return searchResults;
    }
}
