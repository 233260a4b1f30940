/*
 * Starts the GP variant of the reception application. After the base initialization succeeds and a
 * browser window exists, it runs a report search with status 0 over all times and no answer limit,
 * then starts a background update check using the full version number and the current language.
 */
package lorratec.entity.tmrgp;

import lorratec.db.TmRequest;
import lorratec.entity.tmr.tmr;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class tmrgp extends tmr
{
	public tmrgp() {
		super(tmr.TYPE_TMRGP, "TM-ReceptionGP", Language.translate("TM-Reception Lite - GP")) ;
	}
	
	/**
	 * Initializes the application, searches all reports and checks for updates.
	 */
	@Override
	protected boolean initialize(String[] args)
	{
		// We initialise the TmrApplication
		if (!super.initialize(args)) return false ;
		// Both steps need the browser window: the search runs in it and the update dialog uses it
		// as parent.
		if(borneGui != null)
		{
			// search for all reports
			final TmRequest request = new TmRequest();
			request.setLimitNumberOfAnswers(false);
			request.setReportStatus(0);
			request.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
			borneGui.performSearch(request, 1, null , borneGui);
		}
		if(borneGui != null)
		{
		    TmrgpUpdateCheck updateCheck = new TmrgpUpdateCheck(borneGui);
		    updateCheck.setVersion(thisLorratecApplication.getFullVersionNumber());
		    updateCheck.setLanguage(Language.getMyLanguage());
		    updateCheck.check();
		}
		return true;
	}
}
