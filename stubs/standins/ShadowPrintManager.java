package standins;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's print spooler, which Robolectric lacks. print() takes the job and keeps
 * its name and adapter where a caller can read them; nothing is printed or rendered.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** A print job as it reached the spooler. */
  public static final class Job {
    public final String name;
    public final PrintDocumentAdapter adapter;

    Job(String name, PrintDocumentAdapter adapter) {
      this.name = name;
      this.adapter = adapter;
    }
  }

  private final List<Job> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    jobs.add(new Job(name, adapter));
    // Only records the job; a real PrintManager starts printing it.
    return null;
  }

  public List<Job> getJobs() {
    return jobs;
  }
}
