package com.evremex.vademecum.personalized.model;

/**
 * Implementers get notified of changes in the model, such as a change in the data of a
 * {@link Page} or a change in the set of pages.
 */
public interface ModelCallbacks {
    /**
     * Called when a single page's data changes.
     */
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
