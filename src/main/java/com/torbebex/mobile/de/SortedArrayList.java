/*
 * Keeps a list ordered by compareTo, largest first by default, and never holds two equal elements.
 */
package com.torbebex.mobile.de;

import java.util.ArrayList;

public class SortedArrayList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private boolean desc = true;
	public void setDesc(boolean order) {
		desc = order;
	}
	@SuppressWarnings("unchecked")
	protected int findPos(Object object) {
		if (size() < 1) {
			return 0;
		}
		T cur_object;
		int i_min = 0;
		int i_max = size() - 1;
		int i_cur = 0;
		int i_cmp = 0;
		while (i_min <= i_max) {
			i_cur = (i_min + i_max) / 2;
			cur_object = (T) this.get(i_cur);
			i_cmp = ((Comparable<T>)object).compareTo(cur_object);
			if (!desc) i_cmp *= -1;
			if (i_cmp > 0) {
				i_max = i_cur - 1;
			} else if (i_cmp < 0) {
				i_min = i_cur + 1;
			} else {
				break;
			}
		}
		// Returns the insertion index, or -(i+1) for an equal element at i. For example, with desc
		// [9,5,1], inserting 7 compares against 5 and then 9 and returns 1.
		return (i_cmp > 0) ? i_cur : ((i_cmp < 0) ? i_cur + 1 : (i_cur) * -1 - 1);
	}
	public int append(T object) {
		int pos = findPos(object);
		if (pos >= 0) {
			add(pos, object);
		}
		return pos;
	}
	@Override
	public boolean remove(Object object) {
		int pos = findPos(object);
		if (pos >= 0) {
			return false;
		} else {
			// Turns -(i+1) back into i.
			pos = (pos + 1) * -1;
			super.remove(pos);
			return true;
		}
	}
}
