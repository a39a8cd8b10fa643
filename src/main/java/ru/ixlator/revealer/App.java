/*
 * Desktop window that finds devices on the local network by UDP broadcast and lists a web link for
 * each one that answers. Pressing the search button starts two background workers on one shared
 * socket: a Broadcaster sends discovery requests, and a Listener collects replies until none
 * arrives for three seconds, publishing links into the results list model. A StopSearchHandler
 * waits for both workers to finish before it re-enables the button. Clicking the list opens the
 * selected links in the system browser.
 */
package ru.ixlator.revealer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import ru.ixlator.revealer.gui.ControlsPanel;
import ru.ixlator.revealer.gui.ResultsPanel;

class App extends JFrame {
    private ControlsPanel controlsPanel;
    private ResultsPanel resultsPanel;
    private Broadcaster broadcaster;
    private Listener listener;
    /**
     * Bound once for the app's lifetime and shared by every search, so requests leave from the
     * same port that replies are read on.
     */
    private DatagramSocket socket;

    public static void main(String[] args) {
        App app = new App();
        app.setVisible(true);
        app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public App() {
        setIconImage(new ImageIcon(getClass().getResource("/appicon.png")).getImage());
        setTitle("Revealer");

        try {
            // Port 0 lets the system choose a free port, and the wildcard address binds every
            // local interface; the 3000 ms timeout is what ends the Listener's receive loop.
            socket = new DatagramSocket(0, InetAddress.getByAddress(new byte[]{0, 0, 0, 0}));
            socket.setSoTimeout(3000);
        } catch (java.net.SocketException e) {
            JOptionPane.showMessageDialog(this, e, "Error!", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        } catch (java.net.UnknownHostException e){
            JOptionPane.showMessageDialog(this, e, "Error!", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        setLayout(new BorderLayout());

        controlsPanel = new ControlsPanel();
        controlsPanel.searchButton.addActionListener(new StartSearchHandler());
        controlsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Search settings"));
        add(controlsPanel, BorderLayout.NORTH);

        resultsPanel = new ResultsPanel();
        resultsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Available devices"));
        add(resultsPanel, BorderLayout.CENTER);

        setLocationRelativeTo(null);
        pack();

        // Any click opens every selected entry. A malformed URI or missing browser support shows a
        // dialog and goes on to the next entry, while an I/O error from the browser call ends the
        // program.
        resultsPanel.linksList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                int[] selectedIx = App.this.resultsPanel.linksList.getSelectedIndices();
                for (int index:selectedIx)
                {
                    String sel = resultsPanel.linksList.getModel().getElementAt(index);
                    try {
                        Desktop.getDesktop().browse(new URI(sel));
                    } catch (java.io.IOException e) {
                        JOptionPane.showMessageDialog(App.this, e, "Error!", JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    } catch (URISyntaxException e) {
                        JOptionPane.showMessageDialog(App.this, e, "Error!", JOptionPane.ERROR_MESSAGE);
                    } catch (java.lang.UnsupportedOperationException e) {
                        JOptionPane.showMessageDialog(App.this, "Can't open browser! Please enter the link in your browser manually.", "Warning!", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });
    }

    private class StartSearchHandler implements ActionListener {
        public void actionPerformed(ActionEvent actionEvent) {
            // Clearing first drops the results of an earlier search; the button stays disabled
            // until both new workers report done.
            resultsPanel.searchResults.clear();
            controlsPanel.searchButton.setEnabled(false);
            controlsPanel.searchButton.setText("Searching...");

            // New worker objects are needed each time because a SwingWorker runs only once; both
            // share one fresh StopSearchHandler, so its count starts at two.
            broadcaster = new Broadcaster(socket);
            listener = new Listener(socket);
            StopSearchHandler completion = new StopSearchHandler();
            broadcaster.addPropertyChangeListener(completion);
            listener.addPropertyChangeListener(completion);
            broadcaster.execute();
            listener.execute();
        }
    }

    private class StopSearchHandler implements PropertyChangeListener {
        /**
         * Workers still running; only the second DONE state event restores the button. For
         * example, if the Broadcaster finishes first, left goes from 2 to 1 and the handler
         * returns; the Listener's timeout later takes it to 0.
         */
        private int left = 2;

        public void propertyChange(PropertyChangeEvent evt) {
            if ("state".equals(evt.getPropertyName()) &&
                    SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
                if (--left != 0) {
                    return;
                }
                controlsPanel.searchButton.setEnabled(true);
                controlsPanel.searchButton.setText("Restart");
                broadcaster = null;
                listener = null;
            }
        }
    }

    private class Listener extends SwingWorker<Void, String> {
        protected DatagramSocket socket;

        public Listener(DatagramSocket socket) {
            this.socket = socket;
        }

        protected Void doInBackground() throws Exception {
            // MAC address as text: six hex pairs and five separators
            final int macStringSize = 6 * 2 + 5;
            byte[] responseData = "DISCOVER_CUBIELORD_RESPONSE ".getBytes();
            // Room for the 28-byte prefix plus the 17-character MAC text, 45 bytes in all; longer
            // datagrams are cut to this size.
            byte[] recvBuf = new byte[responseData.length + macStringSize];
            DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);

            for (; ; ) {
                try {
                    // Blocks for at most the socket's 3000 ms timeout; a timeout means no reply
                    // came in that window, and it ends the search.
                    socket.receive(receivePacket);
                } catch (SocketTimeoutException e) {
                    break;
                }

                // Only the leading prefix decides whether a datagram counts; the link is built
                // from the sender's address, not from the payload.
                if (Arrays.equals(Arrays.copyOfRange(recvBuf, 0, responseData.length), responseData) == false)
                    continue;

                publish("http://" + receivePacket.getAddress().getHostAddress() + ":8080");
            }

            return null;
        }

        /**
         * One device may answer several copies of the request, so links already in the model are
         * skipped and each device appears once.
         */
        protected void process(List<String> links) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (String l : links) {
                        if (resultsPanel.searchResults.contains(l) == false) {
                            resultsPanel.searchResults.addElement(l);
                        }
                    }
                }
            });
        }
    }

    private class Broadcaster extends SwingWorker<Void, Void> {
        protected DatagramSocket socket;

        public Broadcaster(DatagramSocket socket) {
            this.socket = socket;
        }

        protected Void doInBackground() throws Exception {
            // The request carries the local port of the socket the Listener is reading on.
            byte[] requestData = ("DISCOVER_CUBIELORD_REQUEST " + socket.getLocalPort()).getBytes();

            // Setting the revealer.broadcast system property sends a single request to that host
            // instead of the broadcast sweep.
            String target = System.getProperty("revealer.broadcast");
            if (target != null) {
                socket.send(new DatagramPacket(requestData, requestData.length, InetAddress.getByName(target), 8008));
                return null;
            }

            // The limited broadcast address goes first; then each up, non-loopback interface gets
            // a request to its own broadcast address.
            socket.send(new DatagramPacket(requestData, requestData.length,
                    InetAddress.getByName("255.255.255.255"), 8008));

            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                if (networkInterface.isLoopback()) continue;
                if (networkInterface.isUp() == false) continue;

                Iterator<InterfaceAddress> iter = networkInterface.getInterfaceAddresses().iterator();
                while (iter.hasNext()) {
                    InetAddress broadcast = iter.next().getBroadcast();
                    // Addresses with no broadcast address, such as IPv6 ones, are skipped.
                    if (broadcast == null) continue;
                    socket.send(new DatagramPacket(requestData, requestData.length, broadcast, 8008));
                }
            }

            return null;
        }
    }
}
