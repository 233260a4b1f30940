/*
 * Combines a text field with an option-menu button on the left and clear and search buttons on the
 * right, all in one panel. The nested CustomTextField shows a grey italic placeholder while it is
 * empty and unfocused, yet reports an empty string. Document changes enable the clear button only
 * when there is real text, unless a ClearListener asks to keep it enabled. Clicking clear empties
 * the field, resets the colours and notifies the ClearListeners. Colours set on the panel pass to
 * the field, and the field's border and colours are copied to the panel, buttons and menu whenever
 * its background changes.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import lorratec.util.Language;

public class ExtendedTextField extends JPanel {
	private static final long serialVersionUID = 1L;
	static final boolean DEFAULT_SHOW_CLEAR_BUTTON = true;
	static final boolean DEFAULT_SHOW_OPTION_MENU = false;
	static final boolean DEFAULT_SHOW_SEARCH_BUTTON = false;
	/**
	 * Looked up once when the class loads; the static block below falls back to white and black
	 * when the look and feel does not define these keys.
	 */
	public static Color NORMAL_BACKGROUND_COLOR = UIManager.getColor("Lorratec.SearchField.background.normal");
	public static Color NORMAL_FOREGROUND_COLOR = UIManager.getColor("Lorratec.SearchField.foreground.normal");
	static {
		if (NORMAL_BACKGROUND_COLOR == null) {
			NORMAL_BACKGROUND_COLOR = Color.WHITE;
		}
		if (NORMAL_FOREGROUND_COLOR == null) {
			NORMAL_FOREGROUND_COLOR = Color.BLACK;
		}
	}

	/**
	 * Shows defaultMessage in grey italic while it is empty and unfocused, but getText() returns
	 * an empty string in that state. The empty flag is set when the document holds only the
	 * placeholder. It is cleared by a non-empty setText, by paste, or by losing focus while
	 * holding text. The active flag tracks focus.
	 */
	public static class CustomTextField extends JTextField implements FocusListener{
		private static final long serialVersionUID = 1L;
		boolean empty=true;
		boolean active=false;
		Color defaultColor;
		Font normalFont;
		Font defaultFont;
		String defaultMessage=Language.translate("Search");
		
		public String getDefaultMessage() {
			return defaultMessage;
		}

		public void setDefaultMessage(String defaultMessage) {
			this.defaultMessage = defaultMessage;
		}

		public CustomTextField(Document doc, String text, int columns) {
			super(doc, text, columns);
			init();
		}

		public CustomTextField(String text, int columns) {
			super(text, columns);
			init();
		}

		public CustomTextField(String text) {
			super(text);
			init();
		}
		public CustomTextField(){
			super();
			init();
		}
		public CustomTextField(int columns){
			super(columns);
			init();
		}

		/**
		 * Called at the end of each constructor. Keeps the current font as the normal one and
		 * derives an italic copy of the same size for the placeholder; the placeholder colour
		 * comes from the look and feel, or grey if absent. setActive(isFocusOwner()) puts a field
		 * that starts unfocused and empty straight into placeholder state.
		 */
		private void init() {
			normalFont = getFont();
			defaultFont = new Font(normalFont.getName(), Font.ITALIC, normalFont.getSize());
			defaultColor = UIManager.getColor("Lorratec.SearchField.foreground.default");
			if (defaultColor == null) {
				defaultColor = Color.GRAY;
			}
			addFocusListener(this);
			setActive(isFocusOwner());
			setBackground(NORMAL_BACKGROUND_COLOR);
		}
		
		@Override
		public void paste() {
			// If the document is really empty, the normal look is restored before pasting. If it
			// still shows the placeholder (unfocused field), that text is removed first so it is
			// not mixed with the pasted text. Either way the field counts as non-empty afterwards.
			if(super.getText().isEmpty()){
				empty=false;
				setForeground(NORMAL_FOREGROUND_COLOR);
				setFont(normalFont);
			}else{
				if(defaultMessage.equals(super.getText())){
					super.setText("");
				}
				empty=false;
			}
			super.paste();
		}
		
		@Override
		public void setText(String t) {
			// A non-empty value clears the empty flag; an empty or null value leaves it, and
			// checkEmpty below decides.
			if(t!=null && !t.isEmpty()){
				empty=false;
			}
			super.setText(t);
			// defaultFont is still null when JTextField's own constructor calls this override,
			// before init and this class's field initializers have run, so the placeholder logic
			// is skipped then. While the field has focus it shows only real text, so checkEmpty
			// waits for focus loss.
			if(defaultFont!=null && !isFocusOwner()){
				checkEmpty();
			}
		}
		
		@Override
		public String getText(int offs, int len) throws BadLocationException {
			// Unlike getText(), this ignores focus and returns an empty string whenever the empty
			// flag is set.
			if(empty){
				return "";
			}
			return super.getText(offs,len);
		}
		
		@Override
		public String getText() {
			// When unfocused with empty set, the document holds defaultMessage, but callers see an
			// empty string.
			if(empty&&!active){
				return "";
			}
			return super.getText();
		}

		@Override
		public void focusGained(FocusEvent e) {
			setActive(true);
		}

		/**
		 * The flag is assigned before the text changes, so document listeners reacting to those
		 * changes already see the new focus state. On focus, a shown placeholder is removed and
		 * the normal colour and font return; on focus loss, checkEmpty decides whether to show it
		 * again.
		 */
		private void setActive(boolean active) {
			this.active=active;
			if(active){
				if(empty){
					super.setText("");
					setForeground(NORMAL_FOREGROUND_COLOR);
				}
				setFont(normalFont);
			}else{
				checkEmpty();
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			setActive(false);
		}
		
		private void checkEmpty(){
			// Reads super.getText() to see the real document. empty is set before the placeholder
			// is inserted, so a document listener calling getText() during that insert receives an
			// empty string; for example, the clear button stays disabled when focus leaves an
			// empty field.
			if (super.getText().isEmpty()) {
				empty = true;
				super.setText(defaultMessage);
				setForeground(defaultColor);
				setFont(defaultFont);
			} else {
				// Font identity shows whether the placeholder look is still applied; only then are
				// the normal colour and font restored.
				if (getFont() == defaultFont) {
					setForeground(NORMAL_FOREGROUND_COLOR);
					setFont(normalFont);
				}
				empty=false;
			}
		}
	}

	JTextField textField;
	JButton clearButton;
	JButton optionButton;
	JButton searchButton;
	JPopupMenu optionMenu;
	boolean showClearButton=DEFAULT_SHOW_CLEAR_BUTTON;
	boolean showSearchButton=DEFAULT_SHOW_SEARCH_BUTTON;
	boolean showOptionMenu=DEFAULT_SHOW_OPTION_MENU;
	
	public JPopupMenu getOptionMenu() {
		return optionMenu;
	}

	public void setOptionMenu(JPopupMenu optionMenu) {
		this.optionMenu = optionMenu;
	}

	public boolean isShowClearButton() {
		return showClearButton;
	}

	public void setShowClearButton(boolean showClearButton) {
		this.showClearButton = showClearButton;
		if(clearButton!=null){
			clearButton.setVisible(showClearButton);
		}
	}

	public boolean isShowOptionMenu() {
		return showOptionMenu;
	}

	public void setShowOptionMenu(boolean showOptionMenu) {
		this.showOptionMenu = showOptionMenu;
		if(optionButton!=null){
			optionButton.setVisible(showOptionMenu);
		}
	}
	
	public JButton getOptionButton() {
		return optionButton;
	}

	public ExtendedTextField () {
		super();
		textField = new CustomTextField();
		init();
	}

	public ExtendedTextField (Document doc, String text, int columns) {
		super();
		textField = new CustomTextField(doc, text, columns);
		init();
	}

	public ExtendedTextField (String text, int columns) {
		super();
		textField = new CustomTextField(text, columns);
		init();
	}

	public ExtendedTextField (String text) {
		super();
		textField = new CustomTextField(text);
		init();
	}
	public ExtendedTextField (int columns) {
		super();
		textField = new CustomTextField(columns);
		init();
	}
	/**
	 * Any JTextField can be wrapped; the placeholder behaviour exists only when it is a
	 * CustomTextField.
	 */
	public ExtendedTextField (JTextField textField) {
		super();
		this.textField = textField;
		init();
	}
	
	private DocumentListener documentListener;
	/**
	 * Every document change re-evaluates the clear button from getText(), so with a
	 * CustomTextField a shown placeholder counts as empty. The background listener re-runs
	 * transferTextFieldProperties so the panel, buttons and menu follow later colour changes of
	 * the field. The panel's setBackground then hands the same colour back to the field, which
	 * fires no further property change because the value is unchanged.
	 */
	private void registerTextFieldListener(final JTextField textField) {
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(final DocumentEvent e) {
				setClearButtonVisible(!textField.getText().isEmpty());
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				setClearButtonVisible(!textField.getText().isEmpty());
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				setClearButtonVisible(!textField.getText().isEmpty());
			}
		});
		textField.addPropertyChangeListener("background", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				transferTextFieldProperties();
			}
		});

	}

	List<ClearListener> listenerList = new ArrayList<ExtendedTextField.ClearListener>();

	/**
	 * Toggles the enabled state, not visibility. A false request is overridden when any
	 * ClearListener reports isClearButtonVisible() true, which keeps the button usable on empty
	 * text.
	 */
	public void setClearButtonVisible(final boolean buttonVisible) {
		boolean visible = buttonVisible;
		if (visible == false) {
			for (final ClearListener listener : this.listenerList) {
				if (listener.isClearButtonVisible() == true) {
					visible = true;
					break;
				}
			}
		}
		this.clearButton.setEnabled(visible);
	}

	/**
	 * The buttons and menu must exist before transferTextFieldProperties, which styles them, and
	 * the listeners are registered last. The option button goes west and the text field in the
	 * centre. The clear and search buttons sit east in a gap-free flow panel.
	 */
	private void init () {
		this.setLayout(new BorderLayout());
		{ // create option menu
			optionMenu = new JPopupMenu();
			optionButton = new JButton();
			optionButton.setIcon(ImageIconManager.getInstance().retrieveIconFromName("searchOptionsButton.png"));
			optionButton.setVisible(showOptionMenu);
			optionButton.setToolTipText(Language.translate("Search options"));
			optionButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					// The menu opens only when it has at least one item, placed using the option
					// button's position and height.
					if (optionMenu != null && optionMenu.getComponentCount() != 0) {
						final int y = optionButton.getY() + optionButton.getHeight();
						optionMenu.show(optionButton, optionButton.getX(), y);
					}
				}
			});
		}
		{ // create search button
			searchButton = new JButton();
			searchButton.setIcon(ImageIconManager.getInstance().retrieveIconFromName("search_16.png"));
			searchButton.setVisible(showSearchButton);
			searchButton.setToolTipText(Language.translate("Search"));
		}
		{ // Create ClearButton with icons
			clearButton = new JButton();
			clearButton.setIcon(ImageIconManager.getInstance().retrieveIconFromName("tfclear.png"));
			clearButton.setRolloverIcon(ImageIconManager.getInstance().retrieveIconFromName("tfclear-ro.png"));
			clearButton.setPressedIcon(ImageIconManager.getInstance().retrieveIconFromName("tfclear-p.png"));
			clearButton.setDisabledIcon(ImageIconManager.getInstance().retrieveIconFromName("tfclear-d.png"));
			clearButton.setVisible(showClearButton);
			clearButton.setToolTipText(Language.translate("Clear"));
			// Starts disabled; the document listener enables it once the field has text.
			clearButton.setEnabled(false);
			clearButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// With an unfocused CustomTextField, setText("") shows the placeholder at
					// once, and the focus request then removes it when focus arrives. Colours are
					// reset on the panel, which passes them on to the field, and ClearListeners
					// are told only after the text is gone.
					textField.setText("");
					textField.requestFocusInWindow();
					setBackground(NORMAL_BACKGROUND_COLOR);
					setForeground(NORMAL_FOREGROUND_COLOR);
					fireClearEvent();
				}
			});
		}

		add(optionButton, BorderLayout.WEST);
		add(textField, BorderLayout.CENTER);
		FlowLayout fl = new FlowLayout();
		fl.setVgap(0);
		fl.setHgap(0);
		JPanel buttonPanel = new JPanel(fl);
		buttonPanel.setOpaque(false);
		buttonPanel.add(clearButton);
		buttonPanel.add(searchButton);
		add(buttonPanel, BorderLayout.EAST);

		setOpaque(true);

		transferTextFieldProperties();
		registerTextFieldListener(this.textField);
	}

	/**
	 * The field's border is moved onto the panel so it surrounds the buttons as well; since the
	 * field is left with no border, later calls keep the panel's border as it is. The buttons are
	 * made flat and take the field's foreground. The menu takes the field's background and a line
	 * border in its foreground colour.
	 */
	protected void transferTextFieldProperties() {
		final Border textBorder = this.textField.getBorder();
		if (textBorder != null) {
			this.textField.setBorder(null);
			this.setBorder(textBorder);
		}

		this.setBackground(this.textField.getBackground());

		// transfer to Clearbutton
		this.clearButton.setBorderPainted(false);
		this.clearButton.setMargin(new Insets(1, 1, 1, 1));
		this.clearButton.setForeground(this.textField.getForeground());
		this.clearButton.setOpaque(false);
		this.clearButton.setRolloverEnabled(true);
		this.clearButton.setContentAreaFilled(false);

		// transfer to searchbutton
		this.searchButton.setBorderPainted(false);
		this.searchButton.setMargin(new Insets(1, 1, 1, 1));
		this.searchButton.setForeground(this.textField.getForeground());
		this.searchButton.setRolloverEnabled(true);
		this.searchButton.setContentAreaFilled(false);

		// transfer to optionbutton
		this.optionButton.setBorderPainted(false);
		this.optionButton.setMargin(new Insets(1, 1, 1, 1));
		this.optionButton.setForeground(this.textField.getForeground());
		this.optionButton.setOpaque(false);
		this.optionButton.setRolloverEnabled(true);
		this.optionButton.setContentAreaFilled(false);

		// transfer to optionMenu
		this.optionMenu.setOpaque(true);
		this.optionMenu.setBackground(this.textField.getBackground());
		this.optionMenu.setBorder(new LineBorder(this.textField.getForeground()));

	}

	public JTextField getTextField() {
		return this.textField;
	}

	/**
	 * The same listener fires on Enter in the field and on a click of the search button.
	 */
	public void addActionListener (final ActionListener l) {
		this.textField.addActionListener(l);
		this.searchButton.addActionListener(l);
	}

	public String getText () {
		return this.textField.getText();
	}

	public void setText (final String text) {
		this.textField.setText(text);
		
	}

	public JButton getClearButton () {
		return this.clearButton;
	}

	public void addOption (final JMenuItem item) {
		item.setBackground(this.textField.getBackground());
		this.optionMenu.add(item);
	}

	public void addOption (final JComponent item) {
		item.setBackground(this.textField.getBackground());
		this.optionMenu.add(item);
	}

	public void clearOptions () {
		this.optionMenu.removeAll();
	}

	/**
	 * Tool tips go to the inner field; the panel itself keeps none.
	 */
	@Override
	public void setToolTipText (final String text) {
		this.textField.setToolTipText(text);
	}

	public boolean isShowSearchButton () {
		return this.showSearchButton;
	}

	public void setShowSearchButton (final boolean showSearchButton) {
		this.showSearchButton = showSearchButton;
		if (this.searchButton != null) {
			this.searchButton.setVisible(showSearchButton);
		}
	}

	/**
	 * onClear runs after the clear button has emptied the field; isClearButtonVisible lets a
	 * listener keep the button enabled while the text is empty.
	 */
	public static interface ClearListener {
		public void onClear (ExtendedTextField tf);

		public boolean isClearButtonVisible ();
	}

	public void addClearListener (final ClearListener listener) {
		this.listenerList.add(listener);
	}

	public void removeClearListener (final ClearListener listener) {
		this.listenerList.remove(listener);
	}

	protected void fireClearEvent () {
		for (final ClearListener l : this.listenerList) {
			l.onClear(this);
		}
	}

	@Override
	public void requestFocus () {
		if (this.textField != null) {
			this.textField.requestFocus();
		} else {
			super.requestFocus();
		}
	}

	/**
	 * Holds at most one validator: the previous one is detached from the document before the new
	 * one is attached, and null only removes.
	 */
	public void setValidator (final DocumentListener docList) {
		if (this.documentListener != null) {
			this.textField.getDocument().removeDocumentListener(this.documentListener);
		}
		if (docList != null) {
			this.textField.getDocument().addDocumentListener(docList);
		}
		this.documentListener = docList;

	}

	/* (non-Javadoc)
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	@Override
	public void setBackground (final java.awt.Color bg) {
		super.setBackground(bg);
		// The guard covers calls made before the constructors assign textField.
		if (this.textField != null) {
			this.textField.setBackground(bg);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	@Override
	public void setForeground (final java.awt.Color fg) {
		super.setForeground(fg);
		if (this.textField != null) {
			this.textField.setForeground(fg);
		}
	}

}
