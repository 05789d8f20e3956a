/*
 * Sorts app previews alphabetically by label, ignoring letter case.
 */
package com.drateto.chat

internal class AppPreviewLabelComparator : Comparator<HomeSelectedAppPreview> {
    override fun compare(a: HomeSelectedAppPreview, b: HomeSelectedAppPreview): Int {
        return compareValues(a.label.lowercase(), b.label.lowercase())
    }
}
