/*
 * Abstract Swing window that lays out a three-step form: a connection row with a URL field and
 * Connect/Disconnect buttons, a document area with a Browse button over a scrollable list, and an
 * options grid of media, recipient and anonymization inputs ending in a Print button. Each widget
 * is created lazily by a private getter that builds it on first call and caches it in a protected
 * field, so subclasses can read and fill the fields directly. The constructor calls initialize,
 * whose setContentPane call runs the whole getter chain and builds the tree. Button clicks, focus
 * gained on the three anonymization fields and state changes of the complete-anonymization box are
 * forwarded to five abstract hooks that a subclass implements.
 */
package lorratec.entity.tmpTool.simul;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

//////////////////////////////////////////////////////////////////////////////////////////////////

public abstract class WorkflowSimulatorGui extends JFrame {
  /**
   * Root panel holding the three section panels; stays null until getJContentPane first runs, and
   * is reused after that.
   */
  protected JPanel jContentPane = null;

  /**
   * Left empty at creation; protected like the other widget fields, so the subclass hooks can read
   * what the user typed.
   */
  protected JTextField connectionUrlTextField = null;

  protected JPanel connectionPanel = null;

  protected JButton connectionButton = null;

  protected JButton disconnectionButton = null;

  /**
   * Unlike the buttons and text fields, this label and the other labels have no getter of their
   * own; they are created inside the panel getters, so they stay null until that panel is built.
   */
  protected JLabel connectionLabel = null;

  /**
   * Declared as a raw JList but created as a JList of String in getDocumentsList; a subclass fills
   * its model.
   */
  protected JList documentsList = null;

  protected JButton browseButton = null;

  protected JButton printButton = null;

  protected JPanel centralPanel = null;

  protected JLabel directoryLabel = null;

  protected JPanel optionsPanel = null;

  protected JLabel layoutLabel = null;

  protected JTextField layoutTextField = null;

  protected JTextField nameTextField = null;

  protected JLabel nameLabel = null;

  protected JLabel languageLabel = null;

  protected JTextField languageTextField = null;

  protected JTextField copiesTextField = null;

  /**
   * Label shown beside idTextField in row 4 of the options grid; the field name is kept as it
   * stands.
   */
  protected JLabel MediaIdLabel = null;

  protected JLabel copiesLabel = null;

  protected JTextField idTextField = null;

  protected JLabel recipientLabel = null;

  protected JTextField recipientTextField = null;

  protected JCheckBox anonymizeCheckBox = null;

  protected JLabel anonNameLabel = null;

  protected JTextField anonNameTextField = null;

  protected JLabel anonIdLabel = null;

  protected JTextField anonIdTextField = null;

  /**
   * Despite its name, this label reads "Anon. Acc. Nb" and sits beside anonAccNbTextField in row
   * 3.
   */
  protected JLabel anonExamIndexLabel = null;

  protected JTextField anonAccNbTextField = null;

  protected JCheckBox anonCompleteCheckBox = null;

