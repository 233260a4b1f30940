/*
 * Puts the application into the system tray. The constructor checks tray support, loads a tray
 * image (falling back to a default image when it has no width), wires a popup menu and a
 * double-click restore, and adds the icon to the tray. On macOS an AWT PopupMenu is handed to the
 * TrayIcon; elsewhere a Swing JPopupMenu is shown from the mouse listener. Both menus offer Show
 * and Hide. The log-file entry appears for non-TMR instances or in dev mode, and Exit appears only
 * for TMR-or-bigger instances. Any failure is thrown as an Exception so
 * MinimizedEntity.getInstance can fall back.
 */
package lorratec.awt;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class MinimizeToTray extends MinimizedEntity
{
  /**
   * Created on both platform branches before it is registered with the tray.
   */
  TrayIcon trayIcon;
  /**
   * Read once at construction. When true, the frame's window listeners do nothing, and the menus
   * gain Exit and keep the log entry only in dev mode.
   */
  private boolean isTMR;
  /**
   * The "lorratecName" property, used as the tray tooltip and as the menu header.
   */
  private String name;

  protected MinimizeToTray( Frame frame ) throws Exception
  {
    isTMR = thisLorratecApplication.isCurrentInstanceTMRorBigger();
    name  = thisLorratecApplication.getProperties("lorratecName");
    // Fails before any image is loaded. getInstance catches this and, in TMR-or-bigger instances,
    // uses the restore-button window instead.
    if( !SystemTray.isSupported() )
    {
      throw new Exception("MinmizeToTray: SystemTray not supported by platform.");
    }
    SystemTray tray = SystemTray.getSystemTray();
    ImageIcon icon     = new ImageIcon( ImageIconManager.getInstance().retrieveImage( "trayicon.png" ) );
    final ImageIcon menuIcon   = new ImageIcon( ImageIconManager.getInstance().retrieveImage( "tm-logo16x16.png" ) );
    // A width of zero or less means the tray image did not load, so the default image takes its
    // place.
    if( (icon == null) || (icon.getIconWidth() <= 0) )
    {
      icon = new ImageIcon( ImageIconManager.getDefaultImage() );
    }
    PopupMenu popup;
    // The TrayIcon shows the AWT menu itself here, so the listener only handles the double-click
    // restore.
    if( thisLorratecApplication.isMacOsX() )
    {
      popup     = createPopupMenu(menuIcon);
      trayIcon  = new TrayIcon( icon.getImage(), name, popup );
      trayIcon.addMouseListener( new MouseAdapter()
        {
          public void mousePressed( MouseEvent e )
          {
            // Restores only on a left-button double press; other clicks are left to the native
            // menu.
            if( ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) && (e.getClickCount() == 2) )
            {
              setMinimized(false);
            }
          }
        }
      );
    }
    else
    {
      // The TrayIcon gets no native menu; the Swing popup is placed and shown by hand on release.
      final JPopupMenu jpopup = createJPopupMenu(menuIcon);
      trayIcon  = new TrayIcon( icon.getImage(), name, null );
      trayIcon.addMouseListener( new MouseAdapter()
        {
          public void mouseReleased( MouseEvent e )
          {
            if( e.isPopupTrigger() || thisLorratecApplication.isMacOsX() )
            {
              // Subtracting the preferred size opens the menu up and to the left of the pointer: a
              // 120x80 menu released at (500, 700) is placed at (380, 620).
              jpopup.setLocation( e.getX() - jpopup.getPreferredSize().width, e.getY() - jpopup.getPreferredSize().height );
              jpopup.setInvoker(jpopup);
              jpopup.setVisible(true);
            }
          }

          public void mousePressed( MouseEvent e )
          {
            if( ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) && (e.getClickCount() == 2) )
            {
              setMinimized(false);
            }
          }
        }
      );
    }
    // Lets the tray scale the image to the icon size the platform uses.
    trayIcon.setImageAutoSize(true);

    try
    {
      // AWTException is rewrapped as a plain Exception, matching the unsupported-tray failure
      // above.
      tray.add(trayIcon);
    }
    catch( AWTException e )
    {
      throw new Exception("MinmizeToTray: Tray icon could not be added: " + e);
    }
    // With no frame, the tray icon is still installed, but iconifying or closing a window does not
    // reach this handler.
    if( frame != null )
    {
      frame.addWindowListener( new WindowAdapter()
        {
          public void windowClosing( WindowEvent e )
          {
            // In TMR-or-bigger instances, closing and iconifying the frame are ignored here.
            if( !isTMR )
            {
              deactivate();
            }
          }

          public void windowIconified( WindowEvent e )
          {
            if( !isTMR )
            {
              // setMinimized hides the frame rather than leaving it in the taskbar, so the tray
              // icon and its menu are the way back.
              setMinimized(true);
            }
          }
        }
      );
    }
  }

  /**
   * Swing menu used off macOS: a header item with the name and icon, then the Show, Hide, optional
   * log-file and Exit entries. Each entry is opaque and white so it matches the popup background.
   */
  private JPopupMenu createJPopupMenu(final ImageIcon icon)
  {
    JPopupMenu popup = new JPopupMenu();
    popup.setBackground(new Color(253, 255, 222));
    popup.setBackground(Color.WHITE);
    popup.setBorder(null);
    HeaderMenuItem hmi = new HeaderMenuItem(name, icon);
    popup.add(hmi);

    JMenuItem item = new JMenuItem(Language.translate("Show"));
    item.setOpaque(true);
    item.setBackground(Color.WHITE);
    item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setMinimized(false);
        }
      }
    );
    popup.add(item);

    item = new JMenuItem(Language.translate("Hide"));
    item.setOpaque(true);
    item.setBackground(Color.WHITE);
    item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setMinimized(true);
        }
      }
    );
    popup.add(item);

    // Shown to non-TMR instances, and to TMR-or-bigger instances only when dev mode is on.
    if( !isTMR || thisLorratecApplication.isDevModeEnabled() )
    {
      item = new JMenuItem(Language.translate("View log file"));
      item.setOpaque(true);
      item.setBackground(Color.WHITE);
      item.addActionListener(new ActionListener()
        {
          public void actionPerformed( ActionEvent e )
          {
            // Opens the log display against the frame that getInstance stored.
            thisLorratecApplication.setSodVisible( true, getApplicationFrame() );
          }
        }
      );
      popup.add(item);
    }
    // closeApplication first calls deactivate, then forwards to the frame only if it implements
    // ITmrRestoreCompanion.
    if( isTMR )
    {
      item = new JMenuItem(Language.translate("Exit"));
      item.setOpaque(true);
      item.setBackground(Color.WHITE);
      item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            closeApplication();
          }
        }
      );
      popup.add(item);
    }
    return popup;
  }

  /**
   * AWT menu for macOS with the same entries and rules. The header is a plain item labelled with
   * the name that has no listener, followed by a separator.
   */
  private PopupMenu createPopupMenu(final ImageIcon icon)
  {
    PopupMenu popup = new PopupMenu();
    popup.add(name);
    popup.addSeparator();
    MenuItem item = new MenuItem(Language.translate("Show"));
    item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setMinimized(false);
        }
      }
    );
    popup.add(item);

    item = new MenuItem(Language.translate("Hide"));
    item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setMinimized(true);
        }
      }
    );
    popup.add(item);

    if( !isTMR || thisLorratecApplication.isDevModeEnabled() )
    {
      item = new MenuItem(Language.translate("View log file"));
      item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            thisLorratecApplication.setSodVisible(true, getApplicationFrame());
          }
        }
      );
      popup.add(item);
    }
    if( isTMR )
    {
      item = new MenuItem(Language.translate("Exit"));
      item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            closeApplication();
          }
        }
      );
      popup.add(item);
    }
    return popup;
  }

  public void deactivate()
  {
    if( trayIcon != null )
    {
    }
  }
}
