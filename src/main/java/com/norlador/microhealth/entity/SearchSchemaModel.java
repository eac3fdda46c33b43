/*
 * One case hit from search, parsed from JSON with a nested SearchUserModel author. A missing id or
 * collection_num reads as 0, since both are primitive ints.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

public class SearchSchemaModel {
    /**
     * 医案id
     */
    public int id;
    /**
     * 用户信息
     */
    public SearchUserModel user;
    /**
     * 医案标题
     */
    public String name;
    /**
     * 医案介绍
     */
    public String introduction;
    /**
     * 收藏数
     */
    @SerializedName("collection_num")
    public int collectionNum;

    /**
     * Lists all five fields in one string.
     */
    @Override
    public String toString() {
        return "SearchSchemaModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", introduction='" + introduction + '\'' +
                ", user=" + user +
                ", collectionNum=" + collectionNum +
                '}';
    }
}
