/*
 * Sets itself as a print job's only page and, once the user accepts the dialog, draws the image
 * into that page's printable area.
 */
package soltevan.grapher.math;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints an image on one page, scaled to fit the printable area and centred, after the print dialog.
 */
public class ImagePrinter implements Printable {
	private final BufferedImage image;

	public ImagePrinter(BufferedImage image) {
		this.image = image;
	}

	public void print() throws PrinterException {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Graphing Calculator 3D");
		job.setPrintable(this);

		// A cancelled dialog returns false, so nothing is printed.
		if (job.printDialog())
			job.print();
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		if (pageIndex > 0 || image == null)
			return NO_SUCH_PAGE;

		// The smaller ratio makes the whole image fit, enlarging small images too: a 936x600 image
		// on a 468x648 area scales by min(0.5, 1.08) = 0.5 to 468x300 and sits (648 - 300) / 2 =
		// 174 below the top.
		double scale = Math.min(pageFormat.getImageableWidth() / image.getWidth(),
				pageFormat.getImageableHeight() / image.getHeight());
		int width = (int) (image.getWidth() * scale);
		int height = (int) (image.getHeight() * scale);
		int x = (int) (pageFormat.getImageableX() + (pageFormat.getImageableWidth() - width) / 2);
		int y = (int) (pageFormat.getImageableY() + (pageFormat.getImageableHeight() - height) / 2);

		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, x, y, width, height, null);

		return PAGE_EXISTS;
	}
}
