package com.lanvolix.snow;

/**
 * One ski field of assets/snowapi.json; island is "NorthIsland" or "SouthIsland". Lists show
 * displayName, and sorting is by name.
 */
public class SiteEntry implements Comparable<SiteEntry>
{
	public String apiName;
	public String name;
	public String island;
	public String displayName;

	public SiteEntry(String apiName, String name, String island)
	{
		this.apiName = apiName;
		this.name = name;
		this.island = island;
		// Starts equal to name; sorting uses name only, so changing displayName never changes the
		// order.
		this.displayName = name;
	}

	@Override
	public int compareTo(SiteEntry other)
	{
		return name.compareTo(other.name);
	}
}
