/*
 * Swing panel for entering a pathology: a keyword field with autocompletion, a "..." button that
 * opens the selected classification's GUI, and a combo of classifications. Changing the combo
 * swaps the field's completion keywords. Each edit restarts a 200 ms timer, and when it fires the
 * field's background shows whether the text passes validation. The host dialog fills the panel
 * with setPathology, checks it with validateInput and reads the result with
 * getPathologyInformation.
 */
package lorratec.om.pathology;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lorratec.awt.completer.CompleterTextField;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * A class used to select a pathology
 */
public class PathologyComponent extends JPanel {

	private PathologyClassificationsComboBox classificationsComboBox;

	// GUI TO DISPLAY REPRESENTATION
	protected JButton button = new JButton("...");

	private PathologyKeywordTextField keywordTextField;

	private final Dialog owner;

	/**
	 * 
	 * @param owner
	 *            owner dialog of the representation GUI
	 * @return a new GUI or null if classifications are not allowed or no
	 *         classifications exists
	 */
	public static PathologyComponent buildPathologyComponent(Dialog owner) {
		// Returns null when pathology is not allowed or nothing is loaded, so a constructed
		// component always has at least one classification in its combo.
		ClientPathologyClassificationManager manager = ClientPathologyClassificationManager
				.getInstance();
		if (!manager.isPathologyAllowed() || manager.getAvailableClassifications().isEmpty()) {
			return null;
		}
		return new PathologyComponent(owner);
	}

	private PathologyComponent(Dialog owner) {
		this.owner = owner;
		
		build();
	}

