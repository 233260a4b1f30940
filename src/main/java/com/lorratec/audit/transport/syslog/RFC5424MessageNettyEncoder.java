/*
 * Serializes an RFC5424Message into RFC 5424 text: PRI, version 1, an ISO offset timestamp,
 * hostname, application name, process id, message id, nil structured data and the content,
 * separated by single spaces. The text is built in a temporary buffer first so its byte length is
 * known before anything goes to out; above 1024 bytes the length and a space are written as a
 * prefix, in the style of octet-counting framing.
 */
package com.lorratec.audit.transport.syslog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.time.format.DateTimeFormatter;

public class RFC5424MessageNettyEncoder extends MessageToByteEncoder<RFC5424Message> {

	@Override
	protected void encode(ChannelHandlerContext channelHandlerContext, RFC5424Message rfc5424Message, ByteBuf out) throws Exception {
		ByteBuf msg = Unpooled.buffer();
		// <PRI>
		msg.writeCharSequence("<", RFC5424Util.DEFAULT_CHARSET);
		// Facility ordinal shifted left by three bits OR the severity ordinal, the inverse of the
		// decoder: ordinals 10 and 5 give 85.
		int pri = rfc5424Message.getFacility().ordinal() << 3 | rfc5424Message.getSeverity().ordinal();
		msg.writeCharSequence(Integer.toString(pri), RFC5424Util.DEFAULT_CHARSET);
		msg.writeCharSequence(">", RFC5424Util.DEFAULT_CHARSET);

		msg.writeCharSequence(Character.toString('1'), RFC5424Util.DEFAULT_CHARSET); // write <VERS>
		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP

		// ISO_OFFSET_DATE_TIME writes the numeric offset without a bracketed zone id.
		String ts = rfc5424Message.getTimestamp().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		msg.writeCharSequence(ts, RFC5424Util.DEFAULT_CHARSET); // write <TIMESTAMP>
		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP

		msg.writeCharSequence(rfc5424Message.getHostname(), RFC5424Util.DEFAULT_CHARSET); // write <HOSTNAME>
		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP

		msg.writeCharSequence(rfc5424Message.getApplicationName(), RFC5424Util.DEFAULT_CHARSET); // write <APP-NAME>
		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP

		msg.writeCharSequence(rfc5424Message.getProcessId(), RFC5424Util.DEFAULT_CHARSET); // write <PROCID>
		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP

		msg.writeCharSequence(rfc5424Message.getMessageId(), RFC5424Util.DEFAULT_CHARSET); // <MSGID>
		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP

		msg.writeCharSequence("-", RFC5424Util.DEFAULT_CHARSET);		// no elements

		msg.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP
		// The content is decoded to a String and re-encoded with the same charset, so bytes that
		// are not valid in that charset come out replaced.
		msg.writeCharSequence(rfc5424Message.content().toString(RFC5424Util.DEFAULT_CHARSET), RFC5424Util.DEFAULT_CHARSET); // content
		int size = msg.readableBytes();
		// A 1500-byte message goes out as "1500 " followed by the bytes; one of 1024 bytes or
		// fewer goes out with no prefix.
		if (size > 1024) {
			String sizeStr = Integer.toString(size);
			out.writeCharSequence(sizeStr, RFC5424Util.DEFAULT_CHARSET); // size

			out.writeCharSequence(Character.toString(' '), RFC5424Util.DEFAULT_CHARSET); // SP
		}
		out.writeBytes(msg);
	}

}
