/*
 * The outcome of a picture search: the pictures, a failure message, or a message with a retry.
 */
package com.quatetia.journal.utils.pixabay

/* State Of Picture Search */
sealed class PixabayState {
    class Success(var pixabayPictures: PixabayPictures) : PixabayState()
    class Failure(var message: String) : PixabayState()
    class Retry(var message: String, var retry: RetryInterface) : PixabayState()
}
