/*
 * Groups app entries under a category name and exposes them as one flat list whose position 0 is
 * the category itself.
 */
package com.zalrazo.battery.model;

import java.util.List;

public class ItemCategory {

    /**
     * 分类名称
     */
    private String categoryName;

    /**
     * 分类数据
     */
    private List<AutoStartAppInfo> listData ;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<AutoStartAppInfo> getListData() {
        return listData;
    }

    public void setListData(List<AutoStartAppInfo> listData) {
        this.listData = listData;
    }

    /**
     * A position n above 0 maps to listData entry n-1, so index 3 returns listData.get(2).
     */
    public Object getItem(int index) {
        if (index == 0) {
            return this;
        }

        return listData.get(index -1);
    }

    /**
     * Adds one for the header, so an empty list counts 1; listData must be set before this is
     * called.
     */
    public int getItemCount() {
        return listData.size() + 1;
    }
}
