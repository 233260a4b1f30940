/*
 * Adds drag-and-drop and ctrl C / ctrl V clipboard support to an ImportPreviewComponent. Selected
 * FileToImport entries can be reordered inside the list or copied out, and Java file lists or
 * FileToImport lists can be brought in. A drag gesture builds a FilesToImportListTransferable from
 * the current selection. While a drag hovers, the drop listener tracks the target cell in
 * dropIndex and isDropFeedbackOnRight, which the public getters expose for painting. A drop or a
 * paste runs importData, which inserts at that position and selects the result. When the drag
 * source listener sees the drag over this same drop-enabled component, it sets isDropOnSource, and
 * importData then removes the dragged entries before reinserting them.
 */
package lorratec.entity.tmr.camera;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

import lorratec.util.System_Out_Display;

public class ImportPreviewTransferHandler {

	/**
	 * Cell the drop lands next to. It is -1 before any drag, and -2 from dragEnter until the first
	 * dragOver works out a position. importData treats any negative value as "append at the end".
	 */
	private int dropIndex = -1;
	/**
	 * True when the drop goes after the cell at dropIndex, false when it goes before it.
	 * importData adds one to the index when this is true.
	 */
	private boolean isDropFeedbackOnRight = false;
	/**
	 * Set by an accepted dragEnter and cleared only by stopDrop. Both dragOver methods do their
	 * work only while it is set.
	 */
	private boolean isDropping = false;
	private ImportPreviewComponent component;

	/**
	 * When true, importData performs a move: it removes the dragged entries first, then accepts
	 * the drop as MOVE instead of COPY.
	 */
	private boolean isDropOnSource = false;

	private DragSource dragSource;

	public ImportPreviewTransferHandler(ImportPreviewComponent component) {
		setComponent(component);
	}

	private void setComponent(ImportPreviewComponent component) {
		this.component = component;
		dragSource = new DragSource();
		// Only MOVE gestures start a drag. The DropTarget registered next lets the same component
		// receive drops, so the list is both source and target.
		dragSource.createDefaultDragGestureRecognizer(component,
				DnDConstants.ACTION_MOVE,
				new ImportPreviewDragGestureListener());
		new DropTarget(component, new ImportPreviewDropListener());
		// getInputMap() returns the focused-component map, so these keys work only while the
		// component has focus.
		InputMap imap = component.getInputMap();
		imap.put(KeyStroke.getKeyStroke("ctrl C"), "copy");
		imap.put(KeyStroke.getKeyStroke("ctrl V"), "paste");
		ActionMap map = component.getActionMap();
		map.put("copy", new ImportPreviewCopyAction());
		map.put("paste", new ImportPreviewPasteAction());
	}

	/**
	 * Tells which types of data the component supports being dropped on it.
	 * <p>
	 */
	private boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// A component with drop disabled refuses both drops and pastes.
		if (!((ImportPreviewComponent) comp).isDropEnabled()) {
			return false;
		}

