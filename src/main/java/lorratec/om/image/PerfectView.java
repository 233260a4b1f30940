/*
 * Opens a Swing window whose sliders set the centre (mu), width (sigma) and stretch of a gaussian
 * curve, then recomputes that curve and its normalised running sum and plots the curve. Each
 * slider change calls updateCDF with all three current values. Only when the values actually
 * changed does it ask the linked study to repaint its slices. stop hides the window and drops the
 * study, so later slider events no longer trigger repaints.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.om.image.layer.Graph;
import lorratec.om.image.layer.GraphData;

/**
 * Shows sliders to tune a gaussian based histogram equalization curve.
 */
public class PerfectView {

	private static final double DEFAULT_MU = 128;

	private static final double DEFAULT_SIGMA = 64;

	private static final double DEFAULT_STRETCH = 1.5;

	/**
	 * -1 works as a sentinel. Slider values are never negative, so the first updateCDF call always
	 * recomputes.
	 */
	private double mu = -1;
	private double sigma = -1;
	private double stretch = -1;

	private float cdf[][] = null;
	/**
	 * Holds the raw gaussian values that the graph plots. Index 0 is never written and stays 0.
	 */
	private float df[][] = new float[1][255];

	private dicomStudy myDicomStudy = null;
	private Sliders sliders = new Sliders();

	public PerfectView(dicomStudy ds){
		myDicomStudy = ds;
		updateCDF(DEFAULT_MU, DEFAULT_SIGMA, DEFAULT_STRETCH);
		sliders.pack();
		sliders.setVisible(true);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Inner classes
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	private class Sliders extends JFrame{

		JSlider sliderx = null;
		JSlider slidery = null;
		JSlider sliderz = null;

		public Sliders() {
			super("Perfect View");
			JPanel params = new JPanel();

			final JLabel labelX = new JLabel("Mu: ");
			sliderx = new JSlider(0, 255, (int) DEFAULT_MU);
			sliderx.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					labelX.setText("Mu: " + getXValue());
					// updateCDF returns false for unchanged values, which skips the study repaint.
					// repaint() still redraws this frame so the graph shows the current df.
					if (updateCDF(getXValue(), getYValue(), getZValue()) && myDicomStudy != null) {
						myDicomStudy.repaintSlices();
					}
					repaint();
				}
			});
			final JLabel labelY = new JLabel("Sigma: ");
			slidery = new JSlider(0, 255, (int) DEFAULT_SIGMA);
			slidery.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					labelY.setText("Sigma: " + getYValue());
					if (updateCDF(getXValue(), getYValue(), getZValue()) && myDicomStudy != null) {
						myDicomStudy.repaintSlices();
					}
					repaint();
				}
			});
			final JLabel labelZ = new JLabel("Stretch: ");
			sliderz = new JSlider(0, 100, 10);
			sliderz.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					labelZ.setText("Stretch: " + getZValue());
					if (updateCDF(getXValue(), getYValue(), getZValue()) && myDicomStudy != null) {
						myDicomStudy.repaintSlices();
					}
					repaint();
				}
			});

			params.setLayout(new GridLayout(3, 1));
			params.add(labelX);
			params.add(sliderx);
			params.add(labelY);
			params.add(slidery);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(params, BorderLayout.NORTH);

			// The graph reads df through LUTData each time it paints, so it shows whatever the
			// last updateCDF stored.
			Graph graph = new Graph(new LUTData());
			Dimension dim = new Dimension(255, 255);
			graph.setSize(dim);
			graph.setMinimumSize(dim);
			graph.setPreferredSize(dim);
			getContentPane().add(graph, BorderLayout.CENTER);
		}

		private float getXValue() {
			return sliderx.getValue();
		}

		private float getYValue() {
			return slidery.getValue();
		}

		/**
		 * Maps the 0..100 slider to 0.0..10.0 in steps of 0.1, so the initial position 10 reads as
		 * 1.0.
		 */
		private float getZValue() {
			return sliderz.getValue() / 10f;
		}

		// //////////////////////////////////////////////////////////////////////////////////////////////////
		// Inner classes
		// //////////////////////////////////////////////////////////////////////////////////////////////////

		private class LUTData implements GraphData {

			@Override
			public String getEntityX() {
				return "X";
			}

			@Override
			public String getEntityY() {
				return "Y";
			}

			@Override
			public float getGraphX(int offset) {
				return offset;
			}

			@Override
			public float getGraphY(int offset) {
				return df != null ? df[0][offset] : 0;
			}

			@Override
			public int getNbValues() {
				return 255;
			}

			@Override
			public String getUnitX() {
				return "";
			}

			@Override
			public String getUnitY() {
				return "";
			}

			@Override
			public String getName() {
				return "";
			}
		}
	}

	/**
	 * The value for bin i is exp(-(stretch*i - mu)^2 / (2*sigma^2)), so stretch scales the bin
	 * index before it is compared with mu. With the defaults mu 128, sigma 64 and stretch 1.5,
	 * twoSigmaSquared is 8192. Bin 0 then gives exp(-2), about 0.135, and bin 85 (deviation -0.5)
	 * sits near the peak of 1.
	 */
	private boolean updateCDF(double mu, double sigma, double stretch) {
		if (this.mu == mu && this.sigma == sigma && this.stretch == stretch) {
			// nothing to do
			return false;
		}

		this.mu = mu;
		this.sigma = sigma;
		this.stretch = stretch;

		final int binCount = 255;
		cdf = new float[1][binCount];

		double twoSigmaSquared = 2 * sigma * sigma;

		// Bin 0 is seeded directly into cdf from a deviation of -mu. The loop starts at 1 so each
		// cdf entry can add to the one before it.
		cdf[0][0] = (float) Math.exp(-mu * mu / twoSigmaSquared);
		for (int i = 1; i < binCount; ++i) {
			double deviation = stretch * i - mu;
			float norm = (float) Math.exp(-deviation * deviation / twoSigmaSquared);
			df[0][i] = norm;
			cdf[0][i] = cdf[0][i - 1] + norm;
		}

		// normalize
		double CDFnormLast = cdf[0][cdf[0].length - 1];
		for (int i = 0; i < cdf[0].length; ++i) {
			cdf[0][i] = (float) (cdf[0][i] / CDFnormLast);
		}

		return true;
	}

	/**
	 * Clearing myDicomStudy matters because every slider listener checks it before calling
	 * repaintSlices.
	 */
	public void stop(){
		sliders.setVisible(false);
		myDicomStudy = null;
	}
}
