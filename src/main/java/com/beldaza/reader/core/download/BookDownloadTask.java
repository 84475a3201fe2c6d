package com.beldaza.reader.core.download;

import android.content.Context;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.startup.StorageHelper;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ErrorReporter;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.KeyDecoder;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.ServerErrorException;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.util.io.ZipEntryWriter;
import com.beldaza.reader.core.util.zip.ZipEntryUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.json.JSONObject;

public class BookDownloadTask extends BaseTask<Void, Runnable, Object> {

	private boolean openAfterDownload=true; //this defines if opening should automatically continue after download is finished
	private boolean openRequested=false; 
	protected float progress=0; 
	protected Book book; 
	protected volatile boolean cancelled=false; 
	private Context context; 
	protected Runnable finishAction; 
	private Book.BookCallback callback;
	private DownloadListener listener;
	
	public void cancel(){
		cancelled=true;
	}

	public BookDownloadTask(Context context, Book book, Book.BookCallback callback, DownloadListener listener) {
		super();
		this.context = context;
		this.book = book;
		this.callback=callback;
		this.listener=listener;
		//register this task with the session
		ReaderSettings.getInstance().getSession().addActiveSession(this);
	}

	@Override
	protected Object doInBackground(Void... params) {
		File tempFile=null;
		Exception result=null;
		if(!cancelled){//check for cancelled in case the download was aborted before it was started
			tempFile =  StorageHelper.getStorage(context).createTempFile("book_content_download_");
			String cek=null;
			String url=null;
			long size = -1;
			try {
				JSONObject location=LibraryService.getBookLocation(book, context);
				url=LibraryService.getUrl(location);
				size = LibraryService.getSize(location);
				cek=LibraryService.getCek(location);
			} catch (Exception e) {
				if(cancelled){
					e=null; //don't report exceptions on cancelled downloads
				}
				//fatal Exception, the download can't start
				cancelled=true;
				buildFinishAction(tempFile);
				return e;
			}
			book.setAnnotationCek(cek); //keep the content key of the book
			book.writeBookData(context);
			
			int bufferSize=(int)(size/20); //limit progress to 20 steps
			//normalize to 50 to 70 k
			if(bufferSize<50*1024){
				bufferSize=50*1024; //lower limit
			}else if(bufferSize>50*1024){
				bufferSize=70*1024; //upper limit
			}
			InputStream in = null;
			try {
				in=NetworkUtil.openStream(context, url);
				if(book.getFormat().equals("epub")){
					result=writeEpubStream(tempFile, in, cek, size, bufferSize);
				}else if(book.getFormat().equals("pdf")){
					result = writePdfStream(tempFile, in, size, bufferSize);
				}else{
					result = abortDownload(tempFile, new AppException("Not a valid book format: "
							+ book.getFormat()));
				}

			} catch (Exception e) {
				result = abortDownload(tempFile, e);
				ErrorReporter.report(book, new AppException(String.format(
						"Exception while trying to download Book with ISBN %s from URL: %s",
						book.getIsbn(), url), e), false, false);
			} finally {
				//ensure stream will be closed
				try {
					if (in != null) {
						in.close();
					}	
				} catch (Exception e) {
					if(!cancelled){
						throw new AppException(e);	
					}
				}	
			}
		}
		
		buildFinishAction(tempFile);

		return result;
	}

	private Exception abortDownload(File tempFile, Exception e) {
		//download was aborted
		if(cancelled){
			e=null; //don't report exceptions on cancelled downloads
		}
		cancelled=true;
		if (tempFile.exists()) {
			tempFile.delete();
		}
		return e;
	}
	
