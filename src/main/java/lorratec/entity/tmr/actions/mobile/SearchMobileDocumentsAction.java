/*
 * Runs a search against the mobile device instead of the usual target, reusing the browser's
 * search form and model, and is offered only when mobile devices are allowed.
 */
package lorratec.entity.tmr.actions.mobile;

import java.awt.event.ActionEvent;

import lorratec.awt.search.SearchGUI;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.generic.SearchModel;
import lorratec.util.Language;

public class SearchMobileDocumentsAction extends BorneGUIAction
{
	public SearchMobileDocumentsAction(BorneGUI browser)
	{
		super(browser, "SearchMobileDocs", Language.translate("Search documents on mobile device"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		SearchModel searchModel = getBrowser().getSearchModel();
		SearchGUI searchGUI = getBrowser().getSearchGui();

		// The order matters: the form's fields go into the model first, then the target is
		// switched and the form refreshed from the model so it shows the mobile target, and only
		// then does the search run.
		searchGUI.updateSearchModel(searchModel);
		searchModel.setSearchTarget(SearchModel.SearchTarget.TARGET_MOBILE);
		searchGUI.refreshFromSearchModel();
		searchGUI.performSearch();
	}

	@Override
	public boolean isValid()
	{
		return MobileDeviceManager.getInstance().areMobileDevicesAllowed();
	}
}
