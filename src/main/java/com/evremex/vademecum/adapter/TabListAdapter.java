/*
 * Renders the list of open law tabs, one Law per row, with the row whose tempId equals the
 * selected value highlighted and all other rows showing a close icon. A row's title is the name
 * that getName returns when given the preference stored under "name_" plus tempId. If that name is
 * empty, the law's number is used, split at its first comma into title and subtitle. Tapping a
 * row's close icon removes that law from TabProvider's storage in the preferences and from the
 * shared backing list, then redraws.
 */
package com.evremex.vademecum.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.vademecum.R;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.TabProvider;

import java.util.List;

public class TabListAdapter extends ArrayAdapter<Law> {
    private List<Law> lawsOnTab;
    private SharedPreferences prefs;
    private long selected;
    private LayoutInflater inflater;

    /**
     * The list is handed to ArrayAdapter and kept here too; both refer to the same list, so
     * removing from it changes what the adapter shows.
     */
    public TabListAdapter(Context context, List<Law> lawsOnTab, SharedPreferences prefs, long selected) {
        super(context, R.layout.list_item_tab, lawsOnTab);

        this.lawsOnTab = lawsOnTab;
        this.prefs = prefs;
        this.selected = selected;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the law's ID, while selection is matched by tempId.
        return lawsOnTab.get(position).getID();
    }

    @Override
    public Law getItem(int position) {
        return lawsOnTab.get(position);
    }

    @Override
    public int getCount() {
        return lawsOnTab.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A final copy is needed so the close listener can capture it; the listener uses the
        // position from when the row was bound.
        final int position2 = position;
        View view = convertView;

        if (view == null)
            view = inflater.inflate(R.layout.list_item_tab, parent, false);

        TextView list_item_tab_name = (TextView) view.findViewById(R.id.list_item_tab_name);
        TextView list_item_tab_name_sub = (TextView) view.findViewById(R.id.list_item_tab_name_sub);

        ImageView closeTab = (ImageView) view.findViewById(R.id.closeTab);
        FrameLayout frameTabSelected = (FrameLayout) view.findViewById(R.id.frameTabSelected);

        // The selected tab hides its close icon, so only other tabs can be closed from this list.
        if (lawsOnTab.get(position).tempId == selected) {

            frameTabSelected.setVisibility(View.VISIBLE);
            closeTab.setVisibility(View.GONE);
        } else {

            frameTabSelected.setVisibility(View.GONE);
            closeTab.setVisibility(View.VISIBLE);
        }

        // A recycled row may still hold another tab's subtitle.
        list_item_tab_name_sub.setText("");
        // With an empty name the number is used. For the number "Lei 10, texto", the title is "Lei
        // 10" and the subtitle is "texto"; with no comma the whole trimmed number is the title.
        if ("".equals(lawsOnTab.get(position).getName(prefs.getString("name_" + lawsOnTab.get(position).tempId, "")))) {
            if (lawsOnTab.get(position).getNumber() == null || lawsOnTab.get(position).getNumber().length() < 1) {
                list_item_tab_name.setText("(sem nome)");
            } else {
                int commaIndex = lawsOnTab.get(position).getNumber().indexOf(",");
                if (commaIndex >= 0) {
                    list_item_tab_name.setText(lawsOnTab.get(position).getNumber().substring(0, commaIndex).trim());
                    list_item_tab_name_sub.setText(lawsOnTab.get(position).getNumber().substring(commaIndex + 1).trim());
                } else {
                    list_item_tab_name.setText(lawsOnTab.get(position).getNumber().trim());
                }
            }
        } else {

            list_item_tab_name.setText(lawsOnTab.get(position)
                    .getName(prefs.getString("name_" + lawsOnTab.get(position).tempId, "")).trim());

            list_item_tab_name_sub.setText(lawsOnTab.get(position).getNumber().trim());
        }

        closeTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The tab is removed from stored preferences first, then from the list;
                // remove(Object) drops the first equal element.
                TabProvider.removeLaw(prefs, lawsOnTab.get(position2));

                lawsOnTab.remove(lawsOnTab.get(position2));
                // Because the backing list is shared with ArrayAdapter, this redraws without the
                // removed row.
                notifyDataSetChanged();
            }
        });

        return view;
    }
}
