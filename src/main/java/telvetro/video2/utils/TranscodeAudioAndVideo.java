/*
 * Command-line test tool that transcodes a media file through Xuggler's mediatool. A reader
 * decodes the source and passes the decoded data to its listeners, one of which is a writer that
 * encodes to the destination; the library picks the destination format from the file extension.
 * transcode also attaches a viewer window and prints its arguments, while transcode2 does neither.
 */
package telvetro.video2.utils;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.io.File;

import lorratec.runtime.ExitCode;

import telvetro.video2.launchers.GetContainerInfo;

/**
 * This Class is for test purpose
 *
 */
public class TranscodeAudioAndVideo {

    public static void main(String[] args) {

        // Too few arguments and a missing source both exit with ExitCode.OK.
        if (args.length < 2) {
            System.out.println("To perform a simple media transcode.  The destination format will be guessed from the file extention.");
            System.out.println("");
            System.out.println("   TranscodeAudioAndVideo <source-file> <destination-file>");
            System.out.println("");
            System.out.println("The destination type will be guess from the supplied file extsion.");
            System.exit(ExitCode.OK.getExitCode());
        }

        File source = new File(args[0]);
        if (!source.exists()) {
            System.out.println("Source file does not exist: " + source);
            System.exit(ExitCode.OK.getExitCode());
        }

        transcode(args[0], args[1]);

    }

    public static void transcode(String pSourceUrl, String pDestinationUrl) {
        System.out.printf("transcode %s -> %s\n", pSourceUrl, pDestinationUrl);
        IMediaReader reader = ToolFactory.makeReader(pSourceUrl);

        reader.addListener(ToolFactory.makeViewer(true));
        reader.addListener(ToolFactory.makeWriter(pDestinationUrl, reader));

        boolean printed = false;
        // readPacket returns null while reading succeeds, so the loop runs until the end of input
        // or an error. Container details are printed once, after the first packet.
        while (reader.readPacket() == null) {
            if (!printed) {
                printed = true;
                GetContainerInfo.printInfo(reader.getContainer(), "test file");
            }
        }
    }

    public static void transcode2(String pSourceUrl, String pDestinationUrl) {

        IMediaReader reader = ToolFactory.makeReader(pSourceUrl);

        reader.addListener(ToolFactory.makeWriter(pDestinationUrl, reader));

        boolean printed = false;
        while (reader.readPacket() == null) {
            if (!printed) {
                printed = true;
                GetContainerInfo.printInfo(reader.getContainer(), "test file");
            }
        }
    }
}
