/*
 * Base for the coregistration buttons: it passes the id, label and icon to the generic Action and
 * keeps the shared FusionCorregistrationModel that subclasses use when they run.
 */
package lorratec.om.image.layer.fusion;

import lorratec.awt.actions.Action;

/** Base class for fusion corregistration actions */
public abstract class FusionCorregistrationAction extends Action {

  /** the controller */
  protected FusionCorregistrationModel controller;

  public FusionCorregistrationAction(final FusionCorregistrationModel controller, final String id, final String name, final String icon) {
    super(id, name, icon);
    this.controller = controller;
  }

}
