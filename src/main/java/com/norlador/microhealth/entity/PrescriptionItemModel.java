/*
 * One prescription entry parsed from JSON; weight stays a String, so any arithmetic on it needs
 * parsing first.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

public class PrescriptionItemModel {
    @SerializedName("schema_id")
    public Integer schemaId;
    public Integer id;
    /**
     * 药材名称
     */
    public String name;
    /**
     * 药材的重量
     */
    public String weight;
    /**
     * 重量单位
     */
    public String unit;
}
