// Stand-in for Java Advanced Imaging (JAI): the operations of the JAI registry that this project
// uses, computed on Java2D rasters and decoded with ImageIO.
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.jai.operator.CompositeDescriptor;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

/**
 * Builds the rendering of an operation from its name, the renderings of its sources and its
 * parameters.
 */
final class Operators {

	private Operators() {
	}

	static PlanarImage create(String opName, PlanarImage[] src, Vector<Object> p, RenderingHints hints, JAI jai) {
		switch (opName.toLowerCase(Locale.ROOT)) {
			case "scale":
				return new Scale(src[0], number(p, 0, 1f), number(p, 1, 1f), number(p, 2, 0f), number(p, 3, 0f),
						(Interpolation) param(p, 4, Interpolation.getInstance(Interpolation.INTERP_NEAREST)), hints, jai);
			case "translate":
				return new Scale(src[0], 1, 1, number(p, 0, 0f), number(p, 1, 0f),
						(Interpolation) param(p, 2, Interpolation.getInstance(Interpolation.INTERP_NEAREST)), hints, jai);
			case "transpose":
				return new Transpose(src[0], (TransposeType) param(p, 0, null), hints, jai);
			case "lookup":
				return new Lookup(src[0], (LookupTableJAI) param(p, 0, null), hints, jai);
			case "convolve":
				return new Convolve(src[0], (KernelJAI) param(p, 0, null), hints, jai);
			case "constant":
				return new Constant(Math.round(number(p, 0, 0f)), Math.round(number(p, 1, 0f)),
						(Number[]) param(p, 2, null), hints, jai);
			case "composite":
				return new Composite(src[0], src[1], (PlanarImage) param(p, 0, null), param(p, 1, null),
						(Boolean) param(p, 2, Boolean.FALSE), param(p, 3, CompositeDescriptor.NO_DESTINATION_ALPHA), hints,
						jai);
			case "xor":
			case "add":
				return new Dyadic(opName.toLowerCase(Locale.ROOT), src[0], src[1], hints, jai);
			case "multiplyconst":
				return new MultiplyConst(src[0], (double[]) param(p, 0, null), hints, jai);
			case "border":
				return new Border(src[0], (int) number(p, 0, 0f), (int) number(p, 1, 0f), (int) number(p, 2, 0f),
						(int) number(p, 3, 0f),
						(BorderExtender) param(p, 4, BorderExtender.createInstance(BorderExtender.BORDER_ZERO)), hints, jai);
			case "crop":
				return new Crop(src[0], new Rectangle2D.Float(number(p, 0, 0f), number(p, 1, 0f), number(p, 2, 0f),
						number(p, 3, 0f)).getBounds(), hints, jai);
			case "fileload":
				// The decode parameter at index 1 is never read, and decoding goes through
				// ImageIO, so only formats that ImageIO has a reader for will load; JAI hands that
				// parameter to its own codecs instead.
				return fileLoad((String) param(p, 0, null), (Boolean) param(p, 2, Boolean.TRUE));
			case "stream":
				// Only the stream at index 0 is read, and ImageIO decodes it; JAI also accepts a
				// decode parameter here and uses its own codecs. A stream that no ImageIO reader
				// recognises gives an IllegalArgumentException.
				return decode((InputStream) param(p, 0, null));
			case "awtimage":
				return PlanarImage.wrapRenderedImage(toBufferedImage((Image) param(p, 0, null)));
			default:
				throw new IllegalArgumentException("JAI: operation \"" + opName + "\" is not available");
		}
	}

	private static Object param(Vector<Object> p, int index, Object defaultValue) {
		Object value = index < p.size() ? p.get(index) : null;
		return value != null ? value : defaultValue;
	}

	private static float number(Vector<Object> p, int index, float defaultValue) {
		return ((Number) param(p, index, defaultValue)).floatValue();
	}

