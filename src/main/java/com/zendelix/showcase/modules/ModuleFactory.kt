package com.zendelix.showcase.modules

import android.net.Uri
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The modules that the app opens for links in itself: a content's link ("…/{type}/…/{id}", as the
 * platform's pages name them) opens its page; a user's name opens My page.
 */
object ModuleFactory {

    @JvmStatic
    fun create(url: String?): Fragment {
        // A user's name (as the registration pages give it) opens My page, which shows the user
        // once the sign-in module's login has synced their profile.
        if (isUserName(url)) return MyPageModule.newInstance()
        val (id, type) = requireNotNull(contentOf(url)) { "No module opens $url" }
        return DetailPageFragment.newInstance(id, type)
    }

    /** The module of the link: a content's page or My page as [create] opens them, else the web page. */
    @JvmStatic
    fun fromUrl(url: String?): Fragment = if (opens(url) || isUserName(url)) create(url) else WebModuleFragment.newInstance(url, null)

    /** Whether [create] opens the link. */
    @JvmStatic
    fun opens(url: String?): Boolean = contentOf(url) != null

    private fun isUserName(text: String?): Boolean = !text.isNullOrBlank() && text.none { it == '/' || it == ':' || it.isWhitespace() }

    /** The id (last path segment, digits) and the type (the first segment naming one) of a content's link. */
    private fun contentOf(url: String?): Pair<String, OoiType>? {
        val segments = url?.let { Uri.parse(it).pathSegments }.orEmpty()
        val id = segments.lastOrNull()?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) } ?: return null
        val type = segments.dropLast(1).map(OoiType::fromRawValue).firstOrNull { it != OoiType.OTHER } ?: return null
        return id to type
    }
}
