// Stand-in for the GL engine, which is not rebuilt: the stage's sound manager, which plays nothing here.
package rs.lib.core.service.sound;

public interface SoundManager {
}
