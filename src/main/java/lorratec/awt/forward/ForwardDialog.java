/*
 * Shows a modal dialog that lists the documents to forward and sends them through a
 * ForwardCommand. A caller passes the documents to setHeaders, which keeps the list for sending
 * and copies its elements into the table model. When Send is pressed, forwardMessage writes each
 * recipient into the documents and their headers through modifyAddress, loads link headers, and
 * queues the command on the DMManager at normal priority. The dialog closes after Send only when
 * forwardMessage returns true.
 */
package lorratec.awt.forward;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElUserAccess;
import lorratec.db.LinkedElementList;
import lorratec.db.Patient;
import lorratec.db.UserParam;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.ForwardCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/********************************
 * Dialog to forward the selected documents to the chosen recipients.
 *
 *
 ********************************/
public class ForwardDialog extends JDialog
{

  private SeriesSelectedTableModel seriesTableModel;
  private JPanel chooseReceiversPanel;
  private JFrame parentFrame;
  /**
   * The caller's list as passed to setHeaders; forwardMessage and modifyAddress act on it, not on
   * the table's copy.
   */
  private List<DocMM> tempDocs;
  /**
   * Starts empty; forwardMessage refuses to send while it stays empty.
   */
  protected List<UserParam> recipients;
  /**
   * If this is null, Send closes the dialog without sending anything.
   */
  protected DMManager dmm;

  /******************
   * Constructors
   *
   * @param dmManager - the manager the forward command is sent to.
   * @param parentFrame - the parent frame.
   * @param dialogTitle - the title of the dialog window.
   * @param internalTitle - the text of the title banner.
   * @param icon - the icon of the title banner.
   */
  public ForwardDialog(DMManager dmManager, JFrame parentFrame,
							String dialogTitle, String internalTitle, Icon icon)
  {
    // true makes the dialog modal, so showing it blocks input to the parent frame.
    super(parentFrame, true);
    dmm = dmManager;
    
    this.parentFrame = parentFrame;
    this.recipients = new ArrayList<UserParam>();
    buildTheGui(dialogTitle, internalTitle, icon);
  }
  
  public ForwardDialog(DMManager dmManager, JFrame parentFrame,
                              String dialogTitle, Icon icon)
  {
    // The window title doubles as the banner text.
    this(dmManager, parentFrame, dialogTitle, dialogTitle, icon);
  }

  /*
   * Build the Graphical User Interface
   */
  private void buildTheGui(String dialogTitle, String internalTitle, Icon icon)
  {
    addWindowListener(new SymWindow());
    setTitle(dialogTitle);

    Container contentPane = getContentPane();
    contentPane.setLayout(new GridBagLayout());
    // title
    JLabel title = new JLabel(internalTitle, icon, SwingConstants.CENTER);
    title.setHorizontalAlignment(SwingConstants.LEFT);
    title.setIconTextGap(15);
    title.setFont(title.getFont().deriveFont(20.0f).deriveFont(Font.BOLD));
    title.setOpaque(true);
    title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
    title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
    title.setBorder(new EmptyBorder(5, 5, 5, 5));
    GBC gbc = new GBC(0,0).setWeight(1,0).setAnchor(GBC.LINE_START).setInsets(10).setFill(GBC.HORIZONTAL)
      .setSpan(2, 1);
    contentPane.add(title, gbc);
    // send button
    JButton okButton = new JButton(Language.translate("Send"));
    okButton.setFont(okButton.getFont().deriveFont(16.0f));
    gbc = new GBC(1, 1).setWeight(0,0).setAnchor(GBC.LAST_LINE_END).setInsets(15,15,0,25)
      .setSpan(1, 2);
    contentPane.add(okButton, gbc);
    // A false result, which comes only from an empty recipient list, keeps the dialog open.
    okButton.addActionListener(e -> {
      if (forwardMessage()) dispose();
    });
    

    // Created empty and exposed through getChooseReceiversPanel.
    chooseReceiversPanel = new JPanel();
    gbc = new GBC(0, 1).setWeight(1, 0).setAnchor(GBC.PAGE_START)
        .setSpan(2, 1).setInsets(5, 15, 5, 0).setFill(GridBagConstraints.HORIZONTAL);
    contentPane.add(chooseReceiversPanel, gbc);
    // table
    JLabel header = new JLabel(Language.translate("Documents to be sent") + " :");
    
    gbc = new GBC(0, 2).setWeight(1, 0).setAnchor(GBC.LINE_START)
      .setSpan(2, 1).setInsets(10,20,0,5);
    contentPane.add(header, gbc);
    
    seriesTableModel = new SeriesSelectedTableModel();
    final JTable table = new JTable(seriesTableModel);
    JScrollPane docNameScroll = new JScrollPane(table);
    // The preferred size sets the initial table area; since the scroll pane is the only component
    // with vertical weight, it takes all extra height.
    docNameScroll.setPreferredSize(new Dimension(800, 200));
    
    gbc = new GBC(0, 3).setWeight(1, 1).setFill(GridBagConstraints.BOTH)
      .setSpan(2, 1).setInsets(10,25,25,25);
    contentPane.add(docNameScroll, gbc);
    pack();
    AbstractDialog.positionRelativeToOwner(this, parentFrame);
  }

