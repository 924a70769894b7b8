/*
 * The control parameters of a label design, read from its control section. Each output kind has
 * its own (GeneralLabelControl, SbplLabelControl, EscPosLabelControl) and its printer casts to it.
 */
package com.cm55.gs.db.label;

/**
 * ラベル制御パラメータ
 */
public interface LabelControl {
}
