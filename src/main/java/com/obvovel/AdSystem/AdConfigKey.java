/*
 * Fixed set of keys for looking up ad-service configuration values.
 */
package com.obvovel.AdSystem;

public enum AdConfigKey
{
	OBVOVEL_APPID,
	TAPJOY_APPID,
	TAPJOY_SECRETKEY,
	FLURRY_APPID
}
