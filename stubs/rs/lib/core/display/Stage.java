// Stand-in for the GL engine, which is not rebuilt: the root of the display tree, which nothing draws.
package rs.lib.core.display;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import rs.lib.core.display.asset.AssetLoader;
import rs.lib.core.service.sound.SoundManager;
import rs.lib.core.service.ui.UiManager;
import rs.lib.g.Signal;
import rs.lib.l.b.Event;
import rs.lib.l.c.b.StageContext;
import rs.lib.pixi.Container;

/**
 * Objects added to the stage, directly or through their parents, are initialized and told
 * doStageAdded. The key events of the host are dispatched on keyEventSignal.
 */
public abstract class Stage extends Container {
    public final Signal<Event> keyEventSignal = new Signal<>();
    private final Renderer myRenderer;
    private final Style myStyle = new Style();
    private final StageContext myStageContext = new StageContext(this);
    private final InteractionManager myInteractionManager;
    private final AssetLoader myAssetLoader;
    private final UiManager myUiManager;
    private final SoundManager mySoundManager;

    public Stage(Renderer renderer) {
        myRenderer = renderer;
        myInteractionManager = createInteractionManager();
        myAssetLoader = createAssetLoader();
        myUiManager = createAssetManager();
        mySoundManager = createSoundManager();
    }

    protected abstract InteractionManager createInteractionManager();

    protected abstract AssetLoader createAssetLoader();

    protected abstract UiManager createAssetManager();

    protected abstract SoundManager createSoundManager();

    @Override
    public Stage getStage() {
        return this;
    }

    public Renderer getRenderer() {
        return myRenderer;
    }

    public Style getStyle() {
        return myStyle;
    }

    public StageContext getStageContext() {
        return myStageContext;
    }

    public InteractionManager getInteractionManager() {
        return myInteractionManager;
    }

    public UiManager getUiManager() {
        return myUiManager;
    }

    /**
     * The look that the controls share: the screen density and named values, "color" (an RGB int)
     * and "alpha" at first. onChange is dispatched when a value is set.
     */
    public static class Style {
        public float density = Resources.getSystem().getDisplayMetrics().density;
        public final Signal<Event> onChange = new Signal<>();
        private final Map<String, Number> myValues = new HashMap<>(Map.of("color", 0xffffff, "alpha", 1f));

        public int getInt(String name) {
            return myValues.get(name).intValue();
        }

        public float getFloat(String name) {
            return myValues.get(name).floatValue();
        }

        public void set(String name, Number value) {
            myValues.put(name, value);
            onChange.dispatch(new Event(Event.CHANGE));
        }
    }
}
