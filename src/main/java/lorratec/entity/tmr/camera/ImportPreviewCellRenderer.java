/*
 * Renders each FileToImport in the preview list as a thumbnail above its file name, reusing this
 * one label for every cell. The thumbnail comes from FileToImport.getPreview at this renderer's
 * maximum size. ImportPreviewComponent computes previews at that same size, so cache hits depend
 * on both agreeing. With processing on, entries with a non-empty comment get a badge combined into
 * the icon. Selected cells show the name wrapped over several lines, and other cells show it cut
 * to one line's worth of characters. A coloured bar on the left or right marks the drop position
 * reported by the transfer handler.
 */
package lorratec.entity.tmr.camera;

import java.awt.Component;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.border.Border;

import lorratec.awt.CombinedIcon;
import lorratec.awt.ImageIconManager;
import lorratec.entity.tmas.ICommentableRoughInfo;
import lorratec.entity.tmr.BrowserTableRenderer;
import lorratec.util.StringUtilities;

public class ImportPreviewCellRenderer extends DefaultListCellRenderer {
	private final ImportPreviewTransferHandler transferHandler;
	private int previewMaxHeight = 80;
	private int previewMaxWidth = 120;
	/**
	 * When true, previews are rotated to the RoughInfo's angle and commented entries get the
	 * badge.
	 */
	private final boolean process;

	public ImportPreviewCellRenderer(ImportPreviewTransferHandler transferHandler, boolean process) {
		super();
		this.transferHandler = transferHandler;
		this.process = process;
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Customises the cell only when the superclass configured this label for a FileToImport.
		if (value instanceof FileToImport && c == this) {
			this.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
			this.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
			this.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			this.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
			FileToImport fileToImport = (FileToImport) value;
			Image preview = fileToImport.getPreview(previewMaxWidth, previewMaxHeight, process);
			if (preview != null) {
				if (process && fileToImport.getRoughInfo() instanceof ICommentableRoughInfo) {
					// Treats an empty comment as no comment, so the badge is drawn only for text
					// that is actually present.
					if (!"".equals(((ICommentableRoughInfo) fileToImport.getRoughInfo()).getComment())) {
						ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("commented_image.png");
						if (icon != null) {
							setIcon(new CombinedIcon(new ImageIcon(preview), icon, 24));
						}
					} else {
						setIcon(new ImageIcon(preview));
					}
				} else
					setIcon(new ImageIcon(preview));
			} else
				setIcon(null);

			String text = fileToImport.getFile().getName();
			
			// Greedy wrap: each line grows one character at a time until its pixel width reaches
			// previewMaxWidth, then a <br> is appended. If the first 12 characters are the first
			// to reach 120 pixels, line one holds characters 0 to 11, the next line starts at 12,
			// and nbChar becomes 12.
			String newText = "<html><center>";
			int start = 0;
			int stop = 1;
			int nbChar = 0;
			boolean endReached = false;
			while (start <= text.length() && stop <= text.length()) {
				String lineStr = text.substring(start, stop);

				while (stop < text.length() && this.getFontMetrics(this.getFont()).stringWidth(lineStr) < previewMaxWidth) {
					stop++;
					lineStr = text.substring(start, stop);
				}

				if (nbChar == 0)
					nbChar = stop;

				newText += text.substring(start, stop) + "<br>";	

				start = stop;
				// When the next line would reach the end, stop jumps to the text length and
				// endReached is set, so the rest is emitted as the last line. The pass after that
				// pushes stop beyond the length, which ends the loop.
				stop = Math.min(text.length(), stop+1);
				
				if (stop + 1 > text.length()) {
					if (endReached)
						stop++;
					else {
						stop = text.length();
						endReached = true;
					}
				}
			}

			if (isSelected) {
				setText(newText);
			} else {
				// Unselected cells show only as many characters as the first wrapped line held.
				setText(StringUtilities.limitString(text, nbChar));
			}
			Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			boolean dropOnLeft = false;
			boolean dropOnRight = false;
			// Only the cell at the handler's current drop index gets a 5-pixel bar, on the right
			// or the left. Every other cell gets zero-width sides, which also clears a bar left on
			// this shared label by an earlier paint.
			if (transferHandler != null && transferHandler.isDropping() && index == transferHandler.getDropIndex()) {
				dropOnRight = transferHandler.isDropFeedbackOnRight();
				dropOnLeft = !dropOnRight;
			}
			Border dropBorder = BorderFactory.createMatteBorder(0, dropOnLeft ? 5 : 0, 0, dropOnRight ? 5 : 0, BrowserTableRenderer.getDropBorderColor());
			setBorder(BorderFactory.createCompoundBorder(dropBorder, emptyBorder));
		}
		return this; 
	}

	/**
	 * Changing the maximum size changes what getPreview asks for, so previews cached at the old
	 * size show the loading icon until they are recomputed.
	 */
	public void setPreviewMaxWidth(int previewMaxWidth) {
		this.previewMaxWidth = previewMaxWidth;
	}
	public void setPreviewMaxHeight(int previewMaxHeight) {
		this.previewMaxHeight = previewMaxHeight;
	}
	public int getPreviewMaxHeight() {
		return previewMaxHeight;
	}
	public int getPreviewMaxWidth() {
		return previewMaxWidth;
	}
}
