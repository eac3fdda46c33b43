/*
 * Describes a user, parsed from JSON by Gson and stored in t_user by ORMLite; it is the target of
 * the user_id foreign columns in DynamicModel and DynamicForwardModel. Two ids exist side by side:
 * userId holds the server id from the key id, while _id is the generated local key that those
 * foreign columns point to. It is Serializable, so objects that nest it, such as CommentModel, can
 * be serialized too.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_user")
public class UserModel implements Serializable {
    private static final long serialVersionUID = 4362557690792021982L;
    @SerializedName("id")
    @DatabaseField
    public Integer userId;
    @SerializedName("user_name")
    @DatabaseField
    public String userName;
    @SerializedName("nick_name")
    @DatabaseField
    public String nickName;
    /**
     * Null on fresh objects, which makes foreignAutoCreate insert the user when a linked dynamic
     * is saved.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    @DatabaseField
    public String avatar;
    @DatabaseField
    public Double longitude;
    @DatabaseField
    public Double latitude;
    @DatabaseField
    public String location;
    @DatabaseField
    public Boolean verify;
    /**
     * Not persisted; it has a value only on objects parsed from JSON.
     */
    @SerializedName("fans_id")
    public Integer fansId;
    @SerializedName("create_time")
    @DatabaseField
    public Long createTime;
    @DatabaseField
    public String email;
    @DatabaseField
    public String birthday;
    @DatabaseField
    public String introduction;
    @DatabaseField
    public String gender;
    @SerializedName("subscribe_num")
    @DatabaseField
    public Integer subscribeNum;
    @SerializedName("fans_num")
    @DatabaseField
    public Integer fansNum;
    @SerializedName("dynamic_num")
    @DatabaseField
    public Integer dynamicNum;
    @DatabaseField
    public Integer zone;
    /**
     * Not persisted and has no explicit key, so Gson reads it from the key both.
     */
    public Boolean both;
    /**
     * Persisted, unlike both, and read from is_focus.
     */
    @DatabaseField
    @SerializedName("is_focus")
    public Boolean isFocus;

    @Override
    public String toString() {
        return "UserModel{" +
                "_id=" + _id +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", birthday='" + birthday + '\'' +
                ", avatar='" + avatar + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", nickName='" + nickName + '\'' +
                ", verify=" + verify +
                ", location='" + location + '\'' +
                ", createTime=" + createTime +
                ", email='" + email + '\'' +
                ", introduction='" + introduction + '\'' +
                ", gender='" + gender + '\'' +
                ", subscribeNum=" + subscribeNum +
                ", fansNum=" + fansNum +
                ", dynamicNum=" + dynamicNum +
                ", fansId=" + fansId +
                ", both=" + both +
                ", zone=" + zone +
                ", isFocus=" + isFocus +
                '}';
    }
}
