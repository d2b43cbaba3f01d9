/*
 * Checks AndroidStage under Robolectric in one test. A new stage becomes the current stage only of
 * the thread that built it. A key event goes through the stage's keyEventSignal before it can
 * click the focused button. A touch reaches only the interactive box under it, and dispose clears
 * the current stage. Every listener appends to the shared log list, so the order of its entries
 * records the order in which the stage delivered events.
 */
package rs.lib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Platform;
import rs.lib.core.display.Stage;
import rs.lib.gl.f.Button;
import rs.lib.pixi.Container;
import rs.lib.pixi.RsMotionEvent;

@RunWith(RobolectricTestRunner.class)
public class AndroidStageTest {
    private final List<String> log = new ArrayList<>();

    @Test
    public void stageOfItsThreadTakesKeysAndTouches() throws Exception {
        Platform.init(RuntimeEnvironment.getApplication());
        AndroidStage stage = new AndroidStage(new AndroidRenderer());
        assertSame(stage, AndroidStage.Companion.getCurrent());
        // A one-element array lets the lambda pass its result out. It starts as the stage, so the
        // null check below shows that the other thread really overwrote it.
        Stage[] other = {stage};
        Thread thread = new Thread(() -> other[0] = AndroidStage.Companion.getCurrent());
        thread.start();
        // join waits for the other thread, so other[0] is read only after that thread has written
        // it.
        thread.join();
        assertNull(other[0]);

        // Enter clicks the focused button, unless a key listener consumed it first
        Button button = new Button();
        stage.addChild(button);
        button.onClick.add(e -> log.add("click"));
        stage.getUiManager().getFocusManager().setFocused(button);
        // consume is an array so that the listener lambda reads the value changed between the two
        // dispatches.
        boolean[] consume = {true};
        stage.keyEventSignal.add(e -> {
            log.add("key");
            ((KeyEventMessage) e).consumed = consume[0];
        });
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        // With consume true, dispatch still returns true but only "key" is logged. The second
        // dispatch, with consume false, also logs "click", which gives key, key, click.
        assertTrue(stage.dispatchKeyEvent(enter, 0));
        consume[0] = false;
        assertTrue(stage.dispatchKeyEvent(enter, 0));
        assertEquals(List.of("key", "key", "click"), log);

        // The boxes are 50 wide at x 0 and x 100, so a touch at x 120 falls inside far only
        // (100..150) and not near (0..50). The logged "far 0" is far's name with action 0, which
        // is MotionEvent.ACTION_DOWN.
        Container near = box(stage, "near", 0);
        Container far = box(stage, "far", 100);
        stage.dispatchMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 10, 0), 0);
        assertEquals(List.of("key", "key", "click", "far 0"), log);
        assertTrue(far.isHit());
        assertFalse(near.isHit());

        stage.dispose();
        assertNull(AndroidStage.Companion.getCurrent());
    }

    /**
     * Adds a 50 x 50 interactive container at this x to the stage. Its motion listener logs the
     * name and the RsMotionEvent action into the same log the key listeners use.
     */
    private Container box(Stage stage, String name, float x) {
        Container box = new Container();
        box.setX(x);
        box.setSize(50, 50);
        box.setInteractive(true);
        box.getOnMotion().add(e -> log.add(name + " " + ((RsMotionEvent) e).getAction()));
        stage.addChild(box);
        return box;
    }
}
