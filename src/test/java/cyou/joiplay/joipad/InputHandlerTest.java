/*
 * Drives InputHandler with Robolectric-built key and motion events and records every listener call
 * in order. Each event gets a fake InputDevice, so the handler's checks on the source can be
 * exercised. The tests pin down how buttons go through the GamePad key map, how hat and stick axes
 * become D-pad presses and releases, and which events the handler leaves unhandled.
 */
package cyou.joiplay.joipad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cyou.joiplay.commons.model.GamePad;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
public class InputHandlerTest {

    /**
     * The source mask of a full gamepad device, used as the device of every motion event and of
     * most key events.
     */
    private static final int PAD =
            InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_JOYSTICK;

    /**
     * Each listener call is logged as "down N" or "up N", so one assertEquals checks the key
     * codes, their order and that no extra call was made.
     */
    private final List<String> calls = new ArrayList<>();
    private InputHandler handler;

    @Before
    public void setUp() {
        GamePad gamePad = new GamePad();
        gamePad.controllerKeyMap.put(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER);
        // Only BUTTON_A is mapped, to ENTER, so BUTTON_B shows how an unmapped code passes through
        // unchanged.
        handler = new InputHandler(gamePad);
        handler.setOnKeyDownListener(keyCode -> calls.add("down " + keyCode));
        handler.setOnKeyUpListener(keyCode -> calls.add("up " + keyCode));
    }

