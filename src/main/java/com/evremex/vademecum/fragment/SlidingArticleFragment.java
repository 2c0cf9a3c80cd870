/*
 * Builds the sliding side menu for a law's article screen and forwards each menu choice to the
 * owning BaseLawArticleActivity. The menu is a ListView backed by ArticleSlidingAdapter, filled
 * with ArticleSlidingItem entries in display order. Each entry pairs an action code with a label,
 * and ACTION_CATEGORYTITLE entries act as section headers. A click switches on the entry's action
 * code to run a search, a filter or favorite, or to start another activity. After that the menu is
 * always toggled through the activity.
 */
package com.evremex.vademecum.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evremex.vademecum.BaseLawArticleActivity;
import com.evremex.vademecum.ChangeNameActivity;
import com.evremex.vademecum.CommentActivity;
import com.evremex.vademecum.ExportLawActivity;
import com.evremex.vademecum.R;
import com.evremex.vademecum.RevisionActivity;
import com.evremex.vademecum.UpdateLawActivity;

/**
 * The lint suppression is there because the fragment takes arguments through a non-default
 * constructor.
 */
@SuppressLint("ValidFragment")
public class SlidingArticleFragment extends SherlockFragment {

	private final static String TAG = "SlidingArticleFragment";
	/**
	 * Action codes stored in each ArticleSlidingItem and matched in the click switch; the filter
	 * codes are public and are passed unchanged to baa.filter.
	 */
	private final static int ACTION_CATEGORYTITLE = 0;
	private final static int ACTION_ARTICLE = 1;
    private final static int ACTION_SEARCH = 2;
	private final static int ACTION_NOTE = 3;
	private final static int ACTION_COMMENT = 4;
	private final static int ACTION_SHARE = 5;
	private final static int ACTION_EXPORT = 6;
	private final static int ACTION_FAVORITE = 7;
	private final static int ACTION_CHANGENAME = 8;
	private final static int ACTION_UPDATE = 9;
	private final static int ACTION_REPORT = 10;
	public final static int ACTION_FILTERNONE = 11;
	public final static int ACTION_FILTERCOLORS = 12;
	public final static int ACTION_FILTERCOLOR1 = 13;
	public final static int ACTION_FILTERCOLOR2 = 14;
	public final static int ACTION_FILTERCOMMENTS = 15;
	/**
	 * Number of "Art. n" shortcut entries added at the end of the menu; zero adds no "Artigos"
	 * section.
	 */
	private int articleCount = 0;

	private ListView list;

	/**
	 * Activity that receives every menu action; only the two-argument constructor sets it.
	 */
	protected BaseLawArticleActivity baa;

	public SlidingArticleFragment() {
	}

