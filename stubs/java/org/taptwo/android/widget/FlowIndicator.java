// Stand-in for the view-flow library's FlowIndicator (org.taptwo.android.widget, served by no
// package registry): a view that a ViewFlow tells of every page switch.
package org.taptwo.android.widget;

import android.view.View;

public interface FlowIndicator {
	void onSwitched(View view, int position);
}
