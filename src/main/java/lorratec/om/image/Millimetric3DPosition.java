/*
 * Holds a 3D position in millimetres as three Double coordinates and maps it to a voxel index in
 * an ImageWindow's MPR image stack. The slice index comes from the z offset to the first MPR image
 * divided by the signed slice gap; x and y are then converted against that slice.
 */
package lorratec.om.image;

import lorratec.util.DicomUtilities;
import lorratec.util.geometry.VoxelPosition3D;

public class Millimetric3DPosition extends Position3D<Double>
{
	public Millimetric3DPosition(double x, double y, double z)
	{
		super(x, y, z);
	}

	public Millimetric3DPosition(VoxelPosition3D p)
	{
		this(p.getX(), p.getY(), p.getZ());
	}

	public Pixel3DPosition toPixelPosition(ImageSliceViewer viewer)
	{
		if (viewer instanceof ImageWindow)
		{
			ImageWindow window = (ImageWindow) viewer;
			dicomImage mprImages[] = window.getBaseDisplayedStudy().getMprImages();
			int posx = 0;
			int posy = 0;
			// Example: first image at z 10, gap 2.5, ascending order, z 15 gives (15 - 10) / 2.5 =
			// 2. With descending order the gap is negated, so z 5 gives 2. At least one MPR image
			// must exist.
			int posz = (int) Math.round((getZ() - mprImages[0].getImagePositionZ()) / (window.getGapBetweenSlices() * (window.isAscendingOnZ() ? 1 : -1)));
			// Outside the stack x and y stay 0, but the out-of-range z index is still returned.
			if ((posz >= 0) && (posz < mprImages.length))
			{
				final dicomImage zImage = mprImages[posz];
				posx = DicomUtilities.getPixelXCoord(getX(), zImage);
				posy = DicomUtilities.getPixelYCoord(getY(), zImage);
			}

			return new Pixel3DPosition(posx, posy, posz);
		}
		// Any viewer other than an ImageWindow gets the origin.
		return new Pixel3DPosition(0, 0, 0);
	}

	@Override
	public String toString()
	{
		return "Millimetric3DPosition[" + getX() + "," + getY() + "," + getZ() + "]";
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(!(o instanceof Millimetric3DPosition))
		{
			return false;
		}

		Millimetric3DPosition that = (Millimetric3DPosition)o;

		// Double.equals compares bit patterns, so 0.0 and -0.0 differ and NaN equals NaN, which
		// keeps equals consistent with hashCode.
		if(!getX().equals(that.getX()))
		{
			return false;
		}
		if(!getY().equals(that.getY()))
		{
			return false;
		}
		return getZ().equals(that.getZ());

	}

	@Override
	public int hashCode()
	{
		int result;
		result = getX().hashCode();
		result = 31 * result + getY().hashCode();
		result = 31 * result + getZ().hashCode();
		return result;
	}
}
