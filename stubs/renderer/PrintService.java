// STAND-IN for the system print service behind PrintManager, under Robolectric (which has none):
// it keeps the print jobs handed to PrintManager.print (read them through Shadow.extract), as the
// print dialog would receive them.
package renderer;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintService {

    public static class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    public final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }
}
