/*
 * Runs the personal-law wizard in one screen. The field step indexes the flattened page sequence:
 * each page's fragment replaces the step frame, and the index one past the last page shows a
 * review list built from every page's review items. Next is enabled only when the current page is
 * complete or optional. The activity listens to the model, so every data change checks that again.
 * On the review step Next becomes Save, which builds a Law from the query and info pages' bundles
 * and inserts it through LawPersonalProvider; the activity finishes only if the insert succeeds.
 */
package com.evremex.vademecum.personalized;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evremex.vademecum.R;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.personalized.model.AbstractWizardModel;
import com.evremex.vademecum.personalized.model.LawInfoPage;
import com.evremex.vademecum.personalized.model.LawQueryPage;
import com.evremex.vademecum.personalized.model.LawWebViewPage;
import com.evremex.vademecum.personalized.model.ModelCallbacks;
import com.evremex.vademecum.personalized.model.Page;
import com.evremex.vademecum.personalized.model.ReviewItem;
import com.evremex.vademecum.personalized.ui.PageFragmentCallbacks;
import com.evremex.vademecum.provider.LawPersonalProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wizard that adds a personal law: each page of PersonalizedLawWizardModel in turn, then a review
 * of what was entered, then the law is saved in the personal database. Leaving saves nothing.
 */
public class PersonalizedLawActivity extends SherlockFragmentActivity implements PageFragmentCallbacks, ModelCallbacks {

	/**
	 * Built in a field initializer, so its pages exist before onCreate; the pages report to this
	 * model, which relays their reports to the listeners registered in onCreate.
	 */
	private AbstractWizardModel mWizardModel = new PersonalizedLawWizardModel(this);
	private List<Page> mCurrentPageSequence;
	// The review step comes after the last page.
	private int step = 0;
	private TextView stepTitle;
	private ListView reviewList;
	private Button prevButton;
	private Button nextButton;
	private ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalized_activity);

		// A flattened copy that onPageTreeChanged replaces; step must stay in 0..size(), where
		// size() means the review.
		mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
		mWizardModel.registerListener(this);

		stepTitle = (TextView) findViewById(R.id.personalizedTitle);
		reviewList = (ListView) findViewById(R.id.personalizedReview);
		prevButton = (Button) findViewById(R.id.personalizedPrev);
		nextButton = (Button) findViewById(R.id.personalizedNext);

		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showStep disables this button at step 0, so step never goes below 0 from here.
				step--;
				showStep();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On the review step Next saves instead of moving on, since there is no step past
				// the review.
				if (step == mCurrentPageSequence.size()) {
					saveLaw();
				} else {
					step++;
					showStep();
				}
			}
		});
		showStep();
	}

	private void showStep() {
		// With three pages, for example, steps 0 to 2 show pages and step 3 is the review.
		boolean review = step == mCurrentPageSequence.size();
		View stepFrame = findViewById(R.id.personalizedStep);
		if (review) {
			stepTitle.setText("Revisão");
			stepFrame.setVisibility(View.GONE);
			reviewList.setVisibility(View.VISIBLE);
			// The review is rebuilt on every visit, so the old items are cleared first; otherwise
			// they would appear twice.
			reviewItems.clear();
			for (Page page : mCurrentPageSequence) {
				page.getReviewItems(reviewItems);
			}
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (ReviewItem item : reviewItems) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("title", item.getTitle());
				row.put("value", item.getDisplayValue());
				rows.add(row);
			}
			// simple_list_item_2 puts each item's title in text1 and its value in text2.
			reviewList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
					new String[] { "title", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		} else {
			Page page = mCurrentPageSequence.get(step);
			stepTitle.setText(page.getTitle());
			stepFrame.setVisibility(View.VISIBLE);
			reviewList.setVisibility(View.GONE);
			// A new fragment on every visit; it reads the page's stored data back, so values
			// entered earlier appear again.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.personalizedStep, page.createFragment()).commit();
		}
		prevButton.setEnabled(step > 0);
		nextButton.setText(review ? "Salvar" : "Próximo");
		updateNext();
	}

	private void updateNext() {
		if (step < mCurrentPageSequence.size()) {
			Page page = mCurrentPageSequence.get(step);
			// An optional page can be passed incomplete; the review step can always be passed.
			nextButton.setEnabled(page.isCompleted() || !page.isRequired());
		} else {
			nextButton.setEnabled(true);
		}
	}

	private void saveLaw() {
		// data() returns null when the sequence has no page of the requested type.
		Bundle query = data(LawQueryPage.class);
		Bundle info = data(LawInfoPage.class);
		String url = query.getString(LawQueryPage.URL_DATA_KEY);
		String number = info.getString(LawInfoPage.NUMBER_DATA_KEY);

		Law law = new Law();
		law.setNumber(number);
		// As in the law database, a law without a name keeps NULL, so the lists put it last.
		String name = info.getString(LawInfoPage.NAME_DATA_KEY);
		law.setName(TextUtils.isEmpty(name) ? null : name);
		law.setInfo(info.getString(LawInfoPage.INFO_DATA_KEY));
		law.setArticlecount(info.getString(LawInfoPage.CHAPTERS_DATA_KEY));
		law.setFile(url);
		// FileOperations resolves the page's relative links from the file name.
		law.setFilename(Uri.parse(url).getLastPathSegment());
		// As in the law database: the digits of the number before its first comma ("Lei nº 8.078,
		// de 11 de setembro de 1990" sorts as 8078).
		law.setNumbertosort(number.split(",")[0].replaceAll("[^0-9]", ""));

		// Stays false when insertLaw throws, so any failure ends in the error toast and the wizard
		// stays open with its data.
		boolean saved = false;
		try {
			saved = new LawPersonalProvider(new AplicationDataContextPersonal(this), this).insertLaw(law);
		} catch (Exception e) {
		}
		if (saved) {
			Toast.makeText(getApplicationContext(), "Lei salva! Instale-a na aba de leis personalizadas.", Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "Erro ao salvar a lei.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the page's own bundle rather than a copy (getData returns mData), so writing to it
	 * changes that page's data; onPageDataChanged relies on this.
	 */
	private Bundle data(Class<? extends Page> type) {
		for (Page page : mCurrentPageSequence) {
			if (type.isInstance(page))
				return page.getData();
		}
		return null;
	}

	@Override
	public Page onGetPage(String key) {
		return mWizardModel.findByKey(key);
	}

	@Override
	public void onPageDataChanged(Page page) {
		// A new address from the query page is copied into the confirmation page and its
		// confirmation is cleared, which makes that step incomplete until it is checked again; an
		// unchanged address keeps the confirmation.
		if (page instanceof LawQueryPage) {
			// The confirmation step shows the address found; a new address needs a new confirmation.
			String url = page.getData().getString(LawQueryPage.URL_DATA_KEY);
			Bundle confirm = data(LawWebViewPage.class);
			if (!TextUtils.equals(url, confirm.getString(LawWebViewPage.URL_DATA_KEY))) {
				confirm.putString(LawWebViewPage.URL_DATA_KEY, url);
				confirm.putBoolean(LawWebViewPage.CONFIRM_DATA_KEY, false);
			}
		}
		// Runs on every page change, so Next follows the page's completion while the user types.
		updateNext();
	}

	@Override
	public void onPageTreeChanged() {
		// The number of pages may have changed, so the sequence is fetched again and the current
		// step redrawn.
		mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
		showStep();
	}
}
