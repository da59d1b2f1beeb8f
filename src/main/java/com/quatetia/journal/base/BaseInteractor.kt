/*
 * Declares one teardown method, destroy, that every interactor implements.
 */
package com.quatetia.journal.base

/**
 * Base interactor.
 *
 */
interface BaseInteractor {
    fun destroy()
}