	private static BorderExtender extender(RenderingHints hints, int defaultType) {
		Object e = hints == null ? null : hints.get(JAI.KEY_BORDER_EXTENDER);
		return e instanceof BorderExtender ? (BorderExtender) e : BorderExtender.createInstance(defaultType);
	}

	// ---------------------------------------------------------------- sources

	private static PlanarImage fileLoad(String fileName, boolean checkFileLocally) {
		File file = new File(fileName);
		if (checkFileLocally && !file.canRead()) {
			throw new IllegalArgumentException("JAI: cannot read file " + fileName);
		}
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new IllegalArgumentException("JAI: no decoder for file " + fileName);
			}
			return PlanarImage.wrapRenderedImage(image);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static PlanarImage decode(InputStream stream) {
		try {
			BufferedImage image = ImageIO.read(stream);
			if (image == null) {
				throw new IllegalArgumentException("JAI: no decoder for the stream");
			}
			return PlanarImage.wrapRenderedImage(image);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!grabber.grabPixels()) {
				throw new IllegalArgumentException("JAI: the AWT image could not be read");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("JAI: interrupted while reading the AWT image", e);
		}
		int w = grabber.getWidth();
		int h = grabber.getHeight();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
		return bi;
	}

	// ---------------------------------------------------------------- geometry

	/** Scale about the origin then translation; translate is a scale by 1. */
	private static final class Scale extends OpImage {
		private final PlanarImage src;
		private final double sx;
		private final double sy;
		private final double tx;
		private final double ty;
		private final Interpolation interp;
		private final BorderExtender ext;

		Scale(PlanarImage src, double sx, double sy, double tx, double ty, Interpolation interp,
				RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {src}, bounds(src, sx, sy, tx, ty), src.getSampleModel(), src.getColorModel(),
					hints, jai);
			this.src = src;
			this.sx = sx;
			this.sy = sy;
			this.tx = tx;
			this.ty = ty;
			this.interp = interp;
			this.ext = extender(hints, BorderExtender.BORDER_COPY);
		}