	public SlidingArticleFragment(BaseLawArticleActivity baa, int articleCount) {
		this.baa = baa;
		this.articleCount = articleCount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout is not attached here and the fragment returns it
		// from this method.
		View view = inflater
				.inflate(R.layout.slidingmenu_actions, null);
		list = (ListView) view.findViewById(R.id.actions);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArticleSlidingAdapter adapter = new ArticleSlidingAdapter(
				getActivity());
		// The order of these add calls is the order shown in the menu; headers use
		// ACTION_CATEGORYTITLE and have no action of their own.
		adapter.add(new ArticleSlidingItem(ACTION_SEARCH, "Procurar..."));
		adapter.add(new ArticleSlidingItem(ACTION_CATEGORYTITLE, "Anotações"));
		adapter.add(new ArticleSlidingItem(ACTION_NOTE, "Lembrete"));
		adapter.add(new ArticleSlidingItem(ACTION_COMMENT,
				"Comentar parágrafos"));
		adapter.add(new ArticleSlidingItem(ACTION_CATEGORYTITLE, "Compartilhar"));
		adapter.add(new ArticleSlidingItem(ACTION_SHARE,
				"Compartilhar link"));
		adapter.add(new ArticleSlidingItem(ACTION_EXPORT, "Exportar lei"));
		adapter.add(new ArticleSlidingItem(ACTION_CATEGORYTITLE, "Filtros"));
		adapter.add(new ArticleSlidingItem(ACTION_FILTERCOMMENTS, "Apenas comentados"));
		adapter.add(new ArticleSlidingItem(ACTION_FILTERCOLORS, "Apenas marcados"));
		adapter.add(new ArticleSlidingItem(ACTION_FILTERCOLOR1, "Apenas marcados Cor 1"));
		adapter.add(new ArticleSlidingItem(ACTION_FILTERCOLOR2, "Apenas marcados Cor 2"));
		adapter.add(new ArticleSlidingItem(ACTION_FILTERNONE, "Remover filtros"));
		adapter.add(new ArticleSlidingItem(ACTION_CATEGORYTITLE, "Lei"));
		adapter.add(new ArticleSlidingItem(ACTION_FAVORITE, "Favorito"));
		adapter.add(new ArticleSlidingItem(ACTION_CHANGENAME,
				"Alterar nome"));
		adapter.add(new ArticleSlidingItem(ACTION_UPDATE,
				"Atualizar / Apagar"));
		adapter.add(new ArticleSlidingItem(ACTION_REPORT,
				"Reportar problema"));
		
		if (articleCount > 0) {
			adapter.add(new ArticleSlidingItem(ACTION_CATEGORYTITLE, "Artigos"));
			// With articleCount 3 this adds "Art. 1", "Art. 2" and "Art. 3", and each label is
			// later passed to baa.search.
			for (Integer x = 1; x <= articleCount; x++){
				adapter.add(new ArticleSlidingItem(ACTION_ARTICLE, "Art. " + Integer.toString(x)));	
			}
		}
		
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read back from the adapter by position, so the action code decides
				// what a click does, not the row's place in the list.
				ArticleSlidingItem act = (ArticleSlidingItem) list.getAdapter()
						.getItem(position);
				switch (act.action) {
				case ACTION_ARTICLE:
					// The label text itself, such as "Art. 5", is the search query.
					baa.search(act.text);
					break;
				case ACTION_SEARCH:
                    baa.onSearchRequested();
					break;
				case ACTION_FAVORITE:
					baa.favorite();
					break;
				case ACTION_EXPORT:
					Bundle bundle = new Bundle();
					bundle.putSerializable("law", baa.getLaw());
					// The request code goes both into the bundle and to startActivityForResult.
					bundle.putInt("requestCode", BaseLawArticleActivity.REQUEST_CODE_EXPORT_SELECT_METHOD);
					Intent exportActivity = new Intent(baa, ExportLawActivity.class);
					exportActivity.putExtras(bundle);
					baa.startActivityForResult(exportActivity, BaseLawArticleActivity.REQUEST_CODE_EXPORT_SELECT_METHOD);
					break;
				case ACTION_CHANGENAME:
					Intent i = new Intent(baa, ChangeNameActivity.class);
					// Hands over the law's tempId and current name; the result returns to the
					// activity under REQUEST_CODE_CHANGENAME.
					i.putExtra("lawid", baa.getLaw().tempId);
					i.putExtra("lawname", baa.getLaw().getName());
					baa.startActivityForResult(i, BaseLawArticleActivity.REQUEST_CODE_CHANGENAME);
					break;
				case ACTION_UPDATE:
					Bundle bundle2 = new Bundle();
					bundle2.putSerializable("law", baa.getLaw());
					Intent updateActivity = new Intent(baa, UpdateLawActivity.class);
					updateActivity.putExtras(bundle2);
					baa.startActivityForResult(updateActivity, BaseLawArticleActivity.REQUEST_CODE_UPDATE);
					break;
				case ACTION_NOTE:
					Intent commentActivity = new Intent(baa, CommentActivity.class);
					commentActivity.putExtra("lawid", baa.getLaw().tempId);
					baa.startActivity(commentActivity);
					break;
				case ACTION_COMMENT:
					baa.startActionModeComment();
					break;
				case ACTION_SHARE:
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					// The shared text quotes the law number and adds the value of getFile as the
					// link.
					sharingIntent
							.putExtra(
									android.content.Intent.EXTRA_TEXT,
									"Veja a \"" + baa.getLaw().getNumber() + "\" através do link " + baa.getLaw().getFile());
					// Started from the fragment, not from baa, since no result is expected from
					// the chooser.
					startActivity(Intent.createChooser(sharingIntent,
							"Compartilhar..."));
					break;
				case ACTION_REPORT:
					Intent revisionActivity = new Intent(baa, RevisionActivity.class);
					revisionActivity.putExtra("info", "Problema encontrado na " + baa.getLaw().getNumber());
					baa.startActivity(revisionActivity);
					break;
				case ACTION_FILTERNONE:
					baa.filter(ACTION_FILTERNONE);
					break;
				case ACTION_FILTERCOLORS:
					baa.filter(ACTION_FILTERCOLORS);
					break;
				case ACTION_FILTERCOLOR1:
					baa.filter(ACTION_FILTERCOLOR1);
					break;
				case ACTION_FILTERCOLOR2:
					baa.filter(ACTION_FILTERCOLOR2);
					break;
				case ACTION_FILTERCOMMENTS:
					baa.filter(ACTION_FILTERCOMMENTS);
					break;
				// Header rows and any other code fall through here, so clicking them still reaches
				// toggle below.
				default:
					break;
				}
				// Runs after every click, including those that start another activity.
				baa.toggle();
			}
		});
	}

	/**
	 * One menu entry: the label shown and the action code the click switch reads.
	 */
	private class ArticleSlidingItem {
		public String text;
		public int action;

		public ArticleSlidingItem(int action, String text) {
			this.action = action;
			this.text = text;
		}
	}

	/**
	 * Renders headers and action rows from two layouts. Each row is inflated fresh and convertView
	 * is not reused.
	 */
	public class ArticleSlidingAdapter extends ArrayAdapter<ArticleSlidingItem> {

		public ArticleSlidingAdapter(Context context) {
			// The resource id 0 is never used for inflation because getView is overridden.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArticleSlidingItem item = getItem(position);
			View row;
			if (item.action == ACTION_CATEGORYTITLE) {
				row = LayoutInflater.from(getContext()).inflate(
						R.layout.slidingmenu_item_category, null);
				// Header rows are marked not clickable; they carry ACTION_CATEGORYTITLE, which the
				// click switch ignores.
				row.setClickable(false);
			} else {
				row = LayoutInflater.from(getContext()).inflate(
						R.layout.slidingmenu_item_action, null);

				ImageView icon = (ImageView) row.findViewById(R.id.row_image);
				// Article shortcuts show no icon; other actions get one chosen below.
				if (item.action == ACTION_ARTICLE) icon.setVisibility(android.view.View.GONE);
				else {
					icon.setVisibility(android.view.View.VISIBLE);
					// The icon is matched on the label text, so a label changed in
					// onActivityCreated must be changed here too. Otherwise no icon is set and the
					// layout's default image remains.
					if (item.text.equals("Procurar...")) icon.setImageResource(R.drawable.ic_action_search);
					else if (item.text.equals("Lembrete")) icon.setImageResource(R.drawable.ic_action_comment);
					else if (item.text.equals("Comentar parágrafos")) icon.setImageResource(R.drawable.ic_action_commentparagraph);
					else if (item.text.equals("Compartilhar link")) icon.setImageResource(R.drawable.ic_action_share);
					else if (item.text.equals("Exportar lei")) icon.setImageResource(R.drawable.ic_action_export);
					else if (item.text.equals("Apenas comentados")) icon.setImageResource(R.drawable.ic_action_filtercomment);
					else if (item.text.equals("Apenas marcados")) icon.setImageResource(R.drawable.ic_action_filter12);
					else if (item.text.equals("Apenas marcados Cor 1")) icon.setImageResource(R.drawable.ic_action_filter1);
					else if (item.text.equals("Apenas marcados Cor 2")) icon.setImageResource(R.drawable.ic_action_filter2);
					else if (item.text.equals("Remover filtros")) icon.setImageResource(R.drawable.ic_action_filternone);
					else if (item.text.equals("Favorito")) icon.setImageResource(R.drawable.ic_action_fav);
					else if (item.text.equals("Alterar nome")) icon.setImageResource(R.drawable.ic_action_changename);
					else if (item.text.equals("Atualizar / Apagar")) icon.setImageResource(R.drawable.ic_action_update_dark);
					else if (item.text.equals("Reportar problema")) icon.setImageResource(R.drawable.ic_action_problem);
				}
			}

			TextView title = (TextView) row.findViewById(R.id.row_title);
			title.setText(item.text);
			return row;
		}

	}
}
