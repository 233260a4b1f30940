/*
 * Turns key presses on the browser's three tables into navigation: patients lead to exams, exams
 * lead to series, and series open documents, while Left or Backspace steps back one level. Escape
 * cancels the network operation whatever the source. Every table action needs no modifier key to
 * be held.
 */
package lorratec.entity.tmr.gui.listeners.adapters;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;

public class BrowserKeyboardAdapter extends KeyAdapter
{
    private final BorneGUI borneGUI;

    public BrowserKeyboardAdapter(BorneGUI borneGUI)
    {
        this.borneGUI = borneGUI;
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        int keyCode = e.getKeyCode();
        int modifiers = e.getModifiers();
        if (keyCode == KeyEvent.VK_ESCAPE)
        {
            borneGUI.doNetworkCancel();
        }
        else if (e.getSource() == borneGUI.getPatientsTable())
        {
            // Enter, Right or Tab moves forward only when a patient row is selected; without a
            // selection the key does nothing here.
            if (modifiers == 0 && (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_TAB) && !borneGUI.getPatientsTable().getSelectionModel().isSelectionEmpty())
            {
                borneGUI.doViewExams();
            }
        }
        else if (e.getSource() == borneGUI.getExamsTable())
        {
            if (modifiers == 0)
            {
                if ((keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_TAB) && !borneGUI.getExamsTableSelectionModel().isSelectionEmpty())
                {
                    borneGUI.doViewSeries();
                }
                else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_BACK_SPACE)
                {
                    borneGUI.doViewPatients();
                }
            }
        }
        else if (e.getSource() == borneGUI.getSeriesTable())
        {
            if (modifiers == 0)
            {
                // Enter opens the document. Join and compare are matched on the typed character
                // rather than the key code, and are skipped when tmr.isTmrLite() returns true.
                if (keyCode == KeyEvent.VK_ENTER)
                    borneGUI.doDocumentOpen();
                else if (e.getKeyChar() == '+' && !tmr.isTmrLite())
                    borneGUI.doDocumentJoin();
                else if (e.getKeyChar() == '/' && !tmr.isTmrLite())
                    borneGUI.doDocumentCompare();
                else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_BACK_SPACE)
                    borneGUI.doViewExams();
            }
        }
    }
}
