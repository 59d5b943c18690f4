/*
 * Wraps a list of CategoryObject so it can pass through a Bundle or an Intent as one Parcelable.
 * writeToParcel writes the list with writeTypedList, and the private Parcel constructor, reached
 * through CREATOR, reads it back with createTypedArrayList and CategoryObject.CREATOR. The write
 * side and the read side must stay in step.
 */
package com.zalvono.DSdownload.vos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Carries the BT search categories to the category picker and through saved state. A null list
 * stays null.
 */
public class SearchCategoryParcel implements Parcelable {
    private List<CategoryObject> categoryList;

    public SearchCategoryParcel() {
    }

    private SearchCategoryParcel(Parcel in) {
        // createTypedArrayList builds a new ArrayList, so the restored list is a fresh list and
        // not the one that was set before writing.
        categoryList = in.createTypedArrayList(CategoryObject.CREATOR);
    }

    public List<CategoryObject> getCategoryList() {
        return categoryList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here until it is
     * written to a parcel.
     */
    public void setCategoryList(List<CategoryObject> categoryList) {
        this.categoryList = categoryList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(categoryList);
    }

    public static final Creator<SearchCategoryParcel> CREATOR = new Creator<SearchCategoryParcel>() {
        @Override
        public SearchCategoryParcel createFromParcel(Parcel in) {
            return new SearchCategoryParcel(in);
        }

        @Override
        public SearchCategoryParcel[] newArray(int size) {
            return new SearchCategoryParcel[size];
        }
    };

    public static class CategoryObject implements Parcelable {
        private String id;
        private String title;

        public CategoryObject() {
        }

        /**
         * Reads id and then title, the order writeToParcel writes them; swapping either side would
         * swap the two values.
         */
        private CategoryObject(Parcel in) {
            id = in.readString();
            title = in.readString();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeString accepts null, so a category with no id or no title comes back from the
            // parcel with null in that field.
            dest.writeString(id);
            dest.writeString(title);
        }

        public static final Creator<CategoryObject> CREATOR = new Creator<CategoryObject>() {
            @Override
            public CategoryObject createFromParcel(Parcel in) {
                return new CategoryObject(in);
            }

            @Override
            public CategoryObject[] newArray(int size) {
                return new CategoryObject[size];
            }
        };
    }
}
