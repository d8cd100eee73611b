package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the wheel widget library's text adapter: it names the item layout and text view and
 * gives the wheel the texts of its items.
 */
public abstract class AbstractWheelTextAdapter {

	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public CharSequence getItemTextAt(int index) {
		return getItemText(index);
	}
}
