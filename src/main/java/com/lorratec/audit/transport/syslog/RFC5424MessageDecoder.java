/*
 * Decodes one inbound buffer into an RFC5424Message by reading the header fields in RFC 5424
 * order, each followed by a single space, and keeping every byte after the structured data as the
 * payload. The version must be 1 and the structured data must be the nil value '-'. Fields are
 * read through RFC5424Util; a null timestamp string is carried as a null timestamp, otherwise it
 * is parsed with ZonedDateTime.parse.
 */
package com.lorratec.audit.transport.syslog;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.time.ZonedDateTime;
import java.util.List;

import org.slf4j.Logger;

public class RFC5424MessageDecoder extends ByteToMessageDecoder {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SYSLOG_AUDIT);

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> objects) {
        // An empty buffer only logs a warning and adds no message to the output list.
        if (buffer.readableBytes() < 1) {
            LOGGER.warn("Received empty message from {}", context.channel().remoteAddress());
            return;
        }

        RFC5424Message.Builder builder = RFC5424Message.Builder.create();

        // <PRI>
        RFC5424Util.expect(buffer, '<');
        int pri = RFC5424Util.readDigit(buffer);
        // 191 is the highest valid PRI: facility 23 times 8 plus severity 7.
        if (pri < 0 || pri > 191) {
            throw new DecoderException("Invalid PRI value " + pri);
        }
        // Severity is lowest 3 bits (00000111)
        int facility = pri / 8;
        // PRI 85 gives facility 10 and severity 5; the enum constant at that ordinal is taken, so
        // enum order must match the numeric codes.
        int severity = pri % 8;
        builder.facility(RFC5424Message.Facility.values()[facility]);
        builder.severity(RFC5424Message.Severity.values()[severity]);
        RFC5424Util.expect(buffer, '>');

        // VERSION
        byte version = buffer.readByte();
        if (version != '1') {
            throw new DecoderException("Expected a version 1 syslog message, got " + version);
        }

        // SP
        RFC5424Util.expect(buffer, ' ');

        // TIMESTAMP
        String timeStampString = RFC5424Util.readStringToSpace(buffer, true);
        ZonedDateTime timestamp;
        if (timeStampString == null) {
            timestamp = null;
        } else {
            // Throws DateTimeParseException on a malformed value; the text must carry an offset or
            // zone.
            timestamp = ZonedDateTime.parse(timeStampString);
        }
        builder.timestamp(timestamp);
        // SP
        RFC5424Util.expect(buffer, ' ');

        // HOSTNAME
        builder.hostname(RFC5424Util.readStringToSpace(buffer, true));

        // SP
        RFC5424Util.expect(buffer, ' ');

        // APPLICATION-NAME
        builder.applicationName(RFC5424Util.readStringToSpace(buffer, true));

        // SP
        RFC5424Util.expect(buffer, ' ');

        // PROCESSID
        builder.processId(RFC5424Util.readStringToSpace(buffer, true));

        // SP
        RFC5424Util.expect(buffer, ' ');

        // MSGID
        builder.messageId(RFC5424Util.readStringToSpace(buffer, true));

        // SP
        RFC5424Util.expect(buffer, ' ');

        // STRUCTURED DATA
        RFC5424Util.expect(buffer, '-');

        // SP
        RFC5424Util.expect(buffer, ' ');

        int length = buffer.readableBytes();
        // The slice shares memory with the inbound buffer; retain() keeps it alive after
        // ByteToMessageDecoder releases its cumulation, and the extra reference then belongs to
        // whoever consumes the message.
        builder.payload(buffer.slice(buffer.readerIndex(), length).retain());
        // Skip what we read
        buffer.skipBytes(length);

        // The whole buffer has been consumed by now, so Netty does not call decode again on the
        // same bytes.
        objects.add(builder.build());
    }

}
