package lorratec.om.image;

/**
 * This class is a factory that allows to generate  dicomHeader that represent each frame of a dicom header containing multiple frames
 */
public class MultiFrameDicomHeaderBuilder {
    private final dicomHeader dicomHeader;

    /**
     * Returns null for a header with one frame or none, so callers must check for null before use.
     */
    public static MultiFrameDicomHeaderBuilder MultiFrameDicomHeaderBuilderFactory(dicomHeader dicomHeader) {
        int nbFrames = dicomHeader.getNumberOfFrames(); //TODO check dicom number of frame tag == 0028 0008

        //not a multiframe, nothing to do
        if (nbFrames <= 1) {
            return null;
        }

        return new MultiFrameDicomHeaderBuilder(dicomHeader);
    }

    private MultiFrameDicomHeaderBuilder(dicomHeader headerSeries) {
        // Works on a clone so later changes to the series header do not affect the frames built
        // here.
        dicomHeader = (dicomHeader) headerSeries.clone();
    }

    /**
     * Get a dicom header for a frame
     *
     * @param frameNb frame number to search
     * @return a clone of the original dicom header tagged with the frame number, or null if the frame does not exist
     */
    public dicomHeader getDicomHeaderForFrame(int frameNb) {
        // Frame numbers are zero based; negative values pass this test and are not rejected.
        if (frameNb < dicomHeader.getNumberOfFrames()) {
            dicomHeader dh = (dicomHeader) dicomHeader.clone();
            dicomTLV frameNbTlv = new dicomTLV();
            frameNbTlv.createFromString(2686976, "" + frameNb, DicomTlvTags.getDicomTlvDefinitionForPrivate(2686976).getValueRepresentation());
            // Old private elements of this group are removed first so each frame header carries
            // one frame number only.
            dh.removeTMPrivateBlockElements(frameNbTlv.getGroup());
            dh.addAPrivateTLV(frameNbTlv);
            return dh;
        }
        return null;
    }
}
