// Stand-in for TMDB's image CDN (https://image.tmdb.org/t/p/{size}/{file}), which MediaItem,
// CastMember and the episode stills point at: every file answers a plain placeholder PNG of one
// solid colour, taken from the file name so that different posters tell apart, sized by {size}
// and shaped by the kind of image the name starts with (backdrop, still, logo, poster, profile).
package tech.cyrinix.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class ImageCdnStub {
    fun handle(request: StubRequest): StubResponse {
        val match = Regex("/t/p/(w\\d+|h\\d+|original)/([\\w.-]+\\.(png|jpg|jpeg|svg))").matchEntire(request.path)
        if (request.method != "GET" || match == null) return StubResponse(404, "Not Found".toByteArray(), "text/plain")
        val (size, file) = match.destructured
        // Width over height, by the kind of image.
        val aspect = when {
            file.startsWith("backdrop") || file.startsWith("still") -> 16.0 / 9
            file.startsWith("logo") -> 25.0 / 8
            else -> 2.0 / 3
        }
        val number = size.drop(1).toIntOrNull()?.coerceIn(16, 1280) ?: 500
        val width = if (size.startsWith("h")) (number * aspect).toInt() else number
        val height = if (size.startsWith("h")) number else (number / aspect).toInt()
        // Each channel in 60..187, so no placeholder is near black or white.
        val hash = file.hashCode()
        val rgb = (60 + (hash and 0x7f) shl 16) or (60 + (hash shr 8 and 0x7f) shl 8) or (60 + (hash shr 16 and 0x7f))
        return StubResponse(200, png(width, height, rgb), "image/png", mapOf("Cache-Control" to "max-age=86400"))
    }

    /** A truecolour PNG of one colour: signature, IHDR, one deflated IDAT, IEND. */
    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + 3 * width)
        for (x in 0 until width) {
            row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream().also { bytes -> DeflaterOutputStream(bytes).use { out -> repeat(height) { out.write(row) } } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
