/*
 * Runs the update centre: a ViewPager with tabs whose pages come from NewCentralPagerAdapter,
 * built with the categories that lawProvider returns. A collapsible search item in the action bar
 * moves the pager to page 1 and pipes each typed text into that adapter's number filter. Other
 * screens can call setNeedToUpdate, and onResume then tells the adapter to refresh once. Menu
 * entries open the purchase screen and UpdateAllLawActivity, and the home button closes the
 * activity.
 */
package com.evremex.vademecum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.astuetz.viewpager.extensions.FixedTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.evremex.vademecum.adapter.FixedTabsAdapter;
import com.evremex.vademecum.adapter.NewCentralPagerAdapter;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Cat;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;

import java.util.ArrayList;
import java.util.List;

public class NewCentralActivity extends SherlockActivity {
	private static final String TAG = "NewCentralActivity";
	// data layer
	private AplicationDataContext dataContext;
	private AplicationDataContextPersonal dataContextPersonal;
	// providers
	private LawProvider lawProvider;
	private LawPersonalProvider lawPersonalProvider;
	public List<Law> laws = new ArrayList<Law>();
	// shared preferences
	private SharedPreferences prefs;
	// view
	private FixedTabsView mFixedTabs;
	private TabsAdapter mFixedTabsAdapter;
	private ViewPager mPager;
	private NewCentralPagerAdapter mPagerAdapter;
	private List<Cat> categories;

	/**
	 * Read and cleared in onResume, so the pager refresh runs once for each request made through
	 * setNeedToUpdate.
	 */
	private boolean needToUpdate=false;
	// The search box's watcher, added on expand and removed on collapse.
	private TextWatcher searchWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_newcentral);
		// load preferences
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		// Locks the screen to the orientation in use at creation; the sensor variants still allow
		// the flipped form of that orientation.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		// If this fails, lawProvider stays null and the getAllCats call below cannot run.
		try {
			dataContext = new AplicationDataContext(this);
			dataContextPersonal = new AplicationDataContextPersonal(this);
			lawProvider = new LawProvider(dataContext, this);
			lawPersonalProvider = new LawPersonalProvider(dataContextPersonal,
					this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Erro ao iniciar banco de dados.", Toast.LENGTH_SHORT)
					.show();
		}
		if (this.prefs.getBoolean("buy", false)) {
			LinearLayout adscontainer = (LinearLayout) findViewById(R.id.adsContainer);
			View admobAds = findViewById(R.id.ad);
			adscontainer.removeView(admobAds);
		}
		// Turns the action bar home icon into an up button; onOptionsItemSelected handles it with
		// android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mPager = (ViewPager) findViewById(R.id.pager);
		mFixedTabs = (FixedTabsView) findViewById(R.id.fixed_tabs);
		categories = new ArrayList<Cat>();
		categories.addAll(lawProvider.getAllCats());
		mPagerAdapter = new NewCentralPagerAdapter(this, 5, lawProvider,
				lawPersonalProvider, categories);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		mPager.setPageMargin(2);
		mFixedTabsAdapter = new FixedTabsAdapter(this);
		// setViewPager links the tab strip to the pager, so it must run after mPager has its
		// adapter.
		mFixedTabs.setAdapter(mFixedTabsAdapter);
		mFixedTabs.setViewPager(mPager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needToUpdate){
			needToUpdate=false;
			mPagerAdapter.notifyChanges();
		}
	}

	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.NONE, 0, "Buscar")
				.setIcon(R.drawable.ic_action_search_light)
				.setActionView(R.layout.collapsible_edittext)
				.setOnActionExpandListener(
						new MenuItem.OnActionExpandListener() {

							@Override
							public boolean onMenuItemActionExpand(MenuItem item) {
								// Search always works on page 1, so the pager moves there before
								// the field is wired up.
								mPager.setCurrentItem(1);
								final EditText searchText = (EditText) item
										.getActionView().findViewById(
												R.id.searchText);
								// simulate a tap so the field gets focus
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										searchText.dispatchTouchEvent(MotionEvent.obtain(
										       SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
										       MotionEvent.ACTION_DOWN, 0, 0, 0));
										searchText.dispatchTouchEvent(MotionEvent.obtain(
										       SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
										       MotionEvent.ACTION_UP, 0, 0, 0));
									}
								}, 100);		
								searchWatcher = new TextWatcher() {
									public void onTextChanged(CharSequence s,
											int start, int before, int count) {
										// Typing moves the pager back to page 1 if the user swiped
										// away while the search was open.
										if (mPager.getCurrentItem() != 1) {
											mPager.setCurrentItem(1);
										}
										// Exceptions from the filter are swallowed, so a failed
										// filter leaves the list as it was without an error.
										try {
											mPagerAdapter.getListByNumberFilter().filter(s);
										} catch (Exception e) {
										}
									}

									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {
									}

									public void afterTextChanged(Editable editable) {
									}
								};
								searchText.addTextChangedListener(searchWatcher);
								return true;
							}

							@Override
							public boolean onMenuItemActionCollapse(
									MenuItem item) {
								// Collapsing the search resets the filter with an empty string,
								// showing the whole list again, and drops the box's watcher.
								((EditText) item.getActionView().findViewById(R.id.searchText))
										.removeTextChangedListener(searchWatcher);
								try {
									mPagerAdapter.getListByNumberFilter()
											.filter("");
								} catch (Exception e) {
								}
								return true;
							}
						}).setShowAsAction(
						 MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// The purchase entry is offered only when the "buy" flag is not set.
		if (!this.prefs.getBoolean("buy", false)) {
			menu.add(Menu.NONE, Menu.NONE, 1, "Colaborar")
					.setIcon(R.drawable.ic_action_buy)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent buyIntent = new Intent(
									NewCentralActivity.this,
									BuyActivity.class);
							startActivity(buyIntent);
							return false;
						}
					}).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		menu.add(Menu.NONE, Menu.NONE, 2, "Atualizar várias")
				.setIcon(R.drawable.ic_action_updateall)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						Intent updateAllLaw = new Intent(
								NewCentralActivity.this,
								UpdateAllLawActivity.class);
						startActivity(updateAllLaw);
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// All items use Menu.NONE as their id and run their own click listeners, which return
		// false.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Only the home button is handled here; other items go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
