/*
 * Broadcasts a four-byte UDP probe, collects the replies for as long as they keep arriving, and
 * lists each distinct IP and MAC pair they carry in a two-column Swing list whose first row is a
 * header. scan resets the list and disables the rescan button, then locateDevices sends the probe,
 * decodes each reply through UdpReceive, IpReceive and ToString, and hands new pairs to addEntry
 * before re-enabling the button. Every change to columnData and the widgets goes through
 * onEventThread, so a rescan started on a worker thread still updates Swing on the event thread.
 * Double-clicking a device row opens its IP in a browser, and MyCellRenderer draws each row as two
 * labels.
 */
package ipresolver51;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class IpResolver51View extends FrameView {
    /**
     * Byte offsets in a reply: the IP occupies bytes 5 to 8 and the MAC bytes 9 to 14, each range
     * ending where the next offset starts.
     */
    private final byte cIpPos = 5, cMacPos = 9, cVerPos = 15;
    private SingleFrameApplication fApp;
    /**
     * Pairs already listed, as "##MAC@IP" segments; a reply is added only if its "MAC@IP" is not
     * yet a substring. scan empties it on every run.
     */
    private String entryList;
    /**
     * Row 0 is the header; each further row is {IP with two leading spaces, MAC}. MyCellRenderer
     * casts every element to such a two-string array.
     */
    private String[][] columnData = {{"<html><b>&nbsp;&nbsp;Ip Adress</b></html>", "<html><b>Mac Adress</b></html>"}};
    private JButton buttonClose;
    private JButton buttonRescan;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JList list;
    private JPanel mainPanel;

    public IpResolver51View(SingleFrameApplication app) {
        super(app);
        fApp = app;
        initComponents();
        getFrame().setTitle("Ip Resolver");
        ApplicationContext appContext = Application.getInstance().getContext();
        ResourceMap resourceMap = appContext.getResourceMap(IpResolver51View.class);
        getFrame().setIconImage(resourceMap.getImageIcon("delta.icon").getImage());
        getFrame().setResizable(false);
        // Must follow initComponents because scan touches the list and buttons; the constructor
        // returns only once this first scan has stopped receiving.
        scan();
    }

    /**
     * Resets the list to its header and marks the button busy, then blocks in locateDevices until
     * replies stop. Because onEventThread waits, entryList is already empty when locateDevices
     * first reads it.
     */
    private void scan() {
        onEventThread(new Runnable() {
            public void run() {
                columnData = new String[1][2];
                columnData[0][0] = "<html><b>&nbsp;&nbsp;Ip Adress</b></html>";
                columnData[0][1] = "<html><b>Mac Adress</b></html>";
                list.setListData(columnData);
                // A fresh renderer is set each time the data is replaced; addEntry does the same.
                list.setCellRenderer(new MyCellRenderer());
                entryList = "";
                buttonRescan.setEnabled(false);
                buttonRescan.setText("scanning..");
            }
        });
        locateDevices();
    }

    /**
     * Runs aTask on the event thread, at once where called there, else waiting for it, so that
     * a rescan on its own thread changes the list and buttons on the event thread alone.
     */
    private static void onEventThread(Runnable aTask) {
        if (SwingUtilities.isEventDispatchThread()) aTask.run();
        else try {
            SwingUtilities.invokeAndWait(aTask);
        } catch (Exception e) {
            // invokeAndWait failures, an interruption or an exception thrown by the task, reach
            // the scanning thread as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an array one row longer, copies the existing rows in, puts the new pair last and
     * hands the whole array to the list; with a header and two devices, length 3 becomes 4 and the
     * pair lands at index 3.
     */
    private void addEntry(final String IP, final String MAC) {
        onEventThread(new Runnable() {
            public void run() {
                String[][] columnDataCopy = columnData;
                final int columnDatalength = columnData.length;
                columnData = new String[columnDatalength + 1][2];
                System.arraycopy(columnDataCopy, 0, columnData, 0, columnDatalength);
                // The two leading spaces line the address up under the header's "&nbsp;&nbsp;".
                // listMouseClicked strips them again before building the URL.
                columnData[columnDatalength][0] = "  " + IP;
                columnData[columnDatalength][1] = MAC;
                list.setListData(columnData);
                list.setCellRenderer(new MyCellRenderer());
            }
        });
    }

    private String IpReceive(byte[] aData) {
        try {
            byte[] xIpArr = new byte[4];
            for (int xI = cIpPos; xI < cMacPos; xI++) xIpArr[xI - cIpPos] = aData[xI];
            return ToString(xIpArr, 4, 1, '.', false);
        }
        catch (Exception e) {
            return "Udp except 2: " + e.getMessage();
        }
    }

    /**
     * Checks the reply's checksum and, if it holds, returns bytes 9 to 14 as upper-case hex pairs,
     * e.g. "00:1A:2B:3C:4D:5E". On failure it returns an error text, which locateDevices still
     * lists in the MAC column beside the decoded IP.
     */
    private String UdpReceive(byte[] aData) {
        int xSum;
        byte[] xMacArr;

        try {
            // byte 1 holds the packet length, the last byte a checksum over the preceding bytes
            xSum = 0;
            // The checksum is the negated sum of every byte before the last: for {10, 3, x} the
            // sum is -13, so x must be (byte) -13, i.e. 0xF3. A length byte that is zero, negative
            // or larger than the reply indexes outside the array and lands in the catch.
            for (int xI = 0; xI < aData[1] - 1; xI++) xSum -= aData[xI];
            if ((byte) xSum != aData[aData[1] - 1]) return "Invalid UDP";
        }
        catch (Exception e) {
            return "Udp except 1: " + e.getMessage();
        }
        try {
            xMacArr = new byte[6];
            for (int xI = cMacPos; xI < cVerPos; xI++) xMacArr[xI - cMacPos] = aData[xI];
            return ToString(xMacArr, 6, 2, ':', true);
        }
        catch (Exception e) {
            return "Udp except 2: " + e.getMessage();
        }
    }

    /**
     * Joins aLen bytes as unsigned values, decimal or upper-case hex, each left-padded with zeros
     * to aLead digits and followed by aSep, then cuts the last separator. Byte -1 becomes 255, or
     * "FF" in hex; byte 5 in hex with aLead 2 becomes "05". aLen below 1 makes the final substring
     * throw.
     */
    private String ToString(byte[] aArr, int aLen, int aLead, char aSep, boolean aHex) {
        int xI, xB;
        String xStr, xRes;

        xRes = "";
        for (xI = 0; xI < aLen; xI++) {
            xB = aArr[xI];
            if (xB < 0) xB += 256;
            if (aHex) xStr = Integer.toHexString(xB).toUpperCase();
            else xStr = Integer.toString(xB);
            while (xStr.length() < aLead) xStr = "0" + xStr;
            xRes += xStr + aSep;
        }
        return xRes.substring(0, xRes.length() - 1);
    }

    /**
     * Sends the probe once and collects replies on the same socket, blocking the caller until a
     * receive times out or fails; the button is re-enabled on both the normal and the IOException
     * path.
     */
    private void locateDevices() {
        byte[] cLocatorTag = {-1, 4, 2, -5}, xRcvBuf;
        DatagramSocket xSocket = null;
        // The system property ipresolver51.broadcast overrides the target; the default is the
        // limited broadcast address.
        String cBroadcastIp = System.getProperty("ipresolver51.broadcast", "255.255.255.255");
        DatagramPacket xPack, xRec;
        int xPort;
        String xMac, xIp;
        try {
            xPort = 54321;
            // Binding the fixed port 54321 throws if another socket already holds it, such as an
            // overlapping scan, and that lands in the IOException branch below.
            xSocket = new DatagramSocket(xPort);
            if (!xSocket.getBroadcast()) xSocket.setBroadcast(true);
            xPack = new DatagramPacket(cLocatorTag, cLocatorTag.length);
            xPack.setAddress(InetAddress.getByName(cBroadcastIp));
            // The probe is sent to port 54321 too, the same port this socket listens on.
            xPack.setPort(xPort);
            xRcvBuf = new byte[200];
            xRec = new DatagramPacket(xRcvBuf, xRcvBuf.length);

            xSocket.send(xPack);
            // Up to 5000 ms are allowed for the first datagram and a timeout is swallowed, so the
            // loop runs either way. What this receive gets is not decoded; the loop receives into
            // the same packet afresh.
            xSocket.setSoTimeout(5000);
            try {
                xSocket.receive(xRec);
            }
            catch (SocketException | SocketTimeoutException xE) {
            }

            try {
                // From here a 100 ms gap with no datagram throws SocketTimeoutException and ends
                // the loop through the catch below; any other error ends it the same way.
                xSocket.setSoTimeout(100);
                while (true) {
                    xSocket.receive(xRec);
                    // Trimmed to the received length so the length and checksum checks in
                    // UdpReceive cannot read bytes left in the shared buffer by a longer earlier
                    // reply.
                    byte[] xReply = Arrays.copyOf(xRcvBuf, xRec.getLength());
                    xMac = UdpReceive(xReply);
                    xIp = IpReceive(xReply);
                    if (!entryList.contains(xMac + "@" + xIp)) {
                        addEntry(xIp, xMac);
                        entryList += "##" + xMac + "@" + xIp;
                    }
                }
            }
            catch (Exception xTimeoutExcept) {
            }
            xSocket.close();

        }
        catch (IOException xEx) {
            if (xSocket != null) xSocket.close();
            // A failure to open, configure or send leaves a single "unknown exept." row with an
            // empty MAC; listMouseClicked never opens it because it contains "u".
            addEntry("unknown exept.", "");
        }
        onEventThread(new Runnable() {
            public void run() {
                buttonRescan.setText("rescan");
                buttonRescan.setEnabled(true);
                // Disabling the focused rescan button moved the focus on to close; it comes back.
                if (buttonClose.isFocusOwner()) buttonRescan.requestFocusInWindow();
            }
        });
    }


    /**
     * Builds the form: the list in a scroll pane, a label below it, and the rescan and close
     * buttons side by side, with texts, font and colour read from the view's resource map.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        list = new JList();
        buttonRescan = new JButton();
        buttonClose = new JButton();
        jLabel1 = new JLabel();

        mainPanel.setName("mainPanel"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // Placeholder items only; scan replaces them with columnData before the constructor
        // returns.
        list.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        ResourceMap resourceMap = Application.getInstance(ipresolver51.IpResolver51App.class).getContext().getResourceMap(IpResolver51View.class);
        list.setToolTipText(resourceMap.getString("list.toolTipText")); // NOI18N
        list.setName("list"); // NOI18N
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent evt) {
                listMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(list);

        buttonRescan.setText(resourceMap.getString("buttonRescan.text")); // NOI18N
        buttonRescan.setName("buttonRescan"); // NOI18N
        buttonRescan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonRescanActionPerformed(evt);
            }
        });

        buttonClose.setText(resourceMap.getString("buttonClose.text")); // NOI18N
        buttonClose.setName("buttonClose"); // NOI18N
        buttonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonCloseActionPerformed(evt);
            }
        });

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // Fixed gaps of 113 px before rescan and 18 px between the buttons place them; the frame
        // is made non-resizable, so this stays as laid out.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                        .addGap(113, 113, 113)
                        .addComponent(buttonRescan)
                        .addGap(18, 18, 18)
                        .addComponent(buttonClose))
                    .addGroup(GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRescan)
                    .addComponent(buttonClose))
                .addContainerGap())
        );

        setComponent(mainPanel);
    }// </editor-fold>//GEN-END:initComponents

    private void buttonRescanActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonRescanActionPerformed
        // scan blocks until receiving stops, so it runs on its own thread, and the event thread
        // stays free to paint "scanning.." and the rows as they come.
        new Thread(new Runnable() {
            public void run() {
                scan();
            }
        }).start();
    }//GEN-LAST:event_buttonRescanActionPerformed

    private void buttonCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonCloseActionPerformed
        // Exits through the application framework rather than only closing the frame.
        fApp.exit();
    }//GEN-LAST:event_buttonCloseActionPerformed

    /**
     * Opens a device's IP on a double click. index > 0 rejects the header row and -1 (no row under
     * the point), and any row whose first column contains a lowercase "u", such as "unknown
     * exept.", is skipped.
     */
    private void listMouseClicked(MouseEvent evt) {//GEN-FIRST:event_listMouseClicked
        if (evt.getClickCount() == 2) {
            int index = list.locationToIndex(evt.getPoint());
            list.ensureIndexIsVisible(index);
            if ((index > 0) && (!columnData[index][0].contains("u")))
                try {
                    openUrl("http://" + columnData[index][0].replace("  ", ""));
                } catch (Exception e) {
                }
        }
    }//GEN-LAST:event_listMouseClicked

    /**
     * Does nothing when the desktop or its browse action is unavailable, so the double click then
     * has no visible effect.
     */
    private void openUrl(String url) throws IOException, URISyntaxException {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                URI uri = new URI(url);
                desktop.browse(uri);
            }
        }
    }


    /**
     * Draws each row, a two-string array, as two equal-width opaque labels; the one instance is
     * returned for every row and refilled on each call.
     */
    static class MyCellRenderer extends JPanel implements ListCellRenderer {
        JLabel left;
        JLabel right;

        MyCellRenderer() {
            setLayout(new GridLayout(1, 2));
            left = new JLabel();
            right = new JLabel();
            left.setOpaque(true);
            right.setOpaque(true);
            add(left);
            add(right);
        }

        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

            String leftData = ((String[]) value)[0];
            String rightData = ((String[]) value)[1];

            left.setText(leftData);
            right.setText(rightData);

            if (isSelected) {
                left.setBackground(list.getSelectionBackground());
                left.setForeground(list.getSelectionForeground());
                right.setBackground(list.getSelectionBackground());
                right.setForeground(list.getSelectionForeground());
            } else {
                left.setBackground(list.getBackground());
                left.setForeground(list.getForeground());
                right.setBackground(list.getBackground());
                right.setForeground(list.getForeground());
            }

            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // Colours apply in order, later ones winning: selection or list colours first, then a
            // light grey background on even rows even when selected, then dark grey with white
            // text on row 0, the header.
            if (index % 2 == 0) {
                left.setBackground(Color.LIGHT_GRAY);
                right.setBackground(Color.LIGHT_GRAY);
            }
            if (index == 0) {
                left.setBackground(Color.DARK_GRAY);
                right.setBackground(Color.DARK_GRAY);
                left.setForeground(Color.WHITE);
                right.setForeground(Color.WHITE);
            }
            return this;
        }
    }
}
