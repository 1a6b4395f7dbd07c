/*
 * Pairs a Media3 track group and index with a label and selection flag.
 */
package store.dotaistudio.tv

import androidx.media3.common.TrackGroup

data class TrackChoice(
    val group: TrackGroup,
    val index: Int,
    val label: String,
    val isSelected: Boolean,
)
