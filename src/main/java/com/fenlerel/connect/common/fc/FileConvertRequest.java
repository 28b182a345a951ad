/*
 * Carries the parameters of one file conversion: where the source comes from (URL, file id or
 * upload with a format), where the result goes (a parent folder id or a download), the target name
 * and format, preferred engines, languages, page count and flag sets. The nested Builder's static
 * factories fill one source and destination pair, leave the unused fields null and wrap a single
 * engine in a one-element preference list. Further fields are set afterwards through setters, and
 * useAbbyyConsumables reads the flags set.
 */
package com.fenlerel.connect.common.fc;

import com.fenlerel.connect.common.files.FileId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FileConvertRequest {

    public static final String ZAMZAR = "zamzar";
    public static final String ABBYY = "abbyy";
    public static final String PDFOCR = "pdfocr";
    public static final String CLOUDCONVERT = "ccv2";
    public static final String PDF_TOOLS = "pdftools";
    public static final String MCONVERT = "mconvert";
    /**
     * Used as a flag value tested by useAbbyyConsumables and is not one of the entries in
     * allImplementedEngines.
     */
    public static final String ABBYY_CONSUMABLE = "abby-consumable";

    /**
     * Holds six of the seven constants above; ABBYY_CONSUMABLE is the one left out.
     */
    public static final String[] allImplementedEngines = {ZAMZAR, CLOUDCONVERT, MCONVERT, PDFOCR, ABBYY, PDF_TOOLS};

    /**
     * Stays null unless setFlags is called; useAbbyyConsumables treats null as no flags.
     */
    private Set<String> flags;
    private String jsonPayload;
    private Set<String> testFlags;
    private Integer numPages;
    private String srcUrl;
    private FileId srcId;
    private FileId dstParentId;
    private String dstFilename;
    private String srcFormat; // upload
    private String dstFormat;
    /**
     * The Builder factories store Collections.singletonList here, which cannot be changed, so
     * adding to that list throws UnsupportedOperationException.
     */
    private List<String> enginePrefs;
    /**
     * The only collection field that starts non-null, so getLanguages returns an empty list unless
     * setLanguages stores null.
     */
    private List<String> languages = new ArrayList<>();

    /**
     * Leaves every field null except languages, which is empty, and singleZipWhenMultiFiles, which
     * is true.
     */
    public FileConvertRequest() {
    }

    public String getDstFilename() {
        return dstFilename;
    }

    public String getDstFormat() {
        return dstFormat;
    }

    public FileId getDstParentId() {
        return dstParentId;
    }

    public List<String> getEnginePrefs() {
        return enginePrefs;
    }

    public Set<String> getFlags() {
        return flags;
    }

    public String getJsonPayload() {
        return jsonPayload;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public Integer getNumPages() {
        return numPages;
    }

    public String getSrcFormat() {
        return srcFormat;
    }

    public FileId getSrcId() {
        return srcId;
    }

    public String getSrcUrl() {
        return srcUrl;
    }

    public Set<String> getTestFlags() {
        return testFlags;
    }

    public boolean isSingleZipWhenMultiFiles() {
        // Defaults to true through the field initializer further down in the class.
        return singleZipWhenMultiFiles;
    }

    public void setDstFilename(String dstFilename) {
        this.dstFilename = dstFilename;
    }

    public void setDstFormat(String dstFormat) {
        this.dstFormat = dstFormat;
    }

    public void setDstParentId(FileId dstParentId) {
        this.dstParentId = dstParentId;
    }

    /**
     * Returns this, unlike the other setters, so it can be chained after a Builder factory call.
     */
    public FileConvertRequest setEnginePrefs(List<String> enginePrefs) {
        this.enginePrefs = enginePrefs;
        return this;
    }

    public void setFlags(Set<String> flags) {
        this.flags = flags;
    }

    public void setJsonPayload(String jsonPayload) {
        this.jsonPayload = jsonPayload;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public void setNumPages(Integer numPages) {
        this.numPages = numPages;
    }

    public void setSingleZipWhenMultiFiles(boolean singleZipWhenMultiFiles) {
        this.singleZipWhenMultiFiles = singleZipWhenMultiFiles;
    }

    public void setSrcFormat(String srcFormat) {
        this.srcFormat = srcFormat;
    }

    public void setSrcId(FileId srcId) {
        this.srcId = srcId;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }

    public void setTestFlags(Set<String> testFlags) {
        this.testFlags = testFlags;
    }

    @Override
    public String toString() {
        // Leaves out the formats, languages, testFlags and jsonPayload, so two requests that
        // differ only in those fields print the same.
        return "FileConvertRequest{" +
                "srcUrl='" + srcUrl + '\'' +
                ", srcId=" + srcId +
                ", dstParentId=" + dstParentId +
                ", dstFilename='" + dstFilename + '\'' +
                ", enginePrefs='" + enginePrefs + '\'' +
                ", numPages=" + numPages +
                ", flags=" + flags +
                '}';
    }

    /**
     * @return whether the flags contain the abbyy consumable flag
     */
    public boolean useAbbyyConsumables() {
        // Example: flags null gives false, and flags containing "abby-consumable" gives true.
        return flags != null && flags.contains(ABBYY_CONSUMABLE);
    }

    /**
     * if a single conversion results in multiple result files: download all files into a single Zip
     */
    private boolean singleZipWhenMultiFiles = true;

    /**
     * Leaves flags, testFlags, numPages and jsonPayload null and languages empty; no argument is
     * checked for null.
     */
    public FileConvertRequest(String srcUrl, FileId srcId, FileId dstParentId, String dstFilename, String srcFormat, String dstFormat, List<String> enginePrefs) {
        this.srcUrl = srcUrl;
        this.srcId = srcId;
        this.dstParentId = dstParentId;
        this.dstFilename = dstFilename;
        this.srcFormat = srcFormat;
        this.dstFormat = dstFormat;
        this.enginePrefs = enginePrefs;
    }

    /**
     * Holds only static factories; none of them sets dstFormat, which must be set afterwards
     * through setDstFormat.
     */
    public static class Builder {

        public static FileConvertRequest srcDriveDstDownload(FileId srcId, String dstFilename, String engine) {
            return new FileConvertRequest(null, srcId, null, dstFilename, null, null, Collections.singletonList(engine));
        }

        public static FileConvertRequest srcDriveDstDrive(FileId srcId, FileId dstParentId, String dstFilename, String engine) {
            return new FileConvertRequest(null, srcId, dstParentId, dstFilename, null, null, Collections.singletonList(engine));
        }

        public static FileConvertRequest srcUploadDstDownload(String srcFormat,  String dstFilename, String engine) {
            // In both upload variants srcUrl and srcId stay null, and srcFormat alone describes
            // the incoming data.
            return new FileConvertRequest(null, null, null, dstFilename,  srcFormat, null, Collections.singletonList(engine));
        }

        public static FileConvertRequest srcUploadDstDrive(String srcFormat, FileId dstParentId, String dstFilename, String engine) {
            return new FileConvertRequest(null, null, dstParentId, dstFilename, srcFormat, null, Collections.singletonList(engine));
        }

        public static FileConvertRequest srcUrlDstDownload(String srcUrl, String dstFilename, String engine) {
            return new FileConvertRequest(srcUrl, null, null, dstFilename, null, null, Collections.singletonList(engine));
        }

        public static FileConvertRequest srcUrlDstDrive(String srcUrl, FileId dstParentId, String dstFilename, String engine) {
            return new FileConvertRequest(srcUrl, null, dstParentId, dstFilename, null, null, Collections.singletonList(engine));
        }
    }
}
