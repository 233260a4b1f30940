/*
 * Stand-in for java2word (word.w2004.elements.BreakLine), the Word document writer that no registry
 * serves here: blank lines, each an empty WordprocessingML paragraph.
 */
package word.w2004.elements;

import word.api.interfaces.IElement;

/**
 * Blank lines, made with {@code BreakLine.times(n).create()}.
 */
public class BreakLine implements IElement {

	private final int times;

	private BreakLine(int times) {
		this.times = times;
	}

	/** @param times number of blank lines */
	public static BreakLine times(int times) {
		return new BreakLine(times);
	}

	/** @return the finished line breaks */
	public BreakLine create() {
		return this;
	}

	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append("<w:p/>");
		}
		return sb.toString();
	}
}
