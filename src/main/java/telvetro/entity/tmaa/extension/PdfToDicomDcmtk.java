/*
 * A singleton DCMTK import for PDF files: it names pdf2dcm.exe as the external process and passes
 * each file through unchanged, where the image variant may rotate it first.
 */
package telvetro.entity.tmaa.extension;

import com.drew.metadata.MetadataException;

import java.io.File;
import java.io.IOException;

/**
 * Class allowing to import PDF files with DCMTK
 * 
 */
public class PdfToDicomDcmtk extends FileToDicomDcmtk {

  private final static String IMG2DCM_PROCESS = "pdf2dcm.exe";

  private static final PdfToDicomDcmtk INSTANCE = new PdfToDicomDcmtk();

  private PdfToDicomDcmtk() {
  }

  public static PdfToDicomDcmtk getInstance() {
    return INSTANCE;
  }

  @Override
  public File postProcessFile(File file) throws IOException, MetadataException {
    // No preparation is needed, so the file given to the converter is the input file itself.
    return file;
  }

  @Override
  public String getProccess() {
    return IMG2DCM_PROCESS;
  }
}
