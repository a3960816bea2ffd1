// Stand-in for the view-flow library's TitleProvider (org.taptwo.android.widget, served by no
// package registry): gives the title of each page of a ViewFlow's adapter.
package org.taptwo.android.widget;

public interface TitleProvider {
	String getTitle(int position);
}
