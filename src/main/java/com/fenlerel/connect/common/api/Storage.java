package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.List;

/**
 * Key/value data kept on the account: "all" is shared by the user's applications, "config"
 * belongs to the calling application. Each item carries the time of its last update.
 */
@Server(resource = "/api", value = Server.Type.connect)
@Path("storage")
public interface Storage {
    /**
     * The stored items with the given keys; all of them when keys is null.
     */
    @Command("fetch-all")
    @Authorisation(Authorisation.Type.user)
    List<AccountData> fetchAll(@Param("keys") List<String> keys);

    /**
     * Applies the actions in order and answers the update time they were stored with (ms).
     */
    @Command("push-all")
    @Authorisation(Authorisation.Type.user)
    Long pushAll(@Param("actions") @NonNull List<Action> actions);

    @Command("fetch-config")
    @Authorisation(Authorisation.Type.user)
    List<AccountData> fetchConfig(@Param("keys") List<String> keys);

    @Command("push-config")
    @Authorisation(Authorisation.Type.user)
    Long pushConfig(@Param("actions") @NonNull List<Action> actions);

    enum ActionType {
        set, remove
    }

    /**
     * Sets a key to data, or removes it.
     */
    class Action {
        private String key;
        private String data;
        private ActionType type;

        public Action() {
        }

        public Action(String key, String data, ActionType type) {
            this.key = key;
            this.data = data;
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public String getData() {
            return data;
        }

        public ActionType getType() {
            return type;
        }
    }
}
