/*
 * Declares a two-step translation API labelled "translate-msc", with start-translate and
 * end-translate commands that both carry user authorisation. A caller sends a StartRequest that
 * describes the Type, engine, token count, source file, destination folder and file name. It gets
 * back a StartResponse holding either a response id with three CloudFile address pairs or a
 * StartEndError with detail text. The end call takes an EndRequest that bundles that same
 * StartRequest and StartResponse with a token count and a success flag, so end follows start and
 * reuses its objects. EndResponse carries only the error pair.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;

@Path("translate-msc")
public interface TranslateMsc {

    /**
     * Opens a translation; the request is marked non-null, and a failure is expressed through the
     * error and errorDetails fields of StartResponse.
     */
    @Command("start-translate")
    @Authorisation(Authorisation.Type.user)
    StartResponse start(@Param("request") @NonNull StartRequest request);

    /**
     * Closes a translation begun by start; the EndRequest is built from that call's StartRequest
     * and StartResponse plus a token count and an outcome flag.
     */
    @Command("end-translate")
    @Authorisation(Authorisation.Type.user)
    EndResponse end(@Param("request") @NonNull EndRequest request);

    /**
     * Where the source comes from or where the result goes; stored in StartRequest.type.
     */
    enum Type {
        /**
         * Translate text
         */
        text,
        /**
         * The end user uploads the file that should be translated
         */
        upload,
        /**
         * The end user selects a file from one of his linked MS accounts
         */
        msdrive,
        /**
         * The translation goes to an external location
         */
        externalfile,
    }

    /**
     * Failure reasons shared by StartResponse and EndResponse, each paired with free-text
     * errorDetails.
     */
    enum StartEndError {
        /**
         * the user does not have enough tokens to translate
         */
        outOFTokens,

        /**
         * there was an error on the location chosen as source
         */
        srcError,

        /**
         * there was an error on the location chosen as destination
         */
        dstError,

        /**
         * the parameters are invalid
         */
        invalidParams,
    }

    /**
     * Parameters for start, as a mutable bean with a no-arg constructor and setters, so any field
     * may be left null.
     */
    class StartRequest {
        /**
         * The same id reaches end unchanged, because EndRequest holds the whole StartRequest.
         */
        private String processId;

        private Type type;

        private String engine;

        /**
         * Boxed, so a request built with the no-arg constructor has null tokens rather than zero.
         */
        private Integer tokens;

        /**
         * The source is a file id and the destination is a directory id; the output name is kept
         * apart in dstFileName.
         */
        private FileId srcFileId;
        private FileId dstDirId;

        private String dstFileName;
        private String country;

        public StartRequest(){

        }

        /**
         * Behaves like the no-arg constructor: the argument is ignored and every field stays null.
         */
        public StartRequest(String param){
        }

        /**
         * @param processId an unique id for identifying the process
         * @param type translation type
         * @param engine the translation engine
         * @param tokens number of tokens to be used by the operation
         * @param srcFileId the source file id
         * @param dstDirId the destination directory id
         * @param dstFileName the destination file name for the translated file
         * @param country the user country
         */
        public StartRequest(String processId, Type type, String engine, Integer tokens, FileId srcFileId, FileId dstDirId, String dstFileName, String country) {
            this.processId = processId;
            this.type = type;
            this.engine = engine;
            this.tokens = tokens;
            this.srcFileId = srcFileId;
            this.dstDirId = dstDirId;
            this.dstFileName = dstFileName;
            this.country = country;
        }

        /**
         * an unique id for identifying the process
         */
        public String getProcessId() {
            return processId;
        }

        public void setProcessId(String processId) {
            this.processId = processId;
        }

        /**
         * translation type
         */
        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        /**
         * the translation engine
         */
        public String getEngine() {
            return engine;
        }

        public void setEngine(String engine) {
            this.engine = engine;
        }

        /**
         * number of tokens to be used by the operation
         */
        public Integer getTokens() {
            return tokens;
        }

        public void setTokens(Integer tokens) {
            this.tokens = tokens;
        }

        /**
         * the source file id
         */
        public FileId getSrcFileId() {
            return srcFileId;
        }

        public void setSrcFileId(FileId srcFileId) {
            this.srcFileId = srcFileId;
        }

        /**
         * the destination directory id
         */
        public FileId getDstDirId() {
            return dstDirId;
        }

        public void setDstDirId(FileId dstDirId) {
            this.dstDirId = dstDirId;
        }

        /**
         * the destination file name for the translated file
         */
        public String getDstFileName() {
            return dstFileName;
        }

        public void setDstFileName(String dstFileName) {
            this.dstFileName = dstFileName;
        }

        /**
         * the user country
         */
        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }

    /**
     * Result of start. The four-argument constructor fills the success fields and leaves error
     * null, while the two error constructors fill only error and errorDetails, so getError() being
     * null tells the two cases apart.
     */
    class StartResponse {
        private String responseId;

        private CloudFile msDriveFile;

        private CloudFile tempUploadFile;

        private CloudFile tempDownloadFile;

        private StartEndError error;

        private String errorDetails;

        public StartResponse() {
        }

        /**
         * The argument is ignored; every field stays null.
         */
        public StartResponse(String param) {
        }

        /**
         * Stores errorCode.name() as the detail text, so the details hold the constant's
         * identifier; a null errorCode throws NullPointerException here.
         */
        public StartResponse(StartEndError error, ApiErrorCode errorCode) {
            this(error, errorCode.name());
        }

        public StartResponse(StartEndError error, String errorDetails) {
            this.error = error;
            this.errorDetails = errorDetails;
        }

        /**
         * Success form; each CloudFile is stored as given, nulls included, and error stays null.
         */
        public StartResponse(String responseId, CloudFile msDriveFile, CloudFile tempUploadFile, CloudFile tempDownloadFile) {
            this.responseId = responseId;
            this.msDriveFile = msDriveFile;
            this.tempUploadFile = tempUploadFile;
            this.tempDownloadFile = tempDownloadFile;
        }

        public String getResponseId() {
            return responseId;
        }

        public void setResponseId(String responseId) {
            this.responseId = responseId;
        }

        public CloudFile getMsDriveFile() {
            return msDriveFile;
        }

        public void setMsDriveFile(CloudFile msDriveFile) {
            this.msDriveFile = msDriveFile;
        }

        public CloudFile getTempUploadFile() {
            return tempUploadFile;
        }

        public void setTempUploadFile(CloudFile tempUploadFile) {
            this.tempUploadFile = tempUploadFile;
        }

        public CloudFile getTempDownloadFile() {
            return tempDownloadFile;
        }

        public void setTempDownloadFile(CloudFile tempDownloadFile) {
            this.tempDownloadFile = tempDownloadFile;
        }

        public StartEndError getError() {
            return error;
        }

        public void setError(StartEndError error) {
            this.error = error;
        }

        public String getErrorDetails() {
            return errorDetails;
        }

        public void setErrorDetails(String errorDetails) {
            this.errorDetails = errorDetails;
        }
    }

    /**
     * A pair of address strings, one for upload and one for download, used for the drive file and
     * the temporary upload and download files of StartResponse.
     */
    class CloudFile  {
        private String upload;
        private String download;

        public CloudFile() {
        }

        /**
         * The argument is ignored; both addresses stay null.
         */
        public CloudFile(String param) {
        }

        public CloudFile(String upload, String download) {
            this.upload = upload;
            this.download = download;
        }

        /**
         * upload address
         */
        public String getUpload() {
            return upload;
        }

        public void setUpload(String upload) {
            this.upload = upload;
        }

        /**
         * download address
         */
        public String getDownload() {
            return download;
        }

        public void setDownload(String download) {
            this.download = download;
        }
    }

    /**
     * Input to end; it carries the full start pair rather than only responseId, plus the token
     * count and the outcome.
     */
    class EndRequest {
        private StartRequest startRequest;
        private StartResponse startResponse;

        private Integer tokens;
        /**
         * Primitive, so the no-arg and String constructors leave it false, while the
         * three-argument constructor sets it true.
         */
        private boolean success;

        public EndRequest() {
        }

        /**
         * The argument is ignored; objects stay null and success is false.
         */
        public EndRequest(String param) {
        }

        /**
         * Assumes success; use the four-argument form to report a failed translation.
         */
        public EndRequest(StartRequest startRequest, StartResponse startResponse, Integer tokens) {
            this.startRequest = startRequest;
            this.startResponse = startResponse;
            this.tokens = tokens;
            this.success = true;
        }

        public EndRequest(StartRequest startRequest, StartResponse startResponse, Integer tokens, boolean success) {
            this.startRequest = startRequest;
            this.startResponse = startResponse;
            this.tokens = tokens;
            this.success = success;
        }

        public StartRequest getStartRequest() {
            return startRequest;
        }

        public void setStartRequest(StartRequest startRequest) {
            this.startRequest = startRequest;
        }

        public StartResponse getStartResponse() {
            return startResponse;
        }

        public void setStartResponse(StartResponse startResponse) {
            this.startResponse = startResponse;
        }

        public Integer getTokens() {
            return tokens;
        }

        public void setTokens(Integer tokens) {
            this.tokens = tokens;
        }

        /**
         * If the translation was successful
         */
        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Result of end; a response built with the no-arg constructor has a null error.
     */
    class EndResponse {
        private StartEndError error;

        private String errorDetails;

        public EndResponse() {
        }

        public EndResponse(String param) {

        }

        /**
         * Fills the failure fields; with the other constructors both stay null.
         */
        public EndResponse(StartEndError error, String errorDetails) {
            this.error = error;
            this.errorDetails = errorDetails;
        }

        public StartEndError getError() {
            return error;
        }

        public void setError(StartEndError error) {
            this.error = error;
        }

        public String getErrorDetails() {
            return errorDetails;
        }

        public void setErrorDetails(String errorDetails) {
            this.errorDetails = errorDetails;
        }
    }
}
