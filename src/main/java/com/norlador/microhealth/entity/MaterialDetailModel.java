/*
 * Carries a detail record parsed from JSON, with its entries as a list of PrescriptionItemModel;
 * it has no ORMLite mapping.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MaterialDetailModel {
    @SerializedName("schema_id")
    public Integer schemaId;
    public String name;
    public Integer id;
    public String content;
    public String source;
    public List<PrescriptionItemModel> items;
    @SerializedName("user_id")
    public Integer userId;

}
