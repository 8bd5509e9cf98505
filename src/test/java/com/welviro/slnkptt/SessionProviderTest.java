/*
 * Tests the single session row that SlnkPttProvider serves at SessionUris.CONTENT_URI, both by
 * direct writes and as a live receive fills it. Rows are written through the app's own resolver
 * and read back through a package context's resolver, with every column rendered as column=value
 * text. All provider calls go through onWorker, which runs them one at a time on a single executor
 * thread and blocks for the result. The statistics test reads NetworkStatistics reports from
 * ShadowLog. The live test polls the row during a real receive from the handset process.
 */
package com.welviro.slnkptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welviro.slnkptt.utils.NetworkStatistics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.SessionUris;

/**
 * The session row as other apps read it from SlnkPttProvider. Room refuses the main thread, so the
 * calls run on a worker thread, as the app's own writers do.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionProviderTest {

    /**
     * A single thread keeps provider calls in submission order; tearDown stops it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        // get blocks until the call finishes and rethrows its exception wrapped in an
        // ExecutionException, so provider failures still fail the test.
        return worker.submit(call).get();
    }

    /**
     * Arguments are taken as key, value pairs: values("a", "1", "b", "2") puts a=1 and b=2, while
     * an odd count throws on the last key.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /** Every row as column=value strings, read through another context's resolver. */
    private List<String> rows() throws Exception {
        // The query goes through a context created for the app's package name, so the row is read
        // through that context's resolver instead of the application's.
        Context other = RuntimeEnvironment.getApplication().createPackageContext("com.cisco.ptt", 0);
        return onWorker(() -> {
            List<String> rows = new ArrayList<>();
            // A null projection returns every column, in the provider's own column order.
            try (Cursor cursor = other.getContentResolver().query(SessionUris.CONTENT_URI, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // A null column value is appended as the text null, which is why unset
                        // columns read serialno=null below.
                        row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
                    }
                    // trim removes only the trailing space added after the last column.
                    rows.add(row.toString().trim());
                }
            }
            return rows;
        });
    }

    private void update(ContentValues values) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each update must report exactly one row changed, including the first write in a test.
        assertEquals(1, (int) onWorker(() -> resolver.update(SessionUris.CONTENT_URI, values, null, null)));
    }

    @Test
    public void queryReturnsTheSessionAndDeleteEmptiesIt() throws Exception {
        // What PttData and NetworkStatistics publish during a receive.
        update(values("localId", "handset-a", "serialno", "1a2b", "focusChannel", "3"));
        update(values("channelState", "PTT_CHAN_STATE_RX", "farId", "Bob", "farSerialno", "c0ffee"));
        update(values("audiostats", "Received 250, Missed 0 (0.00%), Dropped 0 (0.00%), Channel 3"));

        // audiostats comes first although it was written last, so the column order comes from the
        // provider and not from the order of the writes.
        assertEquals(List.of("audiostats=Received 250, Missed 0 (0.00%), Dropped 0 (0.00%), Channel 3"
                + " localId=handset-a serialno=1a2b focusChannel=3 channelState=PTT_CHAN_STATE_RX"
                + " farId=Bob farSerialno=c0ffee"), rows());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The delete goes through the app's resolver; the empty read afterwards goes through the
        // other context, so both views share the same row.
        onWorker(() -> resolver.delete(SessionUris.CONTENT_URI, null, null));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void updateWithSomeKeysKeepsTheOthers() throws Exception {
        update(values("localId", "handset-a", "focusChannel", "3", "audiostats", "Received 10"));

        // focusChannel is overwritten, audiostats becomes an empty string rather than null, and
        // localId, which is not given, keeps its earlier value.
        update(values("focusChannel", "7", "audiostats", ""));

        // Columns never written read null; the empty audiostats leaves nothing between the equals
        // sign and the next space.
        assertEquals(List.of("audiostats= localId=handset-a serialno=null focusChannel=7 channelState=null"
                + " farId=null farSerialno=null"), rows());
    }

    @Test
    public void transmitStatisticsCoverTheLastIntervalThoughAReceiveReportCameBetween() throws Exception {
        // Class.forName initializes PttJobService and runs its static initializers before
        // NetworkStatistics is used.
        Class.forName(PttJobService.class.getName());
        NetworkStatistics stats = NetworkStatistics.getInstance();
        // The receive interval opens and closes inside the transmit interval, and the transmit
        // total and discard base change while it is open.
        onWorker(() -> {
            stats.setTransmitTotal(100);
            stats.startTransStatistics();
            stats.startRecvStatistics();
            stats.setTransmitTotal(200);
            stats.setDiscardBase(10);
            stats.stopRecvStatistics();
            stats.stopTransStatistics();
            return null;
        });
        List<String> reports = new ArrayList<>();
        // Only lines tagged NetworkStatistics that contain AStat count as reports.
        ShadowLog.getLogsForTag("NetworkStatistics").stream().filter(l -> l.msg.contains("AStat")).forEach(l -> reports.add(l.msg));
        // The last report comes from stopTransStatistics, the final call; if there were no report
        // at all, this index would be -1 and throw.
        String last = reports.get(reports.size() - 1);
        assertTrue(last, last.contains("Tx 200 Rx 0, Missed 0 (0.00%), Dropped 10 (10.00%)"));
    }

    @Test
    public void aReceiveIsPublishedWithAStatisticsLineEvery5s() throws Exception {
        // No @After closes a bed in this class, so this test closes its own in the finally block.
        PttTestBed bed = new PttTestBed(true);
        try {
            bed.start(true);
            bed.handset(true, 7500);
            assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_RECEIVE, 6000));
            // serialno is the hex of this handset's serial, and farSerialno b0b comes from the
            // handset's -s 0x00000b0b argument.
            String session = " localId=Alice serialno=" + Long.toHexString(PttData.getSerialNo())
                    + " focusChannel=4 channelState=PTT_CHAN_STATE_RECEIVE farId=Bob farSerialno=b0b";
            // Each new row while the receive lasts, and when it was first seen.
            List<String> lines = new ArrayList<>();
            List<Long> times = new ArrayList<>();
            // The loop polls every 50 ms of app time and records only rows that differ from the
            // last one seen, together with the wall-clock time of first sight.
            while (bed.state() == ChannelState.PTT_CHAN_STATE_RECEIVE) {
                String row = rows().get(0);
                if (lines.isEmpty() || !row.equals(lines.get(lines.size() - 1))) {
                    lines.add(row);
                    times.add(System.currentTimeMillis());
                }
                bed.host.run(50);
            }
            String last = lines.get(lines.size() - 1);
            // The pattern [1-9]\d+ requires at least two digits, so the count must be 10 or more:
            // Rx 9 fails and Rx 10 passes.
            assertTrue(lines.toString(), last.matches("audiostats=AP .* Pld size 20ms,  Tx 0 Rx [1-9]\\d+, Missed \\d+ .*, Channel 4" + session));
            List<Long> gaps = new ArrayList<>();
            for (int i = 1; i < times.size(); i++) {
                gaps.add(times.get(i) - times.get(i - 1));
            }
            // At least one gap must fall between 4601 and 5399 ms, which is 5000 ms plus or minus
            // 399.
            assertTrue(gaps + " " + lines, gaps.stream().anyMatch(gap -> Math.abs(gap - 5000) < 400));
            assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_WAITING, 6000));
            bed.host.run(300);
            // After the receive ends and 300 ms pass, the row is still there but its audiostats
            // column has been emptied.
            assertTrue(rows().get(0), rows().get(0).startsWith("audiostats= localId=Alice"));

            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            onWorker(() -> resolver.delete(SessionUris.CONTENT_URI, null, null));
            assertTrue(rows().isEmpty());
        } finally {
            bed.close();
        }
    }
}
