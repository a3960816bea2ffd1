// Stand-in for the view-flow library's TitleFlowIndicator (org.taptwo.android.widget, served by no
// package registry): a text view showing the title of the ViewFlow's current page.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView implements FlowIndicator {
	private TitleProvider titleProvider;
	private int position;

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitleProvider(TitleProvider provider) {
		titleProvider = provider;
		showTitle();
	}

	public void onSwitched(View view, int position) {
		this.position = position;
		showTitle();
	}

	private void showTitle() {
		if (titleProvider != null) {
			setText(titleProvider.getTitle(position));
		}
	}
}
