/*
 * Builds the Lorratec > Viewers branch of the online info tree. The group lists itself, then an
 * advanced-options entry, then an info and its sub-infos for each open DicomStudyViewer. Its table
 * is one ViewersTableModel held per instance. The popup and click handlers cast the model they
 * receive to ViewersTableModel to map selected rows back to viewers. A single selected row gets
 * show, close and file actions, and a click flashes a translucent overlay over each selected
 * viewer.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.table.TableModel;

import lorratec.awt.ViewerManager;
import lorratec.awt.ViewersTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoClickListener;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.om.Viewer;
import lorratec.om.image.DicomStudyViewer;
import lorratec.util.FileActions;

public class ViewersInfoGroup implements IOnlineInfoGroup,IOnlineInfo,IOnlineInfoPopupListener,IOnlineInfoClickListener {

	/**
	 * Created once and returned by every getTableModel call; the handlers below assume the model
	 * passed to them is this type.
	 */
	private ViewersTableModel model = new ViewersTableModel();
	 
    
	@Override
	public Vector getOnlineinfos() {
		Vector infos = new Vector<>();
		infos.addElement(this);
        infos.add(new ViewersAdvancedOnlineInfo());
		// Viewers that are not DicomStudyViewer add no tree entries here, although they can still
		// appear as rows in the table model.
		for (Viewer viewer:ViewerManager.getViewerList()) {
			if( viewer instanceof DicomStudyViewer) {
				DicomStudyViewerOnlineInfo info = new DicomStudyViewerOnlineInfo((DicomStudyViewer)viewer);
				infos.add(info);
				infos.addAll(info.getOnlineSubInfos());
			}
		}
		return infos;
	}

	@Override
	public Vector getPath() {
		// A one-element path places this group directly under Lorratec; ViewersAdvancedOnlineInfo
		// uses Lorratec, Viewers and so sits beneath it.
		Vector path = new Vector<>();
		path.addElement("Lorratec");
		return path;
	}
	
	@Override
	public String getName() {
		return "Viewers";
	}

	@Override
	public TableModel getTableModel() {
		return model;
	}

	@Override
	public int[] getColumnWidth() {
		return null;
	}



	@Override
	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol,Frame parentFrame) {
		JPopupMenu popupMenu = new JPopupMenu();
		// With zero or several selected rows the menu is returned empty.
		if(selectedRows.length == 1) {
			JMenuItem showMenuItem = new JMenuItem("Show this viewer");
			// The row may map to no viewer; show and close are then left out of the menu, while
			// the file actions below can still be added.
			final Viewer viewer = ((ViewersTableModel)model).getViewer(selectedRows[0]);
			showMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(viewer != null)
						viewer.toFront();
				}
			});
			if (viewer != null)
				popupMenu.add(showMenuItem);
			JMenuItem closeMenuItem = new JMenuItem("Close this viewer");
			closeMenuItem.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {
					if(viewer != null) {
						viewer.forceFinish();
						// After the viewer is forced to finish, the manager is notified with this
						// group so that listeners can refresh the list.
						OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(ViewersInfoGroup.this);
					}
	            }
				
			});
			if (viewer != null)
				popupMenu.add(closeMenuItem);
			// The file name depends on the clicked column as well as the row; a null or empty name
			// adds no file actions.
			String fileName = ((ViewersTableModel)model).getFileName(selectedRows[0],selectedCol);
			if(fileName != null && !fileName.isEmpty()) {
				File file = new File(fileName);
				popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
				popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
			}
		} 
		return popupMenu;
	}

	@Override
	public void onClicked(TableModel model, int[] selectedRows, int selectedCol) {
		for(int selectedRow : selectedRows) {
			final Viewer viewer = ((ViewersTableModel)model).getViewer(selectedRow);
			if(viewer != null) {
				// Briefly highlight the clicked viewer with a translucent overlay
				viewer.setGlassPane(new CustomGlassPane());
				viewer.getGlassPane().setVisible(true);
				// A one-shot Swing timer hides the overlay 500 ms later on the event thread.
				Timer timer = new Timer(500, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						viewer.getGlassPane().setVisible(false);
					}   
				});
				timer.setRepeats(false);
				timer.start();
			}
		}
	}
	
	public static class CustomGlassPane extends JComponent {
        @Override
        protected void paintComponent(Graphics g) {
            Rectangle clip = g.getClipBounds();
            // At 45% opacity the white over a black pixel gives a grey of about 115 out of 255
            // (0.45 × 255 ≈ 115), so the viewer stays visible beneath the overlay.
            Color alphaWhite = new Color(1.0f, 1.0f, 1.0f, 0.45f);
            g.setColor(alphaWhite);
            g.fillRect(clip.x,clip.y,clip.width,clip.height);
        }
    }
}
