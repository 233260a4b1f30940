/*
 * Puts an image slice on the system clipboard as an ImageSliceTransferable. The slice is either
 * the one given at construction or, when that is null, the viewer's default slice. The slice is
 * looked up on every call, and the same lookup decides both whether the action is enabled and what
 * gets copied.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceTransferable;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

/**
 * <p>
 * This action is dedicated to copy to the clipboard a specific ImageSlice,
 * or the default ImageSlice of the viewer when none is given
 * </p>
 * 
 * 
 * @see lorratec.om.image.ImageSlice
 **/
public class CopySliceImageToClipboardAction extends ImageSliceViewerAction {

	/**
	 * May be null; the viewer's default slice is then used, so the copied slice follows the
	 * viewer's current state.
	 */
	private final ImageSlice imageSliceToCopy;
	
	/**
	 * Constructor
	 * 
	 * @param imageSliceViewer
	 * @param slice
	 */
	public CopySliceImageToClipboardAction(final ImageSliceViewer imageSliceViewer, final ImageSlice slice) {
		super(imageSliceViewer, "CopyImageToClipboard", Language.translate("Copy image to clipboard"), "copy_32.png");
		this.imageSliceToCopy = slice;		
		// The menu shortcut key mask is the platform's usual modifier, so the shortcut is the
		// usual copy key combination with C.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		setTooltip(Language.translate("Copy to clipboard"));
	}

	@Override
	public String getToolbarButtonName() {
		return Language.translate("Copy");
	}
	
	// ActionListener implementation

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final ImageSlice slice = getImageSliceToCopy();
		// When neither a fixed slice nor a default slice exists, nothing is copied.
		if (slice != null) {
			final Transferable transferable = new ImageSliceTransferable(slice);
			// The ClipboardOwner does nothing when another copy replaces this content.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, new ClipboardOwner() {
				@Override
				public void lostOwnership(Clipboard clipboard, Transferable contents) {
				}
			});
		}
	}
	
	@Override
	public boolean isActionEnabled() {
		return getImageSliceToCopy() != null;
	}
	
	private ImageSlice getImageSliceToCopy() {
		// A slice given at construction takes priority over the viewer's default slice.
		if (imageSliceToCopy != null) {
			return imageSliceToCopy;
		} else {
			return getImageSliceViewer().getDefaultImageSlice();
		}
	}
}
