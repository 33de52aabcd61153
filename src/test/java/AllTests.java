import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The one class surefire runs: the emulator starts once per JVM and ExitJob must come last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({MenuJobs.class, PlayJobs.class, StoryJobs.class, EngineChecks.class, ExitJob.class})
public class AllTests {
}
