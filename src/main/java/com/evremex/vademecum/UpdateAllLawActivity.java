package com.evremex.vademecum;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evremex.vademecum.adapter.UpdateAllLawAdapter;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;

import java.util.List;

public class UpdateAllLawActivity extends SherlockActivity {

	private static final String TAG = "UpdateLawActivity";
	private AplicationDataContextPersonal dataContextPersonal;
	private AplicationDataContext dataContext;
	private LawPersonalProvider lawPersonalProvider;
	private LawProvider lawProvider;
	private ListView listOfInstalledLaws;
	private List<Law> laws;
	private TextView emptyList;
	private UpdateAllLawAdapter adapter;
	private SharedPreferences prefs;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so it applies to the inflated
		// layout.
		setTheme(R.style.Theme_Sherlock_Light);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updateall);
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		// Locks to the orientation the screen had at start. The sensor variants still allow the
		// 180-degree flip, but turning between portrait and landscape no longer recreates the
		// activity.
		int currentOrientation = getResources().getConfiguration().orientation;
	    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
	    else {
	        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }

		// A failure only shows a toast; the provider fields stay null.
		try {
			dataContext = new AplicationDataContext(this);
			dataContextPersonal = new AplicationDataContextPersonal(this);

			lawProvider = new LawProvider(dataContext, this);
			lawPersonalProvider = new LawPersonalProvider(dataContextPersonal, this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Erro ao iniciar banco de dados.", Toast.LENGTH_SHORT).show();
		}
			
		listOfInstalledLaws = (ListView) findViewById(R.id.listOfInstalledLaws);
		emptyList = (TextView) findViewById(R.id.emptyList);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Order matters: populateLaws must fill laws before rebuildList hands that list to the
		// adapter.
		populateLaws();
		rebuildList(savedInstanceState);
	}

	/**
	 * The loop bound comes from the adapter's count, not from laws, and each row is checked
	 * through the adapter.
	 */
	private void selectAll() {
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.setItemChecked(i, true);
		}
	}

	private void rebuildList(Bundle savedInstanceState) {
		adapter = new UpdateAllLawAdapter(savedInstanceState, laws, prefs, this);
		adapter.setAdapterView(listOfInstalledLaws);
	}

	private void populateLaws() {
		// Personal laws come first and the main laws are appended to the same list. Each part is
		// ordered by name on its own, so the result is two sorted runs, not one sorted list. An
		// empty result shows the emptyList view.
		laws = lawPersonalProvider.getAllAvailableLawsOrderedByName();
		laws.addAll(lawProvider.getAllAvailableLawsOrderedByName());
		if (laws == null || laws.isEmpty()) emptyList.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The bundle filled here is the one the next onCreate passes back into the adapter's
		// constructor through rebuildList.
		adapter.save(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's Up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// REQUEST_UPDATEDIRECT carries an UpdateLawActivity result. A failure still advances to the
		// next law. With no credits, or after cancel, delete or back in the dialog, updateNext is
		// not called, so the batch stops there.
		case UpdateAllLawAdapter.REQUEST_UPDATEDIRECT:
			if (resultCode == UpdateLawActivity.RESULT_UPDATED) {
				adapter.updateNext();
			} else if (resultCode == UpdateLawActivity.RESULT_NOCREDIT) {
				Toast.makeText(this, "Você está sem créditos!", Toast.LENGTH_SHORT).show();
				Toast.makeText(this, "Adquira o Passe Livre e tenha acesso ilimitado!", Toast.LENGTH_SHORT).show();
			} else if (resultCode == UpdateLawActivity.RESULT_CANCELED || resultCode == RESULT_CANCELED
					|| resultCode == UpdateLawActivity.RESULT_DELETED) {
				// the user stopped the batch (back gives Activity's RESULT_CANCELED): no error
			} else {
				Toast.makeText(this, "Erro ao atulizar lei!", Toast.LENGTH_SHORT).show();
				adapter.updateNext();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (laws != null && !laws.isEmpty()) {
			menu.add(Menu.NONE, Menu.NONE, 1, "TODOS").setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							selectAll();
							return false;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
}
