package com.lorratec.core.config.model.objects;

/**
 * A DICOM entity (archive, modality...) as configured: its AE title and, for the entities that
 * this program connects to, the address and port.
 */
public class DicomEntityConfig {

	private final String aeTitle;

	private final String ip;

	private final int port;

	/**
	 * An entity known by its AE title only (e.g. a destination of a C-MOVE).
	 */
	public DicomEntityConfig(final String aeTitle) {
		// A null ip marks an entity known by AE title only; the port is then 0 and not printed.
		this(aeTitle, null, 0);
	}

	/**
	 * @param aeTitle the AE title
	 * @param ip the host (address or name) of the entity
	 * @param port the DICOM port of the entity
	 */
	public DicomEntityConfig(final String aeTitle, final String ip, final int port) {
		this.aeTitle = aeTitle;
		this.ip = ip;
		this.port = port;
	}

	public String getAETitle() {
		return aeTitle;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder("AET=").append(aeTitle);
		// Without an ip only the AE title is printed, e.g. "AET=ARCHIVE".
		if (ip != null) {
			text.append(" IP=").append(ip).append(" Port=").append(port);
		}
		return text.toString();
	}
}
