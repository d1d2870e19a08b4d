/*
 * Three comparators in one class, chosen by kind: action items by ACTION_INDEX, camera entries by
 * name then width then height, and Integers in descending order.
 */
package app.action.ui;

import java.util.Comparator;

public final class SortComparator implements Comparator {
	public final int kind;

	public SortComparator(int kind) {
		this.kind = kind;
	}

	public static final SortComparator REVERSE_ID = new SortComparator(2);
	public static final SortComparator ACTION_INDEX = new SortComparator(0);
	public static final SortComparator CAMERA_ORDER = new SortComparator(1);

	@Override
	public final int compare(Object o1, Object o2) {
		switch (kind) {
			case 0: {
				ActionItem i1 = (ActionItem) o1;
				ActionItem i2 = (ActionItem) o2;
				// Masking turns a missing index of -1 into Integer.MAX_VALUE, so such items sort
				// last; both masked values are non-negative, so their difference cannot overflow.
				return (i1.getActionIndex() & Integer.MAX_VALUE) - (i2.getActionIndex() & Integer.MAX_VALUE);
			}
			case 1: {
				CameraInfo info1 = (CameraInfo) o1;
				CameraInfo info2 = (CameraInfo) o2;
				int result = info1.name.compareTo(info2.name);
				if (result == 0) {
					result = info1.width - info2.width;
					if (result == 0) {
						result = info1.height - info2.height;
					}
				}
				return result;
			}
			default: {
				Integer i1 = (Integer) o1;
				Integer i2 = (Integer) o2;
				// Reversed order: 7 against 3 gives 4, so 7 comes first.
				return i2 - i1;
			}
		}
	}
}
