package com.bm.common.view;

/**
 * Told which entry of an ActionSheet was tapped.
 */
public interface ActionSheetListener {

	/**
	 * index is the position in the list given to the constructor; cancel is never reported.
	 */
	void didClickButtonAtIndex(ActionSheet sheet, int index);

}
