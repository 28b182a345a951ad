/*
 * Carries the parameters of a listing call (a directory position, a filter, list options and a
 * sort order), with Jackson property names set for two of them.
 */
package com.fenlerel.connect.common.files;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ListBinsRequest {

    private SearchRequest.DirPosition dirPosition;

    /**
     * Serialized by Jackson as "filter" rather than the field name; listOptions below likewise
     * appears as "options".
     */
    @JsonProperty("filter")
    private FileFilter fileFilter;

    @JsonProperty("options")
    private ListOptions listOptions;

    private SearchRequest.SortOrder sortOrder;

    public SearchRequest.DirPosition getDirPosition() {
        return dirPosition;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }


    public ListOptions getListOptions() {
        return listOptions;
    }

    public SearchRequest.SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setDirPosition(SearchRequest.DirPosition dirPosition) {
        this.dirPosition = dirPosition;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setListOptions(ListOptions listOptions) {
        this.listOptions = listOptions;
    }

    public void setSortOrder(SearchRequest.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Prints only the options and the sort order, the latter labelled "sort"; dirPosition and the
     * filter are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ListBinsRequest{");
        sb.append("listOptions=").append(listOptions);
        sb.append(", sort=").append(sortOrder);
        sb.append('}');
        return sb.toString();
    }
}
