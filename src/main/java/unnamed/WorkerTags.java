/*
 * Holds one shared log tag that LogTags builds from "WorkForegroundRunnable".
 */
package unnamed;

public abstract class WorkerTags {

    public static final String workForegroundTag = LogTags.tagFor("WorkForegroundRunnable");

}
