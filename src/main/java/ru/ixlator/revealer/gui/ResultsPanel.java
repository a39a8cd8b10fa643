/*
 * Shows found device links in a scrolling list; the model and list are public so the window can
 * fill the model and read selections from the list.
 */
package ru.ixlator.revealer.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ResultsPanel extends JPanel {
    public DefaultListModel<String> searchResults;
    public JList<String> linksList;

    public ResultsPanel() {
        setLayout(new BorderLayout());

        searchResults = new DefaultListModel<>();
        linksList = new JList<>(searchResults);
        linksList.setCellRenderer(new LinkCellRenderer());

        linksList.setLayoutOrientation(JList.VERTICAL);
        JScrollPane scroller = new JScrollPane(linksList);

        // The window sets its own border on this panel after construction, which replaces this
        // one.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Available devices"));

        add(scroller, BorderLayout.CENTER);
    }
}
