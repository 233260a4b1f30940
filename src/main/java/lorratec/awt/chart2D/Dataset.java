package lorratec.awt.chart2D;

/**
 * The data of a chart: values by data set, category and item.
 */
public class Dataset
{
	private final float[][][] values;

	/**
	 * @param numSets the number of data sets
	 * @param numCats the number of categories of each set
	 * @param numItems the number of items of each category
	 */
	public Dataset(int numSets, int numCats, int numItems)
	{
		// Sizes are fixed from here on and every value starts at 0; a negative size throws.
		values = new float[numSets][numCats][numItems];
	}

	public void set(int set, int cat, int item, float value)
	{
		values[set][cat][item] = value;
	}

	public float get(int set, int cat, int item)
	{
		return values[set][cat][item];
	}

	public int getNumSets()
	{
		return values.length;
	}

	/**
	 * @return the sum of the values of the data set
	 */
	public float getSetTotal(int set)
	{
		float total = 0;
		for (float[] category : values[set])
		{
			for (float value : category)
			{
				// Negative values lower the total.
				total += value;
			}
		}
		return total;
	}
}
