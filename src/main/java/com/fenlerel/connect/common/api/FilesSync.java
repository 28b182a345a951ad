/*
 * Declares the file-sync remote API as an interface and the request beans its commands take. Every
 * command except getWriteOpsCount returns a FileSyncResult wrapping its payload. Copy, move,
 * rename, restore, delete and URL requests name their source or target through SyncFileId, a
 * FileId that also carries an expected write-operation timestamp. The stream-create and
 * stream-commit requests keep that timestamp in a field of their own. The nested classes are
 * mutable beans with a public no-arg constructor and setters, and most also have a constructor
 * taking one string that fills some fields from it.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.FileResultLite;
import com.fenlerel.connect.common.files.FileSyncResult;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.files.Pager;
import com.fenlerel.connect.common.files.ResolveConflicts;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Tag;
import com.fenlerel.connect.common.io.Transactionless;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every command below is declared with Authorisation.Type.user. Every one except quickFile and
 * getWriteOpsCount also carries a numeric Tag.
 */
@Path("files-sync")
@Server(value = Server.Type.connect, resource = "/api")

public interface FilesSync {

    // list calls
    @Command("list-all")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<Pager<FileResultLite>> listAll(@Example("") @Param("options") @Nullable ListOptions options);

    /**
     * Unlike the other two list calls, this one takes a required root FileId, and its pager holds
     * full FileResult entries rather than FileResultLite; options may still be null.
     */
    @Command("list-recursive")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<Pager<FileResult>> listRecursive(@Example("") @Param("root") @NonNull FileId root,
                                                   @Example("") @Param("options") @Nullable ListOptions options);

    /**
     * Has the same parameter and result types as listAll, so a caller switches between the two by
     * command alone, with no change to the request or to how the result is read.
     */
    @Command("list-all-calc-hashes")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<Pager<FileResultLite>> listAllCalcHashes(@Example("") @Param("options") @Nullable ListOptions options);

    // details call
    @Command("multi-details")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Transactionless
    public FileSyncResult<List<Details>> details(@Example("") @Param("ids") @NonNull List<FileId> ids);

    // mkdir call
    @Description({
            "Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory wrapped in FileSyncResult"})
    @Command("mkdir")
    @Result("Returns FileSyncResult containing FileResult object and write operations count (writeOpsCount).")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> mkdir(@Example("") @Param("mkdir-request") @NonNull MkDirRequest mkDirRequest);

    // streamCreate call
    @Command("stream-create")
    @Example("")
    @Tag("1")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<StreamCreateResponse> streamCreate(@Example("") @Param("stream-create-request") @NonNull StreamCreateSyncRequest streamCreateRequest);

    /**
     * Takes and returns the same types as streamCreate, so one StreamCreateSyncRequest, with its
     * session and expected timestamp, can be sent to either command.
     */
    @Command("stream-create-opt")
    @Example("")
    @Tag("1")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<StreamCreateResponse> streamCreateOpt(@Example("") @Param("stream-create-request") @NonNull StreamCreateSyncRequest streamCreateRequest);

    // streamCommit call
    @Command("stream-commit")
    @Example("")
    @Tag("1")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> streamCommit(@Example("") @Param("stream-commit-request") @NonNull StreamCommitRequest streamCommitRequest);

    /**
     * Mirrors streamCommit in parameter and result type; the same StreamCommitRequest fits both
     * commands.
     */
    @Command("stream-commit-opt")
    @Example("")
    @Tag("1")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> streamCommitOpt(@Example("") @Param("stream-commit-request") @NonNull StreamCommitRequest streamCommitRequest);

    /**
     * The result type UrlAndRevision is nested in the Files interface of this package; the request
     * identifies the file by SyncFileId, so it also carries an expected write-operation timestamp.
     */
    @Command("url-and-revision-adv")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Transactionless
    public FileSyncResult<Files.UrlAndRevision> urlAndRevisionAdv(@Example("") @Param("url-request") @NonNull UrlRequest urlRequest);

    /**
     * Conflicts are settled by the request's required ResolveConflicts strategy, whereas move,
     * rename and mkdir take an optional Files.DeduplicateStrategy.
     */
    @Command("copy-file")
    @Description("Copy files based on CopyRequest object passed.")
    @Result("Returns FileSyncResult containing FileResult object and write operations count (writeOpsCount).")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> copyFile(@Example("") @Param("copy-request") @NonNull CopyRequest copyRequest);

