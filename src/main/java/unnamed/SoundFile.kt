/*
 * Runs ffmpeg as a child process in three ways. create decodes the whole file to gain frames and,
 * for MP3 files, also scans the raw bytes for frame offsets. writeFile and writeWavFile run ffmpeg
 * again on the source over a frame range, with optional fades built by rangeArgs. LogReader drains
 * ffmpeg's log so the pipe cannot stall, and it reads the source's rate, channels and duration
 * from it. The ffmpeg path is resolved once and shared by all instances.
 */
package unnamed

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.Locale

/**
 * An audio file decoded for the song editor by the ffmpeg program. The audio is decoded to 16-bit
 * mono PCM and cut into frames of SAMPLES_PER_FRAME samples; each frame keeps its gain (the RMS of
 * its samples, 0..32767) for the waveform. Frames are the unit of the editor's selection:
 * frame * samplesPerFrame / sampleRate gives seconds. Writing re-reads the source file, so the
 * output keeps its channels and sample rate.
 */
class SoundFile private constructor(
    private val inputFile: File,
    /** Sample rate of the source in Hz. */
    val sampleRate: Int,
    /** Channels of the source: 1 for mono, otherwise 2. */
    private val channels: Int,
    /** Gain (RMS) of each frame, one per frame. */
    val frameGains: IntArray,
    /** Byte offset of each MP3 frame that carries audio, for MP3 files only. */
    private val mp3FrameOffsets: IntArray?,
    private val mp3SamplesPerFrame: Int,
    private val mp3SampleRate: Int
) {

    /**
     * Called on the thread that runs create, after each read once ffmpeg's log has given both
     * duration and sample rate, and once more with 1.0 at the end.
     */
    fun interface ProgressListener {
        /**
         * @param fractionComplete 0..1.
         * @return false to cancel the decoding.
         */
        fun reportProgress(fractionComplete: Double): Boolean
    }

    /**
     * Fixed at 1024 samples, so one frame at 44100 Hz lasts about 23.2 ms and 431 frames about 10
     * s.
     */
    val samplesPerFrame: Int = SAMPLES_PER_FRAME

    /**
     * Encodes numFrames frames from startFrame to MP3 (libmp3lame) in outputFile, which is
     * overwritten. fadeFrames is the fade length in frames, applied at the start and/or the end.
     * Throws IOException when ffmpeg fails.
     */
    fun writeFile(
        outputFile: File?,
        startFrame: Int,
        numFrames: Int,
        fadeIn: Boolean,
        fadeOut: Boolean,
        fadeFrames: Int
    ) {
        val command = ArrayList<String>()
        // -y lets ffmpeg replace an existing outputFile; -nostdin stops it from reading the
        // terminal.
        command.addAll(listOf(ffmpegPath(), "-hide_banner", "-nostdin", "-y"))
        command.addAll(rangeArgs(startFrame, numFrames, fadeIn, fadeOut, fadeFrames))
        // -q:a 2 selects libmp3lame's variable-bitrate quality scale rather than a fixed bitrate;
        // -f mp3 fixes the format whatever outputFile's extension is.
        command.addAll(listOf("-c:a", "libmp3lame", "-q:a", "2", "-f", "mp3", outputFile!!.absolutePath))
        // stderr is merged into stdout, so reading that one stream both drains ffmpeg and collects
        // its log.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val log = LogReader(process.inputStream)
        // run() is called on this thread and returns only when ffmpeg closes its output, so
        // waitFor afterwards cannot hang on a full pipe.
        log.run()
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            // The message carries the last 20 log lines.
            throw IOException("ffmpeg exited with $exitCode: ${log.tail()}")
        }
    }

    /**
     * Writes the same range as writeFile as a 16-bit PCM WAV file. ffmpeg decodes the range; the
     * RIFF header and the data are written here.
     */
    fun writeWavFile(
        outputFile: File?,
        startFrame: Int,
        numFrames: Int,
        fadeIn: Boolean,
        fadeOut: Boolean,
        fadeFrames: Int
    ) {
        val command = ArrayList<String>()
        // There is no -y here: ffmpeg writes raw PCM to stdout (pipe:1), and this method writes
        // the file itself.
        command.addAll(listOf(ffmpegPath(), "-hide_banner", "-nostdin"))
        command.addAll(rangeArgs(startFrame, numFrames, fadeIn, fadeOut, fadeFrames))
        // Channels and rate are the source's values found by create, so the header from wavHeader
        // matches the bytes ffmpeg emits.
        command.addAll(listOf(
            "-f", "s16le", "-acodec", "pcm_s16le",
            "-ac", channels.toString(), "-ar", sampleRate.toString(), "pipe:1"
        ))
        // Opened before ffmpeg starts, so an output that can't be written leaves no process behind.
        val output = RandomAccessFile(outputFile!!, "rw")
        val process = ProcessBuilder(command).start()
        // stderr is read on its own thread while this thread drains stdout; reading both on one
        // thread could block once either pipe buffer fills.
        val log = LogReader(process.errorStream)
        val logThread = Thread(log)
        logThread.start()

        var dataSize = 0L
        output.use { out ->
            out.setLength(0)
            // The 44 zero bytes reserve the header's place, since the real header needs the data
            // size, which is known only after the last read. setLength(0) just before this drops
            // any longer content left in the file, because rw mode does not truncate.
            out.write(ByteArray(WAV_HEADER_SIZE))
            val buffer = ByteArray(BUFFER_SIZE)
            process.inputStream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Counts PCM bytes, not samples.
                    dataSize += read
                }
            }
            // Overwrites the placeholder in place. For example, 10 s of 44100 Hz stereo gives a
            // dataSize of 1,764,000 and a RIFF size of 1,764,036.
            out.seek(0)
            out.write(wavHeader(dataSize))
        }
        // The output is already written and closed here, so a non-zero exit throws only after the
        // file has been completed.
        val exitCode = process.waitFor()
        // join ensures the log is complete before tail() is read.
        logThread.join()
        if (exitCode != 0) {
            throw IOException("ffmpeg exited with $exitCode: ${log.tail()}")
        }
    }

    /**
     * Byte offset in the file of the MP3 frame that holds the start of the given frame, for
     * playing a byte range of the file. Frame 0 or less gives 0, a frame past the end gives the
     * file size. Formats other than MP3 have no such offset: -1.
     */
    fun getSeekableFrameOffset(frame: Int): Int {
        // Only MP3 sources have offsets; a failed or empty scan also ends here.
        val offsets = mp3FrameOffsets ?: return -1
        if (frame <= 0) {
            return 0
        }
        // Converts editor frames to MP3 frames through samples, using Long so the product cannot
        // overflow. For example, frame 431 at 44100 Hz with 1152-sample MPEG-1 frames gives 441344
        // / 1152, rounded down to 383, so the returned frame starts at or before the requested
        // time.
        val index = (frame.toLong() * samplesPerFrame * mp3SampleRate /
                (sampleRate.toLong() * mp3SamplesPerFrame)).toInt()
        // An index past the last audio frame maps to the end of the file.
        return if (index >= offsets.size) inputFile.length().toInt() else offsets[index]
    }

    /**
     * Input options and input for the frame range, with the fades as an audio filter. Example:
     * at 44100 Hz, frames 431..861 are -ss 10.008 -t 9.984 (1024 samples per frame).
     */
    private fun rangeArgs(
        startFrame: Int,
        numFrames: Int,
        fadeIn: Boolean,
        fadeOut: Boolean,
        fadeFrames: Int
    ): List<String> {
        // -ss and -t are placed before -i, so they act on the input: seek to start, then read for
        // length seconds.
        val start = framesToSeconds(startFrame)
        val length = framesToSeconds(numFrames)
        val args = arrayListOf(
            "-ss", formatSeconds(start), "-t", formatSeconds(length),
            "-i", inputFile.absolutePath, "-vn"
        )
        // ffmpeg reads "-t 0" as no limit: an empty range writes no frame at all.
        if (numFrames <= 0) {
            args.addAll(listOf("-frames:a", "0"))
        }
        // The fade is capped at the range length, so a fade-out never starts before 0. For
        // example, 43 fade frames at 44100 Hz last about 0.998 s; with a length of 9.985 s, the
        // fade-out starts at about 8.986 s.
        val fade = Math.min(framesToSeconds(fadeFrames), length)
        val filters = ArrayList<String>()
        // fade > 0 leaves out the filter when fadeFrames is 0 or the range is empty.
        if (fadeIn && fade > 0) {
            filters.add("afade=t=in:st=0:d=${formatSeconds(fade)}")
        }
        if (fadeOut && fade > 0) {
            filters.add("afade=t=out:st=${formatSeconds(length - fade)}:d=${formatSeconds(fade)}")
        }
        // Both fades go into one -af chain, fade-in first.
        if (filters.isNotEmpty()) {
            args.add("-af")
            args.add(filters.joinToString(","))
        }
        return args
    }

    /**
     * Double division; for example, 431 frames at 44100 Hz give 10.0078 s.
     */
    private fun framesToSeconds(frames: Int): Double =
        frames.toDouble() * samplesPerFrame / sampleRate

    /**
     * Builds the canonical 44-byte RIFF/WAVE header for 16-bit PCM, with all numbers
     * little-endian.
     */
    private fun wavHeader(dataSize: Long): ByteArray {
        val header = ByteArray(WAV_HEADER_SIZE)
        // Bytes per second at 2 bytes per sample; 44100 Hz stereo gives 176400.
        val byteRate = sampleRate * channels * 2
        fun putInt(offset: Int, value: Int) {
            header[offset] = value.toByte()
            header[offset + 1] = (value shr 8).toByte()
            header[offset + 2] = (value shr 16).toByte()
            header[offset + 3] = (value shr 24).toByte()
        }
        fun putShort(offset: Int, value: Int) {
            header[offset] = value.toByte()
            header[offset + 1] = (value shr 8).toByte()
        }
        "RIFF".toByteArray(Charsets.US_ASCII).copyInto(header, 0)
        // RIFF chunk size: everything after the first 8 bytes, which is the 36 remaining header
        // bytes plus the data.
        putInt(4, (36 + dataSize).toInt())
        "WAVEfmt ".toByteArray(Charsets.US_ASCII).copyInto(header, 8)
        // The fmt chunk has 16 bytes of body, and format code 1 means uncompressed PCM.
        putInt(16, 16)
        putShort(20, 1)
        putShort(22, channels)
        putInt(24, sampleRate)
        putInt(28, byteRate)
        // Block align is the bytes per sample across all channels: 2 for mono, 4 for stereo.
        putShort(32, channels * 2)
        putShort(34, 16)
        "data".toByteArray(Charsets.US_ASCII).copyInto(header, 36)
        // The data chunk size is the PCM byte count streamed from ffmpeg.
        putInt(40, dataSize.toInt())
        return header
    }

    /**
     * Reads ffmpeg's log line by line (progress lines end in '\r') and keeps the last lines for
     * error messages. Also picks up the input's duration, sample rate and channels.
     */
    private class LogReader(private val stream: InputStream) : Runnable {
        /**
         * Holds at most 20 lines and drops the oldest first. It is shared with tail() on another
         * thread, hence the locks.
         */
        private val lines = ArrayList<String>()

        /**
         * These fields are volatile because the reader thread writes them while create's loop on
         * the calling thread polls them.
         */
        @Volatile
        var durationSeconds = 0.0

        @Volatile
        var sampleRate = 0

        @Volatile
        var channels = 0

        /**
         * Ends at end of stream, which comes when ffmpeg exits or its pipe is closed.
         */
        override fun run() {
            try {
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        parse(line)
                        synchronized(lines) {
                            lines.add(line)
                            if (lines.size > 20) lines.removeAt(0)
                        }
                    }
                }
            } catch (e: IOException) {
                // The stream is closed when the process is destroyed on cancel.
            }
        }

        /**
         * The first "Duration:" and the first "Audio:" stream line belong to the input, e.g.
         * "Duration: 00:03:12.45," and "Stream #0:0: Audio: mp3, 44100 Hz, stereo, fltp".
         */
        private fun parse(line: String) {
            if (durationSeconds == 0.0) {
                DURATION_REGEX.find(line)?.let {
                    // For example, "00:03:12.45" gives 0 * 3600 + 3 * 60 + 12.45 = 192.45 s. Only
                    // the first match counts, because later lines leave a non-zero value alone.
                    durationSeconds = it.groupValues[1].toInt() * 3600.0 +
                            it.groupValues[2].toInt() * 60.0 + it.groupValues[3].toDouble()
                }
            }
            if (sampleRate == 0 && line.contains("Audio:")) {
                RATE_REGEX.find(line)?.let {
                    // Any layout word other than mono, such as stereo, counts as 2 channels. The
                    // sampleRate check above limits this to the first Audio line.
                    channels = if (MONO_REGEX.containsMatchIn(line)) 1 else 2
                    sampleRate = it.groupValues[1].toInt()
                }
            }
        }

        /**
         * The kept lines, oldest first, joined with newlines.
         */
        fun tail(): String = synchronized(lines) { lines.joinToString("\n") }
    }

    companion object {
        /**
         * The number of samples in each gain frame; every frame-to-seconds conversion here depends
         * on it.
         */
        private const val SAMPLES_PER_FRAME = 1024

        private const val BUFFER_SIZE = 64 * 1024
        /**
         * Size of the canonical PCM WAV header written by wavHeader.
         */
        private const val WAV_HEADER_SIZE = 44
        private val DURATION_REGEX = Regex("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        private val RATE_REGEX = Regex("(\\d+) Hz")
        private val MONO_REGEX = Regex("\\bmono\\b")

        /**
         * Layer III bitrates in kbit/s (multiplied by 1000 where used), indexed by the header's
         * 4-bit bitrate field. The scanner rejects index 0 and index 15.
         */
        private val MPEG1_BITRATES =
            intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val MPEG2_BITRATES =
            intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        /**
         * MPEG-1 rates by the header's rate index; MPEG-2 halves them and MPEG-2.5 quarters them.
         */
        private val MPEG1_SAMPLE_RATES = intArrayOf(44100, 48000, 32000)

        /**
         * The cached path is set inside the synchronized ffmpegPath(), so Loader.load runs again
         * only if no earlier call has succeeded.
         */
        @Volatile
        private var ffmpegPath: String? = null

        /**
         * Path of the ffmpeg program carried by org.bytedeco:ffmpeg, extracted on first use.
         */
        @Synchronized
        private fun ffmpegPath(): String {
            var path = ffmpegPath
            if (path == null) {
                path = org.bytedeco.javacpp.Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java)
                ffmpegPath = path
            }
            return path!!
        }

        /**
         * Decodes the file at path. Returns null for an extension not in FileUtils.AUDIO_EXTENSIONS,
         * and when the listener cancels by returning false. Throws IOException when ffmpeg cannot
         * decode the file.
         */
        @JvmStatic
        fun create(path: String, listener: ProgressListener?): SoundFile? {
            val file = File(path)
            // The extension test ignores case and does not look at the file's content, which is
            // left to ffmpeg.
            if (FileUtils.AUDIO_EXTENSIONS.none { it.equals(file.extension, ignoreCase = true) }) {
                return null
            }
            // -ac 1 mixes down to one channel, so every 2 output bytes are one sample. -vn ignores
            // video streams, and pipe:1 sends raw PCM to stdout.
            val process = ProcessBuilder(
                ffmpegPath(), "-hide_banner", "-nostdin", "-i", file.absolutePath, "-vn",
                "-f", "s16le", "-acodec", "pcm_s16le", "-ac", "1", "pipe:1"
            ).start()
            // stderr is read on a separate thread. This keeps ffmpeg from blocking on a full pipe
            // and fills durationSeconds and sampleRate while samples arrive.
            val log = LogReader(process.errorStream)
            val logThread = Thread(log)
            logThread.start()

            // Starts with room for 1024 gains and doubles when full; it is trimmed to frameCount
            // at the end.
            var gains = IntArray(1024)
            var frameCount = 0
            var sumOfSquares = 0.0
            var samplesInFrame = 0
            var totalSamples = 0L
            // -1 means no byte is waiting. Otherwise it holds the low byte of a sample whose high
            // byte starts the next read.
            var pendingLowByte = -1
            val buffer = ByteArray(BUFFER_SIZE)
            try {
                process.inputStream.use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        var i = 0
                        while (i < read) {
                            // Little-endian 16-bit samples; a sample may be split between reads.
                            val sample: Int
                            if (pendingLowByte >= 0) {
                                // Completes a sample split across two reads, using the same sign
                                // rule as below.
                                sample = (buffer[i].toInt() shl 8) or pendingLowByte
                                pendingLowByte = -1
                                i += 1
                            } else if (i + 1 < read) {
                                // The high byte is not masked, so its sign carries into the result
                                // and the sample is signed: bytes 0x00, 0x80 give -32768, and
                                // bytes 0xFF, 0x7F give 32767.
                                sample = (buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF)
                                i += 2
                            } else {
                                pendingLowByte = buffer[i].toInt() and 0xFF
                                i += 1
                                continue
                            }
                            // Squares are summed as Double because a frame of 1024 full-scale
                            // samples sums to about 1.1e12, beyond Int.
                            sumOfSquares += sample.toDouble() * sample
                            samplesInFrame++
                            if (samplesInFrame == SAMPLES_PER_FRAME) {
                                if (frameCount == gains.size) gains = gains.copyOf(gains.size * 2)
                                // The gain is the RMS rounded down; a frame alternating +1000 and
                                // -1000 gives 1000.
                                gains[frameCount++] = Math.sqrt(sumOfSquares / samplesInFrame).toInt()
                                sumOfSquares = 0.0
                                samplesInFrame = 0
                            }
                        }
                        totalSamples += read / 2
                        if (listener != null && log.durationSeconds > 0 && log.sampleRate > 0) {
                            // The fraction is decoded samples over duration times rate. For 192.45
                            // s at 44100 Hz, about 8,487,045 samples are expected, so 4,243,522
                            // read report about 0.5. The value is capped at 1.0 when decoding runs
                            // past the logged duration.
                            val fraction = totalSamples / (log.durationSeconds * log.sampleRate)
                            if (!listener.reportProgress(Math.min(fraction, 1.0))) {
                                // On cancel, the process is destroyed and null is returned. The
                                // use block closes stdout, and finally still joins the log thread,
                                // whose read then ends.
                                process.destroy()
                                return null
                            }
                        }
                    }
                }
            } finally {
                // Runs on every exit from the loop, including cancel and exceptions, so no reader
                // thread outlives the call.
                logThread.join()
            }
            val exitCode = process.waitFor()
            // A trailing partial frame still gets a gain, averaged over its own sample count; the
            // array grows by one only when it is exactly full.
            if (samplesInFrame > 0) {
                if (frameCount == gains.size) gains = gains.copyOf(gains.size + 1)
                gains[frameCount++] = Math.sqrt(sumOfSquares / samplesInFrame).toInt()
            }
            // Fails on a non-zero exit, on zero samples, or when the log gave no sample rate,
            // because every frame-to-seconds conversion divides by that rate.
            if (exitCode != 0 || frameCount == 0 || log.sampleRate == 0) {
                throw IOException("ffmpeg could not decode $path (exit $exitCode): ${log.tail()}")
            }
            // The final report of completion; its return value is ignored.
            listener?.reportProgress(1.0)

            var mp3Offsets: IntArray? = null
            var mp3SamplesPerFrame = 0
            var mp3SampleRate = 0
            // If the scan finds no frame, mp3Offsets stays null and getSeekableFrameOffset returns
            // -1, as it does for other formats.
            if (file.extension.equals("mp3", ignoreCase = true)) {
                val scan = scanMp3Frames(file)
                if (scan != null) {
                    mp3Offsets = scan.first
                    mp3SamplesPerFrame = scan.second
                    mp3SampleRate = scan.third
                }
            }
            // gains is trimmed to frameCount, so frameGains.size is the number of frames.
            return SoundFile(
                file, log.sampleRate, log.channels, gains.copyOf(frameCount),
                mp3Offsets, mp3SamplesPerFrame, mp3SampleRate
            )
        }

        /**
         * Finds the byte offset of every MPEG audio layer III frame, after an ID3v2 tag, leaving
         * out a leading Xing/Info/VBRI header frame (it carries no audio). Returns the offsets
         * with the samples per frame and sample rate of the first frame, or null when no frame is
         * found.
         */
        private fun scanMp3Frames(file: File): Triple<IntArray, Int, Int>? {
            // Reads the whole file into memory.
            val data = file.readBytes()
            var pos = 0
            // An ID3v2 tag has a 10-byte header and a synchsafe size of 7 bits per byte. For
            // example, size bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so scanning starts at
            // 267. The 0x10 flag in byte 5 adds a 10-byte footer.
            if (data.size >= 10 && data[0] == 'I'.code.toByte() && data[1] == 'D'.code.toByte() &&
                data[2] == '3'.code.toByte()) {
                val tagSize = ((data[6].toInt() and 0x7F) shl 21) or ((data[7].toInt() and 0x7F) shl 14) or
                        ((data[8].toInt() and 0x7F) shl 7) or (data[9].toInt() and 0x7F)
                pos = 10 + tagSize + if (data[5].toInt() and 0x10 != 0) 10 else 0
            }
            var offsets = IntArray(1024)
            var count = 0
            var samplesPerFrame = 0
            var sampleRate = 0
            // Bytes that fail the header checks are skipped one at a time until the next valid
            // header.
            while (pos + 4 <= data.size) {
                val b1 = data[pos + 1].toInt() and 0xFF
                val b2 = data[pos + 2].toInt() and 0xFF
                // Version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5; layer value 1 means Layer
                // III. Bit 1 of the third byte is the padding bit used below.
                val version = (b1 shr 3) and 3
                val layer = (b1 shr 1) and 3
                val bitrateIndex = (b2 shr 4) and 0xF
                val rateIndex = (b2 shr 2) and 3
                // Sync word, not the reserved version, layer III, a valid bitrate and rate.
                if ((data[pos].toInt() and 0xFF) != 0xFF || (b1 and 0xE0) != 0xE0 || version == 1 ||
                    layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    pos++
                    continue
                }
                val mpeg1 = version == 3
                // For example, rate index 0 gives 44100 Hz for MPEG-1, 22050 Hz for MPEG-2 and
                // 11025 Hz for MPEG-2.5.
                val rate = MPEG1_SAMPLE_RATES[rateIndex] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
                val bitrate = (if (mpeg1) MPEG1_BITRATES else MPEG2_BITRATES)[bitrateIndex] * 1000
                // A Layer III frame is 144 times bitrate over rate bytes (72 for MPEG-2 and 2.5),
                // plus one padding byte. For example, 128 kbit/s at 44100 Hz gives 417 bytes, or
                // 418 when padded.
                val frameLength = (if (mpeg1) 144 else 72) * bitrate / rate + ((b2 shr 1) and 1)
                // Only the first valid frame sets samplesPerFrame and sampleRate and is tested for
                // a VBR header. Later frames are recorded under the first frame's figures.
                if (samplesPerFrame == 0) {
                    samplesPerFrame = if (mpeg1) 1152 else 576
                    sampleRate = rate
                    if (isVbrHeaderFrame(data, pos, frameLength)) {
                        // The VBR header frame is stepped over without recording its offset, so
                        // offsets[0] is the first frame that carries audio.
                        pos += frameLength
                        continue
                    }
                }
                if (count == offsets.size) offsets = offsets.copyOf(offsets.size * 2)
                offsets[count++] = pos
                // Jumps to where the next header should be; if no valid header is there, the
                // byte-by-byte skipping takes over.
                pos += frameLength
            }
            if (count == 0) {
                return null
            }
            return Triple(offsets.copyOf(count), samplesPerFrame, sampleRate)
        }

        private fun isVbrHeaderFrame(data: ByteArray, pos: Int, length: Int): Boolean {
            val end = Math.min(pos + length, data.size)
            // ISO-8859-1 maps each byte to one char, and the range is clamped to the end of data.
            // Any of the three tags anywhere in the frame counts.
            val frame = String(data, pos, end - pos, Charsets.ISO_8859_1)
            return frame.contains("Xing") || frame.contains("Info") || frame.contains("VBRI")
        }

        private fun formatSeconds(seconds: Double): String =
            String.format(Locale.US, "%.6f", seconds)
    }
}
