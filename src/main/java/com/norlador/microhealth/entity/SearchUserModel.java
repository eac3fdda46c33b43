/*
 * One user hit from search, parsed from JSON by Gson. Snake_case keys such as nick_name and
 * fans_num are mapped with @SerializedName; the rest match by field name.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Every count here is a primitive int, so a missing key reads as 0 and cannot be told apart from a
 * real zero.
 */
public class SearchUserModel {
    /**
     * 用户id
     */
    public int id;
    /**
     * 用户昵称
     */
    @SerializedName("nick_name")
    public String nickName;
    /**
     * 用户头像
     */
    public String avatar;
    /**
     * 粉丝数
     */
    @SerializedName("fans_num")
    public int fansNum;
    /**
     * 用户简介
     */
    public String introduction;
    /**
     * 关注数
     */
    @SerializedName("focus_num")
    public int focusNum;
    /**
     * 地址
     */
    public String location;
    /**
     * 医案数
     */
    @SerializedName("schema_num")
    public int schemaNum;
    /**
     * 动态数
     */
    @SerializedName("dynamic_num")
    public int dynamicNum;

    /**
     * Includes every field; the toString methods of the article and case hits embed this output.
     */
    @Override
    public String toString() {
        return "SearchUserModel{" +
                "id=" + id +
                ", nickName='" + nickName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", fansNum=" + fansNum +
                ", introduction='" + introduction + '\'' +
                ", focusNum=" + focusNum +
                ", location='" + location + '\'' +
                ", schemaNum=" + schemaNum +
                ", dynamicNum=" + dynamicNum +
                '}';
    }
}
