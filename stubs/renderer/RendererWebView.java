// STAND-IN for the WebView's renderer (Chromium), under Robolectric: Robolectric's WebView loads no
// page (no WebViewClient callbacks) and has no print adapter. This shadow reports each loaded page
// as finished to the WebViewClient, as the renderer does once a page is loaded, and gives a print
// adapter that writes a small valid one-page PDF. Used by tests through @Config(shadows = ...).
package renderer;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class RendererWebView extends ShadowWebView {

    @Override
    @Implementation
    protected void loadUrl(String url) {
        // a javascript: URL runs a script in the page, it loads no page
        if (!url.startsWith("javascript:")) {
            performSuccessfulPageLoadClientCallbacks();
        }
        super.loadUrl(url);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                try {
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    out.write(onePagePdf());
                    out.flush();
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    // a minimal valid PDF: one empty A4 page, with its cross-reference table
    static byte[] onePagePdf() {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