    /**
     * The command name is rename but the method is fileRename, so search for both when tracing
     * callers.
     */
    @Command("rename")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> fileRename(@Example("") @Param("file-rename-request") @NonNull FileRenameRequest fileRenameRequest);

    /**
     * The request's strategy may be null, unlike the required strategy of a copy.
     */
    @Command("move-to")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> moveTo(@Example("") @Param("move-to-request") @NonNull MoveToRequest moveToRequest);

    /**
     * The request pairs a SyncFileId with the revision string to restore.
     */
    @Command("restore-revision")
    @Example("")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> restoreRevision(@Example("") @Param("restore-request") @NonNull RestoreRevisionRequest restoreRequest);

    /**
     * Declared without Tag or Example, unlike its neighbours; the whole file content travels
     * inline in the request as base64 text.
     */
    @Command("quick-file")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<FileResult> quickFile(@Example("") @Param("quick-file-request") @NonNull QuickFileRequest request);

    /**
     * Of the three delete commands, this one and delete-to-bin take a FileDeleteRequest, while
     * delete-permanent takes a bare SyncFileId; all three return a Boolean wrapped in
     * FileSyncResult.
     */
    @Command("delete")
    @Description("Delete file described in FileDeleteRequest.")
    @Result("Returns FileSyncResult containing boolean value if the file is deleted and write operations count (writeOpsCount).")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<Boolean> fileDelete(@Example("") @Param("file-delete-request") @NonNull FileDeleteRequest fileDeleteRequest);

    @Command("delete-to-bin")
    @Example("Delete file to bin")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<Boolean> fileDeleteToBin(@Example("") @Param("file-delete-request") @NonNull FileDeleteRequest fileDeleteRequest);

    /**
     * Takes the SyncFileId directly rather than wrapped in a request object, so no revision can be
     * passed.
     */
    @Command("delete-permanent")
    @Example("Delete file or directory permanently")
    @Tag("4")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    public FileSyncResult<Boolean> filePermanentDelete(@Example("") @Param("id") @NonNull SyncFileId id);

    /**
     * This is the only command with no parameter and the only one whose result is a bare Integer
     * rather than a FileSyncResult.
     */
    @Command("write-ops-count")
    @Example("")
    @NonNull
    @Authorisation(Authorisation.Type.user)
    @Transactionless
    public Integer getWriteOpsCount();

    /**
     * All four fields are annotated NonNull, but the no-arg constructor leaves them null until the
     * setters run. A request built with the one-string constructor still lacks dstName and
     * strategy.
     */
    @Description("Used for copy operations. Copy from src SyncFileId object to dst FileId object using passed strategy.")
    class CopyRequest {
        @NonNull
        private SyncFileId src;

        @NonNull
        private FileId dst;

        @NonNull
        private String dstName;

        @NonNull
        private ResolveConflicts strategy;

        public CopyRequest() {
        }

        /**
         * The same string becomes the key of both src and dst. src is also stamped with the
         * current time in milliseconds through SyncFileId(String).
         */
        public CopyRequest(String id) {
            this.src = new SyncFileId(id);
            this.dst = new FileId(id);
        }

        @NonNull
        public SyncFileId getSrc() {
            return src;
        }

        public void setSrc(@NonNull SyncFileId src) {
            this.src = src;
        }

        @NonNull
        public FileId getDst() {
            return dst;
        }

        public void setDst(@NonNull FileId dst) {
            this.dst = dst;
        }

        @NonNull
        public String getDstName() {
            return dstName;
        }

        public void setDstName(@NonNull String dstName) {
            this.dstName = dstName;
        }

        @NonNull
        public ResolveConflicts getStrategy() {
            return strategy;
        }

        public void setStrategy(@NonNull ResolveConflicts strategy) {
            this.strategy = strategy;
        }
    }

    /**
     * Has only the implicit no-arg constructor, so every field starts null despite its NonNull
     * annotation and must be set before the request is sent.
     */
    class UrlRequest {
        @NonNull
        private String revision;
        @NonNull
        private SyncFileId id;
        @NonNull
        private Long duration;
        @NonNull
        private DataType type;

        @NonNull
        public String getRevision() {
            return revision;
        }

        public void setRevision(@NonNull String revision) {
            this.revision = revision;
        }

        @NonNull
        public SyncFileId getId() {
            return id;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        @NonNull
        public Long getDuration() {
            return duration;
        }

        public void setDuration(@NonNull Long duration) {
            this.duration = duration;
        }

        @NonNull
        public DataType getType() {
            return type;
        }

        public void setType(@NonNull DataType type) {
            this.type = type;
        }

    }

