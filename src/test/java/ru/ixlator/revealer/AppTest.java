package ru.ixlator.revealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ixlator.revealer.gui.ControlsPanel;
import ru.ixlator.revealer.gui.LinkCellRenderer;
import ru.ixlator.revealer.gui.ResultsPanel;

public class AppTest {
    private App app;
    private ControlsPanel controls;
    private ResultsPanel results;

    @Before
    public void start() {
        App.main(new String[0]);
        for (Frame frame : Frame.getFrames())
            if (frame instanceof App && frame.isVisible())
                app = (App) frame;
        for (Component c : app.getContentPane().getComponents()) {
            if (c instanceof ControlsPanel) controls = (ControlsPanel) c;
            if (c instanceof ResultsPanel) results = (ResultsPanel) c;
        }
    }

    @After
    public void stop() {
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
}
