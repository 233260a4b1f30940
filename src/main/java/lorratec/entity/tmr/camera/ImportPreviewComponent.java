/*
 * Shows FileToImport thumbnails in a wrapping list, turns dropped or given files into entries and
 * fills in their previews in the background. The body of addFiles never runs on the event thread.
 * It wraps the files, adds them to the model on the event thread, then computes previews one by
 * one at the renderer's size and stores each through setPreview on the event thread.
 * ListModelListener subscribes again to every entry's event producer after each model change, so
 * each stored preview triggers a UI refresh. Code that changes or scans the model locks on the
 * model. A ProgressModel, when set, reports progress and can cancel the work.
 */
package lorratec.entity.tmr.camera;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.slf4j.Logger;

import lorratec.awt.SwingWorker;
import lorratec.awt.TipList;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.video2.utils.VideoUtils;

public class ImportPreviewComponent extends TipList {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Shared with worker threads; changes and scans lock on this object.
	 */
	private final DefaultListModel filesToImport = new DefaultListModel();
	private final boolean isDropEnabled;
	private ImportPreviewCellRenderer cellRenderer;
	private ProgressModel progressModel;
	/**
	 * Set by removeNotify to stop a running preview loop; nothing sets it back to false.
	 */
	private boolean cancel = false;

	public ImportPreviewComponent(boolean isDropEnabled, boolean processPreviews) {
		filesToImport.addListDataListener(listModelListener);

		this.isDropEnabled = isDropEnabled;

		setModel(filesToImport);

		this.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, -1 lets cells fill each row as far as the width allows.
		this.setVisibleRowCount(-1);

		ImportPreviewTransferHandler transferHandler = new ImportPreviewTransferHandler(this);
		cellRenderer = new ImportPreviewCellRenderer(transferHandler, processPreviews);
		this.setCellRenderer(cellRenderer);
	}

