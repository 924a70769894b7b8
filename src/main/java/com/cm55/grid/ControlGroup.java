/*
 * Groups several CustomControls so the group can be checked as one. A single listener is shared by
 * all of them, so any control's modification re-runs isValid over the whole group and passes the
 * result to the applyValidity hook. isValid is true only if every control is valid, and isModified
 * is true if any control is modified. For an empty array, isValid returns true and isModified
 * returns false.
 */
package com.cm55.grid;

/**
 * 複数のControlとグルーピングするクラス。
 * 
 */
public class ControlGroup {

	protected CustomControl controls[];
	
	public ControlGroup(CustomControl[] controls) {
		this.controls = controls;
		// One listener instance serves every control. Each notification re-validates the whole
		// group rather than only the control that changed.
		CustomControl.ModifiedListener listener = new CustomControl.ModifiedListener() {
			@Override
			public void onModified(CustomControl c) {
				onControlChanged(c);
			}
		};
		for (int i = 0; i < controls.length; i++) {
			controls[i].addModifiedListener(listener);
		}
	}

	protected void onControlChanged(CustomControl c) {
		applyValidity(isValid());
	}
	
	/**
	 * Hook that receives the combined validity after each change. It does nothing here, so
	 * subclasses override it, for example to enable a button.
	 */
	protected void applyValidity(boolean sane) {}
	
	public boolean isValid() {
		for (int i = 0; i < controls.length; i++) {
			if (!controls[i].isValid()) return false;
		}
		return true;
	}
	
	public boolean isModified() {
		for (int i = 0; i < controls.length; i++) {
			if (controls[i].isModified()) return true;
		}
		return false;
	}
}