    /**
     * Identifies the entry by a plain FileId and holds the expected write-operation timestamp in
     * its own field, not through SyncFileId.
     */
    class StreamCommitRequest {

        @NonNull
        private FileId entryId;

        /**
         * Carries no nullability annotation and is left null by both constructors unless set.
         */
        private Long expectedWriteOpTimestamp;

        @NonNull
        private String revision;
        @NonNull
        private DataType type;

        public StreamCommitRequest() {
        }

        /**
         * entryId gets the argument as its key, and revision gets a fresh random UUID string. type
         * and expectedWriteOpTimestamp stay null.
         */
        public StreamCommitRequest(String id) {
            this.entryId = new FileId(id);
            this.revision = UUID.randomUUID().toString();
        }

        @NonNull
        public FileId getEntryId() {
            return entryId;
        }

        public void setEntryId(@NonNull FileId entryId) {
            this.entryId = entryId;
        }

        public Long getExpectedWriteOpTimestamp() {
            return expectedWriteOpTimestamp;
        }

        public void setExpectedWriteOpTimestamp(Long expectedWriteOpTimestamp) {
            this.expectedWriteOpTimestamp = expectedWriteOpTimestamp;
        }

        @NonNull
        public String getRevision() {
            return revision;
        }

        public void setRevision(@NonNull String revision) {
            this.revision = revision;
        }

        @NonNull
        public DataType getType() { return type; }

        public void setType(@NonNull DataType type) {
            this.type = type;
        }
    }

    /**
     * Adds one nullable field to FileId. Because the class is Serializable, that field travels
     * with the object under Java serialization.
     */
    @Description("Wrapper class of FileId holding expected write operation timestamp (expectedWriteOpTimestamp) that is passed by the client api calls showing when write operation occurred. In case this value does not match the corresponding FileEntry write operation timestamp the client should get the latest by calling FilesSync.details API method")
    @Example("")
    class SyncFileId extends FileId implements Serializable {

        /**
         * Fixed so that Java serialization accepts streams written earlier; changing it makes
         * those streams fail to deserialize with InvalidClassException.
         */
        private static final long serialVersionUID = 215601721928434239L;
        private Long expectedWriteOpTimestamp;

        /**
         * Leaves expectedWriteOpTimestamp null; only the other constructors and the setter assign
         * it.
         */
        public SyncFileId() {

        }

        /**
         * Returns null for a null id instead of throwing. Otherwise it builds a new instance from
         * the id's account, key, parent and name plus the given timestamp, and leaves the argument
         * itself unchanged; for example, of(f, 42L) has f's four parts and timestamp 42.
         */
        public static SyncFileId of(FileId id, Long expectedWriteOpTimestamp) {
            if (id == null) {
                return null;
            }

            return new SyncFileId(id.getAccount(), id.getKey(), id.getParent(),
                    id.getName(), expectedWriteOpTimestamp);
        }

        public Long getExpectedWriteOpTimestamp() {
            return expectedWriteOpTimestamp;
        }

        /**
         * Package-private, so only code in this package can change the timestamp after
         * construction, while the getter is public.
         */
        void setExpectedWriteOpTimestamp(Long expectedWriteOpTimestamp) {
            this.expectedWriteOpTimestamp = expectedWriteOpTimestamp;
        }

        /**
         * Stamps the id with System.currentTimeMillis() at construction. The one-string
         * constructors of CopyRequest, MoveToRequest, RestoreRevisionRequest, FileRenameRequest
         * and FileDeleteRequest all go through here.
         */
        SyncFileId(String key) {
            super(key);
            this.expectedWriteOpTimestamp = System.currentTimeMillis();
        }

        /**
         * The timestamp is assigned through the setter rather than directly, so both paths share
         * one assignment point; null is accepted.
         */
        SyncFileId(String account, String key, FileId parent,
                   String name, Long expectedWriteOpTimestamp) {
            super(account, key, parent, name);
            setExpectedWriteOpTimestamp(expectedWriteOpTimestamp);
        }
    }

    /**
     * strategy here is Nullable, unlike the required ResolveConflicts of CopyRequest.
     */
    @Description("Used for move operations. Move from src SyncFileId object to dst FileId object using passed strategy.")
    class MoveToRequest {
        @NonNull
        private SyncFileId src;
        @NonNull
        private FileId dst;
        @Nullable
        private Files.DeduplicateStrategy strategy;