	private Exception writePdfStream(File tempFile, InputStream in, long size,
			int bufferSize) {
		Exception result=null;
		FileOutputStream out=null;
		try {
			int completed = 0;
			byte[] byteBuffer = new byte[bufferSize];//50k to 70k
			int length=-1;
			out=new FileOutputStream(tempFile);
			while((length=in.read(byteBuffer))!=-1&&!cancelled){
				out.write(byteBuffer,0,length);
				out.flush();
				completed+=length;
				updateProgress(size, completed);
			}
			//close stream
			out.close();
			
		} catch (Exception e) {
			try {
				if(out!=null)
					out.close();
			} catch (IOException e2) {
			}
			result = abortDownload(tempFile, e);
		}
		return result;
	}

	private Exception writeEpubStream(File tempFile, InputStream in, String cek,
			long size, int bufferSize) {
		Exception result=null;
		Cipher dec=null;
		Thread unzipDecrypt = null;
		//asynchronous decryption and unzipping of single stream
		final boolean[] finished ={false};
		PipedInputStream pin =null;
		PipedOutputStream pout=null;
		try {			
			//setup stream decrypting
			if(cek!=null){
				byte[] bytes = KeyDecoder.decode(cek);
				SecretKeySpec skey = new SecretKeySpec(bytes, "AES");
				dec = Cipher.getInstance("AES/ECB/PKCS5Padding", InstallationKeys.getProviderName());
				dec.init(Cipher.DECRYPT_MODE, skey);					
			}
			
			//setup stream to unzip the decrypted book data
			pin=new PipedInputStream(bufferSize);
			pout=new PipedOutputStream(pin);
			final PipedOutputStream finalPout=pout;
			unzipDecrypt = startUnzipThread(pin, tempFile, finished, bufferSize, book.getIsbn());
			
			//byte buffer
			byte[] byteBuffer = new byte[bufferSize];//50k to 70k
			
			//begin download decrypt unzip loop
			int byteCount = -1;
			long totalBytesReadSoFar = 0;
			
			byteCount = in.read(byteBuffer);
			while(byteCount != -1 && !cancelled){
				//decrypt
				writeChunk(finalPout, byteBuffer, byteCount, dec);	
				//increment completed bytes
				totalBytesReadSoFar += byteCount;
				updateProgress(size, totalBytesReadSoFar);
				//get next byte count
				byteCount =  in.read(byteBuffer);
			}
			
			//ensure the cipher is finishing the decryption on download finished
			if(!cancelled){
				flushCipher(finalPout, dec);
			}

		} catch (Exception e) {
			result = abortDownload(tempFile, e);
		} finally{
			//close the decryption OutputStream and wait for decryption thread to finish
			try {
				if (pout != null) {
					pout.close();
				}
			} catch (Exception e) {
				if(!cancelled){
					throw new AppException(e);
				}
			}

			//just close the unzip input stream on cancel
			try {
				if(pin!=null&&cancelled)
					pin.close();
			} catch (Exception e) {
				//ignored
			}

			//wait for the unzipping thread to finish on this thread
			if(unzipDecrypt != null){
				finished[0]=true;
				try {
					unzipDecrypt.join();
				} catch (Exception e) {
					if(!cancelled){
						throw new AppException(e);
					}
				}
			}
			
			try {
				if(pin!=null)
					pin.close();
			} catch (Exception e) {
				if(!cancelled){
					throw new AppException(e);
				}
			}

			//close the download input stream
			try {
				if(in!=null)
					in.close();
			} catch (Exception e) {
				if(!cancelled){
					throw new AppException(e);
				}
			}
		}
		return result;
	}

	private void buildFinishAction(final File tempFile) {
		this.finishAction=new Runnable(){

			@Override
			public void run() {
				if(!cancelled){
					book.finishDownload(tempFile, context);
					if(book.getState()!=1||!ShopConfig.isDebugEnabled()){
						//clear the session's pending opens
						ReaderSettings.getInstance().getSession().resetActiveSessions();
						//open the book if requested
						if(getOpenRequested()){
								book.dispatchDownload(context,getOpenRequested(),callback,listener);	
						}		
					}else{
						//continue after download where left off
						if(getOpenAfterDownload()||getOpenRequested()){
							book.dispatchDownload(context,true,callback, listener);
						}			
					}
				}else{
					//remove the temp files
					if(tempFile!=null&&tempFile.exists()){
						tempFile.delete();					
					}
					book.abortDownload(context);
				}

			}
		};
	}

