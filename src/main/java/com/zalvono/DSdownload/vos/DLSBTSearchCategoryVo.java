/*
 * Gson reads the search categories into data.categories as an array of id and title pairs.
 */
package com.zalvono.DSdownload.vos;

/**
 * SYNO.DownloadStation.BTSearch getCategory.
 */
public class DLSBTSearchCategoryVo extends BasicVo {
    private CategoriesVo data;

    public CategoriesVo getData() {
        return data;
    }

    public static class CategoriesVo {
        private CategoryVo[] categories;

        public CategoryVo[] getCategories() {
            return categories;
        }
    }

    public static class CategoryVo {
        private String id;
        private String title;

        /**
         * Gson does not call this constructor when parsing; it is there for building a category
         * directly from an id and a title.
         */
        public CategoryVo(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
