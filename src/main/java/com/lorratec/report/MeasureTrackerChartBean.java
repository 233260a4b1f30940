/*
 * Carries one chart's caption and rendered image for report templates; the generator builds one
 * per global target chart or per lesion position.
 */
package com.lorratec.report;

import java.awt.Image;

public class MeasureTrackerChartBean {
    private String chartName;
    private Image chartImage;

    public String getChartName() {
        return chartName;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public Image getChartImage() {
        return chartImage;
    }

    public void setChartImage(Image chartImage) {
        this.chartImage = chartImage;
    }
}
