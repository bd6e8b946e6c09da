package com.zendelix.sdk;

import android.content.Context;

/**
 * What an API implementation needs of its client.
 */
public interface OABase {
    Context getContext();

    Configuration getConfiguration();

    ContentsModule contents();
}
