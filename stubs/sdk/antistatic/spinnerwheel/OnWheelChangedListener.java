/*
 * Stand-in for the android-spinnerwheel widget library (antistatic.spinnerwheel), written for
 * this project: told when a wheel's current item changes.
 */
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
