// Stand-in for Xuggler (com.xuggle.xuggler.IContainer): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * A media file opened with FFmpeg, to read its packets or to write encoded ones. All times of the container and of
 * seeks on stream -1 are in microseconds.
 */
public class IContainer {

	/**
	 * What a container is opened for.
	 */
	public enum Type {
		READ, WRITE
	}

	/** Seek to the key frame at or before the time. */
	public static final int SEEK_FLAG_BACKWARDS = avformat.AVSEEK_FLAG_BACKWARD;
	/** Seek to any frame, key frame or not. */
	public static final int SEEK_FLAG_ANY = avformat.AVSEEK_FLAG_ANY;

	private static final int IO_BUFFER_SIZE = 32768;
	/** Files read through {@link #open(RandomAccessFile, Type, IContainerFormat, boolean, boolean)}, by I/O token. */
	private static final Map<Long, RandomAccessFile> FILES = new ConcurrentHashMap<>();
	private static final FileRead FILE_READ = new FileRead();
	private static final FileSeek FILE_SEEK = new FileSeek();

	static {
		// FFmpeg prints only real errors on the console.
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
	}

	private AVFormatContext context;
	private Type type;
	private String url;
	private IContainerFormat format;
	private final List<IStream> streams = new ArrayList<>();
	private AVIOContext fileIO;
	private Pointer fileToken;
	private boolean headerWritten;
	private boolean trailerWritten;

	private IContainer() {
	}

	/**
	 * Makes a container that is not opened yet.
	 */
	public static IContainer make() {
		return new IContainer();
	}

	AVFormatContext getAVFormatContext() {
		return context;
	}

	/**
	 * Opens a file (or any URL FFmpeg knows) to read, reading its stream information, or to write, in the format its
	 * name tells.
	 *
	 * @param url the file
	 * @param type READ or WRITE
	 * @param format not used: the format is found from the data or the name
	 * @param streamsCanBeAddedDynamically not used
	 * @param queryStreamMetaData not used: the stream information is always read, FFmpeg needs it for sizes and
	 * pixel formats
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int open(String url, Type type, IContainerFormat format, boolean streamsCanBeAddedDynamically,
			boolean queryStreamMetaData) {
		if (context != null || url == null) {
			return -1;
		}
		AVFormatContext ctx = new AVFormatContext(null);
		int ret;
		if (type == Type.READ) {
			ret = avformat.avformat_open_input(ctx, url, null, (AVDictionary) null);
			if (ret >= 0) {
				ret = avformat.avformat_find_stream_info(ctx, (PointerPointer<?>) null);
				if (ret < 0) {
					avformat.avformat_close_input(ctx);
				}
			}
		} else {
			ret = avformat.avformat_alloc_output_context2(ctx, null, null, url);
			if (ret >= 0 && (ctx.oformat().flags() & avformat.AVFMT_NOFILE) == 0) {
				AVIOContext pb = new AVIOContext(null);
				ret = avformat.avio_open(pb, url, avformat.AVIO_FLAG_WRITE);
				if (ret < 0) {
					avformat.avformat_free_context(ctx);
				} else {
					ctx.pb(pb);
				}
			}
		}
		if (ret < 0) {
			return ret;
		}
		opened(ctx, type, url);
		return ret;
	}

	/**
	 * Opens a file for reading through a {@link RandomAccessFile}, from where its file pointer stands; FFmpeg's seeks
	 * go to absolute positions of the file.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int open(RandomAccessFile file, Type type, IContainerFormat format,
			boolean streamsCanBeAddedDynamically, boolean queryStreamMetaData) {
		// Only reading works here: WRITE gives -1, while Xuggler can also write through a
		// RandomAccessFile.
		if (context != null || file == null || type != Type.READ) {
			return -1;
		}
		Pointer token = new IntPointer(1);
		FILES.put(token.address(), file);
		BytePointer buffer = new BytePointer(avutil.av_malloc(IO_BUFFER_SIZE)).capacity(IO_BUFFER_SIZE);
		AVIOContext io = avformat.avio_alloc_context(buffer, IO_BUFFER_SIZE, 0, token, FILE_READ, null, FILE_SEEK);
		AVFormatContext ctx = avformat.avformat_alloc_context();
		ctx.pb(io);
		int ret = avformat.avformat_open_input(ctx, (String) null, null, (AVDictionary) null);
		if (ret >= 0) {
			ret = avformat.avformat_find_stream_info(ctx, (PointerPointer<?>) null);
			if (ret < 0) {
				avformat.avformat_close_input(ctx);
			}
		}
		fileIO = io;
		fileToken = token;
		if (ret < 0) {
			freeFileIO();
			return ret;
		}
		opened(ctx, type, "file:" + file);
		return ret;
	}

	private void opened(AVFormatContext ctx, Type type, String url) {
		this.context = ctx;
		this.type = type;
		this.url = url;
		this.headerWritten = false;
		this.trailerWritten = false;
		format = new IContainerFormat(ctx.iformat(), ctx.oformat());
		addNewStreams();
	}

	/** Makes the streams that FFmpeg knows of and that have none here yet. */
	private void addNewStreams() {
		for (int i = streams.size(); i < context.nb_streams(); i++) {
			streams.add(new IStream(this, context.streams(i), null));
		}
	}

