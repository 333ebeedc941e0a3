/*
 * Downloads one chapter's audio from its URL into a local file, stores that file's path in the
 * database, and reports progress to an optional listener. download first clears any earlier file
 * for the chapter. It then encodes and transforms the URL, gets a connector from BizFactory,
 * checks the content length against free SD card space, and copies the stream in chunks. After
 * each chunk it checks the listener's needStop and the flag that stop() sets. Exceptions go to
 * procException, which deletes the file and reports an error code, and the finally block closes
 * the output stream and the connector.
 */
package com.briderix.tingshubao.biz.impl;

import android.content.Context;

import com.briderix.tingshubao.beans.CfgBookBean;
import com.briderix.tingshubao.beans.CfgBookItemBean;
import com.briderix.tingshubao.biz.BizFactory;
import com.briderix.tingshubao.biz.ifs.IAudioConnector;
import com.briderix.tingshubao.biz.ifs.IUrlAudioDownloader;
import com.briderix.tingshubao.utils.CommonUtil;
import com.briderix.tingshubao.utils.Constants;
import com.briderix.tingshubao.utils.DBHandler;
import com.briderix.tingshubao.utils.LogUtil;
import com.briderix.tingshubao.utils.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * The default implements of UrlAudioDownloaderImpl
 * 
 * @see IUrlAudioDownloader
 * 
 */
public class UrlAudioDownloaderImpl implements IUrlAudioDownloader {
	private static final String TAG="UrlAudioDownloaderImpl";
	
