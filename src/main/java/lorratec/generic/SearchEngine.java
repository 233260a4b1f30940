package lorratec.generic;

import java.util.Collection;
import java.util.List;

import lorratec.db.TmRequest;
import lorratec.om.MailboxDisplayer;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

/**
 * Interface between the search view SearchGUI and a searchEngine.
 */
public interface SearchEngine {

    /** The search looks into the local database. */
    public static final int SEARCH_LOCAL = 0x0001;

    /** Search into server (only if it's available). */
    public static final int SEARCH_SERVER = 0x0002;

    /** Generic search into the given remote TMP. */
    public static final int SEARCH_REMOTE = 0x0004;

    /** Specific mobile search, only missing the mobile prefix exam index. */
    public static final int SEARCH_MOBILE = 0x0008;

    /** Search into a remote TMP from the search view. */
    public static final int SEARCH_REMOTE_PRESET = 0x0010;

    /** Event fired when a search is performed. */
    public static class SearchPerformedEvent extends Event {
        /**
         * Left null unless a model is passed to the constructor, so listeners must handle null.
         */
        SearchModel searchModel = null;

        /**
         * Creates a new instance of SearchPerformedEvent.
         * @param source
         */
        public SearchPerformedEvent(Object source, SearchModel searchModel) {
            super(source);
            this.searchModel = searchModel;
        }

        /**
         * Returns the searchModel.
         * @return SearchModel
         */
        public SearchModel getSearchModel() {
            return searchModel;
        }
    }

    /** Event fired when a search is finished. */
    public static class SearchFinishedEvent extends Event {
        /**
         * Same null rule as SearchPerformedEvent: the model may be null.
         */
        SearchModel searchModel = null;

        /**
         * Creates a new instance of SearchFinishedEvent.
         * @param source
         */
        public SearchFinishedEvent(Object source, SearchModel searchModel) {
            super(source);
            this.searchModel = searchModel;
        }

        /**
         * Returns the searchModel.
         * @return SearchModel
         */
        public SearchModel getSearchModel() {
            return searchModel;
        }
    }

    /**
     * Starts a search according to the given request.<br>
     * The search can be local, to a given server or distributed to a list of servers.<br>
     * The result is stored into the table passed as a parameter.<br>
     *
     * @param request The request which models the search.<br>
     * @param searchType A combination of Searchengine.SEARCH_* to define the type of search to perform.<br>
     * @param remoteServerNames List of remote servers to query if relevant.<br>
     * @param table Table to fill with the result of the search.<br>
     */
    public void performSearch(TmRequest request, int searchType, List<String> remoteServerNames, MailboxDisplayer table);

    /**
     * Declared by the interface; no behaviour is defined here.
     */
    public void resetSearch();

    public DefaultEventProducer getEventProducer();

    public void refreshPresetsCounter(Collection<SearchPreset> presets);

    /**
     * Each column id selects a column of the result table; how the value is built is up to the
     * implementation.
     */
    public String getValueFromTable(int[] columnIds);
}