  /**
   * Scroll pane wrapping documentsList; it fills row 1 of the central panel.
   */
  protected JScrollPane listScrollPane = null;

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes this
   */
  private void initialize() {
    // Bounds set here are replaced by the constructor's own setBounds once initialize returns.
    this.setTitle("TMP Simulator");
    this.setBounds(new java.awt.Rectangle(0, 0, 450, 600));
    // Calling getJContentPane here builds every panel and widget through the lazy getters before
    // the frame can be shown.
    this.setContentPane(getJContentPane());
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // The null check makes repeated calls return the same panel instead of rebuilding the whole
    // tree.
    if (jContentPane == null) {
      BorderLayout layout = new BorderLayout();
      // 10 px gaps separate the three stacked sections.
      layout.setHgap(10);
      layout.setVgap(10);
      jContentPane = new JPanel();
      jContentPane.setLayout(layout);
      jContentPane.add(getConnectionPanel(), BorderLayout.NORTH);
      // BorderLayout hands all leftover height to CENTER, so resizing the window grows the
      // document list while the connection and options panels keep their preferred heights.
      jContentPane.add(getCentralPanel(), BorderLayout.CENTER);
      jContentPane.add(getOptionsPanel(), BorderLayout.SOUTH);
    }
    return jContentPane;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes connectionUrlTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getConnectionUrlTextField() {
    // Built once; later calls return the cached field.
    if (connectionUrlTextField == null) {
      connectionUrlTextField = new JTextField();
      connectionUrlTextField.setColumns(20);
      // Tooltip only; nothing here fills in the URL.
      connectionUrlTextField.setToolTipText("See in the TMP-Tool log file");
      connectionUrlTextField.setText("");
    }
    return connectionUrlTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes connectionPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getConnectionPanel() {
    if (connectionPanel == null) {
      // Row 0 of the panel reads, left to right: label (column 0), URL field (column 1), Connect
      // (column 2), Disconnect (column 3), each with a 5 px inset.
      GridBagConstraints connectionLabelGridBagConstraints = new GridBagConstraints();
      connectionLabelGridBagConstraints.gridx = 0;
      connectionLabelGridBagConstraints.insets = new Insets(5, 5, 5, 5);
      connectionLabelGridBagConstraints.gridy = 0;
      connectionLabel = new JLabel();
      connectionLabel.setText("TMPTool Url");
      GridBagConstraints disconnectionButtonGridBagConstraints = new GridBagConstraints();
      disconnectionButtonGridBagConstraints.gridx = 3;
      disconnectionButtonGridBagConstraints.insets = new Insets(5, 5, 5, 5);
      disconnectionButtonGridBagConstraints.gridy = 0;
      GridBagConstraints connectionButtonGridBagConstraints = new GridBagConstraints();
      connectionButtonGridBagConstraints.gridx = 2;
      connectionButtonGridBagConstraints.insets = new Insets(5, 5, 5, 5);
      connectionButtonGridBagConstraints.gridy = 0;
      GridBagConstraints connectionUrlGridBagConstraints = new GridBagConstraints();
      // fill BOTH plus weightx 1.0 make the URL field the only column that absorbs extra width, so
      // the buttons stay at preferred size.
      connectionUrlGridBagConstraints.fill = GridBagConstraints.BOTH;
      connectionUrlGridBagConstraints.gridx = 1;
      connectionUrlGridBagConstraints.gridy = 0;
      connectionUrlGridBagConstraints.ipady = 0;
      connectionUrlGridBagConstraints.insets = new Insets(5, 5, 5, 5);
      connectionUrlGridBagConstraints.weightx = 1.0;
      connectionPanel = new JPanel();
      connectionPanel.setLayout(new GridBagLayout());
      // Same titled-border style as the other two sections; the numbered titles give the order of
      // use: connect, select, then print.
      connectionPanel.setBorder(BorderFactory.createTitledBorder(null, "1. Connect to TMP-Tool", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
      connectionPanel.add(getConnectionUrlTextField(), connectionUrlGridBagConstraints);
      connectionPanel.add(getConnectionButton(), connectionButtonGridBagConstraints);
      connectionPanel.add(getDisconnectionButton(), disconnectionButtonGridBagConstraints);
      // Add order does not matter here because every component carries explicit gridx and gridy
      // values.
      connectionPanel.add(connectionLabel, connectionLabelGridBagConstraints);
    }
    return connectionPanel;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes connectionButton
   * 
   * @return javax.swing.JButton
   */
  private JButton getConnectionButton() {
    if (connectionButton == null) {
      connectionButton = new JButton();
      // setLabel sets the button text just as setText does on the other buttons.
      connectionButton.setLabel("Connect");
      connectionButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
          // Runs on the Swing event thread on each click; what connecting means is left to the
          // subclass.
          onConnect();
        }
      });
    }
    return connectionButton;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes disconnectionButton
   * 
   * @return javax.swing.JButton
   */
  private JButton getDisconnectionButton() {
    if (disconnectionButton == null) {
      disconnectionButton = new JButton();
      disconnectionButton.setText("Disconnect");
      disconnectionButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
          // Forwards each click to the subclass; nothing here enables or disables the two buttons,
          // so both stay clickable whatever the connection state.
          onDisconnect();
        }
      });
    }
    return disconnectionButton;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes documentsList
   * 
   * @return javax.swing.JList
   */
  private JList getDocumentsList() {
    if (documentsList == null) {
      // Starts with an empty model; getListScrollPane passes this instance to the scroll pane, so
      // replacing the field later would not change what is displayed.
      documentsList = new JList<String>();
    }
    return documentsList;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes browseButton
   * 
   * @return javax.swing.JButton
   */
  private JButton getBrowseButton() {
    if (browseButton == null) {
      browseButton = new JButton();
      browseButton.setText("Browse...");
      browseButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
          // The subclass decides how the directory is chosen and how documentsList is filled.
          onBrowse();
        }
      });
    }
    return browseButton;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes printButton
   * 
   * @return javax.swing.JButton
   */
  private JButton getPrintButton() {
    if (printButton == null) {
      printButton = new JButton();
      printButton.setText("Print");
      printButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
          // Printing reads no values here; onPrint is expected to collect the option fields
          // itself.
          onPrint();
        }
      });
    }
    return printButton;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes centralPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getCentralPanel() {
    if (centralPanel == null) {
      // Layout: row 0 holds the directory label (column 0) and Browse (column 1); row 1 holds the
      // list, spanning both columns.
      GridBagConstraints listScrollPaneGridBagConstraints = new GridBagConstraints();
      listScrollPaneGridBagConstraints.fill = GridBagConstraints.BOTH;
      // Weights of 1.0 in both directions let the list take all spare space inside the panel.
      listScrollPaneGridBagConstraints.weighty = 1.0;
      listScrollPaneGridBagConstraints.gridwidth = 2;
      listScrollPaneGridBagConstraints.gridx = 0;
      listScrollPaneGridBagConstraints.gridy = 1;
      listScrollPaneGridBagConstraints.weightx = 1.0;
      GridBagConstraints browseButtonGridBagConstraints = new GridBagConstraints();
      browseButtonGridBagConstraints.fill = GridBagConstraints.BOTH;
      browseButtonGridBagConstraints.gridx = 1;
      browseButtonGridBagConstraints.gridy = 0;
      browseButtonGridBagConstraints.ipady = 0;
      // 2 px bottom inset keeps Browse from touching the list below it.
      browseButtonGridBagConstraints.insets = new java.awt.Insets(0, 0, 2, 0);
      GridBagConstraints directoryLabelGridBagConstraints = new GridBagConstraints();
      directoryLabelGridBagConstraints.gridx = 0;
      // ipadx adds 303 px to the label's minimum width, which stretches column 0 and pushes Browse
      // to the right edge; with fill NONE the label itself does not grow beyond that.
      directoryLabelGridBagConstraints.ipadx = 303;
      directoryLabelGridBagConstraints.fill = GridBagConstraints.NONE;
      directoryLabelGridBagConstraints.gridwidth = 1;
      directoryLabelGridBagConstraints.gridy = 0;
      directoryLabel = new JLabel();
      directoryLabel.setText("Directory");
      // Panel and its border are created only after all constraints exist; the label is added
      // first but placed by its explicit cell.
      centralPanel = new JPanel();
      centralPanel.setLayout(new GridBagLayout());
      centralPanel.setBorder(BorderFactory.createTitledBorder(null, "2. Select documents", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
      centralPanel.add(directoryLabel, directoryLabelGridBagConstraints);
      centralPanel.add(getBrowseButton(), browseButtonGridBagConstraints);
      centralPanel.add(getListScrollPane(), listScrollPaneGridBagConstraints);
    }
    return centralPanel;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes optionsPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getOptionsPanel() {
    if (optionsPanel == null) {
      // The options grid has four columns: 0 and 1 hold labels and fields for layout, name,
      // language, copies, media id and recipient in rows 0 to 5; 2 and 3 hold the anonymization
      // controls in rows 0 to 4; row 6 holds Print across all four.
      GridBagConstraints printButtonGridBagConstraints = new GridBagConstraints();
      printButtonGridBagConstraints.fill = GridBagConstraints.NONE;
      printButtonGridBagConstraints.gridx = 0;
      printButtonGridBagConstraints.gridy = 6;
      printButtonGridBagConstraints.ipadx = 0;
      printButtonGridBagConstraints.ipady = 0;
      // gridwidth 4 with fill NONE centres Print across the full panel width, with 10 px insets
      // around it.
      printButtonGridBagConstraints.gridwidth = 4;
      printButtonGridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
      GridBagConstraints layoutLabelGridBagConstraints = new GridBagConstraints();
      // Only the anchor is set, so gridx and gridy stay RELATIVE; the label lands at column 0, row
      // 0 solely because it is the first component added, and moving its add call would move it.
      layoutLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      GridBagConstraints anonCompleteCheckBoxGridBagConstraints = new GridBagConstraints();
      anonCompleteCheckBoxGridBagConstraints.gridx = 2;
      // Both checkboxes span columns 2 and 3 and are anchored WEST, so they start where the
      // anonymization labels start.
      anonCompleteCheckBoxGridBagConstraints.gridwidth = 2;
      anonCompleteCheckBoxGridBagConstraints.anchor = GridBagConstraints.WEST;
      anonCompleteCheckBoxGridBagConstraints.gridy = 4;
      GridBagConstraints anonAccNbTextFieldGridBagConstraints = new GridBagConstraints();
      anonAccNbTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      anonAccNbTextFieldGridBagConstraints.gridy = 3;
      // Every text field uses weightx 1.0, so extra width is split equally between column 1 and
      // column 3.
      anonAccNbTextFieldGridBagConstraints.weightx = 1.0;
      anonAccNbTextFieldGridBagConstraints.gridx = 3;
      GridBagConstraints anonExamIndexLabelGridBagConstraints = new GridBagConstraints();
      anonExamIndexLabelGridBagConstraints.gridx = 2;
      anonExamIndexLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      anonExamIndexLabelGridBagConstraints.gridy = 3;
      anonExamIndexLabel = new JLabel();
      anonExamIndexLabel.setText("Anon. Acc. Nb");
      GridBagConstraints anonIdTextFieldGridBagConstraints = new GridBagConstraints();
      anonIdTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      anonIdTextFieldGridBagConstraints.gridy = 2;
      anonIdTextFieldGridBagConstraints.weightx = 1.0;
      // An anchor has no visible effect with fill BOTH, since the field already fills its cell.
      anonIdTextFieldGridBagConstraints.anchor = GridBagConstraints.EAST;
      anonIdTextFieldGridBagConstraints.gridx = 3;
      GridBagConstraints anonIdLabelGridBagConstraints = new GridBagConstraints();
      anonIdLabelGridBagConstraints.gridx = 2;
      anonIdLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      anonIdLabelGridBagConstraints.gridy = 2;
      anonIdLabel = new JLabel();
      anonIdLabel.setText("Anon. Id");
      GridBagConstraints anonNameTextFieldGridBagConstraints = new GridBagConstraints();
      anonNameTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      anonNameTextFieldGridBagConstraints.gridy = 1;
      anonNameTextFieldGridBagConstraints.weightx = 1.0;
      anonNameTextFieldGridBagConstraints.gridx = 3;
      GridBagConstraints anonNameLabelGridBagConstraints = new GridBagConstraints();
      anonNameLabelGridBagConstraints.gridx = 2;
      anonNameLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      anonNameLabelGridBagConstraints.gridy = 1;
      anonNameLabel = new JLabel();
      anonNameLabel.setText("Anon. Name");
      GridBagConstraints anonymizeCheckBoxGridBagConstraints = new GridBagConstraints();
      anonymizeCheckBoxGridBagConstraints.gridx = 2;
      anonymizeCheckBoxGridBagConstraints.gridwidth = 2;
      anonymizeCheckBoxGridBagConstraints.anchor = GridBagConstraints.WEST;
      anonymizeCheckBoxGridBagConstraints.gridy = 0;
      GridBagConstraints recipientTextFieldGridBagConstraints = new GridBagConstraints();
      recipientTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      recipientTextFieldGridBagConstraints.gridy = 5;
      recipientTextFieldGridBagConstraints.weightx = 1.0;
      recipientTextFieldGridBagConstraints.gridx = 1;
      GridBagConstraints recipientLabelGridBagConstraints = new GridBagConstraints();
      recipientLabelGridBagConstraints.gridx = 0;
      recipientLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      recipientLabelGridBagConstraints.gridy = 5;
      recipientLabel = new JLabel();
      recipientLabel.setText("Recipient");
      GridBagConstraints idTextFieldGridBagConstraints = new GridBagConstraints();
      idTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      idTextFieldGridBagConstraints.gridy = 4;
      idTextFieldGridBagConstraints.weightx = 1.0;
      idTextFieldGridBagConstraints.gridx = 1;
      GridBagConstraints copiesLabelGridBagConstraints = new GridBagConstraints();
      copiesLabelGridBagConstraints.gridx = 0;
      copiesLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      copiesLabelGridBagConstraints.gridy = 3;
      copiesLabel = new JLabel();
      copiesLabel.setText("Copies");
      GridBagConstraints MediaIdLabelGridBagConstraints = new GridBagConstraints();
      MediaIdLabelGridBagConstraints.gridx = 0;
      MediaIdLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      MediaIdLabelGridBagConstraints.gridy = 4;
      MediaIdLabel = new JLabel();
      MediaIdLabel.setText("Media Id");
      GridBagConstraints copiesTextFieldGridBagConstraints = new GridBagConstraints();
      copiesTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      copiesTextFieldGridBagConstraints.gridy = 3;
      copiesTextFieldGridBagConstraints.weightx = 1.0;
      copiesTextFieldGridBagConstraints.gridx = 1;
      GridBagConstraints languageTextFieldGridBagConstraints = new GridBagConstraints();
      languageTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      languageTextFieldGridBagConstraints.gridy = 2;
      languageTextFieldGridBagConstraints.weightx = 1.0;
      languageTextFieldGridBagConstraints.gridx = 1;
      GridBagConstraints languageLabelGridBagConstraints = new GridBagConstraints();
      languageLabelGridBagConstraints.gridx = 0;
      languageLabelGridBagConstraints.anchor = GridBagConstraints.EAST;
      languageLabelGridBagConstraints.gridy = 2;
      languageLabel = new JLabel();
      languageLabel.setText("Language");
      GridBagConstraints nameLabelGridBagConstraints = new GridBagConstraints();
      // No anchor is set, so this label stays at the default CENTER while the other left-column
      // labels are anchored EAST.
      nameLabelGridBagConstraints.gridx = 0;
      nameLabelGridBagConstraints.gridy = 1;
      nameLabel = new JLabel();
      nameLabel.setText("Media name");
      GridBagConstraints nameTextFieldGridBagConstraints = new GridBagConstraints();
      nameTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      nameTextFieldGridBagConstraints.gridx = 1;
      nameTextFieldGridBagConstraints.gridy = 1;
      nameTextFieldGridBagConstraints.weightx = 1.0;
      GridBagConstraints layoutTextFieldGridBagConstraints = new GridBagConstraints();
      layoutTextFieldGridBagConstraints.fill = GridBagConstraints.BOTH;
      layoutTextFieldGridBagConstraints.gridx = 1;
      layoutTextFieldGridBagConstraints.gridy = 0;
      layoutTextFieldGridBagConstraints.weightx = 1.0;
      // Uses the constraints declared near the top of this method, the only ones with RELATIVE
      // placement.
      layoutLabel = new JLabel();
      layoutLabel.setText("Layout");
      optionsPanel = new JPanel();
      optionsPanel.setLayout(new GridBagLayout());
      optionsPanel.setBorder(BorderFactory.createTitledBorder(null, "3. Choose options & print", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
      // Apart from layoutLabel, every component has fixed cells, so the order of the following add
      // calls does not change the layout.
      optionsPanel.add(layoutLabel, layoutLabelGridBagConstraints);
      optionsPanel.add(getLayoutTextField(), layoutTextFieldGridBagConstraints);
      optionsPanel.add(nameLabel, nameLabelGridBagConstraints);
      optionsPanel.add(getNameTextField(), nameTextFieldGridBagConstraints);
      optionsPanel.add(languageLabel, languageLabelGridBagConstraints);
      optionsPanel.add(getLanguageTextField(), languageTextFieldGridBagConstraints);
      optionsPanel.add(getCopiesTextField(), copiesTextFieldGridBagConstraints);
      optionsPanel.add(MediaIdLabel, MediaIdLabelGridBagConstraints);
      optionsPanel.add(copiesLabel, copiesLabelGridBagConstraints);
      optionsPanel.add(getIdTextField(), idTextFieldGridBagConstraints);
      optionsPanel.add(recipientLabel, recipientLabelGridBagConstraints);
      optionsPanel.add(getRecipientTextField(), recipientTextFieldGridBagConstraints);
      optionsPanel.add(getAnonymizeCheckBox(), anonymizeCheckBoxGridBagConstraints);
      optionsPanel.add(anonNameLabel, anonNameLabelGridBagConstraints);
      optionsPanel.add(getAnonNameTextField(), anonNameTextFieldGridBagConstraints);
      optionsPanel.add(anonIdLabel, anonIdLabelGridBagConstraints);
      optionsPanel.add(getAnonIdTextField(), anonIdTextFieldGridBagConstraints);
      optionsPanel.add(anonExamIndexLabel, anonExamIndexLabelGridBagConstraints);
      optionsPanel.add(getAnonAccNbTextField(), anonAccNbTextFieldGridBagConstraints);
      optionsPanel.add(getAnonCompleteCheckBox(), anonCompleteCheckBoxGridBagConstraints);
      optionsPanel.add(getPrintButton(), printButtonGridBagConstraints);
    }
    return optionsPanel;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes layoutTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getLayoutTextField() {
    if (layoutTextField == null) {
      layoutTextField = new JTextField();
      // 10 columns only sets the preferred width; the grid still stretches the field through its
      // fill and weight.
      layoutTextField.setColumns(10);
    }
    return layoutTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes nameTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getNameTextField() {
    if (nameTextField == null) {
      nameTextField = new JTextField();
      nameTextField.setColumns(10);
    }
    return nameTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes languageTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getLanguageTextField() {
    if (languageTextField == null) {
      // No column count, so its preferred width comes from its empty text until the grid stretches
      // it.
      languageTextField = new JTextField();
    }
    return languageTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes copiesTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getCopiesTextField() {
    if (copiesTextField == null) {
      // Plain text field: nothing here limits input to digits, so the hook that reads it must
      // parse and reject bad numbers itself.
      copiesTextField = new JTextField();
    }
    return copiesTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes idTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getIdTextField() {
    if (idTextField == null) {
      idTextField = new JTextField();
    }
    return idTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes recipientTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getRecipientTextField() {
    if (recipientTextField == null) {
      recipientTextField = new JTextField();
      // Starts empty, the same as a new JTextField would.
      recipientTextField.setText("");
    }
    return recipientTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes anonymizeCheckBox
   * 
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getAnonymizeCheckBox() {
    if (anonymizeCheckBox == null) {
      // No listener is attached: toggling it calls no hook, and its state matters only when a hook
      // reads it.
      anonymizeCheckBox = new JCheckBox();
      anonymizeCheckBox.setText("Anonymize");
    }
    return anonymizeCheckBox;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes anonNameTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getAnonNameTextField() {
    if (anonNameTextField == null) {
      anonNameTextField = new JTextField();
      // onAnon runs every time the field gains focus, including by Tab or a mouse click, before
      // anything is typed; it does not fire when the text changes.
      anonNameTextField.addFocusListener(new java.awt.event.FocusAdapter() {
        @Override
		public void focusGained(java.awt.event.FocusEvent e) {
          onAnon();
        }
      });
    }
    return anonNameTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes anonIdTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getAnonIdTextField() {
    if (anonIdTextField == null) {
      anonIdTextField = new JTextField();
      // Same focus trigger as the name field, so moving between the three anonymization fields
      // calls onAnon once per field entered.
      anonIdTextField.addFocusListener(new java.awt.event.FocusAdapter() {
        @Override
		public void focusGained(java.awt.event.FocusEvent e) {
          onAnon();
        }
      });
    }
    return anonIdTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes anonAccNbTextField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getAnonAccNbTextField() {
    if (anonAccNbTextField == null) {
      anonAccNbTextField = new JTextField();
      // Third field sharing the focus trigger; the hook cannot tell from this call which field
      // took focus.
      anonAccNbTextField.addFocusListener(new java.awt.event.FocusAdapter() {
        @Override
		public void focusGained(java.awt.event.FocusEvent e) {
          onAnon();
        }
      });
    }
    return anonAccNbTextField;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes anonCompleteCheckBox
   * 
   * @return javax.swing.JCheckBox
   */
  private JCheckBox getAnonCompleteCheckBox() {
    if (anonCompleteCheckBox == null) {
      anonCompleteCheckBox = new JCheckBox();
      anonCompleteCheckBox.setText("Anonymize completely");
      // A ChangeListener fires on every button model change (rollover, armed, pressed, selected),
      // so onAnon can run several times per click and even when the mouse merely passes over the
      // box; the hook must tolerate repeated calls.
      anonCompleteCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
        @Override
		public void stateChanged(javax.swing.event.ChangeEvent e) {
          onAnon();
        }
      });
    }
    return anonCompleteCheckBox;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method initializes listScrollPane
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getListScrollPane() {
    if (listScrollPane == null) {
      // Calling getDocumentsList here creates the list if needed, so the scroll pane always wraps
      // the same instance held in documentsList.
      listScrollPane = new JScrollPane(getDocumentsList());
    }
    return listScrollPane;
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * Main method to display this JFrame
   */
  public static void main(String[] args) {
    try {
      // Anonymous subclass with empty hooks, so the form can be opened and its layout checked with
      // every button inert.
      WorkflowSimulatorGui inst = new WorkflowSimulatorGui() {
        @Override
		protected void onAnon() {}

        @Override
		protected void onBrowse() {}

        @Override
		protected void onConnect() {}

        @Override
		protected void onDisconnect() {}

        @Override
		protected void onPrint() {}
      };
      // The constructor has already built the whole tree; showing the frame is all that is left.
      inst.setVisible(true);
    } catch (Exception e) {
      // Any exception thrown while building or showing the frame is only printed, and main then
      // returns.
      e.printStackTrace();
    }
  }

///////////////////////////////////////////////////////////////////////////////

  /**
   * This is the default constructor
   */
  public WorkflowSimulatorGui() {
    // The frame must exist before initialize can set its title, bounds and content pane.
    super();
    initialize();
    // Overrides the 450 x 600 bounds from initialize: the window opens at (100, 100) with a size
    // of 500 x 375.
    this.setBounds(100, 100, 500, 375);
    // Closing this window ends the whole JVM, not just the frame.
    this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
  }

///////////////////////////////////////////////////////////////////////////////

  protected abstract void onAnon();

  /**
   * Called for each click on Print.
   */
  protected abstract void onPrint();

  /**
   * Called for each click on Connect; the URL is read from connectionUrlTextField.
   */
  protected abstract void onConnect();

  /**
   * Called for each click on Disconnect.
   */
  protected abstract void onDisconnect();

  /**
   * Called for each click on Browse...; filling documentsList is left to the implementation.
   */
  protected abstract void onBrowse();

}
