import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/** One emulator serves every test; the exit comes last. */
@RunWith(Suite.class)
@SuiteClasses({StartTest.class, MapTest.class, TrackerTest.class, DialogTest.class, ExitTest.class})
public class AllTests {
}
