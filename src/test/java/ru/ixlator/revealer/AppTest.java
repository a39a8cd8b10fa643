/*
 * Drives the App window end to end. Setup pins the broadcast address to loopback, starts the app
 * and finds its frame and its controls and results panels. Teardown kills every device process and
 * disposes the window. Each device is a separate Java process that listens on UDP 8008 and answers
 * discovery requests. clickSearch presses the button on the event thread and checks the searching
 * state. awaitResults waits for the button to read "Restart", then returns the listed links
 * sorted.
 */
package ru.ixlator.revealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ixlator.revealer.gui.ControlsPanel;
import ru.ixlator.revealer.gui.LinkCellRenderer;
import ru.ixlator.revealer.gui.ResultsPanel;

public class AppTest {
    /**
     * Every device process a test starts, so stop can destroy each one and later tests find no
     * leftover listeners on port 8008.
     */
    private final List<Process> devices = new ArrayList<>();
    private App app;
    private ControlsPanel controls;
    private ResultsPanel results;

    @Before
    public void start() {
        // Keeps every search on loopback: the request goes to this one address alone.
        System.setProperty("revealer.broadcast", "127.255.255.255");
        App.main(new String[0]);
        // Picks the visible App among all frames the JVM lists, since frames from earlier tests
        // may still be listed after disposal.
        for (Frame frame : Frame.getFrames())
            if (frame instanceof App && frame.isVisible())
                app = (App) frame;
        // Only direct children of the content pane are searched, so both panels must sit there.
        for (Component c : app.getContentPane().getComponents()) {
            if (c instanceof ControlsPanel) controls = (ControlsPanel) c;
            if (c instanceof ResultsPanel) results = (ResultsPanel) c;
        }
    }

    @After
    public void stop() {
        for (Process device : devices)
            device.destroy();
        app.dispose();
    }

    @Test
    public void startShowsWindowWithIconSettingsAndDeviceList() {
        assertEquals("Revealer", app.getTitle());
        assertNotNull(app.getIconImage());
        assertEquals("Start search", controls.searchButton.getText());
        assertEquals("Search settings", ((TitledBorder) controls.getBorder()).getTitle());
        assertEquals("Available devices", ((TitledBorder) results.getBorder()).getTitle());
        assertTrue(results.linksList.getCellRenderer() instanceof LinkCellRenderer);
    }

    @Test
    public void searchListsEachAnsweringDevice() throws Exception {
        device("127.0.0.2", "02:00:00:00:00:02");
        device("127.0.0.3", "02:00:00:00:00:03");
        clickSearch();
        // awaitResults sorts the links, so this order holds whichever device answers first.
        assertEquals(Arrays.asList("http://127.0.0.2:8080", "http://127.0.0.3:8080"), awaitResults());
    }

    @Test
    public void searchIgnoresOtherPacketsListsDeviceOnceAndClearsOldList() throws Exception {
        device("127.0.0.2", "02:00:00:00:00:02");
        // A second process with the same address and MAC also answers; its link must still appear
        // only once.
        device("127.0.0.2", "02:00:00:00:00:02");
        try (DatagramSocket peer = new DatagramSocket(null);
             DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.4"))) {
            peer.setReuseAddress(true);
            peer.bind(new InetSocketAddress(8008));
            peer.setSoTimeout(5000);
            clickSearch();
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            peer.receive(request);
            // The request text is "DISCOVER_CUBIELORD_REQUEST <port>", so
            // "DISCOVER_CUBIELORD_REQUEST 50000" gives 50000.
            int port = Integer.parseInt(new String(request.getData(), 0, request.getLength()).split(" ")[1]);
            byte[] junk = "HELLO FROM SOMEWHERE ELSE".getBytes();
            other.send(new DatagramPacket(junk, junk.length, request.getAddress(), port));
        }
        assertEquals(Collections.singletonList("http://127.0.0.2:8080"), awaitResults());

        // Waits for the devices to exit so the repeated search gets no answers and the old link
        // must be cleared.
        for (Process device : devices)
            device.destroyForcibly().waitFor();
        clickSearch();
        assertEquals(Collections.emptyList(), awaitResults());
    }

    @Test
    public void clickOnLinkWarnsWhereNoBrowserCanOpen() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            results.searchResults.addElement("http://127.0.0.2:8080");
            results.linksList.setSelectedIndex(0);
        });
        // invokeLater lets the test thread keep polling even if the click opens a modal dialog
        // that blocks this event.
        SwingUtilities.invokeLater(() -> results.linksList.dispatchEvent(new MouseEvent(results.linksList,
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));

        JOptionPane warning = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, taking the option pane as the
        // dialog's first content component.
        for (int i = 0; i < 100 && warning == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isVisible())
                    warning = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
        }
        assertNotNull(warning);
        assertEquals("Can't open browser! Please enter the link in your browser manually.", warning.getMessage());
        SwingUtilities.getWindowAncestor(warning).dispose();
    }

    private void device(String address, String mac) throws Exception {
        // Uses the running JVM's own launcher, with stderr merged into stdout so the first line
        // read is the startup message.
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/CubieLordDevice.java", address, mac).redirectErrorStream(true).start();
        devices.add(device);
        // readLine blocks until the device reports it is listening, so its socket is bound before
        // any search.
        assertTrue(new BufferedReader(new InputStreamReader(device.getInputStream())).readLine().contains("listening"));
    }

    private void clickSearch() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            controls.searchButton.doClick();
            // Checked still on the event thread right after the click: the old list is cleared and
            // the button is disabled.
            assertTrue(results.searchResults.isEmpty());
            assertFalse(controls.searchButton.isEnabled());
            assertEquals("Searching...", controls.searchButton.getText());
        });
    }

    private List<String> awaitResults() throws Exception {
        // Waits up to 150 × 100 ms, about 15 seconds, for "Restart", which marks the end of a
        // search.
        for (int i = 0; i < 150 && !"Restart".equals(controls.searchButton.getText()); i++)
            Thread.sleep(100);
        assertEquals("Restart", controls.searchButton.getText());
        List<String> links = new ArrayList<>();
        // Copies the model on the event thread, then sorts so callers can compare regardless of
        // arrival order.
        SwingUtilities.invokeAndWait(() -> links.addAll(Collections.list(results.searchResults.elements())));
        Collections.sort(links);
        return links;
    }
}
