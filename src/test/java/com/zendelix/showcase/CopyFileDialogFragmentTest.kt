package com.zendelix.showcase

import android.net.Uri
import android.os.Looper
import com.zendelix.showcase.framework.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs CopyFileDialogFragment as a child of a fragment in MainActivity and checks what the dialog
 * reports through OnUriSelectedListener. It hands back the targets it copied to, or null when
 * nothing was copied, and removes itself from the child fragment manager once done.
 */
@RunWith(RobolectricTestRunner::class)
class CopyFileDialogFragmentTest {

    class PickingFragment : BaseFragment(), CopyFileDialogFragment.OnUriSelectedListener {
        /**
         * Holds each uri passed to onUriSelected, in order, null included.
         */
        val selected = mutableListOf<Uri?>()

        override fun onUriSelected(dialogFragment: CopyFileDialogFragment, uri: Uri?) {
            selected += uri
        }
    }

    /**
     * Takes a map from source uri to target uri. The loop runs the main looper until the picker
     * has a result or ten seconds pass. The extra idle afterwards lets the dialog's removal finish
     * before the check that it is gone.
     */
    private fun copy(files: Map<Uri, Uri>): List<Uri?> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picker = PickingFragment()
        activity.open(picker, null)
        shadowOf(Looper.getMainLooper()).idle()
        picker.showDialog(CopyFileDialogFragment.newInstance(files), "copy")
        val end = System.currentTimeMillis() + 10_000
        while (picker.selected.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, picker.childFragmentManager.findFragmentByTag("copy"))
        return picker.selected
    }

    @Test
    fun copiesTheFilesAndHandsBackTheCopiedTargets() {
        val dir = createTempDir()
        val photo = File(dir, "photo.jpg").apply { writeText("jpeg bytes") }
        val target = File(dir, "copy.jpg")
        val missingTarget = File(dir, "never.jpg")

        // The second source does not exist, so its target should never be created.
        val selected = copy(mapOf(Uri.fromFile(photo) to Uri.fromFile(target), Uri.fromFile(File(dir, "gone.jpg")) to Uri.fromFile(missingTarget)))

        // Only the readable file's target comes back, in a single call, and the copy holds the
        // source's text.
        assertEquals(listOf<Uri?>(Uri.fromFile(target)), selected)
        assertEquals("jpeg bytes", target.readText())
        assertFalse(missingTarget.exists())
    }

    @Test
    fun anUnreadableSourceIsReportedAsNothingCopied() {
        val dir = createTempDir()
        // With its only source unreadable, the listener gets a single null.
        assertEquals(listOf<Uri?>(null), copy(mapOf(Uri.fromFile(File(dir, "gone.jpg")) to Uri.fromFile(File(dir, "copy.jpg")))))
    }
}
