/*
 * Process-wide singleton holding the BitTorrent search state: keyword, result list, selected
 * index, category, loading flag and sort settings. Listeners registered through `EventDispatcher`
 * receive a `ChangeEvent` named after the property that changed. The keyword, loading and category
 * setters dispatch only on a real change. List changes and `setPosition` always dispatch. The sort
 * setters never dispatch, so readers must query the sort settings themselves.
 */
package com.zalvono.DSdownload.models;

import android.text.TextUtils;

import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.ListItemEvent;
import com.zalvono.DSdownload.vos.DLSBTSearchCategoryVo;

import java.util.ArrayList;
import java.util.List;

public class BTSearchListModel extends EventDispatcher {
    private static BTSearchListModel instance;

    private String keyword;
    private boolean isLoading;
    private int position;
    private List<BTSearchModel> searchList;
    private DLSBTSearchCategoryVo.CategoryVo categoryVo;
    private SortOrder sortOrder;
    private SortType sortType;

    public enum SortOrder {
        ASC,
        DESC
    }

    public enum SortType {
        TITLE,
        SIZE,
        DATE,
        SEEDS,
        PEERS
    }

    /**
     * Event type names that listeners match on, one per observable property.
     */
    public static class ChangeEvent extends ListItemEvent {
        public static final String BT_SEARCH_LIST_CHANGED = "btSearchListChanged";
        public static final String KEYWORD_CHANGED = "keywordChanged";
        public static final String CATEGORY_CHANGED = "categoryChanged";
        public static final String IS_LOADING = "isLoading";
        public static final String CURRENT_ITEM_INDEX = "currentItemIndex";

        public ChangeEvent(String type) {
            super(type);
        }

        public ChangeEvent(String type, String itemChanged) {
            super(type, itemChanged);
        }
    }

    private BTSearchListModel() {
        keyword = "";
        searchList = new ArrayList<>();
        // -1 means no result is selected.
        position = -1;
        sortOrder = SortOrder.ASC;
        sortType = SortType.TITLE;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        // `TextUtils.equals` treats two nulls as equal, so setting null twice fires one event at
        // most.
        if(!TextUtils.equals(this.keyword, keyword)) {
            this.keyword = keyword;
            notifyChange(ChangeEvent.KEYWORD_CHANGED);
        }
    }

    public List<BTSearchModel> getSearchList() {
        return searchList;
    }

    public void setSearchList(List<BTSearchModel> searchList) {
        // Stores the caller's list itself, so later edits to that list change the model without
        // any event.
        this.searchList = searchList;
        notifyChange(BTSearchListModel.ChangeEvent.BT_SEARCH_LIST_CHANGED);
    }

    public void deleteSearch(int index) {
        // Negative indices are ignored. An index at or past the list size still throws from
        // `List.remove`.
        if(index < 0)
            return;

        searchList.remove(index);

        notifyChange(BTSearchListModel.ChangeEvent.BT_SEARCH_LIST_CHANGED);
    }

    public void clearSearchList() {
        // Clears the list in place, which also empties any list that was handed to
        // `setSearchList`.
        searchList.clear();

        notifyChange(BTSearchListModel.ChangeEvent.BT_SEARCH_LIST_CHANGED);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        if(this.isLoading != isLoading) {
            this.isLoading = isLoading;
            notifyChange(ChangeEvent.IS_LOADING);
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
        notifyChange(ChangeEvent.CURRENT_ITEM_INDEX);
    }

    public DLSBTSearchCategoryVo.CategoryVo getCategory() {
        // Created lazily as the "_allcat_" category with an empty second value; after
        // `setCategory(null)` the next read creates a fresh default.
        if(categoryVo == null) {
            categoryVo = new DLSBTSearchCategoryVo.CategoryVo("_allcat_", "");
        }

        return this.categoryVo;
    }

    public void setCategory(DLSBTSearchCategoryVo.CategoryVo categoryVo) {
        // The comparison is by reference, so a new `CategoryVo` with the same contents still fires
        // `CATEGORY_CHANGED`.
        if(this.categoryVo != categoryVo) {
            this.categoryVo = categoryVo;
            notifyChange(ChangeEvent.CATEGORY_CHANGED);
        }
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        // No event is dispatched for sort changes.
        if(this.sortOrder != sortOrder) {
            this.sortOrder = sortOrder;
        }
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        if(this.sortType != sortType) {
            this.sortType = sortType;
        }
    }

    public static BTSearchListModel getInstance() {
        // Created on first use without locking.
        if(instance == null) {
            instance = new BTSearchListModel();
        }

        return instance;
    }

    private void notifyChange(String property) {
        dispatchEvent(new ChangeEvent(property));
    }

    private void notifyChange(String property, String value) {
        dispatchEvent(new ChangeEvent(property, value));
    }
}
