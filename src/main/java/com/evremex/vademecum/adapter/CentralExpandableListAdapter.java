/*
 * Feeds an expandable list from a list of categories: each group row shows a category's name, and
 * each child row shows one of that category's laws. Group and child positions index straight into
 * the list and into each Cat's getLaws(). Ids are the entities' database ids, which is why the
 * adapter reports stable ids. For each child row, FileOperations says whether the law's content is
 * on the device. If it is not, the row invites installation in red; if it is, the row shows the
 * file's last modification date in blue.
 */
package com.evremex.vademecum.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.evremex.vademecum.R;
import com.evremex.vademecum.model.entities.Cat;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.util.FileOperations;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Categories as groups and their laws as children; each child shows the law's name, number and
 * installation status as in <code>listview_item_child_central.xml</code>.
 */
public class CentralExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<Cat> cats;
	private LayoutInflater inflater;
	/**
	 * Day, then month, then four-digit year, used for the last-update line.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

	public CentralExpandableListAdapter(Context context, List<Cat> cats, LawProvider lawProvider) {
		this.context = context;
		this.cats = cats;
		inflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return cats.size();
	}

	public int getChildrenCount(int groupPosition) {
		return cats.get(groupPosition).getLaws().size();
	}

	public Cat getGroup(int groupPosition) {
		return cats.get(groupPosition);
	}

	public Law getChild(int groupPosition, int childPosition) {
		return cats.get(groupPosition).getLaws().get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return cats.get(groupPosition).getID();
	}

	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getID();
	}

	/**
	 * This holds only because the ids come from getID() on the entities and not from positions, so
	 * each one must be unique within its level.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A non-null convertView is a recycled row of the same layout; it is reused, and every
		// text is set again below.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.listview_item_group_central, parent, false);
		}
		((TextView) rowView.findViewById(R.id.list_item_text_group)).setText(getGroup(groupPosition).getName());
		return rowView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.listview_item_child_central, parent, false);
		}
		Law law = getChild(groupPosition, childPosition);

		TextView lawName = (TextView) rowView.findViewById(R.id.list_item_text_child);
		TextView lawNumber = (TextView) rowView.findViewById(R.id.list_item_text_child_info);
		TextView lawStatus = (TextView) rowView.findViewById(R.id.lawStatus);

		lawName.setText(law.getName());
		lawNumber.setText(law.getNumber());
		// Each branch sets both the text and the colour, so a recycled row never keeps the colour
		// of the other state.
		if (FileOperations.isLawContentAvailable(context, law) == false) {
			lawStatus.setText("Clique para instalar");
			lawStatus.setTextColor(Color.RED);
		} else {
			// This branch runs only when the content is available, so lastModifiedLawContent has a
			// file to report on.
			lawStatus.setText("Última atualização: " + format.format(FileOperations.lastModifiedLawContent(context, law)));
			lawStatus.setTextColor(Color.BLUE);
		}
		return rowView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
