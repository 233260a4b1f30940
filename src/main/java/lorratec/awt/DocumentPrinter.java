package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

import lorratec.util.Language;

/**
 * Prints the content of an editor pane on as many pages as needed, at a chosen scale and font
 * size, with an optional header and footer on each page; the pages can be previewed first.
 */
public class DocumentPrinter
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Font size of the printed text. The header and footer use two less, at least 6. It is read
	 * when a printable first lays out its copy.
	 */
	private int printSize = 10;
	/**
	 * Must be above zero, since the page size is divided by it. At 0.5 the text is laid out twice
	 * as wide as the page and printed at half size.
	 */
	private double resizeScale = 1.0;

	/**
	 * @param size the font size of the printed text
	 */
	public void setPrintSize(int size)
	{
		this.printSize = size;
	}

	public double getResizeScale()
	{
		return resizeScale;
	}

	/**
	 * @param scale the scale of the printed document, 1 for its natural size
	 */
	public void setResizeScale(double scale)
	{
		this.resizeScale = scale;
	}

	/**
	 * Prints the content of the pane, after the print dialog.
	 */
	public void print(JEditorPane pane)
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		// Direct printing has no header or footer.
		job.setPrintable(new DocumentPrintable(pane, null, null));
		if (job.printDialog())
		{
			try
			{
				job.print();
			}
			catch (PrinterException e)
			{
				LOGGER.error("Printing failed", e);
			}
		}
	}

	/**
	 * Shows the pages as they would be printed, with a button to print them.
	 *
	 * @param owner the owner of the preview
	 * @param pane the pane whose content is printed
	 * @param header a text at the top of each page, null for none
	 * @param footer a text at the bottom of each page, null for none
	 */
	public void preview(Component owner, final JEditorPane pane, String header, String footer)
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		// The preview always uses the default page format, whatever paper is later chosen in the
		// print dialog.
		PageFormat format = job.defaultPage();
		DocumentPrintable printable = new DocumentPrintable(pane, header, footer);

		JPanel pages = new JPanel();
		pages.setLayout(new javax.swing.BoxLayout(pages, javax.swing.BoxLayout.Y_AXIS));
		int width = (int) format.getWidth();
		int height = (int) format.getHeight();
		try
		{
			// At most 200 pages are previewed; the loop stops at the first page that does not
			// exist.
			for (int page = 0; page < 200; page++)
			{
				// Page units are 1/72 inch, so each image has one pixel per point. A TYPE_INT_RGB
				// image starts black, hence the white fill.
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, width, height);
				int result = printable.print(g, format, page);
				g.dispose();
				if (result != Printable.PAGE_EXISTS)
				{
					break;
				}
				JLabel label = new JLabel(new ImageIcon(image));
				label.setBorder(javax.swing.BorderFactory.createLineBorder(Color.GRAY));
				pages.add(label);
			}
		}
		catch (PrinterException e)
		{
			LOGGER.error("Print preview failed", e);
			return;
		}

		// The owner may be the window itself or a component inside one.
		Window window = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		final JDialog dialog = new JDialog(window, Language.translate("Print preview"));
		JButton printButton = new JButton(Language.translate("Print"));
		printButton.addActionListener(e -> {
			// A new printable makes a new copy of the pane, which picks up the current print size.
			dialog.dispose();
			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setPrintable(new DocumentPrintable(pane, header, footer));
			if (printJob.printDialog())
			{
				try
				{
					printJob.print();
				}
				catch (PrinterException ex)
				{
					LOGGER.error("Printing failed", ex);
				}
			}
		});
		JButton close = new JButton(Language.translate("Close"));
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(printButton);
		buttons.add(close);
		JScrollPane scroll = new JScrollPane(pages);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		// Allows 40 extra for the scroll bar and borders, and limits the height to 800.
		scroll.setPreferredSize(new Dimension(width + 40, Math.min(height + 20, 800)));
		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Lays a copy of the pane out at the printed width and cuts it into pages.
	 */
	private final class DocumentPrintable implements Printable
	{
		private final JEditorPane source;
		private final String header;
		private final String footer;
		/**
		 * Made on first use and reused for every page of this printable.
		 */
		private JEditorPane copy;

		private DocumentPrintable(JEditorPane source, String header, String footer)
		{
			this.source = source;
			this.header = header;
			this.footer = footer;
		}

		private JEditorPane layout(double width)
		{
			if (copy == null)
			{
				copy = new JEditorPane();
				copy.setContentType(source.getContentType());
				// Without this property, setFont would not apply to HTML content.
				copy.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
				copy.setFont(source.getFont().deriveFont((float) printSize));
				copy.setText(source.getText());
				copy.setEditable(false);
			}
			// Laid out first at a very large height so the text wraps only at the width. The
			// height is then cut to the preferred one, so the pane height is the full document
			// height.
			copy.setSize((int) width, Integer.MAX_VALUE / 2);
			copy.setSize((int) width, copy.getPreferredSize().height);
			return copy;
		}

		@Override
		public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException
		{
			Graphics2D g = (Graphics2D) graphics;
			Font font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(6, printSize - 2));
			int lineHeight = g.getFontMetrics(font).getHeight();
			double top = format.getImageableY() + (header != null ? lineHeight + 4 : 0);
			double bottom = format.getImageableY() + format.getImageableHeight() - (footer != null ? lineHeight + 4 : 0);
			// Page height in pane units. 600 points of body at scale 0.5 hold 1200 pane pixels.
			double pageHeight = (bottom - top) / resizeScale;
			JEditorPane pane = layout(format.getImageableWidth() / resizeScale);
			// For a pane 2500 high and a page height of 1000, pages 0 to 2 exist, and page 3 would
			// start at 3000, past the end.
			if (pageIndex * pageHeight >= pane.getHeight())
			{
				return NO_SUCH_PAGE;
			}
			g.setFont(font);
			g.setColor(Color.BLACK);
			if (header != null)
			{
				g.drawString(header, (int) format.getImageableX(), (int) format.getImageableY() + lineHeight);
			}
			if (footer != null)
			{
				// The footer baseline sits 2 points above the bottom of the imageable area.
				g.drawString(footer, (int) format.getImageableX(),
						(int) (format.getImageableY() + format.getImageableHeight()) - 2);
			}
			// The translate, clip and scale are made on a copy, so the header, the footer and the
			// caller's graphics are not affected.
			Graphics2D content = (Graphics2D) g.create();
			try
			{
				// The order matters. The clip is set in page units before scaling, and the last
				// shift is in pane units after scaling, moving up by the pages already printed.
				content.translate(format.getImageableX(), top);
				content.clipRect(0, 0, (int) format.getImageableWidth(), (int) (bottom - top));
				content.scale(resizeScale, resizeScale);
				content.translate(0, -pageIndex * pageHeight);
				pane.print(content);
			}
			finally
			{
				content.dispose();
			}
			return PAGE_EXISTS;
		}
	}
}