	private DownloadStatusListener mDownloadStatusListener=null;
	/**
	 * Volatile so that a stop() call from another thread is seen by the copy loop.
	 */
	private volatile boolean mStop=false;
	@Override
	public void download(Context context, CfgBookBean bookInfo,
			CfgBookItemBean chapterInfo) {
		// If any argument is null, nothing is touched and only ERR_PARAM_WRONG is reported.
		if(null!=context&&null!=bookInfo&&null!=chapterInfo){
			//删除原来已经下载的文件
			DBHandler dbHandler=DBHandler.getInstance(context);
			String filePath=dbHandler.getDownloadedAudioFilePath(bookInfo, chapterInfo);
			// The old file is deleted and its stored path cleared, so it is not reported as
			// downloaded unless this download completes.
			if(!CommonUtil.isEmpty(filePath)){
				File file=new File(filePath);
				if(file.exists()){
					file.delete();
				}
				dbHandler.updateDownloadedAudioPath(bookInfo, chapterInfo, "");
			}
			if(null!=mDownloadStatusListener){
				mDownloadStatusListener.onPrepare();
			}
			FileOutputStream fileOutputStream = null;
			InputStream inputStream=null;
			IAudioConnector iAudioConnector=null;
			try {
				// For example, book id 12 and item id 3 give "12w3.tsb" under the app file path.
				filePath=CommonUtil.getAppFilePath()+bookInfo.getBookId()+"w"+chapterInfo.getItemId()+".tsb";
				LogUtil.d(TAG,"Download file path : "+filePath);
				String url=NetUtil.encode(chapterInfo.getAudioUrl(), "UTF-8");
				LogUtil.d(TAG,"encodedUrl : "+url);
				url=NetUtil.transformUrl(url);
				LogUtil.d(TAG,"transformUrl : "+url);
				// A null connector means no connector handles this URL, so ERR_UNKNOW is reported.
				iAudioConnector=BizFactory.getIAudioConnector(url);

				if(null==iAudioConnector){
					LogUtil.w(TAG,"No AudioConnector can connect audio resource. URL : "+url);
					if(null!=mDownloadStatusListener){
						mDownloadStatusListener.onError(Constants.ERR_UNKNOW);
					}
				}else{
					inputStream=iAudioConnector.getInputStream();
					if(null==inputStream){
						if(null!=mDownloadStatusListener){
							mDownloadStatusListener.onError(Constants.ERR_UNKNOW);
						}
					}else{
						int totalNum = iAudioConnector.getContentLength();
						LogUtil.d(TAG, "Total size : "+totalNum);
						long sdcardFreeSize=CommonUtil.getSdcardFreeSize();

						// An unknown length (-1) is below any free size, so it passes this check.
						if(totalNum>sdcardFreeSize){
							LogUtil.w(TAG,"Sdcard no space to save book file.");
							if(null!=mDownloadStatusListener){
								mDownloadStatusListener.onError(Constants.ERR_SDCARD_FILL);
							}
						}else{
							byte[] bytes = new byte[Constants.CACHE_SIZE];
							int lengthRead = 0;
							int curTotal = 0;
							File file=new File(filePath);
							// Deleting before creating makes sure the copy starts from an empty
							// file.
							file.delete();
							file.createNewFile();
							fileOutputStream= new FileOutputStream(file);
							
							while ((lengthRead = inputStream.read(bytes)) != -1) {
								curTotal += lengthRead;
								fileOutputStream.write(bytes, 0, lengthRead);
								if(null!=mDownloadStatusListener&&totalNum>0){
									// The long cast keeps the multiplication from overflowing:
									// with curTotal 30,000,000 and totalNum 60,000,000, the
									// product 3,000,000,000 exceeds the int maximum, but as a long
									// it gives 50. When totalNum is 0 or less, this is skipped, so
									// there is no division by zero.
									mDownloadStatusListener.onUpdateProgress((int)((long)curTotal*100/totalNum));
								}
								// On stop, the partial file is deleted and no listener callback is
								// sent. The finally block still closes the streams.
								if((null!=mDownloadStatusListener&&
										mDownloadStatusListener.needStop())||
										mStop){//停止下载
									LogUtil.d(TAG,"Stop download.");
									file.delete();
									return;
								}
							}
							LogUtil.d(TAG,"total size : "+totalNum+", receive size : "+curTotal);
							// A stream that ends early leaves a short file; throwing here sends it
							// to the Throwable handler, which deletes it and reports error 0. An
							// unknown length (-1) is not checked.
							if(totalNum>=0&&totalNum!=curTotal){
								//文件大小不对，删除文件
								file=new File(filePath);
								file.deleteOnExit();
								throw new Exception("File size error, total size : "+totalNum+", receive size : "+curTotal);
							}
							
							// The path is stored only after the size check passes, so a short file
							// is never recorded.
							dbHandler.updateDownloadedAudioPath(bookInfo,
									chapterInfo, filePath);
							if(null!=mDownloadStatusListener){
								mDownloadStatusListener.onDownloadComplete(filePath);
							}
						}
					}
				}
			} catch (SocketTimeoutException e) {
				LogUtil.e(TAG, "Download audio file error.",e);
				// Timeouts get their own error code. All other failures fall through to
				// ERR_UNKNOW.
				procException(filePath,Constants.ERR_SOCKET_TIME_OUT);
			} catch (Throwable e) {
				LogUtil.e(TAG, "Download audio file error.",e);
				procException(filePath,Constants.ERR_UNKNOW);
			} finally{
				// Errors during flush or close are only logged and never reach the listener.
				try{
					if(null!=fileOutputStream){
						fileOutputStream.flush();
						fileOutputStream.close();						
					}
					if(null!=iAudioConnector){
						iAudioConnector.close();
					}
				}catch(Throwable e){
					LogUtil.w(TAG,"Release resource error.");
				}
			}
		}else{
			if(null!=mDownloadStatusListener){
				mDownloadStatusListener.onError(Constants.ERR_PARAM_WRONG);
			}
		}
	}
	
	/**
	 * The file at filePath is deleted before the listener hears the error, so a failed download
	 * leaves no file behind.
	 */
	private void procException(String filePath,int error){
		File file=new File(filePath);
		file.delete();
		if(null!=mDownloadStatusListener){
			mDownloadStatusListener.onError(error);
		}
	}

	@Override
	public void stop() {
		// This only sets the flag. The loop reacts after its next chunk is written.
		mStop=true;
	}

	@Override
	public void setDownloadStatusListener(
			DownloadStatusListener downloadStatusListener) {
		mDownloadStatusListener=downloadStatusListener;
	}

}
