/*
 * Dialog base on AbstractOkCancelDialog that passes its constructors through and offers
 * buildMainPane as a final method that runs constructDialog.
 */
package lorratec.awt;

import java.awt.Dialog;
import java.awt.Frame;

public abstract class AbstractDialogOld extends AbstractOkCancelDialog {

    public AbstractDialogOld(Frame owner, String title) {
        super(owner, title);
    }

    public AbstractDialogOld(Dialog owner, String title) {
        super(owner, title);
    }

    public AbstractDialogOld(Frame owner, String title, String okButtonName) {
        super(owner, title, okButtonName);
    }

    protected final void buildMainPane() {
        constructDialog();
    }

}
