package com.evremex.vademecum.personalized.ui;

import com.evremex.vademecum.personalized.model.Page;

/**
 * Implemented by the host so that page fragments can look up their {@link Page} by key.
 */
public interface PageFragmentCallbacks {
    /**
     * Lets a fragment resolve its page from its key.
     */
    Page onGetPage(String key);
}
