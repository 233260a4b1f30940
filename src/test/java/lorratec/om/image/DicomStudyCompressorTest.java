package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.ElObjects;
import lorratec.em.image.CompressionDefinition;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.BasicDownloadStrategy;

/**
 * The header of a stored image document (ReadDicomAndCompress), read back as the splitter reads it
 * (extractMainPart), has the length of the header in the file: the splitter reads the images after it.
 */
class DicomStudyCompressorTest {

	@Test
	void headerReadBackOfTwoImagesInZipHasTheStoredLength(@TempDir Path dir) throws Exception {
		Correspondancies.initialize(null, true);
		File file = dir.resolve("study.tme").toFile();
		dicomStudy ds = new dicomStudy();
		ds.setId("A.hos.1.fr.hospital.S.1");
		ds.setUrl("FILE:" + file);
		CompressionDefinition zip = new CompressionDefinition();
		zip.setCompressionType(2);
		((RandomAccessFile) ReadDicomAndCompress.openStreamAndWriteFirstInfo(zip, ds.getCompressor(), ds, 2).get(1)).close();

		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
			assertEquals(file.length(), ds.getCompressor().extractMainPart(ois, false).length);
		}
	}

	/**
	 * The second pass of an MR lossless document (the subbands reordered into a new file) fails on a
	 * stored file whose slices are cut off: the stored file stays, so the document is not lost.
	 */
	@Test
	void failedSubbandReorderKeepsTheStoredFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("study.tme.tmp").toFile();
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
			oos.writeObject("image.Lorratec.5");
			oos.writeObject(new byte[0]);
		}
		DicomStudyCompressor compressor = (DicomStudyCompressor) new dicomStudy().getCompressor();
		assertFalse(compressor.switchMRSubbandsOrder(file.getPath(), dir.resolve("study.tme").toString(), true));
		assertTrue(file.exists());
	}

	/**
	 * A stored DICOM objects element saved again under a new path: the new file is the coded
	 * version (read back as the element's), and the stored file keeps its length.
	 */
	@Test
	void objectsSavedUnderANewPathAreReadBackThere(@TempDir Path dir) throws Exception {
		File file = dir.resolve("objects.tme").toFile();
		File copy = dir.resolve("copy.tme").toFile();
		ElObjects el = new ElObjects();
		el.setId("A.hos.1.fr.hospital.O.1");
		el.setUrl(file.getPath());
		el.getCompressor().generateCodedVersion();
		long length = file.length();

		assertTrue(el.getCompressor().changeIdAndSave(copy.getPath()));
		assertEquals(length, file.length());
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(copy))) {
			assertEquals(length, el.getCompressor().extractMainPart(ois, false).length);
		}
	}

	/**
	 * A decompression stopped (forceFinish) while its spy thread does not run (here never started,
	 * as when it has already ended): the caller goes on instead of waiting for the spy forever.
	 */
	@Test
	void forceFinishOfASpyNotRunningReturns() throws Exception {
		dssParam param = new dssParam(new dicomStudy());
		param.setStartStudySpy(false);
		param.setOpenViewer(false);
		param.setDownloadStrategy(new BasicDownloadStrategy());
		dicomStudySpy dss = new dicomStudySpy(param, null);
		Thread caller = new Thread(dss::forceFinish);
		caller.setDaemon(true);
		caller.start();
		caller.join(5000);
		assertFalse(caller.isAlive());
	}

	/**
	 * A slice whose decompression task runs out of memory stops the decompression as an out of
	 * memory does: its controlers read as stopped.
	 */
	@Test
	void outOfMemoryInASliceTaskLocksTheAbort() throws Exception {
		dicomStudy ds = new dicomStudy();
		ds.setDmRef(new DocMM());
		dssParam param = new dssParam(ds);
		param.setStartStudySpy(false);
		param.setOpenViewer(false);
		param.setDownloadStrategy(new BasicDownloadStrategy());
		dicomStudySpy dss = new dicomStudySpy(param, null) {
			@Override
			public boolean handleSlice(DicomOriginated ds, dicomStudy displayStudy, int offset, WindowSpy dws, Object input, int num, int nbRes) {
				throw new OutOfMemoryError("slice");
			}
		};
		dss.refresh(new byte[0], 0);
		dss.run();
		assertEquals(0, dss.getControlersState());
	}

	/** A stored video whose plain copy is gone is extracted from the stored file into a folder that does not exist yet. */
	@Test
	void storedVideoIsExtractedIntoANewFolder(@TempDir Path dir) throws Exception {
		Correspondancies.initialize(null, true);
		thisLorratecApplication.setProperty("localTempPath", dir.toString());
		File video = dir.resolve("clip.mp4").toFile();
		IMediaWriter writer = ToolFactory.makeWriter(video.getPath());
		writer.addVideoStream(0, 0, 64, 48);
		for (int i = 0; i < 5; i++) {
			writer.encodeVideo(0, new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR), i * 40L, TimeUnit.MILLISECONDS);
		}
		writer.close();
		ElBundle bundle = new ElBundle();
		bundle.setId("A.hos.1.fr.hospital.B.1");
		bundle.setUrl(dir.resolve("clip.tme").toString());
		bundle.setOriginalFileName("clip.mp4");
		assertTrue(bundle.getCompressor().generateCodedVersion(BundleCompressor.NO_COMPRESSION, video));

		File extracted = bundle.getCompressor().generateTempUncompressedFile(dir.resolve("export").toFile(), "clip.mp4", null);
		assertEquals(video.length(), extracted == null ? -1 : extracted.length());
	}
}
