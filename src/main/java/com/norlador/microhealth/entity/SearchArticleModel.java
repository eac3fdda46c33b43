/*
 * One article hit from search, parsed from JSON with its author as a SearchUserModel. Its int
 * fields are primitives, so a missing key reads as 0.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

public class SearchArticleModel {

    /**
     * 文章id
     */
    public int id;
    /**
     * 文章的动态id
     */
    public int dynamic_id;
    /**
     * 文章标题
     */
    public String name;
    /**
     * Filled by field name from the key title, separately from name above.
     */
    public String title;
    /**
     * 文章摘要
     */
    public String overview;
    /**
     * 评论数
     */
    @SerializedName("comment_num")
    public int commentNum;
    /**
     * 用户信息
     */
    public SearchUserModel user;

    /**
     * Prints id, name, overview, commentNum and user only.
     */
    @Override
    public String toString() {
        return "SearchArticleModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", overview='" + overview + '\'' +
                ", commentNum=" + commentNum +
                ", user=" + user +
                '}';
    }
}
