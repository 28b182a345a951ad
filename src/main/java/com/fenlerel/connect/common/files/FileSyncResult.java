/*
 * Pairs a payload of any type T with a count of write operations. The two-value constructor and
 * the setters store caller values as given. The String constructor instead fills both fields from
 * a fixed table keyed by a class name.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.ArrayList;
import java.util.List;

@Description("Result returned by the files-sync api methods. It wraps the results returned by the files api and adds write operations count (writeOpsCount). The result object could be FileResult, Long, Pager etc.")
@Example("")
public class FileSyncResult<T> {
    /**
     * Typed only by the generic parameter; nothing checks that the stored object really is a T.
     */
    private T result;
    private int writeOpsCount;

    public FileSyncResult() {
    }

    public T getResult() {
        return result;
    }

    public int getWriteOpsCount() {
        return writeOpsCount;
    }

    /**
     * Compares name case-insensitively with canonical class names, e.g. "java.lang.Long" stores
     * Long 10 and "java.util.List" two Details. The casts are unchecked, so a mismatch with T
     * fails only where the value is later used as T. An unmatched name leaves result null; a null
     * name throws NullPointerException.
     */
    public FileSyncResult(String name) {
        if (name.equalsIgnoreCase(Pager.class.getCanonicalName())) {
            result = (T) new Pager(FileResult.class.getCanonicalName());
        } else if (name.equalsIgnoreCase(Long.class.getCanonicalName())) {
            result = (T) Long.valueOf(10);
        } else if (name.equalsIgnoreCase(FileResult.class.getCanonicalName())) {
            result = (T) new FileResult("");
        } else if (name.equalsIgnoreCase(Boolean.class.getCanonicalName())) {
            result = (T) Boolean.TRUE;
        } else if (name.equalsIgnoreCase(StreamCreateResponse.class.getCanonicalName())) {
            result = (T) new StreamCreateResponse("");
        } else if (name.equalsIgnoreCase(List.class.getCanonicalName())) {
            List<Details> listDetails = new ArrayList<>();
            listDetails.add(new Details("test1"));
            listDetails.add(new Details("test2"));
            result = (T) listDetails;
        }

        // Set for every name, matched or not.
        writeOpsCount = 5;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setWriteOpsCount(int writeOpsCount) {
        this.writeOpsCount = writeOpsCount;
    }

    public FileSyncResult(T result, int writeOpsCount) {
        this.result = result;
        this.writeOpsCount = writeOpsCount;
    }
}
