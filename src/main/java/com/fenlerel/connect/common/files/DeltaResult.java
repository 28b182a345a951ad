package com.fenlerel.connect.common.files;

/**
 * The result of a change to the favorite or recent lists (Files.makeFavorite, makeRecentOpt, ...).
 */
public class DeltaResult<T> {
    private T result;

    public DeltaResult() {
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
