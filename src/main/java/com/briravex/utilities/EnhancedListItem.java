/*
 * Base for rows of an EnhancedArrayAdapter: subclasses supply a layout and fill the view, while
 * the adapter reference gives them a context and a way to ask for a refresh.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	protected EnhancedArrayAdapter iAdapter;
	private boolean iVisible;
	
	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
		iVisible = true;
	}
	
	protected Context getContext() { return iAdapter.getContext(); }
	
    public abstract int getLayout();
    public boolean isSelecteable() { return false; }
    public boolean isSelected() { return false; }
    public boolean isEnabled() { return true; }
    
    public boolean isVisible() { return iVisible; }
    public void setVisible(boolean visible) { iVisible = visible; }
    protected EnhancedListItem getItem() { return this; }
    /**
     * Lets an item redraw the whole list after changing its own state, such as its visibility.
     */
    protected void notifyDataSetChanged() { iAdapter.notifyDataSetChanged(); }
    public abstract void initializeView(Context context, View v, int position);
    public void isChanged() {}
}
