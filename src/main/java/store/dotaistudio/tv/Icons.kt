/*
 * Names the material icons the screens draw, by the role each plays in this app.
 */
package store.dotaistudio.tv

import androidx.compose.material.icons.Icons as Material
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each role is a getter that returns a Material rounded icon. Callers name an icon by the job it
 * does here, such as clock or fill, not by its Material name. Changing the artwork for a role
 * changes only that getter and leaves every call site alone.
 */
object Icons {
    /**
     * Pairs with forward10 as the ten-second skip controls; the role back10 draws the Replay10
     * artwork.
     */
    val back10: ImageVector get() = Material.Rounded.Replay10
    val calendar: ImageVector get() = Material.Rounded.CalendarMonth
    val check: ImageVector get() = Material.Rounded.Check
    /**
     * The clock role draws the History artwork, not a clock face.
     */
    val clock: ImageVector get() = Material.Rounded.History
    val close: ImageVector get() = Material.Rounded.Close
    val down: ImageVector get() = Material.Rounded.KeyboardArrowDown
    /**
     * fill and fit are the two scaling choices, drawn with the Fullscreen and FitScreen artwork.
     */
    val fill: ImageVector get() = Material.Rounded.Fullscreen
    val fit: ImageVector get() = Material.Rounded.FitScreen
    val forward10: ImageVector get() = Material.Rounded.Forward10
    val grid: ImageVector get() = Material.Rounded.GridView
    /**
     * heart and heartOutline are a filled and an outlined form of the same mark, for a state that
     * is either on or off.
     */
    val heart: ImageVector get() = Material.Rounded.Favorite
    val heartOutline: ImageVector get() = Material.Rounded.FavoriteBorder
    val home: ImageVector get() = Material.Rounded.Home
    /**
     * left and right are plain chevrons, not the auto-mirrored kind, so they point the same way in
     * every layout direction.
     */
    val left: ImageVector get() = Material.Rounded.ChevronLeft
    /**
     * list, mute and volume come from the AutoMirrored set, which flips the artwork in
     * right-to-left layouts; the other roles draw the same either way.
     */
    val list: ImageVector get() = Material.AutoMirrored.Rounded.List
    /**
     * mute and volume are the off and on forms of the sound control.
     */
    val mute: ImageVector get() = Material.AutoMirrored.Rounded.VolumeOff
    val next: ImageVector get() = Material.Rounded.SkipNext
    val pause: ImageVector get() = Material.Rounded.Pause
    val pip: ImageVector get() = Material.Rounded.PictureInPictureAlt
    val play: ImageVector get() = Material.Rounded.PlayArrow
    val previous: ImageVector get() = Material.Rounded.SkipPrevious
    val right: ImageVector get() = Material.Rounded.ChevronRight
    val search: ImageVector get() = Material.Rounded.Search
    val settings: ImageVector get() = Material.Rounded.Settings
    val subtitles: ImageVector get() = Material.Rounded.Subtitles
    val tv: ImageVector get() = Material.Rounded.Tv
    val volume: ImageVector get() = Material.AutoMirrored.Rounded.VolumeUp
}
