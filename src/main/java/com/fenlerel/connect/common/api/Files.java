/*
 * Declares the "files" command set of the connect server as an interface, together with the small
 * request and response beans, a conflict-strategy enum and the sample builders that some of its
 * commands refer to. Each abstract method binds one command name to Java parameters through
 * annotations that give its authorisation level, parameter names, nullability and example or
 * description text; the interface holds no behaviour of its own. Several commands come in families
 * that share argument types: list and search pagers, stream-create then stream-commit, copy and
 * move variants, and recents with "-opt" forms that return change-aware results. Copy-style
 * commands return a Long, the same type progress accepts as its operation argument.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ShareAccess;
import com.fenlerel.connect.common.files.AutoMetaAndThumbs;
import com.fenlerel.connect.common.files.BackupFileInfo;
import com.fenlerel.connect.common.files.ChangedListPager;
import com.fenlerel.connect.common.files.CopyJobAndSharedLink;
import com.fenlerel.connect.common.files.CopyNowAndSharedLink;
import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.DeltaResult;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.files.FavoriteFileResult;
import com.fenlerel.connect.common.files.FileFilter;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileOpProgress;
import com.fenlerel.connect.common.files.FilePath;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.FileRevisionResult;
import com.fenlerel.connect.common.files.FileUrl;
import com.fenlerel.connect.common.files.FilesStorage;
import com.fenlerel.connect.common.files.FlatSearchRequest;
import com.fenlerel.connect.common.files.ListBinsRequest;
import com.fenlerel.connect.common.files.ListFilesSortOptions;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.files.ListSharedFilesRequest;
import com.fenlerel.connect.common.files.OfferBackupRequest;
import com.fenlerel.connect.common.files.OfferBackupResponse;
import com.fenlerel.connect.common.files.Pager;
import com.fenlerel.connect.common.files.PagerWithTimestamp;
import com.fenlerel.connect.common.files.RecentFile;
import com.fenlerel.connect.common.files.RepairedThumb;
import com.fenlerel.connect.common.files.ResolveConflicts;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.connect.common.files.SearchRequest;
import com.fenlerel.connect.common.files.ShareDetails;
import com.fenlerel.connect.common.files.SharedFileResult;
import com.fenlerel.connect.common.files.ShareeDetails;
import com.fenlerel.connect.common.files.StorageType;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.files.StreamStatus;
import com.fenlerel.connect.common.files.ThumbResult;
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

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Path and Server put every command declared below under the "files" path and the "/api" resource
 * of the connect server type, so a command name here only has to be unique within this interface.
 */
@Path("files")
@Server(resource = "/api", value = Server.Type.connect)
public interface Files {

    /**
     * Implicitly public static final, as every interface field is, so it is a compile-time
     * constant that callers and implementations share without creating any instance.
     */
    String REVISIONID = "REVISION";

