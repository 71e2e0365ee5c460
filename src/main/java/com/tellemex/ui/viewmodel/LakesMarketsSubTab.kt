/*
 * Four sub-tab values; reordering them changes their ordinals and iteration order.
 */
package com.tellemex.ui.viewmodel

enum class LakesMarketsSubTab {
    LAKES,
    MARKETS,
    ROD_LICENCE,
    TIDES
}
