/*
 * Search result that groups users, cases and articles; each list stays null when its key is
 * absent.
 */
package com.norlador.microhealth.entity;

import java.util.List;

public class SearchAllModel {

    /**
     * 对应人
     */
    public List<SearchUserModel> user;
    /**
     * 对应医案schema
     */
    public List<SearchSchemaModel> schema;
    /**
     * 对应文章
     */
    public List<SearchArticleModel> article;
}