    /**
     * Returns one page of entries under root. Both arguments are required here, unlike
     * listRecursive where options may be null. Pager pairs a list of items with a cursor string,
     * as the example builders at the end of the interface show.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list")
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<FileResult> list(
            @Example("") @Param("root") @NonNull FileId root,
            @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * Unlike list, the result is a plain List with no cursor, so everything matching the sort
     * options comes back in a single response rather than page by page.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-sorted-files")
    @Example("")
    @Tag({"4"})
    @NonNull
    List<FileResult> listSortedFiles(
            @Example("") @Param("root") @NonNull FileId root,
            @Example("") @Param("options") @NonNull ListFilesSortOptions options);

    /**
     * Same argument types as list, but options is nullable and the command is marked
     * Transactionless; callers may omit options entirely.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recursive")
    @Transactionless
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<FileResult> listRecursive(
            @Example("") @Param("root") @NonNull FileId root,
            @Example("") @Param("options") @Nullable ListOptions options);

    /**
     * Paged counterpart of revisions below: that command returns a bare List for the same id,
     * while this one returns a Pager driven by the supplied options.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-revisions")
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<Revision> listRevisions(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * Both filter and options may be null, so the smallest valid call passes only root; compare
     * searchAdv, which takes everything in one SearchRequest.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("search")
    @Example("Search recursively inside a directory")
    @Tag({"4"})
    @NonNull
    Pager<FileResult> search(
            @Example("") @Param("root") @NonNull FileId root,
            @Example("mydocument") @Param("filter") @Nullable FileFilter filter,
            @Example("") @Param("options") @Nullable ListOptions options);

    /**
     * Takes the same SearchRequest type as searchAdv, so a caller can build one request object and
     * use it both for the count and for the paged results.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("count-adv")
    @Description("Count method to return the count of the would-be search-adv result")
    @Tag({"4"})
    @NonNull
    Integer countAdv(@Example("") @Param("request") @NonNull SearchRequest request);

    /**
     * All search inputs travel in one non-null SearchRequest; countAdv above accepts the identical
     * type for a matching total.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("search-adv")
    @Example("Advance search recursively inside a directory")
    @Tag({"4"})
    @NonNull
    Pager<FileResult> searchAdv(@Example("") @Param("request") @NonNull SearchRequest request);

    /**
     * Takes no argument at all; the only input is the caller's user authorisation, and the result
     * is a non-null FilesStorage.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("storage")
    @Example("")
    @Tag({"4"})
    @NonNull
    FilesStorage accountStorage();

    /**
     * The return type is Void, whose only possible value is null, which is why it is marked
     * Nullable; meta itself may also be null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("meta-set")
    @Example("")
    @Tag({"4"})
    @Nullable
    Void metaSet(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("meta") @Nullable Map<String, String> meta);

    /**
     * Marked Nullable, so callers must handle a null map as well as an empty one.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("meta-get")
    @Example("")
    @Tag({"4"})
    @Nullable
    Map<String, String> metaGet(
            @Example("") @Param("id") @NonNull FileId id);

    /**
     * The link lifetime is given as an absolute Date; the url-and-revision-adv forms below take a
     * relative Long duration instead. Revision is required here, unlike fileDelete where it may be
     * null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url")
    @Example("")
    @Tag({"4"})
    @NonNull
    String url(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("type") @NonNull DataType type,
            @Example("") @Param("expires") @NonNull Date expires);

    /**
     * Same parameter list and return type as urlAndRevisionAdv; only the command name differs, so
     * each exposes its own command with an identical Java signature shape.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision-pretty")
    @Example("")
    @Tag({"4"})
    @NonNull
    UrlAndRevision urlAndRevisionAdvPretty(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("type") @NonNull DataType type,
            @Example("") @Param("duration") @NonNull Long duration);

    /**
     * Returns the URL together with a revision, using a Long duration rather than the absolute
     * Date taken by urlAndRevision.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision-adv")
    @Example("")
    @Tag({"4"})
    @NonNull
    UrlAndRevision urlAndRevisionAdv(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("type") @NonNull DataType type,
            @Example("") @Param("duration") @NonNull Long duration);

    /**
     * Date-based counterpart of urlAndRevisionAdv: identical except that expiry is an absolute
     * moment.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("url-and-revision")
    @Example("")
    @Tag({"4"})
    @NonNull
    UrlAndRevision urlAndRevision(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("type") @NonNull DataType type,
            @Example("") @Param("expires") @NonNull Date expires);

    /**
     * Revision is nullable, so the call can address either the file as a whole or one named
     * revision; the outcome is reported as a non-null Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete")
    @Example("Delete file or")
    @Tag({"4"})
    @NonNull
    Boolean fileDelete(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @Nullable String revision);

    /**
     * Same arguments as fileDelete but a separate command; entries removed this way are the kind
     * listBin pages through and binPurge empties.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-to-bin")
    @Example("Delete file to bin")
    @Tag({"4"})
    @NonNull
    Boolean fileDeleteToBin(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @Nullable String revision);

    /**
     * The first copy overload takes an explicit target name and a ResolveConflicts strategy; it
     * returns a Long rather than the copied entry, the same type progress takes as an operation
     * argument.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy")
    @Example("")
    @Tag({"4"})
    @NonNull
    Long copy(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("name") @NonNull String name,
            @Param("strategy") @Nullable ResolveConflicts strategy);

    /**
     * Java overload of copy distinguished by arity; it drops the name and uses the nested
     * DeduplicateStrategy instead of ResolveConflicts, and is exposed under its own command name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-adv")
    @Example("")
    @Tag({"4"})
    @NonNull
    Long copy(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Extends the copy-adv arguments with a nullable share value and returns a
     * CopyJobAndSharedLink instead of a bare Long.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-adv-and-share")
    @Example("")
    @Tag({"4"})
    @NonNull
    CopyJobAndSharedLink copyAndShare(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("strategy") @Nullable DeduplicateStrategy strategy,
            @Param("share") @Nullable String share);

    /**
     * Returns a Long like copy rather than the FileResult that moveTo returns, so callers receive
     * an operation value, not the moved entry.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("move-to-another-owner")
    @Example("")
    @Tag({"4"})
    @NonNull
    Long moveToAnotherOwner(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Two-argument move with no conflict strategy; returns the resulting entry directly.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("move-to")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult moveTo(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst);

    /**
     * Overload of moveTo that adds a nullable DeduplicateStrategy and is reached through a
     * separate command name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("move-to-adv")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult moveTo(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Rename that lets the caller choose conflict handling through DeduplicateStrategy and returns
     * the resulting entry instead of a Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename-adv")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult fileRenameAdv(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("new-name") @NonNull String newName,
            @Example("dir1/") @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Takes a string map in place of a single new name; the map's keys are not defined by anything
     * in this interface.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("generic-rename")
    @Example("")
    @Tag({"4"})
    @NonNull
    Boolean genericFileRename(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("map") @NonNull Map<String, String> map);

    /**
     * Plain rename returning only a Boolean; use fileRenameWithResult when the updated entry is
     * needed.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename")
    @Example("")
    @Tag({"4"})
    @NonNull
    Boolean fileRename(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("new-name") @NonNull String newName);

    /**
     * Combines rename and metadata change in one command; metadata may be null, in which case only
     * the name is supplied.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename-and-update-meta")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult fileRenameAndUpdateMeta(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("new-name") @NonNull String newName,
            @Example("a:b") @Param("metadata") @Nullable Map<String, String> metadata);

    /**
     * Same arguments as fileRename but returns the non-null FileResult rather than a Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("rename-with-result")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult fileRenameWithResult(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("new-name") @NonNull String newName);

    /**
     * First of three mkdir overloads; each carries its own command name, so arity selects the Java
     * method and the command name selects the server operation.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir")
    @Example({"Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory"})
    @Tag({"4"})
    @NonNull
    FileResult mkdir(
            @Example("") @Param("parent") @NonNull FileId parent,
            @Example("dir1/") @Param("name") @NonNull String name);

    /**
     * The force-modified parameter has no nullability annotation, unlike every other argument of
     * the mkdir family.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir-mod")
    @Example({"Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "forceModified to set modified date to the created entry",
            "Returns FileResult object containing the key of the new directory"})
    @Tag({"4"})
    @NonNull
    FileResult mkdir(
            @Example("") @Param("parent") @NonNull FileId parent,
            @Example("dir1/") @Param("name") @NonNull String name,
            @Example("") @Param("force-modified") Date forceModified);

    /**
     * Adds a nullable DeduplicateStrategy for name clashes; the example text repeats the mkdir
     * rules, including the trailing slash on the name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir-adv")
    @Example({"Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory"})
    @Tag({"4"})
    @NonNull
    FileResult mkdirAdv(
            @Example("") @Param("parent") @NonNull FileId parent,
            @Example("dir1/") @Param("name") @NonNull String name,
            @Example("dir1/") @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Widest mkdir form: metadata and strategy may each be null independently, so this call can
     * replace mkdirAdv by passing a null map.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("mkdir-meta")
    @Example({"Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory"})
    @Tag({"4"})
    @NonNull
    FileResult mkdirAndMeta(
            @Example("") @Param("parent") @NonNull FileId parent,
            @Example("dir1/") @Param("name") @NonNull String name,
            @Example("a:b") @Param("metadata") @Nullable Map<String, String> metadata,
            @Example("dir1/") @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Lookup by parent plus name; the return is marked NonNull, so a miss cannot be signalled by
     * null here.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("find")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult find(
            @Example("") @Param("parent") @NonNull FileId parent,
            @Example("") @Param("name") @NonNull String name);

    /**
     * Resolves an id to its current entry; fileRevisionResult below adds an optional revision.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("file-result")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult fileResult(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Revision may be null, which lets one command serve both the current state and a specific
     * revision.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("file-revision-result")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileRevisionResult fileRevisionResult(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @Nullable String revision);

    /**
     * The only lookup here that takes a bare key string rather than a FileId.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("find-by-key")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult findByKey(@Example("") @Param("key") @NonNull String key);

    /**
     * Unpaged revision list; for large histories listRevisions offers the same data through a
     * Pager.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("revisions")
    @Example("")
    @Tag({"4"})
    @NonNull
    List<Revision> revisions(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Both id and revision are required, and the restored entry comes back as a FileResult.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("restore-revision")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult restoreRevision(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision);

    /**
     * Revision may be null, while thumbType is a free-form required string rather than an enum.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("get-thumb")
    @Example("")
    @Tag({"4"})
    @NonNull
    ThumbResult getThumb(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @Nullable String revision,
            @Example("") @Param("thumb-type") @NonNull String thumbType);

    /**
     * Carries tag "1", as do the other thumbnail and stream commands, while most commands in the
     * interface carry "4".
     */
    @Authorisation(Authorisation.Type.user)
    @Command("assign-no-thumb")
    @Description("Assign as a no thumbnail file")
    @Example("")
    @Tag({"1"})
    @NonNull
    Void assignAsNoThumb(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision);

