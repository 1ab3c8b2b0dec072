/*
 * Tests the running application through its Swing view: launch starts main once, and the tests
 * read the view's private fields by reflection, press its buttons and send mouse clicks on the
 * event thread, then check the list rows, the exit request, reply parsing and the browser launch.
 * All tests share one application and one view, so order matters only through state. The first
 * scan's rows are captured before any test rescans, and rows() always reads whatever list model
 * the latest scan installed.
 */
package ipresolver51;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program as main starts it, on the stand-in LAN of stubs/run: devices 10.51.0.2 (answering
 * twice) and 10.51.0.3, and the browser stand-in recording into the file that BROWSER_LOG names.
 */
public class IpResolver51AppTest {
    private static final String HEADER = "<html><b>&nbsp;&nbsp;Ip Adress</b></html>|<html><b>Mac Adress</b></html>";
    /**
     * Kept in sorted order, because assertDevicesListed compares this list with the sorted rows.
     */
    private static final List<String> DEVICES = List.of("  10.51.0.2|0A:1B:2C:8D:E4:F5", "  10.51.0.3|00:50:C2:9A:07:FF");
    private static IpResolver51View view;
    /**
     * Captured in launch, so the startup scan's result survives whatever rescans the tests run
     * first.
     */
    private static List<String> rowsAtStart;

    @BeforeClass public static void launch() throws Exception {
        IpResolver51App.main(new String[0]);
        // launch queued the start before this, so the window is shown once this has run.
        SwingUtilities.invokeAndWait(() -> {});
        view = (IpResolver51View) IpResolver51App.getApplication().getMainView();
        rowsAtStart = rows();
    }

    /**
     * The unchecked cast means a wrong type argument fails only where the caller uses the value,
     * with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws Exception {
        Field field = IpResolver51View.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(view);
    }

    private static List<String> rows() throws Exception {
        JList<?> list = field("list");
        List<String> rows = new ArrayList<>();
        // Each model element is a String array of cells, joined with "|" so that a whole row
        // compares as one string.
        for (int i = 0; i < list.getModel().getSize(); i++) rows.add(String.join("|", (String[]) list.getModel().getElementAt(i)));
        return rows;
    }

    private static void assertDevicesListed(List<String> rows) {
        assertEquals(HEADER, rows.get(0));
        // Replies may arrive in any order, so the rows after the header are sorted. List equality
        // also counts length, so a duplicate row for the device that answers twice fails this
        // check.
        assertEquals(DEVICES, rows.subList(1, rows.size()).stream().sorted().toList());
    }

    /** Clicks rescan and waits until the scan has ended; tells whether "scanning.." showed meanwhile. */
    private static boolean rescan() throws Exception {
        JButton rescan = field("buttonRescan");
        JList<?> list = field("list");
        // The scan's end is recognised by a new model instance together with a re-enabled button.
        Object before = list.getModel();
        SwingUtilities.invokeAndWait(rescan::doClick);
        boolean[] endedAndScanningShown = {false, false};
        // Polls at most 1000 times, 10 ms apart, for about 10 s; on timeout it simply returns and
        // the callers' assertions fail.
        for (int i = 0; i < 1000 && !endedAndScanningShown[0]; i++) {
            Thread.sleep(10);
            SwingUtilities.invokeAndWait(() -> {
                endedAndScanningShown[0] = list.getModel() != before && rescan.isEnabled();
                // The or-assignment keeps true once the label has been seen on any poll.
                endedAndScanningShown[1] |= "scanning..".equals(rescan.getText());
            });
        }
        return endedAndScanningShown[1];
    }

    private static void doubleClick(int row) throws Exception {
        JList<?> list = field("list");
        SwingUtilities.invokeAndWait(() -> {
            Point at = list.indexToLocation(row);
            // Click count 2 at one pixel inside the row's corner, dispatched synchronously on the
            // event thread.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, at.x + 1, at.y + 1, 2, false));
        });
    }

