package crash.report;

import java.util.Collections;
import java.util.Map;

/**
 * The shared map is immutable; putting into it throws UnsupportedOperationException.
 */
public class ReportConstants {
    /** The attributes every report starts with: none. */
    public static final Map<String, String> DEFAULT_ATTRIBUTES = Collections.emptyMap();
}
