/*
 * Identifies the ad service that awarded points; OBVOVEL is its only value.
 */
package com.obvovel.AdSystem;

public enum ADSERVICES
{
	OBVOVEL
}
