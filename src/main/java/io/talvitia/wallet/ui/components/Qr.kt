package io.talvitia.wallet.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import io.talvitia.wallet.QrScanActivity

/**
 * Render [content] to a QR bitmap (dark modules on white). Returns
 * null on a blank payload or an encoder failure so the composable can show a
 * fallback instead.
 */
fun encodeQrBitmap(content: String, sizePx: Int = 660): Bitmap? {
    if (content.isBlank()) return null
    // Encoder failures, such as content too long for a QR code or a size the encoder or Bitmap
    // rejects, become null rather than propagating.
    return runCatching {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        // The literal exceeds Int range, so it is a Long; toInt keeps the ARGB bits as an opaque
        // colour.
        val dark = 0xFF1B241B.toInt()
        // The matrix is requested at sizePx square, so it maps one module cell to one pixel; at
        // 660 that is 435,600 setPixel calls.
        for (x in 0 until sizePx) for (y in 0 until sizePx) {
            bmp.setPixel(x, y, if (matrix[x, y]) dark else 0xFFFFFFFF.toInt())
        }
        bmp
    }.getOrNull()
}

/**
 * A QR code that *encodes* [content] (an address, a payment URI, …). [desc]
 * labels it for TalkBack; [size] is the on-screen edge length.
 */
@Composable
fun QrCodeView(
    content: String,
    desc: String,
    modifier: Modifier = Modifier,
    size: Dp = 190.dp,
) {
    // Re-encodes only when content changes; the bitmap is always built at the default 660 px and
    // scaled to size.
    val bmp = remember(content) { encodeQrBitmap(content) }
    val label = "二维码，$desc"
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        if (bmp != null) {
            Image(
                painter = remember(bmp) { BitmapPainter(bmp.asImageBitmap()) },
                contentDescription = label,
                modifier = Modifier
                    .size(size)
                    .semantics { contentDescription = label },
            )
        } else {
            // The same label is used here so TalkBack announces the QR even when encoding failed.
            Text("生成失败", modifier = Modifier.semantics { contentDescription = label })
        }
    }
}

/**
 * Register a QR *scanner* on the current screen and hand back a `launch`
 * function.
 *
 * Must be called inside a composable (it uses [rememberLauncherForActivityResult]);
 * call the returned lambda to open the camera. [onResult] receives the decoded
 * text, trimmed.
 */
@Composable
fun rememberQrScanner(onResult: (String) -> Unit): () -> Unit {
    val contract = ScanContract()
    // A null result or null contents, such as a cancelled scan, skips onResult entirely.
    val launcher = rememberLauncherForActivityResult(contract) { result: ScanIntentResult? ->
        result?.contents?.let { onResult(it.trim()) }
    }
    return {
        launcher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .setPrompt("将收款二维码对准框内")
                .setCaptureActivity(QrScanActivity::class.java),
        )
    }
}
