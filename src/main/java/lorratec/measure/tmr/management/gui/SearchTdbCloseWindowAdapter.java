/*
 * When a search window closes, asks the search client to clean up and tells it whether the measure
 * management window is missing, either because there is no controller or view or because the view
 * is no longer displayable. It then continues with the default closing behavior.
 */
package lorratec.measure.tmr.management.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.controller.SearchTdbClient;

class SearchTdbCloseWindowAdapter extends WindowAdapter {

    @Override
    public void windowClosing(WindowEvent windowEvent) {
        MeasureManagementController measureManagementController = MeasureManager.getInstance().getController();
        MeasureManagementWindow measureManagementWindow = measureManagementController != null ? measureManagementController.getView() : null;
        boolean noMeasureManagementWindow = measureManagementWindow == null || !measureManagementWindow.isDisplayable();

        SearchTdbClient.getInstance().cleanup(noMeasureManagementWindow);

        super.windowClosing(windowEvent);
    }
}
