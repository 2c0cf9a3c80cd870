/*
 * Supplies the five pages of a ViewPager that browse laws: by category, by number, named laws, the
 * week's most downloaded, and the user's personalized laws. instantiateItem inflates the layout
 * for a position, stores that page's views in fields, and starts an AsyncTask that builds the
 * page's adapter on a worker thread and attaches it to the list through runOnUiThread. Every row
 * click marks the host NewCentralActivity as needing an update and opens UpdateLawActivity with
 * the chosen Law stored under "law". The adapter fields written by the tasks are also read by
 * notifyChanges and getListByNumberFilter, so those reach only pages whose task has already run.
 * The host Activity must be both a NewCentralActivity and a SherlockActivity, because the
 * listeners and tasks cast it to each.
 */
package com.evremex.vademecum.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.evremex.vademecum.NewCentralActivity;
import com.evremex.vademecum.UpdateLawActivity;
import com.evremex.vademecum.model.entities.Cat;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.personalized.PersonalizedLawActivity;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.util.Server;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewCentralPagerAdapter extends PagerAdapter {

    /**
     * Passed to the category adapter, and used by the top task to turn server ids into Law
     * objects.
     */
    private LawProvider lawProvider;
    /**
     * Source of the personalized tab; it is queried again on every personalized task run and on
     * notifyChanges.
     */
    private LawPersonalProvider lawPersonalProvider;
    /**
     * Category list given to the constructor; the by-number and named-law lists are derived from
     * the laws it holds.
     */
    private List<Cat> lawListByCategories;

    /**
     * Cached derived lists; the by-number and named lists are rebuilt only when null or empty, so
     * later tasks reuse them.
     */
    private List<Law> lawListByNumber;
    private List<Law> lawListMain;
    private List<Law> lawListTop;
    private List<Law> lawListPersonalized;

    private CentralExpandableListAdapter lawExpandableListAdapter;
    private CentralLawListAdapter lawListByNumberAdapter;
    private CentralLawListAdapter lawListMainAdapter;
    private CentralLawListAdapter lawListTopAdapter;
    private CentralLawListAdapter lawListPersonalizedAdapter;

    private ExpandableListView lawsExpandableListView;
    private ListView lawsListViewByNumber;
    private ListView lawsListViewMain;
    private ListView lawsListViewTop;
    private ListView lawsListViewPersonalized;

    /**
     * Overwritten by each instantiateItem call, so it holds the title view of the page created
     * most recently.
     */
    private TextView title;
    /**
     * Page count from the constructor, returned as-is by getCount.
     */
    private int mLength;
    /**
     * Set only when page 3 is created; GetLawListTopTask shows it while loading and hides it
     * afterwards.
     */
    private ProgressBar progressBar;
    private int authorListFirstVisible;

    /**
     * Used for inflating, starting activities and posting to the UI thread, and cast to
     * NewCentralActivity and SherlockActivity elsewhere.
     */
    protected transient Activity context;

    /**
     * Only stores its arguments; no list is built until a page is instantiated and its task runs.
     */
    public NewCentralPagerAdapter(Activity context, int length, LawProvider lawProvider,
            LawPersonalProvider lawPersonalProvider, List<Cat> lawListByCategories) {

        super();
        this.context = context;
        mLength = length;
        this.lawProvider = lawProvider;
        this.lawPersonalProvider = lawPersonalProvider;
        this.lawListByCategories = lawListByCategories;

    }

    @Override
    public int getCount() {
        return mLength;
    }

    /**
     * Each call inflates a fresh view, replaces that page's list field with the new list view, and
     * starts a new task. The returned object is the view itself, which isViewFromObject matches by
     * identity.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        View v = null;

        // The inflater is looked up from the Activity on each call rather than kept in a field.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position == 0) {
            // Categories Tab

            v = inflater.inflate(com.evremex.vademecum.R.layout.fragment_categories, null);
            title = (TextView) v.findViewById(com.evremex.vademecum.R.id.title);

            lawsExpandableListView = (ExpandableListView) v
                    .findViewById(com.evremex.vademecum.R.id.lawsExpandableListView);

            title.setText("Categorias");
            // The task starts before the click listener is set; rows appear only once the task has
            // attached an adapter, so no click can arrive before then.
            GetLawCategoriesTask task = new GetLawCategoriesTask();
            task.execute();

            lawsExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                        long id) {

                    ((NewCentralActivity) context).setNeedToUpdate(true);

                    // The flag is set on the host before it is paused by the new activity.
                    Intent i = new Intent(context, UpdateLawActivity.class);
                    Bundle bundle = new Bundle();
                    // The child comes from the adapter the task stored. The task assigns that
                    // field before the adapter is attached to the list, so the field is set
                    // whenever a child can be clicked.
                    bundle.putSerializable("law", lawExpandableListAdapter.getChild(groupPosition, childPosition));
                    i.putExtras(bundle);
                    context.startActivity(i);
                    // Returning false reports the child click as not handled.
                    return false;
                }
            });

        } else if (position == 1) {
            // Laws by Number Tab

            v = inflater.inflate(com.evremex.vademecum.R.layout.fragment_numbers, null);
            title = (TextView) v.findViewById(com.evremex.vademecum.R.id.title);
            lawsListViewByNumber = (ListView) v.findViewById(com.evremex.vademecum.R.id.lawsListView);

            title.setText("Número e Nome");
            GetLawListByNumberTask task = new GetLawListByNumberTask();
            task.execute();

            lawsListViewByNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {

                    ((NewCentralActivity) context).setNeedToUpdate(true);

                    Intent i = new Intent(context, UpdateLawActivity.class);
                    Bundle bundle = new Bundle();
                    // Asks the list view rather than the cached list, so the Law is whatever the
                    // attached adapter currently returns at that position.
                    bundle.putSerializable("law", (Law) lawsListViewByNumber.getItemAtPosition(itemPosition));
                    i.putExtras(bundle);
                    context.startActivity(i);
                }
            });

        } else if (position == 2) {
            // Main Laws Tab

            v = inflater.inflate(com.evremex.vademecum.R.layout.fragment_numbers, null);
            title = (TextView) v.findViewById(com.evremex.vademecum.R.id.title);
            lawsListViewMain = (ListView) v.findViewById(com.evremex.vademecum.R.id.lawsListView);

            title.setText("Principais leis");
            GetLawListMainTask task = new GetLawListMainTask();
            task.execute();

            lawsListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {

                    ((NewCentralActivity) context).setNeedToUpdate(true);

                    Intent i = new Intent(context, UpdateLawActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("law", (Law) lawsListViewMain.getItemAtPosition(itemPosition));
                    i.putExtras(bundle);
                    context.startActivity(i);

                }
            });

        } else if (position == 3) {
            // The Most Downloaded Tab

            v = inflater.inflate(com.evremex.vademecum.R.layout.fragment_numbers, null);
            title = (TextView) v.findViewById(com.evremex.vademecum.R.id.title);
            lawsListViewTop = (ListView) v.findViewById(com.evremex.vademecum.R.id.lawsListView);
            // Only this page keeps a progress bar; the top task null-checks the field in case this
            // page has not been created.
            progressBar = (ProgressBar) v.findViewById(com.evremex.vademecum.R.id.progressBar);

            title.setText("As mais baixadas da semana");
            GetLawListTopTask task = new GetLawListTopTask();
            task.execute();

            lawsListViewTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {

                    ((NewCentralActivity) context).setNeedToUpdate(true);

                    Intent i = new Intent(context, UpdateLawActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("law", (Law) lawsListViewTop.getItemAtPosition(itemPosition));
                    i.putExtras(bundle);
                    context.startActivity(i);
                }
            });

        } else if (position == 4) {
            // Personalized Laws Tab

            v = inflater.inflate(com.evremex.vademecum.R.layout.fragment_personalized, null);
            title = (TextView) v.findViewById(com.evremex.vademecum.R.id.title);
            lawsListViewPersonalized = (ListView) v.findViewById(com.evremex.vademecum.R.id.lawsListView);
            // Header frame that opens PersonalizedLawActivity instead of a single law.
            FrameLayout frameTitle2 = (FrameLayout) v.findViewById(com.evremex.vademecum.R.id.frameTitle2);

            title.setText("Leis Personalizadas");
            GetLawListPersonalizedTask task = new GetLawListPersonalizedTask();
            task.execute();

            lawsListViewPersonalized.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long id) {

                    ((NewCentralActivity) context).setNeedToUpdate(true);

                    Intent i = new Intent(context, UpdateLawActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("law", (Law) lawsListViewPersonalized.getItemAtPosition(itemPosition));
                    i.putExtras(bundle);
                    context.startActivity(i);
                }
            });

            // Marks the host for update too, so returning from the personalized editor triggers
            // the same refresh as returning from a law.
            frameTitle2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((NewCentralActivity) context).setNeedToUpdate(true);

                    Intent personalizedIntent = new Intent(context, PersonalizedLawActivity.class);
                    context.startActivity(personalizedIntent);
                }
            });
        }

        ((ViewPager) container).addView(v, 0);

        // Returned as the page key; destroyItem casts this same object back to a View.
        return v;
    }

    /**
     * Wraps the category list from the constructor; no data is loaded here. doInBackground always
     * returns true, so onPostExecute only hides the spinner.
     */
    public class GetLawCategoriesTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Turns on the action bar's indeterminate spinner; this runs on the UI thread before
         * doInBackground.
         */
        @Override
        protected void onPreExecute() {
            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(context, "Erro", Toast.LENGTH_SHORT).show();
            }

            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected Boolean doInBackground(String... input) {
            // The adapter is built on the worker thread but attached on the UI thread, because a
            // view may be changed only on that thread.
            lawExpandableListAdapter = new CentralExpandableListAdapter(context, lawListByCategories, lawProvider);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    // The list field is set in instantiateItem before execute, so this check only
                    // skips when a field is still null.
                    if (lawsExpandableListView != null && lawExpandableListAdapter != null)
                        lawsExpandableListView.setAdapter(lawExpandableListAdapter);
                }
            });

            return true;
        }
    }

    public class GetLawListByNumberTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(context, "Erro", Toast.LENGTH_SHORT).show();
            }

            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(false);
        }

        /**
         * Flattens every category into one list of unique laws ordered by sort number, and builds
         * it only on the first run or when the cache is empty.
         */
        @Override
        protected Boolean doInBackground(String... args) {

            if (lawListByNumber == null || lawListByNumber.isEmpty()) {
                lawListByNumber = new ArrayList<Law>();
                // A law listed in several categories is added once; contains compares with
                // Law.equals and scans the whole list for each law.
                for (Cat c : lawListByCategories) {
                    for (Law l : c.getLaws()) {
                        if (!lawListByNumber.contains(l))
                            lawListByNumber.add(l);
                    }
                }

                // Orders by getNumbertosort instead of the displayed number, using that value's
                // own compareTo.
                Collections.sort(lawListByNumber, new Comparator<Law>() {
                    public int compare(Law l1, Law l2) {

                        return l1.getNumbertosort().compareTo(l2.getNumbertosort());
                    }
                });
            }

            // A new adapter is created on every run, even when the cached list is reused, and it
            // replaces the one getListByNumberFilter returns.
            lawListByNumberAdapter = new CentralLawListAdapter(context, lawListByNumber, false);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (lawsListViewByNumber != null && lawListByNumberAdapter != null)
                        lawsListViewByNumber.setAdapter(lawListByNumberAdapter);
                }
            });

            return true;
        }
    }

    public class GetLawListMainTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(context, "Erro", Toast.LENGTH_SHORT).show();
            }

            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // Keeps only laws with a non-empty name, removes duplicates the same way as the
            // by-number list, and caches the result.
            if (lawListMain == null || lawListMain.isEmpty()) {
                lawListMain = new ArrayList<Law>();
                for (Cat c : lawListByCategories) {
                    for (Law l : c.getLaws()) {
                        if (l.getName() != null && !l.getName().equals("")) {
                            if (!lawListMain.contains(l))
                                lawListMain.add(l);
                        }
                    }
                }

                // Compares lower-cased names, so case does not affect order: "b" and "A" become
                // "b" and "a", and A sorts first.
                Collections.sort(lawListMain, new Comparator<Law>() {
                    public int compare(Law l1, Law l2) {

                        return l1.getName().toLowerCase().compareTo(l2.getName().toLowerCase());
                    }
                });
            }

            lawListMainAdapter = new CentralLawListAdapter(context, lawListMain, false);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (lawsListViewMain != null && lawListMainAdapter != null)
                        lawsListViewMain.setAdapter(lawListMainAdapter);
                }
            });

            return true;
        }
    }

    public class GetLawListPersonalizedTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(context, "Erro", Toast.LENGTH_SHORT).show();
            }

            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // Not cached: the provider's name-ordered list is fetched again each time the page is
            // created.
            lawListPersonalized = lawPersonalProvider.getAllLawsOrderedByName();

            lawListPersonalizedAdapter = new CentralLawListAdapter(context, lawListPersonalized, false);

            context.runOnUiThread(new Runnable() {
                public void run() {
                    if (lawsListViewPersonalized != null && lawListPersonalizedAdapter != null)
                        lawsListViewPersonalized.setAdapter(lawListPersonalizedAdapter);
                }
            });

            return true;
        }
    }

    /**
     * Shows the week's most downloaded laws. A fresh list is filled from server ids and attached
     * even when the request fails, so the page then shows an empty list.
     */
    public class GetLawListTopTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // The bar exists only after page 3 has been inflated, which is checked before it is
            // shown.
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(context, "Erro", Toast.LENGTH_SHORT).show();
            }

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            ((SherlockActivity) context).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // Reset on every run, so nothing from an earlier load survives a failed or offline
            // attempt.
            lawListTop = new ArrayList<Law>();

            if (isOnline()) {

                // Blocking network call; it is safe here only because doInBackground runs off the
                // UI thread.
                String weekLaws = Server.getWeekLaws();

                if (weekLaws != null && weekLaws.length() > 0) {

                    // Server answers with space-separated law ids
                    String[] weekLawIds = weekLaws.split(" ");

                    // Server order is kept, and ids with no local law are dropped. For "12 7 30"
                    // with no law 7, the list becomes laws 12 and 30 in that order.
                    for (String s : weekLawIds) {
                        Law l = lawProvider.findLawById(Long.parseLong(s));
                        if (l != null)
                            lawListTop.add(l);
                    }

                } else {

                    // Croutons touch views, so the alert is posted to the UI thread from the
                    // worker.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            Crouton.makeText(context, "Problema na conexão com o servidor.", Style.ALERT).show();
                        }
                    });
                }

            } else {

                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Crouton.makeText(context, "Oops! Parece que você está offline.", Style.ALERT).show();
                    }
                });
            }

            // This is the only adapter built with true; every other tab passes false.
            lawListTopAdapter = new CentralLawListAdapter(context, lawListTop, true);

            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    lawsListViewTop.setAdapter(lawListTopAdapter);
                }
            });

            return true;
        }
    }

    /**
     * Refreshes every adapter that exists so far. The first four only redraw from their current
     * lists, while the personalized adapter is given a fresh provider query first, because it does
     * not share any cached list.
     */
    public void notifyChanges() {
        if (lawExpandableListAdapter != null)
            lawExpandableListAdapter.notifyDataSetChanged();

        if (lawListByNumberAdapter != null)
            lawListByNumberAdapter.notifyDataSetChanged();

        if (lawListMainAdapter != null)
            lawListMainAdapter.notifyDataSetChanged();

        if (lawListTopAdapter != null)
            lawListTopAdapter.notifyDataSetChanged();

        if (lawListPersonalizedAdapter != null) {
            lawListPersonalizedAdapter.renewList(lawPersonalProvider.getAllLawsOrderedByName());
            lawListPersonalizedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the filter of the most recent by-number adapter; it needs page 1's task to have
     * created that adapter, or the field is still null.
     */
    public Filter getListByNumberFilter() {
        return lawListByNumberAdapter.getFilter();
    }

    /**
     * Removes exactly the view that instantiateItem added and returned for this page.
     */
    @Override
    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }

    /**
     * Identity check, valid because instantiateItem returns the page view itself as its key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * Nothing is saved, so after a restore the pages are rebuilt by instantiateItem and their
     * tasks.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {

    }

    /**
     * Reports true when an active network exists and is connected or connecting. It is only a
     * local check and does not prove the server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