	public void addFiles(final List<File> files) {
		// On the event thread, the work is handed to a SwingWorker that calls this method again,
		// so the file scanning and preview computing below run on that worker's thread.
		if (SwingUtilities.isEventDispatchThread()) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					addFiles(files);
					return null;
				}
			};
			worker.start();
			return;
		}

		// An earlier run using this model is cancelled and waited for, then the model is reset.
		// Its maximum is ten units per file, for example 30 for 3 files.
		if (progressModel != null) {
			progressModel.cancelAndWait();
			progressModel.setCanceled(false);
			progressModel.setMinimum(0);
			progressModel.setMaximum(files.size() * 10);
			progressModel.setMessage(Language.translate("Searching"));
			progressModel.setCancelable(true);
		}

		try {
			int counter = 0;
			final List<FileToImport> filesToProcess = new ArrayList<FileToImport>();
			for (File file : files) {
				try {
					if (progressModel != null) {
						if (progressModel.isCanceled())
							break;
						progressModel.setValue(counter++);
					}

					// Each of the constructor's three exceptions drops the file from the import,
					// and each is reported only when debug logging is on.
					final FileToImport fileToImport = new FileToImport(file);
					filesToProcess.add(fileToImport);
				} catch (FileNotFoundException e) {
					if (LOGGER.isDebugEnabled()) {
						System_Out_Display.addSaveError(e);
					}
				} catch (FileToImport.FileImportAccessDeniedException e) {
					if (LOGGER.isDebugEnabled()) {
						System_Out_Display.addSaveError(e.getMessage());
					}
				} catch (FileToImport.FileImportUnknownFormatException e) {
					if (LOGGER.isDebugEnabled()) {
						System_Out_Display.addSaveMsg(e.getMessage());
					}
				}
			}

			// Entries reach the model on the event thread before any preview exists, so they first
			// show the loading icon.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (final FileToImport fileToImport : filesToProcess) {
						addFileToImport(fileToImport);
					}
				}
			});

			try {
				// Previews are computed at minimum thread priority, and the finally block restores
				// normal priority even if an exception is thrown.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

				for (final FileToImport fileToProces : filesToProcess) {
					if (cancel)
						break;
					if (progressModel != null) {
						if (progressModel.isCanceled())
							break;
						progressModel.setValue(counter += 10);
					}

					final FileToImport fileToImport = fileToProces;
					// The size is read from the renderer for each file and stored with the image,
					// so getPreview only finds it while the renderer still asks for that size.
					final int maxWidth = cellRenderer.getPreviewMaxWidth();
					final int maxHeight = cellRenderer.getPreviewMaxHeight();

					// Files for which VideoUtils.checkIfAudioStreamShouldBeRemoved returns true
					// get no preview and keep the loading icon.
					if(VideoUtils.checkIfAudioStreamShouldBeRemoved(fileToImport.getFile()))
					{
						LOGGER.info("Video contains content susceptible to crash Xuggle ==> no preview (" +fileToImport.getFile());
						continue;
					}
					final Image preview = fileToImport.computePreview(maxWidth, maxHeight);
					if (preview != null) {
						// setPreview runs on the event thread, where its event makes the listener
						// refresh the list.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								fileToImport.setPreview(preview, maxWidth, maxHeight);
							}
						});
						try {
							// Waits one millisecond on this component's monitor between previews
							// and ignores an interrupt.
							synchronized(this) {
								this.wait(1);
							}
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			}
		} finally {
			// Stops the progress model whether the loops finish, are cancelled or throw.
			if (progressModel != null)
				progressModel.stop();
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		filesToImport.removeListDataListener(listModelListener);
		cancel = true;
	}


	public void addFilesToImport(List<FileToImport> toImport) {
		for (Iterator<FileToImport> iterator = toImport.iterator(); iterator.hasNext();) {
			FileToImport i = iterator.next();
			addFileToImport(i);
		}
	}
	public void addFileToImport(FileToImport i) {
		// An entry whose File equals one already listed is ignored.
		if (!containsFile(i.getFile())) {
			synchronized (filesToImport) {
				filesToImport.addElement(i);				
			}
			
		}
	}
	/**
	 * Adds the entry at the given position unless its file is already listed, checking and
	 * inserting under the same lock.
	 */
	void insertFileToImport(FileToImport toImport, int index) {
		synchronized (filesToImport) {
			if (!containsFile(toImport.getFile())) {
				filesToImport.insertElementAt(toImport, index);
			}
		}
	}
	private boolean containsFile(File file) {
		synchronized (filesToImport) {
			for (int i = 0; i < filesToImport.size(); i++) {
				FileToImport toImport = (FileToImport) filesToImport.elementAt(i);
				if (toImport.getFile().equals(file)) {
					return true;
				}
			}
			return false;			
		}
	}
	/**
	 * Returns a copy, so callers can iterate over it while the model keeps changing.
	 */
	public List<FileToImport> getFilesToImport() {
		synchronized (filesToImport) {
			ArrayList<FileToImport> result = new ArrayList<FileToImport>();
			for (int i =0; i < filesToImport.getSize(); i++) {
				result.add((FileToImport)filesToImport.getElementAt(i));
			}
			return result;
		}
	}
	void removeFileToImport(FileToImport object) {
		synchronized (filesToImport) {
			filesToImport.removeElement(object);
		}
	}
	public void removeAllFiles() {
		synchronized (filesToImport) {
			filesToImport.clear();
		}
		
	}
	public boolean isDropEnabled() {
		return isDropEnabled;
	}
	public List<FileToImport> getSelectedFilesToImport() {
		List<FileToImport> filesToImport = new ArrayList<FileToImport>();
		Object[] selectedValues = this.getSelectedValues();
		synchronized (filesToImport) {
			for (Object selectedValue : selectedValues) {
				FileToImport fileToImport = (FileToImport) selectedValue;
				filesToImport.add(fileToImport);
			}
		}
		return filesToImport;
	}
	
	public void setProgressModel(ProgressModel progressModel) {
		this.progressModel = progressModel;
	}
	
	/**
	 * Keeps the component subscribed to the preview event of every listed entry. After any model
	 * change it unsubscribes from all tracked entries and subscribes to the current ones, so
	 * removed entries stop notifying and new ones start.
	 */
	public class ListModelListener implements ListDataListener, IEventListener {
		private List<FileToImport> filesToImportWithListener= new ArrayList<FileToImport>();

		private void onListChanged() {
			// remove all listener
			for (Iterator<FileToImport> iterator = filesToImportWithListener.iterator(); iterator.hasNext();) {
				FileToImport fileToImport = iterator.next();
				fileToImport.getEventProducer().removeEventListener(this);
			}
			filesToImportWithListener.clear();

			// add all listener
			synchronized (filesToImport) {
				for (int i = 0; i < filesToImport.getSize(); i++) {
					final FileToImport fileToImport = (FileToImport) filesToImport.get(i);
					fileToImport.getEventProducer().addEventListener(this);
					filesToImportWithListener.add(fileToImport);
				}
			}
		}
		@Override
		public void contentsChanged(ListDataEvent e) {
			onListChanged();
		}

		@Override
		public void intervalAdded(ListDataEvent e) {
			onListChanged();
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			onListChanged();
		}

		@Override
		public void eventReceived(final Event event) {
			// Ignores every other event type. Calls from other threads are reposted, so updateUI
			// only runs on the event thread.
			if (event instanceof FileToImport.FileToImportPreviewComputed) {
				if (SwingUtilities.isEventDispatchThread()) {
					updateUI();
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							eventReceived(event);
						}
					});
				}
			}
		}
	}
	/**
	 * Field initialisers run before the constructor body, so this listener already exists when the
	 * constructor registers it with the model, even though it is declared last.
	 */
	private ListModelListener listModelListener = new ListModelListener();


}
