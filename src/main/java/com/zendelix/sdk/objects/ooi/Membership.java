package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.JsonObject;

/**
 * A user's membership: its level is -1 when unknown, 0 for a basic member, 1 for pro and 2 for
 * pro plus.
 */
public class Membership extends JsonObject {

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Membership(ObjectNode json) {
        super(json);
    }

    public int getLevel() {
        return getJson().path("level").asInt(-1);
    }

    public boolean isProUser() {
        return getLevel() >= 1;
    }

    /** The subscriptions that gave the membership, wherever they were bought. */
    public java.util.List<Subscription> getSubscriptions() {
        java.util.List<Subscription> list = list("subscriptions", Subscription.class);
        return list != null ? list : java.util.Collections.emptyList();
    }
}
