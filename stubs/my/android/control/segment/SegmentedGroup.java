/*
 * Stand-in for the segmented control (my.android.control.segment.SegmentedGroup):
 * a plain RadioGroup, as the layout inflates it and callers listen to it.
 */
package my.android.control.segment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedGroup extends RadioGroup {

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
