/*
 * Carries one banner as Gson parses it from JSON. @SerializedName maps the snake_case keys to
 * fields, the other fields match by name, and the author arrives as a nested UserModel.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

public class BannerJSONModel {
    /**
     * Boxed types, so each field stays null when its key is absent.
     */
    @SerializedName("create_time")
    public Long createTime;
    public Integer id;
    public String name;
    public String location;
    @SerializedName("category_id")
    public Integer categoryId;
    public String image;
    @SerializedName("target_id")
    public Integer targetId;
    /**
     * Read from the key target_update_time, though the field is named targetTime.
     */
    @SerializedName("target_update_time")
    public Long targetTime;
    public UserModel user;

    @Override
    public String toString() {
        return "BannerJSONModel{" +
                "createTime=" + createTime +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", location='" + location + '\'' +
                ", categoryId=" + categoryId +
                ", image='" + image + '\'' +
                ", targetId=" + targetId +
                ", targetTime=" + targetTime +
                ", user=" + user +
                '}';
    }
}
