/*
 * Declares the log-events call, which sends a batch of EventBean records in one request under
 * application-level authorisation and answers Void. EventBean has no setters, so its name,
 * attributes and date come only from the three-argument constructor.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;

import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Usage events of the application, sent with its events key.
 */
@Server(resource = "/api", value = Server.Type.connect)
@Path("events")
public interface Events {
    /**
     * The whole list goes in a single call and must not be null.
     */
    @Command("log-events")
    @Authorisation(Authorisation.Type.application)
    Void logEvents(@Param("events") @NonNull List<EventBean> events);

    class EventBean {
        private String name;
        private Map<String, String> attributes;
        private Date date;

        /**
         * Leaves name, attributes and date null.
         */
        public EventBean() {
        }

        public EventBean(String name, Map<String, String> attributes, Date date) {
            this.name = name;
            this.attributes = attributes;
            this.date = date;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }

        public Date getDate() {
            return date;
        }
    }
}
