/*
 * Server calls these from its worker threads; request and download IDs come from one counter.
 */
package com.obvovel.AdSystem;

public interface ServerListener
{
	void ServerResponce(int RequestID, String responce);
	void ServerFail(int RequestID, Exception error);
	void DownloadProgress(int fileID, int progress);
	void DownloadFailed(int fileID, String message);
	void DownloadCompleted(int fileID, String path);
}
