/*
 * Carries an article list item parsed from JSON, with its author, labels and counts; the counts
 * default to 0 when their keys are absent.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NewsItemJSONModel {
    @SerializedName("update_time")
    public Long updateTime;
    /**
     * 文章id
     */
    public Integer id;
    public String name;
    public String cover;
    public UserModel user;
    @SerializedName("user_id")
    public Integer userId;
    @SerializedName("comment_num")
    public Integer commentNum = 0;
    @SerializedName("collection_num")
    public Integer collectionNum = 0;
    /**
     * Nested label objects; null if the key is absent.
     */
    public List<LabelModel> labels;
    /**
     * 动态的id
     */
    public Integer dynamic_id;
}
