/*
 * Shows the tags of one DICOM header at a time, chosen from a list of headers, as a five-column
 * read-only table in which sequence tags can be expanded into indented item rows. The constructor
 * stores the headers and the optional viewer and builds the GUI. The GUI picks a starting slice
 * from the viewer and hands it to setTheSliceNumber, which clamps it and makes the model rebuild
 * every row from that header's TLVs. Double-clicks and the popup menu change sequence open states,
 * and each change triggers another full rebuild. The frame listens for viewer removal and closes
 * itself when its own viewer goes away.
 */
package lorratec.om.image;

import com.lorratec.core.string.HexStringUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.awt.CopyTableAction;
import lorratec.awt.CopyTableSelectionAction;
import lorratec.awt.ImageIconManager;
import lorratec.awt.TableFilteredSearchPanel;
import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.util.Language;

/**
 * 
 * This class sets up a frame and creates a table to display all dicom header
 * information.
 * 
 * 
 */
public class DicomInformationTableDialog extends JFrame implements ViewerManager.ViewerListener {
	/**
	 * Used only to log a failure while building rows.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Shows the index of the displayed header. It is created in buildTheGUI even when the
	 * navigation row is hidden, so setTheSliceNumber can always write to it.
	 */
	JTextField sliceNumber = null;
	DicomDumpTable dicomDumpTable;

	/**
	 * Must hold at least one header, since building the GUI loads index 0 before anything else.
	 */
	List<dicomHeader> headers;

	/**
	 * Index into headers of the header on display, kept in 0..headers.size()-1 by
	 * setTheSliceNumber.
	 */
	int currentNumber = 0;
	private JScrollPane dicomFieldsScroll;
	private DicomDumpTableModel dicomDumpTableModel;

	/**
	 * May be null; it is then used for neither the title, the starting slice nor the auto-close in
	 * removeViewer.
	 */
	private final Viewer viewer;

