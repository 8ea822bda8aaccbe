/*
 * Pairs a site entry with a selected flag, exposing the entry's display name and API name as its
 * name and id.
 */
package com.lanvolix.snow;

public class SkiFieldSelection
{
	boolean selected;
	SiteEntry skiField;
	
	public SkiFieldSelection(SiteEntry skiField, boolean selected)
	{
		this.skiField = skiField;
		this.selected = selected;
	}
	
	public String getDisplayName()
	{
		return skiField.displayName;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public String getId() {
		return skiField.apiName;
	}
	
	public boolean isSelected()
	{
		return this.selected;
	}
}
