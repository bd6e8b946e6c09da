package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Copies files from their sources to their targets off the main thread and gives the targets
 * that were written; a source that can't be read is left out.
 */
class CopyFileViewModel(application: Application) : AndroidViewModel(application) {

    fun copyFiles(uris: Map<Uri, Uri>): LiveData<List<Uri>?> {
        val copied = MutableLiveData<List<Uri>?>()
        viewModelScope.launch(Dispatchers.IO) {
            copied.postValue(uris.mapNotNull { (from, to) -> to.takeIf { copy(from, to) } })
        }
        return copied
    }

    private fun copy(from: Uri, to: Uri): Boolean {
        val resolver = getApplication<Application>().contentResolver
        return try {
            resolver.openInputStream(from)?.use { input ->
                resolver.openOutputStream(to)?.use { output -> input.copyTo(output) }
            } != null
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }
}