    @Test public void startShowsTheWindowWithItsResources() throws Exception {
        assertTrue(view.getFrame().isShowing());
        assertEquals("Ip Resolver", view.getFrame().getTitle());
        assertFalse(view.getFrame().isResizable());
        assertNotNull(view.getFrame().getIconImage());
        assertEquals(HEADER, rowsAtStart.get(0));
        assertEquals("Double-click a device to open its web page.", ((JLabel) field("jLabel1")).getText());
        assertEquals("Double-click a device to open its web page", ((JList<?>) field("list")).getToolTipText());
        assertEquals("rescan", ((JButton) field("buttonRescan")).getText());
        assertEquals("close", ((JButton) field("buttonClose")).getText());
    }

    @Test public void closeAsksTheApplicationToExit() throws Exception {
        List<EventObject> asked = new ArrayList<>();
        Application.ExitListener hold = new Application.ExitListener() {
            // Vetoing keeps the JVM alive for the other tests; one recorded event shows that close
            // requested exit once.
            public boolean canExit(EventObject event) { asked.add(event); return false; }
            public void willExit(EventObject event) {}
        };
        IpResolver51App.getApplication().addExitListener(hold);
        JButton close = field("buttonClose");
        SwingUtilities.invokeAndWait(close::doClick);
        IpResolver51App.getApplication().removeExitListener(hold);
        assertEquals(1, asked.size());
    }

    @Test public void scanListsEachDeviceOnceAndRescanRebuildsTheList() throws Exception {
        assertDevicesListed(rowsAtStart);
        assertTrue("the event thread is free while scanning", rescan());
        assertDevicesListed(rows());
    }

    @Test public void replyRules() throws Exception {
        Method udpReceive = IpResolver51View.class.getDeclaredMethod("UdpReceive", byte[].class);
        Method ipReceive = IpResolver51View.class.getDeclaredMethod("IpReceive", byte[].class);
        udpReceive.setAccessible(true);
        ipReceive.setAccessible(true);
        // Layout as a device sends it: IP at bytes 5 to 8, MAC at 9 to 14, one version character
        // at 15, and the checksum at 16.
        byte[] reply = {-1, 17, 2, 0, 0, 10, 51, (byte) 200, (byte) 255, 10, 0, (byte) 0x8D, (byte) 0xFF, 1, (byte) 0xE4, '1', 0};
        // Subtracts bytes 0 to 15 from byte 16, so all 17 bytes sum to 0 modulo 256.
        for (int i = 0; i < 16; i++) reply[16] -= reply[i];
        assertEquals("0A:00:8D:FF:01:E4", udpReceive.invoke(view, reply));
        assertEquals("10.51.200.255", ipReceive.invoke(view, reply));
        // Off by one, the sum becomes 1 and the reply must be rejected.
        reply[16]++;
        assertEquals("Invalid UDP", udpReceive.invoke(view, reply));
    }

    @Test public void takenPortGivesAnUnknownRow() throws Exception {
        // Holding the port makes the view's socket fail, and closing it afterwards lets later
        // scans bind normally.
        try (DatagramSocket taken = new DatagramSocket(54321)) {
            rescan();
        }
        assertEquals(List.of(HEADER, "  unknown exept.|"), rows());
        JButton rescan = field("buttonRescan");
        assertEquals("rescan", rescan.getText());
        assertTrue(rescan.isEnabled());
    }

    @Test public void doubleClickOpensTheDevicesPageAndNotTheHeaders() throws Exception {
        rescan();
        Path log = Path.of(System.getenv("BROWSER_LOG"));
        // The log is appended to, so only bytes written after this offset are checked.
        long before = Files.size(log);
        doubleClick(0);
        doubleClick(rows().indexOf(DEVICES.get(1)));
        for (int i = 0; i < 100 && Files.size(log) == before; i++) Thread.sleep(100);
        // Extra wait so that a line wrongly triggered by the header click would also be in the
        // log.
        Thread.sleep(500);
        assertEquals("http://10.51.0.3\n", Files.readString(log).substring((int) before));
    }
}