    /**
     * Identifies the target by a storage path string; the "-opt" variant below takes a FileId
     * instead.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("assign-self-thumb")
    @Example("")
    @Description({"When image resolution is less that defined thumbnails resolution, ",
            "we do not need to generate thumbnails, the original image can be ",
            "assigned and returned as thumbnail instead"})
    @Tag({"1"})
    @NonNull
    Void assignSelfThumb(@Example("gs://<bucket>/<drive>/<filekey>/<revision>/file") @Param("file-path") @NonNull String filePath);

    /**
     * Id-based form of assignSelfThumb; the same path-to-id substitution appears in the auto-meta
     * and auto-thumb "-opt" pairs further down.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("assign-self-thumb-opt")
    @Example("")
    @Description({"When image resolution is less that defined thumbnails resolution, ",
            "we do not need to generate thumbnails, the original image can be ",
            "assigned and returned as thumbnail instead"})
    @Tag({"1"})
    @NonNull
    Void assignSelfThumbOpt(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Returns a StreamCreateResponse; streamCommit later takes an id, a revision and a DataType to
     * complete the upload.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create")
    @Example("")
    @Tag({"1"})
    @NonNull
    StreamCreateResponse streamCreate(@Example("") @Param("request") @NonNull StreamCreateRequest request);

    /**
     * Same signature as streamCreate under a different command name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create-opt")
    @Example("")
    @Tag({"1"})
    @NonNull
    StreamCreateResponse streamCreateOpt(@Example("") @Param("request") @NonNull StreamCreateRequest request);

    /**
     * Adds a nullable session string to streamCreate; when null the call carries only the request.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create-version")
    @Example("")
    @Tag({"1"})
    @NonNull
    StreamCreateResponse streamCreateVersion(
            @Example("") @Param("request") @NonNull StreamCreateRequest request,
            @Example("") @Param("session") @Nullable String session);

    /**
     * Same signature as streamCreateVersion under a separate "-opt" command.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-create-version-opt")
    @Example("")
    @Tag({"1"})
    @NonNull
    StreamCreateResponse streamCreateVersionOpt(
            @Example("") @Param("request") @NonNull StreamCreateRequest request,
            @Example("") @Param("session") @Nullable String session);

    /**
     * The stream type is given as a DataType, the same enum that url and urlAndRevision take.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-commit")
    @Example("")
    @Tag({"1"})
    @NonNull
    FileResult streamCommit(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("stream-type") @NonNull DataType streamType);

    /**
     * Mirror of streamCommit with identical parameters and return, reached through its own command
     * name.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-commit-opt")
    @Example("")
    @Tag({"1"})
    @NonNull
    FileResult streamCommitOpt(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("stream-type") @NonNull DataType streamType);

    /**
     * Sets the status of the stream on file id; returns Void, so nothing but success or an error
     * comes back.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("stream-update-status")
    @Example("")
    @Tag({"1"})
    @NonNull
    Void streamUpdateStatus(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("status") @NonNull StreamStatus status);

    /**
     * Carries no Tag, unlike its neighbours; request and result are the TemporaryFileRequest and
     * TemporaryFile beans nested below.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("build-temp-file")
    @Example("")
    @NonNull
    TemporaryFile buildTempFile(@Example("") @Param("request") @NonNull TemporaryFileRequest request);

    /**
     * Marked Transactionless and keyed by a storage path; meta must be non-null here, whereas
     * metaSet accepts null.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-meta-generated")
    @Example("")
    @Tag({"1"})
    @Transactionless
    @NonNull
    Void autoMetaGenerated(
            @Example("gs://<bucket>/<drive>/<filekey>/<revision>/file") @Param("file-path") @NonNull String filePath,
            @Example("{'a':'b'}") @Param("meta") @NonNull Map<String, String> meta);

    /**
     * Groups metadata and thumbnail results in one AutoMetaAndThumbs request object, and is
     * likewise Transactionless.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-meta-and-thumbs-generated")
    @Example("")
    @Tag({"1"})
    @Transactionless
    @NonNull
    Void autoMetaAndThumbsGenerated(
            @Example("") @Param("request") @NonNull AutoMetaAndThumbs request);

    /**
     * Id-based form of autoMetaGenerated with the same non-null meta requirement.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-meta-generated-opt")
    @Example("")
    @Tag({"1"})
    @Transactionless
    @NonNull
    Void autoMetaGeneratedOpt(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("{'a':'b'}") @Param("meta") @NonNull Map<String, String> meta);

    /**
     * Keyed only by a thumbnail path; the "-opt" form below needs id, revision and type
     * separately.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-thumb-generated")
    @Example("")
    @Tag({"1"})
    @NonNull
    Void autoThumbGenerated(@Example("gs://<bucket>/<drive>/<filekey>/<revision>/<autothumb>") @Param("thumb-path") @NonNull String thumbPath);

    /**
     * Splits what autoThumbGenerated reads from one path into three explicit required arguments.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-thumb-generated-opt")
    @Example("")
    @Tag({"1"})
    @NonNull
    Void autoThumbGeneratedOpt(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("revision") @NonNull String revision,
            @Example("") @Param("type") @NonNull String type);

    /**
     * Accepts many RepairedThumb entries in one call; the list is required but nothing here rules
     * out an empty one.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("auto-thumbs-repaired")
    @Example("")
    @Tag({"1"})
    @NonNull
    Void autoThumbsRepaired(@Example("") @Param("repaired-thumbs") @NonNull List<RepairedThumb> repairedThumbs);

    /**
     * Takes no arguments and has no Example annotation, unlike most commands here.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("purge-old-uploads")
    @Tag({"4"})
    @NonNull
    Void purgeOldUploads();

    /**
     * Empties the bin without any argument and reports a Boolean.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("bin-purge")
    @Example("Delete file or")
    @Tag({"4"})
    @NonNull
    Boolean binPurge();

    /**
     * The request may be null, so the caller can ask for the bin without any paging or filtering
     * input.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-bin")
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<FileResult> listBin(@Param("request") @Nullable ListBinsRequest request);

    /**
     * Accepts the Long returned by copy, copyAndShare and moveToAnotherOwner; marked
     * Transactionless and carries no Tag.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-op-progress")
    @Example("")
    @Transactionless
    @NonNull
    FileOpProgress progress(@Param("operation") @NonNull Long operation);

    /**
     * Unlike copy with a strategy, which returns a Long, this returns the resulting FileResult
     * directly.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-now")
    @Example("")
    @Tag({"4"})
    @NonNull
    FileResult copyNow(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("strategy") @Nullable DeduplicateStrategy strategy);

    /**
     * Same inputs as copyAndShare but returns CopyNowAndSharedLink, matching the copyNow style of
     * result.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-copy-now-and-share")
    @Example("")
    @Tag({"4"})
    @NonNull
    CopyNowAndSharedLink copyNowAndShare(
            @Param("src") @NonNull FileId src,
            @Param("dst") @NonNull FileId dst,
            @Param("strategy") @Nullable DeduplicateStrategy strategy,
            @Param("share") @Nullable String share);

    /**
     * Marked Transactionless; returns the same Details type that readSharedLink produces from a
     * link.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("details")
    @Example("")
    @Tag({"4"})
    @Transactionless
    @NonNull
    Details details(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Takes only an id, with no revision argument as fileDelete has.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("delete-permanent")
    @Example("Delete file or")
    @Tag({"4"})
    @NonNull
    Boolean filePermanentDelete(@Example("") @Param("id") @NonNull FileId id);

    /**
     * Device is nullable, and the description defines null, "*" and a specific id as three
     * distinct cases.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("clear-backup")
    @Description({"<div style='white-space:pre'>" + "FOR TESTS ONLY!\n"
            + "clear all backup data associated with all devices or specific device.\n\n"
            + "device might be:\n"
            + " - null - delete the backup data associated with the current device\n"
            + " - \"*\" - delete backup data associated with every device that has backup data\n"
            + " - \"[specific device id]\" - delete the backup data associated with the specific device\n\n\n"
            + " Please note that this method is not much optimized since it will be used for testing only\n"
            + "</div>"})
    @Example("")
    @Tag({"4"})
    @NonNull
    Void clearBackup(@Example("0") @Param("device") @Nullable String device);

    /**
     * Takes one OfferBackupRequest and returns one OfferBackupResponse; the request and response
     * shapes are given in the description.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("offer-backup")
    @Description({"<div style='white-space:pre'>" +
            "There is a new method: Files#offerBackup with a single argument OfferBackupRequest and returns OfferBackupResponse.\n\n\n" +
            "Currently OfferBackupRequest contains a single array of Items, and in the future we might add a map of \"renames\".\n\n" +
            "Each item in the request contains local path and hash.\n" +
            "Sample request:\n\n" +
            "{\n" +
            "  \"items\" : [ {\n" +
            "    \"localPath\" : \"/a/b/c/1.txt\",\n" +
            "    \"hash\" : \"thehash1\"\n" +
            "  }, {\n" +
            "    \"localPath\" : \"/a/b/c/2.txt\",\n" +
            "    \"hash\" : \"thehash2\"\n" +
            "  }, {\n" +
            "    \"localPath\" : \"/c/3.txt\",\n" +
            "    \"hash\" : \"thehash3\"\n" +
            "  }, {\n" +
            "    \"localPath\" : \"/b/c/4.txt\",\n" +
            "    \"hash\" : \"thehash4\"\n" +
            "  }, {\n" +
            "    \"localPath\" : \"/bb/5.txt\",\n" +
            "    \"hash\" : \"thehash5\"\n" +
            "  } ]\n" +
            "}\n\n\n" +
            "OfferBackupResponse contains array of results for each item. Each item contains\n" +
            "- localPath : never empty, matches one of the items passed with the request\n" +
            "- type: never empty, migh be SAMEHASH, NOTFOUND, DIFFHASH\n" +
            "- fileId : migh be empty, it contains value ONLY if type != NOTFOUND\n" +
            "- parentId: might be empty, it contains value ONLY if type ==  NOTFOUND\n" +
            "- hash: might be empty, it has value only if type != 'NOTFOUND'\n\n" +
            "Sample response:\n" +
            "{\n" +
            "  \"items\" : [ {\n" +
            "    \"type\" : \"SAMEHASH\",\n" +
            "    \"fileId\" : {\n" +
            "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
            "      \"key\" : \"0d498fbb-afa6-4872-8085-848f0aa7c089\",\n" +
            "      \"parent\" : null,\n" +
            "      \"name\" : null\n" +
            "    },\n" +
            "    \"parentId\" : null,\n" +
            "    \"localPath\" : \"/a/b/c/1.txt\",\n" +
            "    \"hash\" : \"thehash1\"\n" +
            "  }, {\n" +
            "    \"type\" : \"DIFFHASH\",\n" +
            "    \"fileId\" : {\n" +
            "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
            "      \"key\" : \"fce03d3d-4074-4b7d-ab68-2dd60363f639\",\n" +
            "      \"parent\" : null,\n" +
            "      \"name\" : null\n" +
            "    },\n" +
            "    \"parentId\" : null,\n" +
            "    \"localPath\" : \"/a/b/c/2.txt\",\n" +
            "    \"hash\" : \"thehash222\"\n" +
            "  }, {\n" +
            "    \"type\" : \"NOTFOUND\",\n" +
            "    \"fileId\" : null,\n" +
            "    \"parentId\" : {\n" +
            "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
            "      \"key\" : \"51975759-863c-40c0-952f-e9ad3977e1f8\",\n" +
            "      \"parent\" : null,\n" +
            "      \"name\" : null\n" +
            "    },\n" +
            "    \"localPath\" : \"/c/3.txt\",\n" +
            "    \"hash\" : null\n" +
            "  }, {\n" +
            "    \"type\" : \"NOTFOUND\",\n" +
            "    \"fileId\" : null,\n" +
            "    \"parentId\" : {\n" +
            "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
            "      \"key\" : \"f55f7d3d-da69-41b8-9453-0b64c963d867\",\n" +
            "      \"parent\" : null,\n" +
            "      \"name\" : null\n" +
            "    },\n" +
            "    \"localPath\" : \"/b/c/4.txt\",\n" +
            "    \"hash\" : null\n" +
            "  }, {\n" +
            "    \"type\" : \"DIFFHASH\",\n" +
            "    \"fileId\" : {\n" +
            "      \"account\" : \"1044baee-fbe7-4dd1-bea6-76ed1a72c44a\",\n" +
            "      \"key\" : \"04826bd0-c034-4a37-b4d6-bbfa3bb7ae93\",\n" +
            "      \"parent\" : null,\n" +
            "      \"name\" : null\n" +
            "    },\n" +
            "    \"parentId\" : null,\n" +
            "    \"localPath\" : \"/bb/5.txt\",\n" +
            "    \"hash\" : \"thehash555\"\n" +
            "  } ]\n" +
            "}\n" +
            "</div>"})
    @Example("")
    @Tag({"4"})
    @NonNull
    OfferBackupResponse offerBackup(
            @Example("0") @Param("request") @NonNull OfferBackupRequest request);

    /**
     * Last-checkup may be null while options is required; the result is a PagerWithTimestamp
     * rather than a plain Pager.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-backup-infos")
    @Example("")
    @Tag({"4"})
    @NonNull
    PagerWithTimestamp<BackupFileInfo> listBackupInfo(
            @Example("0") @Param("last-checkup") @Nullable Date lastCheckup,
            @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * Unlike most commands here, neither the return type nor the method carries a nullability
     * annotation.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-files-path")
    @Description({"For the given collection of file ids the server will return the physical path to the files in the ms-connect buckets",
            "All the IDs should point to a file, not a directory. An errorParamParsing will be raised otherwise",
            "Maximum number of ids to pass - 128"})
    @Example("")
    List<FilePath> listFilesPath(
            @Description("Collection of file ids. No more than 20") @Example("3") @Param("ids") @NonNull List<FileId> ids);

    /**
     * Same id-list input as listFilesPath but returns FileUrl entries instead of FilePath entries.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-files-url")
    @Description({"For the given collection of file ids the server will compose and return the public cloud storage uris to the binary source of the file",
            "All the IDs should point to a file, not a directory. An errorParamParsing will be raised otherwise",
            "Maximum number of ids to pass - 128"})
    @Example("")
    List<FileUrl> listFilesUrl(
            @Description("Collection of file ids. No more than 20") @Example("3") @Param("ids") @NonNull List<FileId> ids);

    /**
     * Its example value is produced by ListDirPathsExampleBuilder instead of a literal string.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-dir-paths")
    @Example(builder = ListDirPathsExampleBuilder.class)
    @Description({"For the given directory the server will collect the immediate children of it and will return the the physical path to the files in the ms-connect buckets",
            "The ID should point to a directory.",
            "Maximum results to return - 128",
            "No specific order applies",
            "For all immediate children of the directory that are directories themselves - the server will return a result with an empty url - so the client application can drill down with recursion"
    })
    Pager<FilePath> listDirPaths(
            @Description("") @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * URL counterpart of listDirPaths; its example comes from ListDirUrlsExampleBuilder.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-dir-urls")
    @Example(builder = ListDirUrlsExampleBuilder.class)
    @Description({"For the given directory the server will collect the immediate children of it and will compose and return the public cloud storage uris to the binary source of the files",
            "The ID should point to a directory.",
            "Maximum results to return - 128",
            "No specific order applies",
            "For all immediate children of the directory that are directories themselves - the server will return a result with an empty url - so the client application can drill down with recursion"
    })
    Pager<FileUrl> listDirUrls(
            @Description("") @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * Same parameter types as list, as its description states.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-dirs")
    @Example("")
    @Tag({"4"})
    @Description({"Used the same way as the method list with the same parameters", "Results contain only folders; Files are skipped"})
    @NonNull
    Pager<FileResult> listDirs(
            @Example("") @Param("root") @NonNull FileId root,
            @Example("") @Param("options") @NonNull ListOptions options);

    /**
     * The Description annotation is given an empty array. Returns DeltaResult<Void>, the same
     * result shape as removeRecentOpt.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-favorite")
    @Example("")
    @Tag({"4"})
    @NonNull
    @Description({

    })
    DeltaResult<Void> makeFavorite(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("favorite") @NonNull Boolean favorite);

    /**
     * Last-update may be null; the result is a ChangedListPager, the same wrapper the "-opt"
     * recents listings use.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-favorites")
    @Example("")
    @Tag({"4"})
    @NonNull
    @Description({

    })
    ChangedListPager<FavoriteFileResult> listFavorites(
            @Example("") @Param("last-update") @Nullable Date lastUpdate,
            @Example("") @Param("request") @NonNull FlatSearchRequest request);


    /**
     * Neither category nor options carries a nullability annotation; the example value comes from
     * RecentsFileExampleBuilder.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recents")
    @Example(builder = RecentsFileExampleBuilder.class)
    Pager<RecentFile> listRecents(
            @Example("documents") @Param("category") String category,
            @Example("options") @Param("options") ListOptions options);

    /**
     * Takes a required list of categories in place of the single category of listRecents.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recents-by-categories")
    @Example(builder = RecentsFileExampleBuilder.class)
    Pager<RecentFile> listRecentsByCategories(
            @Example("") @Param("categories") @NonNull List<String> categories,
            @Example("options") @Param("options") ListOptions options);

    /**
     * Adds a last-update Date to listRecents and returns a ChangedListPager instead of a plain
     * Pager.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recents-opt")
    ChangedListPager<RecentFile> listRecentsOpt(
            @Example("") @Param("last-update") Date lastUpdate,
            @Example("documents") @Param("category") String category,
            @Example("options") @Param("options") ListOptions options);

    /**
     * Combines the category list of listRecentsByCategories with the last-update Date of
     * listRecentsOpt.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-recents-by-categories-opt")
    ChangedListPager<RecentFile> listRecentsByCategoriesOpt(
            @Example("") @Param("last-update") Date lastUpdate,
            @Example("") @Param("categories") @NonNull List<String> categories,
            @Example("options") @Param("options") ListOptions options);

    /**
     * Single-item form of makeRecents; metadata has no nullability annotation and the call returns
     * Void.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recent")
    Void makeRecent(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("position") @Param("metadata") Map<String, String> metadata);

    /**
     * Batch form taking MakeRecentRequestItem beans, each of which may also carry a timestamp.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recents")
    List<RecentFile> makeRecents(
            @Example("") @Param("items") @NonNull List<MakeRecentRequestItem> items);

    /**
     * Same inputs as makeRecent but wraps the resulting RecentFile in a DeltaResult.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recent-opt")
    DeltaResult<RecentFile> makeRecentOpt(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("position") @Param("metadata") Map<String, String> metadata);

    /**
     * Batch counterpart of makeRecentOpt; the DeltaResult wraps a whole list of RecentFile
     * entries.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("make-recents-opt")
    DeltaResult<List<RecentFile>> makeRecentsOpt(
            @Example("") @Param("items") @NonNull List<MakeRecentRequestItem> items);

    /**
     * Removes one recent entry by id and category; returns Void.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-recent")
    Void removeRecent(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("documents") @Param("category") String category);

    /**
     * DeltaResult form of removeRecent with identical parameters.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-recent-opt")
    DeltaResult<Void> removeRecentOpt(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("documents") @Param("category") String category);

    /**
     * Batch removal using RemoveRecentRequestItem, each pairing a FileId with a category.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("remove-recents-opt")
    DeltaResult<Void> removeRecentsOpt(
            @Example("") @Param("items") @NonNull List<RemoveRecentRequestItem> items);

    /**
     * Parent is nullable while name, content type and content are required; content travels as one
     * String.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("quick-file")
    @NonNull
    FileResult quickFile(
            @Param("parent") @Nullable FileId parent,
            @Param("name") @NonNull String name,
            @Param("content-type") @NonNull String contentType,
            @Param("content") @NonNull String content);

    /**
     * The result is marked Nullable, so a null string is a valid reply.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("quick-file-read")
    @Nullable
    String quickFileRead(
            @Param("id") @NonNull FileId id);

    /**
     * No parameter carries a nullability annotation, so emails, id and message are all
     * unconstrained at the signature level.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("send-share-link-email")
    @Example("")
    @Tag({"4"})
    Void sendShareLinkEmail(
            @Description("list of strings")
            @Example("test.email@mail.example")
            @Param("emails") List<String> emails,
            @Description("the id of the file/folder")
            @Param("id") FileId id,
            @Description("optional message string")
            @Example("Hey, there is the file/folder I talked about")
            @Param("message") String message);

    /**
     * Standalone form of the force-modified argument that mkdir-mod accepts at creation time.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("force-modified")
    @Example("")
    @Tag({"4"})
    FileResult forceModified(
            @Example("") @Param("id") @NonNull FileId id,
            @Example("") @Param("force-modified") Date forceModified);

    /**
     * The Deprecated annotation is written fully qualified because the simple name would otherwise
     * resolve to java.lang.Deprecated, which is implicitly imported.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("share")
    @com.fenlerel.connect.common.io.Deprecated("use share-privately-with-access")
    @Example("")
    @Tag({"4"})
    @Nullable
    Void share(@Example("") @Param("id") @NonNull FileId id, @Example("") @Param("account") @NonNull String account, @Example("") @Param("access") @NonNull String access);


    /**
     * Takes only a link string and returns Details, the same type as the details command.
     */
    @Command("read-shared-link")
    @Description("Reads shareable link")
    @Example("")
    @Authorisation(Authorisation.Type.user)
    Details readSharedLink(@Description("Shareable link") @Example("link") @Param("link") String link);