	private void updateProgress(final long max, final long completedSnapshot){
		publishProgress(new Runnable(){
			@Override
			public void run() {

				progress = completedSnapshot * 1.0f / max;
				if(progress>1){ //rounding error would cause overflow
					progress=1;
				}

				book.setProgress(progress);
				book.notifyStateChanged();
			}});
	}
	
	private void writeChunk(PipedOutputStream pout, byte[] byteBuffer, int byteCount, Cipher dec) throws IOException {
		if(dec!=null){
			//decrypt
			byte[] decrypted = dec.update(byteBuffer, 0, byteCount);
			if(decrypted!=null){
				pout.write(decrypted);
			}

		}else{
			//no decryption
			pout.write(byteBuffer, 0, byteCount);
		}
	}
	
	private void flushCipher(PipedOutputStream pout, Cipher dec)
			throws IOException, BadPaddingException, IllegalBlockSizeException {
		if(dec!=null){
			//decrypt
			byte[] decrypted = dec.doFinal();
			if(decrypted!=null){
				pout.write(decrypted);
			}

		}
	}
	
	private Thread startUnzipThread(
			final PipedInputStream pin, final File tempFile,
			final boolean[] finished, final int bufferSize, final String isbn) {
		//open zip input stream on an asynch Thread
		final Thread unzipDecrypt=new Thread(){
			@Override
			public void run() {
				//background priority
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				unzipDecrypted(new ZipArchiveInputStream(pin), tempFile, bufferSize, isbn);
				//flush strem
				try {
					byte[] bytes=new byte[bufferSize];
					while(pin.read(bytes)!=-1){
						//flush stream 
					}
				} catch (IOException e) {
				}
				//wait until the calling thread's closed the output stream to finish this thread
				while(!finished[0]){
					try {
						Thread.sleep(10); //0.01s
					} catch (InterruptedException e) {
						throw new AppException(e);
					}
				}
			}
		};
		unzipDecrypt.start();
		return unzipDecrypt;
	}

