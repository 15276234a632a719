/*
 * Mutable holder with no logic: the text fields start null and duration starts at 0.
 */
package com.garlevan.addsoundtovideo.ui.model

/**
 * The song chosen for the video being edited. duration is in ms.
 */
class MusicData {
    var title: String? = null
    var path: String? = null
    var date: String? = null
    var duration: Long = 0
}
