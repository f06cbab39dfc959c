/*
 * Stand-in for the JSR-135 VideoControl interface, which no registry serves. It holds only the
 * members Mime calls; the host's players return no such control, so Mime's video branch is skipped.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
