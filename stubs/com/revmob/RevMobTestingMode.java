// Stand-in for the RevMob ad SDK: its testing modes. Under WITHOUT_ADS no ad loads.
package com.revmob;

public enum RevMobTestingMode {
	WITH_ADS, WITHOUT_ADS, DISABLED
}
