/*
 * Edits tasks through the tasks repository. It listens for broadcasts about a stored task's
 * updates and deletion, which a new task, having no id, does without.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.showcase.ooieditor.OoiEditViewModel

/**
 * Edits one of the user's tasks or inspections.
 */
class EditTaskViewModel(application: Application) : EditViewModelBase<Task, Task.Builder>(application) {

    /**
     * Called once from the base class's init with the id and arguments as given.
     */
    override fun createLiveData(ooiId: String?, initialArgs: Bundle?): OoiEditViewModel<Task> =
        object : OoiEditViewModel<Task>(
            getApplication(), RepositoryManager.instance(getApplication()).tasks, null, ooiId, initialArgs,
            filtersFor(Repository.Type.TASKS, ooiId)
        ) {
            // Runs the changes on a builder started from the task and returns the built task.
            override fun applyChanges(data: Task, changes: OoiDetailedBuilder<*, *>.() -> Unit): Task =
                data.newBuilder().apply(changes).build()
        }

    /**
     * The base class's update fills this builder through each change before publishing.
     */
    override fun newBuilder(data: Task): Task.Builder = data.newBuilder()
}
