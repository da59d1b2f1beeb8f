/*
 * Render carries optional data; Loading and Retry carry none.
 */
package com.quatetia.journal.base

sealed class ScreenState<out T> {
    class Render<out T>(val renderState: T?) : ScreenState<T>()
    object Loading : ScreenState<Nothing>()
    object Retry : ScreenState<Nothing>()
}
