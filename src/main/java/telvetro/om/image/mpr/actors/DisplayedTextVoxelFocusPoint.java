/*
 * Displays the slice's focus point as a magenta overlay: "Voxel position: " followed by its
 * coordinates, or "-" when the slice has none. A popup trigger on the text opens a one-item menu.
 * Its "Set parameters..." entry builds a form dialog with six fields, Rx, Ry, Rz, Tx, Ty and Tz,
 * filled from the reslice axes held in the slice filter's parameters. Like the other debug texts,
 * it takes part only while the debug axis-info switch is on and the slice is not in special paint
 * mode, and its corner goes through getCornerForMammo.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import lorratec.awt.AbstractFormDialog;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.workspaces.MprDebug;
import telvetro.vtk.interfaces.lorratec.MatrixTools;

public class DisplayedTextVoxelFocusPoint extends DisplayedTextActor
{
	public DisplayedTextVoxelFocusPoint(final MprImageWindowSlice imageSlice, final DisplayedTextList.Corner corner)
	{
		this(imageSlice, corner, 0.0f);
	}

	public DisplayedTextVoxelFocusPoint(final MprImageWindowSlice imageSlice, final DisplayedTextList.Corner corner, final float priority)
	{
		super(imageSlice, corner, priority);

		setPainter(new DisplayedTextBasicPainter(this)
		{
			@Override
			public Color getColor()
			{
				return Color.MAGENTA;
			}
		});
	}

	@Override
	public Object getText()
	{
		// Returns null without a slice. After this check the slice is cast to MprImageWindowSlice,
		// so any other slice type fails here.
		if (getImageSlice() == null)
		{
			return null;
		}
		final MprImageWindowSlice mprSlice = (MprImageWindowSlice) imageSlice;
		final VoxelPosition3D focusPoint = mprSlice.getFocusPoint();
		final MprImageWindowSliceFilter filter = getFilter(mprSlice);
		VoxelData voxelData = null;
		PixelPosition3D pixelPosition = null;

		if (filter != null)
		{
			voxelData = filter.getVoxelData();
		}

		final StringBuilder text = new StringBuilder(getTitle());

		// Each coordinate is formatted with %6.1f and padded to six characters, so 34.5 becomes "
		// 34.5" and 7.25 becomes "   7.3".
		if (focusPoint != null)
		{
			text.append(MatrixTools.toString(focusPoint.getArray(), "%6.1f"));
		}
		else
		{
			text.append("-");
		}

		return text;
	}

	public MprImageWindowSliceFilter getFilter(final MprImageWindowSlice mprSlice)
	{
		return mprSlice.getFilter();
	}

	public String getTitle()
	{
		return "Voxel position: ";
	}

	@Override
	public boolean isValid()
	{
		if (!super.isValid())
		{
			return false;
		}

		// The text is hidden while the slice is in special paint mode.
		return !getImageSlice().specialPaintMode;
	}

	@Override
	public boolean isVisible()
	{
		return defaultIsVisible(MprDebug.isDisplayAxisInfo());
	}

	@Override
	public DisplayedTextList.Corner getCorner()
	{
		return getCornerForMammo(super.getCorner());
	}

	/**
	 * Both press and release are checked because AWT reports the popup trigger on press on some
	 * platforms and on release on others. Events already consumed by another handler are ignored.
	 */
	private MouseAdapter mouseListener = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!e.isConsumed() && e.isPopupTrigger())
			{
				onPopup(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (!e.isConsumed() && e.isPopupTrigger())
			{
				onPopup(e);
			}
		}
	};

	@Override
	public MouseListener getMouseListener()
	{
		// The same listener instance, created with the actor, is returned on every call.
		return mouseListener;
	}

	@Override
	public Cursor getActorCursor(MouseEvent e)
	{
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	/**
	 * The viewer and slice are cast to the MPR types, and the dialog reads the filter's parameters
	 * at once. This therefore needs an MprImageWindow viewer and a slice whose filter has
	 * parameters. The result code is read after setVisible returns.
	 */
	private void onEnterCoordinates()
	{
		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

		final VoxelResliceAxesDialog dlg = new VoxelResliceAxesDialog((MprImageWindow) imageSliceViewer, (MprImageWindowSlice) getImageSlice());
		dlg.setVisible(true);

		if (dlg.getResultCode() == VoxelResliceAxesDialog.RESULT_OK)
		{
			final MprImageWindowSlice imageSlice = (MprImageWindowSlice) getImageSlice();
		}
	}

	/**
	 * Form for the six reslice-axis values. It keeps the axes object taken from the slice's filter
	 * parameters when constructed, and it creates its text fields in initDialog.
	 */
	private class VoxelResliceAxesDialog extends AbstractFormDialog
	{
		VoxelResliceAxes voxelResliceAxes;
		private JTextField rxField;
		private JTextField ryField;
		private JTextField rzField;
		private JTextField txField;
		private JTextField tyField;
		private JTextField tzField;

		public VoxelResliceAxesDialog(final MprImageWindow viewer, final MprImageWindowSlice slice)
		{
			super(viewer, Language.translate("Enter voxel reslice axes parameters"));
			this.voxelResliceAxes = slice.getFilter().getParam().getVoxelResliceAxes();
		}

		@Override
		protected void initDialog()
		{
			// Adds six label/value pairs in the fixed order Rx, Ry, Rz, Tx, Ty, Tz, then copies
			// the stored axes into them.
			super.initDialog();
			rxField = new JTextField();
			ryField = new JTextField();
			rzField = new JTextField();
			txField = new JTextField();
			tyField = new JTextField();
			tzField = new JTextField();
			addLabel(new JLabel("Rx="));
			addValue(rxField);
			addLabel(new JLabel("Ry="));
			addValue(ryField);
			addLabel(new JLabel("Rz="));
			addValue(rzField);
			addLabel(new JLabel("Tx="));
			addValue(txField);
			addLabel(new JLabel("Ty="));
			addValue(tyField);
			addLabel(new JLabel("Tz="));
			addValue(tzField);

			setParameters(voxelResliceAxes);
		}

		@Override
		protected boolean validateInput() throws Exception
		{
			boolean valid = true;

			return valid;
		}

		/**
		 * Each field is written only if it already exists, so a call before initDialog has created
		 * the fields changes nothing. Every value goes through formatNumber with the argument 1.
		 */
		public void setParameters(final VoxelResliceAxes axes)
		{
			if (rxField != null)
			{
				rxField.setText(StringUtilities.formatNumber(axes.getRx(), 1));
			}
			if (ryField != null)
			{
				ryField.setText(StringUtilities.formatNumber(axes.getRy(), 1));
			}
			if (rzField != null)
			{
				rzField.setText(StringUtilities.formatNumber(axes.getRz(), 1));
			}
			if (txField != null)
			{
				txField.setText(StringUtilities.formatNumber(axes.getTx(), 1));
			}
			if (tyField != null)
			{
				tyField.setText(StringUtilities.formatNumber(axes.getTy(), 1));
			}
			if (tzField != null)
			{
				tzField.setText(StringUtilities.formatNumber(axes.getTz(), 1));
			}
		}
	}

	/**
	 * Builds a fresh menu on each trigger. Its one item opens the parameter dialog.
	 */
	private void onPopup(MouseEvent e)
	{
		JPopupMenu menu = new JPopupMenu();
		JMenuItem menuItem;
		// Coordinates parameters
		menuItem = new JMenuItem(Language.translate("Set parameters") + "...");
		menuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onEnterCoordinates();
			}
		});
		menu.add(menuItem);
		// Display menu
		if (menu.getComponentCount() > 0)
		{
			// Marks the event consumed, so handlers that skip consumed events, like the listener
			// checks above, leave it alone.
			e.consume();
			// The menu opens just under the text. Bounds at (10, 20) with height 15 place it at
			// (10, 35), passed to show relative to the slice.
			Point location = getBounds().getLocation();
			location.y = location.y + getBounds().height;
			menu.show(getImageSlice(), (int) (location.getX()), (int) (location.getY()));
		}
	}
}