	/***
	 * unzips the decrypted data
	 * @param bufferSize 
	 * @param isbn */
	private void unzipDecrypted(ZipArchiveInputStream zis, File tempFile,
			int bufferSize, String isbn) {
		//a new cipher for encrypting file sections
		Cipher deviceCipher = InstallationKeys.createCipher(Cipher.ENCRYPT_MODE);
		ZipArchiveOutputStream zos = null;
		boolean empty=true; //keep the empty state
		boolean isMusicBook = false;
		boolean isVideoBook = false;
		boolean isVideoFile = false;
		boolean isAudioFile = false;
		try {
			//write the unzipped entries into the temp file
			zos = new ZipArchiveOutputStream(new BufferedOutputStream(
					new FileOutputStream(tempFile), bufferSize));
			zos.setLevel(0);
			//unzip the decrypted stream
			
			ZipArchiveEntry entry =null;
			byte[] bytes = new byte[bufferSize];
			//open stream
			while((entry = zis.getNextZipEntry())!=null&&!cancelled){
				empty=false;
				String entryName=entry.getName();
				long size=entry.getSize();				
				isVideoFile = IOUtil.isVideoFile(entryName);
				isAudioFile = IOUtil.isAudioFile(entryName);
				if(isVideoFile){
					isVideoBook = true;
				}
				if(isAudioFile){
					isMusicBook = true;
				}
				
				int entryType = ZipEntryUtil.getEntryType(isVideoFile, isAudioFile, size);
				
				//create new entry
				ZipArchiveEntry outEntry= new ZipArchiveEntry(entry.getName());
				ZipEntryUtil.prepareEntry(zos, outEntry, size, entryType);
				//create output stream				
				zos.putArchiveEntry(outEntry);
				ZipEntryWriter entryWriter = ZipEntryUtil.createWriter(entryType, zos, deviceCipher, size);
				//spit out data
				int read = 0;
				while ((read = zis.read(bytes, 0, bytes.length)) != -1 && !cancelled) {
					entryWriter.write(bytes, 0, read);
				}
				if(!cancelled){
					entryWriter.finish();
				}

				//close the entry
				zos.closeArchiveEntry();	
				if(cancelled){
					break;
				}
			}
			//all entries are written
			ZipEntryUtil.finishArchive(zos, isVideoBook, isMusicBook);
		} catch (Exception e) {
			if(!cancelled){
				cancelled = true;
				ErrorReporter.report(book, new AppException("Input book ISBN: " + isbn, e), false, false);
				reportBookFailed(isbn);
			}
		} finally {
			try {
				//stop all response steams
				if (zos != null){
					if(!empty){
						zos.close();
					} else{
						try {
							zos.close();
						} catch (IOException e) {
						}
						if(!cancelled){
							// exception the ZIP stream is empty
							cancelled = true;
							reportBookFailed(isbn);
							throw new AppException("Exception while unzipping a decrypted eBook or input ZIP is empty -> ISBN: "+ isbn);
						}			
					}
				}
			} catch (Exception e) {
				ErrorReporter.report(book, e, false, false);
				if(!cancelled){
					throw new AppException(e);
				}else{
					e.printStackTrace();
				}
			}
			//close the input stream on cancel
			if(cancelled){
				try {
					zis.close();
				} catch (Exception e) {
				}
			}
		}
	}
		
	/** This runs on the unzip thread; the listener is told on the UI thread, as progress is. */
	private void reportBookFailed(final String isbn) {
		if(this.listener != null){
			publishProgress(new Runnable(){
				@Override
				public void run() {
					listener.onBookFailed(isbn);
				}});
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		//execute the finishAction in any case before handling an error result
		if(finishAction!=null){
			finishAction.run();
		}
		if(result instanceof Exception){
			handleResultError((Exception)result);
		}
		
		//release downloading slot
		ReaderSettings.getInstance().getSession().removeActiveSession(this);
		
		//set filed state
		if(result instanceof ServerErrorException){
			if("BookFiled".equals(((ServerErrorException)result).getDetail())){
				book.setFiled(true);
				book.writeUsageState(context);
			}
		} 
		
		if (context != null)
			ViewUtil.broadcastBookDownloaded(context, book);
		
		ReaderSettings.getInstance().getSession()
				.removeActiveSession(this);
	}

	protected void handleResultError(Exception result) {
		//user was logged out during download
		if(result instanceof ServerErrorException&&"UserNotFound".equals(((ServerErrorException)result).getDetail())){
			if(listener!=null){
				listener.onDownloadUserNotFound();
			}
		}else{
			ViewUtil.showErrorDialog(context, result, null);
		}
	}
	
	@Override
	protected void onProgressUpdate(Runnable... values) {
		handleProgress(values);
	}
	
	protected void handleProgress(Runnable... values) {
		super.onProgressUpdate(values);
		values[0].run();
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);

		ReaderSettings.getInstance().getSession().removeActiveSession(this);
	}

	public Book getBook() {
		return book;
	}

	public boolean getOpenRequested() {
		return openRequested;
	}
	
	public void requestOpen() {
		this.openRequested = true;
	}
	
	public boolean getOpenAfterDownload() {
		return openAfterDownload;
	}
	
	public void setOpenAfterDownload(boolean openAfterDownload){
		this.openAfterDownload=openAfterDownload;
	}

	
	public static interface DownloadListener{

		void onBookFailed(String isbn);

		void onDownloadUserNotFound();
	}
}
