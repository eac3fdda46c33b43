/*
 * Summary record parsed from JSON: name, id, schema_id and create_time, the last two through
 * explicit keys.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;

public class MaterialModel {
    public String name;
    public Integer id;
    @SerializedName("schema_id")
    public Integer schemaId;
    @SerializedName("create_time")
    public Long createTime;
}
