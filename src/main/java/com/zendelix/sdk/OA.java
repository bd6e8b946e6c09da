package com.zendelix.sdk;

import android.content.Context;

import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi;
import com.zendelix.sdk.api.category.CategoryApi;
import com.zendelix.sdk.api.contentreach.ContentReachApi;
import com.zendelix.sdk.api.contents.ContentsApi;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

/**
 * The SDK client: hands out the platform's modules and is the scope of their requests.
 */
public class OA implements OABase, CoroutineScope {

    private final Context context;
    private final Configuration configuration;
    private final CompletableJob job = SupervisorKt.SupervisorJob(null);

    public OA(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return job.plus(Dispatchers.getIO());
    }

    /**
     * Cancels the requests still running; the client stays usable for new ones.
     */
    public void cancel() {
        JobKt.cancelChildren(job, null);
    }

    /**
     * This client keeps no cache of its own; subclasses clear theirs.
     */
    public void clearCache() {
    }

    @Override
    public ContentsModule contents() {
        return new ContentsApi(this, configuration);
    }

    public CategoryModule category() {
        return new CategoryApi(this, configuration);
    }

    public ContentReachModule contentReach() {
        return new ContentReachApi(this, configuration);
    }

    public AvalancheReportModule avalancheReport() {
        return new AvalancheReportApi(this, configuration);
    }
}
