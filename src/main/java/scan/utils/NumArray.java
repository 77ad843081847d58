package scan.utils;

import java.util.ArrayList;
import java.util.List;

/** A list of numbers; built from a number or a string, it holds one element per decimal digit */
public class NumArray extends ArrayList<Number> {
	private static final long serialVersionUID = 1L;

	public NumArray() { super(); }

	public NumArray(List list) { super(list); }

	public NumArray(Number n) { this(String.valueOf(n.longValue())); }

	public NumArray(String s) {
		for (char c : s.toCharArray())
			add(Character.getNumericValue(c));
	}

	public Integer sum() {
		int sum = 0;
		for (Number n : this)
			sum += n.intValue();
		return sum;
	}

	/** The digits back into one decimal number */
	public Long intArray2LongDec() {
		long ret = 0;
		for (Number n : this)
			ret = ret * 10 + n.longValue();
		return ret;
	}

	public Long maxLongArray() {
		long max = Long.MIN_VALUE;
		for (Number n : this)
			max = Math.max(max, n.longValue());
		return max;
	}

	public int maxIntArray() { return maxLongArray().intValue(); }

	@Override
	public NumArray subList(int from, int to) { return new NumArray(super.subList(from, to)); }
}
