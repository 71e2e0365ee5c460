package com.tellemex.ui.screens

// Default content type for the marketplace grid items: none.

object ShopGridDefaultContentType : (Any?) -> Nothing? {
  /**
   * Always answers null, so every grid item shares one unspecified content type.
   */
  override fun invoke(item: Any?): Nothing? {
    // A null answer puts every grid item in one content type, so any item's layout can be reused
    // for any other.
    return null
  }
}
