/*
 * Owns the wizard's root PageList, which the subclass's onNewRootPageList builds during
 * construction. The model is also the ModelCallbacks that pages report to, and it passes each
 * report to its listeners in registration order. Lookup by key and the flattened page sequence
 * both walk that root list.
 */
package com.evremex.vademecum.personalized.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the wizard's pages, built by the subclass, and passes every change of a page on to the
 * registered listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
	private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
	private PageList mRootPageList;

	public AbstractWizardModel(Context context) {
		// Called from the constructor, so the subclass's own field initializers have not run yet
		// when onNewRootPageList executes.
		mRootPageList = onNewRootPageList();
	}

	protected abstract PageList onNewRootPageList();

	@Override
	public void onPageDataChanged(Page page) {
		for (ModelCallbacks listener : mListeners) {
			listener.onPageDataChanged(page);
		}
	}

	@Override
	public void onPageTreeChanged() {
		for (ModelCallbacks listener : mListeners) {
			listener.onPageTreeChanged();
		}
	}

	public Page findByKey(String key) {
		return mRootPageList.findByKey(key);
	}

	public void registerListener(ModelCallbacks listener) {
		mListeners.add(listener);
	}

	public List<Page> getCurrentPageSequence() {
		// A new list on each call; a caller that keeps it does not see later changes to the tree.
		ArrayList<Page> flattened = new ArrayList<Page>();
		mRootPageList.flattenCurrentPageSequence(flattened);
		return flattened;
	}
}
