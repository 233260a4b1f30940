package lorratec.entity.tms.dailyactions.prefetcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import lorratec.db.TmRequestCriteria;
import lorratec.net.WorklistDbServer;
import lorratec.worklist.TmWkDbRequest;
import lorratec.worklist.WkObject;

public class TriggerTmWorklist {

    private static final long MILLIS_IN_A_DAY = 24 * 3600 * 1000;
    private int nbDaysBefore = 0;
    private int nbDaysAfter = 0;
    /**
     * One request object is reused by every call, so criteria added through addCriteria accumulate
     * across queries.
     */
    private TmWkDbRequest wkRequest = new TmWkDbRequest();

    public TriggerTmWorklist() {
    }


    /**
     * Sets the number of days before the current date for the search process
     *
     * @param nb
     */
    public void setNbDaysBefore(int nb) {
        nbDaysBefore = nb;
    }

    /**
     * Returns the number of days before the current date for the search process.
     *
     * @return the number of days before the current date
     */
    public int getNbDaysBefore() {
        return nbDaysBefore;
    }

    /**
     * Sets the number of days after the current date for the search process
     *
     * @param nb
     */
    public void setNbDaysAfter(int nb) {
        nbDaysAfter = nb;
    }

    /**
     * Returns the number of days after the current date for the search process.
     *
     * @return the number of days after the current date
     */
    public int getNbDaysAfter() {
        return nbDaysAfter;
    }

    /**
     *
     * Sets the <code>isMatchingAny</code> mode for the search process.False:
     * all the criterias will be considered as ANDed, true the criterias will be
     * considered as ORed
     *
     * @param isMatchingAny
     */
    public void setMatchingAny(boolean isMatchingAny) {
        wkRequest.setMatchingAny(isMatchingAny);
    }

    /**
     * Returns the <code>isMatchingAny</code> for the search process.False: all
     * the criterias will be considered as ANDed, true the criterias will be
     * considered as ORed
     *
     * @return the matching mode
     */
    public boolean isMatchingAny() {
        return wkRequest.isMatchingAny();
    }

    /**
     * Sets the maximum number of study worklists answered for the search
     * process; 0 or less means no limit
     *
     * @param limit
     */
    public void setLimitNumberOfAnswers(int limit) {
        // The limit flag is on only for a positive value. The raw value is stored even when it is
        // zero or negative.
        wkRequest.setLimitNumberOfAnswers(limit > 0);
        wkRequest.setMaxNumberOfAnswers(limit);
    }

    /**
     * Returns the maximum number of study worklists answered for the search
     * process
     *
     * @return the maximum number of answers
     */
    public int getLimitNumberOfAnswers() {
        return wkRequest.getMaxNumberOfAnswers();
    }

    /**
     *
     * This method is used to add a search criteria to the worklist request.
     *
     * @param type
     * @param crit1
     * @param crit2
     * @param crit3
     * @param reverseTest
     * @return the result of adding the criteria to the request
     */
    public boolean addCriteria(int type, String crit1, String crit2, String crit3,
            boolean reverseTest) {
        // The two fixed false arguments are always passed; only type, the three criteria strings
        // and reverseTest come from the caller.
        return wkRequest.addCriteria(type, false, crit1, crit2, crit3, reverseTest, false);
    }

    /**
     * returns the list of criterias used for the search process
     *
     * @return the list of criterias
     */
    public List<TmRequestCriteria> getCriterias() {
        return wkRequest.getCriterias();
    }

    public List<WkObject> processQuery() {
        // Dates are recomputed on each call, so the search window follows the current day rather
        // than the time of construction.
        wkRequest.setDates(computeListOfDates(nbDaysBefore, nbDaysAfter));
        return WorklistDbServer.getInstance().findWorklists(wkRequest, true);

    }

    /**
     * The list always starts with now, then the past days, then the future days, each at the same
     * time of day as now. Example: nbDaysBefore 2 and nbDaysAfter 1 give [now, now-1d, now-2d,
     * now+1d]. Zero or negative counts add nothing, leaving only now.
     */
    private static List<Calendar> computeListOfDates(int nbDaysBefore, int nbDaysAfter) {

        List<Calendar> dates = new ArrayList<Calendar>();

        Calendar now = Calendar.getInstance();

        dates.add(now);

        for (int i = 1; i <= nbDaysBefore; i++) {
            Calendar date = new GregorianCalendar();
            date.setTimeInMillis(now.getTimeInMillis() - i * MILLIS_IN_A_DAY);
            dates.add(date);
        }
        for (int i = 1; i <= nbDaysAfter; i++) {
            Calendar date = new GregorianCalendar();
            date.setTimeInMillis(now.getTimeInMillis() + i * MILLIS_IN_A_DAY);
            dates.add(date);
        }

        return dates;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NbDaysBefore=").append(nbDaysBefore).append(" & ");
        sb.append("NbDaysAfter=").append(nbDaysAfter).append(" & ");
        sb.append("ListOfCriterias(").append(getCriterias().size()).append(")");
        if (!getCriterias().isEmpty()) {
            sb.append("=(");
            for (int i = 0; i < getCriterias().size(); i++) {
                TmRequestCriteria criteria = getCriterias().get(i);
                sb.append("(").append(criteria.toString()).append(")");
                if( i<getCriterias().size()-1){
                    sb.append(" && ");
                }
            }
            sb.append(")");
        }

        return sb.toString();
    }
}
