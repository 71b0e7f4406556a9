/*
 * Serializable two-string bean; both fields are null until set, and an instance can be passed as
 * an Intent or Bundle extra.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

/**
 * A search or bookmark hit: the nugget's id and classification type.
 */
public class Hit implements Serializable {

    /**
     * Accessors keep the underscore: get_id and set_id.
     */
    private String _id;
    private String classificationType;

    public Hit() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getClassificationType() {
        return classificationType;
    }

    public void setClassificationType(String classificationType) {
        this.classificationType = classificationType;
    }
}
