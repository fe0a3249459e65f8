package com.ixtenix.o7sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single holder of the grid JSON. onGridDownloaded reads it and stores a copy in
 * SharedPreferences; onGridReady waits for that read, then notifies the registered callbacks.
 */
public class GridHelper {
    private volatile String mGridFileContents;
    private static GridHelper mInstance = null;
    private List<GridHelperCallback> mCallbackArray;
    private static final String TAG = "GridHelper";
    private volatile boolean mGridStillDownloading = false; //mGridFileContents might not have correct content value when mGridStillDownloading is true

    /**
     * Created on the first call.
     */
    public static GridHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GridHelper();
        }
        return mInstance;
    }

    public String getGridFileContents() {
        return mGridFileContents;
    }

    void onGridReady(final Context context) {
/* Method: 
 * 1. waits until the thread that downloads the grid has finished doing that 
 * 2. reads the grid into a string in memory if it wasn't loaded already
 * 3. calls the callbacks on its own thread */

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean gridAvailable = false; //by default the Grid is not available
                // Polls every 300 ms while a download read is in progress. An interrupt ends the
                // thread and no callback is called.
                do {

                    try {
                        if (mGridStillDownloading) {
                            Thread.sleep(300); //while the grid is downloading waits and tries again
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(TAG, "Grid file reading error: " + e.getMessage());
                        return;
                    }
                } while (true);


                try {
                    // With nothing in memory, falls back to the copy stored by an earlier
                    // successful download.
                    if (mGridFileContents == null) {
                        SharedPreferences preferences = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE);
                        mGridFileContents = preferences.getString("GridHelperGridJson", null);
                    }

                    if (mGridFileContents != null) {
                        gridAvailable = true;
                    } else {
                        Logger.debug(TAG, "Grid was not available.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "Grid file reading error: " + e.getMessage());
                }

                if (gridAvailable) {
                    //also make sure the callback array exists and is not empty!
                    if ((mCallbackArray != null) && (mCallbackArray.size() > 0)) {
                        // Callbacks run on this worker thread, not the UI thread.
                        for (GridHelperCallback cb : mCallbackArray) {
                            cb.onGridReady();
                        }
                    }
                }

                return;
            }
        });

        thread.start();
    }


    void onGridDownloaded(final Context context) {
/* Method: reads the grid file into a string in memory */

        mGridStillDownloading = true;
        // The flag is set before the thread starts, so an onGridReady call made right after this
        // waits for the read to finish.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean gridDownloaded = false;

                try {
                    // A null result also clears the in-memory value, so onGridReady then reloads
                    // the earlier stored copy.
                    mGridFileContents = Util.retrieveData(context, "jsonResponse");
                    if (mGridFileContents != null) {
                        gridDownloaded = true;
                        Logger.debug(TAG, "Grid file was read successfully.");
                    } else {
                        gridDownloaded = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "Grid file reading error: " + e.getMessage());
                }

                // Only a successful read overwrites the stored copy.
                if (gridDownloaded) {
                    SharedPreferences preferences = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE);
                    preferences.edit().putString("GridHelperGridJson", mGridFileContents).commit();
                }

                //whether we downloaded or not, by this point if it exists then it's also the correct one.
                mGridStillDownloading = false;


                return;
            }
        });

        thread.start();
    }

    void registerGridHelperCallback(GridHelperCallback instance) {
        if (mCallbackArray == null) {
            mCallbackArray = new CopyOnWriteArrayList<GridHelperCallback>();
        }

        // Duplicate registrations, by equals, are ignored.
        if (!mCallbackArray.contains(instance)) {
            mCallbackArray.add(instance);
        }
    }

    public interface GridHelperCallback {
        public void onGridReady();
    }
}
