/*
 * Turns Android controller input into key-down and key-up callbacks. Key events from gamepad,
 * D-pad or joystick sources go through processKeyEvent, which skips system keys, remaps codes
 * through the GamePad's controllerKeyMap and forwards them. Generic motion events try the hat path
 * first and fall back to the stick path, each reducing axis values to a single D-pad key code,
 * which is not remapped. mHatKey and mStickKey remember what each path pressed, so a later change
 * of direction or a return to centre sends the matching key-up.
 */
package cyou.joiplay.joipad;

import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cyou.joiplay.commons.model.GamePad;
import cyou.joiplay.joipad.util.DirectionUtils;

public class InputHandler {

    /**
     * Listeners start as no-op lambdas, so callbacks need no null check until a caller replaces
     * them.
     */
    private OnKeyDownListener mOnKeyDownListener = keyCode -> {};
    private OnKeyUpListener mOnKeyUpListener = keyCode -> {};
    private GamePad mGamePad;
    // The D-pad key that the hat, and the stick, last pressed and has not released yet.
    private Integer mHatKey;
    private Integer mStickKey;

    public InputHandler(GamePad gamePad) {
        mGamePad = gamePad;
    }

    /**
     * Reduces a stick position to one D-pad key via DirectionUtils.getDir. Returns true when it
     * pressed or released a key, and false only when the stick is at rest and nothing was held.
     */
    private boolean applyJoystickMovement(int action, float x, float y) {
        Integer keyCode = null;
        DirectionUtils.Direction direction = DirectionUtils.getDir(x, y, false);

        // Any direction not listed here leaves keyCode null, which is handled the same as rest.
        switch (direction) {
            case UP:
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case DOWN:
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case RIGHT:
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case LEFT:
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        }

        // A stick that leaves its direction, or comes to rest, releases the key it pressed.
        if (mStickKey != null && !mStickKey.equals(keyCode)) {
            mOnKeyUpListener.onKeyUp(mStickKey);
            mStickKey = null;
            // Moving from UP to RIGHT sends key-up for UP and then falls through to press RIGHT;
            // only a move to rest returns here.
            if (keyCode == null) return true;
        }

        if (keyCode == null) {
            return false;
        }

        // Each MOVE while held sends key-down again, so listeners see repeated downs for one held
        // direction.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mOnKeyDownListener.onKeyDown(keyCode);
                mStickKey = keyCode;
                break;
            case MotionEvent.ACTION_UP:
                mOnKeyUpListener.onKeyUp(keyCode);
                mStickKey = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                mOnKeyUpListener.onKeyUp(keyCode);
                mStickKey = null;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Gives the axis value only when its magnitude exceeds the device's flat range, else 0: with
     * flat 0.1, a value of 0.05 gives 0 and -0.6 gives -0.6. An axis the device doesn't report for
     * this source also gives 0.
     */
    private float centeredAxis(MotionEvent event, int axis) {
        InputDevice.MotionRange range = event.getDevice().getMotionRange(axis, event.getSource());
        if (range == null) return 0;
        float flat = range.getFlat();

        float value = event.getAxisValue(axis);
        if (Math.abs(value) > flat) {
            return value;
        }

        return 0f;
    }

    /**
     * Takes the first of X, hat X and Z that is outside its flat range, so the left stick wins
     * when several move at once.
     */
    private float getJoystickX(MotionEvent event) {
        float x = centeredAxis(event, MotionEvent.AXIS_X);
        if (x == 0f) x = centeredAxis(event, MotionEvent.AXIS_HAT_X);
        if (x == 0f) x = centeredAxis(event, MotionEvent.AXIS_Z);
        return x;
    }

    /**
     * Same order as the X lookup: Y, then hat Y, then RZ.
     */
    private float getJoystickY(MotionEvent event) {
        float y = centeredAxis(event, MotionEvent.AXIS_Y);
        if (y == 0f) y = centeredAxis(event, MotionEvent.AXIS_HAT_Y);
        if (y == 0f) y = centeredAxis(event, MotionEvent.AXIS_RZ);
        return y;
    }

    /**
     * Codes absent from the map pass through unchanged.
     */
    private int getMappedKey(int keyCode) {
        return mGamePad.controllerKeyMap.containsKey(keyCode) ?
                mGamePad.controllerKeyMap.get(keyCode) :
                keyCode;
    }

    private boolean isAnbernic(InputEvent event) {
        return event.getDevice().getName().contentEquals("retrogame_joypad");
    }

    /**
     * Every bit of source must be among the device's sources; an event with no device counts as
     * having no sources.
     */
    private boolean isSource(final InputEvent event, final int source) {
        int devSources = 0;
        final InputDevice device = event.getDevice();
        if (device != null) {
            devSources = device.getSources();
        }

        return ((devSources & source) == source);
    }

    private boolean processKeyEvent(KeyEvent event) {

        // Only handle keys from a gamepad, dpad or joystick
        if (isSource(event, InputDevice.SOURCE_GAMEPAD) ||
            isSource(event, InputDevice.SOURCE_DPAD) ||
            isSource(event, InputDevice.SOURCE_JOYSTICK)) {
            // Handled keys should not bubble up the view hierarchy
        } else {
            // Returning false lets Android handle input from other sources.
            return false;
        }

        int keyCode = event.getKeyCode();

        // Do not process some keys
        if (keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_HOME ||
            keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_POWER) {

            // These keys are left to the system and never reach the listeners.
            return false;
        }

        Log.d("InputHandler", "processKeyEvent: " + keyCode);

        // Remapping runs after the system-key filter, so a code mapped onto BACK or HOME still
        // reaches the listener.
        keyCode = getMappedKey(keyCode);

        // ACTION_MULTIPLE is consumed with no callback; every event that gets this far returns
        // true.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                mOnKeyDownListener.onKeyDown(keyCode);
                break;

            case KeyEvent.ACTION_MULTIPLE:
                break;

            case KeyEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOnKeyUpListener.onKeyUp(keyCode);
                break;
        }

        return true;
    }

