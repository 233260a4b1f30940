/*
 * This action lets the user edit the browser's keyboard shortcuts and keeps them in sync with the
 * stored property. The constructor registers a listener on the browserShortcuts property. Whenever
 * that property changes, the listener re-applies the stored accelerators to the browser's action
 * list. The action opens a dialog and, on OK, serializes the custom accelerators into that same
 * property and saves it as a user parameter. It is offered only on the HE variant.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import lorratec.awt.accelerators.AcceleratorsDialog;
import lorratec.awt.actions.ActionList;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.PropertiesChangeListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

@SuppressWarnings("serial")
public class ModifyShortcutsAction extends BorneGUIAction {

  private static final String BROWSER_SHORTCUTS_PROPERTY_NAME = "browserShortcuts";

  public ModifyShortcutsAction(BorneGUI bg) {
    super(
      bg,
      "modifyshortcuts",
      Language.translate("Modify keyboard shortcuts") + " ...",
      Language.translate("Shortcuts"),
      "keyboard-shortcut_32.png");
    ArrayList<String> propertiesToListen = new ArrayList<String>();
    propertiesToListen.add(BROWSER_SHORTCUTS_PROPERTY_NAME);
    // The listener watches only this one property name, so other property changes do not re-apply
    // accelerators.
    PropertiesChangeListener propertiesChangeListener = new PropertiesChangeListener(propertiesToListen);
    IEventListener eventListener = new IEventListener() {
      @Override
      public void eventReceived(Event event) {
        // The stored value is read fresh on each event, so accelerators always reflect the latest
        // saved text.
        getBrowser().getActions().addCustomAccelerators(thisLorratecApplication.getProperties(BROWSER_SHORTCUTS_PROPERTY_NAME));
      }
    };
    propertiesChangeListener.addEventListener(eventListener);
  }

  @Override
  public void actionPerformed(ActionEvent arg0) {
    AcceleratorsDialog dlg = new AcceleratorsDialog(getBrowser(), getBrowser().getActions());
    dlg.setVisible(true);
    // Reading isOkResult straight after setVisible relies on the dialog blocking until it is
    // closed. On cancel, nothing is stored.
    if (dlg.isOkResult()) {
      String propertyValue = ActionList.getAcceleratorsPropertyValue(dlg.getCustomAccelerators());
      // The in-memory property is set before the save, so the value that gets persisted is the new
      // one.
      thisLorratecApplication.setProperty(BROWSER_SHORTCUTS_PROPERTY_NAME, propertyValue);
      thisLorratecApplication.saveThisUserParameter(getBrowser(), BROWSER_SHORTCUTS_PROPERTY_NAME);
    }
  }

  @Override
  public boolean isValid() {
    return tmr.isTmrHE();
  }

}
