/*
 * Groups labels parsed from JSON; each item names its own group through label_group_id.
 */
package com.norlador.microhealth.entity;

import java.util.List;

public class SchemaLabel {
    public Integer id;
    public String type;
    public String name;
    public List<SchemaLabelItem> labels;

    public static class SchemaLabelItem {
        public Integer id;
        public String name;
        public Integer label_group_id;
    }
}
