/*
 * Carries a case record parsed from JSON, with its labels, author and prescription items nested as
 * objects.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 医案的实体
 */
public class SchemaJSONModel {
    /**
     * 医案的ID
     * cover:医案的封面
     * name：医案的名字
     * introduction：医案的介绍
     */
    @SerializedName("id")
    public Integer schemaId;
    public String cover;
    public String name;
    public String introduction;
    @SerializedName("create_time")
    public Long createTime;
    @SerializedName("collection_num")
    public Integer collectionNum;
    @SerializedName("comment_num")
    public Integer commentNum;
    public Integer collect_prescription_id;
    public Integer collection_id;
    /**
     * Boxed, so null when the key is absent.
     */
    public Integer hot;
    public String method;
    public String attention;

    /**
     * 表示医案针对的一些人群的实体标签
     */
    public List<LabelModel> labels;
    /**
     * 表示用户信息实体
     */
    public UserModel user;
    /**
     * 包含多条药方实体
     */
    public List<PrescriptionItemModel> prescriptionItems;
}
