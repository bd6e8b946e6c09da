package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.alpenverein.R
import com.zendelix.framework.views.ViewFinder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.offline.OfflineMapSnippetFragment
import com.zendelix.showcase.settings.PreferenceScreenFragment.Companion.withArguments

/**
 * One screen of the storage settings (how the user's content is synced and kept), from its key,
 * above the user's offline maps (My downloads).
 */
class SettingsFragment : ModuleFragment() {

    /** The storage settings, kept where the repositories read them. */
    class StorageSettingsFragment : PreferenceScreenFragment(R.xml.app_storage_settings, "repository_manager_settings")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ViewFinder.inflate(R.layout.fragment_my_downloads, inflater, container)
        setupToolbar(view.find<Toolbar>(R.id.toolbar))
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val screen = StorageSettingsFragment().withArguments(requireArguments().getString(ARG_KEY).orEmpty(), true)
            childFragmentManager.beginTransaction().add(R.id.fragment_container, screen).commit()
        }
        return view.rootView.also { markAttached(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user's offline maps, as the sync brings them, each a row of its own.
        val repositories = RepositoryManager.instance(requireContext())
        repositories.sync(SyncTrigger.USER, Repository.Type.OFFLINE) {
            repositories.getOfflineMaps().loadAll().async { maps -> showMaps(maps.orEmpty()) }
        }
    }

    private fun showMaps(maps: List<OfflineMap>) {
        if (view == null || isStateSaved) return
        val transaction = childFragmentManager.beginTransaction()
        maps.filter { childFragmentManager.findFragmentByTag(it.id) == null }.forEach { map ->
            OoiSnippetFactory.offlineMapSnippet(requireContext(), map, null)?.let { transaction.add(R.id.offline_maps, OfflineMapSnippetFragment.newInstance(it), map.id) }
        }
        transaction.commit()
    }

    companion object {
        private const val ARG_KEY = "preference_screen_key"

        @JvmStatic
        fun newInstance(prefScreenKey: String, title: String) = SettingsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_KEY, prefScreenKey)
                putString("module_title", title)
            }
        }
    }
}
