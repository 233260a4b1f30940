/*
 * Exposes a dialog's main panel, OK and Cancel buttons and result.
 */
package lorratec.awt;

import javax.swing.JButton;
import javax.swing.JPanel;

public interface AbstractComponent {

    JPanel getMainPanel();

    boolean getResult();

    JButton getCancelButton();

    JButton getOkButton();

}
