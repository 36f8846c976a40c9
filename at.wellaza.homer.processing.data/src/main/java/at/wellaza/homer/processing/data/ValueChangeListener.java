/*
 * Single callback passing old and new values as primitive doubles, never null.
 */
package at.wellaza.homer.processing.data;

public interface ValueChangeListener {

	public void onValueChanged(double oldValue, double newValue);

}