    /**
     * Group is a boxed Long and access a plain string, while the newer share commands use the
     * ShareAccess type.
     */
    @Command("share-to-group")
    @com.fenlerel.connect.common.io.Deprecated("Groups not supported anymore")
    @Description("Shares a file with a group")
    @Example("")
    @Result("None")
    @Authorisation(Authorisation.Type.user)
    Void shareToGroup(
            @Description("Identifier of the file to be shared.")
            @Example("test")
            @Param("id") FileId id,

            @Description("Id of the group.")
            @Example("2")
            @Param("group") Long group,

            @Description("Either read, write or none")
            @Example("write")
            @Param("access") String access);

    /**
     * The share flag is a primitive boolean, so it can never be null and both sharing and
     * unsharing go through this one command.
     */
    @Command("share-publicly")
    @com.fenlerel.connect.common.io.Deprecated("use share-publicly-with-access")
    @Description("Shares publicly a file")
    @Example("")
    @Authorisation(Authorisation.Type.user)
    String sharePublicly(
            @Description("Identifier of the file to be shared.")
            @Example("test")
            @Param("id") FileId id,

            @Description("Share/unshare")
            @Example("true")
            @Param("share") boolean share);

    /**
     * Replaces the boolean of sharePublicly with a ShareAccess value.
     */
    @Command("share-publicly-with-access")
    @Description("Shares publicly a file with given access")
    @Example("")
    @Authorisation(Authorisation.Type.user)
    String sharePubliclyWithAccess(
            @Description("Identifier of the file to be shared.")
            @Example("test")
            @Param("id") FileId id,

            @Description("read/write/none")
            @Example("write")
            @Param("access") ShareAccess access);

