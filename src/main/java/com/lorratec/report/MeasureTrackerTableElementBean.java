package com.lorratec.report;

/**
 * One table row of the report: a lesion name, three value columns, an evolution and a total flag.
 * The get/set names are the ones the report template reads as properties.
 */
public class MeasureTrackerTableElementBean
{

    /** Lesion name */
    private String lesionName = null;

    /** Values */
    private String[] values = new String[3];

    /** Evolutions */
    private String evolution = null;

    /** Is a total */
    private boolean isTotal = false;

    // ===============================================================
    // Constructor
    // ===============================================================

    public MeasureTrackerTableElementBean()
    {
        // The no-argument constructor leaves the name and all values null.
        super();
    }

    /**
     * Constructor
     * 
     * @param _lesionName
     *            The lesion name
     */
    public MeasureTrackerTableElementBean(String _lesionName)
    {
        super();
        lesionName = _lesionName;
    }

    // ===============================================================
    // METHODES
    // ===============================================================

    /**
     * Get the lesion name
     * 
     * @return The lesion name
     */
    public String getLesionName()
    {
        return lesionName;
    }

    /**
     * Set the lesion name
     * 
     * @param _lesionName
     *            the lesion name
     */
    public void setLesionName(String _lesionName)
    {
        lesionName = _lesionName;
    }

    /**
     * Get the first value
     * 
     * @return The first value
     */
    public String getVal1()
    {
        // Index 0 backs val1, 1 backs val2 and 2 backs val3. The array is fixed at three slots, so
        // there are exactly three value columns.
        return values[0];
    }

    /**
     * Set the first value
     * 
     * @param _val1
     *            The first value
     */
    public void setVal1(String _val1)
    {
        values[0] = _val1;
    }

    /**
     * Get the second value
     * 
     * @return The second value
     */
    public String getVal2()
    {
        return values[1];
    }

    /**
     * Set the second value
     * 
     * @param _val2
     *            The second value
     */
    public void setVal2(String _val2)
    {
        values[1] = _val2;
    }

    /**
     * Get the third value
     * 
     * @return The third value
     */
    public String getVal3()
    {
        return values[2];
    }

    /**
     * Set the third value
     * 
     * @param _val3
     *            The third value
     */
    public void setVal3(String _val3)
    {
        values[2] = _val3;
    }

    /**
     * Get the evolution
     * 
     * @return The evolution
     */
    public String getEvolution()
    {
        return evolution;
    }

    /**
     * Set the evolution
     * 
     * @param _evolution
     *            The evolution
     */
    public void setEvolution(String _evolution)
    {
        evolution = _evolution;
    }

    /**
     * The getter is named getIsTotal rather than isTotal, so the bean property name is isTotal.
     */
    public boolean getIsTotal()
    {
        return isTotal;
    }

    public void setIsTotal(boolean _isTotal)
    {
        isTotal = _isTotal;
    }
}
