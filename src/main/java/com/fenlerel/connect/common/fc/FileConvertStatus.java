/*
 * Reports the state of one conversion: an id, status, error type and details, start and finish
 * times, the engine used, an upload URL, result download URLs and file ids, an optional zip of the
 * results, a result count, supported engines and a failover map. The two-argument constructor
 * builds an immediate error status. All other values come from the full constructor or the
 * setters.
 */
package com.fenlerel.connect.common.fc;

import com.fenlerel.connect.common.files.FileId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileConvertStatus {
    private String id;
    private FileConvertStatusType status;
    private FileConvertErrorType error;
    private String errorDetails;
    private Date started;
    private Date finished;
    private String engine;
    private String uploadUrl;
    private List<String> downloadUrls;
    private List<FileId> fileIds;
    private String zipDownloadUrl;
    private FileId zipFileId;
    /**
     * Public, unlike the other fields, so code can write it directly without setNumResultFiles; it
     * starts at 0.
     */
    public int numResultFiles;
    /**
     * Both this list and the failovers map start empty, while downloadUrls and fileIds start null.
     */
    private List<String> supportedEngines = new ArrayList<>();
    private Map<String, String> failovers = new HashMap<>();

    public FileConvertStatus() {
    }

    /**
     * Uses two separate new Date() calls, so started and finished can differ by a millisecond; id,
     * errorDetails, uploadUrl, downloadUrls and fileIds stay null.
     */
    public FileConvertStatus(FileConvertErrorType error, String engine) {
        this(null,
                FileConvertStatusType.error,
                error,
                null,
                new Date(),
                new Date(),
                null,
                null,
                null,
                engine
        );
    }

    /**
     * Does not touch zipDownloadUrl, zipFileId, numResultFiles, supportedEngines or failovers,
     * which keep their field defaults.
     */
    public FileConvertStatus(String id, FileConvertStatusType status, FileConvertErrorType error, String errorDetails, Date started, Date finished, String uploadUrl, List<String> downloadUrls, List<FileId> fileIds, String engine) {
        this.id = id;
        this.status = status;
        this.error = error;
        this.errorDetails = errorDetails;
        this.started = started;
        this.finished = finished;
        this.uploadUrl = uploadUrl;
        this.downloadUrls = downloadUrls;
        this.fileIds = fileIds;
        this.engine = engine;
    }

    public List<String> getDownloadUrls() {
        return downloadUrls;
    }

    public String getEngine() {
        return engine;
    }

    public FileConvertErrorType getError() {
        return error;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public Map<String, String> getFailovers() {
        // Returns the stored map itself, so entries a caller adds become part of this status.
        return failovers;
    }

    public List<FileId> getFileIds() {
        return fileIds;
    }

    public Date getFinished() {
        return finished;
    }

    public String getId() {
        return id;
    }

    public int getNumResultFiles() {
        return numResultFiles;
    }

    public Date getStarted() {
        return started;
    }

    public FileConvertStatusType getStatus() {
        return status;
    }

    public List<String> getSupportedEngines() {
        return supportedEngines;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getZipDownloadUrl() {
        return zipDownloadUrl;
    }

    public FileId getZipFileId() {
        return zipFileId;
    }

    public void setDownloadUrls(List<String> downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public void setError(FileConvertErrorType error) {
        this.error = error;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setFailovers(Map<String, String> failovers) {
        this.failovers = failovers;
    }

    public void setFileIds(List<FileId> fileIds) {
        this.fileIds = fileIds;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumResultFiles(int numResultFiles) {
        this.numResultFiles = numResultFiles;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public void setStatus(FileConvertStatusType status) {
        this.status = status;
    }

    public void setSupportedEngines(List<String> supportedEngines) {
        this.supportedEngines = supportedEngines;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setZipDownloadUrl(String zipDownloadUrl) {
        this.zipDownloadUrl = zipDownloadUrl;
    }

    public void setZipFileId(FileId zipFileId) {
        this.zipFileId = zipFileId;
    }

    @Override
    public String toString() {
        // Leaves out supportedEngines but prints every other field.
        return "FileConvertStatus{" +
                "id='" + id + '\'' +
                ", status=" + status +
                ", error=" + error +
                ", errorDetails='" + errorDetails + '\'' +
                ", started=" + started +
                ", finished=" + finished +
                ", engine='" + engine + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", downloadUrls=" + downloadUrls +
                ", fileIds=" + fileIds +
                ", zipDownloadUrl='" + zipDownloadUrl + '\'' +
                ", zipFileId=" + zipFileId +
                ", numResultFiles=" + numResultFiles +
                ", failovers=" + failovers +
                '}';
    }


}
