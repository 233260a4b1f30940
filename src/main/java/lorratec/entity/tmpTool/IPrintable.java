package lorratec.entity.tmpTool;

import java.awt.Dimension;
import java.awt.Graphics;

import lorratec.util.properties.PropertiesObjects;

public interface IPrintable extends IExportable {
	/**
	 * Return codes of print(): whether the requested page was drawn.
	 */
	public static final int PAGE_EXISTS = 0;
	public static final int NO_SUCH_PAGE = 1;

	/**
	 * Returns PAGE_EXISTS or NO_SUCH_PAGE for pageIndex, so callers can loop until NO_SUCH_PAGE.
	 */
	public int print(Graphics graphics, Dimension size, int resolution,
			int pageIndex, ExportFormat exportFormat, PropertiesObjects context)
			throws PublisherException;

	/**
	 * Page count for the given page size and resolution; it can differ for other sizes or
	 * resolutions.
	 */
	public int getPrintedPagesCount(Dimension size, int resolution, ExportFormat exportFormat)
			throws PublisherException;

	/**
	 * gets the resolution to be used in print (in DPI) for the printing of this
	 * printable
	 * 
	 * @param pageAreaInPoints
	 *            The space affected to this printable
	 * @param exportFormat
	 *            The format in which this printable will be exported
	 * @return -1 if there are several possible resolutions: it will be the
	 *         resolution given by the system, otherwise the resolution as an
	 *         int.
	 */
	public int getOptimalResolution(Dimension pageAreaInPoints,
			ExportFormat exportFormat);
}
