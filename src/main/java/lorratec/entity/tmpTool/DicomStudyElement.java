/*
 * Session element that wraps a dicomStudy. getSessionImages wraps each of the study's sub-elements
 * in a SessionImage. When the study has none, it builds one blank image per slice, sized like the
 * study. getPropertyValue resolves property code 122 into that image list through a
 * VectorPropertiesAdapter and passes every other code to the parent class.
 */
package lorratec.entity.tmpTool;

import java.util.List;
import java.util.Vector;

import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

public class DicomStudyElement extends SessionElement
{

	/**
	 * @param dicomSt
	 */
	public DicomStudyElement(dicomStudy dicomSt, SessionDocument parent, Session session)
	{
		super(dicomSt, parent, session);
	}

	/**
	 * @return Returns the sessionImages.
	 */
	public List<IExportable> getSessionImages()
	{
		dicomStudy dicomSt = (dicomStudy) elmm;

		List<SessionImage> images = dicomSt.getSubElements();
		if (!images.isEmpty())
		{
			// New SessionImage wrappers are built on every call, so callers do not share
			// instances.
			return VectorUtilities.collect(images, new Operation()
			{
				@Override
				public Object perform(Object object)
				{
					return new SessionImage((dicomImage) object, DicomStudyElement.this, session);
				}
			});
		}
		else
		{
			// compatibility
			List<IExportable> result = new Vector<>();
			// For a study with 3 slices and no sub-elements, this produces images numbered 0, 1
			// and 2, each of size getXSize by getYSize.
			for (int i = 0; i < dicomSt.getNbSlices(); i++)
			{
				dicomImage image = DicomImageFactory.getInstance().getDicomImage(dicomSt.getXSize(), dicomSt.getYSize());
				image.number = i;
				result.add(new SessionImage(image, DicomStudyElement.this, session));
			}

			return result;
		}
	}

	@Override
	public List<IExportable> getSubElements()
	{
		return getSessionImages();
	}

	@Override
	public Object getPropertyValue(int[] propertyDescription, int position)
			throws PropertiesException
	{
		// When the property path is used up, the element itself is the resolved value.
		if (position >= propertyDescription.length)
			return this;
		switch (propertyDescription[position])
		{
			case 122: // sessionImages
				// The rest of the path, from position + 1, is resolved against the image list.
				return new VectorPropertiesAdapter<IExportable>(getSessionImages()).getPropertyValue(propertyDescription, position + 1);
		}
		return super.getPropertyValue(propertyDescription, position);
	}
}
