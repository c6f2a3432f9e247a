/*
 * Shows setup instructions picked with three combo boxes (JVM bitness, target server, remote OS)
 * above a panel that scrolls only vertically. Changing the JVM combo rebuilds the server list from
 * the record under that JVM. Changing the server or OS looks up the record for the JVM/server/OS
 * path in a PlutoInfoContainer and rebuilds the scrolled content. fillPanelForRecord merges
 * Customer properties with PlutoMacro defaults, turns each sub-record and its items into
 * components through PlutoComponentConverter, and places optional Customer components before and
 * after them. An OS given at construction hides the OS combo and replaces its value, and the panel
 * width is capped at the constructor's maximum.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class ManualPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Placeholder first entries of the combos; getSelectedStringOrNull reports index 0 as null,
     * and selectPath maps a null back to these.
     */
    public static final String SELECT_JDK = "Select JVM bitness";
    public static final String SELECT_SERVER = "Select target environment";
    public static final String SELECT_OS = "Select remote OS";

    /**
     * Vertical strut heights in pixels: GAP_BETWEEN_ITEMS goes before each item inside a record,
     * GAP_BETWEEN_RECORDS before each record and each Customer component.
     */
    public static final int GAP_BETWEEN_ITEMS = 10;
    public static final int GAP_BETWEEN_RECORDS = 16;

    /**
     * Supplies the combo names and the record matched by the selected path.
     */
    private final PlutoInfoContainer dataSource;
    /**
     * When non-null, used as the OS in every lookup instead of the OS combo, which is then hidden.
     */
    private final String preselectedOsId;
    /**
     * Optional hooks; every use is guarded by a null check, so null gives plain content filled
     * with default macro values.
     */
    private final Customer customer;

    /**
     * Scrolled content; emptied and refilled on each refresh.
     */
    private final JPanel singlePanel;
    /**
     * Width is the constructor's maxWidth and height is Integer.MAX_VALUE, so only the width is
     * limited.
     */
    private final Dimension maxSize;

    /**
     * Component.setBounds and setSize route through reshape, so clamping here caps the width
     * whichever layout sizes this panel; with maxWidth 700, an 850-wide frame still gives the
     * panel 700.
     */
    @Override
    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, Math.min(width, maxSize.width), height);
    }

    /**
     * Reports the same cap to layouts that honour maximum sizes.
     */
    @Override
    public Dimension getMaximumSize() {
        return maxSize;
    }

    /*
     * We should put the panel in scroll panel, but putting there a panel with labels will enable such scrolling
     * behaviour that even a mouse wheel will scroll the window horizontally, that's obviously quite ugly, so
     * the following scrolling panel only scrolls vertically
     */
    private static final class JScrollablePanel extends JPanel implements Scrollable {

        private static final long serialVersionUID = 1L;

        /**
         * Installs an anonymous layout that stacks the visible children top to bottom, each
         * stretched to the inner width at its own preferred height.
         */
        private JScrollablePanel() {
            /*
             * Simple v-flow layout
             */
            LayoutManager gbl = new LayoutManager() {

                public void addLayoutComponent(String name, Component c) {
                }

                // Hidden children get no bounds and take no space, and the running y starts at the
                // top inset; with a top inset of 1 and children 16 and 40 high, they land at y=1
                // and y=17.
                public void layoutContainer(Container parent) {
                    Insets insets = parent.getInsets();
                    Dimension size = parent.getSize();
                    int width = size.width - insets.left - insets.right;
                    int height = insets.top;
                    int c = parent.getComponentCount();

                    for (int i = 0; i < c; i++) {
                        Component m = parent.getComponent(i);
                        if (m.isVisible()) {
                            m.setBounds(
                                    insets.left,
                                    height,
                                    width,
                                    m.getPreferredSize().height);
                            // getSize reads back the height just assigned, which is the child's
                            // preferred height.
                            height += m.getSize().height;
                        }
                    }
                }

                public Dimension minimumLayoutSize(Container parent) {

                    // The minimum width is fixed at 100, while the minimum height is the full
                    // preferred height, so the content is never squeezed vertically.
                    return new Dimension(100, preferredLayoutSize(parent).height);
                }

                // Sums the preferred heights of visible children, keeps the widest preferred width
                // and then adds the insets; the viewport uses this height to size the scrollable
                // area.
                public Dimension preferredLayoutSize(Container parent) {

                    Insets insets = parent.getInsets();
                    Dimension pref = new Dimension(0, 0);

                    int c = parent.getComponentCount();

                    for (int i = 0; i < c; i++) {
                        Component m = parent.getComponent(i);
                        if (m.isVisible()) {
                            Dimension componentPreferredSize = parent.getComponent(i).getPreferredSize();
                            pref.height += componentPreferredSize.height;
                            pref.width = Math.max(pref.width, componentPreferredSize.width);
                        }
                    }

                    pref.width += insets.left + insets.right;
                    pref.height += insets.top + insets.bottom;

                    return pref;
                }

                public void removeLayoutComponent(Component c) {
                }
            };
            setLayout(gbl);
        }

        @Override
        public Dimension getMinimumSize() {
            // A zero minimum keeps the viewport from forcing the scroll pane, or this ManualPanel,
            // to grow.
            return new Dimension(0, 0);
        }

        /*
         * Scrollable
         */

        public Dimension getPreferredScrollableViewportSize() {
            // The preferred viewport size is the same zero size, so the scroll pane's layout
            // settings decide its size rather than the content.
            return getMinimumSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Arrow and wheel steps move 10 pixels.
            return 10;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step is the visible extent less 10 pixels, so 10 pixels of the previous view
            // stay on screen; a 300-pixel-high view moves by 290.
            return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 10;
        }

        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width keeps the content as wide as the view, which, together
            // with the removed horizontal scroll bar, rules out sideways scrolling.
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            // Not tracking the height lets content taller than the view scroll vertically.
            return false;
        }
    }

    /**
     * fillPanelForRecord calls these in this order on each refresh: beforeSection always, then,
     * only when a record matched, getPropertiesFormattedForOS, onStartOfSection until it returns
     * null, isDarkTheme once per sub-record, and onEndOfSection until it returns null.
     */
    public interface Customer {
        /**
         * Prepare internal state before the panel is filled for a newly selected section.
         */
        void beforeSection();

        /**
         * Called repeatedly with a growing index before the section's items are added.
         * @param world The section being processed.
         * @param index The running number of the component to add.
         * @return A component to stick before the section or null to stop collecting these components.
         */
        JComponent onStartOfSection(PlutoInfoContainer.Record world, int index);

        /**
         * Called repeatedly with a growing index after the section's items are added.
         * @param world The section being processed.
         * @param index The running number of the component to add.
         * @return A component to stick after the section or null to stop collecting these components.
         */
        JComponent onEndOfSection(PlutoInfoContainer.Record world, int index);

        /**
         * Read once per sub-record and passed to PlutoComponentConverter for every component built
         * from that sub-record.
         */
        boolean isDarkTheme();

        /**
         * May return null or a partial set; fillPanelForRecord adds every PlutoMacro name that is
         * missing, writing into the returned object itself.
         */
        Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record rec, String os);
    }

    /**
     * initComponents must run first because the lines after it configure the combos and the scroll
     * pane it creates.
     */
    public ManualPanel(int maxWidth, String headerText, PlutoInfoContainer container, String osName, Customer customer) {
        /*
         * Create components
         */
        initComponents();
        // The content takes the scroll pane's background, and the viewport is borderless and
        // transparent, so the instructions blend into this panel.
        singlePanel = new JScrollablePanel();
        InfoScrollPane.setBackground(singlePanel.getBackground());
        InfoScrollPane.setViewportBorder(null);
        InfoScrollPane.getViewport().setOpaque(false);
        InfoScrollPane.setViewportView(singlePanel);
        // The scroll pane gets the same width cap as the panel and a floor of 100 by 100.
        InfoScrollPane.setMaximumSize(new Dimension(maxWidth, Short.MAX_VALUE));
        InfoScrollPane.setMinimumSize(new Dimension(100, 100));
        maxSize = new Dimension(maxWidth, Integer.MAX_VALUE);
        this.customer = customer;
        preselectedOsId = osName;

        this.dataSource = container;
        header.setText(headerText);

        // With a fixed OS there is nothing to choose, so the combo is hidden, though it is still
        // filled below.
        if (osName != null) {
            comboOS.setVisible(false);
        }

        /*
         * Assemble data
         */
        comboJDK.removeAllItems();
        comboJDK.addItem(SELECT_JDK);
        // JVM names are the distinct names one level below the root, matching the JVM as the first
        // element of the path given to findForPath.
        for (String r : dataSource.extractUniqueNames(dataSource.getRoot(), 1)) {
            comboJDK.addItem(r);
        }
        // In Swing, setSelectedItem always fires the action listener, so this already runs
        // updateServerList for the placeholder.
        comboJDK.setSelectedItem(SELECT_JDK);

        comboOS.removeAllItems();
        comboOS.addItem(SELECT_OS);
        // OS names come from three levels below the root, matching the OS as the third path
        // element.
        for (String r : dataSource.extractUniqueNames(dataSource.getRoot(), 3)) {
            comboOS.addItem(r);
        }
        // This fires selectForCurrent, which shows whatever the placeholder path resolves to; the
        // content stays empty when nothing matches.
        comboOS.setSelectedItem(SELECT_OS);

        doLayout();
    }

    private void selectForCurrent() {
        // The path order is JVM, server, OS; a placeholder string is passed unchanged when nothing
        // has been chosen.
        String selectedOs = preselectedOsId == null ? (String) comboOS.getSelectedItem() : preselectedOsId;
        String selectedJdk = (String) comboJDK.getSelectedItem();
        PlutoInfoContainer.Record record = dataSource.findForPath(
                selectedJdk,
                (String) comboServer.getSelectedItem(),
                selectedOs);
        fillPanelForRecord(record, selectedOs, selectedJdk);
    }

    /**
     * A null record leaves the content empty, but beforeSection is still called and the panel is
     * still revalidated.
     */
    private void fillPanelForRecord(PlutoInfoContainer.Record record, String selectedOs, String selectedJdk) {
        if (customer != null) {
            customer.beforeSection();
        }
        // Old content is removed first, so repeated refreshes never stack components.
        singlePanel.removeAll();
        if (record != null) {
            Properties propertiesFromCustomer = customer == null
                    ? null
                    : customer.getPropertiesFormattedForOS(record, selectedOs);
            propertiesFromCustomer = propertiesFromCustomer == null
                    ? new Properties()
                    : propertiesFromCustomer;
            // Customer values win, and only missing names take PlutoMacro defaults built from the
            // selected OS and JVM; for example, a missing "jrebel.lib" with OS "Linux" and "64-bit
            // JVM" becomes "/lib/libjrebel64.so".
            for (PlutoMacro m : PlutoMacro.values()) {
                if (!propertiesFromCustomer.containsKey(m.getName())) {
                    propertiesFromCustomer.setProperty(m.getName(), m.getDefault(selectedOs, selectedJdk));
                }
            }

            JComponent compo;
            // One running counter numbers the start components, the sub-records and the end
            // components, in that order.
            int index = 0;
            if (customer != null) {
                while (true) {
                    compo = customer.onStartOfSection(record, ++index);
                    if (compo != null) {
                        singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
                        singlePanel.add(compo);
                    } else {
                        // Takes back the number offered to the hook that returned null, so the
                        // first record gets the next free number; if start components are accepted
                        // at 1 and 2 and null comes at 3, index returns to 2 and records are
                        // labelled from 3.
                        --index;
                        break;
                    }
                }
            }

            for (PlutoInfoContainer.Record item : record.getRecords()) {
                boolean isDarkTheme = customer != null && customer.isDarkTheme();
                // Each sub-record's parsed heading becomes a component whose prefix carries the
                // next number, such as "*3.* ", and its items follow without a number, separated
                // by the smaller gap.
                compo = PlutoComponentConverter.getInstance().convert(
                        item.getParsed(),
                        ("*" + Integer.toString(++index) + ".* "),
                        isDarkTheme,
                        propertiesFromCustomer);
                compo.setAlignmentX(Component.LEFT_ALIGNMENT);
                singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
                singlePanel.add(compo);
                for (StepParser.Result r : item.getItems()) {
                    compo = PlutoComponentConverter.getInstance().convert(
                            r,
                            null,
                            isDarkTheme,
                            propertiesFromCustomer);
                    compo.setAlignmentX(Component.LEFT_ALIGNMENT);
                    singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_ITEMS));
                    singlePanel.add(compo);
                }
            }

            if (customer != null) {
                while (true) {
                    // End hooks continue the same counter; with two start components and three
                    // records, the first call gets 6. Nothing numbered follows, so the rejected
                    // number is not taken back.
                    compo = customer.onEndOfSection(record, ++index);
                    if (compo != null) {
                        singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
                        singlePanel.add(compo);
                    } else {
                        break;
                    }
                }
            }

            // 20 pixels of padding after the last component.
            singlePanel.add(Box.createVerticalStrut(20));
        }
        // The children changed, so revalidate marks the panel for layout, doLayout applies it at
        // once, and repaint clears the area left by removed components.
        singlePanel.revalidate();
        singlePanel.doLayout();
        singlePanel.repaint();
    }

    private void initComponents() {

        // The "Item" models set below are placeholders; the constructor replaces the JVM and OS
        // entries, and updateServerList replaces the server entries.
        panelCombo = new JPanel();
        header = new JLabel();
        comboJDK = new JComboBox<String>();
        comboServer = new JComboBox<String>();
        comboOS = new JComboBox<String>();
        InfoScrollPane = new JScrollPane();

        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setAlignmentX(0.0F);
        setAlignmentY(0.0F);

        panelCombo.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        // Adds bold to the header's existing font style.
        header.setFont(header.getFont().deriveFont(header.getFont().getStyle() | Font.BOLD));
        header.setText("");

        comboJDK.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboJDK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                comboJDKActionPerformed(evt);
            }
        });

        comboServer.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboServer.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                comboServerActionPerformed(evt);
            }
        });

        comboOS.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboOS.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                comboOSActionPerformed(evt);
            }
        });

        GroupLayout panelComboLayout = new GroupLayout(panelCombo);
        panelCombo.setLayout(panelComboLayout);
        // Horizontally, the OS, JVM and server combos share one row with a minimum of 160 pixels
        // each, and the header sits on its own row; vertically, the header comes first, then a
        // 4-pixel gap, then the combos.
        panelComboLayout.setHorizontalGroup(
                panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelComboLayout.createSequentialGroup()
                        .addComponent(comboOS, 160, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(comboJDK, 160, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)
                        .addComponent(comboServer, 160, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(1, 1, 1))
                .addGroup(panelComboLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(header)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        panelComboLayout.setVerticalGroup(
                panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelComboLayout.createSequentialGroup()
                        .addComponent(header)
                        .addGap(4, 4, 4)
                        .addGroup(panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(comboOS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboJDK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                );

        InfoScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Without a horizontal scroll bar, overflowing width cannot be scrolled; JScrollablePanel
        // tracks the viewport width so the content always fits.
        InfoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        InfoScrollPane.setHorizontalScrollBar(null);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(InfoScrollPane)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(panelCombo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGap(6, 6, 6)))
                        .addContainerGap())
                );
        // The combo row keeps its preferred height, and the scroll pane takes the remaining
        // height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(panelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)
                        .addComponent(InfoScrollPane, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE))
                );
    }

    /**
     * Each handler runs only while its flag is true; the shown code never clears the flags.
     */
    private void comboServerActionPerformed(ActionEvent evt) {
        if (allowActionForServer) {
            selectForCurrent();
        }
    }

    /**
     * A JVM change does not refresh the content itself: updateServerList's setSelectedItem on the
     * server combo fires comboServerActionPerformed, which does.
     */
    private void comboJDKActionPerformed(ActionEvent evt) {
        if (allowActionForJDK) {
            updateServerList();
        }
    }

    private void comboOSActionPerformed(ActionEvent evt) {
        if (allowActionForOS) {
            selectForCurrent();
        }
    }

    private volatile boolean allowActionForJDK = true;
    private volatile boolean allowActionForServer = true;
    private volatile boolean allowActionForOS = true;

    /**
     * The previous server choice is reapplied after the rebuild, so switching JVM keeps "JBoss
     * 7.x" selected if the new JVM lists it. If the JVM has no record, the server combo stays
     * empty.
     */
    private void updateServerList() {
        String jdk = (String) comboJDK.getSelectedItem();
        Object oldSelection = comboServer.getSelectedItem();
        comboServer.removeAllItems();
        PlutoInfoContainer.Record rec = dataSource.findForPath(jdk);
        if (rec != null) {
            comboServer.addItem(SELECT_SERVER);
            for (String s : dataSource.extractUniqueNames(rec, 1)) {
                comboServer.addItem(s);
            }
            comboServer.setSelectedItem(oldSelection == null ? SELECT_SERVER : oldSelection);
        }
    }

    private String getSelectedStringOrNull(JComboBox<String> comboBox) {
        int index = comboBox.getSelectedIndex();
        // Index 0 is the placeholder and -1 means no selection, and both yield null; index 2
        // yields that entry's text.
        return index <= 0 ? null : (String) comboBox.getSelectedItem();
    }

    /**
     * Uses the same JVM, server, OS order that selectPath accepts, so the result can be passed
     * back to it; the OS combo is read even when hidden.
     */
    public String[] getSelectedPath() {
        return new String[] {
                getSelectedStringOrNull(comboJDK),
                getSelectedStringOrNull(comboServer),
                getSelectedStringOrNull(comboOS)
        };
    }

    /**
     * Applies up to three values in JVM, server, OS order through SwingUtils.safeSwingOperation; a
     * null selects the placeholder, and values beyond the third are ignored. The JVM goes first
     * because its listener rebuilds the list the server value is chosen from.
     */
    public void selectPath(final String... items) {
        SwingUtils.safeSwingOperation(new Runnable() {
            public void run() {
                for (int i = 0; i < items.length && i < 3; i++) {
                    switch (i) {
                    case 0:
                        comboJDK.setSelectedItem(items[i] == null ? SELECT_JDK : items[i]);
                        break;
                    case 1:
                        comboServer.setSelectedItem(items[i] == null ? SELECT_SERVER : items[i]);
                        break;
                    case 2:
                        comboOS.setSelectedItem(items[i] == null ? SELECT_OS : items[i]);
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected index " + i);
                    }
                }
            }
        });
    }

    // Variables declaration - do not modify
    private JScrollPane InfoScrollPane;
    private JComboBox<String> comboJDK;
    private JComboBox<String> comboOS;
    private JComboBox<String> comboServer;
    private JLabel header;
    private JPanel panelCombo;

    /**
     * Opens a window with the CLI manual, no fixed OS and no Customer, and preselects a path.
     */
    public static void main(String... args) {
        JFrame frame = new JFrame("TEST");

        String header = "Use the following startup scripts when running JRebel on a remote server using JRebel Remoting.";
        ManualPanel mp = new ManualPanel(700, header, new PlutoInfoContainer(PlutoUtils.readResource(PlutoUtils.RESOURCE_CLI)),
                null, null);
        mp.selectPath("64-bit JVM", "JBoss 7.x", "Linux");
        frame.setContentPane(mp);
        frame.setSize(850, 400);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.doLayout();
        frame.setVisible(true);
    }
}
