/*
 * Renders the dossier HTML from AlmanacHtml and delivers it two ways: shareAlmanac writes it to a
 * cache file and offers it through a send chooser, while printAlmanac loads it into an off-screen
 * WebView and hands it to the system print framework. AlmanacScreen shows a header with back,
 * print and share buttons wired to these functions, a short note, and the reader below. The
 * top-level printView holds the latest print WebView between calls.
 */
package com.soltazo.hushwork.ui.screens

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.soltazo.hushwork.core.AlmanacHtml
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.theme.Hush
import java.io.File

/**
 * Each printAlmanac call replaces this reference, so only the most recent print WebView stays held
 * here.
 */
private var printView: WebView? = null

/**
 * Re-renders and overwrites the same cache file on every call; mkdirs does nothing when the folder
 * already exists.
 */
fun almanacFile(ctx: Context): File {
    val dir = File(ctx.cacheDir, "almanac").apply { mkdirs() }
    val f = File(dir, "Hushwork-Dossier.html")
    f.writeText(AlmanacHtml.render())
    return f
}

fun shareAlmanac(ctx: Context) {
    runCatching {
        val f = almanacFile(ctx)
        // getUriForFile throws if no FileProvider matches this authority or the file lies outside
        // its configured paths; runCatching turns that into the toast below.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Hushwork: The Dossier")
            putExtra(Intent.EXTRA_TEXT,
                "Open this dossier on your phone or laptop and read me the rules. No peeking at the safe!")
            // The raw-URI clip together with the read-grant flag lets the chosen app open the
            // content URI, which it could not read otherwise.
            clipData = ClipData.newRawUri("Dossier", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(i, "Send the dossier to your crew"))
    }.onFailure {
        Toast.makeText(ctx, "Couldn't share the dossier. Please try again.", Toast.LENGTH_LONG).show()
    }
}

/** Print the dossier through the system print framework once its HTML has loaded. */
fun printAlmanac(ctx: Context) {
    val web = WebView(ctx)
    web.webViewClient = object : WebViewClient() {
        // Printing waits for the load to finish so the adapter sees the rendered page rather than
        // an empty view.
        override fun onPageFinished(view: WebView, url: String?) {
            val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
            pm.print("Hushwork Dossier",
                view.createPrintDocumentAdapter("Hushwork Dossier"),
                PrintAttributes.Builder().build())
        }
    }
    web.settings.javaScriptEnabled = false
    // With a null base URL and JavaScript off, the dossier is shown as static HTML only.
    web.loadDataWithBaseURL(null, AlmanacHtml.render(), "text/html", "utf-8", null)
    printView = web   // held so the WebView outlives this call
}

@Composable
fun AlmanacScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(Hush.night).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            TagButton(Glyph.BACK, "Back", onBack)
            // weight(1f) gives the title all leftover width, pushing the print and share buttons
            // to the row's end.
            Display("DOSSIER", Modifier.padding(start = 12.dp).weight(1f),
                MaterialTheme.typography.displaySmall, textAlign = TextAlign.Start)
            TagButton(Glyph.PRINT, "Print or save as PDF") { printAlmanac(ctx) }
            Box(Modifier.width(10.dp))
            TagButton(Glyph.SHARE, "Send the dossier to your crew") { shareAlmanac(ctx) }
        }
        Text("Your crew keeps this open on their own phone, laptop or paper. Send it with the share button: it opens without the app.",
            color = Hush.creamDeep, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
        Gap(8.dp)
        AlmanacReader(Modifier.fillMaxSize())
    }
}
