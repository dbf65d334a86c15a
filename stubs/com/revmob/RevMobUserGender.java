// Stand-in for the RevMob ad SDK: the user's gender.
package com.revmob;

public enum RevMobUserGender {
	FEMALE, MALE, UNDEFINED
}
