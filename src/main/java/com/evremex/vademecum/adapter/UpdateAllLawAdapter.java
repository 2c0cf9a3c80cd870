/*
 * Backs a multi-select list of laws and updates the chosen ones one at a time. Each row shows the
 * law's name, number, last content date and a personalised marker. Choosing the update action in
 * the contextual action bar copies the checked laws into remainingToUpdate and asks for
 * confirmation. Then updateNext takes one law off that queue per call and opens UpdateLawActivity
 * for it, for a result, with REQUEST_UPDATEDIRECT.
 */
package com.evremex.vademecum.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evremex.vademecum.R;
import com.evremex.vademecum.UpdateLawActivity;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.util.FileOperations;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UpdateAllLawAdapter extends MultiChoiceBaseAdapter {

	protected static final String TAG = UpdateAllLawAdapter.class
			.getSimpleName();
	/**
	 * Request code passed to startActivityForResult in updateNext, so the hosting activity can
	 * tell direct-update results apart.
	 */
	public final static int REQUEST_UPDATEDIRECT = 1;

	private Activity context;
	private List<Law> laws;
	private SharedPreferences prefs;
	/**
	 * Queue of laws still waiting for update, filled in onActionItemClicked and shortened from the
	 * front by updateNext.
	 */
	private List<Law> remainingToUpdate;
	/**
	 * Static, so one formatter is shared by every instance and is replaced each time the
	 * constructor runs.
	 */
	private static SimpleDateFormat format;

	public UpdateAllLawAdapter(Bundle savedInstanceState, List<Law> laws,
			SharedPreferences prefs, Activity context) {
		super(savedInstanceState);

		this.laws = laws;
		this.prefs = prefs;
		this.context = context;
		format = new SimpleDateFormat("dd/MM/yyyy");
	}

	@Override
	public int getCount() {
		return laws.size();
	}

	@Override
	public Law getItem(int position) {
		return laws.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so the ids from getCheckedItems can be cast back to positions
		// for getItem.
		return position;
	}

	@Override
	protected View getViewImpl(int position, View convertView, ViewGroup parent) {
		View row;
		if (convertView != null) {
			row = convertView;
		} else {
			int layout = R.layout.updatealllaws_list_item;
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(layout, parent, false);
		}
		Law item = getItem(position);

		TextView text = (TextView) row
				.findViewById(R.id.list_item_text_child);
		// The name stored in preferences under "name_" plus the law's tempId, or "" if absent, is
		// handed to getName.
		text.setText(item.getName(prefs.getString("name_" + laws.get(position).tempId,
				"")));

		TextView text2 = (TextView) row
				.findViewById(R.id.list_item_text_child_info);
		text2.setText(item.getNumber());
		
		TextView lawStatus = (TextView) row.findViewById(R.id.lawStatus);
		// Shows the date from FileOperations.lastModifiedLawContent as dd/MM/yyyy.
		lawStatus.setText("Última atualização: " + format.format(FileOperations.lastModifiedLawContent(this.context, item)));
		
		// Both branches set visibility because recycled rows keep the state of the law they showed
		// before.
		if (item.personal){
			row.findViewById(R.id.lawPersonalized).setVisibility(View.VISIBLE);
		}
		else {
			row.findViewById(R.id.lawPersonalized).setVisibility(View.GONE);
		}


		return row;
	}

	// CAB callback methods

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.my_action_mode, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the action mode the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_update:
			remainingToUpdate = new ArrayList<Law>();
			// Checked ids are positions (see getItemId), so each maps straight to a law in the
			// list.
			for (long pos : getCheckedItems()) {
				remainingToUpdate.add(getItem((int) pos));
			}

			if (remainingToUpdate != null && remainingToUpdate.size() > 0) {
				String msg;
				// When the "buy" preference is true the prompt leaves out credits; otherwise three
				// checked laws give "Atualizar 3 itens e utilizar 3 créditos...".
				if (prefs.getBoolean("buy", false)){
					msg = "Atualizar " + remainingToUpdate.size() + " itens? Isto pode levar alguns minutos. Verifique sua conexão com a internet!";
				}
				else {
					msg = "Atualizar " + remainingToUpdate.size()
							+ " itens e utilizar "
							+ remainingToUpdate.size()
							+ " créditos do Lei de Bolso? Isto pode levar alguns minutos. Verifique sua conexão com a internet!";
				}
				new AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Atualizar")
						.setMessage(msg)
						.setPositiveButton("Sim, atualizar!",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										Toast.makeText(
												context,
												"Atualizando "
														+ remainingToUpdate
																.size()
														+ " itens...",
												Toast.LENGTH_SHORT).show();

										updateNext();
									}
								}).setNegativeButton("Cancelar", null).show();
			}
			// The action mode is closed at once, whether the dialog is later confirmed or
			// cancelled.
			finishActionMode();
			return true;
		}
		return false;
	}

	/**
	 * Starts only the first queued law and removes it from the queue; later laws wait for another
	 * call. With an empty queue it only shows the success toast.
	 */
	public void updateNext() {
		if (remainingToUpdate != null && remainingToUpdate.size() > 0) {
			Law law_update = remainingToUpdate.remove(0);

			Intent intent = new Intent(context, UpdateLawActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("law", law_update);
			bundle.putBoolean("updateDirect", true);
			intent.putExtras(bundle);

			context.startActivityForResult(intent, REQUEST_UPDATEDIRECT);
		} else {
			Toast.makeText(context, "Todas as leis foram atualizadas com sucesso!",
					Toast.LENGTH_SHORT).show();
		}

	}

}
