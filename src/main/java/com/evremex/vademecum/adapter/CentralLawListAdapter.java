package com.evremex.vademecum.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evremex.vademecum.R;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.util.FileOperations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing the name, number and installation status of each law.
 * <p>
 * This adapter populates the view <code>listview_item_child_central.xml</code>.
 *
 */
public class CentralLawListAdapter extends ArrayAdapter<Law>{

	private final Context context;

	private List<Law> allLaws;

	private List<Law> lawsFiltered;

	private LayoutInflater inflater;
	
	private boolean ranking;
	
	private static SimpleDateFormat format;
	
	/**
	 * Constructor
	 * @param context
	 * @param laws
	 * @param ranking Whether each name is prefixed with its ranking position.
	 */
	public CentralLawListAdapter(Context context, List<Law> laws,
			boolean ranking) {
		// The full list goes to the superclass, but every read below uses lawsFiltered instead.
		super(context, R.layout.listview_item_child_central, laws);
		this.context = context;
		this.allLaws = laws;
		// Filtering only ever replaces this copy, so allLaws keeps every law and a later filter
		// can widen the result again.
		this.lawsFiltered = new ArrayList<Law>();
		this.lawsFiltered.addAll(allLaws);
		this.ranking = ranking;

		inflater = LayoutInflater.from(context);

		// The format is static, so each new adapter replaces the one all instances share; dates
		// are shown as day/month/year.
		format = new SimpleDateFormat("dd/MM/yyyy");
		
	}

	/**
	 * Renew the list of items in the adapter
	 * @param laws New laws list
	 */
	public void renewList(List<Law> laws) {

		// Any active filter is dropped. Callers must call notifyDataSetChanged for the list to
		// redraw.
		this.allLaws = laws;
		this.lawsFiltered = new ArrayList<Law>();
		lawsFiltered.addAll(allLaws);

	}
	

	/**
	 * @param position index of a law.
	 * @return The ID of the law at that position.
	 */
	public long getItemId(int position) {
		// The row ID is the law's own ID, not its position, so it stays stable across filtering.
		return lawsFiltered.get(position).getID();
	}

	/**
	 * @param position of a given law.
	 * @return Law corresponding to the position.
	 */
	public Law getItem(int position) {
		return lawsFiltered.get(position);
	}

	/**
	 * @return How many laws are in the list.
	 */
	public int getCount() {
		return lawsFiltered.size();
	}

	/**
	 * Populate <code>listview_item_child_central.xml</code> with the data in law model object.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Recycled rows are reused, so every field below is set on each bind to avoid stale text
		// or colour.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.listview_item_child_central, parent, false);
		}

		TextView lawName = (TextView) rowView.findViewById(R.id.list_item_text_child);
		
		TextView lawNumber = (TextView) rowView.findViewById(R.id.list_item_text_child_info);
		
		TextView lawStatus = (TextView) rowView.findViewById(R.id.lawStatus);

		if (lawsFiltered.get(position).getName() != null)
			lawName.setText(lawsFiltered.get(position).getName());
		else
			lawName.setText("");
		
		// The rank is the position in the filtered list, so it renumbers after filtering.
		// position+1 is added before the text is joined, so position 2 shows "3 - name".
		if(ranking)
			lawName.setText(position+1 + " - "+ lawName.getText());

		lawNumber.setText(lawsFiltered.get(position).getNumber());
		
		// Laws with no local content show a red prompt to install; the rest show the content's
		// last modification date in blue.
		if(	FileOperations.isLawContentAvailable(context, lawsFiltered.get(position))==false) {
			lawStatus.setText("Clique para instalar");
			lawStatus.setTextColor(Color.RED);
		}
		else {
			lawStatus.setText("Última atualização: "+format.format(FileOperations.lastModifiedLawContent(context, lawsFiltered.get(position))));
			lawStatus.setTextColor(Color.BLUE);
		}

		return rowView;
	}


	/**
	 * Filter all laws whose sortable number contains the given constraint.
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				lawsFiltered = (ArrayList<Law>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				ArrayList<Law> results = new ArrayList<Law>();
				// No constraint keeps every law, as an empty one does.
				if (constraint == null)
					constraint = "";
				if (constraint != null) {
					if (allLaws != null && !allLaws.isEmpty()) {
						for (Law l : allLaws) {
							// A case-sensitive substring match, so an empty constraint keeps every
							// law.
							if (l.getNumbertosort().contains(constraint))
								results.add(l);
						}
					}
					oReturn.values = results;
				}
				return oReturn;
			}
		};
		return filter;
	}
}