	private void freeFileIO() {
		if (fileIO != null) {
			avutil.av_free(fileIO.buffer());
			avformat.avio_context_free(fileIO);
			FILES.remove(fileToken.address());
			fileIO = null;
			fileToken = null;
		}
	}

	/** True while the container is open. */
	public synchronized boolean isOpened() {
		return context != null;
	}

	/** The file or URL opened. */
	public synchronized String getURL() {
		return url;
	}

	/** The format of the file; its names are null while nothing was opened for reading. */
	public synchronized IContainerFormat getContainerFormat() {
		return format != null ? format : new IContainerFormat(null, null);
	}

	public synchronized int getNumStreams() {
		return streams.size();
	}

	/** The stream at this index, or null when there is none. */
	public synchronized IStream getStream(long index) {
		return index >= 0 && index < streams.size() ? streams.get((int) index) : null;
	}

	/** Time of the first frame in microseconds, or {@link Global#NO_PTS}. */
	public synchronized long getStartTime() {
		return context != null ? context.start_time() : Global.NO_PTS;
	}

	/** Duration in microseconds, or {@link Global#NO_PTS}. */
	public synchronized long getDuration() {
		return context != null ? context.duration() : Global.NO_PTS;
	}

	/** Size of the file in bytes as it stands now, or -1 when not known. */
	public synchronized long getFileSize() {
		if (context == null || context.pb() == null || context.pb().isNull()) {
			return -1;
		}
		return avformat.avio_size(context.pb());
	}

	/** The metadata of the file (title, encoder...). */
	public synchronized IMetaData getMetaData() {
		return new IMetaData(context != null ? context.metadata() : null);
	}

	/**
	 * Reads the next packet of any stream into the given packet.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number at end of file or on error
	 */
	public synchronized int readNextPacket(IPacket packet) {
		AVPacket av = packet.getAVPacket();
		avcodec.av_packet_unref(av);
		packet.setComplete(false, packet.getTimeBase());
		if (context == null || type != Type.READ) {
			return -1;
		}
		int ret = avformat.av_read_frame(context, av);
		if (ret < 0) {
			return ret;
		}
		addNewStreams();
		packet.setComplete(true, streams.get(av.stream_index()).readTimeBase);
		return ret;
	}

	/**
	 * Seeks to a time between min and max, as near ts as can be. Times are in the stream's time base, in
	 * microseconds for stream -1. The decoders of the streams forget what they held.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int seekKeyFrame(int streamIndex, long minTimeStamp, long timeStamp, long maxTimeStamp, int flags) {
		if (context == null || type != Type.READ) {
			return -1;
		}
		int ret = avformat.avformat_seek_file(context, streamIndex, minTimeStamp, timeStamp, maxTimeStamp, flags);
		flushCoders(ret);
		return ret;
	}

	/**
	 * Seeks to the key frame near a time (in the stream's time base, in microseconds for stream -1). The decoders of
	 * the streams forget what they held.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int seekKeyFrame(int streamIndex, long timeStamp, int flags) {
		if (context == null || type != Type.READ) {
			return -1;
		}
		int ret = avformat.av_seek_frame(context, streamIndex, timeStamp, flags);
		flushCoders(ret);
		return ret;
	}

	private void flushCoders(int seekResult) {
		if (seekResult >= 0) {
			for (IStream s : streams) {
				s.getStreamCoder().flushBuffers();
			}
		}
	}

	/**
	 * Adds a stream written with the given encoder to a container opened for writing, before its header is written.
	 *
	 * @return the new stream, or null when none can be added
	 */
	public synchronized IStream addNewStream(ICodec codec) {
		if (context == null || type != Type.WRITE || headerWritten || codec == null) {
			return null;
		}
		AVStream st = avformat.avformat_new_stream(context, null);
		if (st == null || st.isNull()) {
			return null;
		}
		IStream stream = new IStream(this, st, codec);
		streams.add(stream);
		return stream;
	}

