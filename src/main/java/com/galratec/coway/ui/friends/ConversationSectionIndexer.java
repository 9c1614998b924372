/*
 * Maps between section numbers and flat row positions for a fast-scroll list, working from a row
 * count per section. Start positions are prefix sums built once in the constructor. Lookups
 * outside the known range return -1.
 */
package com.galratec.coway.ui.friends;

import android.widget.SectionIndexer;

/**
 * 对话列表的分段索引：第 i 段从前 i 段的数量之和开始
 */
public class ConversationSectionIndexer implements SectionIndexer {
	private final String[] mSections;
	private final int[] mPositions;// 每段的起始位置
	private final int mCount;// 总条数

	/**
	 * sections[i] has counts[i] rows. ([""], [0]) is the empty list.
	 */
	public ConversationSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		// Example: counts [2, 0, 3] give starts [0, 2, 2] and mCount 5. Position 2 then maps to
		// section 2, skipping the empty section 1.
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mPositions.length) {
			return -1;
		}
		return mPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			return -1;
		}
		// The last section starting at or before position; empty sections before it are skipped.
		int section = 0;
		// Each lookup is linear in the number of sections.
		while (section + 1 < mPositions.length && mPositions[section + 1] <= position) {
			section++;
		}
		return section;
	}
}
