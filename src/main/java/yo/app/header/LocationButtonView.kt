package yo.app.header

import rs.lib.gl.f.Button
import rs.lib.pixi.Sprite
import rs.lib.pixi.TextField

/**
 * The header's location button: the title of the location on its label, its subtitle below, and
 * the geo arrow and search icons.
 */
class LocationButtonView(val header: HeaderView) : Button() {
    var supportsRtl = false
    var paddingLeft = 0
    var arrowIcon: Sprite? = null
    var searchIcon: Sprite? = null
    val subtitleField = TextField()

    init {
        getContent().addChild(subtitleField)
    }

    fun setText(text: String?) = setTitle(text)

    fun setTitle(title: String?) {
        label.setText(title)
    }

    fun setSubtitle(subtitle: String?) {
        subtitleField.setText(subtitle)
        subtitleField.setVisible(subtitle != null)
    }
}
