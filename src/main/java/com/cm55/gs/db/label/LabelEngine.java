/*
 * Common base of the realizers a label design hands out (LabelDesign.createDeviceFor and
 * createPreviewFor, LabelType.Spec.createLabelControlSpec): each kind adds its own render or
 * realize step.
 */
package com.cm55.gs.db.label;

/**
 * ラベル描画エンジンの基底
 */
public abstract class LabelEngine {
}
