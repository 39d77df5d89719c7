// Stand-in for the Drive v3 file list (the Drive server can't be had).
package com.google.api.services.drive.model;

import java.util.List;

/**
 * Unlike the library's, this has no nextPageToken for paging.
 */
public class FileList {
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
