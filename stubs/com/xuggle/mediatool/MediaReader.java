// Stand-in for Xuggler (com.xuggle.mediatool.MediaReader): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads a file with an {@link IContainer} and decodes its video streams; the packets of its audio streams go as they
 * are to the writers among its listeners, other streams are skipped.
 */
class MediaReader implements IMediaReader {

	private final String url;
	private final IContainer container = IContainer.make();
	private final List<IMediaListener> listeners = new CopyOnWriteArrayList<>();
	private final IPacket packet = IPacket.make();
	private boolean wasOpened;

	MediaReader(String url) {
		this.url = url;
	}

	@Override
	public IContainer getContainer() {
		return container;
	}

	@Override
	public boolean addListener(IMediaListener listener) {
		return listeners.add(listener);
	}

	@Override
	public void open() {
		if (!container.isOpened()) {
			int ret = container.open(url, IContainer.Type.READ, null, false, true);
			if (ret < 0) {
				throw new RuntimeException("could not open " + url + ": " + IError.make(ret));
			}
		}
		wasOpened = true;
	}

	@Override
	public IError readPacket() {
		if (!wasOpened) {
			open();
		}
		int ret = container.readNextPacket(packet);
		if (ret < 0) {
			if (container.isOpened()) {
				drainDecoders();
				for (IMediaListener listener : listeners) {
					listener.onClose(() -> this);
				}
				container.close();
			}
			return IError.make(ret);
		}
		int index = packet.getStreamIndex();
		IStreamCoder coder = videoCoder(index);
		if (coder != null) {
			IVideoPicture picture = IVideoPicture.make(coder.getPixelType(), coder.getWidth(), coder.getHeight());
			int offset = 0;
			while (offset < packet.getSize()) {
				int used = coder.decodeVideo(picture, packet, offset);
				if (used < 0) {
					throw new RuntimeException("error " + used + " decoding video");
				}
				offset += used;
				if (picture.isComplete()) {
					dispatch(picture, index);
					picture = IVideoPicture.make(coder.getPixelType(), coder.getWidth(), coder.getHeight());
				}
			}
		} else if (container.getStream(index).getStreamCoder().getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
			// In this stub, audio packets are not decoded; they go undecoded only to MediaWriter
			// listeners. Xuggler's MediaReader decodes audio and hands the samples to every
			// listener.
			for (IMediaListener listener : listeners) {
				if (listener instanceof MediaWriter) {
					((MediaWriter) listener).onAudioPacket(this, packet);
				}
			}
		}
		return null;
	}

	/**
	 * The open decoder of a video stream, or null for a stream of another kind.
	 */
	private IStreamCoder videoCoder(int index) {
		IStream stream = container.getStream(index);
		if (stream == null || stream.getStreamCoder().getCodecType() != ICodec.Type.CODEC_TYPE_VIDEO) {
			return null;
		}
		IStreamCoder coder = stream.getStreamCoder();
		int ret = coder.open();
		if (ret < 0) {
			throw new RuntimeException("could not open the video decoder of stream " + index + " of " + url + ": "
					+ IError.make(ret));
		}
		return coder;
	}

	/** Hands out the pictures the decoders still hold at the end of the file. */
	private void drainDecoders() {
		IPacket empty = IPacket.make();
		for (int i = 0; i < container.getNumStreams(); i++) {
			IStreamCoder coder = container.getStream(i).getStreamCoder();
			if (coder.getCodecType() != ICodec.Type.CODEC_TYPE_VIDEO) {
				continue;
			}
			while (true) {
				IVideoPicture picture = IVideoPicture.make(coder.getPixelType(), coder.getWidth(), coder.getHeight());
				if (coder.decodeVideo(picture, empty, 0) < 0 || !picture.isComplete()) {
					break;
				}
				dispatch(picture, i);
			}
		}
	}

	private void dispatch(IVideoPicture picture, int streamIndex) {
		IVideoPictureEvent event = new IVideoPictureEvent() {
			@Override
			public IVideoPicture getPicture() {
				return picture;
			}

			@Override
			public int getStreamIndex() {
				return streamIndex;
			}
		};
		for (IMediaListener listener : listeners) {
			listener.onVideoPicture(event);
		}
	}
}
