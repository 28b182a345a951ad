/*
 * Declares four transactionless experiment commands. Each takes an ExperimentRequest under
 * "request" and may return a string.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.UUID;

@Server(resource = "/api", value = Server.Type.connect)
@Path("experiments")
public interface Experiments {

    @Command("do-nothing")
    @Transactionless
    @Nullable
    String testDoNothing(@Param("request") @NonNull ExperimentRequest request);

    @Command("memcache-service")
    @Transactionless
    @Nullable
    String testMemcacheService(@Param("request") @NonNull ExperimentRequest request);

    @Command("thread-local")
    @Transactionless
    @Nullable
    String testThreadLocal(@Param("request") @NonNull ExperimentRequest request);

    @Command("thread-local-and-clear")
    @Transactionless
    @Nullable
    String testThreadLocalAndClear(@Param("request") @NonNull ExperimentRequest request);

    class ExperimentRequest {
        /**
         * Each instance gets a fresh random UUID, so requests built without setId do not share an
         * id. size stays 0 until set.
         */
        private String id = UUID.randomUUID().toString();
        private long size;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
