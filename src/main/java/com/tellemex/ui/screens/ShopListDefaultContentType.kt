package com.tellemex.ui.screens

// Default content type for the category row items: none.

object ShopListDefaultContentType : (Any?) -> Nothing? {
  /**
   * Always answers null, so every item shares one unspecified content type.
   */
  override fun invoke(item: Any?): Nothing? {
    // A null answer puts every item in one content type, so any item's layout can be reused for
    // any other.
    return null
  }
}
