/*
 * Nine callbacks, one per option, with no defaults, so every implementer must handle all.
 */
package com.quatetia.journal.utils.listeners

interface BottomSheetListener {

    fun onAudioClick()
    fun onVideoClick()
    fun onImagesClick()
    fun onDateTimeClick()
    fun onMoodsClick()
    fun onTagsClick()
    fun onActivityClick()
    fun onFavouriteClick()
    fun onLocationClick()
}
