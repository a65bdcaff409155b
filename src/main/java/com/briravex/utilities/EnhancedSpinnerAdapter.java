/*
 * Spinner adapter over a SparseArray of id-to-title pairs. Positions are indices into the array's
 * ascending key order, so getItem and getItemId read by index while getItemIndex maps an id or
 * title back to a position. Observers registered by the spinner are told through
 * notifyDataSetChanged whenever addItem changes the set. Titles are shortened to different lengths
 * for the closed spinner and the drop-down list.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.notificationsmanager2.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	public static final int NO_ITEM = -1;
	
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private List<DataSetObserver> iObservers;
	private Context iContext;
	private SparseArray<String> iItems;
	
	/**
	 * The list and array constructors use positions 0, 1, 2 and so on as ids.
	 */
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null) {
			for (int i=0;i<items.size();i++) iItems.put(i, items.get(i));
		}
	}
	
	public EnhancedSpinnerAdapter(Context context, String items[]) {
		this(context);
		if (items != null) {
			for (int i=0;i<items.length;i++) iItems.put(i, items[i]);
		}
	}
	
	/**
	 * Entries go into a new SparseArray, so later puts or removals on the passed array do not
	 * change the adapter.
	 */
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		iContext = context;
		iItems = new SparseArray<String>();
		if (items != null) {
			for (int i=0;i<items.size();i++) iItems.put(items.keyAt(i), items.valueAt(i));
		}
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	EnhancedSpinnerAdapter(Context context) { this(context, (SparseArray<String>)null); }
	
	/**
	 * An existing id has its title replaced rather than a second entry added. With ids 0, 1, 2,
	 * addItem(5, "x") returns 3, while addItem(1, "y") overwrites id 1 and returns 1.
	 */
	public int addItem(int id, String title) {
		iItems.put(id, title);
		notifyDataSetChanged();
		// Items sort by id, so the new item's position is that of its id.
		return iItems.indexOfKey(id);
	}
	
	/**
	 * The id is the current count; three items with ids 0 to 2 give the new one id 3.
	 */
	public void addItem(String title) { addItem(iItems.size(), title); }

	@Override
	public int getCount() { return iItems.size(); }

	/**
	 * index is a position in key order, from 0 to getCount() minus 1, not an id.
	 */
	@Override
	public Object getItem(int index) { return iItems.valueAt(index); }

	@Override
	public long getItemId(int index) { return iItems.keyAt(index); }

	@Override
	public int getItemViewType(int index) { return android.R.layout.simple_spinner_item; }

	@Override
	public boolean hasStableIds() { return false; }
	
	/**
	 * Linear scan of keys; returns NO_ITEM when the id is absent.
	 */
	public int getItemIndex(long id) {
		int index = NO_ITEM;
		for (int i=0;i<iItems.size();i++) {
			if (iItems.keyAt(i) == id) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Returns the first position in key order whose title equals the given one, or NO_ITEM.
	 */
	public int getItemIndex(String title) {
		int index = NO_ITEM;
		for (int i=0;i<iItems.size();i++) {
			if (iItems.valueAt(i).equals(title)) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public View getView(int index, View v, ViewGroup parent) {
		// A new view is inflated on every call instead of reusing the passed one; the title is
		// passed through StringUtilities.reduce with MAX_SHORT_TITLE_LENGTH.
		v = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView)v.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String)getItem(index), MAX_SHORT_TITLE_LENGTH));
		return v;
	}

	@Override
	public int getViewTypeCount() { return 1; }

	@Override
	public boolean isEmpty() { return (getCount() == 0); }

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
			// Null and already-registered observers are ignored, so each observer gets one
			// onChanged per change.
			if ((observer != null) && (!iObservers.contains(observer))) iObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}
	
	public void notifyDataSetChanged() {
		synchronized(iObservers) {
			// onChanged runs while the observer list is locked.
			for (DataSetObserver observer : iObservers) observer.onChanged();
		}
	}

	@Override
	public View getDropDownView(int index, View v, ViewGroup parent) {
		// Drop-down rows use the app's own layout and the longer MAX_DROP_DOWN_TITLE_LENGTH limit.
		v = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView)v.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String)getItem(index), MAX_DROP_DOWN_TITLE_LENGTH));
		return v;
	}
	
	/**
	 * Ids come out ascending, the same order as positions; getValues returns titles in that order,
	 * so the two lists line up index by index.
	 */
	public List<Integer> getIdentifiers() {
		List<Integer> identifiers = new ArrayList<Integer>();
		for (int i=0;i<iItems.size();i++) identifiers.add(iItems.keyAt(i));
		return identifiers;
	}
	
	public List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for (int i=0;i<iItems.size();i++) values.add(iItems.valueAt(i));
		return values;
	}
}
