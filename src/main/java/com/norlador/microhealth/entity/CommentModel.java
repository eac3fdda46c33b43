/*
 * Carries one comment parsed from JSON, with its author as a nested UserModel; it is Serializable
 * but has no ORMLite table.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentModel implements Serializable {
    /**
     * Changing it stops older serialized comments from loading.
     */
    private static final long serialVersionUID = -7277840645200571215L;
    @SerializedName("create_time")
    public Long createTime;
    public Integer id;
    @SerializedName("target_id")
    public Integer targetId;
    public String content;
    public String type;//redirect客户端根据该字段判断是否需要跳转.,黑名单,删除
    public Boolean enabled;
    /**
     * UserModel is also Serializable, which Java serialization of a comment needs because this
     * field is not transient.
     */
    public UserModel user;

    @Override
    public String toString() {
        return "CommentModel{" +
                "createTime=" + createTime +
                ", id=" + id +
                ", targetId=" + targetId +
                ", content='" + content + '\'' +
                ", type='" + type + '\'' +
                ", enabled=" + enabled +
                ", user=" + user +
                '}';
    }
}
