package rs.lib.android

import android.view.KeyEvent
import android.view.MotionEvent
import rs.lib.android.asset.AndroidAssetLoader
import rs.lib.core.display.InteractionManager
import rs.lib.core.display.Stage
import rs.lib.core.display.asset.AssetLoader
import rs.lib.core.service.sound.SoundManager
import rs.lib.core.service.ui.UiManager
import rs.lib.gl.sound.SoundManagerImpl
import rs.lib.gl.ui.UiFocusManagerImpl
import rs.lib.gl.ui.UiManagerImpl

/**
 * A stage belongs to the thread that constructs it, and getCurrent on that same thread returns it
 * until the stage is disposed.
 */
class AndroidStage(renderer: AndroidRenderer) : Stage(renderer) {
    protected var thread: Thread? = Thread.currentThread()

    init {
        // Registration keys on the creating thread, so a stage built on another thread is never
        // returned to this one.
        // The map is shared by all threads, so it is written under getCurrent's lock.
        synchronized(Companion) {
            stagesByThread.put(thread!!, this)
        }
    }

    override fun doDispose() {
        super.doDispose()
        // The entry is removed while thread still holds its key; after this, getCurrent on that
        // thread returns null.
        synchronized(Companion) {
            stagesByThread.remove(thread)
        }
        thread = null
    }

    override fun createInteractionManager(): InteractionManager {
        return AndroidInteractionManager(this)
    }

    override fun createAssetLoader(): AssetLoader {
        return AndroidAssetLoader(renderer as AndroidRenderer)
    }

    override fun createAssetManager(): UiManager {
        return UiManagerImpl(this)
    }

    override fun createSoundManager(): SoundManager {
        return SoundManagerImpl(this)
    }

    fun dispatchKeyEvent(event: KeyEvent, time: Long): Boolean {
        val m = KeyEventMessage(event, time)
        keyEventSignal.dispatch(m)
        // Signal listeners see the key first, and the focus manager handles it only when no
        // listener has consumed it.
        return if (m.consumed) true else (uiManager.focusManager as UiFocusManagerImpl).processKeyEvent(m)
    }

    fun dispatchMotionEvent(event: MotionEvent, time: Long) {
        val m = MotionEventMessage(event, time)
        (interactionManager as AndroidInteractionManager).processMotionEvent(m, time)
    }

    companion object {
        // Each stage is registered under the thread that created it
        private val stagesByThread = HashMap<Thread, Stage>()

        @Synchronized
        fun getCurrent(): Stage? {
            return stagesByThread[Thread.currentThread()]
        }
    }
}
