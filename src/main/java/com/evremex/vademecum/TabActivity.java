/*
 * Shows a dialog listing laws and lets the user open one, close them all, or cancel. onCreate
 * opens both databases and their law providers. It asks TabProvider to build the list from the
 * "leidebolso" preferences and both providers, and hands it to TabListAdapter with the id of the
 * law currently shown. Every tap sets a result for the caller and finishes; tapping a row first
 * starts BaseLawArticleActivity for that law.
 */
package com.evremex.vademecum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.evremex.vademecum.adapter.TabListAdapter;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.provider.TabProvider;

public class TabActivity extends SherlockActivity {

	private final static String TAG = "TabActivity";
	private AplicationDataContextPersonal dataContextPersonal;
	private AplicationDataContext dataContext;
	private LawPersonalProvider lawPersonalProvider;
	private LawProvider lawProvider;
	private Button cancelButton;
	private ListView tabList;
	private TabListAdapter tabListAdapter;
	private ImageView closeAllTabs;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Sherlock_Light);
		setContentView(R.layout.dialog_tab);
		
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		// If either database fails to open, only a toast is shown; the providers stay null and are
		// still passed to TabProvider.getLaws below.
		try {
			dataContext = new AplicationDataContext(this);
			dataContextPersonal = new AplicationDataContextPersonal(this);

			lawProvider = new LawProvider(dataContext, this);
			lawPersonalProvider = new LawPersonalProvider(dataContextPersonal, this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Erro ao iniciar banco de dados.", Toast.LENGTH_SHORT).show();
		}
		
		cancelButton = (Button) findViewById(R.id.cancelButton);
		tabList = (ListView) findViewById(R.id.tabList);
		closeAllTabs = (ImageView) findViewById(R.id.closeAllTabs);
		
		// "actual_law_id" falls back to 0 when the caller did not send it.
		tabListAdapter = new TabListAdapter(this, 
				TabProvider.getLaws(prefs, lawProvider, lawPersonalProvider), 
				prefs, getIntent().getLongExtra("actual_law_id", 0));
		tabList.setAdapter(tabListAdapter);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		closeAllTabs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After clearing, this reports RESULT_OK, the same result a row tap gives, rather
				// than RESULT_CANCELED.
				TabProvider.removeAllLaws(prefs);
				setResult(RESULT_OK);
				finish();
			}
		});
		
		tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The law travels as a Serializable under "law". This screen finishes right after
				// starting the article, so leaving the article does not come back here.
				Intent i = new Intent(getApplicationContext(), BaseLawArticleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("law", tabListAdapter.getItem(position));
				i.putExtras(bundle);
				startActivity(i);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
