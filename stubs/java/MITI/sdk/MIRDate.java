// Stand-in for the host program's metadata model (SDK).
package MITI.sdk;

import java.util.Date;

public class MIRDate {
    private final Date date;

    public MIRDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() { return date == null ? "" : date.toInstant().toString(); }
}