        public MoveToRequest() {
        }

        /**
         * Like CopyRequest(String), this uses the string as the key of both src and dst, and src
         * is stamped with the current time.
         */
        public MoveToRequest(String id) {
            this.src = new SyncFileId(id);
            this.dst = new FileId(id);
        }

        @NonNull
        public SyncFileId getSrc() {
            return src;
        }

        public void setSrc(@NonNull SyncFileId src) {
            this.src = src;
        }

        @NonNull
        public FileId getDst() {
            return dst;
        }

        public void setDst(@NonNull FileId dst) {
            this.dst = dst;
        }

        @Nullable
        public Files.DeduplicateStrategy getStrategy() {
            return strategy;
        }

        public void setStrategy(@Nullable Files.DeduplicateStrategy strategy) {
            this.strategy = strategy;
        }
    }

    /**
     * Both fields are required by annotation; the no-arg constructor leaves them null.
     */
    class RestoreRevisionRequest {
        @NonNull
        private SyncFileId id;
        @NonNull
        private String revision;

        public RestoreRevisionRequest() {
        }

        /**
         * id gets the argument as its key and is stamped with the current time. revision is a
         * fresh random UUID string, not the argument.
         */
        public RestoreRevisionRequest(String id) {
            this.id = new SyncFileId(id);
            this.revision = UUID.randomUUID().toString();
        }

        @NonNull
        public SyncFileId getId() {
            return id;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        @NonNull
        public String getRevision() {
            return revision;
        }

        public void setRevision(@NonNull String revision) {
            this.revision = revision;
        }
    }

    /**
     * Extends the plain stream-create request with a nullable session and an expected
     * write-operation timestamp.
     */
    class StreamCreateSyncRequest extends StreamCreateRequest {

        /**
         * Copies thirteen properties from the given request, then adds session and timestamp. A
         * null request throws NullPointerException on the first getter. Any property added to
         * StreamCreateRequest must be copied here too, or the result lacks it.
         */
        public static StreamCreateSyncRequest of(StreamCreateRequest streamCreateRequest,
                                                 String session, Long expectedWriteOpTimestamp) {
            StreamCreateSyncRequest streamCreateSyncRequest = new StreamCreateSyncRequest();
            streamCreateSyncRequest.setType(streamCreateRequest.getType());
            streamCreateSyncRequest.setId(streamCreateRequest.getId());
            streamCreateSyncRequest.setRevision(streamCreateRequest.getRevision());
            streamCreateSyncRequest.setParent(streamCreateRequest.getParent());
            streamCreateSyncRequest.setName(streamCreateRequest.getName());
            streamCreateSyncRequest.setDescription(streamCreateRequest.getDescription());
            streamCreateSyncRequest.setContentType(streamCreateRequest.getContentType());
            streamCreateSyncRequest.setAllowIdxRename(streamCreateRequest.isAllowIdxRename());
            streamCreateSyncRequest.setStrategy(streamCreateRequest.getStrategy());
            streamCreateSyncRequest.setResetSharing(streamCreateRequest.isResetSharing());
            streamCreateSyncRequest.setRevsGen(streamCreateRequest.getRevsGen());
            streamCreateSyncRequest.setPublicShareAccess(streamCreateRequest.getPublicShareAccess());
            streamCreateSyncRequest.setFileSize(streamCreateRequest.getFileSize());
            // These two come from the arguments rather than from the source request, and either
            // may be null.
            streamCreateSyncRequest.setSession(session);
            streamCreateSyncRequest.setExpectedWriteOpTimestamp(expectedWriteOpTimestamp);
            return streamCreateSyncRequest;
        }

        @Nullable
        private String session;
        private Long expectedWriteOpTimestamp;

        public StreamCreateSyncRequest() {
        }

        /**
         * Passes id to the base constructor and starts a random UUID session;
         * expectedWriteOpTimestamp stays null.
         */
        public StreamCreateSyncRequest(String id) {
            super(id);
            session = UUID.randomUUID().toString();
        }

        public Long getExpectedWriteOpTimestamp() {
            return expectedWriteOpTimestamp;
        }

        public void setExpectedWriteOpTimestamp(Long expectedWriteOpTimestamp) {
            this.expectedWriteOpTimestamp = expectedWriteOpTimestamp;
        }

        @Nullable
        public String getSession() {
            return session;
        }

        public void setSession(@Nullable String session) {
            this.session = session;
        }
    }

