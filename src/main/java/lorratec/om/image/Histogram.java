package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

/** 
 * Pour une image,
 * Dessine l'histogramme et sauve en info (pour eventuellement visu. texte) 
 */

public class Histogram extends JFrame {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	int[] tab = null; // at the top tab is the histogram, and
	// laterpente is reused to compute region information
	int[] pente = null; //contains for one pixel a given percentage
	/**
	 * After the counting loop this holds the largest bin count times 100.
	 */
	int total = 0; // highest bin count, multiplied by 100
	int max = 0;
	int min = 0;
	boolean fComponentsAdjusted = false;

	public Histogram(dicomImage di) {
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		if (!di.getPixelRaster().isColor()){
			min = di.getMin();
			max = di.getMax();
			this.setTitle("minimum is "+min);
			// The lower bound is clamped to 0 so bin index 0 always covers value 0 when every
			// pixel is positive.
			if (min>0)
				min = 0;
			// One bin per value from min to max inclusive, e.g. min -10 and max 100 give 111 bins.
			int[] histogr = new int[max+1-min];
			int t = 0;
			try {//en cas d'erreur on peut quand-meme visualiser;
				for (int i = 0; i < histogr.length; i++)
					histogr[i] = 0;
				PixelRaster pixels = di.getPixelRaster();
				int imWidth  = pixels.getWidth();
				int imHeight  = pixels.getHeight();
				for (int y = 0; y < imHeight; y++)
					for (int x = 0; x < imWidth; x++) {
						int p = pixels.getPixel(x,y);
						// Values above max are skipped; any exception leaves a partly filled
						// histogram, which is still shown.
						if (p < di.getMax()+1) {
							t = p - min;
							histogr[t]++;
							total = Math.max(total, histogr[t]);
						}
					}
				total *= 100;

			} catch(Exception e) {
				LOGGER.error("Histogram Exception",e);
			}
			tab = histogr;
		}
	}
	/** remplit pente à partir de tab:
	 *  le champ tab contient le nombre de pixels qui ont chaque niveau de gris
	 *  pente[n] reçoit le cumul de tab jusqu'au niveau n, rapporté à total.
	 */
	public void findStart() {
		// pente[n] is the cumulative count up to level n times 100 divided by total, e.g. 50
		// pixels with total 200 gives 25.
		pente = new int[tab.length-1];
		int compute = 0;
		int i;
		for(i = 0; i < tab.length-1; i++) {
			compute += tab[i];
			pente[i] = (compute*100)/total;
		}
		return ;
	}
	public void computeHistogram(int[] table, int maxValue){

		tab = table;
		setLayout (null);
		setSize (800,500);
		BufferedWriter bw = null;
		String name = null;
		if (LOGGER.isDebugEnabled()) {
			try {
				name = thisLorratecApplication.getProperties("localSysInfoPath")+File.separator+"histogram.txt";
				bw = new BufferedWriter(new FileWriter(name));
				for (int i = 0; i<tab.length ; i++)
				{bw.write(((i-min)+"\t"+tab[i])); bw.newLine();}
			}
			catch (Throwable e) {
				LOGGER.error("Histogram: impossible to write ["+name+"]", e);
			} finally {
				if ( bw != null ) {
					try {
						bw.close();
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		}
	}

	public void paint(Graphics g){
		Dimension d = getSize();
		g.setColor (Color.red);
		int height= 0;
		int padding =20;
		int largest = 1;
		for (int v : tab) largest = Math.max(largest, v);
		for(int i = 0 ; i< d.width-2*padding ; i++) {
			// Each screen column samples a bin proportionally and scales it by the largest bin
			// count; drawing needs tab to be set.
			height = tab[(int)((i*tab.length/(float)(d.width-2*padding)))]*(d.height-2*padding)/largest;
			g.drawLine(padding+i,d.height-padding,padding+i,d.height-padding-height);
		}

	}

	public void setVisible (boolean b) {
		if ( b  ) setLocation (50, 50);
		super.setVisible (b);
	}

	public void addNotify () {
		Dimension d = getSize ();

		super.addNotify ();

		// The window size is grown by the insets only once, on the first addNotify.
		if ( fComponentsAdjusted  ) return;

		// Adjust components according to the insets

		Insets ins = getInsets ();
		setSize (ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
		Component components[] = getComponents ();
		for ( Component component : components) {
			Point p = component.getLocation ();
			p.translate (ins.left, ins.top);
			component.setLocation (p);
		}
		fComponentsAdjusted = true;
	}

	public int[] getTab() {
		return tab;
	}
}
