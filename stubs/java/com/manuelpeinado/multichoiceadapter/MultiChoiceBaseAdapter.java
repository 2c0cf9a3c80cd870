/*
 * Stand-in for manuelpeinado's multi-choice-adapter MultiChoiceBaseAdapter (ActionBarSherlock
 * flavour): a BaseAdapter whose rows are checked and unchecked by tapping them. Checking the first
 * row starts an ABS action mode with this adapter as its callback; unchecking the last one or
 * finishing the action mode clears the selection. Checked rows are shown highlighted. The checked
 * items are kept by item id.
 */
package com.manuelpeinado.multichoiceadapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements ActionMode.Callback {
	private static final String KEY_CHECKED = "mca__selection";
	private static final int CHECKED_COLOR = 0x6633B5E5;

	private final Set<Long> checkedItems = new LinkedHashSet<Long>();
	private AdapterView<? super BaseAdapter> adapterView;
	private ActionMode actionMode;

	public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			long[] saved = savedInstanceState.getLongArray(KEY_CHECKED);
			if (saved != null) {
				for (long id : saved)
					checkedItems.add(id);
			}
		}
	}

	public void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {
		this.adapterView = adapterView;
		adapterView.setAdapter(this);
		// A plain tap here checks or unchecks its row even when no action mode is running, and no
		// long-press listener is set. The library's adapter instead starts selection with a long
		// press and passes plain taps outside the action mode to the app's own item click
		// listener.
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setItemChecked(getItemId(position), !checkedItems.contains(getItemId(position)));
			}
		});
		updateActionMode();
	}

	public Context getContext() {
		return adapterView.getContext();
	}

	public void setItemChecked(long handle, boolean checked) {
		if (checked)
			checkedItems.add(handle);
		else
			checkedItems.remove(handle);
		updateActionMode();
		notifyDataSetChanged();
	}

	public Set<Long> getCheckedItems() {
		return new LinkedHashSet<Long>(checkedItems);
	}

	public void finishActionMode() {
		if (actionMode != null)
			actionMode.finish();
	}

	public void save(Bundle outState) {
		long[] ids = new long[checkedItems.size()];
		int i = 0;
		for (long id : checkedItems)
			ids[i++] = id;
		outState.putLongArray(KEY_CHECKED, ids);
	}

	private void updateActionMode() {
		if (checkedItems.isEmpty()) {
			finishActionMode();
			return;
		}
		if (actionMode == null && adapterView != null)
			actionMode = ((SherlockActivity) getContext()).startActionMode(this);
		if (actionMode != null)
			actionMode.setTitle(checkedItems.size() + " selecionada(s)");
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		actionMode = null;
		checkedItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = getViewImpl(position, convertView, parent);
		row.setBackgroundColor(checkedItems.contains(getItemId(position)) ? CHECKED_COLOR : Color.TRANSPARENT);
		return row;
	}

	protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);
}
