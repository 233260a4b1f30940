package com.lorratec.report;

import java.awt.Image;

/**
 * One thumbnail row of the report: a lesion name and three images, read by the template through
 * the thumb1 to thumb3 properties.
 */
public class MeasureTrackerThumbElementBean
{
    /** The lesion name */
    private String lesionName = null;

    /** The thumbs */
    private Image[] thumbs = new Image[3];

    /**
     * Gets the name of the lesion
     * 
     * @return The lesion name
     */
    public String getLesionName()
    {
        return this.lesionName;
    }

    /**
     * Sets the name of the lesion
     * 
     * @param _lesionName
     *            The name
     */
    public void setLesionName(String _lesionName)
    {
        this.lesionName = _lesionName;
    }

    /**
     * Gets the first thumb
     * 
     * @return The first thumb
     */
    public Image getThumb1()
    {
        // Index 0 backs thumb1. The array has three fixed slots, and any slot left unset is null.
        return this.thumbs[0];
    }

    /**
     * Sets the first thumb
     * 
     * @param _thumb1
     *            The first thumb
     */
    public void setThumb1(Image _thumb1)
    {
        this.thumbs[0] = _thumb1;
    }

    /**
     * Gets the second thumb
     * 
     * @return The second thumb
     */
    public Image getThumb2()
    {
        return this.thumbs[1];
    }

    /**
     * Sets the second thumb
     * 
     * @param _thumb2
     *            The second thumb
     */
    public void setThumb2(Image _thumb2)
    {
        this.thumbs[1] = _thumb2;
    }

    /**
     * Gets the third thumb
     * 
     * @return The third thumb
     */
    public Image getThumb3()
    {
        return this.thumbs[2];
    }

    /**
     * Sets the third thumb
     * 
     * @param _thumb3
     *            The third thumb
     */
    public void setThumb3(Image _thumb3)
    {
        this.thumbs[2] = _thumb3;
    }

}
