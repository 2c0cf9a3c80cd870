package com.evremex.vademecum.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.vademecum.R;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to introduce the law title and the respective law number.
 * <p>
 * This adapter populates the view <code>lawslist_item.xml</code>.
 *
 */
public class LawListAdapter extends ArrayAdapter<Law>{

	private final Context context;

	private List<Law> allLaws;

	private List<Law> lawsFiltered;
	
	private LawProvider lawProvider;
	private SharedPreferences prefs;
	private LayoutInflater inflater;

	/**
	 * Constructor
	 */
	public LawListAdapter(Context context, List<Law> laws, LawProvider lawProvider, SharedPreferences prefs) {
		// The full list goes to the superclass, but every read below uses lawsFiltered.
		super(context, R.layout.lawslist_item, laws);
		this.context = context;

		this.allLaws = laws;
		this.lawProvider = lawProvider;
		this.prefs = prefs;

		// Filtering only ever replaces this copy, so allLaws keeps every law.
		this.lawsFiltered = new ArrayList<Law>();
		this.lawsFiltered.addAll(allLaws);
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// The row ID is the law's own ID, not its position.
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
	 * Use the view in <code>lawslist_item</code> and populate it with the data of the law.
	 * <p/>
	 * The name is taken from the law together with the name stored in the preferences
	 * under <i>name_</i> plus the law's temporary id.
	 * <p/>
	 * Update the law Number in <code>TextView</code> <i>lawNumber</i>.
	 * <p/>
	 * If the law is personal, its <code>ImageView</code> marker is shown to the user.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated every time. The personal marker below is only ever made visible,
		// never hidden, so a reused row could keep it.
		View view = inflater.inflate(R.layout.lawslist_item, parent, false);
		
		TextView lawName = (TextView) view.findViewById(R.id.list_item_text_child);
		
		TextView lawNumber = (TextView) view.findViewById(R.id.list_item_text_child_info);

		ImageView lawPersonalizedImage = (ImageView) view.findViewById(R.id.list_item_text_child_image_personalized);

		// The null check is on the plain name, but the text shown comes from the name stored under
		// "name_" plus tempId, with "" when none is stored.
		if (lawsFiltered.get(position).getName() != null)
			lawName.setText(lawsFiltered.get(position).getName(prefs.getString("name_"+lawsFiltered.get(position).tempId, "")));
		else
			lawName.setText("");

		if(lawsFiltered.get(position).personal) {
			lawPersonalizedImage.setVisibility(View.VISIBLE);
		}

		lawNumber.setText(lawsFiltered.get(position).getNumber());

		return view;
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
