package com.pribevan.mars.region;

public class RegionFlags
{
	/* Maps a region code to its bit flag; unknown codes give 0. */
	public static int getRegionFlag(String region)
	{
		int flags = 0;
		
		// A null region throws NullPointerException here. Each known code maps to its own single
		// bit.
		switch (region)
		{
			case "HK":
				flags = 2;
				break;
				
			case "SG":
				flags = 8;
				break;
				
			case "TW":
				flags = 1;
				break;
			
			case "MY":
				flags = 16;
				break;
				
			case "ID":
				flags = 64;
				break;
				
			case "TH":
				flags = 32;
				break;
				
			case "VN":
				flags = 128;
				break;
	
			default:
				break;
		}
		
		return flags;
	}
}
