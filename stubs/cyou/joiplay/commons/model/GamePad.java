// Stand-in for the GamePad model of the separate commons library, which no registry serves.
// It holds only the member that InputHandler reads.
package cyou.joiplay.commons.model;

import java.util.HashMap;
import java.util.Map;

public class GamePad {

    /**
     * Maps a controller's key code to the key code sent to the listeners.
     */
    public Map<Integer, Integer> controllerKeyMap = new HashMap<>();
}
