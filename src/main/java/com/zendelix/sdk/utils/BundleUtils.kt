/*
 * Stores platform objects in an Android Bundle as JSON strings and reads them back through the
 * shared validating mapper. A JsonObject's JSON goes under the key, with its class name under key
 * + ".class", so get can ask the mapper for that exact class. Locations, image lists and
 * related-content lists are stored without a class name and are read back at a fixed type.
 */
package com.zendelix.sdk.utils

import android.os.Bundle
import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.JsonObject
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * Objects of the platform in bundles: their JSON under the key, their class beside it, so they
 * come back as what they were.
 */
object BundleUtils {

    @JvmStatic
    fun put(bundle: Bundle, key: String, value: JsonObject?): Bundle = bundle.apply {
        // A null value writes null under both keys, so get later returns null.
        putString(key, value?.json?.toString())
        putString(classKey(key), value?.javaClass?.name)
    }

    /**
     * Null when the key or its class name is absent, or when the stored class is not an
     * OoiSnippet.
     */
    @JvmStatic
    fun getOoiSnippet(bundle: Bundle, key: String): OoiSnippet? = get(bundle, key) as? OoiSnippet

    @JvmStatic
    fun getRelatedOoi(bundle: Bundle, key: String): RelatedOoi? = get(bundle, key) as? RelatedOoi

    @JvmStatic
    fun getImage(bundle: Bundle?, key: String): Image? = bundle?.let { get(it, key) } as? Image

    @JvmStatic
    fun put(bundle: Bundle, key: String, location: ApiLocation?): Bundle = bundle.apply {
        // Written by the mapper, not from a json field, and read back by getLocation with the same
        // mapper.
        putString(key, location?.let { ObjectMappers.getSharedValidatingMapper().writeValueAsString(it) })
    }

    @JvmStatic
    fun getLocation(bundle: Bundle?, key: String): ApiLocation? =
        bundle?.getString(key)?.let { ObjectMappers.getSharedValidatingMapper().readValue(it, ApiLocation::class.java) }

    @JvmStatic
    fun put(bundle: Bundle, key: String, images: List<Image>): Bundle = bundle.apply {
        // Each image is kept as its own JSON string in a string list, which getImages reads back
        // one by one as Image.
        putStringArrayList(key, ArrayList(images.map { it.json.toString() }))
    }

    @JvmStatic
    fun getImages(bundle: Bundle, key: String): List<Image> =
        bundle.getStringArrayList(key).orEmpty().map { ObjectMappers.getSharedValidatingMapper().readValue(it, Image::class.java) }
    /** The related contents under the key, as a JSON array. */
    @JvmStatic
    fun putRelatedOois(bundle: Bundle, key: String, relatedOois: List<RelatedOoi>): Bundle = bundle.apply {
        putString(key, ObjectMappers.getSharedValidatingMapper().writeValueAsString(relatedOois))
    }

    @JvmStatic
    fun getRelatedOois(bundle: Bundle, key: String): List<RelatedOoi>? = bundle.getString(key)?.let {
        ObjectMappers.getSharedValidatingMapper().readValue(it, object : TypeReference<List<RelatedOoi>>() {})
    }

    private fun get(bundle: Bundle, key: String): Any? {
        // Returns null when nothing was stored under the key.
        val json = bundle.getString(key) ?: return null
        // Class.forName throws ClassNotFoundException for a stored name that does not load.
        val type = bundle.getString(classKey(key))?.let { Class.forName(it) } ?: return null
        return ObjectMappers.getSharedValidatingMapper().readValue(json, type)
    }

    /**
     * For example, key "photo" keeps its class name under "photo.class".
     */
    private fun classKey(key: String) = "$key.class"
}
