/*
 * DICOM compressor contract, adding to ICompressor and Serializable the operations that produce
 * coded versions of a document, attach and release a Desplitter, instantiate the document with
 * optional lazy loading and viewer bounds, and split or re-save it.
 */
package lorratec.om.image;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Vector;

import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.momo.Desplitter;
import lorratec.momo.ICompressor;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;

/**
 * Main interface for the many dicompxl compressors
 *
 */


public interface DicomCompressor extends ICompressor, Serializable {

    /**
     * The coded-version string is stored and read back through this pair.
     */
    void setVersionOfCoded(String version);
    String getVersionOfCoded();
    /**
     * Writes the coded form of one instance to the given streams. It declares
     * ImageNotSuitableForCompressionException for instances that cannot be compressed.
     */
    boolean generateCodedVersionFromDicomInstance(ObjectOutputStream oos, RandomAccessFile rof, DicomInstance currentInstance) throws IOException, ImageNotSuitableForCompressionException;
    DicomInstance handleThisSlice(Object instr, int j, DicomInstance previousRes, boolean rebuildBufferArray);
    boolean setDesplitter(Desplitter d);
    Desplitter getDesplitter();
    void cancelDesplitter();
    void closeDesplitter();
    /**
     * The instantiate overloads add, in turn, lazy loading, forced viewer bounds from a hanging
     * protocol together with a load callback, and the onlyMammoData flag.
     */
    void instantiate(IControlable control, boolean showResult) throws DicomInstantiationException;
    void instantiate(IControlable control, boolean showResult, boolean lazyMode) throws DicomInstantiationException;
    void instantiate(IControlable control, boolean showResult, boolean lazyMode, HangingProtocolParam forcedViewerBounds, DMManager.DocumentLoadedCallback callback) throws DicomInstantiationException;
    void instantiate(IControlable control, boolean showResult, boolean lazyMode, boolean onlyMammoData, HangingProtocolParam forcedViewerBounds, DMManager.DocumentLoadedCallback callback) throws DicomInstantiationException;
    boolean isDesplitter();
    boolean generateCodedVersion() throws IOException;
    /**
     * The overload without a CompressionDefinition sits beside getDefaultCodedVersion, which names
     * the version produced when none is chosen.
     */
    boolean generateCodedVersion(CompressionDefinition compression) throws IOException;
    byte[] extractMainPart(ObjectInputStream oiss, boolean exportLocalCache);
    boolean splitVersion(Vector versions, Vector names, File folder);
    boolean changeIdAndSave(String folder);
    void compress(CompressionDefinition compression)throws Exception;
    String getDefaultCodedVersion();
}
