// Stand-in for Java Advanced Imaging (JAI), javax.media.jai.RenderedOp: a node of an operation
// chain whose rendering is rebuilt when its parameters, sources or upstream nodes change.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * An operation with its sources, parameters and hints. Every image query goes to the rendering,
 * which is computed lazily and rebuilt once the node or one of the nodes it reads has changed.
 */
public class RenderedOp extends PlanarImage {

	private final JAI jai;
	private final String opName;
	private final RenderingHints hints;
	private Vector<Object> sources;
	private Vector<Object> parameters;

	private PlanarImage rendering;
	/** The renderings of the upstream nodes that the current rendering was built from. */
	private List<PlanarImage> usedRenderings = new ArrayList<>();

	RenderedOp(JAI jai, String opName, ParameterBlock args, RenderingHints hints) {
		this.jai = jai;
		this.opName = opName;
		this.hints = hints;
		ParameterBlock pb = args == null ? new ParameterBlock() : args;
		this.sources = new Vector<>(pb.getSources());
		this.parameters = new Vector<>(pb.getParameters());
	}

	/** A copy of the parameters. */
	public synchronized Vector<Object> getParameters() {
		return new Vector<>(parameters);
	}

	public synchronized void setParameters(Vector<?> parameters) {
		this.parameters = new Vector<>(parameters);
		invalidate();
	}

	/** A copy of the sources. */
	@Override
	public synchronized Vector<RenderedImage> getSources() {
		Vector<RenderedImage> v = new Vector<>();
		for (Object s : sources) {
			v.add((RenderedImage) s);
		}
		return v;
	}

	public synchronized void setSources(List<?> sources) {
		this.sources = new Vector<>(sources);
		invalidate();
	}

	public synchronized void setSource(Object source, int index) {
		sources.set(index, source);
		invalidate();
	}

	public synchronized Object getSourceObject(int index) {
		return sources.get(index);
	}

	/** The hints of this node; changes made to them show at the next rendering. */
	public RenderingHints getRenderingHints() {
		return hints;
	}

	public synchronized void setRenderingHint(RenderingHints.Key key, Object value) {
		hints.put(key, value);
		invalidate();
	}

	private void invalidate() {
		if (rendering instanceof OpImage) {
			((OpImage) rendering).dispose();
		}
		rendering = null;
	}

	/**
	 * The current result of the operation, rebuilt when this node changed or when a node among
	 * its sources and parameters now renders differently.
	 */
	public synchronized PlanarImage getRendering() {
		if (rendering != null) {
			List<PlanarImage> now = new ArrayList<>();
			collectRenderings(now);
			if (!sameImages(now, usedRenderings)) {
				invalidate();
			}
		}
		if (rendering == null) {
			List<PlanarImage> used = new ArrayList<>();
			collectRenderings(used);
			PlanarImage[] srcs = new PlanarImage[sources.size()];
			for (int i = 0; i < srcs.length; i++) {
				srcs[i] = toImage(sources.get(i));
			}
			Vector<Object> params = new Vector<>();
			for (Object p : parameters) {
				params.add(p instanceof RenderedOp ? ((RenderedOp) p).getRendering() : p);
			}
			rendering = Operators.create(opName, srcs, params, hints, jai);
			usedRenderings = used;
		}
		return rendering;
	}

	private void collectRenderings(List<PlanarImage> into) {
		for (Object s : sources) {
			if (s instanceof RenderedOp) {
				into.add(((RenderedOp) s).getRendering());
			}
		}
		for (Object p : parameters) {
			if (p instanceof RenderedOp) {
				into.add(((RenderedOp) p).getRendering());
			}
		}
	}

	private static boolean sameImages(List<PlanarImage> a, List<PlanarImage> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) != b.get(i)) {
				return false;
			}
		}
		return true;
	}

	private static PlanarImage toImage(Object source) {
		if (source instanceof RenderedOp) {
			return ((RenderedOp) source).getRendering();
		}
		if (source instanceof RenderedImage) {
			return wrapRenderedImage((RenderedImage) source);
		}
		throw new IllegalArgumentException("JAI: source is not an image: " + source);
	}

	@Override
	public int getMinX() {
		return getRendering().getMinX();
	}

	@Override
	public int getMinY() {
		return getRendering().getMinY();
	}

	@Override
	public int getWidth() {
		return getRendering().getWidth();
	}

	@Override
	public int getHeight() {
		return getRendering().getHeight();
	}

	@Override
	public int getTileWidth() {
		return getRendering().getTileWidth();
	}

	@Override
	public int getTileHeight() {
		return getRendering().getTileHeight();
	}

	@Override
	public int getTileGridXOffset() {
		return getRendering().getTileGridXOffset();
	}

	@Override
	public int getTileGridYOffset() {
		return getRendering().getTileGridYOffset();
	}

	@Override
	public SampleModel getSampleModel() {
		return getRendering().getSampleModel();
	}

	@Override
	public ColorModel getColorModel() {
		return getRendering().getColorModel();
	}

	@Override
	public Rectangle getBounds() {
		return getRendering().getBounds();
	}

	@Override
	public Raster getTile(int tileX, int tileY) {
		return getRendering().getTile(tileX, tileY);
	}

	@Override
	public Raster getData(Rectangle region) {
		return getRendering().getData(region);
	}

	@Override
	public WritableRaster copyData(WritableRaster raster) {
		return getRendering().copyData(raster);
	}

	@Override
	public Raster getExtendedData(Rectangle region, BorderExtender extender) {
		return getRendering().getExtendedData(region, extender);
	}

	@Override
	public java.awt.image.BufferedImage getAsBufferedImage() {
		return getRendering().getAsBufferedImage();
	}

	@Override
	public Object getProperty(String name) {
		return getRendering().getProperty(name);
	}

	@Override
	public String[] getPropertyNames() {
		return getRendering().getPropertyNames();
	}

	@Override
	public String toString() {
		return "RenderedOp[" + opName + "]";
	}
}