		private static Rectangle bounds(PlanarImage src, double sx, double sy, double tx, double ty) {
			if (sx <= 0 || sy <= 0) {
				throw new IllegalArgumentException("JAI: scale factors must be positive: " + sx + ", " + sy);
			}
			int x0 = (int) Math.ceil(src.getMinX() * sx + tx - 0.5);
			int y0 = (int) Math.ceil(src.getMinY() * sy + ty - 0.5);
			int x1 = (int) Math.ceil((src.getMinX() + src.getWidth()) * sx + tx - 0.5);
			int y1 = (int) Math.ceil((src.getMinY() + src.getHeight()) * sy + ty - 0.5);
			return new Rectangle(x0, y0, x1 - x0, y1 - y0);
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			int w = dst.getWidth();
			int h = dst.getHeight();
			int bands = dst.getNumBands();
			boolean nearest = interp.getWidth() == 1;
			int[] xi = new int[w];
			float[] xf = new float[w];
			int[] yi = new int[h];
			float[] yf = new float[h];
			// Destination pixel centres mapped back into the source.
			for (int i = 0; i < w; i++) {
				double u = (dst.getMinX() + i + 0.5 - tx) / sx - 0.5;
				xi[i] = (int) Math.floor(nearest ? u + 0.5 : u);
				xf[i] = nearest ? 0f : (float) (u - xi[i]);
			}
			for (int j = 0; j < h; j++) {
				double v = (dst.getMinY() + j + 0.5 - ty) / sy - 0.5;
				yi[j] = (int) Math.floor(nearest ? v + 0.5 : v);
				yf[j] = nearest ? 0f : (float) (v - yi[j]);
			}
			int extra = nearest ? 0 : 1;
			Rectangle region = new Rectangle(xi[0], yi[0], xi[w - 1] - xi[0] + 1 + extra, yi[h - 1] - yi[0] + 1 + extra);
			Raster s = src.getExtendedData(region, ext);
			double[] row0 = new double[region.width * bands];
			double[] row1 = new double[region.width * bands];
			int loaded0 = Integer.MIN_VALUE;
			int loaded1 = Integer.MIN_VALUE;
			double[] out = new double[w * h * bands];
			int o = 0;
			for (int j = 0; j < h; j++) {
				if (loaded0 != yi[j]) {
					if (loaded1 == yi[j]) {
						double[] t = row0;
						row0 = row1;
						row1 = t;
						loaded1 = Integer.MIN_VALUE;
					} else {
						s.getPixels(region.x, yi[j], region.width, 1, row0);
					}
					loaded0 = yi[j];
				}
				if (!nearest && loaded1 != yi[j] + 1) {
					s.getPixels(region.x, yi[j] + 1, region.width, 1, row1);
					loaded1 = yi[j] + 1;
				}
				for (int i = 0; i < w; i++) {
					int c = (xi[i] - region.x) * bands;
					for (int b = 0; b < bands; b++) {
						if (nearest) {
							out[o++] = row0[c + b];
						} else {
							out[o++] = interp.interpolate(row0[c + b], row0[c + bands + b], row1[c + b],
									row1[c + bands + b], xf[i], yf[j]);
						}
					}
				}
			}
			storePixels(dst, out);
		}
	}

	/** Flips and quarter turns; ROTATE_90 turns clockwise. */
	private static final class Transpose extends OpImage {
		private final PlanarImage src;
		private final TransposeType type;

		Transpose(PlanarImage src, TransposeType type, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {src}, bounds(src, type), src.getSampleModel(), src.getColorModel(), hints, jai);
			this.src = src;
			this.type = type;
		}

		private static boolean swapsAxes(TransposeType type) {
			return type == TransposeDescriptor.ROTATE_90 || type == TransposeDescriptor.ROTATE_270;
		}

		private static Rectangle bounds(PlanarImage src, TransposeType type) {
			if (type == null) {
				throw new IllegalArgumentException("JAI: transpose needs a TransposeType");
			}
			return swapsAxes(type) ? new Rectangle(src.getMinX(), src.getMinY(), src.getHeight(), src.getWidth())
					: src.getBounds();
		}

		/** Source position, relative to the source origin, of the relative destination pixel. */
		private int[] sourceOf(int dx, int dy) {
			int sw = src.getWidth();
			int sh = src.getHeight();
			if (type == TransposeDescriptor.FLIP_HORIZONTAL) {
				return new int[] {sw - 1 - dx, dy};
			} else if (type == TransposeDescriptor.FLIP_VERTICAL) {
				return new int[] {dx, sh - 1 - dy};
			} else if (type == TransposeDescriptor.ROTATE_90) {
				return new int[] {dy, sh - 1 - dx};
			} else if (type == TransposeDescriptor.ROTATE_180) {
				return new int[] {sw - 1 - dx, sh - 1 - dy};
			} else {
				// A type that matches none of the four cases above reads as a quarter turn
				// counter-clockwise here. JAI also defines diagonal and antidiagonal flips, which
				// mirror the image across a diagonal instead.
				return new int[] {sw - 1 - dy, dx};
			}
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			int w = dst.getWidth();
			int h = dst.getHeight();
			int bands = dst.getNumBands();
			int dx0 = dst.getMinX() - getMinX();
			int dy0 = dst.getMinY() - getMinY();
			int[] a = sourceOf(dx0, dy0);
			int[] c = sourceOf(dx0 + w - 1, dy0 + h - 1);
			Rectangle region = new Rectangle(src.getMinX() + Math.min(a[0], c[0]), src.getMinY() + Math.min(a[1], c[1]),
					Math.abs(a[0] - c[0]) + 1, Math.abs(a[1] - c[1]) + 1);
			double[] in = src.getData(region).getPixels(region.x, region.y, region.width, region.height, (double[]) null);
			double[] out = new double[w * h * bands];
			int o = 0;
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					int[] s = sourceOf(dx0 + i, dy0 + j);
					int k = ((s[1] + src.getMinY() - region.y) * region.width + s[0] + src.getMinX() - region.x) * bands;
					for (int b = 0; b < bands; b++) {
						out[o++] = in[k + b];
					}
				}
			}
			storePixels(dst, out);
		}
	}

	/** Adds a border around the source, filled by the extender. */
	private static final class Border extends OpImage {
		private final PlanarImage src;
		private final BorderExtender ext;

		Border(PlanarImage src, int left, int right, int top, int bottom, BorderExtender ext, RenderingHints hints,
				JAI jai) {
			super(new PlanarImage[] {src}, new Rectangle(src.getMinX() - left, src.getMinY() - top,
					src.getWidth() + left + right, src.getHeight() + top + bottom), src.getSampleModel(),
					src.getColorModel(), hints, jai);
			this.src = src;
			this.ext = ext;
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			dst.setRect(src.getExtendedData(dst.getBounds(), ext));
		}
	}

	/** The part of the source inside a rectangle, at its own position. */
	private static final class Crop extends OpImage {
		private final PlanarImage src;

		Crop(PlanarImage src, Rectangle rect, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {src}, rect.intersection(src.getBounds()), src.getSampleModel(), src.getColorModel(),
					hints, jai);
			this.src = src;
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			dst.setRect(src.getData(dst.getBounds()));
		}
	}

	// ---------------------------------------------------------------- pixel values

	/** Maps every sample through a byte table; a one-band source with a several-band table gives several bands. */
	private static final class Lookup extends OpImage {
		private final PlanarImage src;
		private final LookupTableJAI table;

		Lookup(PlanarImage src, LookupTableJAI table, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {src}, src.getBounds(), lookupModel(src, table), null, hints, jai);
			this.src = src;
			this.table = table;
		}

		private static SampleModel lookupModel(PlanarImage src, LookupTableJAI table) {
			if (table == null) {
				throw new IllegalArgumentException("JAI: lookup needs a table");
			}
			int srcBands = src.getSampleModel().getNumBands();
			int bands = srcBands == 1 ? table.getNumBands() : srcBands;
			return createSampleModel(DataBuffer.TYPE_BYTE, src.getTileWidth(), src.getTileHeight(), bands);
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			Rectangle r = dst.getBounds();
			int srcBands = src.getSampleModel().getNumBands();
			int bands = dst.getNumBands();
			int tableBands = table.getNumBands();
			int[] in = src.getData(r).getPixels(r.x, r.y, r.width, r.height, (int[]) null);
			int[] out = new int[r.width * r.height * bands];
			int o = 0;
			for (int k = 0; k < in.length; k += srcBands) {
				for (int b = 0; b < bands; b++) {
					out[o++] = table.lookup(tableBands == 1 ? 0 : b, in[k + (srcBands == 1 ? 0 : b)]);
				}
			}
			dst.setPixels(r.x, r.y, r.width, r.height, out);
		}
	}

	/** Weighted sum over the kernel window; the kernel is not mirrored. */
	private static final class Convolve extends OpImage {
		private final PlanarImage src;
		private final KernelJAI kernel;
		private final BorderExtender ext;

		Convolve(PlanarImage src, KernelJAI kernel, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {src}, src.getBounds(), src.getSampleModel(), src.getColorModel(), hints, jai);
			if (kernel == null) {
				throw new IllegalArgumentException("JAI: convolve needs a kernel");
			}
			this.src = src;
			this.kernel = kernel;
			this.ext = extender(hints, BorderExtender.BORDER_COPY);
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			int kw = kernel.getWidth();
			int kh = kernel.getHeight();
			int w = dst.getWidth();
			int h = dst.getHeight();
			int bands = dst.getNumBands();
			Rectangle region = new Rectangle(dst.getMinX() - kernel.getXOrigin(), dst.getMinY() - kernel.getYOrigin(),
					w + kw - 1, h + kh - 1);
			double[] in = src.getExtendedData(region, ext).getPixels(region.x, region.y, region.width, region.height,
					(double[]) null);
			double[] out = new double[w * h * bands];
			int o = 0;
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					for (int b = 0; b < bands; b++) {
						double sum = 0;
						for (int kj = 0; kj < kh; kj++) {
							int rowStart = ((j + kj) * region.width + i) * bands + b;
							for (int ki = 0; ki < kw; ki++) {
								sum += kernel.getElement(ki, kj) * in[rowStart + ki * bands];
							}
						}
						out[o++] = sum;
					}
				}
			}
			storePixels(dst, out);
		}
	}

	/** An image of one value per band, of the type of the values. */
	private static final class Constant extends OpImage {
		private final double[] values;

		Constant(int width, int height, Number[] values, RenderingHints hints, JAI jai) {
			super(new PlanarImage[0], new Rectangle(0, 0, width, height), constantModel(width, height, values), null,
					hints, jai);
			this.values = new double[values.length];
			for (int b = 0; b < values.length; b++) {
				// Byte values are unsigned samples, so (byte) 200 stays 200.
				this.values[b] = values[b] instanceof Byte ? values[b].byteValue() & 0xFF : values[b].doubleValue();
			}
		}

		private static SampleModel constantModel(int width, int height, Number[] values) {
			if (values == null || values.length == 0) {
				throw new IllegalArgumentException("JAI: constant needs band values");
			}
			int type;
			if (values[0] instanceof Byte) {
				type = DataBuffer.TYPE_BYTE;
			} else if (values[0] instanceof Short) {
				type = DataBuffer.TYPE_SHORT;
			} else if (values[0] instanceof Integer) {
				type = DataBuffer.TYPE_INT;
			} else if (values[0] instanceof Float) {
				type = DataBuffer.TYPE_FLOAT;
			} else {
				type = DataBuffer.TYPE_DOUBLE;
			}
			return createSampleModel(type, Math.max(1, width), Math.max(1, height), values.length);
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			int n = dst.getWidth() * dst.getHeight();
			int bands = values.length;
			double[] out = new double[n * bands];
			for (int k = 0; k < out.length; k++) {
				out[k] = values[k % bands];
			}
			storePixels(dst, out);
		}
	}

	/**
	 * Blends source1 over source2 with the alpha image of source1: a * s1 + (1 - a) * s2, or
	 * s1 + (1 - a) * s2 when source1 is premultiplied; a is the alpha sample over its largest
	 * value. The result has no alpha band.
	 */
	private static final class Composite extends OpImage {
		private final PlanarImage s1;
		private final PlanarImage s2;
		private final PlanarImage alpha;
		private final boolean premultiplied;

		Composite(PlanarImage s1, PlanarImage s2, PlanarImage alpha1, Object alpha2, boolean premultiplied,
				Object destAlpha, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {s1, s2}, s1.getBounds().intersection(s2.getBounds())
					.intersection(alpha1 == null ? s1.getBounds() : alpha1.getBounds()), s1.getSampleModel(),
					s1.getColorModel(), hints, jai);
			// Only a source1 alpha image with no destination alpha is accepted here. JAI's
			// composite also accepts a source2 alpha image and can add an alpha band to the
			// result, first or last.
			if (alpha1 == null || alpha2 != null || destAlpha != CompositeDescriptor.NO_DESTINATION_ALPHA) {
				throw new IllegalArgumentException(
						"JAI: composite takes an alpha image for source1 only, and no destination alpha");
			}
			this.s1 = s1;
			this.s2 = s2;
			this.alpha = alpha1;
			this.premultiplied = premultiplied;
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			Rectangle r = dst.getBounds();
			int bands = dst.getNumBands();
			int bands2 = s2.getSampleModel().getNumBands();
			double alphaMax = sampleRanges(alpha.getSampleModel())[0][1];
			if (Double.isInfinite(alphaMax)) {
				alphaMax = 1;
			}
			double[] a = alpha.getData(r).getSamples(r.x, r.y, r.width, r.height, 0, (double[]) null);
			double[] p1 = s1.getData(r).getPixels(r.x, r.y, r.width, r.height, (double[]) null);
			double[] p2 = s2.getData(r).getPixels(r.x, r.y, r.width, r.height, (double[]) null);
			double[] out = new double[p1.length];
			for (int k = 0; k < a.length; k++) {
				double w = a[k] / alphaMax;
				for (int b = 0; b < bands; b++) {
					double v1 = p1[k * bands + b];
					double v2 = p2[k * bands2 + (bands2 == 1 ? 0 : b)];
					out[k * bands + b] = (premultiplied ? v1 : w * v1) + (1 - w) * v2;
				}
			}
			storePixels(dst, out);
		}
	}

	/** Band-wise xor or sum of two sources over their common area; a one-band source meets every band. */
	private static final class Dyadic extends OpImage {
		private final String op;
		private final PlanarImage s0;
		private final PlanarImage s1;

		Dyadic(String op, PlanarImage s0, PlanarImage s1, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {s0, s1}, s0.getBounds().intersection(s1.getBounds()), wider(s0, s1).getSampleModel(),
					wider(s0, s1).getColorModel(), hints, jai);
			this.op = op;
			this.s0 = s0;
			this.s1 = s1;
		}

		private static PlanarImage wider(PlanarImage s0, PlanarImage s1) {
			return s1.getSampleModel().getNumBands() > s0.getSampleModel().getNumBands() ? s1 : s0;
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			Rectangle r = dst.getBounds();
			int bands = dst.getNumBands();
			int b0 = s0.getSampleModel().getNumBands();
			int b1 = s1.getSampleModel().getNumBands();
			double[] p0 = s0.getData(r).getPixels(r.x, r.y, r.width, r.height, (double[]) null);
			double[] p1 = s1.getData(r).getPixels(r.x, r.y, r.width, r.height, (double[]) null);
			int n = r.width * r.height;
			double[] out = new double[n * bands];
			for (int k = 0; k < n; k++) {
				for (int b = 0; b < bands; b++) {
					double v0 = p0[k * b0 + (b0 == 1 ? 0 : b)];
					double v1 = p1[k * b1 + (b1 == 1 ? 0 : b)];
					out[k * bands + b] = "xor".equals(op) ? (double) ((long) v0 ^ (long) v1) : v0 + v1;
				}
			}
			storePixels(dst, out);
		}
	}

	/** Every band times its constant; a single constant applies to all bands. */
	private static final class MultiplyConst extends OpImage {
		private final PlanarImage src;
		private final double[] constants;

		MultiplyConst(PlanarImage src, double[] constants, RenderingHints hints, JAI jai) {
			super(new PlanarImage[] {src}, src.getBounds(), src.getSampleModel(), src.getColorModel(), hints, jai);
			if (constants == null || constants.length == 0) {
				throw new IllegalArgumentException("JAI: multiplyconst needs constants");
			}
			this.src = src;
			this.constants = constants.clone();
		}

		@Override
		protected void computeRect(WritableRaster dst) {
			Rectangle r = dst.getBounds();
			int bands = dst.getNumBands();
			double[] p = src.getData(r).getPixels(r.x, r.y, r.width, r.height, (double[]) null);
			for (int k = 0; k < p.length; k++) {
				int b = k % bands;
				p[k] *= constants[b < constants.length ? b : 0];
			}
			storePixels(dst, p);
		}
	}
}
