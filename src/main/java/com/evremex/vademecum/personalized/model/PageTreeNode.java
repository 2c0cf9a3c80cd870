package com.evremex.vademecum.personalized.model;

import java.util.ArrayList;

/**
 * A node in the tree of {@link Page} objects, which can be flattened into a list of pages
 * and searched by key.
 */
public interface PageTreeNode {
    /**
     * Returns the page with this key within this node.
     */
    Page findByKey(String key);

    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
