package com.quatetia.journal.utils.pixabay

import kotlinx.coroutines.Job

/**
 * Base of the picture-search view-model implementation: keeps the Job of the running request so
 * that destroy() can cancel it when the owning view model is cleared.
 */
open class BaseViewModelImpl : BaseInteractor {
    private var job: Job? = null

    fun setJob(job: Job) {
        this.job = job
    }

    override fun destroy() {
        job?.cancel()
    }
}
