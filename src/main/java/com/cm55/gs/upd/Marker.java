package com.cm55.gs.upd;

/** マーカーインターフェース */
interface Marker {
	// マーカーなので何もない
}