    /**
     * Account is a list, so one call can grant the same access to several recipients.
     */
    @Command("share-privately-with-access")
    @Description("Shares privately a file with given access")
    @Example("")
    @Authorisation(Authorisation.Type.user)
    String sharePrivatelyWithAccess(
            @Description("Identifier of the file to be shared.")
            @Example("test")
            @Param("id") FileId id,

            @Description("Account id of the recipient")
            @Example("bad4751a-14f6-4079-aac6-bbed88016e1e")
            @Param("account") List<String> account,

            @Description("read/write/none")
            @Example("write")
            @Param("access") ShareAccess access);

    /**
     * Returns a non-null ShareDetails for the given id.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("get-file-share-details")
    @Description({"Returns share details such as shareLinkUrl for provided file",
            "Throws faeNoWriteAccess if called doesn't have write permission for provided file."})
    @NonNull
    ShareDetails getFileShareDetails(@Example("ebde2408-bc7a-44f4-a788-eee394270248") @Param("id") @NonNull FileId id);

    /**
     * Cursor and limit are both nullable, so the first call can pass null for each and later calls
     * pass the cursor they received.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-sharee-details")
    @Description({"Returns next batch of accounts and associated share info, with which provided file have been shared to",
            "Throws faeNoWriteAccess if called doesn't have write permission for provided file."})
    @NonNull
    Pager<ShareeDetails> listShareeDetails(
            @Example("ebde2408-bc7a-44f4-a788-eee394270248") @Param("id") @NonNull FileId id,
            @Example("") @Param("cursor") @Nullable String cursor,
            @Example("1") @Param("limit") @Nullable Integer limit);

    /**
     * Returns FileResult entries, whereas the shared-with-me listings return SharedFileResult.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-shared-by-me")
    @Description({
            "Returns a flat list of files that I shared ",
            "1. Publicly ",
            "2. Shared via chat files",
            "Request object contains: sort,filter,pagination options",
            "Sort : name,extension,created,modified,deleted,contentType,shared,size" +
                    ";'Shared' means when was addded to group or publicly shared",
            "Filter: name subsctring or a list of extensions",
            "Options: list size and pagination cursor"})
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<FileResult> listSharedByMe(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Count counterpart of listSharedByMe, taking the same ListSharedFilesRequest type.
     */
    @Command("count-shared-by-me")
    @Description({"Returns count of the flat list of files that I shared "})
    @Example("")
    @Tag({"4"})
    @Authorisation(Authorisation.Type.user)
    @NonNull
    Integer countSharedByMe(@Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Non-recursive listing; listSharedWithMeRecursive takes the identical request type and
     * description.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-shared-with-me")
    @Description({
            "Returns a flat list of files that are shared with me",
            "1. Publicly shared files that I have opened at least once",
            "2. Shared via chat files",
            "Request object contains: sort,filter,pagination options",
            "Sort : name,extension,created,modified,deleted,contentType,shared,size" +
                    ";'Shared' means when file was opened in case 1, and when file is shared in case 2. ",
            "Filter: name subsctring or a list of extensions",
            "Options: list size and pagination cursor"})
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<SharedFileResult> listSharedWithMe(
            @Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Same parameters and return type as listSharedWithMe under a separate recursive command.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("list-shared-with-me-recursive")
    @Description({
            "Returns a flat list of files that are shared with me",
            "1. Publicly shared files that I have opened at least once",
            "2. Shared via chat files",
            "Request object contains: sort,filter,pagination options",
            "Sort : name,extension,created,modified,deleted,contentType,shared,size" +
                    ";'Shared' means when file was opened in case 1, and when file is shared in case 2. ",
            "Filter: name subsctring or a list of extensions",
            "Options: list size and pagination cursor"})
    @Example("")
    @Tag({"4"})
    @NonNull
    Pager<SharedFileResult> listSharedWithMeRecursive(
            @Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Count paired with listSharedWithMe over the same request type.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("count-shared-with-me")
    @Description({
            "Returns the estimated count of the flat list of files that are shared with me",
    })
    @Example("")
    @Tag({"4"})
    @NonNull
    Integer countSharedWithMe(
            @Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * Count paired with listSharedWithMeRecursive.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("count-shared-with-me-recursive")
    @Description({
            "Returns the estimated count of the flat list of files that are shared with me",
    })
    @Example("")
    @Tag({"4"})
    @NonNull
    Integer countSharedWithMeRecursive(
            @Example("") @Param("request") @NonNull ListSharedFilesRequest request);

    /**
     * The only command in this interface declared with anonymous rather than user authorisation.
     */
    @Authorisation(Authorisation.Type.anonymous)
    @Command("get-open-document-link")
    @Description({"Returns open-document link, suitable for OfficeSuite for Web"})
    @Example("http://exp.docs.example/d/xxxxxxxxxx/edit")
    @NonNull
    String getOpenDocumentLink(@Example("ebde2408-bc7a-44f4-a788-eee394270248") @Param("fileId") @NonNull FileId fileId);

    /**
     * Nested classes in an interface are implicitly public and static, so this builder can be
     * created without any Files instance.
     */
    class RecentsFileExampleBuilder implements Example.Builder {

        @Override
        public Object build() {
            // Builds two sample RecentFile entries and a random UUID cursor, so each call yields a
            // different cursor and a fresh date.
            return new Pager<>(Arrays.asList(
                    new RecentFile(new FileResult("test"), null, "documents", new Date(), RecentFile.Type.created, new HashMap<String, String>() {{
                        // Double-brace initialisation: an anonymous HashMap subclass whose
                        // instance initialiser adds the single "position" entry.
                        put("position", "1");
                    }}),
                    new RecentFile(new FileResult("test"), new AccountProfile("test"), "music", new Date(), RecentFile.Type.opened, new HashMap<String, String>() {})
            ), UUID.randomUUID().toString());
        }
    }

    /**
     * Returns two FilePath samples with a fixed cursor string, so its output is the same on every
     * call.
     */
    class ListDirPathsExampleBuilder implements Example.Builder {

        @Override
        public Object build() {
            return new Pager<>(Arrays.asList(
                    new FilePath(""),
                    new FilePath("")
            ), "encodedCursorString");
        }
    }

    /**
     * Same shape as ListDirPathsExampleBuilder but with FileUrl entries.
     */
    class ListDirUrlsExampleBuilder implements Example.Builder {

        @Override
        public Object build() {
            return new Pager<>(Arrays.asList(
                    new FileUrl(""),
                    new FileUrl("")
            ), "encodedCursorString");
        }
    }

    /**
     * Nested enum, implicitly public and static; the copy, move, rename and mkdir commands take it
     * as a nullable strategy.
     */
    enum DeduplicateStrategy {
        fail, override, duplicate
    }

    /**
     * Result bean of the url-and-revision commands; its no-argument constructor and setters let
     * instances be built empty and filled field by field.
     */
    class UrlAndRevision {

        private String url;
        private String revision;

        public UrlAndRevision() {
        }

        /**
         * The argument is ignored: the url is fixed and the revision is a new random UUID string
         * on every call.
         */
        public UrlAndRevision(String sample) {
            this.url = "https://path-to-binary";
            this.revision = UUID.randomUUID().toString();
        }

        /**
         * Sets both fields directly.
         */
        public UrlAndRevision(String url, String revision) {
            this.url = url;
            this.revision = revision;
        }

        public String getRevision() {
            return revision;
        }

        public String getUrl() {
            return url;
        }

        public void setRevision(String revision) {
            this.revision = revision;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Result bean of buildTempFile; the Description annotations on each field carry its
     * documentation.
     */
    class TemporaryFile {

        @Description("bb or gs; currently not used by the service")
        private StorageType storageType;
        @Description("currently not used by the service")
        private String bucket;
        @Description("path to the object; currently not used by the service")
        private String path;
        @Description("public and signed url to upload data")
        private String uploadUrl;
        @Description("POST or PUT")
        private String uploadMethod;
        @Description("public and signed url. cloudflare parameters included")
        private String downloadUrl;

        /**
         * Assigns all six fields in declaration order.
         */
        public TemporaryFile(StorageType storageType, String bucket, String path, String uploadUrl, String uploadMethod, String downloadUrl) {
            this.storageType = storageType;
            this.bucket = bucket;
            this.path = path;
            this.uploadUrl = uploadUrl;
            this.uploadMethod = uploadMethod;
            this.downloadUrl = downloadUrl;
        }

        /**
         * Leaves every field null, for callers that fill the bean through its setters.
         */
        public TemporaryFile() {

        }

        /**
         * Fills each field with a fixed sample value; the argument itself is never read.
         */
        public TemporaryFile(String sample) {
            this.storageType = StorageType.bb;
            this.bucket = "name-of-the-bucket";
            this.path = "path/to/file";
            this.uploadUrl = "https://signed-url.com?some-params";
            this.uploadMethod = "PUT";
            this.downloadUrl = "https://signed-url.with-cloudflare.params";
        }

        public String getBucket() {
            return bucket;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getPath() {
            return path;
        }

        public StorageType getStorageType() {
            return storageType;
        }

        public String getUploadMethod() {
            return uploadMethod;
        }

        public String getUploadUrl() {
            return uploadUrl;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setStorageType(StorageType storageType) {
            this.storageType = storageType;
        }

        public void setUploadMethod(String uploadMethod) {
            this.uploadMethod = uploadMethod;
        }

        public void setUploadUrl(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        /**
         * Prints every field, including both the upload and the download URL in full.
         */
        @Override
        public String toString() {
            return "TemporaryFile{" +
                    "storageType=" + storageType +
                    ", bucket='" + bucket + '\'' +
                    ", path='" + path + '\'' +
                    ", uploadUrl='" + uploadUrl + '\'' +
                    ", uploadMethod='" + uploadMethod + '\'' +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    '}';
        }
    }

    /**
     * Request bean for buildTempFile, with a no-argument constructor and setters for every field.
     */
    class TemporaryFileRequest {
        private String account;
        private String serviceName;
        private String fileName;
        private String contentType;
        private String application;
        private Long expiration;

        public TemporaryFileRequest() {
        }

        /**
         * The argument is ignored; each field gets a sample value and account a fresh random UUID.
         */
        public TemporaryFileRequest(String sample) {
            this.account = UUID.randomUUID().toString();
            this.serviceName = "zipservice";
            this.fileName = "name of the.zip";
            this.contentType = "application/zip";
            this.application = "com.example.web.clouddrive";
            // 1 * 60 * 60 evaluates in int arithmetic to 3600, and multiplying by 1000L promotes
            // it to long, giving 3,600,000.
            this.expiration = 1 * 60 * 60 * 1000L; //1 hour

        }

        /**
         * Assigns all six fields as given, with no checks.
         */
        public TemporaryFileRequest(String account, String serviceName, String fileName, String contentType, String application, Long expiration) {
            this.account = account;
            this.serviceName = serviceName;
            this.fileName = fileName;
            this.contentType = contentType;
            this.application = application;
            this.expiration = expiration;
        }

        public String getAccount() {
            return account;
        }

        public String getApplication() {
            return application;
        }

        public String getContentType() {
            return contentType;
        }

        public Long getExpiration() {
            return expiration;
        }

        public String getFileName() {
            return fileName;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setExpiration(Long expiration) {
            this.expiration = expiration;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        @Override
        public String toString() {
            return "TemporaryFileRequest{" +
                    "account='" + account + '\'' +
                    ", serviceName='" + serviceName + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", contentType='" + contentType + '\'' +
                    ", application='" + application + '\'' +
                    ", expiration=" + expiration +
                    '}';
        }
    }

    /**
     * Timestamp has a getter but no setter, so it can be set only through the three-argument
     * constructor.
     */
    class MakeRecentRequestItem {
        private FileId fileId;
        private Map<String, String> metadata;
        private Long timestamp;

        public MakeRecentRequestItem() {
        }

        public MakeRecentRequestItem(FileId fileId, Map<String, String> metadata) {
            this.fileId = fileId;
            this.metadata = metadata;
        }

        /**
         * Delegates to the two-argument constructor so fileId and metadata are assigned in one
         * place; timestamp stays null in every other constructor.
         */
        public MakeRecentRequestItem(final FileId id, final Map<String, String> map, final Long timestamp) {
            this(id, map);
            this.timestamp = timestamp;
        }

        public FileId getFileId() {
            return fileId;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public void setFileId(FileId fileId) {
            this.fileId = fileId;
        }

        public void setMetadata(Map<String, String> metadata) {
            this.metadata = metadata;
        }
    }

    /**
     * Request item for removeRecentsOpt, pairing a FileId with a category string.
     */
    class RemoveRecentRequestItem {
        private FileId fileId;
        private String category;

        public RemoveRecentRequestItem() {
        }

        public RemoveRecentRequestItem(FileId fileId, String category) {
            this.fileId = fileId;
            this.category = category;
        }

        public String getCategory() {
            return category;
        }

        public FileId getFileId() {
            return fileId;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setFileId(FileId fileId) {
            this.fileId = fileId;
        }
    }
}
