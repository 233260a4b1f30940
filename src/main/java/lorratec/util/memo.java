/*
 * A fixed-size JFrame shows a logo button beside two text lines as a modeless message box. build()
 * lays out the window and must run before the label setters; the title constructors call it, and
 * the two without a title do not. The text setters pass their updates to the Swing event thread,
 * and updates to the second line can be throttled.
 */
package lorratec.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lorratec.awt.AbstractFrame;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.imageButton;

/**
 * 
 * Pop up a modeless memory box
 * 
 */
public class memo extends JFrame{
  //---- IVariables ----

  private imageButton ib = null;

  //label
  private JLabel label1;

  //label
  private JLabel label2;

  private String imageName = "lorratecLogoText.gif";
  private boolean refreshControl = true;

  //---- IConstructors ----
  public memo() {
  	
	}
	
  public memo(boolean refreshControl) {
    this.refreshControl = refreshControl;
  }

  private boolean buildBig = false;

	// ---- IBehaviour ----
  public void build() {
    // Sets logo size and offsets: 70 normally, 150 when an image file was given, giving a window
    // 500 wide and 100 or 180 high plus insets.
    int oversize = (buildBig ? 150 : 70);
    ib = new imageButton("logo", imageName);
    getContentPane().setLayout(null);
    resize(
      insets().left + insets().right + 500,
      insets().top + insets().bottom + 30 + oversize);
    setBackground(new Color(12632256));
    label1 = new JLabel("");
    label1.reshape(insets().left + 10 + oversize, insets().top + oversize / 4, 360, 20);
    getContentPane().add(label1);
    label1.setFont(new Font("Dialog", Font.BOLD, 14));
    label2 = new JLabel("");
    label2.reshape(insets().left + 10 + oversize, insets().top + oversize / 4 + 15, 360, 20);
    getContentPane().add(label2);
    label2.setFont(new Font("Dialog", Font.ITALIC, 12));

    setResizable(false);

    ib.setBounds(insets().left + 5, insets().top + 12, oversize, oversize);
    ib.noFrame();
    getContentPane().add(ib);

    AbstractFrame.setFrameIcon(this);
  }
	// ---- IConstructor ----

  public memo(String str) {
    super(str);
    build();
  }

	// ---- IConstructor ----

  public memo(String frametitle, String one, String two) {
    this(frametitle, one, two, null);
  }

  public memo(String frametitle, String one, String two, String imageFile) {
    super(frametitle);

    // imageName and buildBig must be set before build() reads them.
    if (imageFile != null) {
      imageName = imageFile;
      buildBig = true;
    }

    build();
    setFirstPart(one);
    setSecondPart(two);
	}

  public void setRefreshControl(boolean refreshControl) {
    this.refreshControl = refreshControl;
  }

  public void setFirstPart(final String name) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        label1.setText(name);
      }
    });
  }

  private long lastRefresh = 0;
  public void setSecondPart(final String name) {

    // With refreshControl on, a call within 100 ms of the last accepted one is dropped, not
    // deferred; calls at 0, 50 and 120 ms show only the first and third texts.
    if (refreshControl) {
      long now = Calendar.getInstance().getTime().getTime();
      if (now - lastRefresh < 100) {
        return;
      } else {
        lastRefresh = now;
      }
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        label2.setText(name);
      }
    });
  }

  /**
   * Does nothing unless the application is user-interactive; otherwise it centres the window on
   * one screen first.
   */
  public synchronized void show() {
    if (thisLorratecApplicationCommon.isUserInteractive()) {
      Dimension screensize = ScreenUtilities.getOneScreenSize();
      Dimension fra = this.getSize();
      this.setLocation(screensize.width / 2 - fra.width / 2,
        screensize.height / 2 - fra.height / 2);
      super.show();
    }
  }

  public void showCentered() {
    if (thisLorratecApplicationCommon.isUserInteractive()) {
      Dimension screenSize = ScreenUtilities.getOneScreenSize();
      Dimension ourSize = this.getSize();
      setLocation((screenSize.width - ourSize.width) / 2,
        (screenSize.height - ourSize.height) / 2);
      super.setVisible(true);
    }
  }

  /**
   *
   * Change box's contents
   *
   * @param one first line, unchanged if null
   * @param two second line, unchanged if null
   */
  public void name(String one, String two) {
    if (one != null) {
      label1.setText(one);
    }
    if (two != null) {
      label2.setText(two);
    }
  }

}
