/*
 * Shows the reslice axes held in the slice filter's parameters as a magenta overlay, using the
 * text produced by VoxelResliceAxes.getInfo. A popup trigger on the text offers "Set
 * parameters...", which opens a form dialog prefilled with the axes' Rx, Ry, Rz, Tx, Ty and Tz
 * values. Display follows the same rules as the other debug axis texts: base validity, no special
 * paint mode, the debug axis-info switch, and a corner passed through getCornerForMammo.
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
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilterParam;
import telvetro.om.image.mpr.workspaces.MprDebug;

public class DisplayedTextVoxelResliceAxes extends DisplayedTextActor
{
	public DisplayedTextVoxelResliceAxes(final MprImageWindowSlice imageSlice, final DisplayedTextList.Corner corner)
	{
		this(imageSlice, corner, 0.0f);
	}

	public DisplayedTextVoxelResliceAxes(final MprImageWindowSlice imageSlice, final DisplayedTextList.Corner corner, final float priority)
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
		// Without a slice, a filter or filter parameters, the text is null. Unlike the other
		// texts, there is no "-" placeholder here.
		if (getImageSlice() == null)
		{
			return null;
		}
		StringBuilder text = null;
		final MprImageWindowSlice mprSlice = (MprImageWindowSlice) imageSlice;

		if (mprSlice.getFilter() != null && mprSlice.getFilter().getParam() != null)
		{
			final MprImageWindowSliceFilterParam filterParam = mprSlice.getFilter().getParam();
			// The whole line is the getInfo string with no title prefix. The axes object returned
			// by the parameters is used without a null check.
			text = new StringBuilder(filterParam.getVoxelResliceAxes().getInfo());
		}

		return text;
	}

	@Override
	public boolean isValid()
	{
		if (!super.isValid())
		{
			return false;
		}

		// Special paint mode hides the text even when the base actor is valid.
		return !getImageSlice().specialPaintMode;
	}

	@Override
	public boolean isVisible()
	{
		// Visible only when defaultIsVisible accepts the debug axis-info flag.
		return defaultIsVisible(MprDebug.isDisplayAxisInfo());
	}

	@Override
	public DisplayedTextList.Corner getCorner()
	{
		// The corner is the configured one after getCornerForMammo adjusts it.
		return getCornerForMammo(super.getCorner());
	}

	/**
	 * Press and release are both checked because platforms differ on which one carries the popup
	 * trigger. Events that are already consumed are ignored.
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
		return mouseListener;
	}

	@Override
	public Cursor getActorCursor(MouseEvent e)
	{
		// The hand cursor is returned for any mouse position over the text.
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	/**
	 * Opens the dialog on the current viewer and slice. The viewer must be an MprImageWindow and
	 * the slice's filter must have parameters, since both are cast or dereferenced at once.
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
	 * Field-per-value editor for the reslice axes. The axes reference is captured from the slice's
	 * filter parameters in the constructor.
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
			// The fields are created here, so setParameters can fill them only from this point on.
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
		 * Copies Rx to Tz into the matching fields through formatNumber with argument 1. Null
		 * fields are skipped, so a call before initDialog does nothing.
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
	 * Creates a new menu on each trigger and shows it below the text.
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
			// Consumed so that later handlers that check isConsumed ignore this event.
			e.consume();
			Point location = getBounds().getLocation();
			// Moving y down by the text height puts the menu under the text's bottom edge. For
			// example, bounds at y 40 with height 12 open it at y 52.
			location.y = location.y + getBounds().height;
			menu.show(getImageSlice(), (int) (location.getX()), (int) (location.getY()));
		}
	}
}
