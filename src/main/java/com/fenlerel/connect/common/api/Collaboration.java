/*
 * Declares three collaboration commands, each taking one request bean under the parameter name
 * "request". stream-create and stream-commit require application authorisation, while open
 * requires user authorisation.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.OpenCollaborationRequest;
import com.fenlerel.connect.common.files.OpenCollaborationResponse;
import com.fenlerel.connect.common.files.StreamCommitCollaborationRequest;
import com.fenlerel.connect.common.files.StreamCreateCollaborationRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

@Server(resource = "/api", value = Server.Type.connect)
@Path("collaboration")
public interface Collaboration {

    @Authorisation(Authorisation.Type.application)
    @Command("stream-create")
    @Example("")
    @NonNull
    StreamCreateResponse streamCreate(@Param("request") @Example("") @NonNull StreamCreateCollaborationRequest collaborationParts);

    @Authorisation(Authorisation.Type.user)
    @Command("open")
    @Example("")
    @NonNull
    OpenCollaborationResponse open(@Param("request") @Example("") @NonNull OpenCollaborationRequest request);

    /**
     * Answers with a FileResult rather than a collaboration-specific response type.
     */
    @Authorisation(Authorisation.Type.application)
    @Command("stream-commit")
    @Example("")
    @NonNull
    FileResult streamCommit(@Param("request") @Example("") @NonNull StreamCommitCollaborationRequest request);
}