    /**
     * id and newname are required by annotation, and strategy may be null.
     */
    @Description("File rename request containing SyncFileId object of the file/dir to rename, the newname String param and strategy for the operation (fail, override, duplicate).")
    class FileRenameRequest {
        @NonNull
        private SyncFileId id;
        @NonNull
        private String newname;
        @Nullable
        private Files.DeduplicateStrategy strategy;

        public FileRenameRequest() {
        }

        /**
         * The new name is used both as the key of id and as newname; id is stamped with the
         * current time.
         */
        public FileRenameRequest(String newname) {
            this.id = new SyncFileId(newname);
            this.newname = newname;
        }

        @NonNull
        public SyncFileId getId() {
            return id;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        @NonNull
        public String getNewname() {
            return newname;
        }

        public void setNewname(@NonNull String newname) {
            this.newname = newname;
        }

        @Nullable
        public Files.DeduplicateStrategy getStrategy() {
            return strategy;
        }

        public void setStrategy(@Nullable Files.DeduplicateStrategy strategy) {
            this.strategy = strategy;
        }
    }

    /**
     * pid and name are required by annotation; strategy and metadata may be left null.
     */
    @Description("MkDir request holding parent id (pid) which is FileId,  the name of the newly created directory and strategy (Files.DeduplicateStrategy)")
    @Example("")
    class MkDirRequest {
        @NonNull
        private FileId pid;
        @NonNull
        private String name;
        @Nullable
        private Files.DeduplicateStrategy strategy;
        /**
         * The getter returns this same map and the setter stores the caller's map, so later
         * changes on either side show up in the request.
         */
        private Map<String, String> metadata;

        public MkDirRequest() {
        }

        /**
         * The name serves both as the key of pid and as the directory name; strategy and metadata
         * stay null.
         */
        public MkDirRequest(String name) {
            this.pid = new FileId(name);
            this.name = name;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }

        public void setMetadata(Map<String, String> metadata) {
            this.metadata = metadata;
        }

        @NonNull
        public String getName() {
            return name;
        }

        public void setName(@NonNull String name) {
            this.name = name;
        }

        @Nullable
        public Files.DeduplicateStrategy getStrategy() {
            return strategy;
        }

        public void setStrategy(@Nullable Files.DeduplicateStrategy strategy) {
            this.strategy = strategy;
        }

        @NonNull
        public FileId getPid() {
            return pid;
        }

        public void setPid(@NonNull FileId pid) {
            this.pid = pid;
        }
    }


    /**
     * Only id is required; revision may be null.
     */
    @Description("File delete request containing SyncFileId with the expected write operation timestamp that should be deleted. Revision param is not used now.")
    @Example("")
    class FileDeleteRequest {
        @NonNull
        private SyncFileId id;
        @Nullable
        private String revision;

        public FileDeleteRequest() {
        }

        /**
         * The argument becomes the key of id, which is stamped with the current time, while
         * revision gets a fresh random UUID string.
         */
        public FileDeleteRequest(String revision) {
            this.id = new SyncFileId(revision);
            this.revision = UUID.randomUUID().toString();
        }

        @NonNull
        public SyncFileId getId() {
            return id;
        }

        public void setId(@NonNull SyncFileId id) {
            this.id = id;
        }

        @Nullable
        public String getRevision() {
            return revision;
        }

        public void setRevision(@Nullable String revision) {
            this.revision = revision;
        }
    }

    /**
     * parent is the one Nullable id field among these requests. The content is held whole in
     * memory as base64 text.
     */
    class QuickFileRequest {
        @Nullable
        private FileId parent;

        @NonNull
        private String name;
        @NonNull
        private String contentType;
        @NonNull
        private String base64content;

        public QuickFileRequest() {
        }

        /**
         * The name is used both as the parent's key and as the file name; contentType and
         * base64content stay null.
         */
        public QuickFileRequest(String name) {
            this.parent = new FileId(name);
            this.name = name;
        }

        @Nullable
        public FileId getParent() {
            return parent;
        }

        public void setParent(@Nullable FileId parent) {
            this.parent = parent;
        }

        @NonNull
        public String getName() {
            return name;
        }

        public void setName(@NonNull String name) {
            this.name = name;
        }

        @NonNull
        public String getContentType() {
            return contentType;
        }

        public void setContentType(@NonNull String contentType) {
            this.contentType = contentType;
        }

        @NonNull
        public String getBase64content() {
            return base64content;
        }

        public void setBase64content(@NonNull String base64content) {
            this.base64content = base64content;
        }
    }

}
