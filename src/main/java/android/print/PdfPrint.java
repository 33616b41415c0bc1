package android.print;

import java.io.File;

// SKELETON: to be written (issue 10)
public class PdfPrint {
    public PdfPrint(PrintAttributes attributes) {
    }

    public void print(PrintDocumentAdapter adapter, File dir, String fileName, IPdfPrintCallback callback) {
    }
}
