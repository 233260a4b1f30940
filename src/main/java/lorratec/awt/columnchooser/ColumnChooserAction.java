/*
 * Opens a column customization dialog from an action and stores the user's choice. The dialog
 * starts with the first value of the sort property. After OK, the selected columns are written to
 * the configVar property, or to the chooser's own list when configVar is null. The sort value is
 * then stored, both parameter names are passed for saving, and the table model reloads its
 * displayed columns.
 */
package lorratec.awt.columnchooser;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class ColumnChooserAction extends AbstractAction {

	private static final long serialVersionUID = -7157848923449042171L;

	private final ColumnChooser columnChooser;
	private final Frame parentFrame;

	private ColumnChooserTableModel columnChooserTableModel;

	private String configVar;
	private String configVarSort;

	public ColumnChooserAction(Frame parentFrame, ColumnChooser columnChooser, String configVar, String configVarSort) {
		super(Language.translate("Customize columns"));
		this.parentFrame = parentFrame;
		this.columnChooser = columnChooser;
		this.configVar = configVar;
		this.configVarSort = configVarSort;
		this.columnChooserTableModel = columnChooser.getColumnChooserTableModel();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		int[] configVarSortValue = thisLorratecApplication
				.getIntListFromProperty(thisLorratecApplication.getProperties(configVarSort));
		// Falls back to 1 when the sort property gives no values; otherwise only the first value
		// counts, so a stored list of -3,2 opens the dialog with -3.
		Integer configVarSortMain = 1;
		if ((configVarSortValue != null) && (configVarSortValue.length > 0)) {
			configVarSortMain = configVarSortValue[0];
		}
		AdvancedColumnChooserDialog columnChooserDialog = new AdvancedColumnChooserDialog(parentFrame,
				Language.translate("Customize columns"), columnChooserTableModel, configVarSortMain, null);

		columnChooserDialog.setVisible(true);

		if (columnChooserDialog.isOkResult()) {
			Set<ColumnChooserPropertyDefinition> displayedColumn = columnChooserDialog.getDisplayedColumn();
			List<String> configDisplayedColumns;
			if (configVar != null) {
				configDisplayedColumns = thisLorratecApplication.getListProperty(configVar, ",");
			} else {
				configDisplayedColumns = columnChooser.getDisplayedColumnsWhenNullConfigVar();
			}
			// The list is emptied and refilled below, so the columns follow the model's column
			// order rather than the order chosen in the dialog.
			configDisplayedColumns.clear();

			for (ColumnChooserTableColumn columnChooserTableColumn : columnChooserTableModel.getTableColumns()) {
				String columnIdentifier;
				// A column is matched by its id when it has one, else by its header name; the
				// dialog's selected definitions are compared by their text.
				if (columnChooserTableColumn.getId() == null) {
					columnIdentifier = columnChooserTableColumn.getName();
				} else {
					columnIdentifier = columnChooserTableColumn.getId();
				}
				boolean mustColumnBeDisplayed = displayedColumn.stream()
						.map(ColumnChooserPropertyDefinition::getText)
						.filter(columnIdentifier::equals).findFirst().isPresent();
				if (mustColumnBeDisplayed) {
					configDisplayedColumns.add(columnIdentifier);
				}
			}
			if (configVar != null) {
				thisLorratecApplication.setProperty(configVar, VectorUtilities.toString(configDisplayedColumns, ", "));
			} else {
				columnChooser.setDisplayedColumnsWhenNullConfigVar(configDisplayedColumns);
			}
			thisLorratecApplication.setProperty(configVarSort, columnChooserDialog.getSortValue());
			List<String> list = new ArrayList<>();
			list.add(configVar);
			list.add(configVarSort);
			thisLorratecApplication.saveUserParameters(parentFrame, list);

			// Runs after the properties are updated so the model reads the new selection.
			columnChooserTableModel.initDisplayedColumn();
		}
	}
}