    /**
     * Attaches a built device with the given sources to the event through its Robolectric shadow,
     * giving X, Y, Z and RZ each a range of -1 to 1, and returns the same event.
     */
    private static <T extends InputEvent> T from(int sources, T event) {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(1).setSources(sources);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                MotionEvent.AXIS_RZ}) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
        }
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(builder.build());
        return event;
    }

    private static KeyEvent key(int sources, int action, int keyCode) {
        return from(sources, new KeyEvent(action, keyCode));
    }

    /**
     * Builds a one-pointer event from SOURCE_JOYSTICK that sets two axis values; every other axis
     * stays 0, so a hat test has zero stick input and a stick test has zero hat input.
     */
    private static MotionEvent motion(int action, int axisA, float a, int axisB, float b) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axisA, a);
        coords.setAxisValue(axisB, b);
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
        return from(PAD, event);
    }

    @Test
    public void gamepadButtonsAreMappedAndSent() {
        // A source of DPAD alone or JOYSTICK alone is accepted as well. Although 0 is passed as
        // the key code, the expected list shows that the event's own code reaches the listener,
        // mapped for BUTTON_A.
        assertTrue(handler.dispatchKeyEvent(
                key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(handler.onKeyDown(0,
                key(InputDevice.SOURCE_DPAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        assertTrue(handler.onKeyUp(0,
                key(InputDevice.SOURCE_JOYSTICK, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(List.of("down " + KeyEvent.KEYCODE_ENTER, "down " + KeyEvent.KEYCODE_BUTTON_B,
                "up " + KeyEvent.KEYCODE_ENTER), calls);
    }

    @Test
    public void hatGivesDpadKeys() {
        // The hat moves to UP (y = -1), then RIGHT, then centre. Moving from one direction to
        // another releases the old key before the new one is pressed.
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_HAT_X, 0f, MotionEvent.AXIS_HAT_Y, -1f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_HAT_X, 1f, MotionEvent.AXIS_HAT_Y, 0f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_HAT_X, 0f, MotionEvent.AXIS_HAT_Y, 0f)));
        assertEquals(List.of("down " + KeyEvent.KEYCODE_DPAD_UP, "up " + KeyEvent.KEYCODE_DPAD_UP,
                "down " + KeyEvent.KEYCODE_DPAD_RIGHT, "up " + KeyEvent.KEYCODE_DPAD_RIGHT), calls);
    }

    @Test
    public void directKeysSkipMapping() {
        // The int-only overloads send the code as given, so BUTTON_A arrives as BUTTON_A and not
        // as ENTER.
        handler.onKeyDown(KeyEvent.KEYCODE_BUTTON_A);
        handler.onKeyUp(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of("down " + KeyEvent.KEYCODE_BUTTON_A,
                "up " + KeyEvent.KEYCODE_BUTTON_A), calls);
    }

    @Test
    public void stickGivesDpadKeys() {
        // (0.8, 0.2) gives RIGHT because x has the larger magnitude. (-0.2, -0.9) gives UP, which
        // first releases RIGHT. (0, 0) releases UP.
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, 0.8f, MotionEvent.AXIS_Y, 0.2f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, -0.2f, MotionEvent.AXIS_Y, -0.9f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Y, 0f)));
        assertEquals(List.of("down " + KeyEvent.KEYCODE_DPAD_RIGHT,
                "up " + KeyEvent.KEYCODE_DPAD_RIGHT, "down " + KeyEvent.KEYCODE_DPAD_UP,
                "up " + KeyEvent.KEYCODE_DPAD_UP), calls);
    }

    @Test
    public void keysOutsideTheGamepadAreNotHandled() {
        // A keyboard source is refused even for a gamepad button code, and BACK and VOLUME_UP are
        // refused even from a gamepad. A null event also returns false, and no listener call is
        // made.
        assertFalse(handler.dispatchKeyEvent(key(InputDevice.SOURCE_KEYBOARD,
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(handler.dispatchKeyEvent(
                key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(handler.dispatchKeyEvent(
                key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(handler.dispatchKeyEvent(null));
        assertFalse(handler.onGenericMotionEvent(null));
        assertEquals(List.of(), calls);
    }

    @Test
    public void repeatedKeysAreConsumedSilently() {
        // ACTION_MULTIPLE is reported as handled but makes no listener call.
        assertTrue(handler.dispatchKeyEvent(
                key(PAD, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(List.of(), calls);
    }

    @Test
    public void eventsBeforeAnyListenerDoNotThrow() {
        // No listeners are set, so this passes as long as neither call throws, and the handler
        // still reports the key as handled.
        InputHandler bare = new InputHandler(new GamePad());
        assertTrue(bare.dispatchKeyEvent(key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        bare.onKeyUp(KeyEvent.KEYCODE_BUTTON_A);
    }

    @Test
    public void hatRules() {
        // The hat at (-1, 1) is a tie, so only DOWN is pressed and not LEFT. ACTION_UP releases
        // DOWN even though the axes are still off centre. A later centred MOVE with nothing held
        // is expected to return false.
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_DOWN,
                MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_UP,
                MotionEvent.AXIS_HAT_X, -1f, MotionEvent.AXIS_HAT_Y, 1f)));
        assertFalse(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_HAT_X, 0f, MotionEvent.AXIS_HAT_Y, 0f)));
        assertEquals(List.of("down " + KeyEvent.KEYCODE_DPAD_DOWN,
                "up " + KeyEvent.KEYCODE_DPAD_DOWN), calls);
    }

    @Test
    public void stickRules() {
        // (0.3, -0.7) presses UP. The expected list shows UP released once before LEFT, while 0.05
        // on both axes is still reported as handled. AXIS_Z at -0.9 gives LEFT, and ACTION_UP
        // releases LEFT despite that value.
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, 0.3f, MotionEvent.AXIS_Y, -0.7f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Y, -0.05f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE,
                MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Z, -0.9f)));
        assertTrue(handler.onGenericMotionEvent(motion(MotionEvent.ACTION_UP,
                MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Z, -0.9f)));
        assertEquals(List.of("down " + KeyEvent.KEYCODE_DPAD_UP, "up " + KeyEvent.KEYCODE_DPAD_UP,
                "down " + KeyEvent.KEYCODE_DPAD_LEFT, "up " + KeyEvent.KEYCODE_DPAD_LEFT), calls);
    }
}
