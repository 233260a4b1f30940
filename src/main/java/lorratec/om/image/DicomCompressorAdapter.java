/*
 * Do-nothing implementation of DicomCompressor. It stores only the coded-version string. Every
 * boolean method answers false, object-returning methods give null, void methods do nothing, and
 * the two codec methods from ICompressor throw UnsupportedOperationException. Subclasses override
 * just the operations they need.
 */
package lorratec.om.image;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import lorratec.em.image.CompressionDefinition;
import lorratec.em.image.Icodec;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.momo.Desplitter;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;

public class DicomCompressorAdapter implements DicomCompressor {

    /**
     * Needed because DicomCompressor extends Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only state. It is null until setVersionOfCoded is called, and it is not filled from
     * getDefaultCodedVersion, which returns null here.
     */
    private String versionOfCoded;

    @Override
    public void setVersionOfCoded(String str) {
        versionOfCoded = str;
    }

    @Override
    public String getVersionOfCoded() {
        return versionOfCoded;
    }

    /**
     * Returns false without writing to either stream, so callers see the coded version as not
     * generated.
     */
    @Override
    public boolean generateCodedVersionFromDicomInstance(ObjectOutputStream oos, RandomAccessFile rof, DicomInstance currentInstance) throws IOException, ImageNotSuitableForCompressionException {
        return false;
    }

    @Override
    public DicomInstance handleThisSlice(Object instr, int j, DicomInstance previousRes, boolean rebuildBufferArray) {
        return null;
    }

    /**
     * Refuses any Desplitter and does not store it, so getDesplitter keeps returning null and
     * isDesplitter false.
     */
    @Override
    public boolean setDesplitter(Desplitter d) {
        return false;
    }

    @Override
    public Desplitter getDesplitter() {
        return null;
    }

    @Override
    public void cancelDesplitter() { }

    @Override
    public void closeDesplitter() { }

    /**
     * All four instantiate overloads return without loading anything and never throw
     * DicomInstantiationException.
     */
    @Override
    public void instantiate(IControlable control, boolean showResult) throws DicomInstantiationException { }

    @Override
    public void instantiate(IControlable control, boolean showResult, boolean lazyMode) throws DicomInstantiationException { }

    @Override
    public void instantiate(IControlable control, boolean showResult, boolean lazyMode, HangingProtocolParam forcedViewerBounds, DMManager.DocumentLoadedCallback callback) throws DicomInstantiationException { }

    @Override
    public void instantiate(IControlable control, boolean showResult, boolean lazyMode, boolean onlyMammoData, HangingProtocolParam forcedViewerBounds, DMManager.DocumentLoadedCallback callback) throws DicomInstantiationException { }

    @Override
    public boolean isDesplitter() {
        return false;
    }

    @Override
    public boolean generateCodedVersion() throws IOException {
        return false;
    }

    @Override
    public boolean generateCodedVersion(CompressionDefinition compression) throws IOException {
        return false;
    }

    /**
     * Returns null rather than an empty array, so callers must check for null.
     */
    @Override
    public byte[] extractMainPart(ObjectInputStream oiss, boolean exportLocalCache) {
        return null;
    }

    @Override
    public boolean splitVersion(Vector versions, Vector names, File folder) {
        return false;
    }

    @Override
    public boolean changeIdAndSave(String folder) {
        return false;
    }

    @Override
    public void compress(CompressionDefinition compression) throws Exception { }

    @Override
    public String getDefaultCodedVersion() {
        return null;
    }

    /**
     * Unlike the other members, these fail immediately, so code reaching the codec through this
     * adapter gets an exception instead of a null value.
     */
    @Override
    public void createCodecV7(long[] positionOfImages, long positionOfDicomHeaders, byte[] compressedDicomHeaders) {
        throw new UnsupportedOperationException("createCodecV7");
    }

    @Override
    public Icodec getCodec() {
        throw new UnsupportedOperationException("getCodec");
    }
}
