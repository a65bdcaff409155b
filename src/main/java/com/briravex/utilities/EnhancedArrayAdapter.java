package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of EnhancedListItems. Only visible items are shown and counted; the visible list is
 * rebuilt on each notifyDataSetChanged. Each row is inflated from its item's layout. Rows are
 * recycled only for the layouts given to the constructor.
 */
public class EnhancedArrayAdapter extends BaseAdapter {
	private final Context iContext;
	private final int[] iLayouts;
	private final List<EnhancedListItem> iItems = new ArrayList<EnhancedListItem>();
	private final List<EnhancedListItem> iVisibleItems = new ArrayList<EnhancedListItem>();
	
	public EnhancedArrayAdapter(Context context) {
		this(context, new int[0]);
	}
	
	public EnhancedArrayAdapter(Context context, int[] layouts) {
		iContext = context;
		iLayouts = layouts;
	}
	
	public Context getContext() { return iContext; }
	
	public List<EnhancedListItem> getAllItems() { return iItems; }
	
	public void reload(List<? extends EnhancedListItem> items) {
		iItems.clear();
		iItems.addAll(items);
		notifyDataSetChanged();
	}
	
	public void remove(EnhancedListItem item) {
		iItems.remove(item);
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		iVisibleItems.clear();
		for (EnhancedListItem item : iItems) if (item.isVisible()) iVisibleItems.add(item);
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() { return iVisibleItems.size(); }
	
	/**
	 * Null for a position outside the visible items.
	 */
	@Override
	public EnhancedListItem getItem(int position) {
		return ((position >= 0) && (position < iVisibleItems.size())) ? iVisibleItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) { return position; }
	
	/**
	 * -1 when the item isn't visible.
	 */
	public int getItemPosition(EnhancedListItem item) { return iVisibleItems.indexOf(item); }
	
	@Override
	public boolean isEnabled(int position) { return getItem(position).isEnabled(); }
	
	@Override
	public int getViewTypeCount() { return Math.max(1, iLayouts.length); }
	
	/**
	 * The index of the item's layout in the constructor's layouts; a layout not listed there is
	 * never recycled.
	 */
	@Override
	public int getItemViewType(int position) {
		int layout = getItem(position).getLayout();
		for (int i=0;i<iLayouts.length;i++) if (iLayouts[i] == layout) return i;
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		if (view == null) view = LayoutInflater.from(iContext).inflate(item.getLayout(), parent, false);
		item.initializeView(iContext, view, position);
		return view;
	}
}
