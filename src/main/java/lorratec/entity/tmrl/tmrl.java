package lorratec.entity.tmrl;

import lorratec.db.TmRequest;
import lorratec.entity.tmr.tmr;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.util.Language;

/**
 * Lite variant of the TM reception entity that starts with a search over all times.
 */

public class tmrl extends tmr
{
    public tmrl()
    {
        super(TYPE_TMRL, "TM-ReceptionLite", Language.translate("TM-Reception Lite"));
    }

    protected boolean initialize(String[] args)
    {
        if (!super.initialize(args))
            return false;
        // run an initial unlimited search over all times
        if (borneGui != null)
        {
            // Only when the parent set up a GUI; without one the lite entity starts with nothing
            // shown and no search is run.
            TmRequest tmRequest = new TmRequest();
            // No answer cap and no report status filter, so the first listing covers every
            // reception over all times.
            tmRequest.setLimitNumberOfAnswers(false);
            tmRequest.setReportStatus(0);
            tmRequest.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
            borneGui.performSearch(tmRequest, 1, null, borneGui);
        }
        return true;
    }

}
