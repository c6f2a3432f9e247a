/*
 * Runs an action on a completed click: a press, followed by a release while the pointer is over
 * the component.
 */
package com.talnolio.jrebel.android.studio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class RunOnClickAdapter extends MouseAdapter {

    private final Runnable action;

    private boolean pressed;

    private boolean hovered;

    public RunOnClickAdapter(Runnable action) {
        this.action = action;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressed = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Press, drag out and release does nothing, but dragging back in before release still runs
        // the action. pressed is cleared after every release, so each release needs a fresh press.
        if (hovered && pressed) {
            action.run();
        }
        pressed = false;

    }

    @Override
    public void mouseEntered(MouseEvent e) {
        hovered = true;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        hovered = false;
    }

}
