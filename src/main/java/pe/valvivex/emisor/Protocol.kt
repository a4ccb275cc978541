package pe.valvivex.emisor

import java.io.DataInputStream

// The wire protocol between the Emisor and the panel.
object Protocol {
    const val HELLO        = "EDUSHARE 1"
    const val SERVICE_TYPE = "_edushare._tcp."
    const val PORT         = 47240
    // Milliseconds of silence from the panel before the cast ends itself.
    const val HEARTBEAT_TIMEOUT_MS = 10_000

    /**
     * Each KIND value must stay distinct because it is what tells messages apart. They are listed
     * out of numeric order.
     */
    const val KIND_CONFIG = 0
    const val KIND_FRAME  = 1
    const val KIND_AUDIO  = 2
    const val KIND_AAC    = 8    // one AAC access unit
    const val KIND_ABLE   = 3
    const val KIND_ALIVE     = 5
    const val KIND_BITRATE   = 7
    const val KIND_MIRROR   = 10
    const val KIND_PICTURE  = 9
    const val KIND_SCREEN   = 4
    const val KIND_VOLUME   = 6

    // SCREEN message types.
    const val SCREEN_OFF = 1
    const val FINGER = 70        // 'F'
    const val TOUCH  = 84        // 'T'

    // Bits of what the panel is able to do.
    /**
     * The ABLE values are separate bits so one mask can hold several: fingers and AAC together
     * give 5.
     */
    const val ABLE_FINGERS = 1
    const val ABLE_QUALITY = 2
    const val ABLE_AAC = 4

    const val AUDIO_RATE   = 48_000
    const val AAC_BITRATE  = 128_000

    const val ASK_KEYFRAME = 75    // 'K'

    const val BYE  = 66    // 'B'
    const val HEARTBEAT = 72      // 'H'
    const val TAKES_PICTURES = 80     // 'P'
    const val TAKES_AAC = 65      // 'A'
    const val TAKES_VOLUME = 86      // 'V'
    const val QUALITY = 81      // 'Q'

    /** One answer line from the panel, without its newline. */
    fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0 || byte == '\n'.code) break
            line.append(byte.toChar())
            // At most 33 chars are kept. Each byte becomes one char, so only ASCII answers compare
            // reliably.
            if (line.length > 32) break
        }
        return line.toString()
    }
}
