// Stand-in for the Drive v3 file metadata (the Drive server can't be had): id, name and parents.
package com.google.api.services.drive.model;

import java.util.List;

/**
 * Unlike the library's class, this one doesn't extend GenericJson, so other JSON fields aren't
 * kept.
 */
public class File {
    private String id;
    private String name;
    private List<String> parents;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }
}
