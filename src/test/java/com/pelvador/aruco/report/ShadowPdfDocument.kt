package com.pelvador.aruco.report

import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric has no natives for PdfDocument in either graphics mode (the real class fails with
 * "document is closed!"). This gives it non-zero handles and writes the finished pages' sizes, so a
 * test sees how many pages of which size the app produced and where it put the file.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument

    @Implementation
    fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write(("%PDF-1.4\n" + real.pages.joinToString("") { "%page ${it.pageWidth}x${it.pageHeight}\n" }).toByteArray())
    }

    companion object {
        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1L
    }
}
