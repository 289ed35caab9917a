/*
 * Callbacks an ad system uses to report earned points, ad-screen visibility, invite results,
 * package download progress and failures, and interstitial permission.
 */
package com.obvovel.AdSystem;

public interface AdSystemListener
{
	void AdSystemPoints(ADSERVICES service, int points);
	void onShowAdScreen();
	void onDismissAdScreen();
	void inviteResponce(String message, int error, int points);
	void PackageProgress(int ID, int bytes);
	void PackageDone(int ID, String path);
	void PackageFail(int ID, String error);
	void CustomInterstitialFail();
	boolean canShowInterstitial();
}
