/*
 * Base dialog that adds an OK/Cancel button row to the button panel supplied by the superclass and
 * records how the dialog ended in resultCode. OK from the button, the Enter key or the root pane
 * default button goes through onOk, which closes the dialog only when the subclass's validateInput
 * returns true. Cancel from the button, Escape, the Cancel key or the window closing goes through
 * onCancel to cancel. A null button name leaves that button out. Subclasses can add their own
 * buttons through the three hooks and use result codes from FIRST_USER_RESULT_CODE upward.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public abstract class AbstractOkCancelDialog extends AbstractDialog implements AbstractComponent {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Initial result, kept until a validated OK or a cancel sets another code.
   */
  public static int RESULT_UNDEF = -1;

  public static int RESULT_CANCEL = 0;
  public static int RESULT_OK = 1;
  
  public static int BUTTONS_LAYOUT_LEFT   = FlowLayout.LEFT;
  public static int BUTTONS_LAYOUT_CENTER = FlowLayout.CENTER;
  public static int BUTTONS_LAYOUT_RIGHT  = FlowLayout.RIGHT;
  
  /**
   * Lowest code for subclass results passed to setResultCode, keeping them apart from -1, 0 and 1.
   */
  protected static int FIRST_USER_RESULT_CODE = 10;

  private int resultCode = RESULT_UNDEF;
  
  private JButton okButton;
  private JButton cancelButton;  
  
  protected String okButtonName = Language.translate("OK");
  private String cancelButtonName = Language.translate("Cancel");
  
  /**
   * Read only when initButtonPanel creates the FlowLayout, so a later setButtonsLayout call does
   * not move existing buttons.
   */
  private int buttonsLayout = BUTTONS_LAYOUT_RIGHT;

  public AbstractOkCancelDialog(Frame owner, String title) {
    super(owner, title);
    setButtonPanelConstraints(BorderLayout.SOUTH);
  }

  public AbstractOkCancelDialog(Frame owner, String title, String okButtonName) {
    this(owner, title);
    this.okButtonName = okButtonName;
  }
  
  public AbstractOkCancelDialog(Frame owner, String title, String okButtonName, String cancelButtonName) {
    this(owner, title, okButtonName);
    this.cancelButtonName = cancelButtonName;
  }
  
  public AbstractOkCancelDialog(Dialog owner, String title) {
    super(owner, title);
    setButtonPanelConstraints(BorderLayout.SOUTH);
  }
  
  public AbstractOkCancelDialog(Dialog owner, String title, String okButtonName) {
    this(owner, title);
    this.okButtonName = okButtonName;
  }
  
  /**
   * Fills the panel in a fixed order: before-hook buttons, OK, between-hook buttons, Cancel,
   * after-hook buttons; a null name skips that button and leaves its getter returning null.
   */
  private void initButtonPanel(JPanel buttonPanel) {
    buttonPanel.setLayout(new FlowLayout(buttonsLayout));

    addButtonsBeforeOKCancel(buttonPanel);
    
    if (okButtonName!=null) {
      okButton = new JButton(okButtonName);
      okButton.setDefaultCapable(true);
      // OK becomes the root pane default button, so Enter activates it from components that do not
      // consume Enter themselves.
      getRootPane().setDefaultButton(okButton);
      okButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {      
          onOk();
        }
      });
      buttonPanel.add(okButton);
    }
    
    addButtonsBetweenOKCancel(buttonPanel);
    
    if (cancelButtonName!=null) {
      cancelButton = new JButton(cancelButtonName);
      cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {      
          onCancel();
        }
      });
      buttonPanel.add(cancelButton);
    }
    
    addButtonsAfterOKCancel(buttonPanel);
  }
  
  @Override
  protected void initDialog() {    
    ActionListener cancelActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        onCancel();
      }
    };
    // Escape is wired to the same path as the Cancel button, so it sets RESULT_CANCEL and closes.
    addEscapeActionListener(this, cancelActionListener);
    initButtonPanel(getButtonPanel());
  }
  
  protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
  }
  
  protected void addButtonsBetweenOKCancel(JPanel buttonsPanel) {
  }
  protected void addButtonsAfterOKCancel(JPanel buttonsPanel) {
  }
  
  protected abstract boolean validateInput() throws Exception;
  
  /**
   * If validateInput returns false, the dialog stays open and resultCode is unchanged; if it
   * throws, the error is logged, shown with its message in an error dialog, and the dialog also
   * stays open.
   */
  protected void onOk() {
    try {
      if (validateInput()){
        setResultCode(RESULT_OK);
        
        closeDialog();
      }
    } catch (Throwable e) {
      LOGGER.error(e.getMessage(), e);      
      LorratecDialog.dialog(Language.translate("Error"), e.getMessage(), Language.translate("OK"), null, getOwner(), LorratecDialog.ICON_ERROR);
    }
  }

  protected void onCancel() {
    cancel();
  }

  /**
   * Closing the window counts as a cancel, so the result becomes RESULT_CANCEL rather than staying
   * RESULT_UNDEF.
   */
  @Override
  protected void onCloseDialog() {
    onCancel();
  }
  
  protected void cancel() {
    setResultCode(RESULT_CANCEL);
    
    closeDialog();
  }
  
  public int getResultCode() {
    return resultCode;
  }
  
  protected void setResultCode(int code) {
    this.resultCode = code;
  }

  /**
   * Same test as isOkResult.
   */
  @Deprecated
  @Override
  public boolean getResult() {
    return resultCode == RESULT_OK;
  }
  
  public boolean isOkResult() {
    return resultCode == RESULT_OK;
  }
  
  /**
   * False both before the dialog closes (RESULT_UNDEF) and for subclass codes, so neither this nor
   * isOkResult may be true.
   */
  public boolean isCancelResult() {
    return resultCode==RESULT_CANCEL;
  }
  
  @Override
  public JButton getCancelButton() {
    return cancelButton;
  }

  @Override
  public JButton getOkButton() {
    return okButton;
  }
  
  @Override
  public void pack(){
    // Button sizes are equalized before super.pack so the packed size includes the widened
    // buttons.
    equalizeButtonSizes(getButtonPanel());
    super.pack();

    // Bindings apply while focus is anywhere inside the main panel; each pack call puts the same
    // keys again, replacing the earlier actions.
    InputMap inputMap =  getMainPanel().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "OkAction" );
    // VK_CANCEL is the Cancel key, not Escape; Escape is handled by the listener added in
    // initDialog.
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_CANCEL, 0 ), "CancelAction" );
    ActionMap actionMap = getMainPanel().getActionMap();
    actionMap.put( "OkAction", new AbstractAction(){
      @Override
      public void actionPerformed( ActionEvent e){
        onOk();
      }
    });
    actionMap.put( "CancelAction", new AbstractAction(){
      @Override
      public void actionPerformed( ActionEvent e){
        onCancel();
      }
    });
  }
  
  // never used
  private void addEnterAndCancelListenerRecursively(Component c, KeyListener enterListener, KeyListener cancelListener) { 
    if (!(c instanceof JTextArea))
      c.addKeyListener(cancelListener);
    c.addKeyListener(enterListener);
    if (c instanceof Container) {
      Container cont = (Container)c;
      Component[] children = cont.getComponents();
      for (int i = 0; i < children.length; i++) {
        addEnterAndCancelListenerRecursively(children[i], enterListener, cancelListener); 
      }
    }
  }
  
  protected void setCancelButtonName(String cancelButtonName) {
    this.cancelButtonName = cancelButtonName;
  }
  
  protected void setOkButtonName(String okButtonName) {
    this.okButtonName = okButtonName;
  }
  
  /**
   * 
   * @param layout AbstractOkCancelDialog.BUTTONS_LAYOUT_* or FlowLayout.* 
   */
  public void setButtonsLayout(int layout) {
    buttonsLayout = layout;
  }
}
