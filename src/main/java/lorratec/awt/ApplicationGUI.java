/*
 * Main application window: a title row with logo and name, an info area, an extendedPanel for
 * subclass content, and a button row. The info area holds red error text, a basic info line and an
 * extra panel. Subclasses provide the buttons and the window listener. The window registers itself
 * as the application's reference frame, so the static setInfo can update its basic info line. Text
 * updates are queued with invokeLater, so they may be called from any thread.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorratec.entity.BasicEntity;
import lorratec.generic.thisLorratecApplication;

public abstract class ApplicationGUI extends JFrame {

  private String errorMessages = "";
  // guards errorMessages, which is reassigned on every update
  private final Object errorMessagesLock = new Object();
  /**
   * Starting with "<html>" lets the label render the accumulated error paragraphs as markup.
   */
  private final JLabel errorInfoLabel = new JLabel("<html>");
  private final JLabel basicInfoLabel = new JLabel("  ");
  private JPanel moreInfoPanel = new JPanel();

  private JPanel buttonPanel = null;

  private JPanel mainInfoPanel;
  private JPanel infoPanel;
  protected JPanel extendedPanel;

  public ApplicationGUI(Rectangle bounds) {
    super(thisLorratecApplication.getProperties("lorratecName") + " " +
          thisLorratecApplication.getFullJarInfoVersionNumber());
    AbstractFrame.setFrameIcon(this);
    // Registration lets setInfo, which looks up the reference frame, reach this window.
    thisLorratecApplication.setReferenceFrame(this);
    buildTheGUI(bounds);
  }

  public void displayGUI() {
    pack();
    // When a MinimizedEntity instance exists, the window is minimized instead of made visible, so
    // setVisible and its splash hiding are not run here.
    if(MinimizedEntity.getInstance()!=null)
      MinimizedEntity.getInstance().setMinimized(true);
    else setVisible(true);
  }

  private void buildTheGUI(Rectangle bounds) {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    getContentPane().add(mainPanel);
    setFont(new Font("Dialog", Font.BOLD, 12));
    setBackground(Color.lightGray);
    // A null adapter adds no listener; with DO_NOTHING_ON_CLOSE set below, the close button then
    // has no effect.
    WindowAdapter wa = getWindowAdapter();
    if (wa != null) {
      this.addWindowListener(wa);
    }

    JPanel titlePanel = new JPanel();
    Icon logo = ImageIconManager.getInstance().retrieveIconFromName("lorratecLogoText.gif");
    titlePanel.add(new JLabel(logo));
    JLabel label = new JLabel(thisLorratecApplication.getApplicationName() + ": " + thisLorratecApplication.getProperties("lorratecName"), SwingConstants.CENTER);
    label.setFont(new Font("Dialog", Font.BOLD, 14));
    label.setMinimumSize(new Dimension(100, 30));
    titlePanel.add(label);
    mainPanel.add(BorderLayout.NORTH, titlePanel);

    mainInfoPanel = new JPanel();
    mainInfoPanel.setLayout(new BorderLayout());
    infoPanel = new JPanel();
    infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
    errorInfoLabel.setForeground(Color.RED);
    addToPanel(infoPanel,errorInfoLabel);
    addToPanel(infoPanel,basicInfoLabel);
    addToPanel(infoPanel,moreInfoPanel);
    extendedPanel = new JPanel();
    extendedPanel.setLayout(new BoxLayout(extendedPanel, BoxLayout.Y_AXIS));
    mainInfoPanel.add(infoPanel, BorderLayout.NORTH);
    mainInfoPanel.add(extendedPanel, BorderLayout.CENTER);
    mainPanel.add(mainInfoPanel, BorderLayout.CENTER);

    buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
    Vector buttons = getButtons();
    if (buttons != null) {
      for (int i = 0; i < buttons.size(); i++) {
        // Each element is cast to JButton, so any other type throws ClassCastException.
        buttonPanel.add( (JButton) buttons.elementAt(i));
      }
    }
    mainPanel.add(BorderLayout.SOUTH, buttonPanel);

    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    // The bounds in the lorratec.gui.bounds property may override the ones passed in, which are
    // used as the default.
    thisLorratecApplication.bindToCoordinate(System.getProperty("lorratec.gui.bounds"), new int[] {bounds.x, bounds.y, bounds.width, bounds.height}, this);

    requestFocus();
  }
  
  protected void addToPanel(JPanel panel, JComponent component){
    panel.add(component);
    // A 0.5 alignment centres each component horizontally in the Y_AXIS BoxLayout.
    component.setAlignmentX(0.5f);
  }

  public void setBasicInfo(String text) {
    final String menu = text;
    Runnable r = new Runnable() {
      @Override
      public void run() {
        // Wrapped in HTML tags so any markup in the text is rendered by the label.
        basicInfoLabel.setText("<HTML>"+menu+"</HTML>");
      }
    };
    SwingUtilities.invokeLater(r);
  }

  public static void setInfo(String text) {
    Frame frame =  thisLorratecApplication.getReferenceFrame();
    // If the reference frame is null or is not an ApplicationGUI, the text is dropped.
    if(frame!=null && frame instanceof ApplicationGUI) {
      ((ApplicationGUI)frame).setBasicInfo(text);
    }
  }

  protected JPanel getExtendedPanel() {
    return extendedPanel;
  }

  protected abstract Vector<?> getButtons();
  protected abstract WindowAdapter getWindowAdapter();

  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);
    // Showing the window hides the splash; hiding the window does not change it.
    if(b) BasicEntity.getInstance().showSplash(false);
  }

  /**
   * Messages accumulate and are never cleared here; each call queues the full text at that moment,
   * so calls with "a" then "b" end with <html><p>a</p><p>b</p></html>.
   */
  public void addErrorInfo(String message) {

    synchronized(errorMessagesLock) {
      errorMessages += "<p>" + message + "</p>";
      final String errorMsg = "<html>" + errorMessages + "</html>";
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          errorInfoLabel.setText(errorMsg);
        }
      });
    }
  }

}
