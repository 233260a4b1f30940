/*
 * Groups the column-count toggles for the tracker window: the loop adds one
 * ChangeNumberOfColumnsAction each for 3, 4 and 5 columns, and the client's window is read when
 * the group is built.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.awt.actions.ActionGroup;
import lorratec.util.LanguageCommon;

public class ChangeNumberOfColumnsActionGroup extends ActionGroup {

    public  static final String             ID          = "ChangeNbColumnsGroup";

    public ChangeNumberOfColumnsActionGroup() {
        super(ID, null, LanguageCommon.translate("Number of columns") , MeasureTrackerClient.getInstance().getWindow());
        for (int i=3; i<=5; i++){
            addAction(new ChangeNumberOfColumnsAction(i));        
        }
    }

}
