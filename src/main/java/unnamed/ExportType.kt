/*
 * Enum that picks the audio treatment an export applies; each constant's effect is given above.
 */
package unnamed

/**
 * Audio treatment of an export.
 * MUSIC_MIXING: the video's sound and the song, each at its volume.
 * MUSIC_ONLY: the song replaces the video's sound.
 * NON_MUSIC: no song; the video is only trimmed.
 * REMOVE_MUSIC: the sound is stripped.
 * VIDEO_SOUND_ONLY: the video's own sound is kept.
 */
enum class ExportType {
    MUSIC_MIXING,
    MUSIC_ONLY,
    NON_MUSIC,
    REMOVE_MUSIC,
    VIDEO_SOUND_ONLY
}
