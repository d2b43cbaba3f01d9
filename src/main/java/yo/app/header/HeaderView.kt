package yo.app.header

import rs.lib.pixi.Container

/**
 * The header of the main screen, holding the location button.
 */
class HeaderView : Container()
