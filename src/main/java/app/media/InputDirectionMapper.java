package app.media;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Utility class for mapping input events to navigation and media command codes.
 *
 * Reads the d-pad hat axes of motion events and the key codes of key events.
 * The last mapped code is kept and returned when an event is not recognized.
 */
public class InputDirectionMapper {

    /**
     * Holds the last mapped code, so it carries across calls; it stays -1 until a recognized event
     * arrives.
     */
    int direction = -1;

    /**
     * Codes: 0 up, 1 left, 2 right, 3 down, 4 center, 5 play/pause, 6 fast forward, 7 rewind, 8
     * play, 9 pause, 10 back, 11 menu, 231 as is.
     */
    public int mapEvent(InputEvent event) {


        if (event instanceof MotionEvent) {
            MotionEvent motion = (MotionEvent) event;

            // Use hat axes for joystick d-pad input
            float dpadX = motion.getAxisValue(MotionEvent.AXIS_HAT_X);
            float dpadY = motion.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // Only exact -1 or 1 counts. X is tested before Y, so a diagonal maps to left or
            // right. A centered hat keeps the previous code.
            if (Float.compare(dpadX, -1f) == 0) {
                direction = 1; // LEFT
            } else if (Float.compare(dpadX, 1f) == 0) {
                direction = 2; // RIGHT
            } else if (Float.compare(dpadY, -1f) == 0) {
                direction = 0; // UP
            } else if (Float.compare(dpadY, 1f) == 0) {
                direction = 3; // DOWN
            }
        } else if (event instanceof KeyEvent) {
            KeyEvent key = (KeyEvent) event;

            // Any other key, or an event of another type, returns the previous code unchanged.
            if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                direction = 1;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                direction = 2;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                direction = 0;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                direction = 3;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                direction = 4; // CENTER PRESS
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_VOICE_ASSIST) {
                direction = KeyEvent.KEYCODE_VOICE_ASSIST; // key code passed through unchanged
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                direction = 5;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                direction = 6;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                direction = 7;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                direction = 8;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                direction = 9;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                direction = 10;
            } else if (key.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                direction = 11;
            }
        }

        return direction;
    }
}