	/**
	 * Adds a stream whose packets are copied as they are from a stream read, before the header is written.
	 *
	 * @return the new stream, or null when none can be added
	 */
	public synchronized IStream addNewStream(IStream copied) {
		if (context == null || type != Type.WRITE || headerWritten || copied == null) {
			return null;
		}
		AVStream st = avformat.avformat_new_stream(context, null);
		if (st == null || st.isNull() || avcodec.avcodec_parameters_copy(st.codecpar(), copied.getAVStream().codecpar()) < 0) {
			return null;
		}
		st.codecpar().codec_tag(0);
		st.time_base(copied.getAVStream().time_base());
		IStream stream = new IStream(this, st, null);
		streams.add(stream);
		return stream;
	}

	/**
	 * Writes the file header, once the coders of all streams are open.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int writeHeader() {
		if (context == null || type != Type.WRITE || headerWritten) {
			return -1;
		}
		int ret = avformat.avformat_write_header(context, (AVDictionary) null);
		headerWritten = ret >= 0;
		return ret;
	}

	/**
	 * Writes an encoded packet to its stream, after the header.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int writePacket(IPacket packet) {
		if (!headerWritten || trailerWritten || context == null || !packet.isComplete()) {
			return -1;
		}
		AVPacket av = packet.getAVPacket();
		IStream stream = getStream(av.stream_index());
		if (stream == null) {
			return -1;
		}
		avcodec.av_packet_rescale_ts(av, packet.getTimeBase().toAVRational(), stream.getAVStream().time_base());
		return avformat.av_interleaved_write_frame(context, av);
	}

	/**
	 * Writes the end of the file (its index...) after the last packet.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int writeTrailer() {
		if (context == null || !headerWritten || trailerWritten) {
			return -1;
		}
		trailerWritten = true;
		return avformat.av_write_trailer(context);
	}

	/**
	 * Closes the coders of the streams and the file; a file written is ended first. Closing a closed container does
	 * nothing.
	 *
	 * @return 0 or more on success, a negative FFmpeg error number else
	 */
	public synchronized int close() {
		if (context == null) {
			return 0;
		}
		int ret = 0;
		for (IStream s : streams) {
			s.getStreamCoder().close();
		}
		if (type == Type.READ) {
			avformat.avformat_close_input(context);
			freeFileIO();
		} else {
			if (headerWritten && !trailerWritten) {
				ret = writeTrailer();
			}
			if ((context.oformat().flags() & avformat.AVFMT_NOFILE) == 0) {
				int closed = avformat.avio_closep(context.pb());
				ret = ret < 0 ? ret : closed;
			}
			avformat.avformat_free_context(context);
		}
		context = null;
		format = null;
		streams.clear();
		return ret;
	}

	/**
	 * Gives the container's FFmpeg memory back: closes it.
	 */
	public void delete() {
		close();
	}

	/** Reads a {@link RandomAccessFile} for FFmpeg. */
	private static class FileRead extends Read_packet_Pointer_BytePointer_int {
		FileRead() {
			retainReference();
		}

		@Override
		public int call(Pointer token, BytePointer buffer, int size) {
			try {
				byte[] bytes = new byte[size];
				int n = FILES.get(token.address()).read(bytes, 0, size);
				if (n <= 0) {
					return avutil.AVERROR_EOF;
				}
				buffer.put(bytes, 0, n);
				return n;
			} catch (IOException | RuntimeException e) {
				return avutil.AVERROR_EXTERNAL;
			}
		}
	}

	/** Moves in a {@link RandomAccessFile} for FFmpeg, or tells its size. */
	private static class FileSeek extends Seek_Pointer_long_int {
		FileSeek() {
			retainReference();
		}

		@Override
		public long call(Pointer token, long offset, int whence) {
			try {
				RandomAccessFile file = FILES.get(token.address());
				switch (whence & ~avformat.AVSEEK_FORCE) {
					case avformat.AVSEEK_SIZE:
						return file.length();
					case 0: // SEEK_SET
						break;
					case 1: // SEEK_CUR
						offset += file.getFilePointer();
						break;
					case 2: // SEEK_END
						offset += file.length();
						break;
					default:
						return -1;
				}
				file.seek(offset);
				return offset;
			} catch (IOException | RuntimeException e) {
				return -1;
			}
		}
	}
}
