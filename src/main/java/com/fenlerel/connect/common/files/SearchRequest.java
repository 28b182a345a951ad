/*
 * Holds the settings for listing or searching files: a starting FileId, a filter, flat or
 * recursive traversal, a sort key with a direction, list options, where directories are placed,
 * and whether directories, files or both are returned. Callers build or deserialize a request and
 * then pass it through norm, which fills each unset setting with a default so later code can read
 * the getters without null checks.
 */
package com.fenlerel.connect.common.files;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

@Description("")
@Example("")
public class SearchRequest {

    /**
     * Pairs a sort key with a direction; either one may be null until norm fills it.
     */
    public static class SortOrder {

        public SortOrder() {

        }

        public SortOrder(Sort sort, Direction direction) {
            this.sort = sort;
            this.direction = direction;
        }

        /**
         * Replaces a null argument with a new instance, then sets a missing key to id and a
         * missing direction to asc. It changes and returns the object it was given, so anyone
         * sharing that object sees the defaults too. Example: new SortOrder(Sort.name, null) comes
         * back as name, asc.
         */
        static public SortOrder norm(SortOrder p) {
            if(p == null)
                p = new SortOrder();

            p.setSort(p.getSort() == null ? Sort.id : p.getSort());
            p.setDirection(p.getDirection() == null ? Direction.asc : p.getDirection());

            return p;
        }

        public Direction getDirection() {
            return direction;
        }

        public Sort getSort() {
            return sort;
        }

        public void setDirection(Direction direction) {
            this.direction = direction;
        }

        public void setSort(Sort sort) {
            this.sort = sort;
        }

        private Sort sort;
        private Direction direction;
    }

    public enum DirPosition {
        dirsOnTop,
        dirsOnBottom,
        any
    }

    public enum DirsOrFiles {
        dirsOnly,
        filesOnly,
        both
    }

    public enum Direction {
        asc,
        desc;

        /**
         * Maps true to asc and false to desc.
         */
        static public Direction from(boolean ascending) {
            return ascending ? asc : desc;
        }
    }

    public enum Type {
        recursive,
        flat
    }

    public enum Sort {
        id,
        level,
        name,
        extension,
        shared,
        sharedWithMe,
        created,
        modified,
        deleted,
        contentType,
        size,
        favorite;
    }

    /**
     * Normalizes the request in place and returns it, or returns a new request for null. Example:
     * a request with only root set comes back sorted by id ascending, with type flat, dirPosition
     * any, dirsOrFiles both, and options set to whatever ListOptions.normalize returns for null
     * and 10. Root and filter are left unchanged and can stay null.
     */
    static public SearchRequest norm(SearchRequest t) {
        if(t == null)
            t = new SearchRequest();

        t.setSortOrder(SortOrder.norm(t.getSortOrder()));
        t.setType(t.getType() == null ? Type.flat : t.getType());
        t.setOptions(ListOptions.normalize(t.getOptions(), 10));
        t.setDirPosition(t.getDirPosition() == null ? DirPosition.any : t.getDirPosition());
        t.setDirsOrFiles(t.getDirsOrFiles() == null ? DirsOrFiles.both : t.getDirsOrFiles());

        return t;
    }

    public DirPosition getDirPosition() {
        return dirPosition;
    }

    public DirsOrFiles getDirsOrFiles() {
        return dirsOrFiles;
    }

    public FileFilter getFilter() {
        return filter;
    }

    public ListOptions getOptions() {
        return options;
    }

    public FileId getRoot() {
        return root;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public Type getType() {
        return type;
    }

    public void setDirPosition(DirPosition dirPosition) {
        this.dirPosition = dirPosition;
    }

    public void setDirsOrFiles(DirsOrFiles dirsOrFiles) {
        this.dirsOrFiles = dirsOrFiles;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void setOptions(ListOptions options) {
        this.options = options;
    }

    public void setRoot(FileId root) {
        this.root = root;
    }

    /**
     * Wraps both values in a new SortOrder without normalizing them.
     */
    public void setSortOrder(Sort type, Direction direction) {
        setSortOrder(new SortOrder(type, direction));
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setSortOrder(SortOrder sortOrer) {
        this.sortOrder = sortOrer;
    }

    public SearchRequest() {
        dirsOrFiles = DirsOrFiles.both;
    }

    /**
     * Stores each argument as given, so a null here replaces the field defaults for dirPosition
     * and dirsOrFiles until norm restores them.
     */
    public SearchRequest(FileId root,
                         FileFilter filter,
                         Type type,
                         SortOrder sortOrder,
                         ListOptions listOptions,
                         DirPosition dirPosition,
                         DirsOrFiles dirsOrFiles) {
        this.root = root;
        this.filter = filter;
        this.type = type;
        this.sortOrder = sortOrder;
        this.options = listOptions;
        this.dirPosition = dirPosition;
        this.dirsOrFiles = dirsOrFiles;
    }

    private FileId root;
    private Type type;
    private SortOrder sortOrder;
    private DirPosition dirPosition = DirPosition.any;
    private DirsOrFiles dirsOrFiles = DirsOrFiles.both;

    /**
     * Jackson also accepts the JSON property "fileFilter" for this field.
     */
    @JsonAlias("fileFilter")
    private FileFilter filter;

    /**
     * Jackson also accepts "listOptions" as the JSON property for this field.
     */
    @JsonAlias("listOptions")
    private ListOptions options;
}
