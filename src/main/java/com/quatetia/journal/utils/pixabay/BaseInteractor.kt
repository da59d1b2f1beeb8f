/*
 * A one-method contract for tearing an object down through destroy.
 */
package com.quatetia.journal.utils.pixabay

interface BaseInteractor {

    fun destroy()
}