    /**
     * This and the two-argument onKeyDown and onKeyUp ignore any separate key code and read
     * everything from the event.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event != null && processKeyEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        // The joystick path runs only when the hat path returns false: the device lacks a D-pad
        // source, or the hat is centred with no key held.
        boolean handled = event != null && processDPadEvent(event);
        return handled || event != null && processJoystickEvent(event);
    }

    /**
     * Calls the listener directly, skipping the source filter and the key map.
     */
    public void onKeyDown(int keyCode) {
        mOnKeyDownListener.onKeyDown(keyCode);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return event != null && processKeyEvent(event);
    }

    public void onKeyUp(int keyCode) {
        mOnKeyUpListener.onKeyUp(keyCode);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return event != null && processKeyEvent(event);
    }

    /**
     * Reads device sources here, while processJoystickEvent checks the event's own source bits.
     */
    public boolean processDPadEvent(MotionEvent event) {
        // Check that input comes from a device with DPAD keys.
        int devSources = 0;
        InputDevice device = event.getDevice();
        if (device != null) {
            devSources = device.getSources();
        }
        if ((devSources & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) {
            return false;
        }

        // Get the state of the DPAD "axis".
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        Log.d("InputHandler", "processDPadEvent: null");

        Integer keyCode = null;

        // Only exact values of -1 or 1 count, and vertical is checked first, so hatX 1 with hatY
        // -1 gives UP.
        if (Float.compare(hatY, -1f) == 0) {
            keyCode = KeyEvent.KEYCODE_DPAD_UP;
        } else if (Float.compare(hatY, 1f) == 0) {
            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (Float.compare(hatX, -1f) == 0) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (Float.compare(hatX, 1f) == 0) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }

        // A hat that leaves its direction, or is centred, releases the key it pressed.
        if (mHatKey != null && !mHatKey.equals(keyCode)) {
            mOnKeyUpListener.onKeyUp(mHatKey);
            mHatKey = null;
            if (keyCode == null) return true;
        }

        // Returning false here, when the hat is centred and held no key, lets onGenericMotionEvent
        // try the joystick path.
        if (keyCode == null) {
            return false;
        }

        // Other actions press nothing but still return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mOnKeyDownListener.onKeyDown(keyCode);
                mHatKey = keyCode;
                break;
            case MotionEvent.ACTION_UP:
                mOnKeyUpListener.onKeyUp(keyCode);
                mHatKey = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                mOnKeyUpListener.onKeyUp(keyCode);
                mHatKey = null;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Returns what applyJoystickMovement reports for allowed actions.
     */
    public boolean processJoystickEvent(MotionEvent event) {
        // Check that the event came from a joystick since a generic motion event could be any kind of motion.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                && (event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                && (event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) {
            return false;
        }

        // Other actions, such as hover, return false and leave mStickKey as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_PRESS:
                break;
            default:
                return false;
        }

        return applyJoystickMovement(event.getAction(), getJoystickX(event), getJoystickY(event));
    }

    /**
     * A key held across a listener change sends its key-up to the new listener.
     */
    public void setOnKeyDownListener(OnKeyDownListener onKeyDownListener) {
        this.mOnKeyDownListener = onKeyDownListener;
    }

    public void setOnKeyUpListener(OnKeyUpListener onKeyUpListener) {
        this.mOnKeyUpListener = onKeyUpListener;
    }

    /**
     * Key events deliver the remapped code; hat and stick events deliver a D-pad code.
     */
    public interface OnKeyDownListener {
        void onKeyDown(int keyCode);
    }

    public interface OnKeyUpListener {
        void onKeyUp(int keyCode);
    }
}
