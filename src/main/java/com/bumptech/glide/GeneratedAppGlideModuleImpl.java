/*
 * Hands Glide's app-level setup to one OAGlideModule: options, component registration and the
 * manifest-parsing choice are passed through to it, no module classes are excluded, and request
 * managers are built as GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlideModule;
import java.util.Collections;
import java.util.Set;

/** Glide finds the app's module through this class, which the annotation processor would generate. */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final OAGlideModule appGlideModule = new OAGlideModule();

    /**
     * The context is not kept; the forwarded calls receive one each time.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so this module excludes no other module classes.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each request manager this factory builds is a GlideRequests, made by its constructor.
        return GlideRequests::new;
    }
}
