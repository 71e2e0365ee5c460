/*
 * Adapts a per-item span function into the scope-and-index form a lazy grid expects. The scope is
 * passed through unchanged.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ShopGridSpanMapper<T>(
  private val span: (LazyGridItemSpanScope?, T) -> GridItemSpan,
  private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, items[index])
  }
}
