package o7.org.nexage.sourcekit.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VASTActivity2 extends Activity implements
	SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
	SeekBar.OnSeekBarChangeListener {
	
	private static VGData vgData;

	private static S2SVideoManager adManager;
	
    private abstract static class VastProvider {
    	VGData.Item item;
    	
    	/**
    	 * Queue time stamp in ms, compared with vastValidSeconds by AdQManager.
    	 */
    	long tm;
    	
    	boolean completed;
    	
    	int quartile;
    	int click, replay;

    	long tmStopped;
    	
    	// subtitle state: current subtitle, current position in the subtitle list, all subtitles
    	int currentPos;
    	List<String> currSubtitle;
    	List<CCManager.SubtitleElt> subtitles;
    	
    	boolean disableUI;
    	boolean disableUI() {
    		return disableUI;
    	}
    	
    	void initStats() {
    		// A provider resumed mid-subtitles (currentPos > 0) keeps its stats. The replay count
    		// resets only on a fresh start.
    		if (currentPos > 0) return;
    		
    		initStatsOnReplay();
    		replay = 0;
 		}
    	
    	void initStatsOnReplay() {
	    	quartile = 0;
	    	completed = false;
	    	click = 0;
    	}
    	
    	void setupSubtitles(final List<CCManager.SubtitleElt> subtitles) {
   			// A subtitle result is ignored when the last cancel is at or after the last request.
   			// In the same millisecond the cancel wins.
   			if (lastSubGet <= lastSubCancel) {
    			return;
    		}
    		
    		// The list is assigned on the main thread, so readers there always see a complete
    		// list.
    		Util.postOnMainThread(new Runnable() {
				public void run() {
	    			VastProvider.this.subtitles = subtitles;

		    		Logger.debug("==963==", "subtitles = " + subtitles);
				}
			});
    	}
    	
    	private long lastSubGet;
    	private long lastSubCancel;
    	void markSubGet() {
    		lastSubGet = System.currentTimeMillis();
    	}
    	void markSubCancel() {
    		lastSubCancel = System.currentTimeMillis();
    	}
    	
		public void onPause() {}
		public void onResume() {}
		public void onCompletion() {}
		public void onPlay() {}
		public void onError() {}
		
		void onStart(Runnable runnable) {
			runnable.run();
		}
		
		boolean usingOwnPlayer() {
			return false;
		}

    	abstract void setupVastPlayer(O7VASTActivity2 activity);
    	abstract VASTPlayer getPlayer();

    	public void stopPlaying() {}

		public boolean canSkip() {
			return true;
		}
	}

	private interface InstreamAd {
		void adError();

		boolean canSkip();

		boolean fetchAd();

		InstreamAd getProvider();

		String getUrl();

		void onCompletion();

		void onError();

		void onPause();

		void onPlay();

		void onResume();

		void startAd(Runnable runnable);

		void stopPlaying();

		boolean usingOwnPlayer();
	}

	private static class InstreamVastProvider extends VastProvider {
		private InstreamAd adProvider;

		InstreamVastProvider(long tm, InstreamAd adProvider) {
			this.tm = tm;
			this.disableUI = true;
			this.adProvider = adProvider;
		}

		@Override
		void setupVastPlayer(O7VASTActivity2 activity) {
			activity.prepareVideo(this);
		}

		@Override
		VASTPlayer getPlayer() {
			// A new wrapper is built on each call, and the media URL is read from adProvider each
			// time getVastModel is used.
			return new VASTPlayer(null, null) {
				@Override
				public VASTModel getVastModel() {
					return new VASTModel(null) {
						@Override
						public String getPickedMediaFileURL() {
							return adProvider.getUrl();
						}
					};
				}
			};
		}

		@Override
		void onStart(Runnable runnable) {
			adProvider.startAd(runnable);
		}

		@Override
		public void onCompletion() {
			adProvider.onCompletion();
		}

		@Override
		public void onPlay() {
			adProvider.onPlay();
		}

		@Override
		public void onPause() {
			adProvider.onPause();
		}

		@Override
		public void onResume() {
			adProvider.onResume();
		}

		@Override
		public void onError() {
			adProvider.onError();
		}

		@Override
		public void stopPlaying() {
			adProvider.stopPlaying();
		}

		@Override
		public boolean canSkip() {
			return adProvider.canSkip();

		}

		@Override
		boolean usingOwnPlayer() {
			return adProvider.usingOwnPlayer();
		}
	}

	private static class CompletedVastProvider extends VastProvider {

		VASTPlayer vp;
		
		CompletedVastProvider(long tm, VASTPlayer vp) {
			this.tm = tm;
			this.vp = vp;
			this.disableUI = true;
		}

		@Override
		void setupVastPlayer(O7VASTActivity2 activity) {
			activity.prepareVideo(this);
		}

		@Override
		VASTPlayer getPlayer() {
			return vp;
		}
		
	}

	private class ResourceVastProvider extends VastProvider {
		int resource;
		private VASTPlayer vp;
		
		ResourceVastProvider(int resource, boolean disableUI) {
			this.resource = resource;
			this.disableUI = disableUI;
		}
		
		String getVastAsString() {
	        StringBuilder sb = new StringBuilder();
	        BufferedReader rd = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource)));
	        String line = null;
	        try {
		        // Lines are joined without separators. On a read error, the text read so far is
		        // returned.
		        while ((line = rd.readLine()) != null) {
		        	sb.append(line);
		        }
        	} catch (IOException e) {
        		Logger.error("==100==", "" + e, e);
        	} finally {
		        try {
	        		rd.close();
		        } catch (IOException e) {
        			Logger.error("==100==", "" + e, e);
        		}
        	}
        	
        	return sb.toString();
		}

		@Override
		VASTPlayer getPlayer() {
			return vp;
		}

		@Override
		void setupVastPlayer(O7VASTActivity2 activity) {
			// An already loaded player is reused. Otherwise prepareVideo runs only once the
			// vastReady callback fires after loading.
			if (vp != null) {
		        Logger.debug("==950==", "VASTPlayer already available.");
		        
		        prepareVideo(this);
		        
		        return;
		    } 

		    vp = new O7VASTPlayer(activity, new VASTPlayer.VASTPlayerListener() {
				@Override
				public void vastReady() {
					Logger.debug("==950==", "vastReady");
						
					prepareVideo(ResourceVastProvider.this);
				}

				@Override
				public void vastClick() {}

				@Override
				public void vastComplete() {}

				@Override
				public void vastDismiss() {}

				@Override
				public void vastError(int errorCode) {}
	        });
	        
	        vp.loadVideoWithData(getVastAsString());
		}
	}
	
	private class O7VASTPlayer extends VASTPlayer {
		VastProvider vp;
		
		public O7VASTPlayer(Context context, VASTPlayer.VASTPlayerListener listener) {
			super(context, listener);
		}
		
		public void loadVideoWithData(String data, VastProvider vp) {
			// The provider is stored before loading starts, so it is set for any callback the load
			// triggers.
			this.vp = vp;
			super.loadVideoWithData(data);
		}
	}
	
	private static class Video {}
    
    private static class AdQManager {
    	private Queue<VastProvider> vps = new LinkedList<VastProvider>();

    	private String userAgent;
    	
		private int download;

		private ExecutorService adqpool;

		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private Condition verifyCond = lock.newCondition();
    	
		AdQManager() {
    		// A single worker thread, so queued tasks run one at a time.
    		adqpool  = Executors.newFixedThreadPool(1);
    	}
    	
    	void destroy() {
    	}

    	boolean fetchAd() {
    		return fetchAd(vgData.settings.waitForAdSeconds);
    	}
    	
    	synchronized boolean fetchAd(long waitSeconds) {
			return false;
		}

		/**
		 * The provider keeps its own tm, so its age check in haveAd and getAd starts from whatever
		 * the caller stamped.
		 */
		void injectInstreamAd(VastProvider vp) {
			lock.lock();
			try {
				System.currentTimeMillis();
				vps.offer(vp);
				
				Logger.debug("==344==", "vps = " + vps);
			} finally {
				lock.unlock();
			}
		}
		
		boolean fetchAd010() {
			Logger.debug("==1400==", "haveAd = " + haveAd());

    		if (haveAd()) { 
    			return true;
    		}
			
			Logger.debug("==1400==", "fetchAd");
				
			VASTPlayer vp;
		
			// future.get() blocks this thread until the ad manager finishes. A null player, an
			// interrupt or an execution failure all return false, and nothing is queued.
			Future<VASTPlayer> future = adManager.fetchAd();
				
			try {
				vp = future.get();
				
				Logger.debug("==992==", "ad vp = " + vp);
				
				if (vp == null) return false;
					
				lock.lock();
				try {
					long now = System.currentTimeMillis();
						
					// The stamp is the time the fetch completed, so validity counts from here and
					// not from when the request started.
					vps.offer(new CompletedVastProvider(now, vp));
				} finally {
					lock.unlock();
				}
					
				return true;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
				
			return false;
		}

		private boolean haveAd() {
			lock.lock();
    		try {
    			while (!vps.isEmpty()) {
        			VastProvider vp = vps.peek();
        			
        			long now = System.currentTimeMillis();
    	    		// An entry stays valid for vastValidSeconds after its tm stamp; the 1000L
    	    		// makes the product long. With 300 seconds, an entry 300000 ms old or older is
    	    		// dropped from the head. Checking stops at the first fresh entry, so later
    	    		// entries are not inspected.
    	    		if (now - vp.tm < vgData.settings.vastValidSeconds * 1000L) {
    					return true;
    				} else {
    					vps.poll();
    				}
    			}
    			
    			return false;
    		} finally {
    			lock.unlock();
    		}
		}
    	
    	/**
    	 * Expired entries are discarded while polling, and the first fresh one is removed and
    	 * returned. If none is fresh, fetchAd is called outside the lock and getAd runs again.
    	 * This repeats until a fresh entry appears or fetchAd reports false, which returns null.
    	 */
    	VastProvider getAd() {
			Logger.debug("==1400==", "getAd");

    		lock.lock();
    		try {
    			while (!vps.isEmpty()) {
	    			VastProvider vp = vps.poll();
	    			
	    			long now = System.currentTimeMillis();
		    		if (now - vp.tm < vgData.settings.vastValidSeconds * 1000L) {
		    			// The next ad is precached on a separate thread after a waitForAdSeconds
		    			// pause, so the caller gets this ad without waiting for the next fetch.
		    			if (precacheAds()) {
			    			new Thread() {
			    				public void run() {
					    			try {
					    				Thread.sleep(vgData.settings.waitForAdSeconds * 1000L);
					    			} catch (InterruptedException e) {}

					    			Logger.debug("==1400==", "precaching the next ad");

		    						AdQManager.this.fetchAd();
			    				}
			    			}.start();
		    			}
		    			
						return vp;
					}
    			}
    		} finally {
    			lock.unlock();
    		}
    		
    		Logger.debug("==992==", "no ad");
    		
    		if (!fetchAd()) return null; 
    		
    		return getAd();
    	}
    	
    	static private Context ctx;
		void setupUserAgent() {
	    	try {
	    		// The WebView uses the application context and is destroyed right after reading
	    		// the string. Any exception leaves userAgent unchanged.
	    		WebView webView = new WebView(ctx.getApplicationContext());
	    		userAgent = webView.getSettings().getUserAgentString();
	    		
	    		webView.destroy();
	    	} catch (Exception e) {}
		}
    }

    private class ImageManager {
    	private Lock lock = new ReentrantLock();
    	private Condition cond = lock.newCondition();

    	private Map<String, byte[]> images;
    	
    	private ExecutorService downloadPool;

		private Cache cache;
		
    	private Handler clientHandler;
    	private HandlerThread clientHandlerThread;

    	private Handler downloadHandler;
    	private HandlerThread downloadHandlerThread;
    	
    	private GateKeeper<String> currentDownloads; 
    	    	
        private ImageManager() {
        	images = new HashMap<String, byte[]>();
        	cache = new Cache("com.ixtenix.vastvg");
        	currentDownloads = new GateKeeper<String>(); 
        	
        	createHandlers();
		}

		void destroy() {
        	destroyHandlers();
        }
        
        private void createHandlers() {
        	clientHandlerThread = new HandlerThread("VastImageManagerClientHandlerThread");
        	clientHandlerThread.start();
        	clientHandler = new Handler(clientHandlerThread.getLooper());

        	downloadHandlerThread = new HandlerThread("VastImageManagerDownloadHandlerThread");
        	downloadHandlerThread.start();
        	downloadHandler = new Handler(downloadHandlerThread.getLooper());

        	downloadPool  = Executors.newFixedThreadPool(10);
        }
        
        private void destroyHandlers() {
        	// The loopers stop and shutdownNow interrupts running downloads, so this manager
        	// cannot be used again afterwards.
        	clientHandlerThread.quit();
        	downloadHandlerThread.quit();
        	downloadPool.shutdownNow();
        }
        
    	void setupImage(final ImageRequestListener l) {
    		lock.lock();
	    	try {
	    		final long timestamp = System.currentTimeMillis();
	    		
		    	// The listener gets the request timestamp before any delivery, so it can match
		    	// deliveries against its latest request.
		    	l.setRequestTimestamp(timestamp);
		    	
	    		final String url = l.getImageUrl();
	    		
				final byte[] bmp = images.get(url);
				
				if (bmp != null) {
					// Delivery always happens on the client handler thread, never on the caller's
					// thread.
					clientHandler.post(new Runnable() {
						public void run() {
					    	l.deliverImage(timestamp, bmp);
						}
					});
				} else {
					downloadPool.execute(new Runnable() {
						public void run() {
							// Only one task per URL downloads at a time. A concurrent request for
							// the same URL returns here without delivering to its listener.
							if (!currentDownloads.enter(url)) return;
							
							try {
								downloadImage(l, url, timestamp);	
							} finally {
								currentDownloads.exit(url);
							}
						}
					});
				}
			} finally {
				lock.unlock();
			}
    	}
    	
    	void downloadImage(final ImageRequestListener l, final String url, final long timestamp) {
    		Logger.debug("==960==", "downloadImage");
    		Logger.debug("==960==", "client = " + l);
    		Logger.debug("==960==", "url = " + url);
        	
    		lock.lock();
    		try {
				// Checked again because another task may have stored the image after setupImage
				// looked.
				final byte[] bmp = images.get(url);
				
				if (bmp != null) {
					clientHandler.post(new Runnable() {
						public void run() {
							l.deliverImage(timestamp, bmp);
						}
					});
					return;
				}
    		} finally {
    			lock.unlock();
    		}
    			
		 	// The fetch runs outside the lock so other requests are not held up by the network. On
		 	// failure nothing is stored or delivered.
		 	final byte[] data = getImageData(url);

		 	if (data != null) {
		 		lock.lock();
		 		try {
			 		images.put(url, data);
			 		
			 		clientHandler.post(new Runnable() {
						public void run() {
							l.deliverImage(timestamp, data);
						}
					});
		 		} finally {
		 			lock.unlock();
				}
			}
		}
    	
		byte[] getImageData(String url) {
			// fetch url, put the result in the cache and return it

			Logger.debug("==960==", "url = " + url);
			
			// The disk cache is checked first. Only a 200 response with a body is read and cached;
			// anything else returns null.
			byte[] bytes = cache.get(url);
			
			if (bytes != null) {
	    		Logger.debug("==960==", "Cached  = " + url);	
				
				return bytes;
			}
			
			MyHttpResponse response = null;
			
			try {
				response = RESTClient.getResponse(url.toString(),
					null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(),
					new StringBuilder(), null, null);

    	    	Logger.debug("==960==", "statusLine = " + response.getResponseCode());
        	
    	    	if (response.getResponseCode() == 200 && response.getResponse() != null) {
            		InputStream is = response.getResponse();
            		
        			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        		try {
                		// The body is copied in 16 KiB chunks until read returns -1.
                		byte[] buf = new byte[16*1024];

                		while(true) {
                		    int len = is.read(buf, 0, buf.length);
                		    if(len == -1) {
                		        break;
                		   	}
                		   	baos.write(buf, 0, len);
                		}

                		byte[] byteArray = baos.toByteArray();
                		
		        		cache.put(url, baos.toByteArray());

                		return byteArray;
	        		} finally {
	        			baos.close();
	        		}
        		}
			} catch (Exception ex) {
				Logger.debug("==950==", "" + ex, ex);
			} finally {
				if (response != null) {
					// The connection is closed on every path, including failures.
					response.closeConnection();
				}
        	}
			
    		return null;
		}	
    }
    
    private interface ImageRequestListener {
    	void setRequestTimestamp(long timestamp);

    	boolean deliverImage(long timestamp, byte[] data);
    	
    	String getImageUrl();
    }
	
	private class GateKeeper<T>{
		private Set<T> currentDownloads;
		private Lock lock;
		private Condition cond;
		
		GateKeeper() {
			currentDownloads = new HashSet<T>(); 
			lock = new ReentrantLock();
			cond = lock.newCondition();
		}
		
		// return status of proceed, and save the value if we do
		private boolean enter(T value) {
			lock.lock();
			try {
				if (currentDownloads.contains(value)) {
					return false;
				} else {
					currentDownloads.add(value);
					
					return true;
				}
			} finally {
				lock.unlock();
			}
		}
		
		private void exit(T value) {
			lock.lock();
			try {
				currentDownloads.remove(value);
			} finally {
				lock.unlock();
			}
		}
	}
	
    private class SubtitleFrame extends LinearLayout {
    	private List<SubTextView> lines;
    	
    	private int textSize;
    	
		SubtitleFrame() {
			super(O7VASTActivity2.this);
			
			setOrientation(LinearLayout.VERTICAL);
			lines = new ArrayList<SubTextView>();
			
			RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			l.addRule(RelativeLayout.CENTER_IN_PARENT);
			l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			setLayoutParams(l);
		}
		
		void setBottomMargin(int bottomMargin) {
			// This relies on the RelativeLayout params set in the constructor still being in
			// place.
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) getLayoutParams();

			l.bottomMargin = bottomMargin;			
			
			setLayoutParams(l);
		}
		
    	class SubTextView extends TextView {
        	SubTextView() {
        		super(O7VASTActivity2.this);
        		
        		setMinLines(1);
        		setMaxLines(2);
        		setTextColor(Color.WHITE);
        		
        		DisplayMetrics dm = getResources().getDisplayMetrics();
        		
				// The size is relative to the shorter screen side. A 1080x1920 screen gives 1080 /
				// 28 ≈ 38.6 px.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(dm.widthPixels, dm.heightPixels)/28f);

    	        // Semi-transparent black (alpha 0x88) behind each line.
    	        setBackgroundColor(0x88000000);
    			setGravity(Gravity.CENTER);
        		              	
    	        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
    	        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	            
    	        l.gravity = Gravity.CENTER;
    	        
    			setLayoutParams(l);
        	}
    	}
    	
    	void setTextSize(int textSize) {
    		this.textSize = textSize;
    	}

    	void setText(final List<String> text) {
    		// Views are touched only on the UI thread. Lines are created as needed and never
    		// removed, and extra lines are hidden with GONE. An empty list hides every line.
    		runOnUiThread(new Runnable() {
    			public void run() {
		    		for (int i = 0; i < text.size(); ++i) {
		    			while (i >= lines.size()) {
		    				lines.add(new SubTextView());
		    				addView(lines.get(i));
		    			}
		    			
		    			lines.get(i).setText(text.get(i));
		    			lines.get(i).setVisibility(TextView.VISIBLE);
		    		}
		    		
		    		for (int i = text.size(); i < lines.size(); ++i) {
		    			lines.get(i).setVisibility(TextView.GONE);    			
		    		}
    			}
    		});
		}
    }
}
