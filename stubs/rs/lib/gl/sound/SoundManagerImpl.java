// Stand-in for the GL engine, which is not rebuilt: the stage's sound manager, which plays nothing here.
package rs.lib.gl.sound;

import rs.lib.core.display.Stage;
import rs.lib.core.service.sound.SoundManager;

public class SoundManagerImpl implements SoundManager {
    public SoundManagerImpl(Stage stage) {
    }
}
