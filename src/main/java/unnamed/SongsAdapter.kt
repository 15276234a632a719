/*
 * Binds MusicTrack rows and owns a single MediaPlayer used for previews. playingPosition marks the
 * row whose button shows pause. togglePreview starts or stops a preview, and release() tears it
 * down. Both refresh only the rows whose icon changes. Apart from the completion callback, only
 * release() frees the player.
 */
package unnamed

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlevan.add.music.to.video.R

/**
 * Song rows with title, artist and duration. A tap on a row goes to the listener with the track;
 * the row's button plays a preview of the song, one at a time, until it is tapped again, another
 * preview starts or release() is called.
 */
class SongsAdapter(
    private val context: Context,
    private val listener: ItemClickListener<Any>
) : RecyclerView.Adapter<SongsAdapter.SongViewHolder>() {
    /**
     * The adapter keeps its own copy, so the caller can change its list without affecting the
     * rows.
     */
    private val items = ArrayList<MusicTrack>()
    private var player: MediaPlayer? = null
    /**
     * NO_POSITION when nothing plays; otherwise it is the row of the current player.
     */
    private var playingPosition = RecyclerView.NO_POSITION

    /**
     * Copies the given list and redraws every row.
     */
    fun setItems(items: ArrayList<MusicTrack>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Stops and frees the preview player; safe to call any number of times.
     */
    fun release() {
        val current = player ?: return
        // player is cleared before stopping, so this player's completion callback no longer
        // matches and cannot re-enter release().
        player = null
        try {
            current.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        current.release()
        val previous = playingPosition
        playingPosition = RecyclerView.NO_POSITION
        // Redraws the old row back to the play icon, but only while that index still exists.
        if (previous in items.indices) {
            notifyItemChanged(previous)
        }
    }

    private fun togglePreview(position: Int) {
        // Tapping the playing row stops it and starts nothing new.
        if (position == playingPosition) {
            release()
            return
        }
        release()
        // For a track without a path the method returns right after release(), with no preview and
        // no redraw of this row.
        val path = items[position].path ?: return
        try {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mediaPlayer.setDataSource(path)
            // Completion releases only the player still held; a player replaced in the meantime is
            // ignored.
            mediaPlayer.setOnCompletionListener { if (player === it) release() }
            // Stored before prepare(), so the catch's release() can free this player and reset its
            // row.
            player = mediaPlayer
            playingPosition = position
            // prepare() is synchronous and runs on the thread of the click handler.
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            e.printStackTrace()
            release()
        }
        // Redraws the tapped row: the pause icon on success, the play icon after a failure.
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false)
        return SongViewHolder(view)
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val track = items[position]
        holder.titleView.text = track.title
        holder.artistView.text = track.artist
        holder.durationView.text = VideoUiUtils.formatMillisShort(track.duration)
        holder.previewButton.setImageResource(
            if (position == playingPosition) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        holder.previewButton.setOnClickListener {
            // The position is read at click time rather than captured at bind time, so moved rows
            // act on their current index. NO_POSITION during a removal is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                togglePreview(pos)
            }
        }
        holder.itemView.setOnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                // The row's MusicTrack is passed as the Any item.
                listener.onItemClick(view, pos, items[pos])
            }
        }
    }

    class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val previewButton: ImageView = itemView.findViewById(R.id.song_preview_button)
        val titleView: TextView = itemView.findViewById(R.id.song_title_text)
        val artistView: TextView = itemView.findViewById(R.id.song_artist_text)
        val durationView: TextView = itemView.findViewById(R.id.song_duration_text)
    }
}
