package com.cm55.grid;

/**
 * マーカーインターフェース。
 */
public interface Marker {
}
