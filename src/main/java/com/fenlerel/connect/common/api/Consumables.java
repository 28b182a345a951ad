/*
 * Declares the consumables command group. It covers remaining units per ConsumableType, consumable
 * settings for in-app items, and two transactionless test commands that simulate a conversion
 * process. Each command names its own authorisation type.
 */
package com.fenlerel.connect.common.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.connect.common.beans.ConsumableSettingsRequest;
import com.fenlerel.connect.common.beans.ConsumableSettingsResult;
import com.fenlerel.connect.common.beans.ConsumableType;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Server;
import com.fenlerel.connect.common.io.Transactionless;
import com.fenlerel.connect.common.testbeans.TestRequest;
import com.fenlerel.connect.common.testbeans.TestStatus;

import java.util.Map;
import java.util.Set;

@Server(resource = "/api", value = Server.Type.connect)
@Path("consumables")
public interface Consumables {

    @Command("get-available-consumables")
    @Description("Get available consumable units per type")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    Map<ConsumableType, Long> availableBulk(@Param("types") @Description("abbyy, translate, ...") @Nullable Set<ConsumableType> consumablesTypes);

    /**
     * The single-type form of availableBulk; here the type is required.
     */
    @Command("get-available-consumable")
    @Description("Get available consumable units per type")
    @Authorisation(Authorisation.Type.user)
    @NonNull
    Long available(@Param("type") @Description("abbyy, translate, ...") @NonNull ConsumableType consumableType);

    /**
     * Starts a simulated process and returns its TestStatus. testStatus takes a status id string.
     */
    @Command("test-process")
    @Description("A test method to simulate conversion process")
    @Authorisation(Authorisation.Type.user)
    @Example("")
    @Transactionless
    @NonNull
    TestStatus startTestProcess(@Param("request") @NonNull TestRequest request);

    @Command("test-status")
    @Description("A test method to simulate conversion process")
    @Authorisation(Authorisation.Type.user)
    @Example("")
    @Transactionless
    @NonNull
    TestStatus testStatus(@Param("id") @NonNull String id);

    /**
     * Unlike the other commands here, it requires application rather than user authorisation.
     */
    @Command("get-consumable-settings")
    @Description("Get consumable settings per requested in-app items list")
    @Authorisation(Authorisation.Type.application)
    @NonNull
    ConsumableSettingsResult getConsumableSettings(@Param("request") @Description("Request containing a list of in-app item ids") @NonNull ConsumableSettingsRequest request);
}
