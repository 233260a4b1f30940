package lorratec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A matrix of objects (rows x columns), the empty cells holding null.
 *
 * @param <T> type of the cells
 */
public class ObjectMatrix<T> {

	/**
	 * Indexed [row][column]. Every row has the column count given at construction.
	 */
	private final Object[][] cells;

	public ObjectMatrix(int rowSize, int columnSize) {
		cells = new Object[rowSize][columnSize];
	}

	public int getRowSize() {
		return cells.length;
	}

	/**
	 * With no rows the column count reads 0, even for new ObjectMatrix<>(0, 5).
	 */
	public int getColumnSize() {
		return (cells.length == 0) ? 0 : cells[0].length;
	}

	@SuppressWarnings("unchecked")
	public T get(int row, int column) {
		return (T) cells[row][column];
	}

	public void set(int row, int column, T value) {
		cells[row][column] = value;
	}

	/**
	 * @return a new matrix with the columns of other at the right of these ones (the row count is
	 *         the larger of both, missing cells empty)
	 */
	public ObjectMatrix<T> horzConcat(ObjectMatrix<T> other) {
		// The shorter matrix leaves its missing rows null. Cell objects are shared with both
		// sources, not copied.
		ObjectMatrix<T> result = new ObjectMatrix<>(Math.max(getRowSize(), other.getRowSize()), getColumnSize() + other.getColumnSize());
		copyInto(result, 0, 0);
		other.copyInto(result, 0, getColumnSize());
		return result;
	}

	/**
	 * @return a new matrix with the rows of other below these ones (the column count is the larger
	 *         of both, missing cells empty)
	 */
	public ObjectMatrix<T> vertConcat(ObjectMatrix<T> other) {
		ObjectMatrix<T> result = new ObjectMatrix<>(getRowSize() + other.getRowSize(), Math.max(getColumnSize(), other.getColumnSize()));
		copyInto(result, 0, 0);
		other.copyInto(result, getRowSize(), 0);
		return result;
	}

	/**
	 * The target must have room for this matrix at the offset, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private void copyInto(ObjectMatrix<T> target, int rowOffset, int columnOffset) {
		for (int i = 0; i < getRowSize(); i++) {
			for (int j = 0; j < getColumnSize(); j++) {
				target.cells[i + rowOffset][j + columnOffset] = cells[i][j];
			}
		}
	}

	private boolean isColumnEmpty(int column) {
		for (Object[] row : cells) {
			if (row[column] != null) {
				return false;
			}
		}
		return true;
	}

	private boolean isRowEmpty(int row) {
		for (Object cell : cells[row]) {
			if (cell != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a new matrix without the empty columns (one column is kept when all are empty)
	 */
	public ObjectMatrix<T> removeEmptyColumn() {
		List<Integer> kept = new ArrayList<>();
		for (int j = 0; j < getColumnSize(); j++) {
			if (!isColumnEmpty(j)) {
				kept.add(j);
			}
		}
		// An all-empty 3x4 matrix gives 3x1 of nulls, not 3x0. A matrix with no columns stays at
		// 0.
		if (kept.isEmpty() && getColumnSize() > 0) {
			kept.add(0);
		}
		ObjectMatrix<T> result = new ObjectMatrix<>(getRowSize(), kept.size());
		for (int i = 0; i < getRowSize(); i++) {
			for (int k = 0; k < kept.size(); k++) {
				result.cells[i][k] = cells[i][kept.get(k)];
			}
		}
		return result;
	}

	/**
	 * @return a new matrix without the empty rows (one row is kept when all are empty)
	 */
	public ObjectMatrix<T> removeEmptyRow() {
		List<Integer> kept = new ArrayList<>();
		for (int i = 0; i < getRowSize(); i++) {
			if (!isRowEmpty(i)) {
				kept.add(i);
			}
		}
		if (kept.isEmpty() && getRowSize() > 0) {
			kept.add(0);
		}
		ObjectMatrix<T> result = new ObjectMatrix<>(kept.size(), getColumnSize());
		for (int k = 0; k < kept.size(); k++) {
			// The row array is cloned so the result's rows are not this matrix's rows. Cell
			// objects are still shared.
			result.cells[k] = cells[kept.get(k)].clone();
		}
		return result;
	}

	/**
	 * Cuts the matrix in count parts side by side, of equal width where possible (the last
	 * narrower); with fewer columns than count, one part per column.
	 */
	public List<ObjectMatrix<T>> horzSplit(int count) {
		List<ObjectMatrix<T>> result = new ArrayList<>();
		// Capping at the column count keeps every part at least one column wide. A count of zero
		// or less gives an empty list.
		int parts = Math.min(count, getColumnSize());
		if (parts <= 0) {
			return result;
		}
		for (int k = 0; k < parts; k++) {
			// start = ceil(k * n / parts), computed in long so k * n cannot overflow. For 10
			// columns in 3 parts the starts are 0, 4, 7 and the widths 4, 3, 3.
			int start = (int) (((long) k * getColumnSize() + parts - 1) / parts);
			int w = (int) (((long) (k + 1) * getColumnSize() + parts - 1) / parts) - start;
			ObjectMatrix<T> part = new ObjectMatrix<>(getRowSize(), w);
			for (int i = 0; i < getRowSize(); i++) {
				System.arraycopy(cells[i], start, part.cells[i], 0, w);
			}
			result.add(part);
		}
		return result;
	}

	/**
	 * Cuts the matrix in count parts one below the other, of equal height where possible (the
	 * last lower); with fewer rows than count, one part per row.
	 */
	public List<ObjectMatrix<T>> vertSplit(int count) {
		List<ObjectMatrix<T>> result = new ArrayList<>();
		int parts = Math.min(count, getRowSize());
		if (parts <= 0) {
			return result;
		}
		for (int k = 0; k < parts; k++) {
			int start = (int) (((long) k * getRowSize() + parts - 1) / parts);
			// Same split as horzSplit, on rows: 10 rows in 3 parts give heights 4, 3, 3.
			int h = (int) (((long) (k + 1) * getRowSize() + parts - 1) / parts) - start;
			ObjectMatrix<T> part = new ObjectMatrix<>(h, getColumnSize());
			for (int i = 0; i < h; i++) {
				part.cells[i] = cells[start + i].clone();
			}
			result.add(part);
		}
		return result;
	}
}
