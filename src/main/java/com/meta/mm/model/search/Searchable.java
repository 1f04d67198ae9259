package com.meta.mm.model.search;

import java.io.Serializable;

/**
 * An object that can be searched. Search the objects based on the name (or another string) of the object, and returned the object's ID.
 */
public interface Searchable extends Serializable {

    /**
     * Getter of id.
     * 
     * @return id
     */
    long getId();

    /**
     * Getter of name.
     * 
     * @return Name of the object
     */
    String getName();

    /**
     * Getter of string-based id.
     * 
     * @return String-based id
     */
    String getStringId();

    /**
     * It checks is the object selectabled.
     * 
     * @return true if the object selectable and false otherwise
     */
    boolean isSelectable();
}
