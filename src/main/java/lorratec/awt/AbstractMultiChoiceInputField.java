/*
 * Shows a text field with a button that pops up a list of choices. Picking one writes its short
 * name into the field, and the field's text is the selected value. Choices come from a delimited
 * string or a list, and each setValues call appends a none entry with an empty short name, so
 * choosing it clears the field. On Mac OS X the button shows an icon instead of three dots.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public abstract class AbstractMultiChoiceInputField extends JPanel {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	protected JTextField field = new JTextField();
	protected JButton button = new JButton("...");

	protected List<ValueItem> values = new ArrayList<ValueItem>();

	protected static final String FREE = "FREE";
	protected static final String FIXED = "FIXED";
	protected boolean isFixed = false;

	protected ValueItem noneListItem = new ValueItem("","") {
		@Override
		public String toString() {
			return "<"+ Language.translate("none") +">";
		}
	};
	

	public static class ValueItem {
		public String shortName;
		public String longName;

		public ValueItem(String shortName, String longName) {
			this.shortName = shortName;
			this.longName = longName;
		}

		@Override
		public String toString() {
			// With no long name only the short name is shown, such as CT; otherwise it reads CT -
			// Tomo.
			if (longName==null)return shortName;
			return shortName+" - "+longName;
		}

	}

	public AbstractMultiChoiceInputField() {

		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(new MyPopupListener());

		if (thisLorratecApplication.isMacOsX()) {
			button.setText("");
			button.setIcon(ImageIconManager.getInstance().retrieveIcon(thisLorratecApplication.getProperties("localIconsPath")+ File.separator +"3points.png"));
		}

		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(2);
		setLayout(borderLayout);
		
		add(new ExtendedTextField(field), BorderLayout.CENTER);
		
		add(button, BorderLayout.EAST);
	}

	protected void setValues(String valuesString) {
		List<ValueItem> items = new ArrayList<ValueItem>();

		try {
			// Tokens are split on semicolon, comma and colon. For "CT (Tomo), MR" the first token
			// gives short name CT and long name Tomo, and the second gives MR.
			StringTokenizer st = new StringTokenizer(valuesString, ";,:");
			while (st.hasMoreTokens()) {
				String shortName = st.nextToken().trim();
				String longName = null;
				
				// possivel nome longo entre parenteses
				if(shortName.indexOf('(')>=0){
					int startOfParenthesis = shortName.indexOf('(')+1;
					int endOfParenthesis = (startOfParenthesis<shortName.length()-1)?shortName.indexOf(')', startOfParenthesis):-1;
					longName = shortName.substring(startOfParenthesis, endOfParenthesis).trim();
					shortName = shortName.substring(0,shortName.indexOf('(')).trim();
						
				}
				
				// Long names are kept only in a ModalityInputField, which also fills a missing one
				// from El2D.getModalityNickname. Any other subclass shows short names only.
				if (longName==null && this instanceof ModalityInputField){
					longName = El2D.getModalityNickname(shortName);
				} else if(!(this instanceof ModalityInputField)){
					longName = null;
				}
				
				items.add(new ValueItem(shortName,longName));
			}

		} catch (Throwable e) {
			// A parsing failure is logged and stops the loop, but the items read before it are
			// still applied below.
			LOGGER.error("Setting values("+valuesString+")",e);
		}
		setValues(items);
	}
	
	/**
	 * Replaces the choices in place; getValues returns this same list.
	 */
	protected void setValues(List<ValueItem> items) {
		values.clear();
		values.addAll(items);
		values.add(noneListItem);
	}

	

	public List<ValueItem> getValues() {
		return values;
	}

	protected class MyPopupListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JPopupMenu();

			for (ValueItem mod : values) {
				JMenuItem mi = new JMenuItem(mod.toString());
				mi.addActionListener(new ModalityActionListener(mod));
				menu.add(mi);
			}
			// The menu opens below the text field rather than below the button.
			Rectangle bounds = field.getBounds();
			menu.show(field, 0, bounds.height);
		}
	}

	protected class ModalityActionListener implements ActionListener {
		private ValueItem mod;

		private ModalityActionListener(ValueItem mod) {
			this.mod = mod;
		}

		public void actionPerformed(ActionEvent e) {
			setSelectedValue(mod.shortName);
		}
	}

	public void setSelectedValue(String text) {
		JTextComponent comp = field;
		comp.setText(text);
	}

	public String getSelectedValue() {
		JTextComponent comp = field;
		String text = comp.getText();
		return text;
	}

	@Override
	public void setEnabled(boolean enabled) {
		field.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public void requestFocus() {
		field.requestFocus();
	}

	public void setBgColor(Color color) {
		field.setBackground(color);
	}

	public void setFgColor(Color color) {
		field.setForeground(color);
	}

	public boolean isFixed() {
		return isFixed;
	}

}
