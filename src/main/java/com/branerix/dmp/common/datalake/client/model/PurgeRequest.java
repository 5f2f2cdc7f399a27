/*
 * Holds the ids to purge and renders them as query-string pairs.
 */
package com.branerix.dmp.common.datalake.client.model;

import java.util.List;

public class PurgeRequest {
    private List<String> id;
    
    public PurgeRequest() {
        
    }

    public List<String> getId() {
        return id;
    }
    
    public String getIdList() {
        // Yields "=a&id=b" for [a, b], leaving the first "id" key to the caller; an empty list
        // gives "" and a null list throws NullPointerException.
        StringBuilder strbuf = new StringBuilder();
        for (int i = 0; i < id.size(); i++) {
            if (i > 0) {
                strbuf.append("&id");
            }
            strbuf.append("=" + id.get(i));
        }
        
        return strbuf.toString();
    }

    public void setId(List<String> id) {
        this.id = id;
    }
}
