/*
 * Fallback minimize handler used when the tray cannot be: a small separate window holding one
 * button that restores the application. setMinimized toggles this window and the main frame in
 * opposite directions, so exactly one of them is shown. Closing the restore window closes the
 * whole application.
 */
package lorratec.awt;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

import lorratec.util.Language;

public class MinimizedEntityButton extends MinimizedEntity
{

  JFrame restoreFrame = null;

  protected MinimizedEntityButton( JFrame appFrame )
  {
    // Built here but stays hidden until setMinimized(true).
    restoreFrame = new JFrame();
    restoreFrame.getContentPane().setLayout( new GridLayout(1, 1) );
    restoreFrame.setBounds(120, -20, 140, 90);
    restoreFrame.addWindowListener( new WindowAdapter()
      {
        public void windowClosing( WindowEvent e )
        {
          // closeApplication disposes this window through deactivate, then forwards the close to
          // the application frame if it supports it.
          closeApplication();
        }
      }
    );
    // Under GridLayout(1, 1) the button fills the window, so these limits do not shrink it.
    Dimension d = new Dimension(64, 64);
    JButton restoreButton = new JButton();
    restoreButton.setIcon( ImageIconManager.getInstance().retrieveDefaultIcon("lorratecLogoText.gif") );
    restoreButton.setToolTipText( Language.translate("Restore the application") );
    restoreButton.setMaximumSize(d);
    restoreButton.setMinimumSize(d);
    restoreButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    restoreButton.setHorizontalTextPosition(SwingConstants.CENTER);
    restoreButton.setText( Language.translate("Restore the application") );
    restoreButton.setFont( new Font( "Dialog", Font.PLAIN, 9 ) );
    restoreButton.addActionListener(
      new ActionListener()
        {
          public void actionPerformed( ActionEvent e )
          {
            setMinimized(false);
          }
        }
    );
    restoreFrame.getContentPane().add(restoreButton);
    AbstractFrame.setFrameIcon(restoreFrame);
  }

  public void setMinimized( boolean val )
  {
    // Shown while the application is minimized and hidden on restore, before the base class
    // changes the main frame.
    restoreFrame.setVisible(val);
    super.setMinimized(val);
  }

  public void deactivate()
  {
    restoreFrame.dispose();
  }
}
