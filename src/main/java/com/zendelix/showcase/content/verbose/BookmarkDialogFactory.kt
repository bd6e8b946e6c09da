/*
 * Builds a dialog fragment that lists the user's lists as checkboxes for one content. On OK, it
 * sends to the baskets repository only the lists whose tick changed. create stores the content id
 * in the arguments. onCreateDialog reads the stored baskets, puts the two system lists first and
 * the user's own lists after them, and keeps the starting ticks apart from the ones the user
 * edits.
 */
package com.zendelix.showcase.content.verbose

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zendelix.alpenverein.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.Basket

/**
 * The dialog that puts a content on the user's lists or takes it off them: "done", "planned" and
 * the user's own lists, ticked where the content is on them.
 */
object BookmarkDialogFactory {

    /**
     * The id goes into the arguments rather than a field, because a fragment that the framework
     * recreates gets its arguments back.
     */
    @JvmStatic
    fun create(ooiId: String): DialogFragment = BookmarkDialog().apply { arguments = Bundle().apply { putString("ooi_id", ooiId) } }

    class BookmarkDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // A missing id becomes the empty string instead of failing.
            val ooiId = requireArguments().getString("ooi_id").orEmpty()
            val repositories = RepositoryManager.instance(requireContext())
            // The lists are read from the local store, so the dialog can wait for them.
            val stored = repositories.loadOois(BasketsRepositoryQuery.builder().build()).sync().orEmpty().filterIsInstance<Basket>()
            val system = listOf(BasketsRepository.BasketId.DONE to R.string.list_done, BasketsRepository.BasketId.PLANNED to R.string.list_planned)
            // Each entry pairs a local id with a title: the system lists first, then the stored
            // baskets that have a local id no system list uses. A basket without a title shows as
            // an empty line.
            val lists = system.map { (id, title) -> id.localId to getString(title) } +
                stored.mapNotNull { basket -> SyncUtils.getLocalId(basket)?.takeIf { id -> system.none { it.first.localId == id } }?.let { it to (basket.title ?: "") } }
            // onList[i] is true when any stored basket with that local id holds the content, so a
            // system list with no stored basket starts unticked.
            val onList = BooleanArray(lists.size) { index -> stored.any { SyncUtils.getLocalId(it) == lists[index].first && ooiId in it.items } }
            // The checkboxes edit this copy, while onList keeps the starting state to compare
            // against on OK.
            val checked = onList.copyOf()
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.bookmark)
                .setMultiChoiceItems(lists.map { it.second }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton(R.string.ok) { _, _ ->
                    lists.indices.filter { checked[it] != onList[it] }.forEach { index ->
                        val op = if (checked[index]) BasketsRepository.Utils.BasketOp.ADD else BasketsRepository.Utils.BasketOp.REMOVE
                        // Only changed lists are sent. For example, ticks [true, false] that
                        // started as [true, true] send one REMOVE, for the second list. The call
                        // runs asynchronously with no callback, so the dialog closes without
                        // waiting for it.
                        repositories.baskets.updateItems(lists[index].first, op, ooiId).async(null)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
        }
    }
}
