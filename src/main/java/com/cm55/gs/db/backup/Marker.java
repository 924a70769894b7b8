package com.cm55.gs.db.backup;

/**
 * マーカーインターフェース。
 *
 */
interface Marker {

}
