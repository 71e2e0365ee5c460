/*
 * Lists the four sub-tab choices: discover, shop, live and anglers.
 */
package com.tellemex.ui.viewmodel

enum class DiscoverSubTab { DISCOVER, SHOP, LIVE, ANGLERS }
