package com.zendelix.showcase.community.photo

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Pictures from the camera and the gallery, kept in the app's picture files.
 */
@Suppress("DEPRECATION")
object CameraHelper {

    /** Lets the user pick one or more pictures; they come back to the fragment's onActivityResult. */
    @JvmStatic
    fun openGallery(fragment: Fragment, requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fragment.startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    /** A new file in the app's pictures, named after the name where there is one. */
    @JvmStatic
    fun createCameraImageFileUri(fragment: Fragment, name: String?): Uri = Uri.fromFile(newFile(fragment.requireContext(), name))

    /** A new file for the camera to write into, shared with the camera app. */
    @JvmStatic
    fun newCameraImageUri(fragment: Fragment): Uri {
        val context = fragment.requireContext()
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", newFile(context, null))
    }

    @JvmStatic
    fun startCamera(fragment: Fragment, uri: Uri, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        fragment.startActivityForResult(intent, requestCode)
    }

    /** Lets the media scanner see the picture, so that it shows in the device's gallery. */
    @JvmStatic
    fun addToGallery(context: Context?, uri: Uri) {
        val path = uri.path ?: return
        context ?: return
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    private fun newFile(context: Context, name: String?): File {
        val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, "Pictures").apply { mkdirs() }
        val base = name?.takeIf { it.isNotBlank() } ?: "IMG_${System.currentTimeMillis()}"
        return File(directory, if (base.contains('.')) base else "$base.jpg")
    }
}