	/**
	 * Creates all the table data and sets up the fields at the bottom of the panel.
	 */
	public DicomInformationTableDialog(final List<dicomHeader> headers, final Frame theParent, final Viewer viewer) {
		// The translated default title is replaced by the viewer's title when a viewer is given.
		super(Language.translate("Display Dicom Info"));
		if (viewer != null) {
			this.setTitle(viewer.getTitle());
		}
		// Both fields must be set before buildTheGUI, which reads headers.size() and inspects the
		// viewer.
		this.headers = headers;
		this.viewer = viewer;
		buildTheGUI();

		final ImageIcon imageIcon = ImageIconManager.getInstance().retrieveDefaultIcon("lorratecLog.gif");
		if (imageIcon != null) {
			setIconImage(imageIcon.getImage());
		}
		// Runs after buildTheGUI has called pack(), so saved bounds override the packed size; the
		// bounds are keyed by this class and the application name property.
		AbstractFrame.restoreBoundsFromPreferences(this, this.getClass(), thisLorratecApplication.getProperties("lorratecName"));

		// windowClosing fires when the user closes the frame from its title bar, and at that point
		// the current bounds are stored for the next restore.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				super.windowClosed(e);
				AbstractFrame.saveBoundsInpreferences(DicomInformationTableDialog.this, DicomInformationTableDialog.this
						.getClass(), thisLorratecApplication.getProperties("lorratecName"));
			}
		});
		// Registers for viewer events so that removeViewer can close this frame together with its
		// viewer.
		ViewerManager.addViewerListener(this);
	}

	private void buildTheGUI() {
		final Container contentPane = getContentPane();
		final JPanel mainPane = new JPanel();
		contentPane.add(mainPane);
		mainPane.setLayout(new BorderLayout());

		final JPanel dicomPane = new JPanel();
		mainPane.add(dicomPane, BorderLayout.CENTER);
		dicomPane.setLayout(new BorderLayout());

		dicomPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		final JPanel dicomFieldsPane = new JPanel(new BorderLayout());

		// The model must exist before the table because the table, the mouse handler and the popup
		// actions all reach it through this field.
		dicomDumpTableModel = new DicomDumpTableModel();
		dicomDumpTable = new DicomDumpTable(dicomDumpTableModel);

		// Replaces the column model so that packColumns can later be reached by casting the
		// table's column model.
		dicomDumpTable.setColumnModel(new PackedColmunModel(dicomDumpTable));
		// Fills the table with header 0 first; the slice chosen at the end of this method reloads
		// it.
		dicomDumpTableModel.setDicomHeaderSlice(0);
		// The popup trigger is checked in both pressed and released because Swing platforms differ
		// on which of the two events carries it. A plain double-click toggles the sequence in the
		// clicked row.
		dicomDumpTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					final int row = dicomDumpTable.rowAtPoint(e.getPoint());
					final int col = dicomDumpTable.columnAtPoint(e.getPoint());
					onPopupTrigger(dicomDumpTable, row, col, e);
				}
				else if (e.getClickCount() == 2) {
					final int row = dicomDumpTable.rowAtPoint(e.getPoint());
					toggleSequenceOpen(row);
				}
				else {
					super.mousePressed(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					final int row = dicomDumpTable.rowAtPoint(e.getPoint());
					final int col = dicomDumpTable.columnAtPoint(e.getPoint());
					onPopupTrigger(dicomDumpTable, row, col, e);
				}
				else {
					super.mouseReleased(e);
				}
			}
		});

		dicomFieldsScroll = new JScrollPane(dicomDumpTable);
		dicomFieldsScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		dicomFieldsPane.add(dicomFieldsScroll, BorderLayout.CENTER);
		dicomPane.add(dicomFieldsPane, BorderLayout.CENTER);

		final JPanel indexPane = new JPanel();
		final JPanel southPanel = new JPanel(new BorderLayout());

		// Quick search filter bound to the table, starting on the "[All]" choice and never
		// closable.
		final TableFilteredSearchPanel quickSearch = new TableFilteredSearchPanel(true);
		quickSearch.addTable(dicomDumpTable);
		quickSearch.setClosable(false);
		quickSearch.setAutoSelectResult(false);
		quickSearch.setDefaultSelection("[" + Language.translate("All") + "]");
		southPanel.add(quickSearch, BorderLayout.CENTER);
		// Slice navigation is only shown when there is more than one header; its components are
		// still built below.
		if (headers.size() > 1) {
			southPanel.add(indexPane, BorderLayout.SOUTH);
		}
		dicomPane.add(southPanel, BorderLayout.SOUTH);

		indexPane.setBorder(BorderFactory.createEtchedBorder());
		final JLabel indexLabel = new JLabel();
		indexLabel.setText(Language.translate("Go to slice"));
		indexPane.add(indexLabel);
		sliceNumber = new JTextField(3);
		indexPane.add(sliceNumber);

		// The left arrow shows the previous header and the right arrow the next one; both are
		// clamped in setTheSliceNumber.
		final JButton down = new JButton(ImageIconManager.getInstance().retrieveDefaultIcon("arrowL.gif"));
		down.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				goDown();
			}
		});
		indexPane.add(down);

		final JButton up = new JButton(ImageIconManager.getInstance().retrieveDefaultIcon("arrowR.gif"));
		up.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				goUp();
			}
		});
		indexPane.add(up);
		final JButton refresh = new JButton(Language.translate("Refresh"));
		refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				updateFromTextField();
			}
		});
		indexPane.add(refresh);

		final JPanel buttonsPane = new JPanel();
		mainPane.add(buttonsPane, BorderLayout.SOUTH);

		final JButton close = new JButton(Language.translate("Close"));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				dispose();
			}
		});
		buttonsPane.add(close);
		// Enter in the slice field acts like the Refresh button.
		final SymKey aSymKey = new SymKey();
		sliceNumber.addKeyListener(aSymKey);

		// This local variable shadows the sliceNumber text field and stays 0 unless the viewer is
		// an ImageWindow.
		int sliceNumber = 0;
		if (viewer != null && viewer instanceof ImageWindow) {
			final ImageWindow imageWindow = (ImageWindow) viewer;
			// This is a reference comparison. If the last clicked slice is not the first slice,
			// its current image is used; otherwise the last selected index is used when anything
			// is selected, and failing that the first slice's current image.
			if (imageWindow.getLastClickedImageSlice() != imageWindow.getImageSlices().get(0)) {
				sliceNumber = imageWindow.getLastClickedImageSlice().getCurrentImageNumber();
			}
			else if (imageWindow.getSelectedCount() > 0) {
				sliceNumber = imageWindow.getLastSelected();
			}
			else {
				sliceNumber = imageWindow.getImageSlices().get(0).getCurrentImageNumber();
			}
		}
		// The order matters: the header is loaded first, pack() then sizes the frame, and
		// packColumns finally fits the column widths to the rows of the chosen header.
		setTheSliceNumber(sliceNumber);
		this.pack();
		((PackedColmunModel)dicomDumpTable.getColumnModel()).packColumns();
		// Focus goes to the filter field so typing filters the table straight away.
		if (quickSearch != null) {
			quickSearch.requestFocusInFilterField();
		}
	}

	/** method setTheSliceNumber */
	public void setTheSliceNumber(final int n) {
		// Clamps before use. With 10 headers, 12 becomes 9 and -1 becomes 0. Sequence open
		// overrides are kept across slices, so a sequence at the same path stays collapsed in the
		// next header.
		currentNumber = n;
		if (currentNumber < 0) {
			currentNumber = 0;
		}
		if (currentNumber > headers.size() - 1) {
			currentNumber = headers.size() - 1;
		}
		sliceNumber.setText(currentNumber + "");
		dicomDumpTableModel.setDicomHeaderSlice(currentNumber);
	}

	/** method updateFromTextField */
	public void updateFromTextField() {
		// If the text is not an integer, for example "abc", n keeps the current index and
		// setTheSliceNumber writes that index back into the field.
		int n = currentNumber;
		try {
			n = Integer.valueOf(sliceNumber.getText()).intValue();
		}
		catch (final Exception ex) {
		}
		setTheSliceNumber(n);
	}

	// Enter in the slice field applies the typed slice number
	class SymKey extends KeyAdapter {
		@Override
		public void keyPressed(final KeyEvent event) {
			// Reacts only to Enter typed in the slice field.
			if (event.getSource() == sliceNumber) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					updateFromTextField();
				}
			}
		}
	}

	/********************************************************************************************************************
	 * 
	 * Sets the Slice number one less so that it displays the next lower slice
	 * information in the table.
	 * 
	 ********************************************************************************************************************/
	public void goDown() {
		// At index 0 the clamp keeps the index at 0, so the same header is reloaded.
		setTheSliceNumber(currentNumber - 1);
	}

	/********************************************************************************************************************
	 * 
	 * Sets the Slice number one more so that it displays the next higher slice
	 * information in the table.
	 * 
	 ********************************************************************************************************************/
	public void goUp() {
		// On the last header the clamp keeps the index unchanged.
		setTheSliceNumber(currentNumber + 1);
	}



	/**
	 * The table model of the main DICOM dump table containing all DICOM tags.
	 */
	public class DicomDumpTableModel extends DefaultTableModel {
		private static final long serialVersionUID = -4008090490199434966L;
		/**
		 * Default open state for sequences.
		 */
		private static final boolean DEFAULT_OPEN_STATE = true;

		/**
		 * Header currently on display, set by setDicomHeaderSlice and reused by every later
		 * rebuild.
		 */
		private dicomHeader dicomHeader;
		/**
		 * Open state for sequences without an override. The collapse-all and open-all menu items
		 * replace it and clear all overrides.
		 */
		private boolean defaultOpenState = DEFAULT_OPEN_STATE;
		/**
		 * Holds only overrides that differ from defaultOpenState, keyed by path plus getKey. A tag
		 * 0008,1150 inside item 0 of sequence 0008,1140 has the key "0-0008, 1140|0008,1150"; a
		 * top-level tag has an empty path.
		 */
		Map<String, Boolean> sequenceOpenState = new HashMap<String, Boolean>();

		public void setDicomHeaderSlice(final int n) {
			// The index must be in range for get; setTheSliceNumber guarantees it. The rows
			// replace dataVector wholesale, and fireTableDataChanged makes the table reload every
			// row.
			this.dicomHeader = headers.get(n);
			final List<dicomTLV> tlvs = dicomHeader.getTlvs();
			dataVector = (Vector)computeRowsFromTLVs(0, "", tlvs, dicomHeader);
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// Every cell is read-only.
			return false;
		}

		/**
		 * Recursive. Each TLV becomes a row of group element, name, type, length and value,
		 * indented six spaces per level. An open sequence also gets a separator row per item
		 * followed by that item's rows at level + 1 with an extended path. Nested calls pass a
		 * null header, so the SS/US/UN/OB formatting applies only to top-level tags. Any Throwable
		 * is logged and the method returns null, which callers assign as is.
		 */
		public List<List<Object>> computeRowsFromTLVs(final int level, final String path, final List<dicomTLV> tlvs, final dicomHeader header) {
			final List<List<Object>> data = new Vector<List<Object>>();
			try {

				String name, group, length, value;
				List<Object> cols;

				for (final dicomTLV tlv : tlvs) {
					group = "";
					boolean isSequenceOpen = defaultOpenState;
					for (int k = 0; k < level; k++) {
						group += "      ";
					}
					name = null;
					// Private tags skip the name lookup, and any tag without a name shows "?".
					if (!tlv.isPrivate()) {
						name = DicomTlvTags.getName(tlv.group, tlv.sgroup);
					}
					if (name == null) {
						name = "?";
					}
					cols = new Vector<Object>();
					GroupColumnElt groupElt;
					// A non-null relatedTLV marks a sequence. Its map override wins over the
					// default, and the marker is "[-]" when open and "[+]" when collapsed.
					if (tlv.relatedTLV != null) {
						if (sequenceOpenState.containsKey(path + GroupColumnElt.getKey(tlv.group, tlv.sgroup))) {
							isSequenceOpen = sequenceOpenState.get(path + GroupColumnElt.getKey(tlv.group, tlv.sgroup)).booleanValue();
						}
						if (isSequenceOpen) {
							group += "[-] ";
						}
						else {
							group += "[+] ";
						}
						group += formatTlv(tlv);
						groupElt = new GroupColumnElt(group, tlv);
					}
					else {
						group += formatTlv(tlv);
						groupElt = new GroupColumnElt(group);
					}
					groupElt.setPath(path);
					cols.add(groupElt);

					cols.add(name);
					// The Type column shows tlv.getVRImplicit(), while value formatting below uses
					// the header's VR and falls back to tlv.type.
					cols.add(tlv.getVRImplicit());

					if (tlv.relatedTLV == null) {
						value = tlv.getValueAsString();
						// Length is the byte count of the raw value.
						length = tlv.value.length + "";
						if (header != null) {
							String vr = header.getVRImplicit(tlv);
							if (vr == null) {
								vr = tlv.type;
							}
							if ("SS".equals(vr)) {
								// getShortsSigned may return one Short or a Vector; for a Vector
								// only the first element is shown, and an empty one shows "".
								final Object shortsSigned = tlv.getShortsSigned();
								if (shortsSigned instanceof Short) {
									value = "" + shortsSigned;
								}
								else if (shortsSigned instanceof Vector<?>) {
									if (((Vector<?>) shortsSigned).isEmpty()) {
										value = "";
									}
									else {
										value = ((Vector<?>) shortsSigned).get(0) + "";
									}
								}
							}
							else if ("US".equals(vr)) {
								// Same handling as SS, except that the single value comes back as
								// an Integer.
								final Object shortsUnsigned = tlv.getShortsUnsigned();
								if (shortsUnsigned instanceof Integer) {
									value = "" + shortsUnsigned;
								}
								else if (shortsUnsigned instanceof Vector<?>) {
									if (((Vector<?>) shortsUnsigned).isEmpty()) {
										value = "";
									}
									else {
										value = ((Vector<?>) shortsUnsigned).get(0) + "";
									}
								}
							}
							else if ("UN".equals(vr)) {
								// Bytes are decoded with the platform charset. \p{Print} covers
								// printable ASCII only, so any control or non-ASCII character,
								// such as a NUL byte, turns the value into "<data>".
								value = new String(tlv.value);
								if (!value.matches("\\p{Print}*")) {
									value = "<data>";
								}
							}
							else if ("OB".equals(vr)) {
								value = HexStringUtils.byteArrayToFormattedHexString(tlv.value);
							}
						}
						cols.add(length);
						cols.add(value);
						data.add(cols);
					}
					else {
						// The length column holds the item count, for example "[1 item]" or "[3
						// items]", and the value column stays empty.
						cols.add("[" + tlv.relatedTLV.size() + " item" + (tlv.relatedTLV.size() > 1 ? "s" : "") + "]");
						cols.add("");

						data.add(cols);
						if (isSequenceOpen) {
							for (int i = 0; i < tlv.relatedTLV.size(); i++) {
								final List<Object> headerRow = new Vector<Object>();
								// A name such as "Foo Sequence" loses the "Sequence" suffix and
								// becomes "Foo  nr 1" for the first item, with two spaces; an
								// unknown tag gives "? nr 1".
								String title = DicomTlvTags.getName(tlv.group, tlv.sgroup);
								if (title != null) {
									if (title.endsWith("Sequence")) {
										title = title.substring(0, title.length() - "Sequence".length());
									}
								}
								else {
									title = "?";
								}
								title += " nr " + (i + 1);
								// The separator reuses the parent's indentation followed by "
								// (n) ----------", with n starting at 1.
								group = "";
								for (int k = 0; k < level; k++) {
									group += "      ";
								}
								group += "   (" + String.format("%d", i + 1) + ") ----------";
								headerRow.add(group);
								headerRow.add(title);
								headerRow.add("");
								headerRow.add("");
								headerRow.add("");
								data.add(headerRow);
								// The item index and the parent tag are appended to the path, so
								// identical tags in different items or sequences get distinct
								// override keys.
								final List<List<Object>> sequenceRows = computeRowsFromTLVs(level + 1, path + i + "-" + formatTlv(tlv) + "|", tlv.relatedTLV.get(i), null);
								data.addAll(sequenceRows);
							}
						}
					}
				}
				return data;
			} catch (final Throwable e) {
				LOGGER.error("dicomInformationTableDialog.computeRowsFromTLVs : Error while displaying dicom infos", e);
			}
			return null;
		}

		private String formatTlv(final dicomTLV tlv) {
			// Formats, for example, group 8 and element 0x16 as "0008, 0016", with a space. getKey
			// has no space, and both forms appear together in map keys.
			return String.format("%04X", tlv.group) + ", " + String.format("%04X", tlv.sgroup);
		}

		@Override
		public int getColumnCount() {
			// Fixed at five columns to match getColumnName and the five cells in every row.
			return 5;
		}

		@Override
		public String getColumnName(final int column) {
			switch (column) {
			case 0:
				return Language.translate("Group");
			case 1:
				return Language.translate("Name");
			case 2:
				return Language.translate("Type");
			case 3:
				return Language.translate("Length");
			case 4:
				return Language.translate("Value");
			default:
				return "";
			}
		}

		/**
		 * Stores an override only when the state differs from the default and the element is a
		 * sequence; otherwise it removes any override. The table is rebuilt only if something
		 * changed, always from the top level of the current header.
		 */
		public void setSequenceOpen(final GroupColumnElt groupObject, final boolean open) {
			boolean updateTable = false;
			if (defaultOpenState != open && groupObject.isSequence()) {
				sequenceOpenState.put(groupObject.getPath() + groupObject.getKey(), Boolean.valueOf(open));
				updateTable = true;
			}
			else {
				updateTable = sequenceOpenState.remove(groupObject.getPath() + groupObject.getKey()) != null;
			}
			if (updateTable) {
				final List<dicomTLV> tlvs = dicomHeader.getTlvs();
				dataVector = (Vector)computeRowsFromTLVs(0, "", tlvs, dicomHeader);
				fireTableDataChanged();
			}
		}

		/**
		 * Toggles the state in effect. With default open and no override, it stores false;
		 * toggling again gives true, equal to the default, so the override is removed. Rows that
		 * are not sequences are ignored.
		 */
		public void setSequenceOpen(final int row) {
			// The row is read through the table, so it is a view row index.
			final Object groupObject = dicomDumpTable.getValueAt(row, 0);
			if (groupObject instanceof GroupColumnElt && ((GroupColumnElt) groupObject).isSequence()) {
				final GroupColumnElt elt = (GroupColumnElt) groupObject;
				if (sequenceOpenState.get(elt.getPath() + elt.getKey()) != null) {
					setSequenceOpen(elt, !sequenceOpenState.get(elt.getPath() + elt.getKey()).booleanValue());
				}
				else {
					setSequenceOpen(elt, !defaultOpenState);
				}
			}
		}

		/**
		 * Clearing the overrides makes every sequence follow the new default.
		 */
		public void setDefaultOpenState(final boolean defaultOpenState) {
			this.defaultOpenState = defaultOpenState;
			sequenceOpenState.clear();
			// refresh table
			final List<dicomTLV> tlvs = dicomHeader.getTlvs();
			dataVector = (Vector)computeRowsFromTLVs(0, "", tlvs, dicomHeader);
			fireTableDataChanged();
		}

		/**
		 * Only rows currently in the model are scanned, so same-tag sequences hidden inside
		 * collapsed parents keep their state. Matching uses group and element only, and the table
		 * is always rebuilt.
		 */
		public void setAllSequencesOpen(final GroupColumnElt refGroup, final boolean open) {
			final int group = refGroup.getGroup();
			final int sgroup = refGroup.getSgroup();
			for (int i = 0; i < getRowCount(); i++) {
				final Object value = getValueAt(i, 0);
				if (value instanceof GroupColumnElt) {
					final GroupColumnElt groupElt = (GroupColumnElt) value;
					if (groupElt.isSequence() && group == groupElt.getGroup() && sgroup == groupElt.getSgroup()) {
						if (defaultOpenState != open) {
							sequenceOpenState.put(groupElt.getPath() + groupElt.getKey(), open);
						}
						else {
							sequenceOpenState.remove(groupElt.getPath() + groupElt.getKey());
						}
					}
				}
			}
			// refresh table
			final List<dicomTLV> tlvs = dicomHeader.getTlvs();
			dataVector = (Vector)computeRowsFromTLVs(0, "", tlvs, dicomHeader);
			fireTableDataChanged();
		}
	}

	/**
	 * The main table showing all the DICOM tags.
	 */
	static class DicomDumpTable extends JTable {
		public DicomDumpTable(final TableModel model) {
			super(model);
		}

		@Override
		public Point getToolTipLocation(final MouseEvent event) {
			// The tip goes 5 px in from the cell's left edge and near its bottom. A null cell
			// returns null so Swing picks the place, and a point outside any cell keeps the mouse
			// point.
			final int row = rowAtPoint(event.getPoint());
			final int col = columnAtPoint(event.getPoint());
			if (row >= 0 && col >= 0) {
				if (this.getValueAt(row, col) == null) {
					return null;
				}
				final Rectangle rect = this.getCellRect(row, col, true);
				return new Point((int) rect.getX() + 5, (int) rect.getY() + (int) rect.getHeight() - this.getIntercellSpacing().height - 3);
			}
			return event.getPoint();
		}

		@Override
		public String getToolTipText(final MouseEvent event) {
			// Shows the full cell text, which helps with cells truncated by the packed column
			// widths.
			final int row = rowAtPoint(event.getPoint());
			final int col = columnAtPoint(event.getPoint());
			if (row >= 0 && col >= 0) {
				final Object value = this.getValueAt(row, col);
				if (value != null) {
					return value.toString();
				}

			}
			return super.getToolTipText();
		}
	}

	/**
	 * Pop-up menu for the table with all the DICOM tags.
	 */
	private void onPopupTrigger(final JTable table, final int row, final int col, final MouseEvent e) {
		// A press on an unselected row selects only that row, while a press inside an existing
		// selection keeps it for "copy selection".
		if (row >= 0 && col >= 0) {
			if (!table.getSelectionModel().isSelectedIndex(row)) {
				table.getSelectionModel().setSelectionInterval(row, row);
			}
			final JPopupMenu popup = new JPopupMenu();

			final JMenu copyMenu = new JMenu(Language.translate("Copy"));
			final String toolTipText = table.getToolTipText(e);
			// The tooltip text is preferred, and for this table it equals the cell's toString.
			final String value = toolTipText != null ? toolTipText : (table.getValueAt(row, col) != null ? table.getValueAt(row, col).toString() : null);
			final JMenuItem copyCellMenuItem = new JMenuItem(Language.translate("Copy cell"));
			copyCellMenuItem.setEnabled(value != null && !value.isEmpty());
			if (value != null) {
				copyCellMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
					}
				});
			}

			copyMenu.add(copyCellMenuItem);
			copyMenu.add(new JMenuItem(new CopyTableSelectionAction(table)));
			copyMenu.add(new JMenuItem(new CopyTableAction(table)));

			popup.add(copyMenu);

			final JMenuItem collapseAllMenuItem = new JMenuItem(Language.translate("Collapse all sequences"));
			final JMenuItem openAllMenuItem = new JMenuItem(Language.translate("Open all sequences"));

			final JMenuItem collapseAllSameMenuItem = new JMenuItem(Language.translate("Collapse all sequences of same type"));
			final JMenuItem openAllSameMenuItem = new JMenuItem(Language.translate("Open all sequences of same type"));
			collapseAllMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Collapses everything by making closed the default and dropping every
					// override.
					dicomDumpTableModel.setDefaultOpenState(false);

				}
			});
			openAllMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					dicomDumpTableModel.setDefaultOpenState(true);
				}
			});
			collapseAllSameMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The row captured when the menu opened is read again, and nothing happens
					// unless its group cell is a sequence.
					final Object value = table.getValueAt(row, 0);
					if (value instanceof GroupColumnElt) {
						final GroupColumnElt group = (GroupColumnElt) value;
						if (group.isSequence()) {
							dicomDumpTableModel.setAllSequencesOpen(group, false);
						}
					}
				}
			});
			openAllSameMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					final Object value = table.getValueAt(row, 0);
					if (value instanceof GroupColumnElt) {
						final GroupColumnElt group = (GroupColumnElt) value;
						if (group.isSequence()) {
							dicomDumpTableModel.setAllSequencesOpen(group, true);
						}
					}
				}
			});
			popup.add(collapseAllMenuItem);
			popup.add(openAllMenuItem);
			popup.add(collapseAllSameMenuItem);
			popup.add(openAllSameMenuItem);
			final Rectangle rect = table.getCellRect(row, col, true);
			// The menu opens below the clicked cell, at least 5 px inside its left edge.
			final Point p = new Point(Math.max((int) rect.getX() + 5, e.getX() - 10), (int) rect.getY() + (int) rect.getHeight() - table.getIntercellSpacing().height - 1);
			popup.show(e.getComponent(), p.x, p.y);
		}
	}

	/**
	 * Table Column Model that packs all columns.
	 * 
	 */
	public class PackedColmunModel extends DefaultTableColumnModel {
		private JTable table;

		public PackedColmunModel(final JTable table) {
			this.table = table;
		}

		/**
		 * Packs all the columns except the last one to their optimal size.
		 */
		public void packColumns() {
			// The last column, Value, absorbs any leftover width and is not packed.
			dicomDumpTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			for (int i = 0; i < this.getColumnCount() - 1; i++) {
				packColumn(i, 3);
			}
		}

		/**
		 * Pack a specific column to optimal size (in conjunction with
		 * packColumns).
		 * 
		 * @param vColIndex the column to pack.
		 * @param margin the margin (left and right pixels).
		 */
		private void packColumn(final int vColIndex, final int margin) {
			// The width is the widest of the header and every row's rendered cell plus 2 * margin.
			// A 40 px header with a 120 px widest cell and margin 3 gives 126. The max width is
			// also fixed, so the user cannot drag the column wider; every row is measured, so the
			// cost grows with the row count.
			final TableColumn col = this.getColumn(vColIndex);
			int width = 0;

			// Get width of column header
			TableCellRenderer renderer = col.getHeaderRenderer();

			if (renderer == null) {
				renderer = table.getTableHeader().getDefaultRenderer();
			}

			Component comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0);

			width = comp.getPreferredSize().width;

			// Get maximum width of column data
			for (int r = 0; r < table.getRowCount(); r++) {
				renderer = table.getCellRenderer(r, vColIndex);

				comp = renderer.getTableCellRendererComponent(table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);
				width = Math.max(width, comp.getPreferredSize().width);

			}

			// Add margin
			width += 2 * margin;

			// Set the width
			col.setPreferredWidth(width);
			col.setMaxWidth(width);
		}
	}

	/**
	 * A column in the DICOM overview table.
	 * 
	 */
	protected static class GroupColumnElt {
		/**
		 * Display text, including indentation, the open/closed marker and the formatted tag;
		 * toString returns it, so the table and the tooltips show it.
		 */
		String groupName;
		/**
		 * Prefix for override keys; it is empty for top-level tags.
		 */
		String path;
		/**
		 * group and sgroup are set only by the sequence constructor and stay 0 for plain tags.
		 */
		int group;
		int sgroup;
		boolean isSequence = false;

		/**
		 * Constructs a column.
		 * 
		 * @param groupName column info.
		 * @param tlv the tlv of the column.
		 */
		public GroupColumnElt(final String groupName, final dicomTLV tlv) {
			this(groupName);
			this.isSequence = true;
			group = tlv.group;
			sgroup = tlv.sgroup;
		}

		/**
		 * Constructs a column (no sequence).
		 * 
		 * @param groupName column info.
		 */
		public GroupColumnElt(final String groupName) {
			this.groupName = groupName;

		}

		/**
		 * Sets the group name of this column.
		 */
		public void setGroupName(final String groupName) {
			this.groupName = groupName;
		}

		@Override
		public String toString() {
			return (groupName);
		}

		/**
		 * Sets the column to be a sequence.
		 * 
		 * @param isSequence if true: this column is a sequence.
		 */
		public void setSequence(final boolean isSequence) {
			this.isSequence = isSequence;
		}

		/**
		 * 
		 * Returns true if this column is a sequence.
		 * 
		 * @return true if this column is a sequence.
		 */
		public boolean isSequence() {
			return this.isSequence;
		}

		@Override
		public boolean equals(final Object obj) {
			boolean equals = false;
			if (obj instanceof GroupColumnElt) {
				final GroupColumnElt elt = (GroupColumnElt) obj;
				// Only the tag is compared, so the same sequence tag at different paths counts as
				// equal; hashCode uses the same two fields through getKey, so equal objects share
				// a hash.
				equals = elt.group == group && elt.sgroup == sgroup;
			}
			return equals;
		}

		public String getKey() {
			return getKey(this.group, this.sgroup);
		}

		public static String getKey(final int group, final int sgroup) {
			// Formats, for example, 0x0008 and 0x1140 as "0008,1140".
			return String.format("%04X,%04X", group, sgroup);
		}

		@Override
		public int hashCode() {
			return getKey().hashCode();
		}

		public void setPath(final String path) {
			this.path = path;
		}

		public String getPath() {
			return path == null ? "" : path;
		}

		public int getGroup() {
			return group;
		}

		public int getSgroup() {
			return sgroup;
		}

	}

	@Override
	public void addViewer(final Viewer v) {
		// Nothing to do
	}

	@Override
	public void removeViewer(final Viewer v) {
		// Acts only when the removed viewer is the one this frame was opened for. Bounds are saved
		// explicitly first, before the frame is disposed.
		if (viewer != null && v.equals(viewer)) {
			AbstractFrame.saveBoundsInpreferences(this, this.getClass(), thisLorratecApplication.getProperties("lorratecName"));
			this.dispose();
		}
	}

	private void toggleSequenceOpen(final int row) {
		// The model rebuilds its rows, then the columns are repacked because the rows have
		// changed, and invalidate marks the table for a new layout.
		dicomDumpTableModel.setSequenceOpen(row);
		((PackedColmunModel)dicomDumpTable.getColumnModel()).packColumns();
		dicomDumpTable.invalidate();
	}

}
