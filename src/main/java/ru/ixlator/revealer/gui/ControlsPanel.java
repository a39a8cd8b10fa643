/*
 * Holds the single search button, exposed as a public field so the window can attach its handler
 * and relabel it.
 */
package ru.ixlator.revealer.gui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ControlsPanel extends JPanel {
    public JButton searchButton;

    public ControlsPanel() {
        setLayout(new BorderLayout());

        searchButton = new JButton("Start search");
        add(searchButton);
    }
}
