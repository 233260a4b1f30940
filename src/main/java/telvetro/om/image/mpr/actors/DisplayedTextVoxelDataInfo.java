/*
 * Builds a magenta overlay line that describes the volume behind an MPR slice: its three voxel
 * dimensions, its per-axis pixel size and its resize factor. getText gets the slice's filter
 * through getFilter, takes the voxel data from that filter and appends each part after the
 * getTitle prefix. Both helpers are public and can be overridden. The line takes part only when
 * the base actor accepts it, the slice is not in special paint mode and the debug axis-info switch
 * is on.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceFilter;
import telvetro.om.image.mpr.MprPixelSizeManager;
import telvetro.om.image.mpr.VoxelData;
import telvetro.om.image.mpr.workspaces.MprDebug;
import telvetro.vtk.interfaces.lorratec.MatrixTools;

public class DisplayedTextVoxelDataInfo extends DisplayedTextActor
{
	public DisplayedTextVoxelDataInfo(final MprImageWindowSlice imageSlice, final DisplayedTextList.Corner corner)
	{
		this(imageSlice, corner, 0.0f);
	}

	public DisplayedTextVoxelDataInfo(final MprImageWindowSlice imageSlice, final DisplayedTextList.Corner corner, final float priority)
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
		// With no slice there is no text. Every other path returns a StringBuilder, not a String.
		if (getImageSlice() == null)
		{
			return null;
		}
		final MprImageWindowSlice mprSlice = (MprImageWindowSlice) imageSlice;
		final MprImageWindowSliceFilter filter = getFilter(mprSlice);
		final StringBuilder text = new StringBuilder(getTitle());

		// There are three outcomes. No filter gives "Voxel data: -". A filter without voxel data
		// gives the bare title. A 512x512x200 volume gives "Voxel data: 512x512x200 Pixel size:
		// ... Resize factor: ...".
		if (filter != null)
		{
			final VoxelData voxelData = filter.getVoxelData();

			if (voxelData != null)
			{
				text.append(voxelData.getXSize());
				text.append("x");
				text.append(voxelData.getYSize());
				text.append("x");
				text.append(voxelData.getZSize());
				text.append(" ");
				text.append("Pixel size: ");
				final MprPixelSizeManager pixelSizeManager = voxelData.getPixelSizeManager();
				text.append(MatrixTools.toString(pixelSizeManager.getPixelSize().getArray(), "%.3f"));
				// This space and the leading space of the next literal leave two spaces before
				// "Resize factor:".
				text.append(" ");
				text.append(" Resize factor: ");
				// The factor is rounded to one decimal, so 0.25 prints as 0.3.
				text.append(String.format("%.1f", voxelData.getPixelSizeResizeFactor()));
			}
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
		return "Voxel data: ";
	}

	@Override
	public boolean isValid()
	{
		if (!super.isValid())
		{
			return false;
		}

		// Special paint mode hides the text even when the base test passes.
		return !getImageSlice().specialPaintMode;
	}

	@Override
	public boolean isVisible()
	{
		// Visibility depends on the debug axis-info flag, as interpreted by defaultIsVisible.
		return defaultIsVisible(MprDebug.isDisplayAxisInfo());
	}

	@Override
	public DisplayedTextList.Corner getCorner()
	{
		return getCornerForMammo(super.getCorner());
	}

	@Override
	public Cursor getActorCursor(MouseEvent e)
	{
		// The hand cursor is returned for every mouse event over the text.
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}
}
