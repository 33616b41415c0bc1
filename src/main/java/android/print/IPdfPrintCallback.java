/*
 * Callback that is told the directory and file name of a written PDF.
 */
package android.print;

import java.io.File;

public interface IPdfPrintCallback
{
    void onPdfWritten(File dir, String fileName);
}
