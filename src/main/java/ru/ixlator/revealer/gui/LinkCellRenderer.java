/*
 * Shows each list value as an HTML link whose target and visible text are both that value.
 */
package ru.ixlator.revealer.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LinkCellRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // Lets the default renderer set selection colours and focus border before the text is
        // replaced.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText("<html><a href=\"" + value + "\">" + value + "</a></html>");
        return this;
    }
}
