/*
 * Models slash-separated paths below a root, where a trailing "/" marks a directory and the empty
 * string is the root. getParent and getName split the normalized string at its last "/". child,
 * convertToDir, rename, getAncestors and topDir are built from those two, so all of them rely on
 * the constructor's normalization.
 */
package com.fenlerel.connect.common.files;

import java.util.ArrayList;
import java.util.List;

public class Path {

    private String path;

    /**
     * null and "/" both become root, and only one leading "/" is dropped, so "/a/b.txt" is stored
     * as "a/b.txt".
     */
    public Path(String path) {
        path = path == null  ? "" : path;
        path = !path.equals("/") ? path : "";
        path = path.startsWith("/") ? path.substring(1) : path;
        this.path = path;
    }

    private String noTrailingSlash() {
        return isRoot() ? "" : isFile() ? path : path.substring(0, path.length() - 1);
    }

    private String[] norm() {
        return noTrailingSlash().split("/");
    }

    public static String normalizeName(String name, boolean isDir) {
        if (!isDir && name.endsWith("/"))
            throw new RuntimeException("Invalid file name");
        if (isDir && !name.endsWith("/"))
            name += "/";
        return name;
    }

    /**
     * Drops one leading "/" from name and appends it, e.g. "a/" plus "b.txt" gives "a/b.txt". A
     * file throws. Root is checked first, so root with a null name gives root.
     */
    public Path child(String name) {
        if (isRoot())
            return new Path(name);
        if (isFile())
            throw new RuntimeException("not a dir");
        if (name == null)
            return this;
        name = name.startsWith("/") ? name.substring(1) : name;
        return new Path(path + name);
    }

    public Path convertToDir(boolean doit) {
        if (isRoot() && !doit)
            throw new RuntimeException("cannot convert root to file");
        if (doit == isDir()) {
            return this;
        } else if (doit) {
            return new Path(path + "/");
        } else {
            // e.g. "a/b/" becomes "a/b", rebuilt as a child of its parent.
            return getParent().child(getName().replace("/", ""));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Path && ((Path) obj).getPath().equals(getPath());
    }

    /**
     * Lists ancestors from the top down, excluding root and the path itself: "a/b/c.txt" gives
     * "a/" then "a/b/".
     */
    public List<Path> getAncestors() {
        List<Path> r = new ArrayList<>();
        if (!isRoot()) {
            r.addAll(getParent().getAncestors());
            if (!getParent().isRoot()) {
                r.add(getParent());
            }
        }
        return r;
    }

    public String getName() {
        if (isRoot()) {
            return "";
        } else {
            String[] comp = norm();
            String last = comp[comp.length - 1];
            return isDir() ? last + "/" : last;
        }
    }

    public Path getParent() {
        if (isRoot()) {
            return this;
        } else {
            // "a/b/c.txt" has its last "/" at index 3, giving "a/b/". A top-level entry such as
            // "a/" has no "/" left and gets root.
            int idx = noTrailingSlash().lastIndexOf("/");
            if (idx < 0) {
                return new Path("");
            } else {
                return new Path(path.substring(0, idx) + "/");
            }
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isDir() {
        return isRoot() || path.endsWith("/");
    }

    public boolean isFile() {
        return !isDir();
    }

    /**
     * True only for strict descendants, found by climbing the other path's parents; false for the
     * path itself.
     */
    public boolean isParentOf(Path path) {
        return !path.isRoot() &&
                (path.getParent().equals(this) || isParentOf(path.getParent()));
    }

    public boolean isRoot() {
        return path.equals("");
    }

    public String relativePath(Path path) {
        if (isParentOf(path)) {
            return path.getPath().substring(getPath().length());
        } else {
            throw new RuntimeException("not a child of");
        }
    }

    /**
     * Renames the parent recursively, then re-adds the name: "a/b/c.txt" with from "a/" and to
     * "x/" gives "x/b/c.txt". Returns null when from is neither this nor an ancestor.
     */
    public Path rename(Path from, Path to) {
        if (from.equals(this)) {
            return to;
        } else if (from.isParentOf(this)) {
            Path parent = getParent().rename(from, to);
            return parent.child(getName());
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return path;
    }

    public Path topDir() {
        if (isRoot() || getParent().isRoot()) {
            return this;
        } else {
            return getParent().topDir();
        }
    }

}
