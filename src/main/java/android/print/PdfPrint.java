package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.obvolor.app.obvolor.applications.Utilities.Console;

import java.io.File;
import java.io.IOException;

/**
 * Writes a print document to a PDF file without the print dialog. It lives in android.print
 * because only there can it subclass PrintDocumentAdapter.LayoutResultCallback and
 * WriteResultCallback, whose constructors are package-private.
 */
public class PdfPrint {
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays the document out with the attributes, writes all its pages into dir/fileName, then calls
     * callback.onPdfWritten(dir, fileName), or onPdfWritten(null, null) when a step fails.
     */
    public void print(final PrintDocumentAdapter adapter, final File dir, final String fileName, final IPdfPrintCallback callback) {
        adapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor output = openOutput(dir, fileName);
                if (output == null) {
                    callback.onPdfWritten(null, null);
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        callback.onPdfWritten(dir, fileName);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        callback.onPdfWritten(null, null);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                callback.onPdfWritten(null, null);
            }
        }, null);
    }

    private static ParcelFileDescriptor openOutput(File dir, String fileName) {
        dir.mkdirs();
        try {
            return ParcelFileDescriptor.open(new File(dir, fileName),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            Console.error("PDF_PRINT", "cannot open " + fileName + ": " + e.getLocalizedMessage());
            return null;
        }
    }
}
