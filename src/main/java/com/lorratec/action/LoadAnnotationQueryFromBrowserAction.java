/*
 * Browser action that opens the annotation query client. Whether it is offered depends on the
 * application mode and two boolean application properties.
 */
package com.lorratec.action;

import com.lorratec.client.AnnotationQueryClient;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class LoadAnnotationQueryFromBrowserAction extends BorneGUIAction {
    public LoadAnnotationQueryFromBrowserAction(BorneGUI borneGUI) {
        super(borneGUI, "annotationquery", Language.translate("Annotation query"), Language.translate("Annotation query"), "metadata-search_32.png");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
         AnnotationQueryClient.getInstance().loadAnnotationQueryClient();
    }

    @Override
    public boolean isValid() {
       // Valid only outside GP and standalone modes. In addition, EPROnly must be off (its default
       // is false), or EPRSearchGUIallowed must be on. For example, with EPROnly=true and
       // EPRSearchGUIallowed=false the action is not valid.
       if (!tmr.isTmrGP() && !tmr.isStandAlone() && (!thisLorratecApplication.getBooleanProperty("EPROnly", false) || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false))) {
           return true;
       }
       return false;
    }
}