	private void build() {
		this.setBorder(BorderFactory.createTitledBorder(Language
				.translate("Pathology")));

		// GUI TO CHOOSE A CLASSIFICATION
		classificationsComboBox = new PathologyClassificationsComboBox();
		// The listener is attached before the initial selection, so selecting the default also
		// updates the keyword field.
		classificationsComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onClassificationChanged();
			}
		});

		keywordTextField = new PathologyKeywordTextField();

		// GUI TO DISPLAY REPRESENTATION
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDisplayRepresentation();
			}
		});

		add(keywordTextField);
		add(button);
		add(classificationsComboBox);
		// Components are laid out left to right in the order they were added: keyword field,
		// button, combo.
		this.setLayout(new FlowLayout(FlowLayout.LEFT));

		// The default comes from the same manager list that fills the combo, so the combo
		// recognises it as one of its items.
		classificationsComboBox.setSelectedItem(ClientPathologyClassificationManager.getInstance().getDefaultClassification());
		
		// Called explicitly because selecting the item that is already selected (often the first,
		// default one) fires no action event, which would leave the field without keywords.
		onClassificationChanged();
	}

	private void onDisplayRepresentation() {
		PathologyClassification selected = (PathologyClassification) classificationsComboBox
				.getSelectedItem();
		// The representation GUI is parented to the owner dialog passed to the factory.
		IPathologyClassificationGUI gui = selected.getRepresentation().getGUI(owner);
		gui.setVisible();
		String keyword = gui.getKeyword();
		// A null or empty keyword from the GUI leaves the existing text untouched, so closing the
		// GUI without a choice loses nothing.
		if (keyword!=null && !keyword.isEmpty()) {
			keywordTextField.setText(keyword);
		}
	}

	private void onClassificationChanged() {
		keywordTextField
				.setClassification((PathologyClassification) classificationsComboBox
						.getSelectedItem());
	}

	private static class PathologyClassificationsComboBox extends JComboBox {
		public PathologyClassificationsComboBox() {
			// Built from a copy of the manager's list, so later reloads do not change the items in
			// an existing combo.
			setModel(new DefaultComboBoxModel<>(ClientPathologyClassificationManager
					.getInstance().getAvailableClassifications()
					.toArray()));
			// Wraps the combo's own renderer, keeping its look while showing the classification
			// name instead of the object itself.
			setRenderer(new PathologyDicitonaryCellRenderer(getRenderer()));
		}
	}

	/**
	 * Allows to apply a cell renderer to PathologyClassification
	 */
	private static class PathologyDicitonaryCellRenderer implements
			ListCellRenderer {
		private ListCellRenderer defaultCellRenderer;

		protected PathologyDicitonaryCellRenderer(
				ListCellRenderer defaultCellRenderer) {
			this.defaultCellRenderer = defaultCellRenderer;
		}

		public Component getListCellRendererComponent(
				JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			Object newValue;
			if (value instanceof PathologyClassification) {
				PathologyClassification dic = (PathologyClassification) value;
				newValue = dic.getName();
			} else {
				// Anything that is not a classification, such as null when nothing is selected, is
				// passed through unchanged.
				newValue = value;
			}

			return defaultCellRenderer.getListCellRendererComponent(list,
					newValue, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Pathology keywords GUI
	 */
	private static class PathologyKeywordTextField extends CompleterTextField
			implements DocumentListener, ActionListener {

		private Collection<String> keywords = null;

		private Color colorError;
		private Color colorNormal;
		private Timer timer;
		private PathologyClassification classification;

		public PathologyKeywordTextField() {
			// An empty array to expand only when context is known
			super(new String[] {}, true);
			setColumns(20);
			setCorrectCase(true);
			setCaseSensitive(false);

			getDocument().addDocumentListener(this);
			// Error colour comes from the look-and-feel key, with pink as the fallback when the
			// key is not set.
			colorError = UIManager
					.getColor("Lorratec.pathology.text.error.background");
			if (colorError == null) {
				colorError = Color.pink;
			}
			// The background is captured at construction and used to restore the field once the
			// text is valid again.
			colorNormal = getBackground();

			// Delay = 200ms
			timer = new Timer(200, this);
			// Single-shot timer: each edit restarts it, so typing five characters 100 ms apart
			// triggers a single validation, 200 ms after the last one.
			timer.setRepeats(false);
		}

		private void setClassification(PathologyClassification classification) {
			this.classification = classification;
			// A null classification keeps the previous keywords and completion list.
			if (classification != null) {
				keywords = classification.getKeywords();
				setCompleterMatches(keywords.toArray());
			}
		}

		public String getKeyword() {
			// Empty text maps to null, which getPathologyInformation reads as no pathology
			// entered.
			if (this.getText().isEmpty()) {
				return null;
			}
			return this.getText();
		}

		public void changedUpdate(DocumentEvent e) {
			onChanged();
		}

		public void insertUpdate(DocumentEvent e) {
			onChanged();
		}

		public void removeUpdate(DocumentEvent e) {
			onChanged();
		}

		private void onChanged() {
			// GUI op
			if (timer.isRunning()) {
				timer.restart();
			} else {
				timer.start();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The Swing timer fires on the event thread, so the background can be changed directly
			// here.
			if (isValidText()) {
				setBackground(colorNormal);
			} else {
				setBackground(colorError);
			}
		}

		private boolean isValidText() {
			String text = this.getText();

			// Empty text, or no classification set yet, counts as valid and keeps the normal
			// background.
			if (text.isEmpty() || keywords == null) {
				// okay to have an empty keyword or when cannot validate keyword
				return true;
			}

			// Ensure that the entered text is a valid keyword of the classification
			return VectorUtilities.atLeastOne(keywords,
					new Condition<String>() {
						@Override
						public boolean test(String key) {
							return classification.getRepresentation()
									.testKeyword(text);
						}
					});
		}

	}

	// //////////////////////////////////////////////////////////
	// Business methods
	// //////////////////////////////////////////////////////////

	public void setPathology(PathologyInformation pathology) {
		// A null pathology clears the keyword, while a non-null one sets the combo first so the
		// keyword is then checked against that classification.
		if (pathology != null) {
			PathologyClassification classification = ClientPathologyClassificationManager
					.getInstance().getClassification(
							pathology.getClassificationId());
			// If the id matches no loaded classification, the current combo selection is kept but
			// the keyword text is still set.
			if (classification != null) {
				classificationsComboBox.setSelectedItem(classification);
			}
			keywordTextField.setText(pathology.getKeyword());
		} else {
			keywordTextField.setText("");
		}
	}

	/**
	 * 
	 * @return true if current input is considered valid or if no keyword has
	 *         been entered. Side effect: if valid, set the selected
	 *         classification as the default classification in the user settings
	 */
	public boolean validateInput() {
		String keyword = this.keywordTextField.getText();
		// An empty field passes validation without touching the saved default.
		if (keyword != null && !keyword.isEmpty()) {
			PathologyClassification classification = (PathologyClassification) this.classificationsComboBox
					.getSelectedItem();
			// Validation uses the representation's testKeyword on the raw text, not the field's
			// colour state.
			if (classification.getRepresentation().testKeyword(keyword)) {
				// If valid, we set this classification as the default classification
				ClientPathologyClassificationManager.getInstance()
						.setDefaultClassification(classification);
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	public PathologyInformation getPathologyInformation() {
		// Null when the field is empty; the keyword is returned as typed, without validation, so
		// callers run validateInput first.
		String keyword = this.keywordTextField.getKeyword();
		if (keyword == null) {
			return null;
		}
		PathologyClassification dico = (PathologyClassification) classificationsComboBox
				.getSelectedItem();
		// The result pairs the selected classification's id with the keyword.
		return new PathologyInformation(dico.getId(), keyword);
	}

}
