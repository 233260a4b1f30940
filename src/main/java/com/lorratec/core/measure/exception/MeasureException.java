package com.lorratec.core.measure.exception;

import java.io.IOException;
import java.net.SocketException;
import java.rmi.RemoteException;

/**
 * A failure while storing or retrieving measures, with its kind so that the user can be told what
 * to do.
 */
public class MeasureException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Kind of failure.
	 */
	public enum Type {
		/** Any other failure. */
		GENERIC,
		/** The connection to the server was lost. */
		CON_LOST,
		/** A file could not be read or written. */
		FILE_IO,
		/** The data read is not in the expected format. */
		INVALID_FORMAT
	}

	private final Type type;

	public MeasureException(String message) {
		this(message, null, Type.GENERIC);
	}

	/**
	 * The kind is taken from the cause: a lost connection for remote and socket failures, a file
	 * failure for other I/O failures.
	 */
	public MeasureException(String message, Throwable cause) {
		this(message, cause, typeOf(cause));
	}

	public MeasureException(String message, Throwable cause, Type type) {
		super(message, cause);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	private static Type typeOf(Throwable cause) {
		for (Throwable t = cause; t != null; t = t.getCause()) {
			// RemoteException and SocketException are IOExceptions, so they are tested first. The
			// outermost match wins: an IOException wrapping a SocketException gives FILE_IO.
			if (t instanceof RemoteException || t instanceof SocketException) {
				return Type.CON_LOST;
			}
			if (t instanceof IOException) {
				return Type.FILE_IO;
			}
			// A wrapped MeasureException passes on its own kind.
			if (t instanceof MeasureException) {
				return ((MeasureException) t).getType();
			}
			// Stops on a throwable giving itself as cause, which would otherwise loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return Type.GENERIC;
	}
}
