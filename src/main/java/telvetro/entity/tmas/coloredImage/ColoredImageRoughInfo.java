/*
 * Describes one imported image or video file. readFrom fills defaults from the file, and for names
 * not ending in jpg, jpeg, tif or tiff it probes the content for a video stream. When one is
 * found, it records the frame count, an MPEG photometric interpretation and the video info. It
 * also carries a user comment and a rotation angle.
 */
package telvetro.entity.tmas.coloredImage;

import com.xuggle.xuggler.ICodec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

import lorratec.db.util_2;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmas.ICommentableRoughInfo;
import lorratec.entity.tmas.IRotatableRoughInfo;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.thisLorratecApplicationCommon;

import telvetro.video2.launchers.PlayerFactory;
import telvetro.video2.utils.VideoInfo;

public class ColoredImageRoughInfo extends RoughInfo implements IRotatableRoughInfo,
		ICommentableRoughInfo {

	static final long serialVersionUID = 3941802411225621850L;

	private String comment = "";

	private PhotometricInterpretation photometricInterpretation;

	private int angle = 0;

	/** video_Info is set only if the file read is a supported video */
	private VideoInfo video_Info;

	public ColoredImageRoughInfo() {
		// Ties this rough info to CreateADocument as the class that builds its documents.
		super(CreateADocument.class);
	}

	public ColoredImageRoughInfo(String st) {
		super(CreateADocument.class);
		// The result of readFrom is ignored, so a missing file leaves the object mostly unset.
		readFrom(st);
	}

	public boolean readFrom(String coded) {
		File f = new File(coded);
		// A missing path returns false before any field is set.
		if (!f.exists()) {
			return false;
		}
		setFileLength(f.length());
		setRealName(coded);
		setAcquisitionNumber(1);
		setDate(util_2.getStringFromCalendar(util_2.getCalendarFromMilliSeconds(f.lastModified()),
								   0));
		setDescriptor(coded);
		setImageNumber(1);
		setNumberOfInternalImages(1);

		// defaultModality allows user to change modality used for non-dicom import, for
		// example CT
		String defaultModality = thisLorratecApplicationCommon.getProperties(
				"import.multimedia.defaultModality","OT");
		setModality(defaultModality);
		setPrimaryIdValue(Language.translate("unknown"));
		setPatientName(Language.translate("unknown"));
		setSequenceNumber(1);

		// The suffix test is case-sensitive, so a name ending in JPG still goes through the video
		// probe below.
		if(coded.endsWith("jpg") || coded.endsWith("jpeg") ||
				coded.endsWith("tif") || coded.endsWith("tiff")) {
			return true;
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(coded, "r");
			VideoInfo videoInfo = PlayerFactory.getVideoInfo(raf);
			 // Only a stream whose codec type is video changes these fields, so other files keep
			 // one internal image.
			 if (videoInfo != null && ICodec.Type.CODEC_TYPE_VIDEO.equals(videoInfo.getCodec().getType())) {
				setNumberOfInternalImages(videoInfo.getFrameCount());
				this.setPhotometricInterpretation(PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION);
				setVideoInfo(videoInfo);
			}
		}

		catch (Throwable t) {
			// Probe errors are only logged, and the method still returns true.
			System_Out_Display.addSaveError(t);
		}
		finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					System_Out_Display.addSaveError(e);
				}
			}
		}

		return true;
	}

	public Calendar getAcquisitionDate() {
		// Returns the current time on each call, not a date taken from the file.
		return Calendar.getInstance();
	}

	@Override
	public String toString() {
		return "COLOR [" + getRealName() + ", date=" + getDate() + ", fileSize=" + getFileLength()
			+ "]";
	}

	@Override
	public int getRotateAngle() {
		return angle;
	}

	@Override
	public void setRotateAngle(int angle) {
		// Stores the value as given, without the reduction that rotate applies.
		this.angle = angle;
	}

	@Override
	public void rotate(int angleToRotate) {
		// Adds to the angle and reduces it by remainder, so 270 plus 180 gives 90, while a total
		// of -450 gives -90 because Java keeps the sign.
		angle += angleToRotate;
		angle %= 360;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public PhotometricInterpretation getPhotometricInterpretation() {
		return photometricInterpretation;
	}

	public void setPhotometricInterpretation(PhotometricInterpretation photometricInterpretation) {
		this.photometricInterpretation = photometricInterpretation;
	}

	/**
	 * @return the videoInfo
	 */
	public VideoInfo getVideoInfo() {
		return video_Info;
	}

	/**
	 * @param videoInfo the videoInfo to set
	 */
	public void setVideoInfo(VideoInfo videoInfo) {
		this.video_Info = videoInfo;
	}

}