		// accept file lists and lists of files to import
		for (DataFlavor transferFlavor : transferFlavors) {
			// Returns true as soon as any offered flavor is a Java file list or the local
			// FileToImport list flavor; an empty flavor array gives false.
			if (transferFlavor.isFlavorJavaFileListType()) {
				return true;
			}
			if (transferFlavor.equals(
					FilesToImportListTransferable.localObjectFlavor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Perform the actual import.
	 * <p>
	 */
	private void importData(JComponent comp, Transferable transferable,
			DropTargetDropEvent evt) {

		// evt is null for a paste, so only a real drop is rejected here.
		if (!canImport(comp, transferable.getTransferDataFlavors())) {
			if (evt != null) {
				evt.rejectDrop();
			}
			return;
		}

		try {

			List<FileToImport> filesToImport = null;
			List<File> files = null;
			// The local list flavor is tested first, so a transferable offering both flavors is
			// imported as FileToImport objects rather than as plain files.
			if (transferable.isDataFlavorSupported(
					FilesToImportListTransferable.localObjectFlavor)) {

				if (evt != null) {
					evt.acceptDrop(
							(isDropOnSource ? DnDConstants.ACTION_MOVE
									: DnDConstants.ACTION_COPY));
				}
				FilesToImportListTransferable.FilesToImportListData data = (FilesToImportListTransferable.FilesToImportListData) transferable
						.getTransferData(
								FilesToImportListTransferable.localObjectFlavor);
				filesToImport = data.getFilesToImport();
			} else if (transferable.isDataFlavorSupported(
					DataFlavor.javaFileListFlavor)) {

				if (evt != null) {
					evt.acceptDrop(
							(isDropOnSource ? DnDConstants.ACTION_MOVE
									: DnDConstants.ACTION_COPY));
				}
				// The list from the transfer is untyped, so each element is cast to File one by
				// one.
				files = new ArrayList<>();
				List fileList = (List) transferable
						.getTransferData(DataFlavor.javaFileListFlavor);
				for (Object o : fileList) {
					files.add((File) o);
				}
			} else {
				evt.rejectDrop();
				return;
			}

			// index at which to insert the data
			int insertIndex = dropIndex;

			// Turns a cell index into an insertion point. Dropping on the right half of cell 3
			// inserts at 4; the left half of cell 0 inserts at 0.
			if (insertIndex >= 0 && isDropFeedbackOnRight) {
				insertIndex += 1;
			}

			List<FileToImport> existingList = component.getFilesToImport();

			if (isDropOnSource) {
				// if insertion point comes before any selected item, the subtract
				// number of preceding selected items from insertIndex, this compensates
				// for the removal of the items on the drop index
				for (int i = 0, n = insertIndex; i < n; i++) {
					// n is fixed when the loop starts, so decrementing insertIndex does not
					// shorten the scan.
					if (filesToImport.contains(existingList.get(i))) {
						insertIndex--;
					}
				}
				// remove the elements
				for (FileToImport file : filesToImport) {
					component.removeFileToImport(file);
				}
				// The list is re-read after the removals so the bounds check below sees the
				// shorter size. Example: in [A,B,C,D], dragging B and C onto the right of D gives
				// insertIndex 4, which drops to 2. The list is now [A,D] with size 2, so the
				// entries are appended, giving [A,D,B,C].
				existingList = component.getFilesToImport();
			}
			if (filesToImport != null) {

				// insert the elements via loop on elements
				int offset = 0;
				for (FileToImport file : filesToImport) {
					// insert or add logic
					if (insertIndex >= 0 && insertIndex < existingList.size()) {
						// An item already in the list is not inserted and does not move the index.
						int size = component.getFilesToImport().size();
						component.insertFileToImport(file, insertIndex + offset);
						// offset counts only entries that really grew the list, so each item lands
						// after the one before it. With insertIndex 1, inserting X and then Y puts
						// X at 1 and Y at 2.
						offset += component.getFilesToImport().size() - size;
					} else {
						// insert at end
						component.addFileToImport(file);
					}

				}
			}
			if (files != null) {
				// Plain files go to addFiles without the drop position.
				component.addFiles(files);
			}

			if (filesToImport != null) {
				// select the inserted elements
				int indicesToSelect[] = new int[filesToImport.size()];
				List<FileToImport> newFiles = component.getFilesToImport();
				for (int i = 0; i < filesToImport.size(); i++) {
					// Each imported entry is selected wherever it now sits, looked up by indexOf.
					indicesToSelect[i] = newFiles.indexOf(filesToImport.get(i));
				}
				component.setSelectedIndices(indicesToSelect);
			}

			if (evt != null) {
				evt.dropComplete(true);
			}
		} catch (UnsupportedFlavorException | IOException e) {
			if (evt != null) {
				evt.dropComplete(false);
			}
			// A flavor or I/O failure marks the drop as failed and is reported through
			// addSaveError. The finally block then runs stopDrop for every outcome reached inside
			// the try.
			System_Out_Display.addSaveError(e);
		} finally {
			// revert back diff coloring
			stopDrop();
		}
	}

	/**
	 * Bundle up the data for export.
	 */
	private Transferable createTransferable(JComponent comp) {

		// The selected values are copied, in the order getSelectedValues returns them, into a new
		// list. Every caller passes the handler's own component.
		ImportPreviewComponent impc = (ImportPreviewComponent) comp;

		Object[] selectedValues = impc.getSelectedValues();
		List<FileToImport> list = new ArrayList<>();
		for (Object selectedValue : selectedValues) {
			list.add((FileToImport) selectedValue);
		}
		Transferable transferable = new FilesToImportListTransferable(list,
				this.component);
		return transferable;

	}

	public class ImportPreviewDropListener implements DropTargetListener {

		public ImportPreviewDropListener() {
		}

		@Override
		public void dragEnter(DropTargetDragEvent evt) {
			if (canImport(component,
					evt.getTransferable().getTransferDataFlavors())) {
				evt.acceptDrag(
						(isDropOnSource
								? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE));
				// Setting dropIndex to -2 makes the first dragOver always see a change and
				// repaint.
				isDropping = true;
				dropIndex = -2;
			} else {
				evt.rejectDrag();
			}
		}

		@Override
		public void dragExit(DropTargetEvent evt) {
			// Leaving the component clears the drop state and repaints.
			stopDrop();
		}

		/**
		 * Demonstrate an drop feedback
		 *
		 * @param evt
		 */
		@Override
		public void dragOver(DropTargetDragEvent evt) {
			if (isDropping()) {
				// SPECIFIC DATA INSERTION POINT INFO
				Point location = evt.getLocation();

				// isOnRight stays true unless the point lies inside the cell bounds. In that case
				// the horizontal midpoint decides: for a cell with x 0 and width 100, x 40 is left
				// and x 60 is right.
				int index = component.locationToIndex(location);
				boolean isOnRight = true;

				if (index >= 0) {
					Rectangle cellBounds = component.getCellBounds(index, index);
					if (cellBounds != null && cellBounds.contains(location)) {
						isOnRight = location.x > (cellBounds.x + cellBounds.width / 2);
					}
				}

				// The left half of any cell but the first becomes the right side of the previous
				// cell, so "before 3" and "after 2" share the state (2, right). Only cell 0 can
				// keep the left side.
				if (isOnRight == false && index > 0) {
					isOnRight = true;
					index -= 1;
				}
				// The component repaints only when the position actually changes, not on every
				// mouse move.
				if (index != dropIndex
						|| isDropFeedbackOnRight != isOnRight) {
					dropIndex = index;
					isDropFeedbackOnRight = isOnRight;
					component.repaint();
				}

			}
		}

		@Override
		public void drop(DropTargetDropEvent evt) {
			importData(component, evt.getTransferable(), evt);
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent evt) {
			// A changed action re-runs dragEnter, which also resets dropIndex to -2.
			dragEnter(evt);
		}
	}

	public class ImportPreviewDragGestureListener implements DragGestureListener {

		public ImportPreviewDragGestureListener() {
		}

		/**
		 * Start the drag with the selected items.
		 *
		 * @param dge
		 */
		@Override
		public void dragGestureRecognized(DragGestureEvent dge) {
			// The transferable captures the selection as it is when the gesture is recognised.
			Transferable trans = createTransferable(component);

			dragSource.startDrag(dge, Cursor.getDefaultCursor(),
					trans, new ImportPreviewDragSourceListener());
		}
	}

	public class ImportPreviewDragSourceListener implements DragSourceListener {

		/**
		 * Methods in this listener are called on source of drag operation
		 */
		public ImportPreviewDragSourceListener() {
		}

		@Override
		public void dragDropEnd(DragSourceDropEvent dsde) {
		}

		@Override
		public void dragEnter(DragSourceDragEvent dsde) {
			DragSourceContext context = dsde.getDragSourceContext();

			// reset, stopDrop also clears it
			isDropOnSource = false;

			// only want to set isDropOnSource=true when dragging
			// over ImportPreviewComponent, i.e. exclude JTextComponents and arbitrary drop targets
			if (context.getComponent() == component) {
				// if dropEnabled use different drop cursors
				if (component.isDropEnabled()) {
					// Over its own drop-enabled component, the drag shows the move cursor and is
					// marked as a move.
					context.setCursor(DragSource.DefaultMoveDrop);
					isDropOnSource = true;
				} else if (dsde.getDropAction() != DnDConstants.ACTION_NONE) {
					context.setCursor(DragSource.DefaultCopyDrop);
				} else {
					context.setCursor(DragSource.DefaultCopyNoDrop);
				}
			} else
			// default no drop on target = copy cursor
			if (dsde.getDropAction() != DnDConstants.ACTION_NONE) {
				context.setCursor(DragSource.DefaultCopyDrop);
			} else {
				context.setCursor(DragSource.DefaultCopyNoDrop);
			}
		}

		/**
		 * Reset drop feedback
		 *
		 * @param dse
		 */
		@Override
		public void dragExit(DragSourceEvent dse) {
			// Leaving a target cancels the move, so a later drop elsewhere is treated as a copy.
			isDropOnSource = false;
		}

		/**
		 * Provide drop feedback while a drop is in progress
		 *
		 * @param dsde
		 */
		@Override
		public void dragOver(DragSourceDragEvent dsde) {
			// Re-runs dragEnter only while this handler's drop listener holds an accepted drag, so
			// the cursor and isDropOnSource follow the pointer.
			if (isDropping) {
				dragEnter(dsde);
			}
		}

		@Override
		public void dropActionChanged(DragSourceDragEvent dsde) {
		}
	}

	private void stopDrop() {
		// Repaints only if a drag was in progress. dropIndex and isDropFeedbackOnRight keep their
		// last values.
		if (isDropping) {
			isDropping = false;
			isDropOnSource = false;
			component.repaint();
		}
	}

	public boolean isDropFeedbackOnRight() {
		return isDropFeedbackOnRight;
	}

	public int getDropIndex() {
		return dropIndex;
	}

	/**
	 * Is user dragging over the component?
	 */
	public boolean isDropping() {
		return isDropping;
	}

	/**
	 * Resource to handle keystroke/menu for "copy"
	 */
	private class ImportPreviewCopyAction extends AbstractAction
			implements UIResource {

		public ImportPreviewCopyAction() {
			super("copy");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Puts the current selection on the system clipboard. Any Throwable is logged and
			// signalled with the look and feel's error feedback.
			Clipboard clipboard = Toolkit.getDefaultToolkit().
					getSystemClipboard();
			if (clipboard != null) {
				try {
					clipboard
							.setContents(
									createTransferable(component),
									new ClipboardOwner() {
										// Losing clipboard ownership needs no action.
										@Override
										public void lostOwnership(
												Clipboard clipboard,
												Transferable contents) {
										}
									});
				} catch (Throwable ise) {
					System_Out_Display.addSaveError(ise.getMessage());
					UIManager.getLookAndFeel().provideErrorFeedback(component);
				}
			}
		}
	}

	/**
	 * Resource to handle keystroke/menu for "paste"
	 */
	private class ImportPreviewPasteAction extends AbstractAction
			implements UIResource {

		public ImportPreviewPasteAction() {
			super("paste");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().
					getSystemClipboard();
			if (clipboard != null) {
				try {
					// A paste passes a null event, so no accept, reject or complete calls are
					// made. It inserts at the last drag's dropIndex and side, and a negative index
					// appends.
					if (canImport(component,
							clipboard.getAvailableDataFlavors())) {
						importData(component,
								clipboard.
										getContents(component), null);
					}
				} catch (Throwable ise) {
					System_Out_Display.addSaveError(ise.getMessage());
					UIManager.getLookAndFeel().provideErrorFeedback(component);
				}
			}
		}
	}

}
