/*
 * Crosshair for a JFreeChart overlay that starts with no value (NaN), a gray zero-width line and a
 * translucent white label. Its label is the optional prefix, the value with two decimals, then the
 * unit. Unit and prefix are read each time a label is generated, so the setters change the next
 * label drawn.
 */
package lorratec.om.image.layer.rt.dvh;

import java.awt.BasicStroke;
import java.awt.Color;
import java.text.DecimalFormat;

import org.jfree.chart.labels.CrosshairLabelGenerator;
import org.jfree.chart.plot.Crosshair;

public class DVHCrosshair extends Crosshair
{
    private String unit;
    private String labelPrefix = "";

    public DVHCrosshair(String unit) {
        super(Double.NaN, Color.GRAY, new BasicStroke(0f));
        this.unit = unit;
        setLabelBackgroundPaint(new Color(1f, 1f, 1f, 0.7f));
        setLabelPaint(Color.GRAY);
        setLabelVisible(true);
        setLabelOutlineVisible(false);
        setLabelFont(getLabelFont().deriveFont(11f));
        setLabelGenerator(new CrosshairLabelGenerator() {
            public String generateLabel(Crosshair ch) {
                DecimalFormat df = new DecimalFormat("0.00");
                String value = df.format(ch.getValue());
                // Example: prefix "Lung: ", value 12.3 and unit "%" give "Lung: 12.30 %".
                return labelPrefix + value + " " + DVHCrosshair.this.unit;
            }
        });
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setLabelPrefix(String labelPrefix) {
        this.labelPrefix = labelPrefix;
    }
}
