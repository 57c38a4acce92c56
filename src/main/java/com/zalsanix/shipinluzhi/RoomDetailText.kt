/*
 * Formats a room as its court number followed by its subtitle text.
 */
package com.zalsanix.shipinluzhi

private object RoomDetailText : (LiveApi.Room) -> CharSequence {
        override fun invoke(r: LiveApi.Room): CharSequence =
            "第 ${r.court} 号场 ${r.subtitle()}"
    }