  /********************
   * Sets the documents to forward and shows them in the table.
   *
   * @param docs - the documents to forward.
   */
  public void setHeaders(List<DocMM> docs) {
	   // The list itself is kept for sending, while the table model copies its elements. A null
	   // list empties the table and leaves tempDocs null, so Send then closes the dialog without
	   // forwarding.
	   tempDocs = docs;
	    seriesTableModel.clear();
	    if (docs != null) seriesTableModel.setSeries(docs);
	}

  /*****************
   * Send a message
   */
  public boolean forwardMessage() 
  {
    // Without a manager or documents nothing is sent, yet true is still returned and the dialog
    // closes.
    if (dmm != null && tempDocs != null)
    {
      
      if(recipients.isEmpty())
      {
        LorratecDialog.dialog(Language.translate("Forward selected document(s)"),
            Language.translate("Please select a receiver"),
            "OK",
            null,
            parentFrame, LorratecDialog.ICON_WARNING);
        return false;
      }
      
      // Recipients must be written into the documents before the command is built from them.
      modifyAddress();
      // The boolean from loadLinkHeaders is passed unchanged to the command.
      boolean links = LinkedElementList.loadLinkHeaders(tempDocs, false, true);
      ForwardCommand command = new ForwardCommand(tempDocs, parentFrame, links);
      dmm.setCommand(command, CommandPriority.PRIORITY_NORMAL);
    }
    return true;
  }

	protected void modifyAddress() {
		if (tempDocs == null)
			return;

		// recipientsStillToDeliver is emptied once, then collects every recipient's address,
		// while every header collects an ElUserAccess for each recipient.
		for (DocMM docmm : tempDocs)
			docmm.recipientsStillToDeliver.removeAllElements();
		for (UserParam u : recipients) {
			// One ElUserAccess per recipient is shared by every header of every document. With 2
			// recipients and 3 documents, each document's recipientsStillToDeliver ends up holding
			// 2 addresses, and each non-null header gets 2 addRecipient calls.
			ElUserAccess eua = new ElUserAccess();
			eua.setUserTmAddress(u.getTmAddress());

			for (DocMM docmm : tempDocs) {
				docmm.recipientsStillToDeliver.addElement(u.getTmAddress());
				for (basicElHeader header : docmm.getElementsVector()) {
					if (header != null)
						header.addRecipient(eua);
				}
			}
		}
	}

  /***************
   * Window close adapter class.
   */
  private class SymWindow extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent event)
    {
      Object object = event.getSource();
      // Only closing events whose source is this dialog dispose it.
      if (object == ForwardDialog.this) dispose();
    }
  }

  /********************************
   * Table model of the selected series.
   *******************************/
  private static class SeriesSelectedTableModel extends AbstractTableModel {
    /**
     * The titles are translated once, when the class is initialised, so they keep the language
     * that was active at that time.
     */
    private static final String[] COLUMN_TITLE =
        { Language.translate("Patient name"),
          Language.translate("Patient ID"),
          Language.translate("Exam ID"),
          Language.translate("Series description"),
          Language.translate("Acquisition date"),
        };
    /**
     * The model holds its own copy of the rows, so later changes to the caller's list do not alter
     * the table until setSeries is called again.
     */
    private List<DocMM> series = new ArrayList<>();

    /***************
     * Constructor.
     */
    public SeriesSelectedTableModel() {
      super();
    }

    /**********************
     * Clear the table model.
     */
    public void clear() {
      series.clear();
      fireTableDataChanged();
    }

    /**********************
     * Set selected series for the table model.
     */
    public void setSeries(List<DocMM> series) {
      this.series.clear();
      if (series != null) this.series.addAll(series);
      fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
      return series != null ? series.size() : 0;
    }

    @Override
    public int getColumnCount() {
      return COLUMN_TITLE.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
      return COLUMN_TITLE[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Out-of-range cells return null instead of throwing.
      if (rowIndex < 0 || rowIndex >= getRowCount()
          || columnIndex < 0 || columnIndex > getColumnCount()) {
        return null;
      }
      DocMM doc = series.get(rowIndex);
      if (doc == null) return null;
      
      // Only a document whose first element is an ElMM shows values; any other document gives an
      // empty row.
      basicElHeader bel = doc.getFirstElement();
      if (bel == null || !(bel instanceof ElMM)) return null;
      ElMM elmm = (ElMM)bel;
      Patient pat=elmm.getPatient();
      
      
      switch (columnIndex) {
        // A missing patient leaves the name and ID cells empty, while the exam, series and date
        // columns still show.
        case 0: return pat != null ? pat.getFormattedName() : null;
        case 1: return pat != null ? pat.getPrimaryIdentifierValue() : null;
        case 2: return elmm.getExamIndex();
        case 3: return elmm.getSeriesDescription();
        case 4: return util_2.getStringFromCalendar(elmm.getAcquisitionDate(), 0);
        default: return null;
      }
    }
  }

  /**
   * Returns the panel placed between the banner and the document list.
   */
  public JPanel getChooseReceiversPanel() {
    return chooseReceiversPanel;
  }

  public JFrame getParentFrame() {
    return parentFrame;
  }

  /**
   * Returns the list last passed to setHeaders, including any recipients that modifyAddress wrote
   * into it.
   */
  public List<DocMM> getTempDocs() {
    return tempDocs;
  }
  
}
