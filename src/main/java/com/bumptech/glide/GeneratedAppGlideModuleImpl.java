package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velrito.qchat.common.impl.QChatGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Hands the app's {@link QChatGlideModule} to Glide, which looks this class up by name (what Glide's
 * annotation processor makes; the processor does not run in this build).
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final QChatGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new QChatGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
