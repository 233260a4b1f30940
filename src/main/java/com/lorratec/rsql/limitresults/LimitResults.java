package com.lorratec.rsql.limitresults;

import com.lorratec.rsql.exceptions.InvalidLimitResultsException;

/**
 * The page of results a query returns: the number of results skipped and the number of results at
 * most.
 */
public final class LimitResults {

	private final int offset;
	private final int maxNumberOfResults;

	private LimitResults(int offset, int maxNumberOfResults) {
		this.offset = offset;
		this.maxNumberOfResults = maxNumberOfResults;
	}

	/**
	 * @param limitResults "max" (from the first result) or "offset,max", e.g. "20,10" for the
	 *            results 21 to 30
	 * @throws InvalidLimitResultsException for another text, or negative numbers
	 */
	public static LimitResults create(String limitResults) throws InvalidLimitResultsException {
		// Spaces around the numbers and the comma are allowed: " 20 , 10 " gives offset 20, max
		// 10.
		String[] parts = limitResults.trim().split("\\s*,\\s*");
		try {
			// With a single part the offset is 0: "10" gives the first 10 results.
			int offset = parts.length == 2 ? Integer.parseInt(parts[0]) : 0;
			int max = Integer.parseInt(parts[parts.length - 1]);
			// Checked after parsing, so "1,2,3" is refused here and a part that is no number is
			// refused by the catch. A max of 0 is accepted.
			if (parts.length > 2 || offset < 0 || max < 0) {
				throw new InvalidLimitResultsException("Invalid limit of results: '" + limitResults + "', expected 'max' or 'offset,max'");
			}
			return new LimitResults(offset, max);
		} catch (NumberFormatException e) {
			throw new InvalidLimitResultsException("Invalid limit of results: '" + limitResults + "', expected 'max' or 'offset,max'", e);
		}
	}

	public int getOffset() {
		return offset;
	}

	public int getMaxNumberOfResults() {
		return maxNumberOfResults;
	}
}
